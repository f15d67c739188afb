/*
 * Parses station profile, navigation control, current master and page master JSON through the
 * parser factory and checks the values each parser derives. These include seconds turned into
 * milliseconds, colours read from hex, count limits and defaults for absent or zero keys. The
 * profile test starts a loopback HttpServer serving a playlist file: the profile parser loads it
 * to build the stream URLs, unless parseWithParams is told not to load. The last test checks which
 * parsers return null and which return an incomplete object for empty or malformed text.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station profile, navigation control, current master and page master documents. */
@RunWith(RobolectricTestRunner.class)
public class StationParsersTest {

    @Test
    public void stationProfileReadsSettingsAndStreamUrlsFromPlaylist() throws Exception {
        // Port 0 picks a free port; the socket is bound at create, so base can be built before
        // start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/live.pls", exchange -> {
            // A playlist file with two File entries. The first has its own query, which the test
            // expects to be replaced by the station's stream_params.
            byte[] body = ("[playlist]\nFile1=" + base + "/a?sid=1\nTitle1=A\nFile2=" + base + "/b\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Values chosen to hit conversions: station_type 5 reads as 0, and rss_headlines 0 and
            // wo_sync_timeout 0 get defaults. The invalid colour 'zz' falls back to black, the
            // logo scale 50 becomes 0.5, and a duration of 3 becomes 3000 ms.
            String json = "{'display_station_name':'WSOX','station_type':5,'stream_src_url':'" + base
                    + "/live.pls','stream_params':'?sid=9','rss_headlines':0,'wo_sync_timeout':0,"
                    + "'menu_bg_hex':'ff0000','menu_text_hex':'zz','menu_logo_scale':50,'audio_message_duration':3,"
                    + "'stream_urls':['http://127.0.0.1/x']}";
            StationProfile profile = Parsers.of(StationProfile.class).parse(json);
            assertTrue(profile.getLoadComplete());
            assertEquals("WSOX", profile.getDisplayStationName());
            assertEquals(0, profile.getStationType());
            // stream_params loses its leading '?' and is joined after "?&", giving
            // ".../live.pls?&sid=9".
            assertEquals(base + "/live.pls?&sid=9", profile.getStreamUrl());
            // The URLs come from the loaded playlist, not from the document's stream_urls. File1
            // drops its own "?sid=1", each entry gets "?&sid=9", and the Title lines are ignored.
            assertEquals(Arrays.asList(base + "/a?&sid=9", base + "/b?&sid=9"), profile.getStreamUrls());
            assertEquals(Integer.MAX_VALUE, profile.getRssHeadlines());
            assertEquals(60, profile.getWoSyncTimeout());
            assertEquals(Color.RED, profile.getMenuBgColor());
            assertEquals(Color.BLACK, profile.getMenuTextColor());
            assertEquals(0.5f, profile.getMenuLogoScale(), 0f);
            assertEquals(3000, profile.getAudioMessageDuration());

            // without loading, the urls come from the document itself
            ParserWithParams<StationProfile> withParams = (ParserWithParams<StationProfile>) Parsers.of(StationProfile.class);
            // false skips the playlist load. station_type 3 is kept as is, where 5 was read as 0
            // above, and stream_urls comes from the JSON.
            StationProfile stored = withParams.parseWithParams(json.replace("'station_type':5", "'station_type':3"), false);
            assertEquals(3, stored.getStationType());
            assertEquals(Arrays.asList("http://127.0.0.1/x"), stored.getStreamUrls());
        } finally {
            // Stops the server even when an assertion above fails, so its port is freed.
            server.stop(0);
        }
    }

