/*
 * Bridges an AdMarvel native ad to an adapter class named inside the ad's XML, and drives that
 * adapter only through reflection. loadAdData reads className and adnetworkData from the decoded
 * markup. requestAd then creates a fresh adapter, starts a 10-second timeout and invokes its
 * requestNativeAd with this bridge as the listener. The adapter answers through the
 * OMWCustomNativeListener methods, which forward to the AdMarvelAdapterListener, while
 * registerView and handleClick pass view binding and clicks down to the adapter. A failure or
 * timeout nulls both listener and adapterInstance, after which callbacks only log and the view and
 * click calls do nothing.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.DeviceInfo;
import com.admarvel.android.ads.internal.util.Logger;
import com.admarvel.android.ads.internal.util.XmlDataDecoder;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GenericNativeBridge extends GenericAdapterBridge implements OMWCustomNativeListener {
    private OMWCustomNativeListener nativeListener;
    /**
     * These names are looked up on the adapter class by reflection, and each must be declared on
     * that class itself with the exact parameter types built here.
     */
    final String requestMethodName = "requestNativeAd";
    final String destroyMethodName = "onDestroy";
    final String pauseMethodName = "onPause";
    final String resumeMethodName = "onResume";
    final String registerViewMethodName = "registerView";
    final String deregisterViewMethodName = "deregisterView";
    final String handleClickMethodName = "handleClick";
    final String handleImpressionMethodName = "handleImpression";
    AdMarvelNativeAd nativeAd = null;
    Context context = null;
    AdMarvelAdapterListener listener = null;

    String className = null;
    String adnetworkData = null;
    Object adapterInstance = null;
    /**
     * True from just before the adapter request until the first receive or failure callback or the
     * timeout.
     */
    boolean requestTimerRunning = false;
    Class<?> adapterClass = null;

    public GenericNativeBridge(Context context, AdMarvelNativeAd nativeAd, AdMarvelAdapterListener listener) {
        this.context = context;

        this.nativeAd = nativeAd;
        this.listener = listener;
    }

    /**
     * Hands the view to the adapter's registerView(View). The lookup uses View.class exactly, so a
     * method declared with a View subclass parameter is not found. The four reflection failures
     * are ignored silently, and nothing happens while adapterInstance is null.
     */
    public void registerView(View view) {
        Logger.log("AdMarvelNativeGenericAdapterBridge : registerView -  registering the view.", Logger.LogLevel.LEVEL_PRIVATE);
        if (adapterInstance != null) {
            try {
                if (adapterClass == null) {
                    adapterClass = Class.forName(className);
                }
                Object[] parameters = new Object[]{view};
                Class[] signature = new Class[parameters.length];
                signature[0] = View.class;
                Method registerMethod = adapterClass.getDeclaredMethod(registerViewMethodName, signature);
                registerMethod.invoke(adapterInstance, parameters);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }


    }

    @Override
    protected Object createAdapterInstance() {
        Object adapterObject = null;
        if (className != null) {
            try {
                adapterObject = Class.forName(className).newInstance();
            } catch (InstantiationException e) {
                adapterObject = null;
            } catch (IllegalAccessException e) {
                adapterObject = null;
            } catch (ClassNotFoundException e) {
                adapterObject = null;
            }
        }
        return adapterObject;
    }

    /**
     * Uses the same two-stage parse as the interstitial bridge: the first xhtml child's text is
     * decoded and parsed again, and the inner root must carry non-empty className and
     * adnetworkData attributes for true. Parse failures and nulls met along the way give false.
     */
    public boolean loadAdData() {
        Logger.log("AdMarvelNativeGenericAdapterBridge : loadGenericAdapterAdData -  loading the generic adapter native ad.", Logger.LogLevel.LEVEL_PRIVATE);
        boolean isDataValid = false;
        if (nativeAd != null) {
            try {
                AdMarvelXMLReader xmlReader = new AdMarvelXMLReader();
                xmlReader.parseXMLString(nativeAd.getXml());
                AdMarvelXMLElement xmlData = xmlReader.getParsedXMLData();
                if (xmlData == null) {
                    return false;
                }
                if (xmlData.getChildren().containsKey("xhtml")) {
                    AdMarvelXMLElement codeElement = xmlData.getChildren().get("xhtml").get(0);
                    if (codeElement != null) {
                        String adContent = codeElement.getData();
                        adContent = new XmlDataDecoder().decode(adContent);

                        xmlReader.parseXMLString(adContent);
                        xmlData = xmlReader.getParsedXMLData();

                        className = xmlData.getAttributes().get("className");
                        adnetworkData = xmlData.getAttributes().get("adnetworkData");

                        if (className != null && !"".equals(className) && ((adnetworkData != null && !"".equals(adnetworkData)))) {
                            isDataValid = true;
                        }
                    }
                }

            } catch (SAXException e) {
                isDataValid = false;
            } catch (IOException e) {
                isDataValid = false;
            } catch (ParserConfigurationException e) {
                isDataValid = false;
            } catch (NullPointerException e) {
                isDataValid = false;
            }
        }
        return isDataValid;
    }

    public void requestAd() {
        Logger.log("AdMarvelNativeGenericAdapterBridge : requestGenericAdapterAd -  requesting for the generic adapter native ad.", Logger.LogLevel.LEVEL_PRIVATE);
        // A new adapter is created on every request and replaces any earlier one.
        adapterInstance = createAdapterInstance();
        if (adapterInstance != null && context != null && adnetworkData != null) {
            Map<String, String> adNetworkParams = null;
            Map<String, Object> targetParams = new HashMap<String, Object>();
            // Falls back to an empty map so the adapter never gets null target parameters.
            if (nativeAd != null && nativeAd.getTargetParams() != null) {
                targetParams = nativeAd.getTargetParams();
            }
            adNetworkParams = parseAdNetworkData(adnetworkData);
            nativeListener = this;

            Object[] argsObject = new Object[]{context, nativeListener, adNetworkParams, targetParams};
            Class[] argsClass = new Class[argsObject.length];
            // Maps each argument to the exact declared type that getDeclaredMethod needs, giving
            // (Context, OMWCustomNativeListener, Map, Map); a HashMap argument, for example, must
            // be looked up as Map.
            for (int i = 0; i < argsObject.length; i++) {
                if (argsObject[i] instanceof Context) {
                    argsClass[i] = Context.class;
                } else if (argsObject[i] instanceof OMWCustomNativeListener) {
                    argsClass[i] = OMWCustomNativeListener.class;
                } else if (argsObject[i] instanceof Map<?, ?>) {
                    argsClass[i] = Map.class;
                }
            }
            // Raised before the invoke, so a synchronous callback inside invoke clears the flag
            // and the timer then stays silent.
            requestTimerRunning = true;
            startRequestTimer();
            try {
                adapterClass = Class.forName(className);
                Method requestAdMethod = adapterClass.getDeclaredMethod(requestMethodName, argsClass);
                // Reflection errors escape unchecked, including an adapter exception wrapped in
                // InvocationTargetException, while the timeout keeps running.
                requestAdMethod.invoke(adapterInstance, argsObject);

            } catch (ClassNotFoundException e) {
                throw sneakyThrow(e);
            } catch (NoSuchMethodException e) {
                throw sneakyThrow(e);
            } catch (IllegalAccessException e) {
                throw sneakyThrow(e);
            } catch (InvocationTargetException e) {
                throw sneakyThrow(e);
            }
        } else {
            Logger.log("AdMarvelNativeGenericAdapterBridge:requestGenericAdapterAd CustomAdapterClassName: " + className + "  CustomAdapterNetworkData:" + adnetworkData, Logger.LogLevel.LEVEL_PRIVATE);
            // The listener does not see this 304; the failure handler always reports 205.
            onNativeAdFailedToReceived(304);
        }
    }

    /**
     * Calls the adapter's no-argument handleClick and ignores reflection failures. Nothing happens
     * before requestAd, or after a failure or timeout has dropped the adapter.
     */
    public void handleClick() {
        Logger.log("AdMarvelNativeGenericAdapterBridge : handleClick - handling the click impression.", Logger.LogLevel.LEVEL_PRIVATE);
        if (adapterInstance != null) {
            try {
                if (adapterClass == null) {
                    adapterClass = Class.forName(className);
                }
                Object[] parameters = new Object[0];
                Class[] signature = new Class[parameters.length];
                Method handleClickMethod = adapterClass.getDeclaredMethod(handleClickMethodName, signature);
                handleClickMethod.invoke(adapterInstance, parameters);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }


    // Reports a load timeout if the adapter has not answered within 10 seconds.
    void startRequestTimer() {
        Logger.log("AdMarvelNativeGenericAdapterBridge : checkIsRequestTimerExpired - timer for checking the request time is expired or not.", Logger.LogLevel.LEVEL_PRIVATE);
        // Bound to the calling thread's Looper, so the expiry check runs on that thread and
        // requestAd must be called on a thread that has a Looper.
        final Handler handler = new Handler();
        Runnable checkAdLoadTimeExpiry = new Runnable() {
            @Override
            public void run() {
                // Example: with the request at 0 s and no callback by 10 s, this reports 205 and
                // drops the listener and adapter. A receive or failure at 4 s would have cleared
                // the flag first.
                if (requestTimerRunning) {
                    requestTimerRunning = false;
                    if (listener != null) {
                        Logger.log("AdMarvelNativeGenericAdapterBridge :checkIsRequestTimerExpired - Request Time Expired", Logger.LogLevel.LEVEL_PRIVATE);
                        listener.onFailedToReceiveAd(205, DeviceInfo.getErrorReason(205));
                        listener = null;
                        adapterInstance = null;
                    } else {
                        Logger.log("AdMarvelNativeGenericAdapterBridge :checkIsRequestTimerExpired - Request Time Expired - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
                    }

                }
                // Removes any copy of this runnable still queued on the handler.
                handler.removeCallbacks(this);
            }
        };
        handler.postDelayed(checkAdLoadTimeExpiry, 10000L);
    }

    @Override
    public void onNativeAdClicked() {
        if (listener != null) {
            Logger.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked - generic adapter's ad clicked.", Logger.LogLevel.LEVEL_PRIVATE);
            // The click URL is empty. The open pixel still fires after the listener has been
            // dropped, as long as the ad and context exist.
            listener.onClickAd("");
        } else {
            Logger.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
        if (null != nativeAd && null != context)
            nativeAd.firePixelOfCustomAdEvents("open", context, null);
    }

    @Override
    public void onNativeAdFailedToReceived(int code) {
        // Ignores the adapter's code and always reports 205. Dropping the listener and adapter
        // makes later callbacks only log and turns registerView and handleClick into no-ops.
        requestTimerRunning = false;
        if (listener != null) {
            Logger.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived - generic adapter's ad failed to receive.", Logger.LogLevel.LEVEL_PRIVATE);
            listener.onFailedToReceiveAd(205, DeviceInfo.getErrorReason(205));
            listener = null;
            adapterInstance = null;
        } else {
            Logger.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
    }

    @Override
    public void onNativeAdReceived(OMWCustomNativeAd nativeAd) {
        requestTimerRunning = false;
        if (listener != null) {
            Logger.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived - generic adapter's ad received.", Logger.LogLevel.LEVEL_PRIVATE);
            listener.onReceiveNativeAd(nativeAd);
        } else {
            Logger.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the checked exception is thrown unchanged.
        throw (T) thrown;
    }

}
