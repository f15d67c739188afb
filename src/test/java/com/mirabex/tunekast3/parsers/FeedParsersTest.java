/*
 * Parses RSS and Atom XML by running RssChannelParser directly over a byte stream, as the app does
 * after a download. It parses weather, traffic and multistation JSON through the parser factory.
 * The RSS checks cover the item count cap, titles, links and GUIDs, and the images taken from
 * escaped HTML or media thumbnails. The JSON checks cover renamed keys, defaults for missing
 * values and derived fields such as traffic ids and split tab names. The last test feeds empty,
 * truncated and malformed input to each parser.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RSS/Atom feeds, weather, traffic and multistation documents. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {
    private static final String FEED_URL = "http://127.0.0.1/news/feed.xml";

    /** As MirabexHttpUtils reads a feed: a new RssChannelParser over the downloaded stream. */
    private static RssChannel rss(String xml, int count) {
        RssChannel channel = new RssChannel();
        // count caps how many entries are stored; the parser fills the passed channel instead of
        // returning one.
        new RssChannelParser().parserChannelFromStream(new ByteArrayInputStream(xml.getBytes()), FEED_URL, channel, count);
        return channel;
    }

    @Test
    public void rssReadsItemsEntriesAndTheirImagesUpToTheCount() {
        // Four entries with a count of 3, so "Four" is dropped. RSS items and the Atom entry are
        // counted together, in document order.
        RssChannel channel = rss("<rss><channel><title>News</title>"
                + "<item><title>One</title><link>http://127.0.0.1/1</link><guid>g1</guid>"
                + "<description>&lt;p&gt;&lt;img src=\"img/a.jpg\"/&gt;&lt;/p&gt;</description></item>"
                + "<item><title>Two</title><media:thumbnail url=\"http://127.0.0.1/t.png\" width=\"80\" height=\"60\"/></item>"
                + "<entry><title>Three</title><link rel=\"alternate\" href=\"http://127.0.0.1/3\"/></entry>"
                + "<item><title>Four</title></item></channel></rss>", 3);
        assertEquals(3, channel.getItems().size());
        RssItem one = channel.getItem(0);
        assertEquals("One", one.getTitle());
        assertEquals("http://127.0.0.1/1", one.getLink());
        assertEquals("g1", one.getGuid());
        // The image comes from an img tag inside the escaped HTML of the description, and its
        // relative src is resolved against FEED_URL.
        assertEquals("http://127.0.0.1/news/img/a.jpg", one.getImages().get(0).url);
        // media:thumbnail gives the URL, and its width and height attributes are read as ints.
        RssItem.ImageInfo thumbnail = channel.getItem(1).getImages().get(0);
        assertEquals("http://127.0.0.1/t.png", thumbnail.url);
        assertEquals(80, thumbnail.width);
        assertEquals(60, thumbnail.height);
        assertEquals("Three", channel.getItem(2).getTitle());
        // For an Atom entry, the href of its alternate link becomes the item link.
        assertEquals("http://127.0.0.1/3", channel.getItem(2).getLink());
    }

    @Test
    public void weatherReadsForecastAndItems() {
        // lead becomes the lead audio URL and line_1 the title; a non-empty error value makes
        // hasError true.
        WeatherMaster weather = Parsers.of(WeatherMaster.class).parse("{'lead':'l.mp3','line_1':'Sunny','error':'down',"
                + "'items':[{'audio_state':1,'audio_type':'forecast','audio_url':'w.mp3','ad_list_site_id':'4'}]}");
        assertEquals("l.mp3", weather.getLeadAudioUrl());
        assertEquals("Sunny", weather.getTitle());
        assertTrue(weather.hasError());
        WeatherItem item = weather.getWeatherItems().get(0);
        assertEquals(1, item.getAudioState());
        assertEquals("forecast", item.getAudioType());
        assertEquals("w.mp3", item.getAudioUrl());
        assertEquals("4", item.getAdSiteId());
    }

    @Test
    public void trafficReadsLegendAndGivesEveryItemAnId() {
        // The ids follow a fallback. major_id comes first; without it the traffic audio URL is
        // used; with neither, the literal "EMPTY_ID_AND_EMPTY_URL" is used. A missing
        // road_condition reads as -1.
        TrafficMaster traffic = Parsers.of(TrafficMaster.class).parse("{'page_title':'Traffic','city':'Austin',"
                + "'ad_list_width':320,'legend':[{'line_1':'Jam','road_condition':2}],"
                + "'items':[{'major_id':'m1','line_1':'I-35','road_condition':3},{'traffic_audio_url':'t.mp3'},{}]}");
        assertEquals("Austin", traffic.getCity());
        assertEquals(320, traffic.getAdListWidth());
        assertEquals("Jam", traffic.getLegendItems().get(0).getTitle());
        assertEquals(2, traffic.getLegendItems().get(0).getRoadCondition());
        TrafficItem first = traffic.getItems().get(0);
        assertEquals("m1", first.getId());
        assertEquals("I-35", first.getLine1());
        assertEquals(3, first.getRoadCondition());
        assertEquals("t.mp3", traffic.getItems().get(1).getId());
        assertEquals("EMPTY_ID_AND_EMPTY_URL", traffic.getItems().get(2).getId());
        assertEquals(-1, traffic.getItems().get(2).getRoadCondition());
    }

    @Test
    public void multistationReadsStationsPodcastsAndTabs() {
        // tabs is split on '|'. A station item uses nxt_srn_url and a podcast item uses
        // nxt_scrn_url, but both are read through getNxtSrnUrl; podcast_id marks the podcast. With
        // no update time the value is -1.
        MultistationMaster master = Parsers.of(MultistationMaster.class).parse("{'page_name':'Stations','tabs':'All|Rock',"
                + "'items':[{'station_id':'s1','display_station_name':'One','nxt_srn_url':'n1'},"
                + "{'podcast_id':'p1','line1':'Pod','nxt_scrn_url':'n2'}]}");
        assertTrue(master.getLoadComplete());
        assertEquals("Stations", master.getPageName());
        assertEquals(-1, master.getLastUpdateTime());
        assertArrayEquals(new String[] {"All", "Rock"}, master.getTabs());
        MultistationItem station = master.getMultistationItem(0);
        assertEquals("One", station.getDisplayStationName());
        assertEquals("n1", station.getNxtSrnUrl());
        assertFalse(station.isPodcast());
        MultistationItem podcast = master.getMultistationItem(1);
        assertTrue(podcast.isPodcast());
        assertEquals("p1", podcast.get_podcastId());
        assertEquals("n2", podcast.getNxtSrnUrl());
        // With no tabs key, getTabs returns null rather than an empty array.
        assertNull(Parsers.of(MultistationMaster.class).parse("{'items':[]}").getTabs());
    }

    @Test
    public void emptyAndMalformedDocuments() {
        // Empty XML yields a channel with no items and no exception.
        assertEquals(0, rss("", 5).getItems().size());
        // For XML cut off inside the second item, the first, complete item is kept and "B" is
        // lost.
        RssChannel cut = rss("<rss><channel><item><title>A</title></item><item><title>B", 5);
        assertEquals(1, cut.getItems().size());
        assertEquals("A", cut.getItem(0).getTitle());
        for (String bad : new String[] {"", "{'items':"}) {
            // Weather and traffic return null for bad input, while multistation returns an empty
            // object.
            assertNull(Parsers.of(WeatherMaster.class).parse(bad));
            assertNull(Parsers.of(TrafficMaster.class).parse(bad));
            MultistationMaster master = Parsers.of(MultistationMaster.class).parse(bad);
            assertNull(master.getPageName()); // the first commit's model always reports itself complete
            assertEquals(0, master.getSize());
        }
    }
}
