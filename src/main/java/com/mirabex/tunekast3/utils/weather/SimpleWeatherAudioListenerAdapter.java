/*
 * Turns several weather listener events into one shared action. Each failure callback and the
 * audio-stopped callback post the same runnable through the handler wrapper, while the
 * audio-started and stored-state callbacks do nothing.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.utils.HandlerWrapper;

public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener {

    protected Runnable runnable;
    protected HandlerWrapper handler;

    public SimpleWeatherAudioListenerAdapter(Runnable runnable, HandlerWrapper handler) {
        this.runnable = runnable;
        this.handler = handler;
    }

    @Override
    public void onFailReceiveLocation(int reason) {
        // Both the runnable and the handler are optional; if either is null the event is dropped
        // instead of throwing.
        if (runnable != null && handler != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void onErrorFromService(String errorText) {
        if (runnable != null && handler != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void onFailReceiveWeather() {
        if (runnable != null && handler != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void onAudioStarted() {

    }

    @Override
    public void onAudioStopped() {
        if (runnable != null && handler != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void setStoredAudioServiceState(Object state) {

    }
}
