/*
 * Feeds the page model a bundled RSS file instead of a live feed. On hook 2065, every news item
 * with the rss_image_text layout has its poll URLs replaced by the test URI for point 3004. Hook
 * 3004 supplies the matching data as an InputStream opened from the app's testing assets.
 * executeTest code 100 must have supplied the MainActivity first, because its assets are used to
 * open the file.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.InputStream;

public class PageMasterDataTester extends SimpleTester {

    /**
     * Set only when executeTest code 100 receives a MainActivity; any other activity is ignored.
     */
    private MainActivity mainActivity;

    @Inject
    private ParserFactory parserFactory;

    public PageMasterDataTester(TestingHelper producer) {
        super(producer);
    }

    @Override
    public Object prepareTestData(int code, Object data, Object... params) {

        switch (code)
        {
            case 2065:
                PageMaster page = (PageMaster)data;
                data = page;
                try {
                    for (PageMasterItem pmItem : page.getPageItems()) {
                        if ("rss_image_text".equalsIgnoreCase(pmItem.getLayoutContent())
                                && "news".equalsIgnoreCase(pmItem.getLayoutContentType())) {
                            // Clears the existing poll URLs first, so earlier feed addresses are
                            // not kept alongside the test URI.
                            pmItem.getLayoutPollUrls().clear();
                            pmItem.setLayoutPollUrl(TestingHelper.testUriForPoint(3004));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Hands the opened stream to the caller. If the activity is missing or the file cannot
            // be opened, null is returned and the error logged.
            case 3004:
                InputStream result = null;
                try {
                    result = mainActivity.getAssets().open("testing/cigardave_full_rss.xml");
                } catch (Exception e) {
                    result = null;
                    LogFactory.get().e(PageMasterDataTester.class, "Fail to open test file", e);
                }
                data = result;
                break;
        }

        return data;
    }

    @Override
    public void executeTest(int code, Object... params) {

        switch (code)
        {
            case 100:

                if (params[0] instanceof MainActivity) {
                    mainActivity = (MainActivity) params[0];
                }

                break;
        }

    }
}
