/*
 * Shows the side menu by sliding the main content view sideways by the menu's width, and tracks
 * the controller's numeric state: 1 closed, 2 opening, 0 open, 3 closing. openMenu and closeMenu
 * run a translate animation whose listener settles the controller when it ends, while setMenuOpen
 * and setMenuClose jump straight to the final margins. updateSwipe moves the content with the
 * finger, clamped to the menu width, and completeSwipe finishes the gesture by animating to
 * whichever end its threshold picks. createMenu must run first, as it binds the views the other
 * methods touch.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.controls.MenuFooterControl;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;
import com.mirabex.tunekast3.utils.animation.EmptyAnimationAdapter;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

public class OldMenuBuilder extends MenuController.ControllerWithOnClickListener {
    private View vertialUiAndPlayerView;
    private ViewGroup menuView;
    private View verticalUiAniScrollView;
    private MenuImagesDownloader imagesDownloader;
    /**
     * Ends the closing animations (closeMenu and the short branch of completeSwipe) by reporting
     * the menu closed through setAsClose.
     */
    private EmptyAnimationAdapter showAnimationListener = new EmptyAnimationAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            menuController.setAsClose();
        }
    };
    /**
     * Counterpart for the opening animations, ending in setAsOpen.
     */
    private EmptyAnimationAdapter hideAnimationListener = new EmptyAnimationAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            menuController.setAsOpen();
        }
    };
    private View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MenuImagesDownloader.MenuDownloadImageHelper helper = (MenuImagesDownloader.MenuDownloadImageHelper) view.getTag();
            if (helper != null) {
                menuController.sendClick(helper.item);
            }
        }
    };

    public OldMenuBuilder(MenuController menu, Activity activity) {
        super(menu, activity);
    }

    @Override
    public void createMenu() {
        this.menuView = (ViewGroup) activity.findViewById(R.id.main_menu);
        this.vertialUiAndPlayerView = activity.findViewById(R.id.mainLayout);
        menuController.getUiCalculations().setup(R.id.main_menu, menuView);
        this.verticalUiAniScrollView = activity.findViewById(R.id.vertical_anti_scroll);
        menuController.getUiCalculations().setup(R.id.vertical_anti_scroll, verticalUiAniScrollView);
        // The overlay, made visible by setMenuOpen, turns a tap outside the menu into closeMenu.
        verticalUiAniScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });
        fillFromNavigationControl();

        menuController.getUiManager().addControllerToBackPressedStack(activity, menuController);
        menuController.setAsClose();
    }

    @Override
    public void fillFromNavigationControl() {
        // Besides head 7000 and items 7001, this builder also registers a footer control under
        // 7002.
        MenuHeadControl head = new MenuHeadControl(menuController, 7000);
        head.initialize();
        head.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(head.getId(), head);
        MenuFooterControl footerControl = new MenuFooterControl(menuController, 7002);
        footerControl.initialize();
        footerControl.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(footerControl.getId(), footerControl);
        MenuItemsControl itemsControl = new MenuItemsControl(menuController, 7001);
        itemsControl.initialize();
        itemsControl.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(itemsControl.getId(), itemsControl);
    }

    @Override
    public void setMenuClose() {
        vertialUiAndPlayerView.clearAnimation();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        menuController.setState(1);
        vertialUiAndPlayerView.setLayoutParams(lp);
        vertialUiAndPlayerView.invalidate();
        verticalUiAniScrollView.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);
    }

    @Override
    public void setMenuOpen() {
        vertialUiAndPlayerView.clearAnimation();
        int Width = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
        // A negative left and equal positive right margin shift the content left by the menu width
        // without changing its width; e.g. a 300 px menu gives margins -300 and 300.
        lp.leftMargin = -Width;
        lp.rightMargin = Width;
        menuController.setState(0);
        menuView.setVisibility(View.VISIBLE);
        verticalUiAniScrollView.setVisibility(View.VISIBLE);
        vertialUiAndPlayerView.setLayoutParams(lp);
        vertialUiAndPlayerView.invalidate();
    }

    @Override
    public void reloadMenuItems() {
        MenuItemsControl menuItemscontrol = (MenuItemsControl) menuController.getControls().get(7001);
        menuItemscontrol.reload();
    }

    @Override
    public void clearMenu() {
        menuController.getUiManager().removeControllerFromBackPressedStack(activity, menuController);
    }

    @Override
    public void openMenu() {
        // A close still in progress (state 3) is settled through setAsClose first; the state is
        // read again below, so the open starts only if it is then 1.
        if (menuController.getState() == 3) {
            menuController.setAsClose();
        }

        if (menuController.getState() == 1) {

            menuController.setState(2);

            // The overlay stays hidden during the slide; the animation's end listener calls
            // setAsOpen to finish.
            verticalUiAniScrollView.setVisibility(View.GONE);
            vertialUiAndPlayerView.clearAnimation();
            float Width = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
            // Full width at percent 1.0, so the content moves left by the menu width over 500 ms.
            vertialUiAndPlayerView.startAnimation(this.createAnimation(-Width, 1.0f, hideAnimationListener));

        }
    }

    @Override
    public void closeMenu() {
        // An opening in progress is cut short by clearing its animation and applying setAsOpen;
        // the state is then checked again below.
        if (menuController.getState() == 2) {
            vertialUiAndPlayerView.clearAnimation();
            menuController.setAsOpen();
        }

        if (menuController.getState() == 0) {
            menuController.setState(3);
            verticalUiAniScrollView.setVisibility(View.GONE);
            vertialUiAndPlayerView.clearAnimation();
            float width = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);

            // A positive width slides the content right by the menu width over 500 ms, undoing the
            // open offset.
            vertialUiAndPlayerView.startAnimation(this.createAnimation(width, 1.0f, showAnimationListener));

        }
    }

    private TranslateAnimation createAnimation(float move, float percent, Animation.AnimationListener listener) {
        // Only the x end point scales with percent, and the duration is percent times 500 ms; e.g.
        // move -400 with percent 0.25 gives a 100 px shift left over 125 ms.
        TranslateAnimation animation = new TranslateAnimation(0, move * percent, 0, 0);
        animation.setDuration((int) (percent * 500f));
        animation.setAnimationListener(listener);
        return animation;
    }

    @Override
    public View.OnClickListener getOnMenuItemClickListener() {
        return onMenuItemClickListener;
    }

    @Override
    public void updateSwipe(float aMoves) {
        float Width = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();

        // A positive aMoves pulls the content further left, toward open; e.g. margin -100 and
        // aMoves 50 give -150 with a 400 px menu.
        float newMargin = lp.leftMargin - aMoves;

        // Keep the content offset between fully open (-Width) and closed (0)
        if (newMargin < -Width) {
            newMargin = -Width;
        } else if (newMargin > 0) {
            newMargin = 0;
        }

        verticalUiAniScrollView.setVisibility(View.GONE);
        menuView.setVisibility(View.VISIBLE);

        lp.leftMargin = (int) newMargin;
        // The right margin mirrors the left one so the content shifts instead of stretching.
        lp.rightMargin = -lp.leftMargin;
        vertialUiAndPlayerView.setLayoutParams(lp);
        vertialUiAndPlayerView.invalidate();
    }

    @Override
    public void completeSwipe(int directionMove) {
        verticalUiAniScrollView.setVisibility(View.GONE);
        menuView.setVisibility(View.VISIBLE);
        float Width = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
        // Threshold, as a fraction of menu width, that the content offset must exceed to finish
        // opening: 0.5 with no direction, 0.7 for a positive directionMove and 0.3 for a negative
        // one.
        float minMove = .5f;
        if (directionMove > 0) {
            minMove = 0.7f;
        } else if (directionMove < 0) {
            minMove = 0.3f;
        }

        minMove *= Width;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
        // Fraction already open; e.g. width 400 and left margin -300 give 0.75.
        float percent = Math.abs(lp.leftMargin / Width);
        if (Math.abs(lp.leftMargin) > minMove) {
            this.vertialUiAndPlayerView.clearAnimation();
            // With minMove 280 (positive direction) the -300 offset exceeds it, so the content
            // travels the remaining -400 × 0.25 = -100 px over 125 ms and ends with setAsOpen.
            this.vertialUiAndPlayerView.startAnimation(createAnimation(-Width, 1 - percent, hideAnimationListener));
        } else {
            this.vertialUiAndPlayerView.clearAnimation();
            // Otherwise it slides back right by width × percent, e.g. 100 px over 125 ms from a
            // -100 offset at width 400, ending with setAsClose.
            this.vertialUiAndPlayerView.startAnimation(createAnimation(Width, percent, showAnimationListener));
        }

    }

    @Override
    public boolean supportCustomSwipe() {
        return true;
    }

    public static class ImageDownloadHelper
            extends MenuImagesDownloader.MenuDownloadImageHelper {

        public ImageDownloadHelper(MenuItem item, int version, Object imageView) {
            super(item, version, imageView);
        }

        @Override
        public void setDrawableToView(Drawable drawable) {
            // Assumes the helper was built with an ImageView; any other object fails the cast.
            ImageView imageView1 = (ImageView) this.imageView;
            imageView1.setImageDrawable(drawable);
        }

    }
}
