/*
 * Sizes and wires the podcast player area of the episode screen and tells listeners when the
 * episode changes. setupView first runs setupPlayerSizes, which reads scaled dimension resources,
 * the screen height, the activity's ad banner height and the measured header, then sets heights,
 * margins and alignment rules on child layouts of playerView. It then creates each control, stores
 * it in the inherited controls map under its id, and registers the seek and play controls for
 * numbered events. Episode-change listeners live in a set locked on itself and are notified by
 * posting one runnable each to the activity's handler. setEpisodeActivity must be called before
 * setupView or fireEpisodeChanged, because both dereference the activity.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.ui.controls.PlayerDebugControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerDownloadControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlaylistControls;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerSeekControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerShareButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerTextControl;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.google.inject.Inject;

import java.io.File;
import java.util.HashSet;

/**
 * 
 * Class which contains all controls for podcast player on podcast episode screen 
 *
 */
public class PodcastPlayer extends UiController
{
    /**
     * Being a HashSet, a listener registered twice is kept once. Every read and write of the set
     * is synchronized on the set itself.
     */
    private HashSet<EpisodeChangedListener>    listeners            = new HashSet<EpisodeChangedListener>();

    /** Managed views */
    private RelativeLayout                      playerView;

    /**
     * setupPlayerSizes reads the banner height and header view from this activity, and
     * fireEpisodeChanged posts through its handler, so it must be set before either runs.
     */
    private EpisodeActivity                     episodeActivity;
    /**
     * Handed unchanged to the audio controller in each branch of changeEpisodeToPlayersEpisode.
     */
    private String                              prerollUrl;
    private boolean                             disableNextPrevEpisodes;

    /**
     * Holds -1 until setPreRollAudioVideoState is called; this class only stores and returns it.
     */
    private int                                 preRollAudioVideoState = -1;
    private long                                preRollVideoInterval;

    @Inject
    private InterstitialController interstitialController;
    private AdInterstitialData preRollVideoParameters;

    /**
     * Receives the episode being left and the episode being switched to, in that order.
     */
    public interface EpisodeChangedListener
    {
        public void onEpisodeChanged(final DownloadItem currentEpisode, final DownloadItem newEpisode);
    }


    /**
     * Takes the same lock as fireEpisodeChanged, so the set is never changed while another thread
     * is iterating it.
     */
    public void registerEpisodeChangedListener(EpisodeChangedListener l)
    {
        synchronized (listeners) {
            listeners.add(l);

        }
    }

    /**
     * Removing a listener that was never registered leaves the set unchanged.
     */
    public void unregisterEpisodeChangedListener(EpisodeChangedListener l)
    {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }


    /**
     * Binds one listener and both episodes into a Runnable, so the callback can be queued on the
     * activity's handler and run after the loop that created it.
     */
    public static class EpisodeListenerHelper implements Runnable
    {
        public DownloadItem newEpisode;
        public DownloadItem currentEpisode;
        public EpisodeChangedListener listener;

        public EpisodeListenerHelper(DownloadItem currentEpisode, DownloadItem newEpisode, EpisodeChangedListener listener)
        {
            this.newEpisode = newEpisode;
            this.currentEpisode = currentEpisode;
            this.listener = listener;
        }

        public void run()
        {
            listener.onEpisodeChanged(currentEpisode, newEpisode);
        }
    }


    /**
     * Posts one helper per registered listener and returns without calling any of them. Callbacks
     * run later, outside the lock, so a listener may unregister itself in onEpisodeChanged without
     * breaking this loop. HashSet order is unspecified, so no listener can rely on running before
     * another.
     */
    public void fireEpisodeChanged(final DownloadItem currentEpisode, final DownloadItem newEpisode)
    {
        synchronized (listeners) {
            for (EpisodeChangedListener l : listeners) {
                EpisodeListenerHelper h = new EpisodeListenerHelper(currentEpisode, newEpisode, l);
                episodeActivity.getHandlerWrapper().post(h);
            }

        }
    }

