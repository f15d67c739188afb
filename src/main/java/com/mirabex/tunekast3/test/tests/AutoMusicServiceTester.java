/*
 * Acts as a tester that only reports a name and a description: executeTest does nothing,
 * prepareTestData returns the data unchanged, and the context argument is not stored.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

public class AutoMusicServiceTester extends SimpleTester
{
    public AutoMusicServiceTester(TestingHelper testingHelper, Context context)
    {
        super(testingHelper);
    }

    @Override
    public String getName()
    {
        return "Android Auto Test";
    }

    @Override
    public String getDescription()
    {
        return "Test for Android Auto and AudioMusicServicce";
    }

    @Override
    public void executeTest(int point, Object... args)
    {
    }

    @Override
    public Object prepareTestData(int point, Object data, Object... args)
    {
        return data;

    }

    private boolean needReloadData() {
        return true;
    }
}
