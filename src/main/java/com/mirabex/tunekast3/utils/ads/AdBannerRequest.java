/*
 * Describes one banner ad placement: a tag, a numeric id, the hosting screen, an optional
 * semaphore and a library type code that subclasses set. The base hideBanner and showBanner do
 * nothing and the base isSameAdBanner never matches, so subclasses that wrap a concrete ad view
 * override them.
 */
package com.mirabex.tunekast3.utils.ads;

import java.util.concurrent.Semaphore;

public class AdBannerRequest  {

	private String tag;

	private int id;

	private WithInterstitialRequest activity;

	private Semaphore semaphore;
	
	private int libType;

	public AdBannerRequest(String tag, WithInterstitialRequest activity) {
		super();
		this.tag = tag;
		this.activity = activity;
	}

	/**
	 * getName and setName read and write the same tag field as getTag and setTag.
	 */
	public String getName() {
		return tag;
	}

	public void setName(String name) {
		this.tag = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Semaphore getSemaphore() {
		return semaphore;
	}

	public void setSemaphore(Semaphore semaphore) {
		this.semaphore = semaphore;
	}

	public void setActivity(WithInterstitialRequest activity) {
		this.activity = activity;
	}

	public WithInterstitialRequest getActivity() {
		return activity;
	}

	public int getLibType() {
		return libType;
	}

	public void setLibType(int libType) {
		this.libType = libType;
	}

	/**
	 * Base requests never count as the same banner, even when compared with themselves.
	 */
	public boolean isSameAdBanner(AdBannerRequest adBanner) {
		return false;
	}

	@Override
	public String toString() {
		String call = "<no activity>";
		if (activity != null) {
			call = activity.getClass().getSimpleName();
		}
		return "#"+id+" tag: " + tag + ", activity=" + call;
	}

	public void hideBanner() {

	}
	
	public void showBanner() {

	}

}
