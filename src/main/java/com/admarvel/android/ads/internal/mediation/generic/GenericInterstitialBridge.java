/*
 * Bridges an AdMarvel interstitial or reward interstitial to an adapter class named inside the
 * ad's XML, and drives that adapter only through reflection. loadAdData must run first, because it
 * reads className and adnetworkData out of the ad markup. requestAd then creates a fresh adapter,
 * starts a 10-second timeout and invokes the adapter's request method with this bridge as its
 * callback listener. The adapter answers through the OMW listener methods, which forward to the
 * AdMarvelInterstitialAdapterListener. A failure or timeout nulls both listener and
 * adapterInstance, after which callbacks only log and displayAd returns false.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import android.content.Context;
import android.os.Handler;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.DeviceInfo;
import com.admarvel.android.ads.internal.mediation.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.internal.util.Logger;
import com.admarvel.android.ads.internal.util.XmlDataDecoder;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomInterstitialListener;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomRewardInterstitialListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GenericInterstitialBridge extends GenericAdapterBridge implements OMWCustomInterstitialListener, OMWCustomRewardInterstitialListener {
    /**
     * Both hold this bridge once requestAd has run, but the reward listener is set only on the
     * reward path.
     */
    private OMWCustomInterstitialListener interstitialListener;
    private OMWCustomRewardInterstitialListener rewardListener;
    /**
     * These names are looked up on the adapter class by reflection, so a name that differs on
     * either side makes the lookup throw NoSuchMethodException.
     */
    final String requestMethodName = "requestInterstitialAd";
    final String requestRewardMethodName = "requestRewardInterstitialAd";
    final String destroyMethodName = "onDestroy";
    final String pauseMethodName = "onPause";
    final String resumeMethodName = "onResume";
    final String displayMethodName = "displayInterstitial";
    final String displayRewardMethodName = "displayRewardInterstitial";
    AdMarvelAd adMarvelAd = null;
    Context context = null;
    /**
     * Set in the constructor and nulled after a failure or timeout, so any later failure or
     * timeout finds it null and only logs.
     */
    AdMarvelInterstitialAdapterListener listener = null;

    /**
     * Filled by loadAdData from the decoded markup, even when loadAdData then reports the data as
     * invalid.
     */
    String className = null;
    String adnetworkData = null;
    /**
     * Replaced by a new object on each requestAd. It is null before a request, when creation
     * failed, or after a failure or timeout.
     */
    Object adapterInstance = null;
    Class<?> adapterClass = null;
    /**
     * True from just before the adapter request until the first receive or failure callback or the
     * timeout; the timer acts only while it is still true.
     */
    boolean requestTimerRunning = false;

    public GenericInterstitialBridge(Context context, AdMarvelAd adMarvelAd, AdMarvelInterstitialAdapterListener listener) {
        this.context = context;

        this.adMarvelAd = adMarvelAd;
        this.listener = listener;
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
     * Returns true only when the ad XML has an xhtml child whose text, once decoded, parses to an
     * element with non-empty className and adnetworkData attributes. Parse errors, and any null
     * met along the way that surfaces as a NullPointerException, end as false instead of throwing.
     */
    public boolean loadAdData() {
        Logger.log("AdMarvelInterstitialGenericAdapterBridge : loadGenericAdapterAdData -loading the generic adapter data.", Logger.LogLevel.LEVEL_PRIVATE);
        boolean isDataValid = false;
        if (adMarvelAd != null) {
            try {
                AdMarvelXMLReader xmlReader = new AdMarvelXMLReader();
                xmlReader.parseXMLString(adMarvelAd.getXml());
                AdMarvelXMLElement xmlData = xmlReader.getParsedXMLData();
                if (xmlData == null) {
                    return false;
                }
                if (xmlData.getChildren().containsKey("xhtml")) {
                    AdMarvelXMLElement codeElement = xmlData.getChildren().get("xhtml").get(0);
                    if (codeElement != null) {
                        String adContent = codeElement.getData();
                        adContent = new XmlDataDecoder().decode(adContent);

                        // Only the first xhtml element is used. The same reader parses the inner
                        // markup, so xmlData now refers to that inner root.
                        xmlReader.parseXMLString(adContent);
                        xmlData = xmlReader.getParsedXMLData();

                        className = xmlData.getAttributes().get("className");
                        adnetworkData = xmlData.getAttributes().get("adnetworkData");

                        // Example: className set but adnetworkData empty gives false, though both
                        // fields still keep the parsed values.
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
        Logger.log("AdMarvelInterstitialGenericAdapterBridge : requestGenericAdapterAd - requesting the generic adapter ad.", Logger.LogLevel.LEVEL_PRIVATE);
        // A new adapter object is created on every call. Its request method must be declared on
        // the class itself, because getDeclaredMethod does not see inherited methods.
        adapterInstance = createAdapterInstance();
        if (adapterInstance != null && context != null && adnetworkData != null) {
            Map<String, String> adNetworkParams = null;
            Map<String, Object> targetParams = new HashMap<String, Object>();
            // Falls back to an empty map so the adapter never receives null target parameters.
            if (adMarvelAd != null && adMarvelAd.getTargetParams() != null) {
                targetParams = adMarvelAd.getTargetParams();
            }
            adNetworkParams = parseAdNetworkData(adnetworkData);
            // Reward interstitials add the user id as a fifth argument, using an empty string when
            // none is set, and call requestRewardInterstitialAd instead of requestInterstitialAd.
            if (adMarvelAd != null && adMarvelAd.isRewardInterstitial()) {
                String userId = "";
                if (AdMarvelUtils.getUserId() != null) {
                    userId = AdMarvelUtils.getUserId();
                }
                rewardListener = this;

                Object[] argsObject = new Object[]{context, rewardListener, adNetworkParams, targetParams, userId};
                Class[] argsClass = new Class[argsObject.length];
                // getDeclaredMethod matches declared parameter types exactly, so each runtime
                // argument is mapped to the type the adapter declares; a HashMap, for example,
                // must be looked up as Map. Here the signature becomes (Context,
                // OMWCustomRewardInterstitialListener, Map, Map, String).
                for (int i = 0; i < argsObject.length; i++) {
                    if (argsObject[i] instanceof Context) {
                        argsClass[i] = Context.class;
                    } else if (argsObject[i] instanceof OMWCustomRewardInterstitialListener) {
                        argsClass[i] = OMWCustomRewardInterstitialListener.class;
                    } else if (argsObject[i] instanceof Map<?, ?>) {
                        argsClass[i] = Map.class;
                    } else if (argsObject[i] instanceof String) {
                        argsClass[i] = String.class;
                    }

                }
                // The flag and timer go up before the invoke, so an adapter that answers
                // synchronously inside invoke clears the flag and the timer then does nothing. If
                // the flag were raised afterwards, that answer would be overwritten and a spurious
                // timeout reported.
                requestTimerRunning = true;
                startRequestTimer();

                try {
                    adapterClass = Class.forName(className);
                    Method requestAdMethod = adapterClass.getDeclaredMethod(requestRewardMethodName, argsClass);
                    // Reflection errors are rethrown unchecked to the caller, and an exception
                    // thrown by the adapter arrives wrapped in InvocationTargetException. The
                    // timer is already running at that point, so it still reports the timeout 10
                    // seconds later unless a callback clears the flag.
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
                // Plain interstitials pass four arguments, which resolve to the signature
                // (Context, OMWCustomInterstitialListener, Map, Map).
                interstitialListener = this;

                Object[] argsObject = new Object[]{context, interstitialListener, adNetworkParams, targetParams};
                Class[] argsClass = new Class[argsObject.length];
                for (int i = 0; i < argsObject.length; i++) {
                    if (argsObject[i] instanceof Context) {
                        argsClass[i] = Context.class;
                    } else if (argsObject[i] instanceof OMWCustomInterstitialListener) {
                        argsClass[i] = OMWCustomInterstitialListener.class;
                    } else if (argsObject[i] instanceof Map<?, ?>) {
                        argsClass[i] = Map.class;
                    }
                }
                requestTimerRunning = true;
                startRequestTimer();

                try {
                    adapterClass = Class.forName(className);
                    Method requestAdMethod = adapterClass.getDeclaredMethod(requestMethodName, argsClass);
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
            }
        } else {
            // Reached when the adapter could not be created, context is null, or loadAdData never
            // set adnetworkData; no timer is started on this path.
            Logger.log("AdMarvelInterstitialGenericAdapterBridge:requestGenericAdapterAd CustomAdapterClassName: " + className + "  CustomAdapterNetworkData:" + adnetworkData, Logger.LogLevel.LEVEL_PRIVATE);
            // The 304 code is passed in, but the failure handler always reports 205 to the
            // listener.
            onInterstitialAdFailedToReceieve(304);
        }
    }


    /**
     * Returns true only when the adapter's no-argument display method ran without a reflection
     * error. It returns false when adapterInstance is null, as before requestAd or after a failure
     * or timeout, and when lookup or invocation fails, including when the adapter itself throws.
     */
    public boolean displayAd() {
        Logger.log("AdMarvelInterstitialGenericAdapterBridge : displayInterstitial - generic adapter's interstitial ad displaying.", Logger.LogLevel.LEVEL_PRIVATE);
        try {
            if (adMarvelAd != null && adMarvelAd.isRewardInterstitial()) {
                if (adapterInstance != null) {

                    if (adapterClass == null) {
                        adapterClass = Class.forName(className);
                    }
                    Object[] parameters = new Object[0];
                    Class[] signature = new Class[parameters.length];

                    // Reward ads call displayRewardInterstitial and plain ads call
                    // displayInterstitial, both looked up with an empty parameter list.
                    Method showAdMethod = adapterClass.getDeclaredMethod(displayRewardMethodName, signature);
                    showAdMethod.invoke(adapterInstance, parameters);
                    return true;
                }

            } else {
                if (adapterInstance != null) {

                    if (adapterClass == null) {
                        adapterClass = Class.forName(className);
                    }
                    Object[] parameters = new Object[0];
                    Class[] signature = new Class[parameters.length];

                    Method showAdMethod = adapterClass.getDeclaredMethod(displayMethodName, signature);
                    showAdMethod.invoke(adapterInstance, parameters);
                    return true;
                }
            }

        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
        return false;
    }

    // Reports a load timeout if the adapter has not answered within 10 seconds.
    void startRequestTimer() {
        // new Handler() binds to the calling thread's Looper, so requestAd must run on a thread
        // that has one, and the expiry check runs back on that same thread.
        final Handler handler = new Handler();
        Runnable checkAdLoadTimeExpiry = new Runnable() {
            @Override
            public void run() {
                // Example: the request starts at 0 s and the adapter reports received at 3 s,
                // clearing the flag, so at 10 s this check finds false and does nothing. With no
                // callback by 10 s, it reports error 205 instead.
                if (requestTimerRunning) {
                    requestTimerRunning = false;
                    if (listener != null) {
                        Logger.log("AdMarvelInterstitialGenericAdapterBridge :checkIsRequestTimerExpired - Request Time Expired", Logger.LogLevel.LEVEL_PRIVATE);
                        if (adMarvelAd != null) {
                            listener.onFailedToReceiveInterstitialAd(adMarvelAd.getSdkAdNetwork(), null, 205, DeviceInfo.getErrorReason(205), adMarvelAd);
                        } else {
                            listener.onFailedToReceiveInterstitialAd(null, null, 205, DeviceInfo.getErrorReason(205), null);
                        }
                        // Dropping both means a late answer from the adapter only logs, and
                        // displayAd returns false.
                        listener = null;
                        adapterInstance = null;
                    } else {
                        Logger.log("AdMarvelInterstitialGenericAdapterBridge :checkIsRequestTimerExpired - Request Time Expired - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
                    }

                }
                // Removes any copy of this runnable still queued on the handler.
                handler.removeCallbacks(this);
            }
        };
        handler.postDelayed(checkAdLoadTimeExpiry, 10000L);
    }


    @Override
    public void onInterstitialAdClicked() {
        if (listener != null) {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdClicked - - generic adapter's interstitial ad clicked.", Logger.LogLevel.LEVEL_PRIVATE);
            // The click URL is passed as empty. The open pixel below fires whether or not a
            // listener is still attached, as long as the ad and context are present.
            listener.onClickInterstitialAd("");
        } else {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdClicked - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
        if (null != adMarvelAd && null != context)
            adMarvelAd.firePixelOfCustomAdEvents("open", context, null);
    }

    @Override
    public void onInterstitialAdClosed() {
        if (listener != null) {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdClosed - - generic adapter's interstitial ad closed.", Logger.LogLevel.LEVEL_PRIVATE);
            listener.onCloseInterstitialAd();
        } else {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdClosed - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }

    }

    @Override
    public void onInterstitialAdDisplayed() {
        if (listener != null) {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdDisplayed - generic adapter's interstitial ad displayed.", Logger.LogLevel.LEVEL_PRIVATE);
            listener.onInterstitialDisplayed();
        } else {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdDisplayed - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
    }

    @Override
    public void onInterstitialAdFailedToReceieve(int code) {
        // Clears the flag so the pending timer stays silent. The adapter's code is not forwarded:
        // the listener always gets 205 and its matching reason, then it is dropped together with
        // the adapter, so later failures only log.
        requestTimerRunning = false;
        if (listener != null) {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdFailedToReceieve - generic adapter's interstitial ad failed to receive.", Logger.LogLevel.LEVEL_PRIVATE);
            if (adMarvelAd != null) {
                listener.onFailedToReceiveInterstitialAd(adMarvelAd.getSdkAdNetwork(), null, 205, DeviceInfo.getErrorReason(205), adMarvelAd);
            } else {
                listener.onFailedToReceiveInterstitialAd(null, null, 205, DeviceInfo.getErrorReason(205), null);
            }
            listener = null;
            adapterInstance = null;
        } else {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdFailedToReceieve - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
    }

    @Override
    public void onInterstitialAdReceieved() {
        // Clears the flag so the timer stays silent. Unlike the failure path, the listener and
        // adapter are kept for the display, click, close and reward callbacks that follow.
        requestTimerRunning = false;
        if (listener != null) {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdReceieved - - generic adapter's interstitial ad receive.", Logger.LogLevel.LEVEL_PRIVATE);
            if (adMarvelAd != null) {
                listener.onReceiveInterstitialAd(adMarvelAd.getSdkAdNetwork(), null, adMarvelAd);
            } else {
                listener.onReceiveInterstitialAd(null, null, null);
            }
        } else {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onInterstitialAdReceieved - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
    }

    @Override
    public void onReward(boolean isValid, String currency, int amount) {
        if (listener != null) {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onReward - generic adapter's interstitial ad received reward", Logger.LogLevel.LEVEL_PRIVATE);
            if (adMarvelAd != null) {
                // Only isValid and the ad network are forwarded. Currency and amount are not
                // passed on, and the status is always "complete".
                listener.onReward(isValid, adMarvelAd.getSdkAdNetwork(), "complete");
            } else {
                listener.onReward(isValid, null, "complete");
            }
        } else {
            Logger.log("AdMarvelInterstitialGenericAdapterBridge : onReward - No listener found", Logger.LogLevel.LEVEL_PRIVATE);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown unchanged.
        // Callers write throw sneakyThrow(e) so the compiler treats that branch as ending there.
        throw (T) thrown;
    }

}
