/*
 * Plays weather or traffic audio over a web page, first pausing whatever audio was playing if the
 * traffic preference asks for that. onCreate reads the "audio_url" and "audio_type" extras,
 * records whether radio or an episode was playing, and calls startAudio. startAudio needs a known
 * location before it dispatches to playWeather or playTrafficLikeWeather. Both methods save or
 * stop the current audio, then start weather audio with a listener that keeps the service state,
 * restores it when the audio stops, and posts error dialogs through handlerWrapper. When the
 * activity finishes, onPause restores the earlier audio unless traffic audio has started.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;

public class WeatherActivity extends WebContentActivity {

    /**
     * Values of the "audio_type" extra; startAudio does nothing for any other value.
     */
    public static final int AUDIO_TYPE_WEATHER = 10;
    public static final int AUDIO_TYPE_TRAFFIC = 11;

    /**
     * Set only by the traffic listener's onAudioStarted. Once it is true, onPause skips its own
     * restore.
     */
    private boolean weatherAudioWasStarted = false;
    private boolean pauseRadioBeforeTraffic;
    private boolean isRadioPlay;
    private boolean isPodcastPlay;
    /**
     * Opaque state from storeCurrent. It is set only when neither an episode nor radio was
     * playing.
     */
    private Object audioState;
    /**
     * Holds a copy of the playing episode's info, which onPause copies back before replaying the
     * episode.
     */
    private AudioServiceController.EpisodeInfo podcastAppEpisode = new AudioServiceController.EpisodeInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("audio_url");
        // A missing type defaults to weather, and a missing URL reaches startAudio as null.
        int type = getIntent().getIntExtra("audio_type", AUDIO_TYPE_WEATHER);

        pauseRadioBeforeTraffic = TrafficHelper.isPauseLiveRadio(preferences);
        // Captured before startAudio stops anything, so these flags describe the audio that was
        // playing when the activity opened.
        isRadioPlay = audioServiceController.isRadioPlaying();
        isPodcastPlay = audioServiceController.isEpisodePlaying();

        startAudio(url, type);
    }

    private void playWeather(String url) {
        // An episode is saved and stopped first; otherwise radio is paused; otherwise any other
        // audio is stored and stopped.
        if (pauseRadioBeforeTraffic) {
            if (isPodcastPlay) {
                podcastAppEpisode.copy(audioServiceController.getEpisodeInfo());
                audioServiceController.stopEpisode();
            } else if (isRadioPlay) {
                audioServiceController.pauseRadio();
            } else {
                audioState = audioServiceController.storeCurrent();
                audioServiceController.stopAnyAudio();
            }
        }
        // Nothing happens if weather audio is already playing, so a second request does not
        // replace it.
        if (!audioServiceController.isWeatherAudioPlay()) {
            audioServiceController.startWeatherAudio(url, new WeatherAudioListener() {
                private Object audioServiceStoreData;

                @Override
                public void onAudioStarted() {

                }

                @Override
                public void setStoredAudioServiceState(Object object) {
                    audioServiceStoreData = object;
                }

                @Override
                public void onFailReceiveWeather() {
                    // The dialog is posted through handlerWrapper instead of being shown directly
                    // from the callback.
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.weather_service_unavalable));
                        }
                    });
                }

                @Override
                public void onFailReceiveLocation(int errorType) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.gps_get_location_problems));
                        }
                    });
                }

                @Override
                public void onAudioStopped() {
                    // Restores whatever the service handed over in setStoredAudioServiceState. The
                    // value is null if that method was never called.
                    audioServiceController.restoreCurrent(audioServiceStoreData);
                }

                @Override
                public void onErrorFromService(String message) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.weather_incorrect_location));
                        }
                    });
                }
            });
        }
    }

    private void playTrafficLikeWeather(String mediaLink) {
        if (pauseRadioBeforeTraffic) {
            if (isPodcastPlay) {
                podcastAppEpisode.copy(audioServiceController.getEpisodeInfo());
                audioServiceController.stopEpisode();
            } else if (isRadioPlay) {
                audioServiceController.pauseRadio();
            } else {
                audioState = audioServiceController.storeCurrent();
                audioServiceController.stopAnyAudio();
            }
        }
        // Starts only when neither traffic nor weather audio is playing and the link is not empty.
        // The pause above has already run whatever this check decides.
        if (!audioServiceController.isPlayTraffic() && !audioServiceController.isWeatherAudioPlay()) {
            if (!TextUtils.isEmpty(mediaLink)) {

                audioServiceController.startWeatherAudio(mediaLink, new WeatherAudioListener() {

                    private Object audioServiceStoreData;

                    @Override
                    public void onAudioStarted() {
                        weatherAudioWasStarted = true;
                    }

                    @Override
                    public void setStoredAudioServiceState(Object object) {
                        audioServiceStoreData = object;
                    }

                    @Override
                    public void onFailReceiveWeather() {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.traffic_service_unavalable));
                            }
                        });
                    }

                    @Override
                    public void onFailReceiveLocation(int errorType) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.gps_get_location_problems));
                            }
                        });
                    }

                    @Override
                    public void onAudioStopped() {
                        audioServiceController.restoreCurrent(audioServiceStoreData);
                    }

                    @Override
                    public void onErrorFromService(String errorMessage) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.traffic_incorrect_location));
                            }
                        });
                    }
                });
            }
        }

    }

    private void startAudio(String url, int type) {
        // Without a location, no audio starts and no current audio is paused; only the message box
        // appears.
        if (locationProvider.location() != null) {
            switch (type) {
                case AUDIO_TYPE_WEATHER:
                    LogFactory.get().i(WeatherActivity.class, "start audio type : play weather, url = " + url);
                    playWeather(url);
                    break;
                case AUDIO_TYPE_TRAFFIC:
                    LogFactory.get().i(WeatherActivity.class, "start audio type : play traffic, url = " + url);
                    playTrafficLikeWeather(url);
                    break;
                default:
                    break;
            }

        } else {
            DialogUtils.showMessageBox(WeatherActivity.this, getString(R.string.gps_get_location_problems));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a pause that ends the activity restores audio; leaving it for another screen does
        // not.
        if (isFinishing()) {
            if (!weatherAudioWasStarted) {
                if (pauseRadioBeforeTraffic) {
                    if (isRadioPlay) {
                        // Uses the flags captured in onCreate to resume radio, replay the saved
                        // episode, or stop all audio and restore the stored state.
                        audioServiceController.playRadio();
                    } else if (isPodcastPlay) {
                        audioServiceController.getEpisodeInfo().copy(podcastAppEpisode);
                        audioServiceController.playEpisode(false);
                    } else {
                        audioServiceController.stopAnyAudio();
                        audioServiceController.restoreCurrent(audioState);
                    }
                }
            }
        }
    }
}
