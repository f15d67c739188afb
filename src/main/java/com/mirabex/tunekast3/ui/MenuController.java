/*
 * Builds and drives the app's side menu: it picks a Controller implementation from the station
 * profile's menu type, tracks the menu's open/close state, and sends item clicks as local
 * broadcasts. setupView creates the image downloader and the Controller, falling back to
 * ControllerStub, then calls createMenu and filters the items by the user's login status.
 * Controllers report state changes back through setState, and they read the same NavigationControl
 * whose lists this class rewrites in place from the originalItems snapshot. setActivity and
 * setNavigationControl must run before setupView, because updateMenuInDependOfGigya dereferences
 * both activity and navigationControl.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.utils.CommonMainMenuBuilder;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.MenuWithDrawer;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

@SuppressWarnings("FieldCanBeLocal")
public class MenuController extends UiController {

    /**
     * Action of the local broadcast sent by sendClick; receivers read the item data from the
     * extras keyed by the constants below and the literal keys in sendClick.
     */
    public static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.WSOXFM.menuItemClicked";

    /**
     * Milliseconds used by checkAutoCloseTimer, so the threshold is ten seconds.
     */
    public static final long AUTO_CLOSE_DELAY = 10000L;

    public static final String EXTRA_SEARCH_TEXT = "com.mirabex.WSOXFM.EXTRA_SEARCH_TEXT";
    public static final String EXTRA_USE_NAME = "com.mirabex.WSOXFM.USE_NAME";

    public static final String EXTRAS_MENU_ITEM = "com.mirabex.WSOXFM.menuItemExtras";

    public static final String EXTRA_ANALYTIC_EVENT = "com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT";
 public static final String EXTRA_APP_REF_NAME = "com.mirabex.WSOXFM.EXTRA_APP_REF_NAME";

    /**
     * Integer identifiers for the menu's header, item list and footer; the three values are
     * consecutive.
     */
    public static class Controls {
        public static final int HEADER = 0x1B58;
        public static final int ITEMS = 0x1B59;
        public static final int FOOTER = 0x1B5A;
    }

    /**
     * Values held in state. openCloseMenu treats OPENING like OPEN and CLOSING like CLOSE, so
     * pressing during an animation reverses the current direction.
     */
    public static class MenuState {
        public static final int OPEN = 0;
        public static final int CLOSE = 1;
        public static final int OPENING = 2;
        public static final int CLOSING = 3;
    }

    /**
     * Starts as CLOSE, so the first openCloseMenu call opens the menu and the first closeMenu does
     * not re-show banners.
     */
    private int state = MenuState.CLOSE;
    @Inject
    private UiCalculations uiCalculations;
    private MainActivity activity;
    private View mainRoot;
    private Controller controller;
    private View menuView;
    private MenuImagesDownloader imagesDownloader;
    @Inject
    private DataManager dataManager;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    private TestingHelper testingHelper;
    private View verticalUiAniScrollView;
    private View vertialUiAndPlayerView;
    private NavigationControl navigationControl;

    /**
     * Unfiltered copy of the item lists that updateMenuInDependOfGigya restores or filters from;
     * each setNavigationControl call appends to these lists.
     */
    NavigationControl originalItems = new NavigationControl();

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public MainActivity getActivity() {
        return activity;
    }

    @Override
    public void setView(View view) {
        mainRoot = view;
    }

    @Override
    public View getView() {
        return mainRoot;
    }

    /**
     * The order matters: the downloader must exist before the builder uses it, and createMenu must
     * run before the item filtering so that reloadMenuItems acts on a built menu.
     */
    @Override
    public void setupView() {
        super.setupView();
        imagesDownloader = new MenuImagesDownloader(activity, this);
        controller = createMenuBuilder();
        // Covers menu types that createMenuBuilder does not map.
        if (controller == null)
            controller = new ControllerStub(this, activity);
        controller.createMenu();
        updateMenuInDependOfGigya();
    }

    /**
     * Maps the menu type to a builder: 0 is the old builder, 1 and 2 the common builder with true
     * or false, 3 and 4 the drawer with true or false, and 10 the stub. The method also assigns
     * the controller field. For any other type, for example 5, it returns whatever the field
     * already holds, which is null on the first setup.
     */
    @SuppressWarnings("UnusedAssignment")
    private Controller createMenuBuilder() {
        StationProfile profile = dataManager.getStationProfile();
        // without a station profile the drawer menu without content is used
        int menuType = profile != null ? profile.getMenuType() : 3;
        switch (menuType) {
            case 0:
                controller = new OldMenuBuilder(this, activity);
                break;
            case 1:
                controller = new CommonMainMenuBuilder(this, activity, true);
                break;
            case 2:
                controller = new CommonMainMenuBuilder(this, activity, false);
                break;
            case 4:
                controller = new MenuWithDrawer(this, activity, false);
                break;
            case 3:
                controller = new MenuWithDrawer(this, activity, true);
                break;
            case 10:
                controller = new ControllerStub(this, activity);
                break;
        }
        return controller;
    }

    public void setAsOpen() {
        controller.setMenuOpen();
    }

    public void setAsClose() {
        controller.setMenuClose();
    }

    /**
     * Forwards the swipe only when the controller handles swipes itself; ControllerStub reports
     * false, so the call is dropped there.
     */
    public void updateSwipe(float x) {
        if (controller.supportCustomSwipe())
            controller.updateSwipe(x);
    }

    public void completeSwipe(int state) {
        if (controller.supportCustomSwipe())
            controller.completeSwipe(state);
    }

    /**
     * Banners are re-shown only if the menu was open or opening, while controller.closeMenu always
     * runs, so closing an already closed menu leaves banners as they are.
     */
    public void closeMenu() {
        if (isOpenOrOpening()) {
            activity.showBanners();
        }
        controller.closeMenu();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Banners are hidden before the controller starts opening, whatever the current state is.
     */
    public void openMenu() {
        activity.hideBanners();
        controller.openMenu();
    }

    public void openCloseMenu() {
        switch (state) {
            case MenuState.CLOSE:
            case MenuState.CLOSING:
                openMenu();
                break;

            case MenuState.OPEN:
            case MenuState.OPENING:
                closeMenu();
                break;
        }
    }

    public boolean isOpen() {
        return state == MenuState.OPEN;
    }

    public boolean isOpenOrOpening() {
        return state == MenuState.OPEN || state == MenuState.OPENING;
    }

    public boolean isClose() {
        return state == MenuState.CLOSE;
    }

    public boolean isCloseOrClosing() {
        return state == MenuState.CLOSE || state == MenuState.CLOSING;
    }

    /**
     * Does nothing without an activity or item. The menu is closed before the broadcast is sent,
     * so it is already closing when receivers react to the click.
     */
    public void sendClick(MenuItem menuItem) {
        if (activity == null || menuItem == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_MENU_ITEM_CLICKED);
        intent.putExtra(EXTRAS_MENU_ITEM, menuItem.getName());
        intent.putExtra("nxt_scrn_url", menuItem.getNextScreenUrl());
        intent.putExtra("nxt_scrn_title", menuItem.getNextScreenTitle());
        intent.putExtra("src_url", menuItem.getSrcUrl());
        intent.putExtra("view_type", menuItem.getViewType());
        if (menuItem.getAppRefName() != null)
            intent.putExtra(EXTRA_APP_REF_NAME, menuItem.getAppRefName());
        // getEventName() must not return null here; the analytics extra is added only for
        // supported events.
        if (menuItem.getEventName().supported())
            intent.putExtra(EXTRA_ANALYTIC_EVENT, menuItem.getEventName().getAnalyticsEventName());

        closeMenu();

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * time is a wall-clock millisecond timestamp. For example, a time 3000 ms ago gives a delta of
     * 3000, which is below 10000, so the result is false; 12000 ms ago gives true. A future time
     * gives a negative delta and false.
     */
    public boolean checkAutoCloseTimer(long time) {
        long delta = Calendar.getInstance().getTimeInMillis() - time;
        return delta >= AUTO_CLOSE_DELAY;
    }

    public View getMenuView() {
        return menuView;
    }

    public Controller getController() {
        return controller;
    }

    public MenuImagesDownloader getImagesDownloader() {
        return imagesDownloader;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    public NavigationControl getNavigationControl() {
        return navigationControl;
    }

    /**
     * The lists of the given control become the unfiltered source through originalItems, while the
     * control itself is what later filtering mutates.
     */
    public void setNavigationControl(NavigationControl navigationControl) {
        this.navigationControl = navigationControl;
        originalItems.getMenuItems().addAll(navigationControl.getMenuItems());
        originalItems.getMenuItemsWithoutAd().addAll(navigationControl.getMenuItemsWithoutAd());
    }

    /**
     * Clears items and refills it from all, skipping types 27 and 28. items and all must be
     * different lists, or the clear would empty the source before the loop.
     */
    private void removeGigyaNotLoginMenuItems(ArrayList<MenuItem> items, ArrayList<MenuItem> all) {
        items.clear();
        for (MenuItem i : all) {
            int flag = MenuBroadcastReceiver.extractItemType(i.getName(), i.getAppRefName(), true, 0);
            // item types 27 and 28 are only shown to logged-in users
            if ( flag != 27 &&
                    flag != 28) {
                items.add(i);
            }
        }
    }

    /**
     * A status of 1 restores both lists in full from originalItems; any other status rebuilds them
     * without the login-only entries. Both lists are changed in place, so any controller holding
     * the same NavigationControl sees the result once reloadMenuItems redraws.
     */
    public void updateMenuInDependOfGigya() {
        if (activity.getGigiyHelper().getUserStatusWithoutOfSkipFlag() == 1) {
            navigationControl.getMenuItems().clear();
            navigationControl.getMenuItems().addAll(originalItems.getMenuItems());

            navigationControl.getMenuItemsWithoutAd().clear();
            navigationControl.getMenuItemsWithoutAd().addAll(originalItems.getMenuItemsWithoutAd());
        } else {
            removeGigyaNotLoginMenuItems(navigationControl.getMenuItems(), originalItems.getMenuItems());
            removeGigyaNotLoginMenuItems(navigationControl.getMenuItemsWithoutAd(), originalItems.getMenuItemsWithoutAd());
        }
        getController().reloadMenuItems();
    }

    /**
     * Returns the first item in getMenuItems (not the ad-free list) whose base position matches
     * case-insensitively. Returns null when the position is empty, no control is set, or nothing
     * matches.
     */
    public MenuItem getMenuItemWithPosition(String menuPosition) {
        if (!TextUtils.isEmpty(menuPosition) && navigationControl != null) {
            for (MenuItem menuItem : navigationControl.getMenuItems()) {
                if (menuPosition.equalsIgnoreCase(menuItem.getBaseMenuPosition())) {
                    return menuItem;
                }
            }
        }
        return null;
    }

    /**
     * The parameter shadows the field. It returns 3 when the press was consumed by closing an open
     * or opening menu, and 1 otherwise.
     */
    @Override
    public int handleBackPressed(Activity activity) {
        if (activity instanceof MainActivity && isOpenOrOpening()) {
            closeMenu();
            return 3;
        }
        return 1;
    }

    /**
     * Relies on setupView having run, since controller is null before that.
     */
    @Override
    public void finalize() {
        super.finalize();
        controller.clearMenu();
    }

    /**
     * Controller variant that also exposes the click listener to attach to menu item views.
     */
    public abstract static class ControllerWithOnClickListener extends Controller {

        public ControllerWithOnClickListener(MenuController menuController, Activity activity) {
            super(menuController, activity);
        }

        public abstract View.OnClickListener getOnMenuItemClickListener();
    }

    /**
     * Contract for menu implementations. They share the owning MenuController's NavigationControl
     * and must report open/close transitions through menuController.setState, because
     * MenuController's own state checks depend on it.
     */
    public abstract static class Controller {

        protected View container;
        protected MenuController menuController;
        protected Activity activity;

        public Controller(MenuController menuController, Activity activity) {
            this.menuController = menuController;
            this.activity = activity;
        }

        public NavigationControl getNavigationControl() {
            return menuController.getNavigationControl();
        }

        public abstract void fillFromNavigationControl(); //call after navigation control updated

        public abstract void openMenu();

        public abstract void closeMenu();

        public abstract void setMenuOpen();

        public abstract void setMenuClose();

        public abstract void createMenu();

        public abstract void clearMenu();

        public abstract void reloadMenuItems();

        public abstract boolean supportCustomSwipe();

        public abstract void updateSwipe(float x);

        public abstract void completeSwipe(int action);
    }

    /**
     * No-op controller that logs a warning on every call. Open and close jump straight to OPEN or
     * CLOSE with no OPENING or CLOSING step, and createMenu just delegates to
     * fillFromNavigationControl.
     */
    @SuppressWarnings("CanBeFinal")
    private static class ControllerStub extends Controller {

        public ControllerStub(MenuController menuController, Activity activity) {
            super(menuController, activity);
        }

        private void log() {
            LogFactory.get().w("This is stub!");
        }

        @Override
        public void fillFromNavigationControl() {
            log();
        }

        @Override
        public void openMenu() {
            log();
            menuController.setState(MenuController.MenuState.OPEN);
        }

        @Override
        public void closeMenu() {
            log();
            menuController.setState(MenuController.MenuState.CLOSE);
        }

        @Override
        public void setMenuOpen() {
            log();
            menuController.setState(MenuController.MenuState.OPEN);
        }

        @Override
        public void setMenuClose() {
            log();
            menuController.setState(MenuController.MenuState.CLOSE);
        }

        @Override
        public void createMenu() {
            log();
            fillFromNavigationControl();
        }

        @Override
        public void clearMenu() {
            log();
        }

        @Override
        public void reloadMenuItems() {
            log();
        }

        @Override
        public boolean supportCustomSwipe() {
            log();
            return false;
        }

        @Override
        public void updateSwipe(float x) {
            log();
        }

        @Override
        public void completeSwipe(int action) {
            log();
        }
    }

    @Override
    public int getCategory() {
        return 70;
    }
}