    /**
     * Ids given to each control's constructor and used as its key in the controls map; getControl
     * looks controls up by these values, so they must stay distinct.
     */
    public static class Controls
    {
        public static final int  SHARE_BUTTON                = 2000;
        public static final int  PLAY_BUTTON                 = 2001;
        public static final int  DOWNLOAD_CONTROL            = 2002;
        public static final int  PLAYLIST_CONTROL            = 2003;
        public static final int  TEXT_CONTROL                = 2005;
        public static final int  SEEK_CONTROLS               = 2010;

        public static final int  TEST                        = 2100;

    }


    /**
     * Initialize controller
     */
    @Override
    public void initialize()
    {
        // Adds no setup of its own; the child controls are created in setupView.
        super.initialize();
    }
    /*
     * Injected components
     */

    @Inject
    private DataManager        dataManager;
    @Inject
    private PodcastDownloader   podcastDownloader;
    @Inject
    private AnalyticsHelper     analyticsHelper;
    /**
     * Set by setPodcast. While it is null, changeEpisodeToPlayersEpisode does nothing and
     * whetherAnCurrentEpisodeToPlayer returns false.
     */
    private DownloadItem        downloadItem;


    /**
     * Returns related data manager
     * 
     * @return data manager from dependency resolver
     */
    public DataManager getDataManager()
    {
        return this.dataManager;
    }



    /**
     * Retrieves managed view
     * 
     * @return Properly casted view item associated with this manager
     */
    @Override
    public View getView()
    {
        return this.playerView;
    }

    /**
     * Sets managed view
     * 
     * @param playerView
     *            The view item to be managed
     */
    @Override
    public void setView(final View playerView)
    {
        // The cast means any view that is not a RelativeLayout throws ClassCastException here, not
        // later.
        this.playerView = (RelativeLayout) playerView;
    }

    /**
     * @return the episodeActivity
     */
    public EpisodeActivity getEpisodeActivity() 
    {
        return episodeActivity;
    }

    /**
     * @return the podcast downloader
     */
    public PodcastDownloader getDownloader()
    {
        return podcastDownloader;
    }
    /**
     * Sets the EpisodeActivity
     * 
     * @param activity
     *            parent activity
     */
    public void setEpisodeActivity(EpisodeActivity activity)
    {
        this.episodeActivity = activity;
    }

    /**
     * Gets preroll URL
     *
     * @return prerollUrl
     */
    public String getPrerollUrl()
    {
        return prerollUrl;
    }

    /**
     *  @return boolean which is used for enabling or disabling next and previous episodes 
     *          controls
     */
    public boolean isDisableNextPrevEpisodes()
    {
        return disableNextPrevEpisodes;
    }

    public int getPreRollAudioVideoState() {
        return preRollAudioVideoState;
    }

    public void setPreRollAudioVideoState(int preRollAudioVideoState) {
        this.preRollAudioVideoState = preRollAudioVideoState;
    }

    public void setPreRollVideoInterval(long preRollVideoInterval) {
        this.preRollVideoInterval = preRollVideoInterval;
    }

    public long getPreRollVideoInterval() {
        return preRollVideoInterval;
    }

    /**
     * @param b boolean which is used for enabling or disabling next and previous episodes
     *          controls
     */
    public void setDisableNextPrevEpisodes(boolean b)
    {
        this.disableNextPrevEpisodes = b;
    }

    /**
     * Sets preroll URL
     *
     * @param url preroll url
     */
    public void setPrerollUrl(String url)
    {
        this.prerollUrl = url;
    }

    public void setPodcast(DownloadItem downloadItem)
    {
        this.downloadItem = downloadItem;
    }

    public DownloadItem getDownloadItem()
    {
        return downloadItem;
    }

