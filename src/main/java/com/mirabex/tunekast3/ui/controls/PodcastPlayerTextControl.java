/*
 * Shows the current podcast episode's title and subtitle in two auto-scrolling text views and
 * mirrors the combined text into the player notification. setupView sizes both views to the
 * episode image width, fills them from the player's current download item and registers a listener
 * so that episode changes refresh the text and the notification. onMessage reacts to player
 * events: buffering events swap the title for a percentage, other events restore the stored title
 * and subtitle, and two events pause or resume listening and scrolling. Most text refreshes are
 * posted through updateTitleRunnable to the player's handler, where updateTitle reads
 * currentTitle, currentSubtitle, isBuffering and bufferingPercent.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.utils.StringUtils;

import java.util.HashMap;

public class PodcastPlayerTextControl extends UiControl {

    private ViewGroup textLayoout;

    private AutoScrollingTextView titleTextView;
    private AutoScrollingTextView subtitleTextView;

	/**
	 * Registered in setupView and on event 301, removed on event 300. On an episode change it
	 * points the notification at the new item's id and sets the notification text and image from
	 * the new episode. It then refreshes the views from the player's own download item, not from
	 * the `to` argument.
	 */
	private PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
        @Override
        public void onEpisodeChanged(DownloadItem from, DownloadItem to) {
            NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), to.getId());

            String title = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(to.getEpisode().getEpisodeTitle(), to.getEpisode().getEpisodeDescription());
            NotificationPlayer.updateNotificationText(player.getAppContext(), title, to.getId(), 1);
            NotificationPlayer.updateNotificationImage(player.getAppContext(), to.getPodcastImgUrl(), to.getPodcastImgMd5(), to.getId(), 1);

            updateTextFromDownloadItem(((PodcastPlayer)player).getDownloadItem());
        }
    };
    /**
     * Last known title and subtitle. updateTitle shows these whenever buffering is not in
     * progress, so they come back once a buffering display ends.
     */
    private String currentTitle = "";
    private String currentSubtitle = "";
    /**
     * Read by updateTitle. A value of -1 means buffering has started with no progress known yet,
     * and it is shown as 0%.
     */
    private int bufferingPercent = 0;
    private boolean isBuffering = false;

    /**
     * Posted to the player's handler for each title refresh, so setText runs on that handler's
     * thread.
     */
    private Runnable updateTitleRunnable = new Runnable() {
    	@Override
    	public void run() {
    		updateTitle();
    	}
    };

    public PodcastPlayerTextControl(final UiController controller, int resourceId) {
		super(controller, resourceId);
	}

	/**
	 * Must run before the control shows anything, because it looks up the views that setText and
	 * listUsedViews use.
	 */
	@Override
	public void setupView(UiCalculations calculations, View rootView) {
		super.setupView(calculations, rootView);
		this.textLayoout = (ViewGroup) rootView.findViewById(R.id.player_text_layout);

		titleTextView = (AutoScrollingTextView)textLayoout.findViewById(R.id.player_title_text_view);
		subtitleTextView = (AutoScrollingTextView)textLayoout.findViewById(R.id.player_subtitle_text_view);

		// Both text views take the episode image's calculated width so the text lines up with the
		// artwork; only the title also gets scaled top and bottom margins.
		int allowedWidth = calculations.get(R.id.episode_imageview, CalculationTypes.Width);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleTextView.getLayoutParams();
		params.topMargin = (int) (calculations.scaledHeightDimen(R.dimen.podcast_player_text_subtitle_top_margin));
		params.bottomMargin = (int) (calculations.scaledHeightDimen(R.dimen.podcast_player_text_subtitle_bottom_margin));
		params.width = allowedWidth; 
		titleTextView.setLayoutParams(params);
		titleTextView.setCenteredText(true);

		params = (RelativeLayout.LayoutParams)subtitleTextView.getLayoutParams();
		params.width = allowedWidth;
		subtitleTextView.setLayoutParams(params);
		subtitleTextView.setCenteredText(true);

		// Show the current episode first, then listen for later changes.
		updateTextFromDownloadItem(((PodcastPlayer)player).getDownloadItem());
		((PodcastPlayer)player).registerEpisodeChangedListener(episodeChangedListener);
	}

	/**
	 * A null item means nothing is loaded, and both texts are cleared to empty strings.
	 */
	private void updateTextFromDownloadItem(DownloadItem downloadItem) {
		if (downloadItem != null) {
			currentTitle = downloadItem.getEpisode().getEpisodeTitle();
			currentSubtitle = downloadItem.getEpisode().getEpisodeDescription();
		} else {
			currentTitle = "";
			currentSubtitle = "";
		}
		setText(currentTitle, currentSubtitle);
	}

	/**
	 * Clamps a percent above 100 to 100 and shows any negative value as 0%. For example, 130 shows
	 * "100%" and -1 shows "0%". The subtitle stays blank while buffering.
	 */
	private void updateTitle() {
		if (isBuffering) {
			if (bufferingPercent >= 0) {
				if (bufferingPercent > 100) {
					bufferingPercent = 100;
				}
				setText(bufferingPercent + "%", "");
			} else {
				setText("0%", "");
			}
		} else {
			setText(currentTitle, currentSubtitle);
		}
	}

	@Override
	public void onMessage(int from, int event, Bundle bundle) {
		super.onMessage(from, event, bundle);
		switch (event) {
		// Both events end the buffering display and restore the stored title and subtitle.
		case 10 :
		case 30 :
			isBuffering = false;
			player.getHandler().post(updateTitleRunnable);
			break;
		// buffering started, progress not known yet
		case 50 :
			isBuffering = true;
			bufferingPercent = -1;
			player.getHandler().post(updateTitleRunnable);
			break;
		// buffering progress
		case 40 :
			// Progress of 100 or more ends buffering. Anything lower keeps showing the percentage,
			// so 45 shows "45%".
			this.bufferingPercent = bundle.getInt(MediaPlayerService.BUFFER_PERCENT);
			if (bufferingPercent >= 100) {
				isBuffering = false;
			} else {
				isBuffering = true;
			}
			player.getHandler().post(updateTitleRunnable);
			break;
		// new title and subtitle
		case 200 :
			// Without a bundle nothing changes. The stored values also become what updateTitle
			// restores after any later buffering.
			if (bundle != null) {
				currentTitle = bundle.getString("title");
				currentSubtitle = bundle.getString("subtitle");
				player.getHandler().post(updateTitleRunnable);
			}
			break;
		// stop listening and scrolling
		case 300 :
			((PodcastPlayer)player).unregisterEpisodeChangedListener(episodeChangedListener);
			// Scrolling is stopped on the handler thread after the listener has been removed.
			player.getHandler().post(new Runnable() {
				@Override
				public void run() {
					titleTextView.stopScrolling();
					subtitleTextView.stopScrolling();
				}
			});
			break;
		// resume listening and scrolling
		case 301 :
			((PodcastPlayer)player).registerEpisodeChangedListener(episodeChangedListener);
			player.getHandler().post(new Runnable() {
				@Override
				public void run() {
					titleTextView.startScrolling();
					subtitleTextView.startScrolling();
				}
			});
			break;
		}
	}

    public void setTitle(String title) {
		titleTextView.setText(title);
    }

    public void setSubtitle(String subTitle) {
		subtitleTextView.setText(subTitle);
	}

    /**
     * Updates both views, then builds the notification line: the title alone, the subtitle alone,
     * or "title - subtitle" when both are non-empty. For example, "Ep 5" and "Intro" give "Ep 5 -
     * Intro". The notification is only updated when the player has a download item.
     */
    public void setText(String title, String subTitle) {
    	setTitle(title);
    	setSubtitle(subTitle);
    	NewRadioCurrentPlayingControl.concatTitleAndSubtitle(title, subTitle);
    	String generated = title;
		if (TextUtils.isEmpty(title)) {
			generated = TextUtils.isEmpty(subTitle) ? "" : subTitle;
		} else {
			if (!StringUtils.isEmpty(subTitle)) {
				generated = title + " - " + subTitle;
			}
		}
		DownloadItem downloadItem = ((PodcastPlayer)player).getDownloadItem();
		if (downloadItem != null) {
			NotificationPlayer.updateNotificationText(player.getAppContext(), generated, downloadItem.getId(), 1);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		// Labelled views that this control uses, keyed by a readable name.
		HashMap<String, View> result = new HashMap<String, View>();
		result.put("Root layout", textLayoout);
		result.put("Title text", titleTextView);
		result.put("Subtitle text", subtitleTextView);
		return result;
	}

	@Override
	public String getName() {
		return "Current playing Text";
	}
}
