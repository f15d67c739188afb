package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Public singleton which used to handle and manage all availible Controllers and global styles for body elements (colors, scales and ect.).
 * Also, he handle custom fonts for TextView-s.
 */
@Singleton
public class UiManager {
    /**
     * Held as the application context so this singleton never keeps an Activity alive.
     */
    private Context context;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private TestingHelper testingHelper;

    /**
     * Application styles keyed by style identificator.
     */
    private HashMap<Integer, Object> styles;

    /**
     * Category id to the controllers registered under it, in insertion order. One controller may
     * sit in several categories.
     */
    private HashMap<Integer, ArrayList<UiController>> playersByCategory;
    /**
     * Per-activity stacks of controllers asked first on Back. The last added is asked first.
     * Guarded by synchronized (this).
     */
    private HashMap<Activity, ArrayList<UiController>> backPressedStacks;

    private boolean tvMode;

    private HashMap<Integer, CustomFont> fonts;

    @Inject
    public UiManager(Context context) {
        this.context = context.getApplicationContext();

        playersByCategory = new HashMap<>();
        backPressedStacks = new HashMap<>();
        fonts = new HashMap<>();
        styles = new HashMap<>();
        // Fonts are loaded once here. Key 0 is the default and key 1 the bold variant used by
        // setDefaultFontForView.
        CustomFont.loadCustomFonts(fonts, context);
    }