    /**
     * Picks the audio source for the stored episode. The local file path is used only when the
     * download is complete and the file still exists. Otherwise the episode's remote audio URL is
     * used. For example, a completed download whose file was deleted plays from the remote URL.
     * Every branch passes prerollUrl and 1 and then sets the episode as the controller's current
     * one.
     */
    public void changeEpisodeToPlayersEpisode()
    {
        if (downloadItem != null)
        {
            if (downloadItem.isDownloadComplete())
            {
                File f = new File(downloadItem.getFilePath());
                if (f.exists())
                {
                    audioController.changeEpisodeUrl(downloadItem.getId(), 
                            downloadItem.getFilePath(), prerollUrl, 1);
                    audioController.setCurrentEpisode(downloadItem);
                }
                else
                {
                    audioController.changeEpisodeUrl(downloadItem.getId(), 
                            downloadItem.getEpisode().getAudioUrl(), prerollUrl, 1);
                    audioController.setCurrentEpisode(downloadItem);
                }
            }
            else
            {
                audioController.changeEpisodeUrl(downloadItem.getId(), 
                        downloadItem.getEpisode().getAudioUrl(), prerollUrl, 1);
                audioController.setCurrentEpisode(downloadItem);
            }
        }
    }

    /**
     * Returns true only when the episode id and the controller's episode audio URL are both
     * non-empty and equal ignoring case. For example, ids "ab1" and "AB1" match. A null
     * downloadItem or an empty string on either side gives false.
     */
    public boolean whetherAnCurrentEpisodeToPlayer()
    {
        boolean result = false;

        if (downloadItem != null)
        {
            String playerEpisodeId = downloadItem.getId();
            String episodeAudioUrl = audioController.getEpisodeAudioUrl();
            if (!TextUtils.isEmpty(playerEpisodeId) && !TextUtils.isEmpty(episodeAudioUrl))
            {
                if (playerEpisodeId.equalsIgnoreCase(episodeAudioUrl))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns category that this controller is maintaining.
     * 
     * @return the category designation for this controller
     */
    @Override
    public int getCategory() 
    {
        // Fixed category value of 20 for this controller.
        return 20;
    }


    /**
     * Determines if the controller is operating (has been set for) a particular
     * activity context
     * 
     * @return True if controller's current context matches; otherwise false
     */
    @Override
    public boolean isMyContext(final int activityContext) 
    {
        // Only context 1 matches; any other value returns false.
        return activityContext == 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mirabex.tunekast3.ui.UiController#handleBackPressed(android.app.
     * Activity)
     */
    @Override
    public int handleBackPressed(Activity currentActivity) 
    {
        // The branch is empty, so the result is 1 for any activity.
        if(currentActivity == this.episodeActivity)
        {

        }
        return 1;
    }

    /**
     * Used with setup view
     */
    private boolean withBanner;

    /**
     * Sizes are applied to the layout before any control is set up on playerView. Each control is
     * then constructed with this player and its id, initialized, set up with uiCalculations and
     * playerView, and stored in the controls map under getId().
     */
    @Override
    public void setupView() 
    {
        super.setupView();

        setupPlayerSizes();

        PodcastPlayerShareButton share = new PodcastPlayerShareButton(this, Controls.SHARE_BUTTON);
        share.initialize();
        share.setupView(this.uiCalculations, this.playerView);
        this.controls.put(share.getId(), share);   

        PodcastPlayerPlayButton playButton = new PodcastPlayerPlayButton(this, Controls.PLAY_BUTTON);
        playButton.initialize();
        playButton.setupView(this.uiCalculations, this.playerView);
        this.controls.put(playButton.getId(), playButton);	

        PodcastPlayerSeekControl seekControl = new PodcastPlayerSeekControl(this, Controls.SEEK_CONTROLS);
        seekControl.initialize();
        seekControl.setupView(this.uiCalculations, this.playerView);
        this.controls.put(seekControl.getId(), seekControl);

        PodcastPlayerDownloadControl download = new PodcastPlayerDownloadControl(this, Controls.DOWNLOAD_CONTROL);
        download.initialize();
        download.setupView(this.uiCalculations, this.playerView);
        this.controls.put(download.getId(), download);   

        PodcastPlayerPlaylistControls playlistControl = new PodcastPlayerPlaylistControls(this, Controls.PLAYLIST_CONTROL);
        playlistControl.initialize();
        playlistControl.setupView(this.uiCalculations, this.playerView);
        this.controls.put(playlistControl.getId(), playlistControl);   

        PodcastPlayerTextControl textControl = new PodcastPlayerTextControl(this, Controls.TEXT_CONTROL);
        textControl.initialize();
        textControl.setupView(this.uiCalculations, this.playerView);
        this.controls.put(textControl.getId(), textControl);   



        PlayerDebugControl test = new PlayerDebugControl(this, Controls.TEST);
        test.initialize();
        test.setupView(this.uiCalculations, this.playerView);
        this.controls.put(test.getId(), test);   

        // The seek control is registered for events 10, 20, 25, 30, 40, 50, 800 and 801, and the
        // play button for 10, 20, 25, 30 and 50. The order of registration per event follows the
        // calls below.
        registerListener(10, seekControl);
        registerListener(10, playButton);

        registerListener(25, seekControl);
        registerListener(25, playButton);
        registerListener(50, playButton);
        registerListener(50, seekControl);
        registerListener(20, playButton);
        registerListener(20, seekControl);

        registerListener(30, playButton);
        registerListener(30, seekControl);

        registerListener(40, seekControl);

        registerListener(800, seekControl);
        registerListener(801, seekControl);  


    }

    /**
     * Calculates all podcast player sizes
     */
    public void setupPlayerSizes() {

        // Each size comes from a scaled dimension resource and is truncated to int by the cast.
        int buttonsMargins = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_margin);
        int playButtonHeight = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_play_height);
        int seekBarHeight = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_seek_height);
        int shareDownloadButtonSize = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_share_downloads_height);
        int forwardBackMarginLarge = (int) uiCalculations.scaledWidthDimen(R.dimen.n_podcasts_player_buttons_large_margin);
        int forwardBackMarginSmall = (int) uiCalculations.scaledWidthDimen(R.dimen.n_podcasts_player_buttons_small_margin);

