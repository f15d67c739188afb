/*
 * On hook 2090, replaces the station list with mock stations so image loading can be checked with
 * icons of different shapes and sizes. Each URL in differentImages is paired by index with the
 * checksum in differentImagesMd5, so both arrays must keep the same order and length.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

import java.util.ArrayList;

public class MultistationDataTester extends SimpleTester {

    private final String baseAddress = "http://192.168.1.2:8080/images/";
    /**
     * Twelve icon URLs under baseAddress, one mock station per entry.
     */
    private final String[] differentImages = new String[] {
            baseAddress + "large.png",
            baseAddress + "long.png",
            baseAddress + "small.png",
            baseAddress + "tall.png",
            baseAddress + "large.jpg",
            baseAddress + "long.jpg",
            baseAddress + "small.jpg",
            baseAddress + "tall.jpg", 
            baseAddress + "short-long.png",
            baseAddress + "tall-long.png",
            baseAddress + "normal-long.png",
            baseAddress + "normal-tall.png",
    };
    private final String[] differentImagesMd5 = new String[] {
            "acd3603a89bb90d65cdf6ce985fb35d8",
            "216895825da92792c3879d82ac9ef0f0",
            "9e3d53d96e8c4aac7edb9391ef8c794f",
            "01f6851cd99bcbfcf3d772b7617e00e1",
            "e05a727654d5a6eed10c42a54267db33",
            "b117a77121a432bd52a21f3ac72471fe",
            "53908e9eb165ec106e4b15a2f1eda1f9",
            "6b0af9515e9fcfc74db713ae91922d3a",
            "d2acfb2781f6bac65b4498083b169b28",
            "7772854f73dbaec274be83531d345eca",
            "c18a421e2b0fb14e00a3ad9dd8be2743",
            "27a03dbe9f7471cfa49fb704206a944d",
    };

    public MultistationDataTester(TestingHelper producer) {
        super(producer);
    }

    @Override
    public Object prepareTestData(int code, Object data, Object... params) {
        // data must be the MultistationMaster. It is modified in place and then returned.
        if ((code == 2090)) {
            MultistationMaster mfm = (MultistationMaster) data;
            createMockItemsWithImages(mfm, differentImages, differentImagesMd5);
        }
        return data;
    }

    /**
     * Keeps the master's first real item at position 0 and appends one mock per URL, so twelve
     * URLs give a list of thirteen items. imagesMd5 needs at least as many entries as imagesUrl.
     */
    private void createMockItemsWithImages(MultistationMaster mfm, String[] imagesUrl, String[] imagesMd5) {
        ArrayList<MultistationItem> mockList = new ArrayList<>();
        mockList.add(mfm.getMultistationItem(0));
        for (int i = 0; i< imagesUrl.length; i++) {
            MultistationItem item = new MultistationItem();
            item.setCity("vice city");
            item.setDisplayStationName("Test " + imagesUrl[i]);
            item.setGenreName("Hard rock");
            item.setGenreNameSpa("hr");
            item.setState("russia");
            item.setIcon(imagesUrl[i]);
            item.setIconMd5(imagesMd5[i]);
            // The index in the text lines tells the mock stations apart on screen.
            item.setText1("Some text 1 #" + i);
            item.setText2("Some text 2 #" + i);
            item.setNxtSrnUrl("");
            mockList.add(item);
        }
        mfm.setCurrentMasterItems(mockList);
    }
}
