/*
 * Callbacks for weather audio: location, service and weather failures, audio start and stop, and a
 * stored-state hook.
 */
package com.mirabex.tunekast3.utils.weather;

public interface WeatherAudioListener {
    void onFailReceiveLocation(int reason);

    void onErrorFromService(String errorText);

    void onFailReceiveWeather();

    void onAudioStarted();

    void onAudioStopped();

    void setStoredAudioServiceState(Object state);
}
