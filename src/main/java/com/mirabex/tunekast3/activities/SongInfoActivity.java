/*
 * Shows the details of one song fetched from a URL: title, artist and album lines, a square cover
 * image, a numbered track list, and buttons for an audio sample, a video sample and a buy link.
 * onCreate greys out the three buttons and shows a loading indicator. It takes the URL and header
 * title from the launching intent, or from the stored SongInfo after a restore, then starts the
 * fetch. A successful fetch replaces songInfo, fills the layout and enables only the buttons whose
 * URLs are non-empty. Playback state comes back through a broadcast receiver that updates the flag
 * the audio button reads, and onSave/onRestore keep songInfo, including its URL, across restarts.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class SongInfoActivity extends BaseAdActivity {

    /**
     * Cover art loader; its loads are cancelled in onPause and it is reactivated in onResume.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;
    /**
     * Replaced by the fetched object in onReady and by the stored copy in onRestore; after a
     * restore onCreate reads its URL and second line instead of the intent extras.
     */
    @Inject
    private SongInfo songInfo;
    /**
     * Source of the song fetch; copied into songInfo on success so that the backup made in onSave
     * carries it.
     */
    private String url;

    @InjectView(R.id.songinfo_main_layout)
    private ViewGroup mainLayout;

    @InjectView(R.id.song_info_layout)
    private LinearLayout songInfoLayout;

    // header layout
    @InjectView(R.id.header_back_button_area)
    private ViewGroup backButtonArea;
    @InjectView(R.id.header_back_button)
    private Button headerBackButton;
    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.songinfo_empty_layout)    // now unused...
    private ViewGroup songinfoEmptyLayout;

    // Song
    @InjectView(R.id.song_title_textview)
    private TextView songTitleTextView;

    @InjectView(R.id.song_textview)
    private TextView songTextView;
    
    @InjectView(R.id.buy_button)
    private Button buyButton;

    // song preview    
    @InjectView(R.id.videosample_button)
    private Button videsampleButton;
    @InjectView(R.id.audiosample_button)
    private Button audiosampleButton;

    @InjectView(R.id.album_title_textview)
    private TextView albumTitleTextView;

    @InjectView(R.id.album_textview)
    private TextView albumTextView;

    @InjectView(R.id.artist_title_textview)
    private TextView artistTitleTextView;

    @InjectView(R.id.artist_textview)
    private TextView artistTextView;

    @InjectView(R.id.song_info_imageview)
    private ImageView songInfoImageView;

    @InjectView(R.id.album_songs_title_textview)
    private TextView albumSongsTitleTextView;


    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    private ShareController shareController;
    
    private AdManager.AdBannerPlace adPlace;
    
    /**
     * Written by the broadcast receiver and reset in onCreate; the audio button uses it to choose
     * between stopping and starting playback.
     */
    private boolean audioSampleIsPlaying = false;
    
    /**
     * Records at creation whether the audio service was not stopped.
     */
    protected boolean radioWasPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored without saved song info: nothing to show, so close.
        if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)) {
            finish();
        } else {
            setContentView(R.layout.songinfo_layout);
            audioSampleIsPlaying = false;
            if(!audioServiceController.isRadioStopped()) {
                radioWasPlaying = true;
            } else {
                radioWasPlaying = false;
            }

            // All three buttons start disabled and grey; initializeSongInfoUi enables each one
            // only if its URL is non-empty, so they stay disabled until a fetch succeeds.
            disableButton(videsampleButton);
            audiosampleButton.setText(R.string.audio_sample_button);
            disableButton(audiosampleButton);
            disableButton(buyButton);
            String episodeTitle = null;
            // A fresh launch reads the extras; a recreated activity uses the saved songInfo,
            // because the intent data is not consulted on that path.
            if (savedInstanceState == null) {
                url = getIntent().getStringExtra("nxt_scrn_url");
                episodeTitle = getIntent().getStringExtra("nxt_scrn_title");
            } else {
                url = songInfo.getUrl();
                episodeTitle = songInfo.getLine2();
            }
            headerTitleTextView.setText(episodeTitle);
            showIndicator(indicatorImageView);

            headerBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            audiosampleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The flag only changes when an audio broadcast arrives, so a tap while the
                	// button shows buffering also stops the episode.
                	if(audioSampleIsPlaying) {
                        audioServiceController.stopEpisode();
                	} else {
                	    if(StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
                            // Points the audio service at the sample URL and then plays it; the
                            // button text changes later, when the receiver sees the matching
                            // broadcast.
                            audioServiceController.changeEpisodeUrl(null, songInfo.getAudioUrl(), null, 1);
                            audioServiceController.playEpisode(true);
                        }
                	}
                }
            });
            
            videsampleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
                        // The video screen gets the sample URI and is told to close itself when
                        // playback completes.
                        Intent i = new Intent();
                        i.putExtra("uri", songInfo.getVideoUrl()); 
                        i.putExtra("finish_on_completion", true);
                        i.setClass(SongInfoActivity.this, VideoActivity.class);           
                        i.setPackage(getPackageName());
                        MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, i);
                    }
                }
            });

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buy button is enabled only for a non-empty link, and the check is
                    // repeated here before opening the browser.
                    if(StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
                        MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
                    }
                }
            });

            initializeSongInfo();

            expandTouchArea(backButtonArea, headerBackButton);

            // The place must exist before the banner is created for it; getAdView returns null
            // until this runs.
            adPlace = adBannerRequestController.createPlace("song_info", "banner",this, adBannerContainer);
            adBannerRequestController.createBannerForPlace(adPlace);
            initializeAdBanner();
            
            // Registers the receiver for the update action returned by getIntentFilter, so
            // playback changes reach the audio button.
            broadcastManager.getAndRegister(broadcastGroupAdapter, getAudioUiControllerReceiver(), getIntentFilter());
        }
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirabex.WSOXFMPlayerUi.Update");
        return intentFilter;
    }

    private BroadcastReceiver audioUiControllerReceiver;
    
    /**
     * Creates the receiver once and returns the same instance on every later call.
     */
    public BroadcastReceiver getAudioUiControllerReceiver() {
        if(audioUiControllerReceiver == null) {
            audioUiControllerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int category = UiController.Category.fromIntent(intent);
                    int action = UiController.Action.fromIntent(intent);

                    // 20 is the audio category
                    if (category == 20) {
                        // Actions 10 and 25 show the playing text, and 50 shows the buffering
                        // text; all three set the flag. Actions 20 and 30 restore the default text
                        // and clear the flag, and anything else is ignored.
                        switch (action) {
                        case 10:
                        case 25:
                            audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                            audioSampleIsPlaying = true;
                            break;
                        case 50:
                        	audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
                        	audioSampleIsPlaying = true;
                            break;
                        case 20:
                        case 30:
                            audiosampleButton.setText(R.string.audio_sample_button);
                            audioSampleIsPlaying = false;
                            break;
                        default:
                            break;
                        }
                    }
                }
            };
        }
        return audioUiControllerReceiver;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending cover loads are dropped while the screen is not visible.
        oneImageAtlasCache.cancelAll();
        // The sample stops only when the activity is ending; a pause that leaves the activity
        // alive keeps it playing.
        if (isFinishing()) {
            audioServiceController.stopEpisode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        oneImageAtlasCache.activate();
        // The auto-close timer runs while the screen is shown, and each key or touch dispatched
        // below resets it.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reset happens before dispatch, so every key event counts as activity even if a view
        // consumes it.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSave() {
        // Saves the current songInfo, which holds the fetched URL once onReady has run.
        storageDAO.backupData(SongInfo.class, songInfo);
    }

    @Override
    protected void onRestore() {
        super.onRestore();
        songInfo = (SongInfo) storageDAO.restoreData(SongInfo.class);
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        // Null when onCreate finished early on an empty restore and never created the place.
        return adPlace != null ? adPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Ad settings are stored as JSON in shared preferences under this key and decoded into
        // AdRequestProperties.
        return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
    }

    private void initializeSongInfo() {
        // Runs asynchronously; the callbacks are delivered through handlerWrapper, so they can
        // touch views.
        mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {
            @Override
            public void onReady(SongInfo songInfo) {
                // The parameter shadows the field, hence the explicit outer reference.
                SongInfoActivity.this.songInfo = songInfo;
                SongInfoActivity.this.songInfo.setUrl(url);
                hideIndicator(indicatorImageView);
                initializeSongInfoUi();
                // The screen name comes from the fetched data, so it is sent only after a
                // successful fetch.
                GoogleAnalytics.sendScreenName(SongInfoActivity.this, SongInfoActivity.this.songInfo.getPageName());
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; the buttons stay disabled and no song data is shown.
                LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                // A timeout shows a connection-error toast in addition to the log entry.
                CustomToast.showToast(SongInfoActivity.this, (getString(R.string.connection_error)));
                LogFactory.get().e(SongInfoActivity.class, "timeout exception", e);

            }
        });
    }
    
    private void initializeSongInfoUi() {
        if(StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
            enableButton(videsampleButton);
        }
        if(StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
            enableButton(audiosampleButton);
        }
        if(StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
        	enableButton(buyButton);
        }

        songInfoLayout.setVisibility(View.VISIBLE);
        // The cover is square with its side equal to the screen width; for example, a
        // 1080-pixel-wide display gives a 1080 × 1080 image.
        int displayWidthPixels = getResources().getDisplayMetrics().widthPixels;
        
        int sideSize = displayWidthPixels;
        oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, displayWidthPixels, null, false, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object tag) {
                // A null drawable leaves the image view and its size as they were.
                if (drawable != null) {
                    ViewGroup.LayoutParams layoutParams = songInfoImageView.getLayoutParams();
                    layoutParams.height = layoutParams.width = sideSize;
                    songInfoImageView.setLayoutParams(layoutParams);
                    songInfoImageView.setImageDrawable(drawable);
                }
            }
        }, handlerWrapper.getHandler());

        songTitleTextView.setText(songInfo.getLine1());
        songTextView.setText(songInfo.getLine2());
        
        // The header switches from the passed-in title to the fetched second line, the same value
        // the restore path uses.
        headerTitleTextView.setText(songInfo.getLine2());

        artistTitleTextView.setText(songInfo.getLine3());
        artistTextView.setText(songInfo.getLine4());
        
        albumTitleTextView.setText(songInfo.getLine5());
        albumTextView.setText(songInfo.getLine6());
        albumSongsTitleTextView.setText(songInfo.getLine7());

        // Each track is added as a new text view below the existing children, numbered from 1;
        // track 0 named "Intro" shows as "1. Intro".
        if(songInfo.getSize() > 0) {
            for (int i = 0; i < songInfo.getSize(); i++) {
                String songName = songInfo.getSong(i);
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);

                uiManager.setDefaultFontForView(textView);

                textView.setText((i+1)+". "+songName);

                songInfoLayout.addView(textView);
            }
        }            
    }
    
    /**
     * Disabled buttons are shown in dark grey, and enabled ones in the main red.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setTextColor(getResources().getColor(R.color.color_dark_gray));
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setTextColor(getResources().getColor(R.color.color_main_red));
    }

    public void openShareMenu() {

        // Prevents a second share menu while one is open.
        if (shareController != null && shareController.isOpen()) {
            LogFactory.get().w(SongInfoActivity.class, "Share menu is open!");
            return;
        }

        // The share menu is placed inside the empty-space layout and filled from the station
        // profile's name, sharing URL and logo.
        RelativeLayout emptySpaceLayout = (RelativeLayout) findViewById(R.id.songinfo_empty_layout);
        String stationName = dataManager.getStationProfile().getDisplayStationName();
        String shareUrl = dataManager.getStationProfile().getAppSharingUrl();
        String shareIconUrl = dataManager.getStationProfile().getLogoUrl();
        shareController = uiManager.createShareMenu(this, handlerWrapper, emptySpaceLayout,
                1, null,
                shareIconUrl, shareUrl, null, stationName, null, null);
    }

    public void closeShareMenu() {
        // Clearing the field lets openShareMenu create a new menu next time.
        uiManager.removeShareMenu();
        shareController = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share controller is looked up from uiManager rather than taken from the field, and
        // the result is forwarded to it when one is found.
        ShareController shareController = (ShareController) uiManager.playerOfClass(80, ShareController.class);
        if(shareController != null) {
            shareController.onActivityResult(requestCode, resultCode, data);
        }
    }
}
