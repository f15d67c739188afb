package com.mirabex.tunekast3.auto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of the Android Auto menu as stored under AUTO_MENU_STORAGE: id, texts, picture and
 * the entries below it (a playable entry has none).
 */
public class MediaMenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mediaId;
    private String title;
    private String subTitle;
    private String iconUrl;
    private ArrayList<MediaMenuItem> children = new ArrayList<>();

    @Override
    public String toString() {
        return "MediaMenuItem{" + mediaId + ", " + title + ", " + subTitle + ", " + iconUrl
                + ", children=" + children + "}";
    }
}