    /**
     * Configure TextView with a custom font and scaled text size.
     *
     * @param calibratedTextView TextView that should be configurated.
     * @param originalTextSizeId Original text size dimension resource identificator.
     * @param fontClassId        Font class type identificator.
     */
    public void configureTextView(TextView calibratedTextView, int originalTextSizeId, int fontClassId) {
        // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX. Example: a 16px
        // dimension with scale 1.25 gives 20px.
        CustomFont font = getCustomFont(fontClassId);
        calibratedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(originalTextSizeId) * font.getScale());
        calibratedTextView.setTypeface(font.getTypeface(), font.getStyle());
    }

    /**
     * Get default font.
     *
     * @return Default font class.
     */
    public CustomFont getDefaultFont() {
        return fonts.get(0);
    }

    /**
     * Get default Typeface.
     *
     * @return Default Typeface class.
     */
    public Typeface getDefaultTypeface() {
        return getCustomFont(0).getTypeface();
    }

    /**
     * Get default Typeface scale.
     *
     * @return Default Typeface scale.
     */
    public float getDefaultScale() {
        return getCustomFont(0).getScale();
    }

    /**
     * Get CustomFont by type identificator.
     *
     * @param fontFlag Font type identificator.
     * @return Custom Font, or the default font if it doesn't exist.
     */
    public CustomFont getCustomFont(int fontFlag) {
        // A missing key falls back to key 0. Null is returned only when key 0 is not loaded
        // either.
        CustomFont customFont = fonts.get(fontFlag);
        if (customFont == null)
            customFont = fonts.get(0);
        return customFont;
    }

    /**
     * Check if current View need to be ignored.
     *
     * @param view The View whose tag should be checked.
     * @param key  The key identifying the tag.
     * @return true if current View should be ignored because of tag value.
     */
    private boolean checkNeedExclude(View view, int key) {
        // Only a Boolean true tag excludes the view. A missing tag, false or a tag of another type
        // leaves it included.
        Object excludeCustomFont = view.getTag(key);
        if (excludeCustomFont != null &&
                (excludeCustomFont instanceof Boolean &&
                        ((Boolean) excludeCustomFont)))
            return true;
        return false;
    }

    /**
     * Set custom font for TextView's in View. If View is ViewGroup - set custom font for all child View-s recursively.
     *
     * @param view View.
     */
    public void setDefaultFontForView(View view) {
        // An excluded ViewGroup skips its whole subtree.
        if (checkNeedExclude(view, R.id.ui_ignore_custom_font_tag))
            return;

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i)
                setDefaultFontForView(vg.getChildAt(i));
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;

            // Bold text gets font 1 and anything else, including a null typeface, gets font 0.
            Typeface tf = textView.getTypeface();
            CustomFont customFont = getCustomFont(tf == null || !tf.isBold() ? 0 : 1);

            // Multiplies the size the view already has. Running this twice on the same view
            // applies the scale twice.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * customFont.getScale());
            textView.setTypeface(customFont.getTypeface(), customFont.getStyle());

            // setLetterSpacing exists only from Lollipop on. Its value is in ems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 100 gives 0, 50 gives -0.025 em and 0 gives -0.05 em. Spacing never goes above 0
                // for values up to 100.
                textView.setLetterSpacing(-(0.05f - (customFont.getLettersSpacing() / 100.0f * 0.05f)));
            }
        } else if (view instanceof AutoScrollingTextView) {
            // Reached only for views that are not TextViews, because the TextView branch is tested
            // first.
            AutoScrollingTextView textView = (AutoScrollingTextView) view;

            Typeface tf = textView.getTypeface();
            CustomFont customFont = getCustomFont(tf != null && tf.isBold() ? 1 : 0);

            textView.setTextSize(textView.getTextSize() * customFont.getScale());

            textView.setTypeface(customFont.getTypeface(), customFont.getStyle());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.setLetterSpacing(-(0.05f - (customFont.getLettersSpacing() / 100.0f * 0.05f)));
            }

        }
    }

    public boolean isTvMode() {
        return tvMode;
    }

    /**
     * Set TV mode for UI like views, activities and etc.
     *
     * @param tvMode TV mode state.
     */
    public void setTvMode(boolean tvMode) {
        this.tvMode = tvMode;
    }

    /**
     * Add controller to "Back pressed Act" stack.
     */
    public void addControllerToBackPressedStack(Activity activity, UiController controller) {
        // Null arguments are ignored. Adding the same controller twice creates two entries.
        if (activity == null || controller == null)
            return;
        synchronized (this) {
            ArrayList<UiController> stack = backPressedStacks.get(activity);
            if (stack == null) {
                stack = new ArrayList<>();
                backPressedStacks.put(activity, stack);
            }
            stack.add(controller);
        }
    }

    /**
     * Remove controller from "Back pressed Act" stack.
     *
     * @return true if a stack exists for the activity.
     */
    public boolean removeControllerFromBackPressedStack(Activity activity, UiController controller) {
        if (activity == null || controller == null)
            return false;
        synchronized (this) {
            ArrayList<UiController> stack = backPressedStacks.get(activity);
            if (stack != null) {
                // Removes only the first matching entry. The result is true whenever a stack
                // exists, even if the controller was not in it.
                stack.remove(controller);
                return true;
            }
        }
        return false;
    }

    /**
     * Handle "back pressed Act".
     *
     * @param activity that used as reciver for Act handling.
     * @return true if Act operation is traversed and finished.
     */
    public boolean handleBackPressed(Activity activity) {
        // Holding the lock makes a controller's own add/remove calls during handling re-enter this
        // same lock.
        synchronized (this) {
            ArrayList<UiController> stack = backPressedStacks.get(activity);
            boolean handled = false;
            if (stack != null) {
                UiController controller;
                // Walks from the top of the stack down and stops at the first controller whose
                // result counts as handled. Controllers asking for removal are dropped as they are
                // passed.
                int index = stack.size() - 1;
                while (!handled && index >= 0 && stack.size() > 0) {
                    controller = stack.get(index);
                    int res = controller.handleBackPressed(activity);
                    handled = UiController.BackPressedResult.handled(res);

                    if (UiController.BackPressedResult.needRemove(res))
                        stack.remove(index--);
                    else
                        --index;
                }

            }
            return handled;
        }
    }

    /**
     * Get the first controller of the specified "category".
     *
     * @param category identificator of the controller category.
     */
    public UiController getPlayer(int category) {
        ArrayList<UiController> players = playersByCategory.get(category);
        // Returns the earliest registered controller of the category, or null if there is none.
        if (players != null && players.size() > 0)
            return players.get(0);
        else
            return null;
    }

    /**
     * Get controller list of the specified "category".
     *
     * @param category identificator of the controller category.
     */
    public ArrayList<UiController> getPlayers(int category) {
        // Returns null rather than an empty list for an unknown category or one emptied by
        // removePlayer.
        return playersByCategory.get(category);
    }

    /**
     * Get controller of a certain class "category".
     *
     * @param category identificator of the controller category.
     */
    public UiController playerOfClass(int category, Class clazz) {
        ArrayList<UiController> players = playersByCategory.get(category);
        if (players != null)
            for (UiController c : players)
                if (clazz.isInstance(c))
                    return c;
        return null;
    }

    /**
     * Add controller to "category".
     *
     * @param category   identificator of the controller category.
     * @param controller that being added to "category".
     */
    public void addPlayer(int category, UiController controller) {
        // No duplicate check: registering the same controller twice makes it receive each message
        // twice.
        ArrayList<UiController> players = playersByCategory.get(category);
        if (players == null)
            players = new ArrayList<>();
        players.add(controller);
        playersByCategory.put(category, players);
    }

    /**
     * Remove controller from "category".
     *
     * @param category   identificator of the controller category.
     * @param controller that being removed from "category".
     */
    public boolean removePlayer(int category, UiController controller) {
        ArrayList<UiController> lst = playersByCategory.get(category);
        if (lst != null) {
            boolean result = lst.remove(controller);
            // Empty categories are dropped so lookups see null instead of an empty list.
            if (lst.size() == 0)
                playersByCategory.remove(category);
            return result;
        }
        return false;
    }

    // region CreateUI

    /**
     * Create or reuse the radio NewRadioPlayer and prepare all need data for him.
     *
     * @param activity         Player owner.
     * @param handler          Player Handler for use messages.
     * @param currentController Current playing station manager at this moment.
     */
    public void createNewRadioPlayer(BaseActivity activity, HandlerWrapper handler, CurrentPlayingManager currentController) {
        final Integer category = 10;
        // An existing player is reused. It is finalized first so setup below starts from a clean
        // state.
        NewRadioPlayer player = (NewRadioPlayer) playerOfClass(10, NewRadioPlayer.class);
        if (player == null) {
            player = new NewRadioPlayer();
            // inject all dependencies
            RoboGuice.injectMembers(context, player);

            // TEST_BLOCK_START 6000
            player = testingHelper.prepareTestData(6000, player, category);

            addPlayer(10, player);
        } else
            player.finalize();

        player.setType(true);
        // The activity must be set before the station-type check below, which reads it through the
        // player.
        player.setActivity(activity);
        player.createView(null);
        // For station type 0 the current playing manager is started before it is handed to the
        // player.
        if (player.getActivity().getDataManager().getStationProfile().getStationType() == 0) {
            if (currentController != null)
                currentController.start();
        }

        player.setCurrentPlayingManager(currentController);
        player.setHandler(handler);


        player.setupView();
        // TEST_BLOCK_START 6002
        testingHelper.test(6002, player, category);

        player.initialize();
        // TEST_BLOCK_START 6003
        testingHelper.test(6003, player, category);


        // Runs after initialize, so the player's audio controller is in place.
        checkMuteVolume(player);
    }

    /**
     * Create or reuse the podcast app NewRadioPlayer and prepare all need data for him.
     *
     * @param activity         Player owner.
     * @param handler          Player Handler for use messages.
     * @param currentController Current playing station manager at this moment.
     */
    public void createPodcastAppPlayer(MainActivity activity, HandlerWrapper handler, SliderMaster slider, CurrentPlayingManager currentController) {
        final Integer category = 25;
        // Same flow as createNewRadioPlayer, with setType(false), a slider and no station-type
        // start.
        NewRadioPlayer player = (NewRadioPlayer) playerOfClass(25, NewRadioPlayer.class);
        if (player == null) {
            player = new NewRadioPlayer();
            // inject all dependencies
            RoboGuice.injectMembers(context, player);

            // TEST_BLOCK_START 6000
            player = testingHelper.prepareTestData(6000, player, category);

            addPlayer(25, player);
        } else
            player.finalize();

        player.setType(false);
        player.setActivity(activity);
        player.createView(null);

        player.setCurrentPlayingManager(currentController);
        player.setHandler(handler);
        player.setSlider(slider);


        player.setupView();
        // TEST_BLOCK_START 6002
        testingHelper.test(6002, player, category);

        player.initialize();
        // TEST_BLOCK_START 6003
        testingHelper.test(6003, player, category);

        checkMuteVolume(player);
    }

    /**
     * If the volume is muted, raise it to a quarter of the maximum volume.
     */
    private void checkMuteVolume(UiController controller) {
        if (controller.getAudioController().getVolume() == 0) {
            // Integer division: a max of 15 gives 3. A max below 4 gives 0, which leaves the
            // volume muted.
            int minVolume = controller.getAudioController().getMaxVolume() / 4;
            controller.getAudioController().setVolume(minVolume);
        }
    }

    /**
     * Returns new or already used notification panel.
     */
    public NotificationPlayer createNotificationPlayer(Context context) {
        // Looked up under category 20 only, but a new instance is registered in three categories,
        // so messages to any of them reach it.
        NotificationPlayer result = (NotificationPlayer) playerOfClass(20, NotificationPlayer.class);
        final Integer category = 110;

        if (result == null) {
            result = new NotificationPlayer();
            // inject all dependencies
            RoboGuice.injectMembers(context, result);

            // TEST_BLOCK_START 6000
            result = testingHelper.prepareTestData(6000, result, category);

            // A controller in several categories is also finalized once per category by
            // finalization and hears receiveAll once per category.
            addPlayer(10, result);
            addPlayer(25, result);
            addPlayer(20, result);
        } else
            result.finalize();

        // Only the application context is kept, so the notification never holds an Activity.
        result.setContext(context.getApplicationContext());
        result.setupView();
        // TEST_BLOCK_START 6002
        testingHelper.test(6002, result, category);

        result.initialize();
        // TEST_BLOCK_START 6003
        testingHelper.test(6003, result, category);

        return result;
    }

    /**
     * Create ui player and init components.
     *
     * @param activity  Owner of player (Podcast player = EpisodeActivity).
     * @param episode   Podcast data from DownloadItem (Playing Podcast).
     * @param isEpisode whether next/previous episode navigation is disabled.
     * @return PodcastPlayer.
     */
    public PodcastPlayer createPodcastPlayer(EpisodeActivity activity, DownloadItem episode, boolean isEpisode) {
        final Integer category = 20;
        // Registered under its own getCategory(). This lookup finds it only while that category is
        // 20.
        PodcastPlayer player = (PodcastPlayer) playerOfClass(20, PodcastPlayer.class);
        if (player == null) {
            player = new PodcastPlayer();
            // inject all dependencies
            RoboGuice.injectMembers(context, player);


            // TEST_BLOCK_START 6000
            player = testingHelper.prepareTestData(6000, player, category);

            addPlayer(player.getCategory(), player);
        } else
            player.finalize();

        // The activity's layout must contain this view before the player is created.
        View rootView = activity.findViewById(R.id.episode_player_relative_layout);

        // TEST_BLOCK_START 6001
        rootView = testingHelper.prepareTestData(6001, rootView, category);

        player.setHandler(activity.getHandlerWrapper());
        player.setView(rootView);
        player.setPodcast(episode);
        // All preroll settings come from the episode, so episode must not be null.
        player.setPrerollUrl(episode.getPodcastPreRollAudioUrl());
        player.setPreRollAudioVideoState(episode.getPodcastPreRollAudioVideoState());
        player.setPreRollVideoInterval(episode.getPodcastPreRollVideoPeriod());
        player.setPreRollVideoParameters(episode.getAdInterstitialData());
        player.setDisableNextPrevEpisodes(isEpisode);
        player.setEpisodeActivity(activity);

        player.setupView();
        // TEST_BLOCK_START 6002
        testingHelper.test(6002, player, category);
        player.initialize();
        // TEST_BLOCK_START 6003
        testingHelper.test(6003, player, category);

        return player;
    }

    /**
     * Initialize all need components for Main Menu UI controlles.
     */
    public MenuController createMainMenu(MainActivity activity, HandlerWrapper handler, NavigationControl control) {
        Integer category = 70;
        MenuController controller = (MenuController) playerOfClass(70, MenuController.class);
        if (controller == null) {
            controller = new MenuController();
            // inject all dependencies
            RoboGuice.injectMembers(context, controller);

            // TEST_BLOCK_START 6000
            controller = testingHelper.prepareTestData(6000, controller, category);

            addPlayer(controller.getCategory(), controller);
        } else
            controller.finalize();

        View rootView = activity.findViewById(R.id.mainRoot);

        // TEST_BLOCK_START 6001
        rootView = testingHelper.prepareTestData(6001, rootView, category);

        controller.setHandler(handler);
        controller.setView(rootView);
        controller.setNavigationControl(control);
        // Here initialize runs before setActivity and setupView, unlike the player factories
        // above.
        controller.initialize();
        // TEST_BLOCK_START 6003
        testingHelper.test(6003, controller, category);

        controller.setActivity(activity);
        controller.setupView();
        // TEST_BLOCK_START 6002
        testingHelper.test(6002, controller, category);

        return controller;
    }

    /**
     * Initialize all need components for SocialShare UI controlles.
     */
    public ShareController createShareMenu(Activity activity, HandlerWrapper handler, ViewGroup rootView, int type,
                                           String trackName, String logoUrl, String shareExtras, String title,
                                           String stationDescription, String episodeDescription, String podcastDescription) {
        // The controller is reused, but a fresh view is created and added to rootView on every
        // call.
        ShareController controller = (ShareController) playerOfClass(80, ShareController.class);
        if (controller == null) {
            controller = new ShareController();
            RoboGuice.injectMembers(context, controller);
            addPlayer(controller.getCategory(), controller);
        } else
            controller.finalize();

        View rv = controller.createView(rootView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width, wrap-content height, pinned to the bottom of the RelativeLayout parent.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        rv.setLayoutParams(params);

        controller.setView(rv);

        rootView.addView(rv);
        rootView.setVisibility(View.VISIBLE);

        controller.setHandler(handler);
        controller.setActivity(activity);
        // Null texts become empty strings so the controller never receives null.
        controller.setLogoUrl(StringUtils.nullAsEmpty(logoUrl));
        controller.setTrackName(StringUtils.nullAsEmpty(trackName));
        controller.setEpisodeName(StringUtils.nullAsEmpty(episodeDescription));
        controller.setPodcastName(StringUtils.nullAsEmpty(podcastDescription));
        controller.setStationName(StringUtils.nullAsEmpty(stationDescription));
        controller.setTitleOfShare(StringUtils.nullAsEmpty(title));
        controller.setType(type);
        controller.setUrlForBrowser(StringUtils.nullAsEmpty(shareExtras));

        controller.initialize();
        controller.setupView();

        // The menu slides in with the open_menu animation on each call.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.open_menu);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rv.startAnimation(anim);
        return controller;
    }


    /**
     * Remove Social share menu view and controller.
     */
    public boolean removeShareMenu() {
        // Returns false when no share controller is registered.
        ShareController shareController = (ShareController) playerOfClass(80, ShareController.class);
        if (shareController != null) {
            shareController.finalize();
            removePlayer(80, shareController);
            return true;
        }
        return false;
    }


    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }

    /**
     * Carries the category, action and bundle so a subclass's run() can act on a message later.
     */
    public static abstract class MessageRunnable implements Runnable {
        protected int category;
        protected int action;
        protected Bundle bundle;

        public MessageRunnable(int category, int action, Bundle bundle) {
            this.category = category;
            this.action = action;
            this.bundle = bundle;
        }
    }

    /**
     * Handle message for controller controller category.
     *
     * @param category Category flag for receiver.
     * @param action   What kind of message need to send.
     * @param bundle   Informational message content.
     */
    public void receiveMessage(final int category, final int action, final Bundle bundle) {
        // Only controllers of this category are notified, in registration order. An unknown
        // category does nothing.
        ArrayList<UiController> lst = playersByCategory.get(category);
        if (lst != null)
            for (final UiController controller : lst)
                controller.onMessage(category, action, bundle);
    }

    /**
     * Handle message for all controllers.
     *
     * @param category Category flag.
     * @param action   What kind of message need to send.
     * @param bundle   Informational message content.
     */
    public void receiveAll(final int category, final int action, final Bundle bundle) {
        // The category argument is passed through to every controller and is not used to filter.
        for (ArrayList<UiController> lst : playersByCategory.values())
            for (final UiController controller : lst)
                controller.onMessage(category, action, bundle);
    }
    // endregion

    /**
     * Destroy all available players and remove them.
     */
    public void finalization() {
        // Each controller is finalized, then every list and the map are emptied. New players are
        // created on the next factory call.
        for (ArrayList<UiController> lst : playersByCategory.values()) {
            for (UiController controller : lst)
                controller.finalize();
            lst.clear();
        }
        playersByCategory.clear();
    }

    /**
     * Finalize the podcast player and remove it from its category.
     */
    public void removePodcastPlayer(PodcastPlayer podcastPlayer) {
        if (podcastPlayer != null) {
            // Finalized before removal. A null player is ignored.
            podcastPlayer.finalize();
            removePlayer(20, podcastPlayer);
        }
    }

    public VerticalUiShareUiController createVerticalUiShareController(BaseAdActivity activity) {
        // Reused if present, otherwise created and registered under its getCategory(), which is
        // 90.
        VerticalUiShareUiController controller = (VerticalUiShareUiController) playerOfClass(90,
                VerticalUiShareUiController.class);
        if (controller == null) {
            controller = new VerticalUiShareUiController();
            RoboGuice.injectMembers(context, controller);
            addPlayer(controller.getCategory(), controller);
        } else {
            controller.finalize();
        }

        controller.setActivity(activity);
        controller.initialize();
        controller.setupView();

        return controller;
    }

    // region Styles data
    public synchronized int asColor(int flag, int defaultValue) {
        Object result = styles.get(flag);
        // A value stored with another type, such as a Float, yields the default.
        if (result != null && result instanceof Integer)
            return (int) result;
        else
            return defaultValue;
    }

    public synchronized int asColor(int flag) {
        Object result = styles.get(flag);
        // With no color stored, -16777216, which is 0xFF000000 (opaque black), is returned.
        if (result != null && result instanceof Integer)
            return (int) result;
        else
            return -16777216;
    }

    public synchronized float asScale(int flag) {
        Object result = styles.get(flag);
        // Only a Float value counts. A Double or Integer stored here returns 1f.
        if (result != null && result instanceof Float)
            return (float) result;
        else
            return 1f;
    }

    /**
     * Put style to application styles map.
     *
     * @param flag  Style identificator.
     * @param value Style value. May be any object type.
     */
    public synchronized void putStyle(int flag, Object value) {
        // Primitive ints box to Integer and floats to Float. That boxing is what asColor and
        // asScale test for.
        styles.put(flag, value);
    }

    public synchronized Object removeStyle(int flag) {
        return styles.remove(flag);
    }

    /**
     * Fill application styles map from current StationProfile values.
     *
     * @param sp StationProfile.
     */
    public void prepareStyles(StationProfile sp) {
        // Defaults used when sp is null: -1 is 0xFFFFFFFF (opaque white) and -16777216 is opaque
        // black.
        int menuBgColor = -1;
        int menuTextColor = -16777216;
        float menuLogoScale = 1f;

        int playerBgColor = -1;
        int playerTextColor = -1;
        int playerTextBackgroundColor = -16777216;

        if (sp != null) {
            menuBgColor = sp.getMenuBgColor();
            menuTextColor = sp.getMenuTextColor();
            menuLogoScale = sp.getMenuLogoScale();

            playerBgColor = sp.getPlayerBgColor();
            playerTextColor = sp.getPlayerTextColor();

            // An empty text-background color string makes the text background follow the player
            // background color.
            playerTextBackgroundColor = StringUtils.isEmpty(sp.getPlayerTextBackgroundColorString()) ? playerBgColor : sp.getPlayerTextBackgroundColor();
        }

        putStyle(Styles.MenuBackgroundColor, menuBgColor);
        putStyle(Styles.MenuTextColor, menuTextColor);
        // menuLogoScale is a float, so it is stored as a Float and read back by asScale.
        putStyle(Styles.MenuLogoImageScale, menuLogoScale);

        putStyle(Styles.NewPlayerBackground, playerBgColor);
        putStyle(Styles.PlayerCurrentPlayTextColor, playerTextColor);
        putStyle(Styles.PlayerCurrentPlayTextBackgroundColor, playerTextBackgroundColor);
    }

    /**
     * Application styles.
     */
    public static class Styles {
        /**
         * Style keys must stay distinct, as they share one map.
         */
        public static final int MenuBackgroundColor = 100;
        public static final int MenuTextColor = 101;
        public static final int MenuLogoImageScale = 1100;

        public static final int NewPlayerBackground = 2000;
        public static final int PlayerCurrentPlayTextColor = 2101;
        public static final int PlayerCurrentPlayTextBackgroundColor = 2102;

        public Styles() {
        }
    }
    // endregion
}
