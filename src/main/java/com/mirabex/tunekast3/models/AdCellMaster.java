/*
 * Holds a list of ad cells plus layout strings and the raw JSON they came from, acting as a polled
 * model whose equality decides whether the UI must be redrawn. Loaders store the JSON, add items
 * and flag load completion. Comparing an old and a new instance gives false, meaning changed, when
 * the item lists differ or when either side has needRefresh set. Only the item list takes part in
 * equality; the layout strings and the JSON are ignored.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class AdCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {
    private static final long serialVersionUID = 6459188614514132984L;
    private String jsonData;
    private ArrayList<AdCellItem> items = new ArrayList<>();
    private boolean isLoadComplete;
    private String layoutMoreDest;
    private String layoutMoreUrl;
    private String titleLayout;
    /**
     * Forces equals to report a difference, and stays set until cleared through setNeedRefresh.
     */
    private boolean needRefresh = false;

    @Override
    public String getJsonData(Context context) {
        // Returns the stored string as-is; the context is not used here.
        return jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public ArrayList<AdCellItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AdCellItem> items) {
        this.items = items;
    }

    public int size() {
        // Yields 0 when the list has been replaced by null.
        return items != null ? items.size() : -0;
    }

    public AdCellItem getItem(int index) {
        if (items != null) {
            // Out-of-range indexes return null rather than throwing; for example, index 3 on a
            // 3-item list gives null.
            if ((index < 0) || (index >= items.size())) {
                return null;
            }
            return items.get(index);
        }
        return null;
    }

    public void addItem(AdCellItem cell) {
        // Unlike size and getItem, there is no null check here, so calling this after
        // setItems(null) throws NullPointerException.
        items.add(cell);
    }

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    public String getLayoutMoreDest() {
        return layoutMoreDest;
    }

    public void setLayoutMoreDest(String layoutMoreDest) {
        this.layoutMoreDest = layoutMoreDest;
    }

    public String getLayoutMoreUrl() {
        return layoutMoreUrl;
    }

    public void setLayoutMoreUrl(String layoutMoreUrl) {
        this.layoutMoreUrl = layoutMoreUrl;
    }

    public String getTitleLayout() {
        return titleLayout;
    }

    public void setTitleLayout(String titleLayout) {
        this.titleLayout = titleLayout;
    }

    @Override
    public void setNeedRefresh(boolean val) {
        this.needRefresh = val;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the list, so two masters with equal items share a hash even when their
        // needRefresh flags differ.
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // This check runs before the identity test, so a flagged master is not equal even to
        // itself.
        if (needRefresh) {
            // need to update UI
            return false;
        }

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AdCellMaster other = (AdCellMaster) obj;
        // The flag on the other side counts too, so setting it on either copy forces a redraw.
        if (other.isNeedRefresh()) {
            // user want to update UI
            return false;
        }
        if (items == null) {
            if (other.items != null) {
                return false;
            }
        } else if (!items.equals(other.items)) {
            return false;
        }
        return true;
    }

}
