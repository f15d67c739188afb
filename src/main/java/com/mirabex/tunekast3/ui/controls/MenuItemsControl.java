/*
 * Shows the menu's navigation items in a ListView. setupView filters the navigation control's
 * items into a list that backs a MenuItemsAdapter. reload refills that same list and notifies the
 * adapter, so reload works only after setupView has run. The adapter recycles row views through a
 * LocalView holder; on each bind it sets the upper-cased label and takes the icon from the menu's
 * images downloader, showing a default while a download is queued.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuItemsControl extends MenuControl {

    private ViewGroup layout;

    private ListView list;
    private MenuItemsAdapter adapter;
    private ArrayList<MenuItem> items;

    public MenuItemsControl(UiController player, int uiId) {
        super(player, uiId);
    }

    @Override
    public void setupView(UiCalculations calculations, View root) {
        super.setupView(calculations, root);

        layout = (ViewGroup)root.findViewById(R.id.menu_elements);
        list = (ListView)root.findViewById(R.id.menu_items_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem oneItem = adapter.getItem(position);
                ((MenuController)player).sendClick(oneItem);
            }
        });

        int color = asMenu().getUiManager().asColor(100);
        layout.setBackgroundColor(color);

        // An item is kept if it is not an ad and either resolves to a type through
        // MenuBroadcastReceiver.extractItemType or has the view type "web" in any letter case.
        // Every other non-ad item is logged and skipped, and ads are dropped without a log. reload
        // applies the same rules.
        ArrayList<MenuItem> menuItems = asMenu().getNavigationControl().getMenuItems();
        items = new ArrayList<MenuItem>(menuItems.size());
        for(MenuItem item : menuItems) {
            if(!item.isAd()) {
                boolean isFinded = false;
                if (MenuBroadcastReceiver.extractItemType(null,
                        item.getAppRefName(), false) != null) {
                    items.add(item);
                    isFinded = true;
                } else if (!TextUtils.isEmpty(item.getViewType())
                        && "web".equalsIgnoreCase(item.getViewType())) {
                    items.add(item);
                    isFinded = true;
                }
                if (!isFinded) {
                    LogFactory.get().w("Fail to add menu item, unknown type and not web, item : "
                            + item.toSimpleString());
                }
            }

        }

        // ArrayAdapter uses the given list as its data, so the adapter reads items directly;
        // changes to items show up after notifyDataSetChanged.
        adapter = new MenuItemsAdapter(root.getContext(), items, asMenu());
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("list", list);
        return views;
    }

    /**
     * Rebuilds items in place instead of creating a new list, because the adapter holds a
     * reference to this list. An empty source leaves the list empty.
     */
    public void reload() {

        items.clear();
        ArrayList<MenuItem> menuItems = asMenu().getNavigationControl().getMenuItems();

        for(MenuItem item : menuItems) {
            if(!item.isAd()) {

                boolean isFinded = false;
                if (MenuBroadcastReceiver.extractItemType(null,
                        item.getAppRefName(), false) != null) {
                    items.add(item);
                    isFinded = true;
                } else if (!TextUtils.isEmpty(item.getViewType())
                            && "web".equalsIgnoreCase(item.getViewType())) {
                    items.add(item);
                    isFinded = true;
                }
                if (!isFinded) {
                    LogFactory.get().w("Fail to add menu item, unknown type and not web, item : "
                            + item.toSimpleString());
                }
            }

        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public String getName() {
        return "Menu Items";
    }

    /**
     * Binds MenuItem rows from the filtered list. Each row view carries a LocalView holder as its
     * tag, so a recycled view skips inflation and view lookups.
     */
    private static class MenuItemsAdapter extends ArrayAdapter<MenuItem> {

        private LayoutInflater inflater;
        private MenuController menu;

        public MenuItemsAdapter(Context context, List<MenuItem> items, MenuController menu) {
            super(context, R.layout.menu_item, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.menu = menu;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            MenuItem item = getItem(position);
            LocalView holder;

            // A null convertView means a new row: inflate it, apply the default font, look up its
            // child views once and store them in a holder.
            if (v == null) {
                v = inflater.inflate(R.layout.menu_item, null);
                menu.getUiManager().setDefaultFontForView(v);

                holder = new LocalView(null, 0, null);
                holder.layout = (ViewGroup) v.findViewById(R.id.menu_item_layout);
                holder.imageView = v.findViewById(R.id.menu_item_image);
                holder.text = (TextView) v.findViewById(R.id.menu_item_label);

                v.setTag(holder);

                // Inflating without a parent leaves the row with no layout params, so full-width,
                // content-height ListView params are set here.
                v.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

                UiCalculations calculations = menu.getUiCalculations();

                calculations.setup(R.id.ui_menu_item, holder.layout);
                calculations.setup(R.id.ui_menu_item_image, (ImageView) holder.imageView);

                holder.layout.setOnClickListener(((MenuController.ControllerWithOnClickListener)menu.getController()).getOnMenuItemClickListener());
                // The holder is also the layout's tag, which gives the shared click listener an
                // ImageDownloadHelper holding the row's current item, as with the footer buttons.
                holder.layout.setTag(holder);

                holder.layout.setBackgroundColor(menu.getUiManager().asColor(100));
            } else {
                holder = (LocalView) v.getTag();
            }

            setParameters(holder, item);

            return v;
        }

        private void setParameters(LocalView holder, MenuItem item) {
            MenuImagesDownloader imagesDownloader = menu.getImagesDownloader();
            // Each bind takes a new counter, so a recycled holder's version changes every time it
            // is rebound and matches only the latest request queued for it.
            int currentCounter = imagesDownloader.getNextCounter();

            //set the correct params version
            holder.item = item;
            holder.version = currentCounter;
            // A null or empty name gives a blank label; otherwise the name is upper-cased, so
            // "Podcasts" becomes "PODCASTS".
            if (TextUtils.isEmpty(item.getName())) {
                holder.text.setText("");
            } else {
                holder.text.setText(item.getName().toUpperCase());
            }

            Drawable drawable = imagesDownloader.getByName(item.getName());
            // On a miss, the default drawable is stored under the name and a request is queued
            // with the holder and counter, while the row shows the default. On a hit, the cached
            // drawable is set.
            if (drawable == null){
                imagesDownloader.putDrawable(item.getName(), imagesDownloader.getDefaultDrawable());
                imagesDownloader.addRequest(holder, item, currentCounter);

                holder.setDrawableToView(imagesDownloader.getDefaultDrawable());
            } else {
                holder.setDrawableToView(drawable);
            }
        }

        /**
         * Row holder that extends ImageDownloadHelper, so it can be passed as the target of a
         * download request; imageView and setDrawableToView come from the superclass. It starts
         * with no item, version 0 and no tag, and getView and setParameters fill it in.
         */
        private static class LocalView extends OldMenuBuilder.ImageDownloadHelper {

            public LocalView(MenuItem item, int version, Object tag) {
                super(item, version, tag);
            }

            public ViewGroup layout;
            public TextView  text;
        }
    }

}