    @Test
    public void navigationControlReadsTaskbarItemsUpToCount() {
        // count 2 limits the taskbar, so 'Beyond' is dropped; polling 30 seconds is returned as
        // 30000 ms.
        NavigationControl control = Parsers.of(NavigationControl.class).parse("{'polling':30,'htaskbar':{'count':2,"
                + "'nav_cntrl_bg_url':'bg.png','items':[{'name':'Home','enabled_url':'h.png'},{'name':'ad','ad_site_id':'7'},"
                + "{'name':'Beyond'}]}}");
        assertTrue(control.getLoadComplete());
        assertEquals(30000, control.getPollingTime());
        assertEquals("bg.png", control.getBackgroundUrl());
        assertEquals(2, control.getMenuItems().size());
        // The item named 'ad' stays in the full list with its ad site id, but is left out of the
        // list without ads.
        assertEquals(1, control.getMenuItemsWithoutAd().size());
        assertEquals("Home", control.getMenuItemsWithoutAd().get(0).getName());
        assertEquals("7", control.getMenuItems().get(1).getAdProperties().getAdSiteId());
    }

    @Test
    public void currentMasterReadsPollsAndItems() {
        // Both polls are given in seconds and come back in milliseconds; the interstitial image
        // library type is absent and reads as 2.
        CurrentMaster master = Parsers.of(CurrentMaster.class).parse("{'get_curr_poll':15,'ad_interstitial_poll':20,"
                + "'items':[{'line1':'Song','merc_album_url':'album','merc_artist_url':'artist'}]}");
        assertTrue(master.getLoadComplete());
        assertEquals(15000, master.getPollingTime());
        assertEquals(20000L, master.getAdInterstitialPoll());
        assertEquals(2, master.getAdInterstitialImageLibType());
        CurrentMasterItem item = master.getCurrentMasterItem(0);
        assertEquals("Song", item.getLine1());
        assertEquals("album", item.getMerchantAlbumUrl());
        assertEquals("artist", item.getMerchantArtistUrl());
    }

    @Test
    public void pageMasterReadsBlocksAndTheirDefaults() {
        // With no ad poll the value is -1, and the video library type defaults to 2.
        // layout_content 'podcast' gives the more destination 'podcast_shows', and a scroll time
        // of 3 seconds becomes 3000 ms.
        PageMaster page = Parsers.of(PageMaster.class).parse("{'page_id':'p1','items':["
                + "{'layout_title':'Shows','layout_content':'podcast','layout_scroll_time':3,'layout_more_url':['m1','m2']},"
                + "{'layout_content':'weather_rss','layout_display_caption':0}]}");
        assertTrue(page.getLoadComplete());
        assertEquals("p1", page.getPageId());
        assertEquals(-1, page.getAdPoll());
        assertEquals(2, page.getAdVideoLibType());
        PageMasterItem shows = page.getPageItems().get(0);
        assertEquals("Shows", shows.getLayoutTitle());
        assertEquals("podcast_shows", shows.getLayoutMoreDest());
        assertEquals(3000, shows.getLayoutScrollTime());
        assertEquals(Arrays.asList("m1", "m2"), shows.getLayoutMoreUrls());
        PageMasterItem weather = page.getPageItems().get(1);
        // 'weather_rss' with no scroll time, title or more URL gets 5000 ms, "Weather" and an
        // in-app weather link; layout_display_caption 0 reads as false.
        assertEquals("Weather", weather.getLayoutNxtScrnTitle());
        assertEquals(Arrays.asList("inapp://open/weather"), weather.getLayoutMoreUrls());
        assertEquals(5000, weather.getLayoutScrollTime());
        assertFalse(weather.isLayoutDisplayCaption());
    }

    @Test
    public void emptyAndMalformedDocuments() {
        // StationProfile returns null for empty text but an incomplete object for truncated JSON.
        assertNull(Parsers.of(StationProfile.class).parse(""));
        assertFalse(Parsers.of(StationProfile.class).parse("{'station_id':").getLoadComplete());
        // NavigationControl returns null for empty text and for a top-level array.
        assertNull(Parsers.of(NavigationControl.class).parse(""));
        assertNull(Parsers.of(NavigationControl.class).parse("[1]"));
        // CurrentMaster returns an incomplete object in both cases, and PageMaster returns null in
        // both.
        assertFalse(Parsers.of(CurrentMaster.class).parse("").getLoadComplete());
        assertFalse(Parsers.of(CurrentMaster.class).parse("{'get_curr_poll':").getLoadComplete());
        assertNull(Parsers.of(PageMaster.class).parse(""));
        assertNull(Parsers.of(PageMaster.class).parse("{'items':"));
    }
}
