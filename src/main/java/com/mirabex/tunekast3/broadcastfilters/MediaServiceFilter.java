/*
 * Base for the playback filters. Each filter keeps the controller it was built with, forwards UI
 * updates to it and inherits no-op callbacks for the native, clib and triton players that all
 * return false. Subclasses override only the callbacks they handle, return true from those, and
 * must supply a name and a filter context.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public abstract class MediaServiceFilter {

    /**
     * Set only by the constructor. Subclasses reach the controller directly through this field.
     */
    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    public abstract String getName();
    public abstract int getFilterContext();

    protected void updateUi(int sender, int status, Bundle out) {
        // The sender identifies the calling filter and the status is the event code. The Bundle
        // may be null.
        audioServiceController.updateUi(sender, status, out);
    }

    protected void updateUi(int sender, int status) {
        // Same as the three-argument form, passing a null Bundle.
        audioServiceController.updateUi(sender, status, null);
    }

    //region start listeners
    public boolean onStreamBuffering(int value) {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStartTriton() {
        return false;
    }

    public boolean onBufferingNative() {
        return false;
    }

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onBufferingTriton() {
        return false;
    }

    public boolean onBufferingPercentNative(int percent) {
        return false;
    }

    //endregion
    //region stop listeners

    public boolean onStopNative(int stoppingContext, int currentPosition) {
        return false;
    }

    public boolean onStopClib(int stoppingContext) {
        return false;
    }

    public boolean onStopTriton(int stoppingContext, int currentPosition) {
        return false;
    }

    //endregion
    //region pause and resume listeners

    public boolean onPauseNative(int currentPosition) {
        return false;
    }


    public boolean onResumeNative() {
        return false;
    }

    //endregion

    public static String stoppingContextToText(int stoppingContext) {
        // Turns stop contexts 0 to 3 into labels for logging. Any other value, including 4 and 5,
        // which the subclasses do handle, yields "Unknown".
        switch (stoppingContext) {
            case 1:
                return "End";
            case 0:
                return "User";
            case 2:
                return "Interrupt";
            case 3:
                return "Error";
            default:
                return "Unknown";
        }
    }
}
