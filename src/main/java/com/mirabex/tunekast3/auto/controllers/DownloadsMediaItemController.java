/*
 * Exposes downloaded episodes as one branch of the Android Auto media browser. The root menu asks
 * getMenuDisplayItem for the branch entry, which exists only while hasPodcasts is true. Browsing
 * "downloads" calls getChildrenFor, which reads the download list from the injected
 * PodcastDownloader and turns each item into a playable entry with id "downloads_<item id>". Ids
 * other than exactly "downloads" fall through to the base class. The injected fields are filled
 * inside the constructor, so they can be used as soon as construction returns.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class DownloadsMediaItemController extends MediaItemController {
    /**
     * Gates the root menu entry; getMenuDisplayItem returns null while this is false.
     */
    private boolean hasPodcasts = false;
    private String menuItemTitle;
    private String menuItemIconUrl;
    private String menuItemIconName;
    private String menuItemIconMd5;

    private Bitmap downloadsIcon;

    /**
     * Media id of the downloads branch and the prefix of every id built here; hasSubMenu and
     * getChildrenFor compare it case-insensitively, while isMatch uses a case-sensitive prefix
     * test.
     */
    public static final String DOWNLOADS = "downloads";

    @Inject
    private PodcastDownloader podcastDownloader;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private ImageLoader imageLoader;

    public DownloadsMediaItemController(UiController player, int placement,
                                        String title, String iconUrl, String iconName, String iconMd5) {
        super(player, placement);
        this.menuItemTitle = title;
        this.menuItemIconUrl = iconUrl;
        this.menuItemIconName = iconName;
        this.menuItemIconMd5 = iconMd5;

        // Fills the @Inject fields from the Guice injector of the Auto context; asAuto() casts the
        // player, so the player must be an AutoUiController.
        RoboGuice.injectMembers(asAuto().getContext(), this);
    }

    @Override
    public boolean hasSubMenu(String mediaId) {
        // Only the branch id itself opens a submenu; episode ids such as "downloads_12" are
        // playable leaves.
        return !TextUtils.isEmpty(mediaId) && mediaId.equalsIgnoreCase(DOWNLOADS);
    }

    @Override
    public boolean isMatch(String mediaId) {
        return !TextUtils.isEmpty(mediaId) && mediaId.startsWith(DOWNLOADS);
    }

    @Override
    public com.mirabex.tunekast3.auto.DisplayInfo getScreenDisplayInfo(String mediaId) {
        return super.getScreenDisplayInfo(mediaId);
    }

    @Override
    public com.mirabex.tunekast3.auto.DisplayInfo getMenuDisplayItem() {
        com.mirabex.tunekast3.auto.DisplayInfo result = null;

        if (hasPodcasts) {
            result = new com.mirabex.tunekast3.auto.DisplayInfo(DOWNLOADS);
            result.setTitle(menuItemTitle);
            result.setIconBitmap(downloadsIcon);
        }

        return result;
    }

    private com.mirabex.tunekast3.auto.DisplayInfo createMenuDisplayInfoForEpisode(DownloadItem episode) {
        // The id is the branch prefix, an underscore and the download id, so download 12 gives
        // "downloads_12".
        com.mirabex.tunekast3.auto.DisplayInfo result = new com.mirabex.tunekast3.auto.DisplayInfo(DOWNLOADS + "_" + episode.getId());
        result.setTitle(episode.getEpisode().getEpisodeTitle());
        result.setSubTitle(episode.getPodcastName());
        result.setIconUrl(episode.getPodcastImgUrl());
        return result;
    }

    private DownloadItem findEpisodeByMediaId(String mediaId) {
        DownloadItem result = null;

        // Requires something after the prefix; everything after "downloads" is passed on as the
        // lookup key, including any separator.
        if (!TextUtils.isEmpty(mediaId) && mediaId.startsWith(DOWNLOADS) && mediaId.length() > DOWNLOADS.length()) {
            String itemId = mediaId.substring(DOWNLOADS.length());
            result = podcastDownloader.findItemInDownloads(itemId);
        }

        return result;
    }

    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Only the exact branch id is listed here; other ids go to the base class, which detaches
        // the result.
        if (!TextUtils.isEmpty(parentId) && parentId.equalsIgnoreCase(DOWNLOADS)) {
            result.sendResult(listDownloads());
        } else {
            super.getChildrenFor(parentId, result);
        }
    }

    private List<MediaBrowserCompat.MediaItem> listDownloads() {
        List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();

        ArrayList<DownloadItem> downloadItems = podcastDownloader.getDownloads(false);

        for (DownloadItem item : downloadItems) {
            com.mirabex.tunekast3.auto.DisplayInfo rd = createMenuDisplayInfoForEpisode(item);

            // Every download is marked playable, so the browser offers no deeper level under it.
            MediaBrowserCompat.MediaItem mi = new MediaBrowserCompat.MediaItem(
                    rd.toMediaDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

            list.add(mi);
        }

        return list;
    }

    public PodcastDownloader getPodcastDownloader() {
        return podcastDownloader;
    }
}
