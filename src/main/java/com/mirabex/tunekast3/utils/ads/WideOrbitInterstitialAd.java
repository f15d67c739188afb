/*
 * Loads a video preroll description over HTTP, checks that it has a video URL and tracking URLs,
 * and reports the outcome through a Google ads AdListener. initialize must run before
 * getPrerollData, because it injects the HTTP helper and builds the main-thread handler wrapper
 * used for callbacks. setListener must be called before any result arrives. show launches
 * VideoPrerollActivity with the video URL and waits for a stop broadcast: on success it requests
 * every tracking URL and reports the ad closed, otherwise it reports a load failure.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.activities.VideoPrerollActivity;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

import roboguice.RoboGuice;

class WideOrbitInterstitialAd {
    @Inject private MirabexHttpUtils mirabexHttpUtils;
    private final String BASE_URL = "http://console.wostreaming.com/gateway/getmediavast.php";
    private Context context;
    private HandlerWrapper handlerWrapper;
    private ClosableEntity entity;
    private WideOrbitPreroll preroll = null;
    private AdListener listener;
    private boolean adLoaded = false;
    private AdLoggerHelper logger;
    public static final String WIDE_ORBIT_AD_BROADCAST = "com.mirabex.tunekast3.utils.ads.WIDE_ORBIT_AD_RESULT";
    
    /**
     * Only stores the context and logger; requests need initialize to have been called first.
     */
    public WideOrbitInterstitialAd(Context ctx){
        this.context = ctx;
        logger = new AdLoggerHelper(getClass());
    }

    public void initialize(Context ctx, ClosableEntity entity){
        context = ctx;
        this.entity = entity;
        RoboGuice.injectMembers(ctx, this);

        // Callbacks are delivered through a handler on the main looper, tied to the given closable
        // entity.
        handlerWrapper = new HandlerWrapper(ctx.getApplicationContext(), new Handler(Looper.getMainLooper()), this.entity);
    }

    /**
     * Validation happens in onReady; every failure path, including errors and timeouts, reports
     * onAdFailedToLoad with the same code 307.
     */
    public void getPrerollData(Context ctx, String stationNetworkAbbr, final String zoneName){
        mirabexHttpUtils.getWideOrbitPreroll(BASE_URL, stationNetworkAbbr, zoneName,
                handlerWrapper, new DataCallback<WideOrbitPreroll>() {
            @Override
            public void onReady(WideOrbitPreroll data) {
                // The response is stored even when it fails validation, so show later reads
                // whatever the last response was.
                preroll = data;
                boolean result = false;

                if (preroll != null) {
                    if ((preroll.getVideoUrl() != null) && (preroll.getTracingUrl() != null)) {
                        // Example: a video URL with tracking URLs {"a", ""} passes this check,
                        // then the loop below sets result back to false because the second entry
                        // is empty, so the listener gets onAdFailedToLoad.
                        if (!preroll.getVideoUrl().isEmpty() && preroll.getTracingUrl().length > 0) {
                            result = true;
                            // Every tracking URL must be non-empty
                            for (String url:preroll.getTracingUrl()){
                                if (url.isEmpty()){
                                    result = false;
                                }
                            }
                        }
                        else {
                            // These checks only log which part is missing; result stays false
                            // either way.
                            if (preroll.getVideoUrl().isEmpty())
                                logger.e("There's no video URL, the preroll will not be displayed.");
                            if (preroll.getTracingUrl().length < 1)
                                logger.e("There's no tracking URLs, the preroll will not be displayed.");
                        }
                    }
                    else {
                        if (preroll.getVideoUrl() == null)
                            logger.e("There's no video URL, the preroll will not be displayed.");
                        if (preroll.getTracingUrl() == null)
                            logger.e("There's no tracking URLs, the preroll will not be displayed.");
                    }
                }
                else {
                    logger.e("Unable to get response, the preroll will not be displayed.");
                }


                if (result) {
                    // adLoaded is set only here and never reset, so isAdLoaded stays true after a
                    // later failed request.
                    adLoaded = true;
                    listener.onAdLoaded();
                }
                else {
                    listener.onAdFailedToLoad(307);
                }
            }

            @Override
            public void onError(Exception exc) {
                listener.onAdFailedToLoad(307);
                logger.e("Failed to get response, the preroll will not be displayed.");
            }

            @Override
            public void onTimeout(SocketTimeoutException exc) {
                listener.onAdFailedToLoad(307);
                logger.e("The request is timed out, the preroll will not be displayed.");
            }
        });
    }

    /**
     * Needs a successful load first, since it reads the video URL from the stored preroll.
     */
    public void show(){
        Intent i = new Intent(context, VideoPrerollActivity.class);
        i.putExtra("uri", preroll.getVideoUrl());

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on the first matching broadcast, so it handles
                // one result per show call.
                WideOrbitInterstitialAd.this.context.unregisterReceiver(this);
                if (intent.getBooleanExtra("success", false)){
                    // Do tracking
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(final String... beaconUrls) {
                            for (String url:beaconUrls){
                                final String trackingUrl = url;

                                mirabexHttpUtils.getJSONData(url, handlerWrapper, new DataCallback<JSONObject>(){
                                    @Override
                                    public void onReady(JSONObject data) {
                                        if ((data != null))
                                            logger.i("Got tracking response for " + trackingUrl);
                                    }

                                    @Override
                                    public void onError(Exception exc) {
                                        logger.e("Tracking response for " + trackingUrl + " failed");
                                    }

                                    @Override
                                    public void onTimeout(SocketTimeoutException exc) {
                                        logger.e("Tracking response for " + trackingUrl + " timed out");
                                    }
                                });
                            }

                            return "";
                        }
                    }.execute(preroll.getTracingUrl());

                    listener.onAdClosed();
                    logger.i("Preroll successfully displayed");

                }
                else {
                    logger.e("Failed to display preroll");
                    listener.onAdFailedToLoad(307);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirabex.WSOXFM.VideoActivity.StopAction");

        context.registerReceiver(receiver, filter);

        try{
            MirabexAppUtils.openActivity(context, VideoPrerollActivity.class, i);
        }
        catch (Exception e){
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WSOXFM.VideoActivity.StopAction");
            intent.putExtra("success", false);
            context.sendBroadcast(intent);
        }

        // Called right after the launch attempt, including when it failed and the failure
        // broadcast was sent.
        listener.onAdOpened();
    }

    public boolean isAdLoaded(){
        return  adLoaded;
    }

    public void setListener(AdListener listener){
        this.listener = listener;
    }
}