        // The controls row has the play button height plus a margin above and below. For example,
        // margin 10 and play height 60 give 80.
        int playerControlsHeight = buttonsMargins + playButtonHeight + buttonsMargins;
        int podcastImageHeight = uiCalculations.get(R.id.episode_imageview, CalculationTypes.Height);
        // Values 0, -1 and -2 all mean no banner; -1 and -2 equal the MATCH_PARENT and
        // WRAP_CONTENT constants, not pixel heights. Resetting to 0 keeps them out of
        // containerHeight below.
        int adBannerHeight =  episodeActivity.getAdBannerHeight();
        withBanner = true;
        if(adBannerHeight == 0 || adBannerHeight == -2 || adBannerHeight == -1)
        {
            // if there is no banner adBannerHeight should be 0
            withBanner = false;
            adBannerHeight = 0;
        }
        // measure(0, 0) passes an UNSPECIFIED spec, so the header reports its natural height even
        // before the first layout pass.
        View header = episodeActivity.findViewById(R.id.episode_header_layout);
        header.measure(0, 0);
        int headerHeight = header.getMeasuredHeight();
        // Space left for the player. For example, screen 1920, banner 150, image 800 and header
        // 120 give 850.
        int containerHeight = uiCalculations.getScreenHeight() 
                - adBannerHeight
                - podcastImageHeight 
                - headerHeight;

