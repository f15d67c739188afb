/*
 * Serializable holder for a list of multistation items; the setter stores and the getter returns
 * the same list object without copying it.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectMultistationParameters implements Serializable {

    private ArrayList<MultistationItem> items;

    public ArrayList<MultistationItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<MultistationItem> items) {
        this.items = items;
    }

}
