/*
 * Keeps the traffic package and play-all state in one shared singleton that the traffic screen and
 * audio playback both use. A load fetches a package over HTTP, reorders its items on a worker
 * thread to match the order last saved to storage, and keeps the result. saveData writes that
 * order back for the next load. Play-all mode fetches a second package from a URL built by the
 * current one, starts audio at its first item, and then steps through it by index. Audio events go
 * out to the registered listeners, and errors go either to a handler posted on the caller's
 * HandlerWrapper or to the log.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

// Описывает контроллер, необходимый для работы с trafic
@Singleton
public class TrafficHelper {
    /**
     * Callbacks that onNeedUpdate and onAudioStopped below fan out to every registered listener,
     * in registration order.
     */
    public static interface AudioCompleteListener {
        public void onNeedUpdate();

        /**
         * Receives the currentTrafficId and isPlayAll values as they are when onAudioStopped is
         * called.
         */
        public void onAudioStopped(String id, boolean isPlayAll);
    }

    /**
     * Preference key used by isPauseLiveRadio and setPauseLiveRadio; a missing key reads as the
     * default below.
     */
    public static final String SHARED_PAUSE_LIVE_RADIO_FOR_TRAFFIC = "SHARED_PAUSE_LIVE_RADIO_FOR_TRAFFIC";
    public static final boolean DEFAULT_PAUSE_LIVE_RADIO_FOR_TRAFFIC = true; // Default value

    /**
     * Assigned only in trafficMasterPostLoad; startPlayAll dereferences it without a check, so a
     * package must be loaded before play-all starts.
     */
    private TrafficMaster trafficMaster;                                      // Хранит общий пакет trafic
    private boolean isTrafficScreen;                                          // Есть отрытый экран trafic?
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private StorageDAO storageDAO;

    private boolean isPlayAll;                                                // Хранит - проигрывается весь trafic?
    private int playAllIndex;                                                 // Указывает - какой элемент trafic сейчас проигрывается в режиме PlayAll
    private TrafficMaster playAllMaster;                                      // Общий пакет trafic из которого проигрывается элемент с номером playAllIndex
    private String currentTrafficId;                                          // Хранит id текущей trafic записи
    private String trafficUrl;                                                // Хранит url для запроса пакета trafic
    private TrafficActivity.ErrorRunnable errorHandler;                       // Обработчик ошибок в trafic
    /**
     * Sequence counter; startPlayAll captures the value after its own increment, and a response
     * whose captured value no longer matches the current one is treated as stale.
     */
    private AtomicInteger requestGenerator = new AtomicInteger();
    /**
     * Plain list: registering the same listener twice makes it fire twice, and unregister removes
     * one occurrence.
     */
    private ArrayList<AudioCompleteListener> listeners = new ArrayList<AudioCompleteListener>();
    /**
     * Opaque value kept for callers; nothing in this class reads it.
     */
    private Object serviceState;

    public String getCurrentTrafficId() {
        return currentTrafficId;
    }

    public void setCurrentTrafficId(String currentTrafficId) {
        this.currentTrafficId = currentTrafficId;
    }

    public boolean isPlayAll() {
        return isPlayAll;
    }

    public TrafficMaster getTrafficMaster() {
        return trafficMaster;
    }

    /**
     * Returns null unless play-all mode is on and a play-all package is set.
     */
    public TrafficItem getCurrentPlayAllPlaying() {
        if (isPlayAll && playAllMaster != null) {
            return playAllMaster.getTrafficItem(playAllIndex);
        }
        return null;
    }

    public void setPlayAll(boolean playAll) {
        isPlayAll = playAll;
    }

    /**
     * Bumping the counter makes any in-flight startPlayAll response stale, so it will not start
     * playback.
     */
    public void updateRequestGenerator() {
        requestGenerator.incrementAndGet();
    }

    public boolean isTrafficScreen() {
        return isTrafficScreen;
    }

    public void setPlayAllIndex(int playAllIndex) {
        this.playAllIndex = playAllIndex;
    }

    public int getPlayAllIndex() {
        return playAllIndex;
    }

    public void setPlayAllMaster(TrafficMaster playAllMaster) {
        this.playAllMaster = playAllMaster;
    }

    public TrafficMaster getPlayAllMaster() {
        return playAllMaster;
    }

    public void setTrafficScreen(boolean trafficScreen) {
        isTrafficScreen = trafficScreen;
    }

    public void setTrafficUrl(String trafficUrl) {
        this.trafficUrl = trafficUrl;
    }

    public String getTrafficUrl() {
        return trafficUrl;
    }

    public void registerListener(AudioCompleteListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AudioCompleteListener listener) {
        listeners.remove(listener);
    }

    public Object getServiceState() {
        return serviceState;
    }

    public void setServiceState(Object serviceState) {
        this.serviceState = serviceState;
    }

    public void onNeedUpdate() {
        for (AudioCompleteListener aListener : listeners) {
            aListener.onNeedUpdate();
        }
    }

    public void onAudioStopped() {
        for (AudioCompleteListener aListener : listeners) {
            aListener.onAudioStopped(currentTrafficId, isPlayAll);
        }
    }

    /**
     * The index advances before the bounds check, so past the end it still moves: with 3 items at
     * index 2, the call returns null and leaves the index at 3.
     */
    public TrafficItem getNextPlayAllItem() {
        int next = ++playAllIndex;
        return (playAllMaster != null && next < playAllMaster.getItems().size()) ? playAllMaster.getItems().get(next) : null;
    }

    /**
     * Also decrements first; at index 0 it returns null and leaves the index at -1.
     */
    public TrafficItem getPreviousPlayAllItem() {
        int prev = --playAllIndex;
        return (playAllMaster != null && prev >= 0) ? playAllMaster.getItems().get(prev) : null;
    }

    public void setErrorHandler(TrafficActivity.ErrorRunnable errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Without a handler or a registered errorHandler the problem is only logged, with the
     * throwable if one is given; otherwise errorHandler runs on the handler's thread, and the
     * field is read when the posted task runs.
     */
    public void notifyError(HandlerWrapper handler, final Throwable error, final String description) {
        if (handler == null || errorHandler == null) {
            if (error == null) {
                LogFactory.get().e(TrafficHelper.class, "TrafficProblem: " + description);
            } else {
                LogFactory.get().e(TrafficHelper.class, "TrafficProblem: " + description,
                        error);
            }
        } else {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 errorHandler.onError(error, description);
                             }
                         }
            );
        }
    }

    public void startPlayAll(final HandlerWrapper handler, final Runnable runnable) {
        final int sequence = requestGenerator.incrementAndGet();
        String url = trafficMaster.generatePlayAllUrl();
        mirabexHttpUtils.getTrafficMaster(url, handler, new DataCallback<TrafficMaster>() {
            @Override
            public void onReady(TrafficMaster data) {
                // For a stale response the caller's runnable is still posted, so its completion
                // work runs even though nothing plays.
                if (sequence == requestGenerator.get()) {
                    // The value returned by testingHelper replaces data, and the null/empty check
                    // below applies to that returned value.
                    data = testingHelper.prepareTestData(1120, data);
                    if (data != null && data.getItems().size() > 0) {
                        // Play-all state is set on the callback thread before posting, and
                        // playback always begins at item 0.
                        isPlayAll = true;
                        playAllIndex = 0;
                        playAllMaster = data;
                        final TrafficItem item = data.getTrafficItem(0);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String audio = item.getAudioUrl();
                                String id = item.getId();
                                // Checked again because updateRequestGenerator or a newer
                                // startPlayAll may run between the post and this task; runnable
                                // runs either way.
                                if (sequence == requestGenerator.get()) {
                                    audioServiceController.playTraffic(true, id, audio);
                                }
                                runnable.run();
                            }
                        });
                    } else {
                        // On this path and on the timeout and error callbacks, play-all state
                        // stays unchanged and runnable is never run.
                        notifyError(handler, null, "Fail to get PlayAll audio, null or empty received data");
                    }
                } else {
                    handler.post(runnable);
                }
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                notifyError(handler, e, "Fail to get PlayAll audio, timeout");
            }

            @Override
            public void onError(Exception e) {
                notifyError(handler, e, "Fail to get PlayAll audio, error");
            }
        });
    }

    /**
     * Returns null until a package is loaded. The poll time is fixed at 60000 ms, one minute,
     * whatever the package says.
     */
    public AdRequestProperties getAdProperties() {
        AdRequestProperties properties = null;
        if (trafficMaster != null) {
            properties = new AdRequestProperties();
            properties.setAdParameters(trafficMaster.getAdListParameters());
            properties.setHeight(trafficMaster.getAdListHeight());
            properties.setWidth(trafficMaster.getAdListWidth());
            properties.setPartnerId(trafficMaster.getAdListPartnerId());
            properties.setSiteId(trafficMaster.getAdListSiteId());
            properties.setPollTime(60000L);
        }
        return properties;
    }

    /**
     * Rebuilds the item list in the saved order. Example: saved [B, A], new data [A, B, C] gives
     * [B, A, C]. Saved ids missing from the new data are dropped, and new items go to the end in
     * their received order. This reads files, so loadTrafficMaster calls it off the handler
     * thread.
     */
    public TrafficMaster trafficMasterPostLoad(TrafficMaster data) {
        TrafficMaster restoredData = (TrafficMaster) storageDAO.restoreDataFromFiles(TrafficMaster.class, "TrafficEditorData");
        if (restoredData != null && restoredData.getItems() != null) {
            ArrayList<TrafficItem> items = new ArrayList<TrafficItem>();
            for (TrafficItem item : restoredData.getItems()) {
                TrafficItem newItem = data.getTrafficItem(item.getId());
                if (newItem != null) {
                    items.add(newItem);
                }
            }
            for (TrafficItem item : data.getItems()) {
                if (!TrafficMaster.hasItemWithId(items, item.getId())) {
                    items.add(item);
                }
            }
            data.setItems(items);
        }
        // Assigned even when nothing was restored, so a fresh package always replaces the previous
        // one.
        trafficMaster = data;
        return trafficMaster;
    }

    public void loadTrafficMaster(final HandlerWrapper handler, final String url, final Runnable onComplete) {
        mirabexHttpUtils.getTrafficMaster(url, handler, new DataCallback<TrafficMaster>() {
            @Override
            public void onReady(final TrafficMaster data) {
                // A worker thread is used because trafficMasterPostLoad does file IO.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When data is null or not marked complete, trafficMaster is left as it
                        // was, but onComplete is still posted.
                        if (data != null && data.getLoadComplete()) {
                            trafficMasterPostLoad(data);
                        }
                        handler.post(onComplete);
                    }
                }).start();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                notifyError(handler, e, "load traffic - timeout, url:" + url);
            }

            @Override
            public void onError(Exception e) {
                notifyError(handler, e, "load traffic - error, url:" + url);
            }
        });
    }


    /**
     * Does nothing when no package is loaded; in that case onComplete is never called. It writes
     * under the same name trafficMasterPostLoad restores, so the current item order returns on the
     * next load. handler is used only when onComplete is non-null.
     */
    public void saveData(final HandlerWrapper handler, final Runnable onComplete) {
        if (trafficMaster != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    storageDAO.backupDataToFiles("TrafficEditorData", trafficMaster);
                    if (onComplete != null) {
                        handler.post(onComplete);
                    }
                }
            }).start();
        }
    }

    // Дополнительные функции
    public static boolean isSupportedTraffic(StationProfile station) {
        // Supported when either of the two station URLs is non-empty.
        return !TextUtils.isEmpty(station.getTrafficUrl()) || !TextUtils.isEmpty(station.getTrafficServiceUrl());
    }

    // Поставить на паузу LiveRadio  во время трафика
    public static boolean isPauseLiveRadio(SharedPreferences pfs) {
        return pfs.getBoolean(SHARED_PAUSE_LIVE_RADIO_FOR_TRAFFIC, DEFAULT_PAUSE_LIVE_RADIO_FOR_TRAFFIC);
    }

    public static void setPauseLiveRadio(SharedPreferences pfs, boolean value) {
        // commit() writes synchronously; its success result is ignored.
        pfs.edit().putBoolean(SHARED_PAUSE_LIVE_RADIO_FOR_TRAFFIC, value).commit();
    }
}
