/*
 * Holds an ordered list of CarouselCellItem together with the raw JSON text it came from, plus
 * load and refresh flags for the polling role. Equality is driven by the item list alone, but a
 * needRefresh flag on either side forces the two masters to differ.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class CarouselCellMaster implements Serializable, JsonStorable,
        MetadataDrivenModel {
    private ArrayList<CarouselCellItem> items = new ArrayList<CarouselCellItem>();
    /**
     * Kept as given by setJsonData and returned unchanged; it takes no part in equality or
     * hashing.
     */
    private String jsonData;
    private boolean isLoadComplete;
    private boolean needRefresh = false;

    public CarouselCellMaster() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mirabex.tunekast3.utils.JsonStorable#getJsonData(android.content.
     * Context)
     */
    @Override
    public String getJsonData(Context context) {
        return jsonData;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
     */
    @Override
    public void setJsonData(String json) {
        this.jsonData = json;
    }

    public ArrayList<CarouselCellItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<CarouselCellItem> items) {
        this.items = items;
    }

    /**
     * size and getItem tolerate a null list after setItems(null) and return 0 and null. getItem
     * also returns null for any index outside 0..size()-1.
     */
    public int size() {
        return items != null ? items.size() : 0;
    }

    public CarouselCellItem getItem(int index) {
        return items != null && (index >= 0 && index < items.size()) ? items
                .get(index) : null;
    }

    /**
     * Unlike size and getItem, this method does not guard against a null list.
     */
    public void addItem(CarouselCellItem item) {
        items.add(item);
    }

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    @Override
    public void setNeedRefresh(boolean isRefresh) {
        this.needRefresh = isRefresh;
    }

    @Override
    public int hashCode() {
        // The hash is 31 plus the list's hash. That gives 31 for a null list and 32 for an empty
        // one, since an empty ArrayList hashes to 1. needRefresh is left out.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Checked before the identity test, so a master with needRefresh set is unequal even to
        // itself.
        if (needRefresh) {
            return false;
        }

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CarouselCellMaster other = (CarouselCellMaster) obj;
        if (other.isNeedRefresh()) {
            return false;
        }
        if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;

        return true;
    }

    private boolean isNeedRefresh() {
        return needRefresh;
    }
}
