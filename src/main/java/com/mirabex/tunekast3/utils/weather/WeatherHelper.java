/*
 * Fetches weather audio data for the location from the location provider and reports every outcome
 * by posting the caller's runnables through a handler wrapper. requestWeatherAudio first checks
 * that location is allowed and available, then builds the URL from common parameters plus lat and
 * lon, and issues the HTTP request. A static request counter stamps each request, so only the
 * newest request's response reaches the callbacks, and incrementRequestCounter lets callers
 * invalidate a pending one. Type-1 data also triggers a preroll audio request before delivery, and
 * every successful result is wrapped in a WeatherDataHolder.
 */
package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.Serializable;
import java.net.SocketTimeoutException;

public class WeatherHelper {

    /**
     * Codes passed as the param of onLocationError: location not allowed in settings, or no
     * location available.
     */
    public static final int GPS_ERROR_DISLLOWED = 0;
    public static final int GPS_ERROR_LOCATION_IS_NULL = 1;

    /**
     * Static, so the counter and the stale-response check are shared by every WeatherHelper
     * instance.
     */
    private static int requestId;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private DataManager dataManager;

    @Inject
    private LocationProvider locationProvider;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private PrerollAudioHelper audioHelper;

    @Inject
    private AudioServiceController audioServiceController;

    private synchronized int getNextRequestId() {
        requestId++;
        return requestId;
    }

    private synchronized int getCurrentRequestId() {
        return requestId;
    }

    /**
     * Invalidates any request in flight, because its stored id no longer equals the current id, so
     * its response posts nothing.
     */
    public synchronized void incrementRequestCounter() {
        requestId++;
    }

    /**
     * Results come back only through the runnables posted on handlerWrapper, never as a return
     * value; the parameterised runnables receive their data through setParam before being posted.
     */
    public void requestWeatherAudio(Context context,
                                    String url,
                                    final HandlerWrapper handlerWrapper,
                                    final RunnableWithParams<Integer> onLocationError,
                                    final Runnable onFailToReceive,
                                    final RunnableWithParams<String> onErrorFromService,
                                    final RunnableWithParams<WeatherDataHolder> onReceiveWeather) {
        if(locationProvider.isAllowedInSettings()) {
            final LocationPair location = locationProvider.location();

            if(location != null) {
                // TextUtils.isEmpty covers both null and "", and either one falls back to the
                // station profile's weather audio URL.
                String requestUrl = TextUtils.isEmpty(url) ? dataManager.getStationProfile().getWeatherAudioUrl() : url;

                String weatherUrl = mirabexHttpUtils.setCommonDynamicParameters(requestUrl);
                // Overwrites the lat and lon query parameters with the fixed testing coordinates
                // when the fake-location feature is on, and otherwise with the provider's
                // location.
                weatherUrl = testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)?
                        MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(weatherUrl, "lat", TestingHelper.FAKE_LATITUDE),
                                "lon", TestingHelper.FAKE_LONNGITUDE):
                        MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(weatherUrl, "lat", location.getLat()),
                                "lon", location.getLon());

                // responses of older requests are ignored
                final int localRequestId = getNextRequestId();

                mirabexHttpUtils.getWratherMaster(weatherUrl, handlerWrapper, new DataCallback<WeatherMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        // Example: if this call took id 5 and a later request or
                        // incrementRequestCounter moved the counter to 6, every callback here sees
                        // 5 != 6 and posts nothing.
                        if(localRequestId == getCurrentRequestId()) {
                            handlerWrapper.post(onFailToReceive);
                        }
                    }

                    @Override
                    public void onReady(final WeatherMaster weatherMaster) {
                        if(localRequestId == getCurrentRequestId()) {
                            // A null body is treated like a network failure.
                            if(weatherMaster == null) {
                                handlerWrapper.post(onFailToReceive);
                            } else {
                                if (weatherMaster.hasError()) {
                                    // Without a service-error callback the error is dropped and
                                    // nothing is posted.
                                    if (onErrorFromService != null) {
                                        onErrorFromService.setParam(weatherMaster.getError());
                                        handlerWrapper.post(onErrorFromService);
                                    }
                                } else {
                                    // 0: item list, 1: lead/forecast with preroll, 2: no weather
                                    final int type = weatherMaster.getDataType();

                                    if (type == 2) {
                                        handlerWrapper.post(onFailToReceive);
                                    } else {
                                        // If onReceiveWeather is null, type 1 skips this branch
                                        // and, not being 0, reaches onFailToReceive below.
                                        // Otherwise delivery waits for the preroll request: the
                                        // plain runnable delivers a holder with a null preroll,
                                        // and the parameterised one delivers the PrerollAudio it
                                        // received.
                                        if (type == 1 && onReceiveWeather != null) {
                                            final String prerollAudioUrl = audioServiceController.getPrerollAudioUrl();

                                            audioHelper.requestPrerollAudio(prerollAudioUrl, handlerWrapper, new Runnable() {
                                                @Override
                                                public void run() {
                                                    WeatherDataHolder dataHolder = new WeatherDataHolder(weatherMaster, null, type);
                                                    onReceiveWeather.setParam(dataHolder);
                                                    handlerWrapper.post(onReceiveWeather);
                                                }
                                            }, new RunnableWithParams<PrerollAudio>() {
                                                @Override
                                                public void run() {
                                                    WeatherDataHolder dataHolder = new WeatherDataHolder(weatherMaster, getParam(), type);
                                                    onReceiveWeather.setParam(dataHolder);
                                                    handlerWrapper.post(onReceiveWeather);
                                                }
                                            });
                                        } else {
                                            // Type 0 is delivered at once without preroll; any
                                            // other unexpected type goes to the failure callback.
                                            if (type == 0) {
                                                WeatherDataHolder dataHolder = new WeatherDataHolder(weatherMaster, null, type);
                                                onReceiveWeather.setParam(dataHolder);
                                                handlerWrapper.post(onReceiveWeather);
                                            } else {
                                                handlerWrapper.post(onFailToReceive);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Any other exception is handled the same way as a timeout.
                        if(localRequestId == getCurrentRequestId()) {
                            handlerWrapper.post(onFailToReceive);
                        }
                    }
                });
            } else {

                // No HTTP request is made and the counter is not advanced on a location failure,
                // so an earlier request still in flight stays current.
                handlerWrapper.postWithParam(onLocationError, GPS_ERROR_LOCATION_IS_NULL);
            }
        } else {
            handlerWrapper.postWithParam(onLocationError, GPS_ERROR_DISLLOWED);
        }
    }

    /**
     * Serializable result bundle; prerollAudio is null for type 0 and when the preroll request's
     * plain runnable delivered.
     */
    public static class WeatherDataHolder implements Serializable {
        public WeatherMaster weather;
        public PrerollAudio prerollAudio;
        public int type;

        public WeatherDataHolder(WeatherMaster weather, PrerollAudio prerollAudio, int type) {
            this.weather = weather;
            this.prerollAudio = prerollAudio;
            this.type = type;

        }
    }
}
