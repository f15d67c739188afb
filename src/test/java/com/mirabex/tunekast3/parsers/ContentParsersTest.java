/*
 * Parses schedule, playlist, song info and podcast JSON through the parsers the app's injector
 * hands out, and checks the model fields each one fills. The inputs use single-quoted names. Every
 * test covers one model, except the last, which feeds empty and truncated text. For that input
 * some parsers return null, and others return an object that reports itself incomplete.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleOneDay;
import com.mirabex.tunekast3.models.SongInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Schedule, playlist, song info and podcast documents. */
@RunWith(RobolectricTestRunner.class)
public class ContentParsersTest {

    @Test
    public void scheduleFilesShowsUnderTheirDayOfWeek() {
        // The items value holds three arrays. Monday lands at index 0, the empty second array
        // leaves index 1 empty, and the third array's day_of_week '0' is expected at index 6, not
        // 2, so day_of_week decides the slot.
        Schedule schedule = Parsers.of(Schedule.class).parse("{'page_name':'Shows','items':["
                + "[{'show_name':'Morning','day_of_week':'Monday','start_time':'06:00'}],[],"
                + "[{'show_name':'Jazz','day_of_week':'0'}]]}");
        assertEquals("Shows", schedule.getPageName());
        ScheduleOneDay[] days = schedule.getScheduleByDaysList();
        assertEquals("Morning", days[0].getScheduleItems().get(0).getShowName());
        assertEquals("06:00", days[0].getScheduleItems().get(0).getStartTime());
        assertTrue(days[1].getScheduleItems().isEmpty());
        assertEquals("Jazz", days[6].getScheduleItems().get(0).getShowName());
    }

    @Test
    public void playlistPairsItemsIntoCells() {
        // The three items are grouped two per cell. Cell 0 holds song 1 and song 2, and cell 1
        // holds song 3 with an empty second slot.
        Playlist playlist = Parsers.of(Playlist.class).parse("{'page_name':'Played','ad_list_site_id':'5',"
                + "'nxt_lst_url':'next','items':[{'song_id':'1','line1':'A'},{'song_id':'2'},{'song_id':'3'}]}");
        assertTrue(playlist.getLoadComplete());
        assertEquals("Played", playlist.getPageName());
        assertEquals("5", playlist.getAdListProperties().getAdSiteId());
        // nxt_lst_url becomes the next-items URL on the cell list, not on the playlist.
        assertEquals("next", playlist.getCells().getNextItemsUrl());
        assertEquals(2, playlist.getPlaylistCells().size());
        PlaylistCell first = playlist.getPlaylistCells().get(0);
        assertEquals("A", first.getItem(0).getLine1());
        assertEquals("2", first.getItem(1).getSongId());
        assertEquals("3", playlist.getPlaylistCells().get(1).getItem(0).getSongId());
        assertNull(playlist.getPlaylistCells().get(1).getItem(1));
    }

    @Test
    public void songInfoReadsAlbumSongsInOrderUntilAGap() {
        // Album songs are read by the keys '1', '2' and so on until one is missing. '3' is absent,
        // so 'Four' is never read, the size is 2 and index 1 (zero-based) is "Two".
        SongInfo info = Parsers.of(SongInfo.class).parse("{'line1':'Title','cover_art':'c.jpg','audio_url':'a.mp3',"
                + "'album_song':{'items':{'1':'One','2':'Two','4':'Four'}}}");
        assertTrue(info.getLoadComplete());
        assertEquals("Title", info.getLine1());
        assertEquals("c.jpg", info.getCoverArt());
        assertEquals(2, info.getSize());
        assertEquals("Two", info.getSong(1));
        assertEquals("a.mp3", info.getAudioUrl());
    }

    @Test
    public void podcastReadsShowsAndWorksOutEndOfList() {
        // The end-of-list flag is "0" here because items is not empty. With an empty items list it
        // is "1", even though nxt_lst_url is still given.
        Podcast podcast = Parsers.of(Podcast.class).parse("{'page_name':'Pods','nxt_lst_url':'more',"
                + "'items':[{'podcast_id':'p1','line1':'Show'}]}");
        assertTrue(podcast.getLoadComplete());
        assertEquals("Pods", podcast.getPageName());
        assertEquals("p1", podcast.getPodcastItem(0).getPodcastId());
        assertEquals("Show", podcast.getPodcastItem(0).getPodcastName());
        assertEquals("0", podcast.getEol());
        assertFalse(podcast.isEol());
        assertEquals("1", Parsers.of(Podcast.class).parse("{'nxt_lst_url':'more','items':[]}").getEol());
    }

    @Test
    public void emptyAndMalformedDocuments() {
        // An empty string and a document cut off after the items key.
        for (String bad : new String[] {"", "{'items':"}) {
            Schedule schedule = Parsers.of(Schedule.class).parse(bad);
            // Schedule still returns an object, with a null page name and empty day lists;
            // Playlist gives null, and SongInfo and Podcast give incomplete objects.
            assertNull(schedule.getPageName());
            assertTrue(schedule.getScheduleByDaysList()[0].getScheduleItems().isEmpty());
            assertNull(Parsers.of(Playlist.class).parse(bad));
            assertFalse(Parsers.of(SongInfo.class).parse(bad).getLoadComplete());
            assertFalse(Parsers.of(Podcast.class).parse(bad).getLoadComplete());
        }
        // An items array that holds a number instead of an object leaves the podcast incomplete
        // and empty.
        Podcast notObjects = Parsers.of(Podcast.class).parse("{'items':[1]}");
        assertFalse(notObjects.getLoadComplete());
        assertEquals(0, notObjects.getSize());
    }
}
