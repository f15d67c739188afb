/*
 * Supplies canned ad sync payloads, both XML and JSON, well-formed and malformed. Each payload is
 * paired with the AdSyncData model a parser is expected to produce. Each StringCreator is stored
 * in a SparseArray keyed by its id, and dataTypeId selects one. During a live run, point 2050
 * points the station profile's ad sync URL at test point 3000, and point 3000 appends the selected
 * payload to the response buffer. runAllTestsWithData instead parses every payload with a new
 * AdSyncParser and compares the result with its model, stopping at the first mismatch.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.AdSyncParser;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import roboguice.RoboGuice;

public class AdSyncDataTester extends SimpleTester {

    /**
     * Well-formed feed whose single item title carries the sync id. The expected model uses that
     * title text unchanged.
     */
    private StringCreator simpleCorrectXmlData = new StringCreator() {
        @Override
        public String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
            builder.append("<channel>\n");
            builder.append("\t<title>Examplecast Ad Sync</title>\n");
            builder.append("\t<link></link>\n");
            builder.append("\t<description>Ad Sync</description>\n");
            builder.append("\t<item>\n");
            builder.append("  \t\t<title><![CDATA[ak=manm1234]]></title>\n");
            builder.append("\t\t<description></description>\n");
            builder.append("\t</item>\n");
            builder.append("</channel>\n");
            builder.append("</rss>\n");
            return builder.toString();
        }

        @Override
        public Object getModel() {
            AdSyncData adSyncData = new AdSyncData();
            adSyncData.setAdSyncId("ak=manm1234");
            return adSyncData;
        }

        @Override
        public int getId() {
            return 1;
        }
    };

    /**
     * Same feed with an empty title. The expected model sets the id explicitly to the empty
     * string, while emptyData uses a default-constructed model.
     */
    private StringCreator simpleCorrecrtXmlDataWithEmptyTitle = new StringCreator() {
        @Override
        public String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
            builder.append("<channel>\n");
            builder.append("\t<title>Examplecast Ad Sync</title>\n");
            builder.append("\t<link></link>\n");
            builder.append("\t<description>Ad Sync</description>\n");
            builder.append("\t<item>");
            builder.append("  \t\t<title></title>\n");
            builder.append("\t\t<description></description>\n");
            builder.append("\t</item>\n");
            builder.append("</channel>\n");
            builder.append("</rss>\n");
            return builder.toString();
        }

        @Override
        public Object getModel() {
            AdSyncData adSyncData = new AdSyncData();
            adSyncData.setAdSyncId("");
            return adSyncData;
        }

        @Override
        public int getId() {
            return 2;
        }
    };

    private StringCreator simpleCorrecrtXmlDataWithoutTitle = new StringCreator() {
        @Override
        public String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
            builder.append("<channel>\n");
            builder.append("\t<title>Examplecast Ad Sync</title>\n");
            builder.append("\t<link></link>\n");
            builder.append("\t<description>Ad Sync</description>\n");
            builder.append("\t<item>");
            builder.append("  \t\t<title></title>\n");
            builder.append("\t\t<description></description>\n");
            builder.append("\t</item>\n");
            builder.append("</channel>\n");
            builder.append("</rss>\n");
            return builder.toString();
        }

        @Override
        public Object getModel() {
            AdSyncData adSyncData = new AdSyncData();
            adSyncData.setAdSyncId("");
            return adSyncData;
        }

        @Override
        public int getId() {
            return 3;
        }
    };

    /**
     * Empty payload. getData returns it as "", which point 3000 treats as no data: it logs an
     * error and leaves the buffer untouched.
     */
    private StringCreator emptyData = new StringCreator() {
        @Override
        public Object getModel() {
            return new AdSyncData();
        }

        @Override
        public String create() {
            return "";
        }

        @Override
        public int getId() {
            return 4;
        }
    };

    /**
     * JSON with single-quoted strings. The expected id is the quoted value of ad_sync_id.
     */
    private StringCreator simpleCorrecrrectJsonData = new StringCreator() {
        @Override
        public String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ");
            builder.append("\t'ad_sync_id' : 'asdasdsad'\n");
            builder.append("}");
            return builder.toString();
        }

        @Override
        public Object getModel() {
            AdSyncData adSyncData = new AdSyncData();
            adSyncData.setAdSyncId("asdasdsad");
            return adSyncData;
        }

        @Override
        public int getId() {
            return 5;
        }
    };

    /**
     * Malformed XML: the root tag lacks its opening angle bracket, and the channel and item open
     * tags are absent. The expected result is a default-constructed AdSyncData.
     */
    private StringCreator simpleIncorrectXmlData = new StringCreator() {
        @Override
        public String create() {

            StringBuilder builder = new StringBuilder();
            builder.append("rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
            builder.append("  \t\t<title></title>\n");
            builder.append("\t\t<description></description>\n");
            builder.append("\t</item>\n");
            builder.append("</channel>\n");
            builder.append("</rss>\n");
            return builder.toString();
        }

        @Override
        public Object getModel() {
            return new AdSyncData();
        }

        @Override
        public int getId() {
            return 7;
        }
    };

    /**
     * Text that is not valid JSON, ending in a stray brace. It is expected to parse to a
     * default-constructed model.
     */
    private StringCreator simpleIncorrectJsonData = new StringCreator() {
        @Override
        public String create() {
            StringBuilder builder = new StringBuilder();
            builder.append(" ");
            builder.append("\t asd asd sa dasd ad_sync_id : 'asdasdsad'\n");
            builder.append("}");
            return builder.toString();
        }

        @Override
        public Object getModel() {
            return new AdSyncData();
        }

        @Override
        public int getId() {
            return 8;
        }
    };

    /**
     * Reuses the JSON payload and model under id 9, so the same pair is checked again under
     * another key.
     */
    private StringCreator simpleCorrectJsonInsteadOfXml = new StringCreator() {
        @Override
        public Object getModel() {
            return simpleCorrecrrectJsonData.getModel();
        }

        @Override
        public String create() {
            return simpleCorrecrrectJsonData.create();
        }

        @Override
        public int getId() {
            return 9;
        }
    };

    private StringCreator simpleCorrectXmlInsteadOfJson = new StringCreator() {
        @Override
        public Object getModel() {
            return simpleCorrectXmlData.getModel();
        }

        @Override
        public String create() {
            return simpleCorrectXmlData.create();
        }

        @Override
        public int getId() {
            return 10;
        }
    };

    /**
     * create gives the payload text, getModel the expected parse result, and getId both the key in
     * datas and the matching DataType value.
     */
    private interface StringCreator {
        String create();
        Object getModel();
        int getId();
    }
    private SparseArray<StringCreator> datas = new SparseArray<StringCreator>();

    /**
     * These constants match the StringCreator ids. No creator uses 6, so getData(6) returns an
     * empty string.
     */
    public static class DataType {
        public static final int SIMPLE_CORRECT = 1;
        public static final int SIMPLE_EMPTY_TITLE = 2;
        public static final int SIMPLE_NO_TITLE = 3;
        public static final int EMPTY_DATA = 4;
        public static final int SIMPLE_CORRECT_JSON = 5;
        public static final int SIMPLE_JSON_EMPTY_TITLE = 6;
        public static final int SIMPLE_INCORRECT_XML = 7;
        public static final int SIMPLE_INCORRECT_JSON = 8;
        public static final int CORRECT_JSON_INSTEAD_OF_XML = 9;
        public static final int CORRECT_XML_INSTEAD_OF_JSON = 10;
    }

    private int dataTypeId;
    private Context context;

    /**
     * simpleCorrectXmlData is added here and again in createDatas. SparseArray.put replaces the
     * entry under the same key, so datas holds nine entries either way. dataTypeId stays 0, which
     * has no creator.
     */
    public AdSyncDataTester(TestingHelper testingHelper) {
        super(testingHelper);
        add(simpleCorrectXmlData);
        createDatas();
    }

    public AdSyncDataTester(TestingHelper testingHelper, int dataTypeId) {
        super(testingHelper);
        this.dataTypeId = dataTypeId;
        createDatas();
    }
    
    public void createDatas() {
        add(simpleCorrectXmlData);
        add(simpleCorrecrtXmlDataWithEmptyTitle);
        add(simpleCorrecrtXmlDataWithoutTitle);
        add(emptyData);
        add(simpleCorrecrrectJsonData);
        add(simpleIncorrectXmlData);
        add(simpleIncorrectJsonData);

        add(simpleCorrectJsonInsteadOfXml);
        add(simpleCorrectXmlInsteadOfJson);
    }
    
    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }
    
    public int getDataTypeId() {
        return dataTypeId;
    }

    /**
     * Entries are keyed by getId, so two creators with the same id keep only the later one.
     */
    private void add(StringCreator stringCreator) {
        datas.put(stringCreator.getId(), stringCreator);
    }

    public String getData(int dataTypeId) {
        StringCreator stringCreator = datas.get(dataTypeId);
        // An unknown id yields "" instead of null, and prepareTestData treats that as no data.
        String result = stringCreator != null ? stringCreator.create() : "";
        return result;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "Ad Sync data tester";
    }

    @Override
    public void startTest() {
        super.startTest();
        // Switches on the test URI scheme feature, which goes with the address built by
        // testUriForPoint(3000) at point 2050.
        testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
    }

    public void runAllTestsWithData(Context context) {

        // SparseArray.valueAt walks entries in ascending key order, so payloads run from id 1 to
        // 10, skipping 6.
        for (int i = 0; i < datas.size(); i++) {
            StringCreator data = datas.valueAt(i);
            AdSyncData orig = (AdSyncData) data.getModel();

            String testForData = data.create();

            // A new parser is created and injected from the given context for each payload, so no
            // parser state carries over between payloads.
            AdSyncParser parser = new AdSyncParser();
            RoboGuice.injectMembers(context, parser);
            AdSyncData pared = parser.parse(testForData);

            boolean compareResult = false;

            if(orig != null || pared == null)
            {
                compareResult = orig.fullEquals(pared);
            }


            // The first mismatch reports Fail with the failing creator and returns. Success is
            // reported only after every payload has matched.
            if(!compareResult) {
                Fail("Fail to test model for DataType:" + data.getId(), data);
                Log log = LogFactory.get();
                log.e(AdSyncDataTester.class, "Original" +
                        " not equal data for text=" + data.create() + ", orig=" + orig + ", data" + pared);
                return;
            }
        }

        Success("Data test success");
    }

    @Override
    public Object prepareTestData(int testPointId, Object input, Object... args) {
        Object result = input;
        switch (testPointId) {
            case 2050: {
                StationProfile profile = (StationProfile)  input;
                StationProfile.AdSyncStationProfileModel adSync = profile.getAdSync();
                // Sends ad sync requests to the test URI for point 3000 and sets adSyncPoll to 10,
                // changing the caller's profile in place.
                adSync.adSyncUrl = TestingHelper.testUriForPoint(3000);
                profile.getAdSync().adSyncPoll = 10;
                result = profile;
                break;
            }
            case 3000: {
                // The input must be a StringBuilder. The payload is appended, so any text already
                // in the buffer stays in front of it.
                StringBuilder buffer = (StringBuilder) input;
                String testData = getData(dataTypeId);
                if(!TextUtils.isEmpty(testData)) {
                    buffer.append(testData);
                    result = buffer;
                } else {
                    Log log = LogFactory.get();
                    log.e(AdSyncDataTester.class,
                            "Fail to get data for DataTypeId = " + dataTypeId + ", use input model");
                }
                break;
            }
        }
        return result;
    }
}
