/*
 * Shows either a download button or a circular progress view for the player's current download
 * item, and turns taps into adding that item to the player's downloader or removing it. setupView
 * finds the views and wires the clicks, sets the progress range, and starts in the completed look.
 * After that, only the three show methods change the views. The layout's click handler reads the
 * button's enabled flag and visibility to choose between download and cancel, so whichever show
 * method ran last decides what a layout tap does. The player must be a PodcastPlayer, because both
 * actions cast it.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class PodcastPlayerDownloadControl extends UiControl {

    private View button;

    private View progressBackground;

    private RelativeLayout layout;

    private CircleProgressView progressView;

    public PodcastPlayerDownloadControl(UiController controller, int controllerId) {
        super(controller, controllerId);
    }

    /**
     * Queues the player's current download item on its downloader.
     */
    private void downloadCurrent() {
        PodcastPlayer player = (PodcastPlayer) this.player;
        player.getDownloader().addItem(player.getDownloadItem());
    }

    /**
     * Removes the download by the current item's id, so getDownloadItem() must not return null
     * when this runs.
     */
    private void cancelCurrent() {
        PodcastPlayer player = (PodcastPlayer) this.player;
        player.getDownloader().removeItem(player.getDownloadItem().getId());
    }

    @Override
    public void setupView(UiCalculations viewCalculator, View controllerView) {
        super.setupView(viewCalculator, controllerView);
        // setupView must run before any show method, since those methods dereference these fields.
        layout = (RelativeLayout) controllerView.findViewById(R.id.player_download_layout);
        button = controllerView.findViewById(R.id.player_download_image_view);
        progressBackground = controllerView.findViewById(R.id.player_download_loading_background);
        progressView = (CircleProgressView) controllerView.findViewById(R.id.player_downloads_progress_view);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadCurrent();
            }
        });

        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCurrent();
            }
        });

        // A layout tap follows the current look: an enabled, visible button starts a download; a
        // hidden button (in-progress look) cancels; a disabled button (completed look) does
        // nothing.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button.isEnabled()) {
                    if (button.getVisibility() == View.VISIBLE) {
                        downloadCurrent();
                    } else {
                        cancelCurrent();
                    }
                }
            }
        });
        layout.setVisibility(View.VISIBLE);
        progressView.setProgressColor(controllerView.getResources().getColor(R.color.podcast_download_progress_color));
        progressView.setBaseColor(controllerView.getResources().getColor(R.color.podcast_download_progress_color));
        // Sets the range to 100 to match the percent values passed to showDownloadInProgress.
        progressView.setMaxValue(100);
        // Starts in the completed look with the button shown but disabled, so layout taps are
        // ignored until another show method runs.
        showDownloadComplete();
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        // Maps display names to the views this control manages; progressBackground is not listed.
        HashMap<String, View> viewNames = new HashMap<>();
        viewNames.put("layout", layout);
        viewNames.put("button", button);
        viewNames.put("progress", progressView);
        return viewNames;
    }

    /**
     * Enabled, visible button with progress hidden, so taps on the button or layout start a
     * download.
     */
    public void showDownloadNotStarted() {
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
        progressBackground.setVisibility(View.GONE);
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the button and shows the progress views; a layout tap now reaches cancelCurrent
     * through the else branch.
     */
    public void showDownloadInProgress(float percent) {
        button.setEnabled(true);
        button.setVisibility(View.GONE);
        progressBackground.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(percent);
    }

    /**
     * Same visibility as the not-started look, but the disabled button makes the layout handler
     * skip both actions.
     */
    public void showDownloadComplete() {
        button.setEnabled(false);
        button.setVisibility(View.VISIBLE);
        progressBackground.setVisibility(View.GONE);
        progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public String getName() {
        return "Downloads controller";
    }
}
