/*
 * Rewrites podcast episode data so that it points at a pre-roll audio test URI, and answers that
 * URI with a generated pre-roll audio record. At point 2070 the episode's pre-roll fields and its
 * JSON copy are both set to the test URL built for point 3001. At point 3001 the incoming data is
 * replaced by a StringBuilder holding a serialized PrerollAudio, whose file is picked at random
 * from a fixed list and whose id comes from a shared atomic counter. The constructor has to inject
 * members first, because point 3001 needs the injected parser factory; every other point returns
 * data unchanged.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.PrerollAudioParser;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.google.inject.Inject;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import roboguice.RoboGuice;

public class AudioPreRollDataTester extends SimpleTester{

    /**
     * Filled by RoboGuice.injectMembers in the constructor and null until then; point 3001 uses it
     * to get the PrerollAudio parser.
     */
    @Inject
    private ParserFactory parserFactory;

    private String host;
    /**
     * Candidate audio URLs built on the host prefix; each request at point 3001 picks one of them
     * at random.
     */
    private String[] testPreroll;
    private Random random;
    /**
     * Gives each generated pre-roll a distinct id: the first request gets "test_id_1", the next
     * "test_id_2", and so on.
     */
    private AtomicInteger counter;
    private Context context;

    @SuppressWarnings("deprecation")
    public AudioPreRollDataTester(TestingHelper testingHelper, Context context)
    {
        super(testingHelper);
        host = "http://203.0.113.167:8090/share/";
        testPreroll = new String[]{host + "imya.mp3", host + "kolschik.mp3", host + "otsizy.mp3", host + "turma.mp3", host + "vesna.mp3"};
        random = new Random();
        counter = new AtomicInteger();
        // Injection happens here, before any test point can run, so parserFactory is already set
        // when prepareTestData reaches point 3001.
        RoboGuice.injectMembers(context, this);
        this.context = context;
        // Turns the helper's test URI scheme feature on as soon as the tester is created.
        testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
    }

    @Override
    public void startTest()
    {
        super.startTest();
    }

    @Override
    public Object prepareTestData(int point, Object data, Object... args)
    {
        switch (point)
        {
            // Point 2055 does nothing, so the data falls through and is returned as it is.
            case 2055:
            {
                break;
            }
            case 2070:
            {
                PodcastEpisode podcastEpisode = (PodcastEpisode) data;
                // A null episode is passed through without any change.
                if (podcastEpisode != null)
                {
                    // The URL targets point 3001, the case below that builds the pre-roll body.
                    String testUrl = TestingHelper.testUriForPoint(3001);
                    podcastEpisode.setPreRollAudioUrl(testUrl);
                    podcastEpisode.setPreRollVideoRestartTimeout(60);
                    podcastEpisode.setPreRollVideoPreRollAudio(1);
                    try
                    {
                        // The episode's stored JSON is given the same three values so that it
                        // matches the fields set above; if reading, parsing or writing it fails,
                        // the error is printed and the field changes are kept.
                        JSONObject jsonObject = new JSONObject(((PodcastEpisode)data).getJsonData(context));
                        jsonObject.put("pre_roll_audio_url", testUrl);
                        jsonObject.put("pre_roll_video_pre_roll_audio", 1);
                        jsonObject.put("ad_pre_roll_video_restart", 60);
                        ((PodcastEpisode) data).setJsonData(jsonObject.toString());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                break;
            }
            case 3001:
            {
                // The serialized test pre-roll replaces the incoming data
                StringBuilder builder = new StringBuilder();
                // From here on, data refers to the builder, so the method returns the serialized
                // pre-roll rather than the caller's object.
                data = builder;
                PrerollAudioParser parser = (PrerollAudioParser) parserFactory.getParser(PrerollAudio.class);
                PrerollAudio prerollAudio = new PrerollAudio();
                // nextInt(length) gives an index from 0 to length - 1, which is 0 to 4 for the
                // five entries.
                prerollAudio.setAudioUrl(testPreroll[random.nextInt(testPreroll.length)]);
                prerollAudio.setAudioId("test_id_" + counter.incrementAndGet());
                prerollAudio.setAudioInterval(300L);
                // The checksum and the tracking URLs are deliberately left null in the generated
                // record.
                prerollAudio.setAudioMd5(null);
                prerollAudio.setAudioTrackingUrls(null);
                builder.append(parser.serialize(prerollAudio, null));
                break;
            }
        }

        return data;
    }

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }
    @Override
    public String getDescription()
    {
        return "";
    }
}
