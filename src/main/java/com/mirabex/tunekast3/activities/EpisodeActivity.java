/*
 * Shows one podcast episode with its player, title, image and an ad banner. onCreate resolves the
 * episode from an intent extra through the DownloadItemParser, swaps in the downloaded copy when
 * one exists, sets up the banner, asks uiManager for a PodcastPlayer and binds title and image
 * through changeDownloadItem. The downloadItem field is shared state: changeDownloadItem and the
 * download callbacks replace it, and every listener compares incoming items against its id.
 * Download and episode-change listeners are registered in onResume and removed in onPause. The ad
 * callbacks update adBannerHeight and then ask the player to resize.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.controls.NewRadioCurrentPlayingControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

public class EpisodeActivity extends BaseAdActivity {

  public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";
  public static final String EXTRA_DISABLE_NEXT_PREV_EPISODE = "EXTRA_DISABLE_NEXT_PREV_EPISODE";
  @Inject
  @Named("current_master")
  private AtlasCache oneImageAtlasCache;
  @InjectView(R.id.episode_imageview)
  private ImageView episodeImageView;
  @InjectView(R.id.episode_header_layout)
  private View buttonArea;
  @Inject
  private ParserFactory parserFactory;
  @InjectView(R.id.header_back_button)
  private Button headerBackButton;
  @InjectView(R.id.header_title_textview)
  private TextView titleTextView;
  private DownloadItem downloadItem;

  private PodcastPlayer podcastPlayer;
  @InjectView(R.id.episode_layout)
  private ViewGroup episodeLayout;
  @InjectView(R.id.episode_player_relative_layout)
  private ViewGroup episodePlayerLayout;
  @InjectView(R.id.ad_banner_container)
  private RelativeLayout adBannerContainer;
  private int adBannerHeight;

  private AdManager.AdBannerPlace adPlace;


  private boolean disableNextPrevEpisode = false;

  /**
   * Acts only when podcastPlayer reports whetherAnCurrentEpisodeToPlayer as true. It then pushes
   * the new episode's id, title with description, and image to the notification player, and makes
   * the new item this screen's item through changeDownloadItem.
   */
  PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
    @Override
    public void onEpisodeChanged(DownloadItem oldItem, DownloadItem newItem) {
      if (podcastPlayer != null && podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
        NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(EpisodeActivity.this, newItem.getId());
        String notificationInfo = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(newItem.getEpisode().getEpisodeTitle(), newItem.getEpisode().getEpisodeDescription());
        NotificationPlayer.updateNotificationText(EpisodeActivity.this, notificationInfo, newItem.getId(), 1);
        NotificationPlayer.updateNotificationImage(EpisodeActivity.this, newItem.getPodcastImgUrl(),
                newItem.getPodcastImgMd5(), newItem.getId(), 1);
        changeDownloadItem(newItem);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.episode_activity);

    // The string stored under DownloadItem's simple class name is handed to the parser obtained
    // from parserFactory, which turns it into the item.
    String downloadItemId = getIntent().getStringExtra(DownloadItem.class.getSimpleName());
    downloadItem = ((DownloadItemParser) parserFactory.getParser(DownloadItem.class)).parse(downloadItemId);
    disableNextPrevEpisode = getIntent().getBooleanExtra(EXTRA_DISABLE_NEXT_PREV_EPISODE, false);
    // With no item or no episode there is nothing to show, so a toast is shown and finish is
    // posted to the handler to run after onCreate returns. The early return leaves podcastPlayer
    // null, which onResume and onPause check.
    if (downloadItem == null || downloadItem.getEpisode() == null) {
      LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
      CustomToast.showToast(EpisodeActivity.this, "Fail to get Episode");
      handlerWrapper.post(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
      return;
    }
    String id = downloadItem.getId();
    // An entry found in the downloads by the same id replaces the parsed one, so status lookups
    // and the player use the downloads' copy.
    DownloadItem podcastItem = podcastDownloader.findItemInDownloads(id);
    if (podcastItem != null) {
      downloadItem = podcastItem;
    }
    uiCalculations.setup(R.id.episode_imageview, episodeImageView);
    // The place is created and its banner requested before initializeAdBanner. adBannerHeight
    // starts as the container's layout height, and the ad callbacks later replace it with the
    // measured height or 0.
    adPlace = adBannerRequestController.createPlace("episode_activity",
            "banner", this, getAdBannerContainer());
    adBannerRequestController.createBannerForPlace(adPlace);
    initializeAdBanner();
    adBannerHeight = getAdBannerContainer().getLayoutParams().height;
    // The player is built from the resolved item before changeDownloadItem fills in the title and
    // image.
    podcastPlayer = uiManager.createPodcastPlayer(this, downloadItem,disableNextPrevEpisode);
    changeDownloadItem(downloadItem);
    setupListeners();
    // When the intent carries this flag, playback starts straight away through
    // openEpisodeActivityAndStartEpisode.
    if (getIntent().getBooleanExtra("SHARED_PLAYER_PLAY_EPISODE_AFTER_START", false)) {
      openEpisodeActivityAndStartEpisode();
    }
  }

  @Override
  protected Runnable getOnReceiveAdRunnable() {
    // Wraps the base runnable: the base work runs first, then the container is measured with
    // UNSPECIFIED specs to get its natural height, and the player is resized with that height.
    final Runnable old = super.getOnReceiveAdRunnable();
    return new Runnable() {
      @Override
      public void run() {
        old.run();
        getAdBannerContainer().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        adBannerHeight = getAdBannerContainer().getMeasuredHeight();
        podcastPlayer.setupPlayerSizes();
      }
    };
  }

  @Override
  protected Runnable getOnFailReceiveAdRunnable() {
    final Runnable old = super.getOnFailReceiveAdRunnable();
    return new Runnable() {
      @Override
      public void run() {
        old.run();
        // A failed ad sets the height to 0 before the player is resized.
        adBannerHeight = 0;
        podcastPlayer.setupPlayerSizes();
      }
    };
  }

  /**
   * Returns the container's layout height at start, the measured height after an ad arrives, or 0
   * after a failed request.
   */
  public int getAdBannerHeight() {
    return adBannerHeight;
  }

  /**
   * Replaces the shared item, sets the header title and loads the podcast image asynchronously
   * through the atlas cache, with the callback delivered on handlerWrapper's handler. A null
   * drawable leaves the current image in place. The notification image is refreshed with the
   * application context.
   */
  private void changeDownloadItem(DownloadItem downloadItem) {
    this.downloadItem = downloadItem;
    titleTextView.setText(this.downloadItem.getEpisode().getEpisodeTitle());
    oneImageAtlasCache.loadOrGetDrawable(this.downloadItem.getPodcastImgUrl(), null,
            null, null, null, false, null,
            new AtlasCache.LoadDrawableCallback() {
              @Override
              public void loaded(Drawable drawable, Object tag) {
                if (drawable != null) {
                  episodeImageView.setImageDrawable(drawable);
                }
              }
            }, handlerWrapper.getHandler());

    NotificationPlayer.updateNotificationImage(getApplicationContext(),
            this.downloadItem.getPodcastImgUrl(), this.downloadItem.getPodcastImgMd5(), this.downloadItem.getId(), 1);
  }


  @Override
  protected void onResume() {
    super.onResume();
    // The cache is activated before the early return, so it is active whenever onPause calls
    // cancelAll.
    oneImageAtlasCache.activate();
    if (podcastPlayer == null) {
      // onCreate found no episode and the activity is about to close
      return;
    }
    // Events sent while paused are not received, so after registering, updateAudio brings the
    // display up to the current status.
    podcastDownloader.registerStatusListener(statusListener);
    podcastDownloader.registerProgressListeer(progressListener);
    updateAudio();
    podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
  }

  /**
   * Does nothing until the downloader is ready; statusListener.onReady calls it again at that
   * point. States 2 and 4 both show the downloaded view, 0 shows not downloaded, 1 shows loading
   * at the reported progress, and 3 shows loading at 0. Any other state leaves the display
   * unchanged.
   */
  public void updateAudio() {
    if (podcastDownloader.isReady()) {
      PodcastDownloader.DownloadStatus status = podcastDownloader.getItemStatus(downloadItem.getId());
      switch (status.state) {
        case 2:
          podcastPlayer.displayPodcastDownloaded();
          break;
        case 4:
          podcastPlayer.displayPodcastDownloaded();
          break;
        case 0:
          podcastPlayer.displayPodcastNotDownloaded();
          break;
        case 1:
          podcastPlayer.displayPodcastInLoad(status.progress);
          break;
        case 3:
          podcastPlayer.displayPodcastInLoad(0);
          break;
        default:
      }
    }
  }

  @Override
  protected void onPause() {
    // These removals mirror the registrations in onResume.
    podcastDownloader.unregisterStatusListener(statusListener);
    podcastDownloader.unregisterProgressListener(progressListener);
    if (podcastPlayer != null) {
      podcastPlayer.unregisterEpisodeChangedListener(episodeChangedListener);
    }
    super.onPause();
    oneImageAtlasCache.cancelAll();
    // The player is handed back to uiManager only when the activity is finishing, so a paused
    // activity keeps its player.
    if (isFinishing() && podcastPlayer != null) {
      uiManager.removePodcastPlayer(podcastPlayer);
    }
  }


  private void setupListeners() {
    headerBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes any open share menu before leaving the screen.
        uiManager.removeShareMenu();
        finish();
      }
    });
  }


  @Override
  protected void onDestroy() {
    // Clears the drawable so the image view no longer holds the loaded image.
    if (episodeImageView != null) {
      episodeImageView.setImageDrawable(null);
    }

    super.onDestroy();
  }


  private void expandTouchAreas() {
    expandTouchArea(buttonArea, headerBackButton);
  }

  @Override
  protected AdBannerRequestController.AdBannerWrapper getAdView() {
    // adPlace is still null when onCreate returned early, and null is returned in that case.
    if (adPlace != null) {
      return adPlace.getWrapper();
    }
    return null;
  }

  @Override
  public ViewGroup getAdBannerContainer() {
    return adBannerContainer;
  }

  @Override
  protected AdRequestProperties createAdBannerProperties() {
    // Reads the ad request properties stored as JSON in shared preferences under this key.
    return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
            AdRequestProperties.class, preferences);
  }

  /**
   * If a ShareController registered under 80 is already open, only a warning is logged. Otherwise
   * the share data comes from the player's current item, which may differ from the one that opened
   * the screen after an episode change, plus the station profile. The menu is placed in
   * episode_share_layout.
   */
  public void openShareMenu() {
    ShareController controller = (ShareController) uiManager.playerOfClass(80, ShareController.class);
    if (controller != null && controller.isOpen()) {
      LogFactory.get().w(EpisodeActivity.class, "Share menu is open!");
    } else {
      RelativeLayout container = (RelativeLayout) findViewById(R.id.episode_share_layout);
      String audioUrl = podcastPlayer.getDownloadItem().getTrackName();
      String shareUrl = dataManager.getStationProfile().getAppSharingUrl();
      String stationTitle = dataManager.getStationProfile().getDisplayStationName();
      String imageUrl = podcastPlayer.getDownloadItem().getPodcastImgUrl();
      String podcastName = podcastPlayer.getDownloadItem().getPodcastName();
      String episodeTitle = podcastPlayer.getDownloadItem().getEpisode().getEpisodeTitle();
      uiManager.createShareMenu(this, handlerWrapper, container, 2,
              audioUrl, imageUrl,
              shareUrl, null,
              stationTitle, episodeTitle, podcastName);
    }
  }

  @Override
  public void onBackPressed() {
    // uiManager gets the back press first, and the default handling runs only when it is not
    // consumed.
    if (!uiManager.handleBackPressed(this)) {
      super.onBackPressed();
    }
  }

  @Override
  public void openEpisodeActivityAndStartEpisode() {
    // Takes the last podcast known to NotificationPlayer and loads it and its preroll settings
    // into the player. The play button control (2001) then decides between the preroll and
    // starting the episode, and the notification is updated. When there is no such podcast,
    // audioServiceController.runNextPlay is called instead.
    DownloadItem podcastItem = NotificationPlayer.getLastPlayerPodcast(this);
    if (podcastItem != null) {
      podcastPlayer.setPodcast(podcastItem);
      podcastPlayer.setPrerollUrl(podcastItem.getPodcastPreRollAudioUrl());
      podcastPlayer.setPreRollAudioVideoState(podcastItem.getPodcastPreRollAudioVideoState());
      podcastPlayer.setPreRollVideoInterval(podcastItem.getPodcastPreRollVideoPeriod());
      podcastPlayer.setPreRollVideoParameters(podcastItem.getAdInterstitialData());
      PodcastPlayerPlayButton button = (PodcastPlayerPlayButton) podcastPlayer.getControl(2001);
      button.checkNeedPlayPreRollAudioVideoAndStartEpisode();
      NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(this, podcastItem.getId());
      String notificationInfo = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(podcastItem.getEpisode().getEpisodeTitle(), podcastItem.getEpisode().getEpisodeDescription());
      NotificationPlayer.updateNotificationText(this, notificationInfo, podcastItem.getId(), 1);
      NotificationPlayer.updateNotificationImage(this, podcastItem.getPodcastImgUrl(), podcastItem.getPodcastImgMd5(), podcastItem.getId(), 1);
    } else {
      audioServiceController.runNextPlay();
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes activity results on to the share controller, if one exists.
    ShareController controller = (ShareController) uiManager.playerOfClass(80, ShareController.class);
    if (controller != null) {
      controller.onActivityResult(requestCode, resultCode, data);
    }
  }

  private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {
    @Override
    public void onUpdated(DownloadItem item, int status) {
    }

    @Override
    public void onProgress(DownloadItem podcastItem, float percent) {
      // Only progress for this screen's item is shown; ids are compared ignoring case.
      if (downloadItem.getId().equalsIgnoreCase(podcastItem.getId())) {
        podcastPlayer.displayPodcastInLoad(percent);
      }
    }
  };
  private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {
    @Override
    public void onReady() {
      // Covers the case where the downloader was not ready when onResume called updateAudio.
      updateAudio();
    }

    @Override
    public void onItemAdded(DownloadItem item) {
      // A newly queued download for this item shows the loading view at 0.
      if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
        podcastPlayer.displayPodcastInLoad(0);
      }
    }

    @Override
    public void onItemComplete(DownloadItem item) {
      // The completed item replaces both the field and the player's podcast. The player switches
      // to its own episode only when whetherAnCurrentEpisodeToPlayer is true and audio is paused
      // or stopped, so playback that is running is not cut off.
      if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
        downloadItem = item;
        podcastPlayer.setPodcast(item);
        podcastPlayer.displayPodcastDownloaded();
        CustomToast.showToast(EpisodeActivity.this, getString(R.string.downloads_load_complete));
        if (podcastPlayer.whetherAnCurrentEpisodeToPlayer() && audioServiceController.isPausedOrStopped()) {
          podcastPlayer.changeEpisodeToPlayersEpisode();
        }
      }
    }

    @Override
    public void onItemError(DownloadItem item, Object tag) {
      // On error the item is still stored and the downloaded view is shown, together with the
      // error toast.
      if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
        downloadItem = item;
        podcastPlayer.displayPodcastDownloaded();
        CustomToast.showToast(EpisodeActivity.this, getString(R.string.downloads_load_error));
      }
    }

    @Override
    public void onItemCanceled(DownloadItem item) {
      // A canceled download goes back to the not-downloaded view.
      if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
        podcastPlayer.displayPodcastNotDownloaded();
      }
    }
  };


}
