/*
 * Tracks progress through a weather report as a small state machine, chosen by the data type of
 * the loaded WeatherMaster. Callers load data with setWeather, drive transitions by passing
 * ACTION_ codes to next, and ask currentUrl which audio to play at each step. Type 0 walks an item
 * list by index; type 1 plays lead, then forecast, then preroll, each part tracked with the AUDIO_
 * codes; type 2 and any unknown type only mark the state finished. The object is Serializable, so
 * the whole progress can be kept and restored as one value.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;

import java.io.Serializable;

public class WeatherState implements Serializable {
    /**
     * Action codes passed to next; any other value is handled like an error and ends playback.
     */
    public static final int ACTION_INITIALIZE  = 0;
    public static final int ACTION_SELECT  = 1;
    public static final int ACTION_AUDIO_STARTED = 2;
    public static final int ACTION_AUDIO_ENDS = 3;
    public static final int ACTION_AUDIO_ERROR = 4;
    public static final int ACTION_CANCELED = 5;

    /**
     * Per-part playback states; reset leaves the forecast and item states UNKNOWN until an
     * INITIALIZE action sets them.
     */
    public static final int AUDIO_UNKNOWN_STATE = -1;
    public static final int AUDIO_NOT_STARTED = 0;
    public static final int AUDIO_STARTED = 1;
    public static final int AUDIO_ERROR = 2;
    public static final int AUDIO_FINISHED = 3;

    public boolean isRequested = false;
    public int leadAudioState;
    /**
     * reset does not touch this field, so it stays at 0 (AUDIO_NOT_STARTED) on a new object, or
     * keeps its last value, until a type-1 INITIALIZE sets it.
     */
    public int prerollAudioState;
    public int forecastAudioState;
    public int itemAudioState;
    public int currentItemIndex;
    public PrerollAudio prerollAudio;
    /**
     * Once true, STARTED, ENDS and ERROR actions are refused and return false; only an INITIALIZE
     * with usable data clears it.
     */
    public boolean finished = false;
    // 0: item list, 1: lead/forecast with preroll, 2: no weather
    private int weatherDataType;

    private WeatherMaster weather;

    public WeatherState() {
        reset();
    }

    public int getWeatherDataType() {
        return weatherDataType;
    }

    /**
     * A null master maps to type 2, so weather is non-null whenever the type is 0 or 1. Progress
     * fields are not reset here; an INITIALIZE action through next does that.
     */
    public void setWeather(WeatherMaster weatherMaster) {
        weather = weatherMaster;

        if(weatherMaster != null) {
            weatherDataType = weatherMaster.getDataType();
        } else {
            weatherDataType = 2;
        }
    }

    public WeatherMaster getWeather() {
        return weather;
    }

    /**
     * Returns to the empty type-2 state with no weather, lead NOT_STARTED and the item index at
     * -1.
     */
    public void reset() {
        isRequested = false;
        leadAudioState = AUDIO_NOT_STARTED;
        forecastAudioState = AUDIO_UNKNOWN_STATE;
        currentItemIndex = -1;
        itemAudioState = AUDIO_UNKNOWN_STATE;
        weather = null;
        weatherDataType = 2;
        prerollAudio = null;
        finished = false;
    }

    /**
     * Returns null when there is nothing to play. For type 0 the index must already be valid, so
     * call this only after an INITIALIZE that succeeded and set the index to 0.
     */
    public String currentUrl() {
        String url = null;

        switch (weatherDataType) {
            case 0:
                if (currentItemIndex < weather.size()) {
                    WeatherItem item = weather.getWeatherItems().get(currentItemIndex);
                    url = item.getAudioUrl();
                }
                break;

            case 1:
                // The first part that is neither finished nor failed wins. Example: lead FINISHED,
                // forecast ERROR and preroll NOT_STARTED give the preroll URL, or null if no
                // preroll is set.
                switch (leadAudioState) {
                    case AUDIO_NOT_STARTED:
                    case AUDIO_STARTED:
                        url = weather.getLeadAudioUrl();
                        break;
                    default:
                        switch (forecastAudioState) {
                            case AUDIO_NOT_STARTED:
                            case AUDIO_STARTED:
                                url = weather.getForecastAudioUrl();
                                break;
                            default:
                                switch (prerollAudioState) {
                                    case AUDIO_NOT_STARTED:
                                    case AUDIO_STARTED:
                                        if (prerollAudio != null) {
                                            url = prerollAudio.getAudioUrl();
                                        }
                                }
                        }
                }
                break;

            case 2:
                break;
        }

        return url;
    }

    /**
     * Returns whether there is an item to play after the action; a false result from ENDS, ERROR,
     * SELECT, CANCELED or an unknown action also sets finished.
     */
    private boolean itemsSwitchToNext(int state) {
        boolean success = true;

        switch (state) {
            case WeatherState.ACTION_AUDIO_STARTED:
                if(!finished) {
                    itemAudioState = WeatherState.AUDIO_STARTED;
                } else {
                    success = false;
                }
                break;

            case WeatherState.ACTION_AUDIO_ENDS:
                if(!finished) {
                    currentItemIndex++;
                    itemAudioState = WeatherState.AUDIO_FINISHED;

                    // Example: with 3 items, ENDS at index 0 moves to 1 and returns true, while
                    // ENDS at index 2 moves to 3, which fails index < 3, so playback finishes. An
                    // index of 0 after the increment means it began at -1, and that fails too.
                    success = weather != null && weather.size() > 0 &&
                            currentItemIndex > 0 && currentItemIndex < weather.size();

                    if(!success) {
                        finished = true;
                    }
                } else {
                    success = false;
                }
                break;

            case WeatherState.ACTION_AUDIO_ERROR:
                if(!finished) {
                    currentItemIndex++;
                    // An error advances just like ENDS, skipping the failed item, but records
                    // AUDIO_ERROR.
                    itemAudioState = WeatherState.AUDIO_ERROR;

                    success = weather != null && weather.size() > 0 &&
                            currentItemIndex > 0 && currentItemIndex < weather.size();

                    if(!success) {
                        finished = true;
                    }
                } else {
                    success = false;
                }
                break;

            case WeatherState.ACTION_SELECT:
                // Only checks that the index is still in range; it does not move the index.
                success = !finished && weather != null && weather.size() > 0 &&
                        currentItemIndex < weather.size();

                if(!success) {
                    finished = true;
                }
                break;

            case WeatherState.ACTION_CANCELED:
                // Cancel always ends playback and returns false, whatever the current state.
                currentItemIndex = -1;
                itemAudioState = WeatherState.AUDIO_FINISHED;
                success = false;
                finished = true;
                break;

            case WeatherState.ACTION_INITIALIZE:
                finished = false;

                // Starts at item 0 when there is at least one item; a missing or empty list
                // finishes at once.
                if(weather != null && weather.size() > 0 ) {
                    currentItemIndex = 0;
                    itemAudioState = WeatherState.AUDIO_NOT_STARTED;
                    success = true;
                } else {
                    currentItemIndex = -1;
                    itemAudioState = WeatherState.AUDIO_ERROR;
                    success = false;
                    finished = true;
                }
                break;

            default:
                // An unknown action code ends playback with the item in an error state.
                finished = true;
                success = false;

                currentItemIndex = -1;
                itemAudioState = WeatherState.AUDIO_ERROR;
        }

        return success;
    }

    /**
     * Walks lead, forecast and preroll in that fixed order. STARTED marks the first NOT_STARTED
     * part as started, while ENDS and ERROR close the first STARTED part. Closing the preroll
     * finishes the sequence and returns false; any other mismatch sets all three parts to
     * AUDIO_ERROR.
     */
    private boolean leadAndForecastSwitchToNext(int state) {
        boolean success = true;

        switch (state) {
            case WeatherState.ACTION_AUDIO_STARTED:
                if(!finished) {
                    if(leadAudioState == WeatherState.AUDIO_NOT_STARTED) {
                        leadAudioState = WeatherState.AUDIO_STARTED;
                    } else {
                        if(forecastAudioState == WeatherState.AUDIO_NOT_STARTED) {
                            forecastAudioState = WeatherState.AUDIO_STARTED;
                        } else {
                            if(prerollAudioState == WeatherState.AUDIO_NOT_STARTED) {
                                prerollAudioState = WeatherState.AUDIO_STARTED;
                            } else {
                                // unknown state
                                leadAudioState = WeatherState.AUDIO_ERROR;
                                forecastAudioState = WeatherState.AUDIO_ERROR;
                                prerollAudioState = WeatherState.AUDIO_ERROR;
                                success = false;
                                finished = true;
                            }
                        }
                    }
                } else {
                    success = false;
                }
                break;

            case WeatherState.ACTION_AUDIO_ENDS:
                if(!finished) {
                    // Example: after INITIALIZE and STARTED, lead is STARTED; ENDS finishes lead
                    // and returns true, and the next STARTED moves on to the forecast.
                    if(leadAudioState == WeatherState.AUDIO_STARTED) {
                        leadAudioState = WeatherState.AUDIO_FINISHED;
                    } else {
                        if(forecastAudioState == WeatherState.AUDIO_STARTED) {
                            forecastAudioState = WeatherState.AUDIO_FINISHED;
                        } else {
                            // The preroll is the last part, so its normal end still returns false.
                            if(prerollAudioState == WeatherState.AUDIO_STARTED) {
                                prerollAudioState = WeatherState.AUDIO_FINISHED;
                                success = false;
                                finished = true;
                            } else {
                                // unknown state
                                leadAudioState = WeatherState.AUDIO_ERROR;
                                forecastAudioState = WeatherState.AUDIO_ERROR;
                                prerollAudioState = WeatherState.AUDIO_ERROR;
                                success = false;
                                finished = true;
                            }
                        }
                    }
                } else {
                    success = false;
                }
                break;

            case WeatherState.ACTION_AUDIO_ERROR:
                if(!finished) {
                    // An error on lead or forecast still returns true, so the next STARTED moves
                    // on to the following part.
                    if(leadAudioState == WeatherState.AUDIO_STARTED) {
                        leadAudioState = WeatherState.AUDIO_ERROR;
                    } else {
                        if(forecastAudioState == WeatherState.AUDIO_STARTED) {
                            forecastAudioState = WeatherState.AUDIO_ERROR;
                        } else {
                            if(prerollAudioState == WeatherState.AUDIO_STARTED) {
                                prerollAudioState = WeatherState.AUDIO_ERROR;
                                success = false;
                                finished = true;
                            } else {
                                // unknown state
                                leadAudioState = WeatherState.AUDIO_ERROR;
                                forecastAudioState = WeatherState.AUDIO_ERROR;
                                prerollAudioState = WeatherState.AUDIO_ERROR;
                                success = false;
                                finished = true;
                            }
                        }
                    }
                } else {
                    success = false;
                }

                break;

            case WeatherState.ACTION_SELECT:
                // True while any part is still NOT_STARTED; for example, lead and forecast
                // FINISHED with preroll NOT_STARTED still returns true.
                success = !finished && (leadAudioState == WeatherState.AUDIO_NOT_STARTED
                        || forecastAudioState == WeatherState.AUDIO_NOT_STARTED
                        || prerollAudioState == WeatherState.AUDIO_NOT_STARTED);

                if(!success) {
                    finished = true;
                }
                break;

            case WeatherState.ACTION_CANCELED:
                leadAudioState = WeatherState.AUDIO_FINISHED;
                forecastAudioState = WeatherState.AUDIO_FINISHED;
                prerollAudioState = WeatherState.AUDIO_FINISHED;
                success = false;
                finished = true;
                break;

            case WeatherState.ACTION_INITIALIZE:
                // Unlike the item path, this only needs non-null weather; all three parts become
                // NOT_STARTED even when no preroll is set.
                if(weather == null) {
                    leadAudioState = WeatherState.AUDIO_ERROR;
                    forecastAudioState = WeatherState.AUDIO_ERROR;
                    prerollAudioState = WeatherState.AUDIO_ERROR;
                    success = false;
                    finished = true;
                } else {
                    leadAudioState = WeatherState.AUDIO_NOT_STARTED;
                    forecastAudioState = WeatherState.AUDIO_NOT_STARTED;
                    prerollAudioState = WeatherState.AUDIO_NOT_STARTED;
                    finished = false;
                }
                break;

            default:
                // An unknown action code puts all three parts in an error state and ends playback.
                finished = true;
                success = false;

                leadAudioState = WeatherState.AUDIO_ERROR;
                forecastAudioState = WeatherState.AUDIO_ERROR;
                prerollAudioState = WeatherState.AUDIO_ERROR;
        }

        return success;
    }

    /**
     * Sends an ACTION_ code to the handler for the current data type and returns whether playback
     * can go on; type 2 and unknown types only set finished and return false.
     */
    public boolean next(int state) {
        boolean success = false;

        switch (weatherDataType) {
            case 0:
                success = itemsSwitchToNext(state);
                break;

            case 1:
                success = leadAndForecastSwitchToNext(state);
                break;

            case 2:
                finished = true;
                break;

            default:
                finished = true;
        }

        return success;
    }
}
