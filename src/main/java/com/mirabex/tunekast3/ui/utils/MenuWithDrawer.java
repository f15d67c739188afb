/*
 * Builds the side menu inside a DrawerLayout, docking it at the start or end edge, and maps drawer
 * events onto the menu controller's numeric state. openMenu and closeMenu set the in-between
 * states 2 and 3 and animate the drawer; the drawer listener later sets 0 once open and 1 once
 * closed. createMenu must run first, since it stores the layout and menu view the other methods
 * use and registers the controls that reloadMenuItems looks up.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;

public class MenuWithDrawer extends MenuController.ControllerWithOnClickListener {

    private DrawerLayout layout;
    private ViewGroup menuView;
    private boolean isFromLeft;
    private MenuImagesDownloader imagesDownloader;

    private View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view's tag must hold a MenuDownloadImageHelper; a null tag is ignored,
            // while a tag of another type would fail the cast.
            MenuImagesDownloader.MenuDownloadImageHelper helper = (MenuImagesDownloader.MenuDownloadImageHelper) view.getTag();
            if (helper != null) {
                menuController.sendClick(helper.item);
            }
        }
    };

    public MenuWithDrawer(MenuController menuController,
                          Activity activity,
                          boolean isFromLeft) {
        super(menuController, activity);
        this.isFromLeft = isFromLeft;
    }

    @Override
    public void createMenu() {
        View rl = activity.findViewById(R.id.menuFrame);
        // The menu frame's params are cast to DrawerLayout.LayoutParams, so it must sit directly
        // in the DrawerLayout; the gravity chosen here picks the edge the drawer slides from.
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rl.getLayoutParams();

        if (isFromLeft) {
            params.gravity = Gravity.START;
        } else {
            params.gravity = Gravity.END;
        }

        layout = (DrawerLayout) activity.findViewById(R.id.mainRoot);
        int color = this.menuController.getUiManager().asColor(100);
        layout.addDrawerListener(getDrawerListener());
        activity.findViewById(R.id.main_menu).setBackgroundDrawable(new ColorDrawable(color));
        menuController.getUiManager().addControllerToBackPressedStack(activity, menuController);
        menuController.setAsClose();


        this.menuView = (ViewGroup) activity.findViewById(R.id.main_menu);
        menuController.getUiCalculations().setup(R.id.main_menu, menuView);


        // The cast assumes main_menu's parent is a RelativeLayout; for the right-hand drawer the
        // menu is aligned to that parent's right edge.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuView.getLayoutParams();

        if (!isFromLeft) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }


        fillFromNavigationControl();

        menuController.getUiManager().addControllerToBackPressedStack(activity, menuController);
        menuController.setAsClose();
    }

    @Override
    public void fillFromNavigationControl() {
        // Head and item controls are stored under the fixed ids 7000 and 7001 in the controller's
        // control map.
        MenuHeadControl head = new MenuHeadControl(menuController, 7000);
        head.initialize();
        head.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(head.getId(), head);

        View foolterView = menuView.findViewById(R.id.menu_footer);
        // No footer control is created in this builder, so the footer view from the layout is
        // hidden instead.
        foolterView.setVisibility(View.GONE);

        MenuItemsControl itemsControl = new MenuItemsControl(menuController, 7001);
        itemsControl.initialize();
        itemsControl.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(itemsControl.getId(), itemsControl);
    }


    @Override
    public boolean supportCustomSwipe() {
        // Swipe tracking is not done here, so updateSwipe and completeSwipe below stay empty.
        return false;
    }

    @Override
    public void updateSwipe(float aMoves) {
    }

    @Override
    public void completeSwipe(int directionMove) {
    }

    @Override
    public void reloadMenuItems() {
        // The cast and reload need fillFromNavigationControl to have stored the items control
        // under 7001 first.
        MenuItemsControl menuItemscontrol = (MenuItemsControl) menuController.getControls().get(7001);
        menuItemscontrol.reload();
    }

    private DrawerLayout.DrawerListener getDrawerListener() {
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // State 0 marks the drawer fully open, replacing the opening state 2 set by
                // openMenu.
                menuController.setState(0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // After the controller's closeMenu runs, the state becomes 1, the fully closed
                // value, replacing the 3 set by closeMenu below.
                menuController.closeMenu();
                menuController.setState(1);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
    }

    @Override
    public View.OnClickListener getOnMenuItemClickListener() {
        return onMenuItemClickListener;
    }

    @Override
    public void clearMenu() {
        menuController.getUiManager().removeControllerFromBackPressedStack(activity, menuController);
    }

    @Override
    public void openMenu() {
        // State 2 means opening; it stays until the drawer listener reports the drawer open.
        menuController.setState(2);

        if (isFromLeft) {
            layout.openDrawer(GravityCompat.START);
        } else {
            layout.openDrawer(GravityCompat.END);
        }
    }

    @Override
    public void closeMenu() {
        // State 3 means closing until onDrawerClosed sets 1.
        menuController.setState(3);
        if (isFromLeft) {
            layout.closeDrawer(GravityCompat.START);
        } else {
            layout.closeDrawer(GravityCompat.END);
        }
    }

    @Override
    public void setMenuOpen() {
        if (isFromLeft) {
            // The false argument snaps the drawer open with no animation; no state is set here.
            layout.openDrawer(GravityCompat.START, false);
        } else {
            layout.openDrawer(GravityCompat.END, false);
        }
    }

    @Override
    public void setMenuClose() {
        if (isFromLeft) {
            // Same immediate move, toward closed, again without touching the state.
            layout.closeDrawer(GravityCompat.START, false);
        } else {
            layout.closeDrawer(GravityCompat.END, false);
        }
    }
}
