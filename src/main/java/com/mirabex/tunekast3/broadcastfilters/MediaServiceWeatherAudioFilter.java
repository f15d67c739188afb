/*
 * Handles native-player callbacks for weather audio under sender 60. It advances the controller's
 * WeatherState through next with a code per event and decides after each stop whether to play the
 * next weather audio. Start passes 2 and notifies the weather listener, completion passes 3, error
 * 4, and user and interrupt stops 5. Each handled stop that does not play the next audio clears
 * the listener's stored service state and sends status 30.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.weather.WeatherState;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }



    @Override
    public boolean onStopNative(int stoppingContext, int currentPosition) {
        audioServiceController.log("Stop Weather audio, reason : "+ stoppingContextToText(stoppingContext));
        // Only the user-stop branch uses this value, and only for logging.
        boolean hasNext = false;
        // The state is fetched once. For contexts 4 and 5 no case matches, so the state is not
        // advanced.
        WeatherState state = audioServiceController.getWeatherState();

        switch (stoppingContext) {
            case 0:
                hasNext = state.next(5);
                // A user stop does not call the listener's onAudioStopped, unlike the end and
                // error branches.
                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);

                audioServiceController.log("Cancel weather audio, can continue : " + hasNext);
                updateUi(60, 30);
                break;
            case 1:
                // next(3) runs first, so finished is read after that call and only when next
                // returned true. Playback continues only if next is true and finished is false.
                if (state.next(3) && !state.finished) {
                    audioServiceController.log("Weather item complete - go to next item");
                    audioServiceController.playNextWeatherAudio();
                    //play next item..
                } else {
                    audioServiceController.log("Weather item complete - no more audios, stop weather");
                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                    updateUi(60, 30);
                }
                break;
            case 3:
                // Error follows the same pattern with code 4.
                if (state.next(4) && !state.finished) {
                    audioServiceController.log("Weather item play error - go to next item");
                    audioServiceController.playNextWeatherAudio();
                } else {
                    audioServiceController.log("Weather item play error - no more audios, stop weather");
                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                    updateUi(60, 30);
                }
                break;
            case 2:
                // The result of next(5) is not used. The interrupt stop always ends the sequence.
                state.next(5);
                audioServiceController.log("Stop by interrupt - cancel weather");
                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                updateUi(60, 30);
                break;
        }
        return true;
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(60, 50);

        return true;
    }

    @Override
    public boolean onStartNative() {
        WeatherState state = audioServiceController.getWeatherState();
        boolean hasNext = state.next(2);

        audioServiceController.log("Start Weather audio, can continue : " + hasNext);
        // The listener is notified only when one is present.
        if (audioServiceController.getWeatherAudioListener() != null)
            audioServiceController.getWeatherAudioListener().onAudioStarted();
        updateUi(60, 10);

        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused Weather audio");
        updateUi(60, 20);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        updateUi(60, 25);
        return true;
    }

    @Override
    public int getFilterContext() {
        // Value 6 identifies the weather filter.
        return 6;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }

}
