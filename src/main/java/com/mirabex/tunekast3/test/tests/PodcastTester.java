/*
 * Test hook that passes every data point through unchanged and, when a SplashActivity reports
 * event 101, starts a background thread once; a SplashActivity reporting event 100 rearms it.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

import roboguice.RoboGuice;

public class PodcastTester extends SimpleTester
{

	/**
	 * Set by the first event 101 from a SplashActivity and cleared by event 100, so only one
	 * thread starts per such cycle.
	 */
	private boolean isStarted = false;
	private Context context;
	
	public PodcastTester(TestingHelper testingHelper, Context context)
	{
		super(testingHelper);
		RoboGuice.injectMembers(context, this);
		this.context = context;
	}

	@Override
	public String getDescription()
	{
		return "Podcast tester";
	}

	@Override
	public String getName()
	{
		return "Podcast Tester";
	}

	@Override
	public Object prepareTestData(int requestId, Object input, Object... args)
	{
		return input;
	}
	
	@Override
	public void executeTest(int event, Object... args)
	{
		switch (event){
		case 100:
			if (((Activity)args[0]) instanceof SplashActivity){
				isStarted = false;
			}
			break;
		case 101:
			if (((Activity)args[0]) instanceof SplashActivity){
				if (!isStarted) {
					isStarted = true;
					new Thread(new Runnable(){
						@Override
						public void run(){
						}
					}).start();
				}
			}
			break;
		}
	}
	
	private void testLoadDataByUrl(){
	}
}
