/*
 * Model for the now-playing block that listens for changes and asks the list to redraw. prepare
 * runs once per cycle: it moves state from 0 to 2, reads the station type, and registers a
 * listener. For type 0 it registers with the current playing manager; for type 3 it fetches the
 * podcast player on the factory handler and registers for episode changes. Every listener ends in
 * notifyUpdate, which posts a refresh to the adapter. clear undoes the registration, drops all
 * references and returns state to 0, so prepare can run again.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CurrentPlayingBlockData extends VereticalUiBlockData {

    private NewRadioPlayer podcastAppPlayer;
    /**
     * Set by the episode-changed listener and cleared in clear.
     */
    private SliderMasterItem lastSelectedSlider = null;

    private boolean topSliderReady = false;
    private int stationType;

    /**
     * Converts the changed episode into a slider item and remembers it before requesting a redraw.
     */
    private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>() {
        @Override
        public void run() {
            lastSelectedSlider = AudioServiceController.downloadsItemToSliderItem(getParam());
            notifyUpdate();
        }
    };
    /**
     * The CurrentMaster passed in is ignored; the controller reads getLastLoaded again when it
     * binds the line.
     */
    private RunnableWithParams<CurrentMaster> updateCurrentMasterRunnable = new RunnableWithParams<CurrentMaster>() {
        @Override
        public void run() {
            notifyUpdate();
        }
    };

    public CurrentPlayingBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        // Starts at 0 so that the first prepare call does the setup.
        state = 0;
    }

    public void prepare() {
        // Because of this state 0 guard, repeated prepare calls do nothing until clear resets the
        // state.
        if (state == 0) {
            state = 2;
            stationType = controller.getFactory().getMainActivity().getStationProfile().getStationType();

            // station type 0 is a radio station, 3 is a podcast station
            if (stationType == 0) {
                controller.getFactory().getMainActivity().getCurrentPlayingManager().registerListener(updateCurrentMasterRunnable);
            } else if (stationType == 3) {
                // The player lookup and registration run later on the handler. The null controller
                // check skips them if clear ran in between.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) {
                            return;
                        }
                        podcastAppPlayer = (NewRadioPlayer) controller.getFactory().getMainActivity().getUiManager().
                                playerOfClass(25, NewRadioPlayer.class);
                        podcastAppPlayer.registerEpisodeChangedListener(sliderListener);
                    }
                });
            }
            LogFactory.get().i(CurrentPlayingBlockData.class, "initialized");
            // A first redraw is requested right away, whatever the station type.
            notifyUpdate();
        }
    }

    /**
     * Same selection as the controller's version, but using this data's own player and remembered
     * slider.
     */
    private SliderMasterItem getCurrentSliderMasterItem() {
        SliderMasterItem result = null;
        if (podcastAppPlayer != null) {
            if (lastSelectedSlider == null) {
                DownloadItem item = controller.getFactory().getMainActivity()
                        .getAudioServiceController().getCurrentEpisode();
                if (item != null) {
                    result = NewRadioPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(),
                            item.getId());
                }
            } else {
                result = lastSelectedSlider;
            }
        }
        return result;
    }

    public void notifyUpdate() {
        LogFactory.get().i(CurrentPlayingBlockData.class, "model updated");

        // The refresh is posted to the factory handler and does nothing if clear has set
        // controller to null before it runs. With a bound first line, only the block's range is
        // refreshed, e.g. position 4 with 1 line refreshes item 4. Otherwise the whole adapter is
        // notified.
        controller.getFactory().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (controller == null) {
                    return;
                }
                // State 2 is what makes updateUi fill the cell with the current item.
                state = 2;
                if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                    controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(),
                            lines.size());
                } else {
                    controller.getFactory().notifyAdapterDataChanged();
                }
            }
        });
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    public int getStationType() {
        return stationType;
    }

    @Override
    public void clear() {
        // Only prepared data (state 2) is torn down, so a second clear does nothing.
        if (state == 2) {
            state = 0;
            lastSelectedSlider = null;
            if (stationType == 0) {
                if (controller.getFactory().getMainActivity().getCurrentPlayingManager() != null) {
                    controller.getFactory().getMainActivity().getCurrentPlayingManager().
                            unregisterListener(updateCurrentMasterRunnable);
                }
            } else {
                // Any type other than 0 takes this branch. A null player means the posted
                // registration never ran, so there is nothing to unregister.
                if (podcastAppPlayer != null) {
                    podcastAppPlayer.unregisterEpisodeChangedListener(sliderListener);
                    podcastAppPlayer = null;
                }
            }
            stationType = 0;
            pageItem = null;
            lines.clear();
            // Once controller is null, any runnable already posted by prepare or notifyUpdate
            // returns early.
            controller = null;
            modelAdapter = null;
            uiAdapter = null;
        }
    }

}
