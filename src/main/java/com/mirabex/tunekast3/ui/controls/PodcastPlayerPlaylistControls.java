/*
 * Shows the player's next and previous episode buttons and handles clicks on them. A click first
 * switches the play button control (fetched from the player by id 2001) to its loading state. It
 * then asks the audio controller to change episode and passes a callback. The callback either
 * restores the stop button when no episode comes back, or makes the returned episode current,
 * starts playing it and notifies episode listeners. setupView must run before clicks arrive or
 * listUsedViews is called, because it is what finds the views.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

/**
 * Wraps the two pairs of views (a container layout and an image view each) that make up the next
 * and previous controls.
 */
public class PodcastPlayerPlaylistControls extends UiControl {

    /**
     * Layout for the "next" button
     */
    private RelativeLayout nextLayout;
    /**
     * Layout for the "Previous" button
     */
    private RelativeLayout previousLayout;
    /**
     * Skip to next track button
     */
    private View nextButton;
    /**
     * Skip to previous track button
     */
    private View previousButton;

    /**
     * Public constructor.
     *
     * @param uiController parent ui controller
     * @param id           control identifier
     */
    public PodcastPlayerPlaylistControls(UiController uiController, int id) {
        super(uiController, id);
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);

        // Both the layout and the image view inside it are kept, so that the whole area responds
        // to touch and both can be hidden together.
        nextLayout = (RelativeLayout) view.findViewById(R.id.player_next_button_layout);
        previousLayout = (RelativeLayout) view.findViewById(R.id.player_previous_button_layout);
        nextButton = view.findViewById(R.id.player_next_image_view);
        previousButton = view.findViewById(R.id.player_previous_image_view);

        // A single listener instance per direction is shared by the layout and its image, so
        // tapping either one gives the same result.
        View.OnClickListener nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextOrPreviousEpisode(true);
            }
        };
        View.OnClickListener previousClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextOrPreviousEpisode(false);
            }
        };

        nextLayout.setOnClickListener(nextClickListener);
        nextButton.setOnClickListener(nextClickListener);
        previousLayout.setOnClickListener(previousClickListener);
        previousButton.setOnClickListener(previousClickListener);

        // The player's flag hides both controls completely with GONE, not INVISIBLE, so they take
        // no space in the layout; otherwise all four views are forced visible again on each setup.
        if (((PodcastPlayer) player).isDisableNextPrevEpisodes()) {
            nextLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            previousLayout.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        } else {
            nextLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            previousLayout.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The episode change is asynchronous: the audio controller picks the neighbouring episode and
     * reports the result through the callback built here, and isNext chooses the direction.
     */
    private void playNextOrPreviousEpisode(boolean isNext) {
        // 2001 is the id of the podcast play button control
        final PodcastPlayerPlayButton playControl =
                (PodcastPlayerPlayButton) player.getControl(2001);
        // Puts the play control into its loading state at once, before the asynchronous switch, so
        // the user gets feedback while the audio controller works; the callback later replaces
        // that state.
        playControl.showLoadButton();

        RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> switchEpisodeListener = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
            @Override
            public void run() {
                // A null result or a result with no next episode means there is nowhere to go, so
                // the play control is returned to its stop state instead of staying in the loading
                // state.
                if (getParam() == null || getParam().nextEpisode == null) {
                    LogFactory.get().w(PodcastPlayer.class, "Fail to switch to next item, next items is null");
                    playControl.showStopButton();
                } else {
                    PodcastPlayer player = (PodcastPlayer) PodcastPlayerPlaylistControls.this.player;

                    String episodeId = getParam().nextEpisode.getId();
                    // The downloader's copy of the episode is preferred when one exists, so
                    // playback uses the downloaded entry with that id.
                    DownloadItem downloadItem = player.getPodcastDownloader().findItemInDownloads(episodeId);
                    if (downloadItem == null) {
                        // If episode was not found, use existing info from audio service
                        downloadItem = getParam().nextEpisode;
                    }

                    // The player's current podcast is set before playback starts, so anything that
                    // reads it while playing already sees the new episode.
                    player.setPodcast(downloadItem); // Switch current podcast in podcast player
                    // The preroll URL, the value 1 and true are passed unchanged to
                    // playDownloadItem together with the chosen item.
                    player.getAudioController().playDownloadItem(downloadItem, player.getPrerollUrl(), 1, true);

                    // Listeners receive both the episode being left (from the callback's
                    // currentEpisode) and the item that is now playing.
                    player.fireEpisodeChanged(getParam().currentEpisode, downloadItem);
                }
            }
        };

        player.getAudioController().switchToNextOrPreviousEpisode(switchEpisodeListener, isNext);
    }

    /**
     * The keys are fixed strings that name each of the four views; the values are null if
     * setupView has not run yet.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> list = new HashMap<String, View>();
        list.put("next_layout", nextLayout);
        list.put("previous_layout", previousLayout);
        list.put("next_button", nextButton);
        list.put("previous_button", previousButton);
        return list;
    }

    @Override
    public String getName() {
        return "Share button";
    }


}
