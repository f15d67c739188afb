/*
 * A "more" link cell. After setReady(true), a click sends a local "menuItemClicked" broadcast.
 * Item type 12 goes to the weather screen and 13 to the traffic screen, each using a URL from the
 * station profile and nextScreenTitle. Any other type forwards destType, url, srcUrl, line1 and
 * any extended data. initialize() also sets the label's font and size from custom font 0 and
 * paints the divider line with a color from the UI manager.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.utils.CustomFont;

import java.io.Serializable;

public class VerticalViewMoreCell extends VerticalItemView {

	private String url = "";
	private String srcUrl = "";
	private String destType = "";
	private String line1 = "";
	private String line2 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	private String nextScreenTitle = "";
	/**
	 * Optional payload sent as EXTENDED_DATA, in the generic branch only.
	 */
	private Serializable extendedData;


	/**
	 * False at start and again after clearBlockData, so clicks are ignored until the owner marks
	 * the cell filled.
	 */
	private boolean isReady = false;

	public VerticalViewMoreCell(Context context) {
		super(context);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public void initialize() {
		super.initialize();

		setClickable(true);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isReady) {
					// item type 12: weather "more" cell
					if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {
						// The destination URL is read from the station profile at click time, not
						// from the url field, and the title comes from nextScreenTitle.
						Intent intent = new Intent();

						intent.setAction("com.mirabex.WSOXFM.menuItemClicked");
						intent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
						intent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
						intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
						intent.putExtra("nxt_scrn_title", nextScreenTitle);

						if (analyticsEvent != null && analyticsEvent.supported()) {
							intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					// item type 13: traffic "more" cell
					} else if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 13) {
						// Mirrors the weather branch but with the traffic menu name, event and
						// profile URL.
						Intent intent = new Intent();

						intent.setAction("com.mirabex.WSOXFM.menuItemClicked");
						intent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
						intent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
						intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
						intent.putExtra("nxt_scrn_title", nextScreenTitle);

						if (analyticsEvent != null && analyticsEvent.supported()) {
							intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					} else {
						// In this branch the screen title is line1, not nextScreenTitle. url goes
						// into both nxt_scrn_url and view_type, and destType into both menu extras
						// and app ref name.
						Intent intent = new Intent();

						intent.setAction("com.mirabex.WSOXFM.menuItemClicked");
						intent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
						intent.putExtra("com.mirabex.WSOXFM.menuItemExtras", destType);
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", destType);
						intent.putExtra("nxt_scrn_url", url);
						intent.putExtra("src_url", srcUrl);
						intent.putExtra("nxt_scrn_title", line1);
						intent.putExtra("view_type", url);
						if (analyticsEvent != null && analyticsEvent.supported()) {
							intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}
						// The extra is added only when set. Being Serializable lets it travel
						// inside the Intent.
						if(extendedData != null) {
							intent.putExtra("EXTENDED_DATA", extendedData);
						}
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					}
				}
			}

		});

		TextView textView = (TextView) findViewById(R.id.vertical_view_more_label);
		// getDimension already returns pixels, so the size is passed in COMPLEX_UNIT_PX and
		// multiplied by the font's scale. For example, 14px at scale 1.5 gives 21px.
		CustomFont fontStyle = controller.getUiManager().getCustomFont(0);
		Typeface typeface = fontStyle.getTypeface();
		textView.setTypeface(typeface);
		float textSizeMore = getResources().getDimension(R.dimen.vui_item_more_text_size);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMore * fontStyle.getScale());

		View line = findViewById(R.id.vertical_view_more_line);
		// The UI manager's color fills a plain ColorDrawable that becomes the divider's
		// background.
		int color = controller.getUiManager().asColor(100);
		Drawable drawable = new ColorDrawable(color);
		line.setBackgroundDrawable(drawable);
	}
	public void setExtendedData(Serializable extendedData) {
		this.extendedData = extendedData;
	}

	public Serializable getExtendedData() {
		return extendedData;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Gates the click listener. Without true, no branch sends anything.
	 */
	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	/**
	 * Read only by the weather and traffic branches. The generic branch uses line1 as its title.
	 */
	public void setNextScreenTitle(String title) {
		nextScreenTitle = title;
	}

	public void setSrcUrl(String url) {
		srcUrl = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestType() {
		return destType;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * Clears the payload and disables clicks. nextScreenTitle is kept here.
	 */
	@Override
	public void clearBlockData() {
		super.clearBlockData();
		isReady = false;
		url = "";
		srcUrl = "";
		destType = "";
		line1 = "";
		line2 = "";
		imgUrl = "";
		imgMd5 = "";
		extendedData = null;
	}
}