        int textMargin = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_text_margin);
        // Half the text margin is used as the gap between title and subtitle.
        int textControlReducedMargins = textMargin / 2;

        // The text block height includes a full text margin above and below. For example, a
        // control height of 40 and margin 10 give 60.
        textControlsHeight = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_text_controls_height);
        textControlsHeight += 2 * textMargin; 

        seekControlsHeight = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_seek_bar_height);  

        // With a banner, the seek and text layouts are stacked up from the bottom: the seek layout
        // sits one controls row up, and the text layout sits above it. Without a banner, margins
        // are measured from the top.
        if(withBanner)
        {
            seekControlsMargin = playerControlsHeight;
            textControlsMargin = seekControlsHeight + playerControlsHeight;
        }
        else
        {
            textControlsMargin = textMargin;
            // The first value is the space left after the controls row and text block. The second
            // centers the seek layout in that space below the text. For example, container 850,
            // controls row 80, text 60, margin 10 and seek height 30 give 710 first, then 10 + 60
            // + 355 - 15 = 410. Integer division drops any half pixel.
            seekControlsMargin = containerHeight - playerControlsHeight - textControlsHeight;
            seekControlsMargin = textControlsMargin + textControlsHeight + seekControlsMargin / 2 - seekControlsHeight/2;
        }

        // Each view must already have layout params, since setHeightForView edits the existing
        // ones.
        setHeightForView(playerView.findViewById(R.id.episode_player_container), 
                containerHeight);
        setHeightForView(playerView.findViewById(R.id.player_text_layout), 
                textControlsHeight);
        setHeightForView(playerView.findViewById(R.id.player_controls_layout), 
                playerControlsHeight); 

        // The title gets a full text margin on top. The subtitle gets half a margin on top and a
        // full margin below.
        View episodeTitle = playerView.findViewById(R.id.player_title_text_view);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) episodeTitle.getLayoutParams();
        titleParams.topMargin = textMargin;
        episodeTitle.setLayoutParams(titleParams);

        View subtitleTitle = playerView.findViewById(R.id.player_subtitle_text_view);
        RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) subtitleTitle.getLayoutParams();
        subtitleParams.topMargin = textControlReducedMargins;
        subtitleParams.bottomMargin = textMargin;
        subtitleTitle.setLayoutParams(subtitleParams);

        // The seek bar height dimension is passed as the size of the previous and next buttons.
        setupButtonSizes(playButtonHeight,seekBarHeight,shareDownloadButtonSize,
                forwardBackMarginLarge,forwardBackMarginSmall);

        // Must run last, because it reads the height and margin fields computed above.
        updatePlayerControlsSizesAndMargin();
    }

    /**
     * Used with sizes
     */
    private int textControlsHeight;
    /**
     * Written by setupPlayerSizes and read by updatePlayerControlsSizesAndMargin; all are 0 until
     * setupPlayerSizes has run.
     */
    private int textControlsMargin;
    private int seekControlsMargin;
    private int seekControlsHeight;

    /**
     * Updates player controls sizes and margin
     */
    private void updatePlayerControlsSizesAndMargin() {

        // New LayoutParams replace the existing ones, so any rules or margins set for these two
        // views in the layout XML are dropped. Only the rule and margin chosen here apply.
        View controlsLayout = playerView.findViewById(R.id.player_progress_layout);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, seekControlsHeight);

        if(withBanner)
        {
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressParams.bottomMargin = seekControlsMargin;
        }
        else
        {
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            progressParams.topMargin = seekControlsMargin;
        }
        controlsLayout.setLayoutParams(progressParams);

        // Without a banner, the text layout gets only ALIGN_PARENT_TOP and no top margin, so it
        // sits at the top edge of the container.
        View textControlsLayout = playerView.findViewById(R.id.player_text_layout);
        RelativeLayout.LayoutParams textControlsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, textControlsHeight);
        if(withBanner)
        {
            textControlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textControlsParams.bottomMargin = textControlsMargin;
        }
        else
        {
            textControlsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        textControlsLayout.setLayoutParams(textControlsParams);

    }

    /**
     * Calculates top buttons sizes
     *
     * @param playButtonHeight Height of play button
     * @param prevAndNextButtonHeight Height of previous - next episode buttons
     * @param shareDownloadButtonHeight Height of share - download button
     * @param forwardAndBackLarge Large margins for forward and back episode button
     * @param forwardAndBackSmall Small margins for forward and back episode button
     */
    private void setupButtonSizes(int playButtonHeight, int prevAndNextButtonHeight, 
            int shareDownloadButtonHeight, int forwardAndBackLarge, int forwardAndBackSmall) {

        // Unlike updatePlayerControlsSizesAndMargin, this edits the views' existing params, so
        // rules from the layout XML are kept. The play button fills the row height, is as wide as
        // the play height dimension, and has the large margin on both sides.
        View playLayout = this.playerView.findViewById(R.id.player_play_button_layout);
        RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) playLayout.getLayoutParams();
        playParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        playParams.width = playButtonHeight;        
        playParams.leftMargin = forwardAndBackLarge;
        playParams.rightMargin = forwardAndBackLarge;
        playLayout.setLayoutParams(playParams);


        RelativeLayout.LayoutParams commonPrevNextParams;
        View nextLayout;
        View prevLayout;

        // Previous and next get the same width and fill the row height. The same params variable
        // is reused, but each view's own params object is fetched before it is edited.
        prevLayout = this.playerView.findViewById(R.id.player_previous_button_layout);
        commonPrevNextParams = (RelativeLayout.LayoutParams) prevLayout.getLayoutParams();
        commonPrevNextParams.width = prevAndNextButtonHeight;
        commonPrevNextParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        prevLayout.setLayoutParams(commonPrevNextParams);

        nextLayout = this.playerView.findViewById(R.id.player_next_button_layout);
        commonPrevNextParams = (RelativeLayout.LayoutParams) nextLayout.getLayoutParams();
        commonPrevNextParams.width = prevAndNextButtonHeight;
        commonPrevNextParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        nextLayout.setLayoutParams(commonPrevNextParams);


        // The download button has the large margin on its right, and the share button below has it
        // on its left, keeping both the same distance from the row edges.
        View dowloadLayout = this.playerView.findViewById(R.id.player_download_layout);
        RelativeLayout.LayoutParams commonDownloadParams = (RelativeLayout.LayoutParams) dowloadLayout.getLayoutParams();
        commonDownloadParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        commonDownloadParams.width = shareDownloadButtonHeight;
        commonDownloadParams.rightMargin = forwardAndBackLarge;
        dowloadLayout.setLayoutParams(commonDownloadParams);

        // The download progress view is a square matching the share and download button size.
        View dowloadProgress = this.playerView.findViewById(R.id.player_downloads_progress_view);
        RelativeLayout.LayoutParams commonProgressParams = (RelativeLayout.LayoutParams) dowloadProgress.getLayoutParams();
        commonProgressParams.height = shareDownloadButtonHeight;
        commonProgressParams.width = shareDownloadButtonHeight;
        dowloadProgress.setLayoutParams(commonProgressParams);

        View shareLayout = this.playerView.findViewById(R.id.player_share_layout);
        RelativeLayout.LayoutParams commonShareParams = (RelativeLayout.LayoutParams) shareLayout.getLayoutParams();
        commonShareParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        commonShareParams.width = shareDownloadButtonHeight;
        commonShareParams.leftMargin = forwardAndBackLarge;
        shareLayout.setLayoutParams(commonShareParams);


    }   

    /**
     * Sets view height according to given value
     *
     * @param view is view which we set the height for
     * @param height is height which we set for the view
     */
    private void setHeightForView(View view, int height) {
        // Only the height changes; width, margins and rules already on the params are kept.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }


    /**
     * Changes download control to show that download is complete
     */
    public void displayPodcastDownloaded()
    {
        // Controls are looked up by id in the map filled by setupView; before setupView runs, the
        // lookup has nothing to cast. Besides marking the download complete, this hides the seek
        // control's loading progress.
        PodcastPlayerDownloadControl downloadControl = (PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL);
        downloadControl.showDownloadComplete();
        ((PodcastPlayerSeekControl)getControl(Controls.SEEK_CONTROLS)).hideLoadingProgress();


    }

    /**
     * Changes download control to show that download is not started
     */
    public void displayPodcastNotDownloaded() 
    {
        // Only the download control changes; the seek control's loading state is left as is.
        PodcastPlayerDownloadControl downloadControl = (PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL);
        downloadControl.showDownloadNotStarted();
    }

    /**
     * Changes download control to show loading progress
     */
    public void displayPodcastInLoad(float progress)
    {
        // The progress value is passed through unchanged; its range is whatever
        // showDownloadInProgress expects.
        PodcastPlayerDownloadControl downloadControl = (PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL);
        downloadControl.showDownloadInProgress(progress);
    }

    /**
     * Returns the same injected instance as getDownloader.
     */
    public PodcastDownloader getPodcastDownloader() {
        return podcastDownloader;
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }

    /**
     * Only stored and returned here; setPreRollVideoParameters is the only writer.
     */
    public AdInterstitialData getPreRollVideoParameters() {
        return preRollVideoParameters;
    }

    public void setPreRollVideoParameters(AdInterstitialData preRollVideoParameters) {
        this.preRollVideoParameters = preRollVideoParameters;
    }

    public AnalyticsHelper getAnalyticsHelper() {

        return analyticsHelper;
    }

}
