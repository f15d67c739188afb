/*
 * Static helpers for an Android radio app. They derive display and comparison version strings from
 * the package versionName, compare that version with the one a station profile requires and show
 * an update dialog, and track whether the app has gone to the background using a delayed Timer.
 * They also pick a background image by screen aspect ratio, decode bitmaps, parse small parameter
 * strings and build a device report. The mutable static fields for background and ad state are
 * mirrored into the default SharedPreferences on every write, and restore copies them back into
 * memory. Without a call to restore, state written before a process restart is not seen.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ImageUtils;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static, so the fields below are process-wide. Only internalIsRadioInBackground
 * is volatile; the others are plain fields read and written from whichever thread calls in.
 */
public class MirabexAppUtils {
	
	/**
	 * Result codes of checkAppVersionSync, which starts from the literal 0 and so returns
	 * CHECK_VERSION_RESULT_NEW when no newer version is found.
	 */
	public static final int CHECK_VERSION_RESULT_NEW = 0;
	public static final int CHECK_VERSION_RESULT_NEED_UPDATE = 1;
	public static final int CHECK_VERSION_RESULT_CAN_NOT_CONTINUE = 2;
	
	public static final String DEFAULT_BACKGROUND_NAME = "default";
	public static final String PLAYLIST_BACKGROUND_NAME = "playlist";

	/**
	 * A reference resolution. size holds "WxH", for example "800x1280", and getBackground puts it
	 * into the asset file name. The class has no equals or hashCode, so as a map key it is matched
	 * by identity; the table below is only ever iterated.
	 */
	public static class SupportSreenSize{
		public int height;
		public int width;
		
		public String size;
		
		public SupportSreenSize(int _width, int _height){
			width = _width;
			height = _height;
			size = _width + "x" + _height;
		}
	}
	
	/**
	 * Maps each reference size to its long-side/short-side ratio: 1024/768 is about 1.33, 960/640
	 * = 1.5, 1280/800 = 1.6 and 1280/720 is about 1.78. convertToSupportSize matches a screen
	 * against these values.
	 */
	public static final HashMap<SupportSreenSize, Double> suportScreenSizes = new HashMap<SupportSreenSize, Double>();

	public static final String SHARED_LAST_CALL_SIGN = "SHARED_LAST_CALL_SIGN";
	
	/**
	 * Preference keys under which the three state fields are mirrored, so restore can reload them.
	 */
	private static final String SHARED_RADIO_IN_BACKGROUND = "AppUtils.RADIO_IN_BACKGROUND";
	private static final String SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND = "AppUtils.SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND";
	private static final String SHARED_IS_SHOWING_AD = "AppUtils.SHARED_IS_SHOWING_AD";
	
	/**
	 * Fills the ratio table once, when the class loads. HashMap iteration order is unspecified, so
	 * convertToSupportSize visits these entries in no fixed order.
	 */
	static
	{
		suportScreenSizes.put(new SupportSreenSize(768, 1024), 1.33);
		suportScreenSizes.put(new SupportSreenSize(640, 960), 1.5);
		suportScreenSizes.put(new SupportSreenSize(800, 1280), 1.6);
		suportScreenSizes.put(new SupportSreenSize(720, 1280), 1.77);
	}
	
	/**
	 * Preference key for the flag read and written by getRunningInstance and setRunningInstance.
	 */
	public static final String RUNNING_INSTANCE = "com.mirabex.WSOXFM.IsRunningApp";
    
	/**
	 * Delay in milliseconds (10 s) between the first background notice and the check that confirms
	 * the app is really in the background.
	 */
	private static final int BG_TIMEOUT = 10000;
	/**
	 * Set at once when the background notice arrives and cleared at once on return. Declared
	 * volatile because it is written on the calling thread and read on the Timer thread.
	 */
	private static volatile boolean internalIsRadioInBackground = false;
	/**
	 * The confirmed state. Only the timer task sets it to 1, and only when the immediate flag is
	 * still true after BG_TIMEOUT. Every foreground path and resetRadioInBackground set it back to
	 * 0.
	 */
	private static int radioInBackground = 0; // 1 - true, 0 - false
	/**
	 * The single pending background timer, or null. A new timer is created only after any old one
	 * has been cancelled.
	 */
	private static Timer radioInBackgroundTimer;
	private static boolean showingAd = false;

