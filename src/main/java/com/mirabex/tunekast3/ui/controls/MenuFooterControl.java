/*
 * Builds the menu footer from up to three menu items, looked up by positions "1", "2" and "3",
 * with one image button per position. For each item found, it shows the button, attaches the
 * controller's shared item-click listener, tags the button with an image helper and sets the icon
 * from the images downloader, queueing a download when no drawable is cached. Positions without an
 * item hide their button, and the whole footer is hidden when none of the three exists. Sizing is
 * applied through UiCalculations after all three buttons are configured.
 */
package com.mirabex.tunekast3.ui.controls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class MenuFooterControl extends MenuControl {

    private ViewGroup layout;

    private ImageView button1;
    private ImageView button2;
    private ImageView button3;

    public MenuFooterControl(UiController player, int uiId) {
        super(player, uiId);
    }

    @Override
    public void setupView(UiCalculations calculations, View root) {
        super.setupView(calculations, root);

        layout = (ViewGroup)root.findViewById(R.id.menu_footer);
        button1 = (ImageView)root.findViewById(R.id.menu_under_button_1);
        button2 = (ImageView)root.findViewById(R.id.menu_under_button_2);
        button3 = (ImageView)root.findViewById(R.id.menu_under_button_3);

        boolean visible = false;
        // The player must be a MenuController, and its controller must be a
        // ControllerWithOnClickListener; otherwise the casts throw ClassCastException.
        MenuController menu = (MenuController) player;
        MenuImagesDownloader imageDownloader = menu.getImagesDownloader();

        MenuItem menuItem = menu.getMenuItemWithPosition("1");
        if (menuItem != null){
            button1.setVisibility(View.VISIBLE);
            // All three buttons and every list row in MenuItemsAdapter share this one listener.
            // Each of those views carries an ImageDownloadHelper tag that holds its menu item.
            button1.setOnClickListener(((MenuController.ControllerWithOnClickListener)menu.getController()).getOnMenuItemClickListener());

            // A fresh counter from the downloader is stored in the helper and passed with the
            // request, which ties that request to this binding of the button.
            int counter = imageDownloader.getNextCounter();
            OldMenuBuilder.ImageDownloadHelper imageHelper = new OldMenuBuilder.ImageDownloadHelper(menuItem, counter, button1);
            button1.setTag(imageHelper);

            Drawable drawable = imageDownloader.getByName(menuItem.getName());
            // On a cache miss, the default drawable is stored under the item's name before the
            // download request is queued, and the button shows that default for now. On a hit, the
            // cached drawable is used directly.
            if (drawable == null){
                imageDownloader.putDrawable(menuItem.getName(), imageDownloader.getDefaultDrawable());
                imageDownloader.addRequest(imageHelper, menuItem, counter);
                button1.setImageDrawable(imageDownloader.getDefaultDrawable());
            } else {
                button1.setImageDrawable(drawable);
            }

            visible = true;
        } else {
            // Clearing the listener means a hidden button holds no click handler for a position
            // that has no item.
            button1.setOnClickListener(null);
            button1.setVisibility(View.GONE);
        }

        menuItem = menu.getMenuItemWithPosition("2");
        if (menuItem != null){
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(((MenuController.ControllerWithOnClickListener)menu.getController()).getOnMenuItemClickListener());

            int counter = imageDownloader.getNextCounter();
            OldMenuBuilder.ImageDownloadHelper imageHelper = new OldMenuBuilder.ImageDownloadHelper(menuItem, counter, button2);
            button2.setTag(imageHelper);

            Drawable drawable = imageDownloader.getByName(menuItem.getName());
            if (drawable == null){
                imageDownloader.putDrawable(menuItem.getName(), imageDownloader.getDefaultDrawable());
                imageDownloader.addRequest(imageHelper, menuItem, counter);
                button2.setImageDrawable(imageDownloader.getDefaultDrawable());
            } else {
                button2.setImageDrawable(drawable);
            }

            visible = true;
        } else {
            button2.setOnClickListener(null);
            button2.setVisibility(View.GONE);
        }

        menuItem = menu.getMenuItemWithPosition("3");
        if (menuItem != null){
            button3.setVisibility(View.VISIBLE);
            button3.setOnClickListener(((MenuController.ControllerWithOnClickListener)menu.getController()).getOnMenuItemClickListener());

            int counter = imageDownloader.getNextCounter();
            OldMenuBuilder.ImageDownloadHelper imageHelper = new OldMenuBuilder.ImageDownloadHelper(menuItem, counter, button3);
            button3.setTag(imageHelper);

            Drawable drawable = imageDownloader.getByName(menuItem.getName());
            if (drawable == null){
                imageDownloader.putDrawable(menuItem.getName(), imageDownloader.getDefaultDrawable());
                imageDownloader.addRequest(imageHelper, menuItem, counter);
                button3.setImageDrawable(imageDownloader.getDefaultDrawable());
            } else {
                button3.setImageDrawable(drawable);
            }

            visible = true;
        } else {
            button3.setOnClickListener(null);
            button3.setVisibility(View.GONE);
        }

        // All three buttons are registered under one shared id, so they get the same sizing; the
        // footer layout has its own id.
        calculations.setup(R.id.menu_footer,             layout);
        calculations.setup(R.id.ui_menu_footer_button,   button1);
        calculations.setup(R.id.ui_menu_footer_button,   button2);
        calculations.setup(R.id.ui_menu_footer_button,   button3);

        // visible is true when at least one of positions 1 to 3 had an item. With none, the empty
        // footer is removed from layout.
        if (!visible) layout.setVisibility(View.GONE);
        else layout.setVisibility(View.VISIBLE);
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        // Returns the views this control owns, keyed by fixed names: the footer layout, and the
        // three buttons as sub_1 to sub_3 in position order.
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("sub_1", button1);
        views.put("sub_2", button2);
        views.put("sub_3", button3);
        return views;
    }

    @Override
    public String getName() {
        return "Menu footer";
    }
}
