/*
 * Shows the title, subtitle and artwork of what is playing on the radio player screen, and copies
 * the same text and image into the player notification. setupView assigns the views, then picks a
 * data source by station type: type 0 registers currentMasterListener with the current-playing
 * manager, and type 3 registers sliderListener for episode changes. Both listeners store the new
 * text under the player lock, load the image and post updateTitleRunnable. onMessage changes the
 * buffering, error-dialog, preroll-lock and scrolling state, and updateTitle decides whether the
 * stored title or a buffering notice is shown. Image loads are tied to a random id tag on the
 * image view, so callbacks from superseded loads are dropped.
 */
package com.mirabex.tunekast3.ui.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.atlas.MainScreenPlayerAtlasCache;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.verticalui.CurrentPlayingBlockController;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class NewRadioCurrentPlayingControl extends UiControl {

    /**
     * Pause passed to postDelayed before a failed image load is retried.
     */
    private static final long RELOAD_DELAY = 1000;

    /**
     * Number of retries after a null drawable, so one image gets at most four attempts: the first
     * load plus three retries.
     */
    private static final int MAX_COUNT_RETIES = 3;

    @Inject
    private MainScreenPlayerAtlasCache atlasCache;

    @Inject
    private Config config;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private ImageLoader imageLoader;

    private ImageView currentPlayingImage;

    private AutoScrollingTextView titleTextView;

    /**
     * Text shown while not buffering. Listeners write it only when no preroll lock is active, and
     * messages 800 to 803 overwrite and restore it.
     */
    private String currentTitle = "";

    private String currentSubtitle = "";

    private AtomicInteger currentImageCounter = new AtomicInteger();

    /**
     * Square side of the artwork, computed in setupView as the station layout size minus its top
     * margin on both sides.
     */
    private int imageSize;

    /**
     * Set to -1 by message 50 and to the reported percent by message 40.
     */
    private int bufferingPercent = 0;

    private boolean isBuffering = false;

    /**
     * True after messages 10, 25 or 30 and false after message 50. While true, updateTitle shows
     * the stored title even if isBuffering is set.
     */
    private boolean isPlayOrStop = false;

    private AlertDialog errorDialog;

    /**
     * While set by message 802, listener updates go into the "before lock" fields, so the preroll
     * text stays on screen until message 803 restores them.
     */
    private boolean playerLockForPrerollVideo = false;

    private String titleBeforePrerollVideoLock;

    private String subtitleBeforePrerollVideoLock;

    /**
     * Latest text from any listener, stored whatever the lock state, so message 801 can put it
     * back after message 800 replaced it.
     */
    private String lastUsedCurrentPlayingTitle;

    private String lastUsedCurrentPlayingSubtitle;

    /**
     * Source for station type 3: receives the episode that is now playing.
     */
    private RunnableWithParams<DownloadItem> sliderListener =
            new RunnableWithParams<DownloadItem>() {

                @Override
                public void run() {
                    final DownloadItem downloadItem = (DownloadItem) getParam();
                    // An episode with both title and description empty is ignored completely, so
                    // the previous text and image stay.
                    if (downloadItem != null && (
                            !TextUtils.isEmpty(
                                    downloadItem.getEpisode().getEpisodeTitle())
                                    || !TextUtils.isEmpty(
                                    downloadItem.getEpisode().getEpisodeDescription()))) {
                        // Uses the same monitor as message cases 800 to 803, so the lock flag and
                        // the fields it routes between always change together.
                        synchronized (player) {
                            lastUsedCurrentPlayingTitle =
                                    downloadItem.getEpisode().getEpisodeTitle();
                            lastUsedCurrentPlayingSubtitle =
                                    downloadItem.getEpisode().getEpisodeDescription();

                            if (playerLockForPrerollVideo) {
                                titleBeforePrerollVideoLock =
                                        downloadItem.getEpisode().getEpisodeTitle();
                                subtitleBeforePrerollVideoLock =
                                        downloadItem.getEpisode().getEpisodeDescription();
                            } else {
                                currentTitle = downloadItem.getEpisode().getEpisodeTitle();
                                currentSubtitle =
                                        downloadItem.getEpisode().getEpisodeDescription();
                            }
                        }
                        // The image load runs outside the lock, and the title refresh is posted to
                        // the player handler instead of being run here.
                        loadImage(
                                downloadItem.getPodcastImgUrl(),
                                downloadItem.getPodcastImgMd5());
                        player.getHandler().post(updateTitleRunnable);
                    }
                }

            };

    private RunnableWithParams<CurrentMaster> currentMasterListener =
            new RunnableWithParams<CurrentMaster>() {

                @Override
                public void run() {
                    if (getParam() != null && ((CurrentMaster) getParam()).getSize() > 0) {
                        CurrentMasterItem currentMasterItem =
                                ((CurrentMaster) getParam()).getCurrentMasterItem(0);
                        if (!TextUtils.isEmpty(currentMasterItem.getLine2())
                                || !TextUtils.isEmpty(currentMasterItem.getLine3())) {
                            synchronized (player) {

                                lastUsedCurrentPlayingTitle = currentMasterItem.getLine2();
                                lastUsedCurrentPlayingSubtitle = currentMasterItem.getLine3();

                                if (playerLockForPrerollVideo) {
                                    titleBeforePrerollVideoLock = currentMasterItem.getLine2();
                                    subtitleBeforePrerollVideoLock = currentMasterItem.getLine3();
                                } else {
                                    currentTitle = currentMasterItem.getLine2();
                                    currentSubtitle = currentMasterItem.getLine3();
                                }
                            }
                        }

                        // Unlike the episode listener, the refresh and image load happen even when
                        // both lines are empty, as long as the list has an item.
                        player.getHandler().post(updateTitleRunnable);
                        loadImage(
                                currentMasterItem.getCellImageUrl(),
                                currentMasterItem.getCellImageMd5());
                    }
                }

            };

    public NewRadioCurrentPlayingControl(UiController controller, int controlId) {
        super(controller, controlId);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Fills the @Inject fields through the activity's injector; loadImage relies on atlasCache
        // being set.
        RoboGuice.injectMembers(((NewRadioPlayer) player).getActivity(), this);
    }

    @Override
    public void setupView(final UiCalculations calculations, View parent) {
        super.setupView(calculations, parent);

        final ViewGroup textLayout = parent.findViewById(R.id.text_layout);

        titleTextView = parent.findViewById(R.id.text_view);
        titleTextView.setTextBold(true);
        titleTextView.setCenteredText(true);

        final int backgroundColor = player.getUiManager().asColor(2102);
        final int textColor = player.getUiManager().asColor(2101);

        textLayout.setBackgroundDrawable(new ColorDrawable(backgroundColor));

        titleTextView.setTextColor(textColor);

        currentPlayingImage = parent.findViewById(R.id.station_logo);
        View stationLayout = parent.findViewById(R.id.station_layout);

        // The station layout is made square. For example, a size of 120 px and a margin of 10 px
        // leave a 100 px image.
        int stationLayoutSize = (int) calculations
                .scaledHeightDimen(R.dimen.p_new_player_height);
        int stationLayoutPadding =
                (int) calculations.scaledHeightDimen(
                        R.dimen.p_new_player_station_logo_top_margin);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) stationLayout.getLayoutParams();
        layoutParams.height = stationLayoutSize;
        layoutParams.width = stationLayoutSize;

        stationLayout.setLayoutParams(layoutParams);
        imageSize = stationLayoutSize - stationLayoutPadding * 2;

        layoutParams = (RelativeLayout.LayoutParams) currentPlayingImage.getLayoutParams();
        layoutParams.height = layoutParams.width = imageSize;
        currentPlayingImage.setLayoutParams(layoutParams);

        // Only types 0 and 3 attach a source, so any other type gets no automatic title or image
        // updates.
        int type = ((NewRadioPlayer) player).getStationProfile().getStationType();

        switch (type) {
            case 0: {
                ((NewRadioPlayer) player).getCurrentPlayingManager()
                        .registerListener(currentMasterListener);
                break;
            }
            case 3: {
                // After registering, the first item to play is pushed through the listener at
                // once, so text and image appear without waiting for the first change event.
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((NewRadioPlayer) player).registerEpisodeChangedListener(
                                sliderListener);
                        DownloadItem item =
                                player.getAudioController().podcastPlayerGetFirstItemToPlay();
                        sliderListener.setAndRun(item);
                    }
                });
                break;
            }

        }

        // The text size is fitted to the inner height of the text layout, which is its height
        // minus top and bottom padding.
        float textHeight = calculations
                .findTextSizeForHeight(
                        textLayout.getLayoutParams().height - textLayout.getPaddingTop()
                                - textLayout.getPaddingBottom(),
                        player.getUiManager().getDefaultTypeface(),
                        0.3f);

        titleTextView.setTextSize(textHeight);

        currentPlayingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The station type is read again at click time, and the click uses whatever item
                // the matching source holds now.
                int type = ((NewRadioPlayer) player).getStationProfile().getStationType();
                switch (type) {
                    case 0: {
                        CurrentMaster currentMaster = ((NewRadioPlayer) player)
                                .getCurrentPlayingManager()
                                .getLastLoaded();
                        if (currentMaster != null && currentMaster.getSize() > 0) {
                        CurrentMasterItem item = currentMaster.getCurrentMasterItem(0);
                        CurrentPlayingBlockController.handlerCurrentPlayingClick(
                                ((NewRadioPlayer) player).getActivity(),
                                item);
                        }
                        break;
                    }
                    case 3: {
                        DownloadItem item = player.getAudioController().getCurrentEpisode();
                        if (item != null) {
                        // Maps the playing episode to its slider entry by id, falling back to the
                        // first entry.
                        SliderMasterItem sliderItem =
                                NewRadioPlayer.getSliderItemByIdOrFirst(
                                        ((NewRadioPlayer) player).getSlider(),
                                        item.getId());

                        CurrentPlayingBlockController.handlerCurrentPlayingClick(
                                ((NewRadioPlayer) player).getActivity(),
                                sliderItem);
                        }
                        break;
                    }
                }
            }
        });
        // Placeholder that stays until a load callback replaces it.
        currentPlayingImage.setImageResource(R.drawable.loading);

        //will show current photo if it's already present.
        if (((NewRadioPlayer) player).getCurrentPlayingManager() != null) {
            // This runs whenever a current-playing manager exists, whatever the station type. It
            // sets only the image and the "last used" text, leaving currentTitle unchanged until a
            // listener or message 801 sets it.
            CurrentMaster lastLoadedCurrentMaster = ((NewRadioPlayer) player)
                    .getCurrentPlayingManager()
                    .getLastLoaded();
            if (lastLoadedCurrentMaster != null) {
                CurrentMasterItem currentMasterItem = lastLoadedCurrentMaster.getCurrentMasterItem(
                        0);
                if (currentMasterItem != null) {
                loadImage(
                            currentMasterItem.getCellImageUrl(),
                            currentMasterItem.getCellImageMd5());
                    lastUsedCurrentPlayingTitle = currentMasterItem.getLine2();
                    lastUsedCurrentPlayingSubtitle = currentMasterItem.getLine3();
                }
            }
        }

    }

    /**
     * The notification image is updated right away. A fresh random id tag and a full retry budget
     * are then stored on the view, so any earlier load whose callback arrives later fails
     * compareIdTag and is ignored.
     */
    private void loadImage(String url, String md5) {
        NotificationPlayer.updateNotificationImage(player.getAppContext(), url, md5, null, 0);
        int idTag = new Random().nextInt();
        setIdTag(currentPlayingImage, idTag);
        setCountsTag(currentPlayingImage, MAX_COUNT_RETIES);
        internalLoadImage(currentPlayingImage, url, md5, idTag, player.getHandler());
    }

    /**
     * Checks the id tag both before starting and inside the callback, so a retry or result for a
     * replaced image does nothing. On a null drawable it shows the empty drawable, then retries
     * while the count is above zero. For example, counts go 3 to 2, 2 to 1, 1 to 0, and at 0 only
     * the error is logged.
     */
    private void internalLoadImage(final ImageView imageView, final String url, final String md5,
                                   final int id,
                                   final HandlerWrapper handlerWrapper) {
        if (compareIdTag(imageView, id)) {
            atlasCache.loadOrGetDrawable(url, "player_current_playing", md5,
                    null, null, true,
                    null,
                    new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(Drawable drawable, Object data) {
                            if (compareIdTag(imageView, id)) {
                                if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                                } else {
                                    imageView.setImageDrawable(atlasCache.getEmptyDrawable());
                                    LogFactory.get().e(NewRadioCurrentPlayingControl.class,
                                            "drawable is null, using empty");
                                    int left = getCountsTag(imageView, 0);
                                    if (left > 0) {
                                        LogFactory.get().e(NewRadioCurrentPlayingControl.class,
                                                "drawable is null, using empty, retrying count = " + left);
                                        //failed to load
                                        setCountsTag(imageView, --left);
                                        if (handlerWrapper != null) {
                                            handlerWrapper.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    internalLoadImage(imageView, url, md5, id,
                                                            handlerWrapper);
                                                }
                                            }, RELOAD_DELAY);
                                        }
                                    } else {
                                        LogFactory.get().e(NewRadioCurrentPlayingControl.class,
                                                "drawable is null, using empty, retrying count = " + left);
                                    }
                                }
                            }
                        }
                    }, handlerWrapper.getHandler());
        }
    }

    /**
     * Returns defaultValue when the view is null or has no Integer stored under the retry-count
     * key; loaded passes 0, which stops retrying.
     */
    private int getCountsTag(View view, int defaultValue) {
        int result = defaultValue;
        if (view != null) {
            Object tagObject = view.getTag(R.id.left_tries);
            if (tagObject != null && Integer.class.isAssignableFrom(tagObject.getClass())) {
                Integer tagInt = (Integer) tagObject;
                if (tagInt != null) {
                    result = tagInt;
                }
            }
        }
        return result;
    }

    private void setCountsTag(View view, int count) {
        if (view != null) {
            view.setTag(R.id.left_tries, count);
        }
    }

    private void setIdTag(View view, int id) {
        if (view != null) {
            view.setTag(R.id.random_number, id);
        }
    }

    /**
     * Returns false when the view is null or has no Integer id tag, so a view that was never given
     * a tag accepts no load.
     */
    private boolean compareIdTag(View view, int id) {
        if (view != null) {
            Object tagObject = view.getTag(R.id.random_number);
            if (tagObject != null && Integer.class.isAssignableFrom(tagObject.getClass())) {
                Integer tagInt = (Integer) tagObject;
                if (tagInt != null && tagInt == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posted to the player handler so text changes from listener and message threads reach the
     * view through that handler.
     */
    private Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            updateTitle();
        }
    };

    /**
     * The buffering notice appears only when isBuffering is set and isPlayOrStop is not; every
     * other combination shows the stored title and subtitle.
     */
    private void updateTitle() {
        if (isPlayOrStop || !isBuffering) {
            setText(currentTitle, currentSubtitle);
        } else {
            setText(player.getAppContext().getString(R.string.buffering_please_wait_title),
                    "");
        }
    }

    @Override
    public void onMessage(int source, int messageId, Bundle extras) {
        // Behaviour depends only on the message id; ids without a case are ignored.
        super.onMessage(source, messageId, extras);
        switch (messageId) {
            case 10:
            case 25: {
                // Messages 10 and 25 hide the error dialog and then fall through into the handling
                // for 30.
                player.getHandler().post(hideErrorRunnable);
            }
            // falls through
            case 30: {
                isPlayOrStop = true;
                isBuffering = false;
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            case 50: {
                isPlayOrStop = false;
                isBuffering = true;
                // A fresh buffering start has no percent yet, so -1 marks it until message 40
                // reports one.
                bufferingPercent = -1;
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            case 40: {
                // Expects extras to carry BUFFER_PERCENT. For example, 45 keeps the buffering
                // notice unless isPlayOrStop is set, and 100 or more switches back to the title.
                bufferingPercent =
                        extras.getInt(MediaPlayerService.BUFFER_PERCENT);
                if (bufferingPercent >= 100) {
                    isBuffering = false;
                } else {
                    isBuffering = true;
                }
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            case 100: {
                // Shows the stream error dialog through the handler; showErrorRunnable keeps a
                // second dialog from opening.
                player.getHandler().post(showErrorRunnable);
                break;
            }
            case 800: {
                synchronized (player) {
                    // Shows the preroll text without setting the lock, so the next listener update
                    // replaces it. updateTitle runs directly on the calling thread here instead of
                    // being posted.
                    currentTitle =
                            player.getAppContext().getString(
                                    R.string.player_current_playing_load_preroll_text);
                    currentSubtitle = "";
                    updateTitle();
                }
                break;
            }
            case 801: {
                synchronized (player) {
                    // Restores the newest listener text, which may differ from what was shown
                    // before message 800.
                    currentTitle = lastUsedCurrentPlayingTitle;
                    currentSubtitle = lastUsedCurrentPlayingSubtitle;
                    updateTitle();
                }
                break;

            }
            case 802: {
                synchronized (player) {
                    // Saves the visible text before replacing it. Listener updates during the lock
                    // also land in these saved fields, so message 803 shows the newest text.
                    playerLockForPrerollVideo = true;
                    titleBeforePrerollVideoLock = currentTitle;
                    subtitleBeforePrerollVideoLock = currentSubtitle;

                    currentTitle =
                            player.getAppContext().getString(
                                    R.string.player_current_playing_load_preroll_text);
                    currentSubtitle = "";
                    updateTitle();
                }
                break;
            }
            case 803: {
                synchronized (player) {
                    // Clears the lock and shows the saved text. If 803 arrives without a prior
                    // 802, the saved fields may still be null, and setText then shows an empty
                    // string.
                    playerLockForPrerollVideo = false;
                    currentTitle = titleBeforePrerollVideoLock;
                    currentSubtitle = subtitleBeforePrerollVideoLock;
                    updateTitle();
                }
                break;
            }
            case 301: {
                // Messages 301 and 300 both hide the error dialog; 301 then starts title scrolling
                // and 300 stops it.
                player.getHandler().post(hideErrorRunnable);
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        titleTextView.startScrolling();
                    }
                });
                break;
            }
            case 300: {
                player.getHandler().post(hideErrorRunnable);
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        titleTextView.stopScrolling();
                    }
                });
                break;
            }
            default: {

            }

        }

    }

    /**
     * Shows at most one stream error dialog and shows none in car mode. Pressing OK posts
     * hideErrorRunnable, and any dismissal clears errorDialog so a later error can open a new
     * dialog.
     */
    private Runnable showErrorRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (this) {
                if (errorDialog == null) {

                    if (!AutoHelper
                            .isCarMode(((NewRadioPlayer) player).getActivity())) {

                        errorDialog =
                                new AlertDialog.Builder(((NewRadioPlayer) player)
                                        .getActivity())
                                        .setTitle(R.string.stream_error_title)
                                        .setMessage(R.string.stream_error_message)
                                        .setPositiveButton(R.string.ok_button,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        player.getHandler().post(
                                                                hideErrorRunnable);
                                                    }
                                                }).create();
                        errorDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        synchronized (NewRadioCurrentPlayingControl.this) {
                                            errorDialog = null;
                                        }
                                    }
                                });
                        errorDialog.show();
                    }
                } else {
                    LogFactory
                            .get()
                            .e(NewRadioCurrentPlayingControl.class,
                                    "Need to show Stream connection error, but looks like dialog already on screen");
                }
            }
        }
    };

    /**
     * Dismisses the open error dialog, if any, and clears the field. The dismiss listener also
     * clears it.
     */
    private Runnable hideErrorRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (this) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
        }
    };

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * Joins the non-empty parts with " - ". For example, ("A","B") gives "A - B", ("","B") gives
     * "B", ("A",null) gives "A", and both empty gives "".
     */
    public static String concatTitleAndSubtitle(String title, String subtitle) {
        String finalString = "";
        if (TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(subtitle)) {
                finalString = "";
            } else {
                finalString = subtitle;
            }
        } else {
            if (!StringUtils.isEmpty(subtitle)) {
                finalString = title + " - " + subtitle;
            } else {
                finalString = title;
            }
        }
        return finalString;
    }

    /**
     * Keeps the on-screen text and the notification text identical.
     */
    public void setText(String title, String subtitle) {
        String finalString = concatTitleAndSubtitle(title, subtitle);
        setTitle(finalString);
        NotificationPlayer.updateNotificationText(player.getAppContext(), finalString, null, 0);
    }

    @Override
    public String getName() {
        return "Current playing Text";
    }
}