	/**
	 * Set flag that radio is in background
	 */
	private static void setInternalIsRadioInBackground(boolean isInBackground, Context context)
	{
		// The field is set before the preference write. commit writes to disk synchronously on the
		// calling thread, so the stored value is durable by the time this returns.
		internalIsRadioInBackground = isInBackground;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND, internalIsRadioInBackground);
        editor.commit();
	}
	
	/**
	 * Set flag that radio is in background (after timer of BG_TIMEOUT time)
	 */
	private static void setRadioInBackground(int isInBackground, Context context)
	{
		// Called from the Timer thread as well as the caller's thread, so the synchronous commit
		// may run off the main thread.
		radioInBackground = isInBackground;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SHARED_RADIO_IN_BACKGROUND, radioInBackground);
        editor.commit();
	}
	
	private static void setIsShowingAd(boolean isShowingAd, Context context){
		showingAd = isShowingAd;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHARED_IS_SHOWING_AD, isShowingAd);
        editor.commit();
	}
	
	/**
	 * Restore internal fields
	 */
	public static void restore(Context context)
	{
        // Each default is the current in-memory value, so a key that was never written leaves its
        // field unchanged rather than resetting it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        internalIsRadioInBackground = preferences.getBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND, internalIsRadioInBackground);
        radioInBackground = preferences.getInt(SHARED_RADIO_IN_BACKGROUND, radioInBackground);
        showingAd = preferences.getBoolean(SHARED_IS_SHOWING_AD, showingAd);
	}
	
	/**
	 * Chooses the reference size nearest in aspect ratio and loads the asset prefix + "WxH.jpg".
	 * It scales the image to the screen only when the screen is smaller in both dimensions. For
	 * example, 480x800 has ratio 1.667, closest to 1.6, so it picks 800x1280; 480 < 800 and 800 <
	 * 1280, so the image is resized to 480x800. A 1080x1920 screen maps to 720x1280 and is left
	 * unscaled.
	 */
	public static Drawable getBackground(Context context, String prefixBackgroundName)
	{
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		SupportSreenSize supportSize = convertToSupportSize(screenWidth, screenHeight);
		Drawable background = ImageUtils.loadDrawableFromAssets(context, prefixBackgroundName + supportSize.size + ".jpg");
		if (background != null)
		{
			// A screen larger than the chosen asset in either dimension gets the asset at its own
			// size; only downscaling happens here.
			if ((screenWidth < supportSize.width) && (screenHeight < supportSize.height))
			{
				Bitmap bitmapOrg = ((BitmapDrawable)background).getBitmap();
				Bitmap bitmap = ImageUtils.getResizedBitmap(bitmapOrg, screenWidth, screenHeight);
				background = new BitmapDrawable(bitmap);
			}
		}
		return background;
	}

	/**
	 * Sends a local broadcast carrying cls.toString() under "activity", then starts the intent.
	 * Class.toString gives "class " followed by the fully qualified name, so any receiver
	 * comparing names must use the same form. LocalBroadcastManager.sendBroadcast queues delivery
	 * on the main looper, so when called on the main thread the receivers run after startActivity
	 * has been called.
	 */
	public static void openActivity(Context context, Class<?> cls, Intent intent)
	{
		Bundle bundle = new Bundle();
		bundle.putString("activity", cls.toString());

		Intent msgIntent = new Intent("com.mirabex.WSOXFM.CLOSE_ANOTHER_COPY_ACTIVITIES");
		msgIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);

		context.startActivity(intent);
	}

	/**
	 * Same broadcast as openActivity, but the context is cast to Activity for
	 * startActivityForResult, so any other Context type throws ClassCastException.
	 */
	public static void openActivityForResult(Context context, Class<?> cls, Intent intent, int requestCode)
	{
		Bundle bundle = new Bundle();
		bundle.putString("activity", cls.toString());

		Intent msgIntent = new Intent("com.mirabex.WSOXFM.CLOSE_ANOTHER_COPY_ACTIVITIES");
		msgIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);

        ((Activity)context).startActivityForResult(intent, requestCode);
	}
    
    /**
     * Fires an ACTION_VIEW intent for the URL. When no app can handle it, the error is logged and
     * an OK-only, cancelable dialog is shown instead. Building that dialog needs a context that
     * can host a window.
     */
    public static void openBrowser(final Context context, String url) {
		Intent viewIntent = new Intent(
				"android.intent.action.VIEW", Uri.parse(url));
		try {
			context.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't open browser",
					e);

			AlertDialog.Builder dlgAlertBuilder = new AlertDialog.Builder(
					context);
			dlgAlertBuilder.setMessage(context
					.getString(R.string.cant_open_web_browser));
			dlgAlertBuilder.setCancelable(true);
			dlgAlertBuilder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			dlgAlertBuilder.show();
		}
	}
    
    /**
     * Build for Splash page
     */
    public static String getVersionForSplash(Context context) {
        // The splash screen always uses the template text, even for debug builds.
        return getTextAppVersion(context);
    }

    /**
     * Build for AboutActivity
     */
    public static String getVersionForAbout(Context context) {
        return getFullTextAppVersion(context);
    }

    /**
     * Build for HttpUtils
     */
    public static String getVersionForHttpUtils(Context context) {
    	// A debug build (versionName ending in "-d") gets the raw versionName; a release build
    	// gets the version without its build part. With "2.1.345-d" this returns "2.1.345-d"; with
    	// "2.1.345" it returns "2.1".
    	if(isDebugVersion(context))
            return getVersionAsIs(context);
    	else
    		return getAppVersion(context);       
    }

    /**
     * Build for footer of Email
     */
    public static String getVersionForEmailBodyFooter(Context context) {
    	// The email footer, email problem, email feedback and check-version message box variants
    	// share one rule: raw versionName for debug builds, the formatted template text otherwise.
    	if(isDebugVersion(context))
    		return getVersionAsIs(context);
    	else
    		return getTextAppVersion(context);
    }

    /**
     * Build for the main part of Email
     */
    public static String getVersionForEmailProblem(Context context) {
    	if(isDebugVersion(context))
    		return getVersionAsIs(context);
    	else
    		return getTextAppVersion(context);
    }

    /**
     * Build for the feedback/question of Email 
     */
    public static String getVersionForEmailQuestionFeedback(Context context) {
    	if(isDebugVersion(context))
    		return getVersionAsIs(context);
    	else
    		return getTextAppVersion(context);    	
    }

    /**
     * Build for the Check Version by Server
     */
    public static String getVersionForCheckVersion(Context context) {
    	// Always the stripped version without the build part, even for debug builds.
    	// checkAppVersion therefore compares only the leading parts, for example "2.1" from
    	// "2.1.345-d".
    	return getAppVersion(context);    	
    }

    /**
     * Build for the MessageBox of Check Version by Server
     */
    public static String getVersionForMessageBoxCheckVersion(Context context) {
    	if(isDebugVersion(context))
    		return getVersionAsIs(context);
    	else
    		return getTextAppVersion(context);    	
    }
    
    /**
     * get is this build a debug build (version name ends with "-d")
     */
    private static boolean isDebugVersion(Context context){
    	// Each call asks the package manager again. When the lookup fails, getVersionAsIs returns
    	// "", so the build counts as non-debug.
    	return getVersionAsIs(context).endsWith("-d");
    }
    
    /**
     * return simple untouched version string without any special processing or filters
     */
    private static String getVersionAsIs(Context context){
    	// Returns versionName unchanged, including any "-d" suffix. Any failure is logged and
    	// gives "".
    	try {
    		return context
    				.getPackageManager()
    				.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e){
        	LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version",
    				e);
            return "";
        }    	
    }
    
    /**
     * Full text application version + build, with version prefix.
     */
    private static String getFullTextAppVersion(Context context){
        // Same template choice as getTextAppVersion, with the version_prefix string in front. Both
        // templates receive the stripped version and the build number as their two format
        // arguments.
        return isDebugVersion(context) ?
                context.getString(R.string.version_prefix) + context.getString(R.string.debug_version_template,
                        getAppVersion(context), getAppBuildNumber(context)) :
                context.getString(R.string.version_prefix) + context.getString(R.string.release_version_template,
                        getAppVersion(context), getAppBuildNumber(context));
    }
    
    /**
     * Text application version + build.
     */
    private static String getTextAppVersion(Context context){
        return isDebugVersion(context) ?
                context.getString(R.string.debug_version_template,
                        getAppVersion(context), getAppBuildNumber(context)) :
                context.getString(R.string.release_version_template,
                        getAppVersion(context), getAppBuildNumber(context));
        }

    /**
     * return application version without the build number (part before the last dot)
     */
	private static String getAppVersion(Context context){
        // Drops a trailing "-d", then keeps everything before the last dot. With "2.1.345-d" the
        // string becomes "2.1.345", the last dot is at index 3, and the result is "2.1".
        try {
            String version = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            String versionNoBuild = version;
            
            if (version.endsWith("-d"))
            {
            	versionNoBuild = version.substring(0, version.length()-2);
            }
            
            int result = -1;
            int index = 0;

            // Equivalent to lastIndexOf('.'). index starts at 0 so the loop runs at least once.
            // Each pass searches from one past the last dot found and stops when no further dot
            // exists, leaving result at the last dot or -1.
            while (index > -1)
            {
            	index = versionNoBuild.indexOf('.', result+1);
            	if (index > -1)
            	{
            		 result = index;
            	}
            }
            // With no dot at all, the unstripped versionName is returned, so "7-d" comes back as
            // "7-d" while "7" comes back as "7".
            return result > -1 ? versionNoBuild.substring(0, result) : version;
        } catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version",
					e);
            return "";
        }
    }
	
	/**
	 * Removes only a trailing "-d" and keeps the build part; "2.1.345-d" becomes "2.1.345".
	 */
	private static String getPlainVersion(Context context){
        try {
            String version = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            String versionNoBuild = version;
            
            if (version.endsWith("-d"))
            {
            	versionNoBuild = version.substring(0, version.length()-2);
            }
            return versionNoBuild;
        } catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version",
					e);
            return "";
        }
    }

	/**
	 * return application build number (part after the last dot)
	 */
	public static String getAppBuildNumber(Context context){
        // Uses the same last-dot search as getAppVersion but keeps the text after the dot.
        // "2.1.345-d" gives "345", "2.1." gives "", and a version with no dot gives "".
        try {
            String version = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            String versionNoBuild = version;
            
            if (version.endsWith("-d"))
            {
            	versionNoBuild = version.substring(0, version.length()-2);
            }
            
            int result = -1;
            int index = 0;

            while (index > -1)
            {
            	index = versionNoBuild.indexOf('.', result+1);
            	if (index > -1)
            	{
            		 result = index;
            	}
            }
            
            return result >= 0 ? versionNoBuild.substring(result + 1) : "";
        } catch (Exception e) {
        	LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version",
					e);
            return "";
        }
    }
	
	/**
	 * Parses "key=>value" pairs separated by "||". "a=>1||b=>2" gives {a:"1", b:"2"}. A pair with
	 * no "=>" is skipped, and so is "k=>", because split drops the trailing empty part. "a=>b=>c"
	 * stores only "b" for "a". A repeated key keeps its last value. Values are always Strings
	 * despite the Object type. Input rejected by StringUtils.isNotEmpty yields an empty map.
	 */
	public static HashMap<String, Object> createMapFromAdParameters(String adParameters) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		if (StringUtils.isNotEmpty(adParameters)) {
			String[] adTokens = adParameters.split("\\|\\|");
			
			for (int i = 0; i < adTokens.length; i++) {
				String[] subTokens = adTokens[i].split("=>");
				
				if(subTokens.length > 1){
					result.put(subTokens[0], subTokens[1]);
				}
			}
		}
		return result;
	}
	
	/**
	 * return true if instance already running foreground
	 */
	public static boolean getRunningInstance(Context context){
    	// Reads false when the flag has never been written.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	
        return preferences.getBoolean(RUNNING_INSTANCE, false);
    }
    
	/**
	 * set true if instance running foreground and false otherwise
	 */
    public static void setRunningInstance(Context context, boolean value){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(RUNNING_INSTANCE, value);
        // commit blocks until the flag is on disk, so a later getRunningInstance in another
        // component reads the new value.
        editor.commit();
    }
		
	/**
	 * Return the supported screen size from suportScreenSizes whose aspect ratio is closest to the given one
	 */
	public static SupportSreenSize convertToSupportSize(double width, double height)
	{
		double minFabs = Integer.MAX_VALUE;
		SupportSreenSize size = null;
		double result = width > height ? width/height : height/width;

		Iterator<SupportSreenSize> iterator = suportScreenSizes.keySet().iterator();
		
		while (iterator.hasNext())
		{
			SupportSreenSize key = iterator.next();
			double value = suportScreenSizes.get(key);
			
			double fabs = Math.abs(value - result);
			
			if (fabs < minFabs)
			{
				minFabs = fabs;
				size = key;
			}
		}
		
		if (size == null)
		{
			LogFactory.get().e(MirabexAppUtils.class, "Unknown resolution = " + width + "x" + height
                    + "!");
		}
		
		return size;
	}
	
	/**
	 * return 0 - radio in foreground; 1 - radio in background
	 */
	public static int getRadioInBackground() {
		return radioInBackground;
	}

	/**
	 * set to true to indicate radio in background or false otherwise
	 */
	public static void setRadioInBackground(final BaseActivity activity, boolean bool) {
		if (bool) {
			if(!internalIsRadioInBackground){
				// Cancels any leftover timer so at most one check is ever pending.
				destroyRadioInBackgroundTimer();
				radioInBackgroundTimer = new Timer("RadioInBackgroundTimer");
				radioInBackgroundTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Runs on the Timer thread. The work that touches the activity (stopping
						// location updates and onGoBackground) is posted through the activity's
						// handler wrapper instead of running here.
						if(internalIsRadioInBackground){
							setRadioInBackground(1, activity);
    						LogFactory.get().i(MirabexAppUtils.class, "Radio In background #1");
							GoogleAnalytics.sendEvent(activity, "appInBackground_android");
    						activity.getHandlerWrapper().post(new Runnable() {
								
								@Override
								public void run() {
									activity.getLocationProvider().stopUpdate();
									activity.onGoBackground();
								}
							});
						}else{
							// Covers the case where the flag was cleared by the time the task ran.
							// It repeats the foreground steps of the false branch below, and
							// confirmed state is reset to 0 either way.
							if(getRadioInBackground() == 1){
	    						LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #1 was in background");
								GoogleAnalytics.sendEvent(activity, "appInForeground_android");
								// The station profile request is delayed by 2000 ms, while
								// onGoForaground is posted with no delay. On the same handler,
								// onGoForaground therefore runs first.
								activity.getHandlerWrapper().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										String stationUrl = activity.getMirabexHttpUtils().getLastStationProfileUrl();
										activity.getMirabexHttpUtils().getStationProfileNoInitMaster(stationUrl, activity.getHandlerWrapper(),
		        								new DataCallback<StationProfile>() {

		        						@Override
		        						public void onTimeout(SocketTimeoutException e) {
		        							LogFactory.get().e(MirabexAppUtils.class,"fail to get getStationProfileNoInitMaster",e);
		        						}

		        						@Override
		        						public void onReady(StationProfile value) {
		        							// A null profile skips both tracking calls. A profile
		        							// without a call sign still resets the analytics
		        							// session but skips the app-start call.
		        							if (value != null){
		        								if(value.getCallSign()!=null){
		        									activity.getOmnitureHelper().onAppStart(activity,value.getCallSign());
		        								}
		        								
		        								activity.getAnalyticsHelper().resetSession(activity);
		        							}
		        						}

		        						@Override
		        						public void onError(Exception e) {
		        							LogFactory.get().e(MirabexAppUtils.class,"fail to get getStationProfileNoInitMaster",e);
		        						}
		        					});
									}
								}, 2000);
	    						activity.getHandlerWrapper().post(new Runnable() {
									
									@Override
									public void run() {
										activity.onGoForaground();
									}
								});
							}
							setRadioInBackground(0, activity);
							LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #1");
						}
						
					}
				}, BG_TIMEOUT);
			}
			// Set after scheduling. The task reads this flag only BG_TIMEOUT later, so it sees the
			// value written here unless a false call clears it first.
			setInternalIsRadioInBackground(true, activity);
		} else {
			// The pending check is cancelled before the flag is cleared, so a check scheduled
			// before the return cannot confirm background afterwards.
			destroyRadioInBackgroundTimer();
			setInternalIsRadioInBackground(false, activity);
			
			// Foreground work happens only if background had been confirmed. A return before the
			// timer fired finds 0 here and only resets the flags.
			if(radioInBackground == 1){
				LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #2 was in background");
				
				GoogleAnalytics.sendEvent(activity, "appInForeground_android");
				
				activity.getHandlerWrapper()
						.postDelayed(
								new Runnable() {

									@Override
									public void run() {

										String stationUrl = activity
												.getMirabexHttpUtils()
												.getLastStationProfileUrl();
										activity.getMirabexHttpUtils()
												.getStationProfileNoInitMaster(
														stationUrl,
														activity.getHandlerWrapper(),
														new DataCallback<StationProfile>() {

															@Override
															public void onTimeout(
																	SocketTimeoutException e) {
																LogFactory
																		.get()
																		.e(MirabexAppUtils.class,
																				"fail to get getStationProfileNoInitMaster",
																				e);
															}

															@Override
															public void onReady(
																	StationProfile value) {
																if (value != null) {
																	if (value.getCallSign() != null) {
																		activity.getOmnitureHelper()
																				.onAppStart(
																						activity,
																						value.getCallSign());
																	}

																	activity.getAnalyticsHelper()
																			.resetSession(
																					activity);
																}
															}

															@Override
															public void onError(
																	Exception e) {
																LogFactory
																		.get()
																		.e(MirabexAppUtils.class,
																				"fail to get getStationProfileNoInitMaster",
																				e);
															}
														});
									}
								}, 2000);
				
				activity.getHandlerWrapper().post(new Runnable() {
					
					@Override
					public void run() {
						activity.onGoForaground();
					}
				});
			}
			
			
			// Runs on every false call, whether or not background was ever confirmed.
			setRadioInBackground(0, activity);
			LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #2");
			
		}
		
	}
	
	public static void destroyRadioInBackgroundTimer() {
		// The null check makes repeated calls no-ops, and clearing the field lets the next true
		// call create a new Timer.
		if (radioInBackgroundTimer != null) {
			radioInBackgroundTimer.cancel();
			radioInBackgroundTimer = null;
		}
	}
	
	/**
	 * Check Application Version on Client Device with Service 
	 * @param context - Activity
	 * @param chosenStationProfile
	 * @param continueHandler - run when no update is needed or the user declines the update
	 * @param openStoreHandler - run after the store has been opened
	 */
	public static void checkAppVersion(final Context context, final StationProfile chosenStationProfile,final Runnable continueHandler, final Runnable openStoreHandler, final HandlerWrapper handlerWrapper){
        // Compares the profile's required version with the local stripped version, for example
        // "2.1". A null required version means no update, and continueHandler runs at once on the
        // calling thread. In the update case, the dialog is built here but shown through
        // handlerWrapper.post.
        String versionForCheckVersion = MirabexAppUtils.getVersionForCheckVersion(context);
        LogFactory.get().i(MirabexAppUtils.class,versionForCheckVersion);
        String serviceVersion = chosenStationProfile.getAppVersion();
        final AlertDialog.Builder builder;
        boolean isNeedUpdate = serviceVersion != null && MirabexAppUtils.compareVersions(serviceVersion, versionForCheckVersion) > 0 ? true : false;
        if (isNeedUpdate) {

            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);

            String serviceVersionCtrl = chosenStationProfile.getAppVersionCtrl();
            // An empty control value counts as "0". A value that does not parse as an integer is
            // logged and also treated as 0.
            if(TextUtils.isEmpty(serviceVersionCtrl)){
                serviceVersionCtrl = "0";
            }
            // 0 - request user make decision what to do; greater - notify only with OK button to close self;
            int versionCtrlInt = 0;
            try{
                versionCtrlInt = Integer.valueOf(serviceVersionCtrl);
            }catch(Exception e){
                LogFactory.get().e(MirabexAppUtils.class,"serviceVersionCtrl is not Integer ="+serviceVersionCtrl+", use value = 0");
            }

            // Only 0 gives the Yes/No choice. Any other integer, negative ones included, gives an
            // OK-only dialog whose OK opens the store.
            boolean makeDecision = versionCtrlInt == 0;

            if (makeDecision) { // Ask user make decision if he wants update or not
                builder.setMessage(chosenStationProfile.getAppVersionText())
                        .setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.yes_button_small),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // openStoreHandler runs right after startActivity succeeds. If the
                                // store intent fails, a message box is posted instead and
                                // openStoreHandler is handed to it.
                                Uri uriUrl = Uri.parse(chosenStationProfile.getAppVersionUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                                try {
                                    context.startActivity(intent);
                                    openStoreHandler.run();
                                }catch(Exception e){
                                    LogFactory.get().e(MirabexAppUtils.class, "Fail to open store",e);
                                    handlerWrapper.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            DialogUtils.showMessageBox(context,
                                                    context.getString(R.string.fail_to_open_app_store),
                                                    openStoreHandler);
                                        }
                                    });
                                }
                            }
                        });
                builder.setNegativeButton(context.getString(R.string.no_button_small),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                // Declining runs continueHandler on a new thread, not on the
                                // thread that called checkAppVersion.
                                Thread t = new Thread(continueHandler);
                                t.start();
                            }
                        });
            } else{ // Just notify user with message and ask user open store
                StringBuilder message = new StringBuilder(chosenStationProfile.getAppVersionText());
                // The first occurrence of two spaces in the server text is where the version goes.
                // The first of the two spaces is replaced and the second stays, so "A␣␣B" becomes
                // "A" + version + " B". A match at index 0 or no match leaves the text untouched.
                int spacePosition = message.indexOf("  ");
                if(spacePosition > 0){
                    message.replace(spacePosition, spacePosition+1,MirabexAppUtils.getVersionForMessageBoxCheckVersion(context));
                }
                builder.setMessage(message.toString())
                        .setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.ok_button_small),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Uri uriUrl = Uri.parse(chosenStationProfile.getAppVersionUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                                try {
                                    context.startActivity(intent);
                                    openStoreHandler.run();
                                }catch(Exception e){
                                    LogFactory.get().e(MirabexAppUtils.class, "Fail to open store",e);
                                    handlerWrapper.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            DialogUtils.showMessageBox(context,
                                                    context.getString(R.string.fail_to_open_app_store),
                                                    openStoreHandler);
                                        }
                                    });
                                }
                            }
                        });
            }
            handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    // Both dialog kinds are non-cancelable, so the user must press a button to
                    // dismiss them.
                    builder.create().show();
                }
            });
        }else{
            continueHandler.run();
        }
    }
	
	/**
	 * Check Application Version on Client Device with Service
	 * @return CHECK_VERSION_RESULT_NEW - app is newest version; 
	 * 		CHECK_VERSION_RESULT_CAN_NOT_CONTINUE - app is outdated and user can't ignore it; 
	 * 		CHECK_VERSION_RESULT_NEED_UPDATE - app is outdated and user may ignore it; 
	 */
	public static int checkAppVersionSync(final Context context, final StationProfile chosenStationProfile){
        // Same decision as checkAppVersion without any UI. NEW when the required version is null
        // or not newer; otherwise NEED_UPDATE for a control value of 0 (or empty or unparsable),
        // and CAN_NOT_CONTINUE for any other integer.
        String versionForCheckVersion = MirabexAppUtils.getVersionForCheckVersion(context);
        LogFactory.get().i(MirabexAppUtils.class,versionForCheckVersion);
        int appStatus = 0;
        String serviceVersion = chosenStationProfile.getAppVersion();
        boolean isNeedUpdate = serviceVersion != null && MirabexAppUtils.compareVersions(serviceVersion, versionForCheckVersion) > 0 ? true : false;
        if (isNeedUpdate) {          
            String serviceVersionCtrl = chosenStationProfile.getAppVersionCtrl();
            if(TextUtils.isEmpty(serviceVersionCtrl)){
                serviceVersionCtrl = "0";
            }
            // 0 - request user make decision what to do; greater - notify only with OK button to close self;
            int versionCtrlInt = 0;
            try{
                versionCtrlInt = Integer.valueOf(serviceVersionCtrl);
            }catch(Exception e){
                LogFactory.get().e(MirabexAppUtils.class,"serviceVersionCtrl is not Integer ="+serviceVersionCtrl+", use value = 0");
            }

            boolean makeDecision = versionCtrlInt == 0;

            if (makeDecision) { // user may decide whether to update or not
            	appStatus = CHECK_VERSION_RESULT_NEED_UPDATE;
            }else{
				appStatus = CHECK_VERSION_RESULT_CAN_NOT_CONTINUE;
            }
        }
        return appStatus;     
    }
	
	/**
	 * Compare two versions, like 2.0.872 with 2.0-28
	 * @return <0 - version1 is older; ==0 - equals; >0 - version1 is newer
	 */
	public static int compareVersions(String version1, String version2){
		
		// After normalising, both strings use dots only. Numeric parts are compared left to right,
		// and the first difference is returned as items1[i] - items2[i]. "2.0.872" against
		// "2.0-28" becomes [2,0,872] against [2,0,28] and returns 844. With equal leading parts
		// the longer version wins: "2.1.0" against "2.1" returns 1.
		version1 = prepareVersionString(version1);
		version2 = prepareVersionString(version2);
		
		// A debug "-d" suffix has become ".d" after normalising, so removing it here compares
		// "2.1-d" as "2.1".
		if (version1.endsWith(".d"))
        {
			version1 = version1.substring(0, version1.length()-2);
        }
		
		if (version2.endsWith(".d"))
        {
			version2 = version2.substring(0, version2.length()-2);
        }
		
		String[] split1 = version1.split("\\.");
		String[] split2 = version2.split("\\.");
		
		int[] items1 = new int[split1.length];
		int[] items2 = new int[split2.length];
		
		for(int i = 0; i<split1.length; i++){
			try{
				// Empty parts, for example from a leading dot in ".5", and non-numeric parts are
				// logged and count as 0.
				if (!TextUtils.isEmpty(split1[i])) {
					int item = Integer.parseInt(split1[i]);
					items1[i] = item;
				} else {
					LogFactory.get().e(MirabexAppUtils.class,
							"can't parse version item: is empty or null");
					items1[i] = 0;
				}
			}catch(Exception e){
				LogFactory.get().e(MirabexAppUtils.class,
						"can't parse version item",e);
				items1[i] = 0;
			}
		}
		
		for(int i = 0; i<split2.length; i++){
			try{
				if (!TextUtils.isEmpty(split2[i])) {
					int item = Integer.parseInt(split2[i]);
					items2[i] = item;
				} else {
					LogFactory.get().e(MirabexAppUtils.class,
							"can't parse version item: is empty or null");
					items2[i] = 0;
				}
			}catch(Exception e){
				LogFactory.get().e(MirabexAppUtils.class,
						"can't parse version item",e);
				items2[i] = 0;
			}
		}
		
		int max = Math.min(split1.length, split2.length);
		for(int i=0;i<max;i++){
			if(items1[i] != items2[i]){
				return items1[i] - items2[i];
			}
		}
		
		// The length difference decides only when every shared part is equal. Its sign and size
		// come from the part counts alone, for example 3 - 2 = 1.
		int sublen = split1.length - split2.length; 
		return (sublen);
	}
	
	private static String prepareVersionString(String version) {
		version = version.replace("beta", ".-2.");
		version = version.replace("build", ".-1.");
		version = version.replace(" ", ".");
		version = version.replace("-", ".");
		// Each pass shortens every run of dots, so 999 passes are far more than a version string
		// of normal length needs.
		for (int i=1;i<1000;i++)
		{
			version = version.replace("..", ".");
		}
		
		return version;
	}

	public static String encodeParameter(String param){
		String result;
		try {
			// Null stays null. Otherwise URLEncoder form-encodes with UTF-8, turning spaces into
			// "+" and reserved characters into %XX escapes.
			result = param == null ? null : URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogFactory.get()
					.e(MirabexAppUtils.class, "Can't encode " + param, e);
			result = "";
		}
		return result;
	}

	/**
	 * Returns null when the loader has no raw bytes or when BitmapFactory cannot decode them.
	 * inPurgeable lets the decoder drop pixel memory and decode again from the bytes when needed,
	 * and inInputShareable false makes it keep its own copy of those bytes.
	 */
	public static Bitmap loadPurgeableBitmap(String url, String cacheFolder, String cacheFile, ImageLoader loader) {
		ImageLoader.ImageLoaderResult imageResult = loader.loadImage(url, cacheFolder, cacheFile, true);
		Bitmap bitmap = null;
		if (imageResult.hasRawImage()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inInputShareable = false;
			opts.inPurgeable = true; //important!
			bitmap = BitmapFactory.decodeByteArray(imageResult.getRawImage(), 0, imageResult.getRawImage().length, opts);
		}
		return bitmap;
	}

	public static Bitmap loadPurgeableBitmap(byte[] array) {
		Bitmap bitmap = null;
		// A null or empty array returns null without calling the decoder.
		if (array != null && array.length > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inInputShareable = false;
			opts.inPurgeable = true; //important!
			bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, opts);
		}
		return bitmap;
	}

	/**
	 * Same checks as the purgeable variant, but the decoded pixels stay resident.
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] array) {
		Bitmap bitmap = null;
		if (array != null && array.length > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inInputShareable = false;
			opts.inPurgeable = false;
			bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, opts);
		}
		return bitmap;
	}

	public static void resetRadioInBackground(Context context){
		// Clears the confirmed background state and the ad flag. The immediate flag and any
		// pending timer are left untouched.
		setRadioInBackground(0, context);
		setIsShowingAd(false, context);
	}
	
	public static boolean isShowingAd(){
		return showingAd;
	}
	
	/**
	 * Updates the field and its preference mirror together through the private setter, so restore
	 * sees the same value.
	 */
	public static void setShowingAd(boolean isShowingAd, Context context){
		setIsShowingAd(isShowingAd, context);
	}

	public static String getCarValue(Context context) {
		// Returns the network operator name from TelephonyManager, with null mapped to "".
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = manager.getNetworkOperatorName();
		return result != null ? result : "";
	}

	/**
	 * Returns the text after the first "name=" up to the next "&" or the end. "a=1&b=2" with "b"
	 * gives "2", and a missing name or empty input gives "". The search has no boundary check, so
	 * "userid=5&id=7" with "id" matches inside "userid" and returns "5".
	 */
	public static String getUrlParam(String source, String prm_name) {
		if (!StringUtils.isNotEmpty(source) || !StringUtils.isNotEmpty(prm_name)) {
			return "";
		}
		String result;
		String tokenForSearch = prm_name + "=";
		int index = source.indexOf(tokenForSearch);
		if (index > -1) {
			int subindex = source.indexOf("&", index);
			if (subindex == -1) {
				result = source.substring(index + prm_name.length() + 1);
			} else {
				result = source.substring(index + prm_name.length() + 1, subindex);
			}
		} else {
			result = "";
		}
		return result;
	}
    
	 /**
	  * Builds a one-string report: sections start on new lines and fields are tab-separated. Any
	  * Throwable stops collection; the partial text is kept, prefixed with a notice, and ends with
	  * the error text. A null config omits the config section.
	  */
	 public static String collectSystemInformation(Context context, ApplicationModuleFactory applicationModuleFactory, Config config)
	    {
		 	StringBuilder result = new StringBuilder();
	        
	        try
	        {
	            //add date and time
	        	String currentDateTimeString = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss SSSZ").format(Calendar.getInstance().getTime());
	        	result.append("System: NOW=" + currentDateTimeString + ";\t");
	        	
	            //ids
	            result.append("ID=" + Build.ID + ";\t"); // SDK build ID of the currently running software  
	            result.append("SDK=" + Build.VERSION.RELEASE + ";\t"); // SDK version
	            result.append("Api level=" + Build.VERSION.SDK_INT + ";\t"); // Api level of SDK
	            result.append("SDK INCREMENTAL=" + Build.VERSION.INCREMENTAL + ";\t"); // SDK Incremental version		
	            
	            result.append("\njava package: ");
	            
	            //package info
	            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            result.append("App Version=" + pi.versionName + ";\t");
	            result.append("App name=" + pi.applicationInfo.name + ";\t");
	            result.append("App package=" + pi.applicationInfo.packageName + ";\t");         
	            result.append("Used for Actions Package = `com.mirabex.WSOXFM`\t");         
	            result.append("Java package = `" + context.getClass().getPackage().getName() + "`\t");         
	            
	            result.append("\nDevice: ");
	            
	            //device
	            result.append("Model=" + Build.MODEL + ";\t"); // The end-user-visible name for the end product  
	            result.append("Device=" + Build.DEVICE + ";\t"); // The name of the overall industrial design
	            result.append("Product=" + Build.PRODUCT + ";\t"); // The name of the overall product
	            result.append("User=" + Build.USER + ";\t");
	    
	            //various
	            if (Build.VERSION.SDK_INT >= 21) // LOLLIPOP
	            {
	                result.append("Abis : "+ Arrays.toString(Build.SUPPORTED_ABIS) + ";\t");
	            } else
	            {
	                result.append("CPU: "+ Build.CPU_ABI + ";\t");
	                result.append("CPU-2: "+ Build.CPU_ABI2 + ";\t");
	            }
	            
	            //screen
	            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
	            // The mask keeps only the size bits of screenLayout, which are what
	            // getDeviceScreenSizeName expects.
	            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	            
	            result.append(getDeviceDensityName(densityDpi));
	            result.append("(");
	            result.append(densityDpi);
	            result.append(")-");
	            result.append(getDeviceScreenSizeName(screenSize));
	            result.append("(");
	            result.append(screenSize);
	            result.append(");\t");
	            
	            result.append("\nMemory: ");
	            //storage
	            result.append("Total Memory=" + Runtime.getRuntime().totalMemory()/(1024*1024) + "mb;\t");
	            result.append("Free Memory=" + Runtime.getRuntime().freeMemory()/1024 + "kb;\t");
	            result.append("Max Memory=" + Runtime.getRuntime().maxMemory()/(1024*1024) + "mb;\t");
	            result.append("Context Package = `" + context.getPackageName() + "`\t");
	            
	            //Check if there is at least one external storage present
	            boolean isAnyExternalStoragePresent =  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	            if (isAnyExternalStoragePresent)
	            {
	            	result.append("SD card installed;\t");
	            	
	                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	                // Casting to long before multiplying keeps large cards from overflowing int:
	                // 4096-byte blocks times 1,000,000 blocks is about 4.1e9, above
	                // Integer.MAX_VALUE.
	                long bytesAvailable = (long)stat.getAvailableBlocks() *(long)stat.getBlockSize();
	                result.append("Avalable on SD Card=" + bytesAvailable/(1024*1024) + "mb;\t");
	            }
	            else 
	            {
	            	result.append("SD card not installed;\t");
	            }
	            
	            //is device under root
	            boolean rooted = false;
	            String methodList = "";
	            // Three probes in order: the build tags, then a file check, then starting "su".
	            // The first that succeeds sets rooted and records which probe it was.
	            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) 
	            {
	            	rooted = true;
	            	methodList = "(by build)";
	            } else
	            {  
	                try
	                {  
	                    if ((new File("/system/app/Superuser.apk")).exists()) 
	                    {
	                    	rooted = true;
	                    	methodList = "(by apk)";
	                    }
	                } catch (Throwable e) {} 
	                
	                if (!rooted)
	                {
	                    try
	                    {  
	                        // Counts as rooted whenever exec does not throw IOException. The
	                        // started process is neither waited for nor destroyed here.
	                        Runtime.getRuntime().exec("su");
	                        rooted = true;
	                        methodList = "(by su)";
	                    } catch (IOException e)
	                    {
	                    }  
	                }
	            }
	            if (rooted)
	            {
	            	result.append("Device is under ROOT " + methodList + ";\t");
	            } else
	            {
	            	result.append("Device is not under ROOT;\t");
	            }
	            //various
	    		Locale curent = context.getResources().getConfiguration().locale;
	            result.append("LANGUAGE="); // The display name of the language of this Locale
	            result.append(curent.getDisplayLanguage() + ";\t");
	            
	            result.append("COUNTRY="); // The display name of the country/region of this Locale
	            result.append(curent.getDisplayCountry() + ";\t");
	            result.append("BOARD=" + Build.BOARD + ";\t"); // The name of the underlying board, like "goldfish"
	            result.append("BRAND=" + Build.BRAND + ";\t"); // The consumer-visible brand with which the product/hardware will be associated, if any.
	            result.append("HARDWARE=" + Build.HARDWARE + ";\t"); // The name of the hardware (from the kernel command line or /proc)  
	            result.append("TYPE=" + Build.TYPE + ";\t"); // 	Either "user" or "eng"  
	            result.append("FINGERPRINT=" + Build.FINGERPRINT + ";\t"); // A string that uniquely identifies this build
	            result.append("BOOTLOADER=" + Build.BOOTLOADER + ";\t"); // The system bootloader version number.  
	            result.append("DISPLAY=" + Build.DISPLAY + ";\t"); // A build ID string meant for displaying to the user
	            result.append("HOST=" + Build.HOST + ";\t");
	            result.append("TAGS=" + Build.TAGS + ";\t"); // Comma-separated tags describing the build
	            
	            result.append("\nApplication: ");
	            //app
	            result.append("Supported modules=[" + applicationModuleFactory.listModuleNames() + "];\t");
	            
	            if(config != null)
	            {
	            	result.append("\nConfig: stationId="); //confgured station id
	            	String stationId = config.getProperty("stationId");
	            	// append writes the "<no>" default when the property is null or empty, so a
	            	// field always has text after its label.
	            	append(result, stationId, "<no>");
	            	
	            	result.append(", group="); //confgured grup id
	            	String groupId = config.getProperty("stationGroupId");
	            	append(result, groupId, "<no>");
	            	
	            	result.append(", multistation="); //confgured multistation mode
	            	append(result, config.getProperty("multistation"), "0");
	            	
	            	result.append(", supportTesting=");
	            	append(result, config.getProperty("multistation"), "false");
	            }
	            
	        } catch (Throwable throwable)
	        {
	        	result.insert(0, "can`t get full device info, part of info=");
	        	result.append(" error=" + throwable.toString());
	        }
	        return result.toString();
	    }
	
	private static void append(StringBuilder builder, String value, String def)
	{
		// TextUtils.isEmpty is true for both null and "", so both get the default.
		if (!TextUtils.isEmpty(value))
    	{
    		builder.append(value);
    	} else
    	{
    		builder.append(def);
    	}
	}
	
	/**
	 * Names only the four exact constants (120, 160, 240 and 320 dpi). Any other value, such as
	 * 480, is reported as "unknown".
	 */
	public static String getDeviceDensityName(int desity)
	{
		String name = "unknown";
		switch (desity) {
		case DisplayMetrics.DENSITY_LOW:
			name = "ldpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			name = "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			name = "hdpi";
			break;	
			
		case DisplayMetrics.DENSITY_XHIGH:
			name = "xhdpi (probably)";
			break;
		}
		return name;
	}
	
	/**
	 * Covers the four size values plus SCREENLAYOUT_SIZE_UNDEFINED. Any other masked value is
	 * reported as "unknown".
	 */
	public static String getDeviceScreenSizeName(int screenSize)
	{
		String name = "unknown";
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			name = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			name = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			name = "small";
			break;	
			
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			name = "undefined";
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			name = "xlarge (probably)";
			break;
			
		}
		return name;
	}
	
}
