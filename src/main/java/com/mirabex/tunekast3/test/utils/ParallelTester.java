/*
 * A named tester that forwards prepare, execute and start to a list of child testers in insertion
 * order. It builds its name and description from its own values plus every child's. stopTest is
 * not overridden, so the inherited version changes only this tester's status and does not reach
 * the children.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

import java.util.ArrayList;

/**
 * тестер, который передаёт вызовы всем тестам из списка
 */
public class ParallelTester extends SimpleTester
{
	public ParallelTester(TestingHelper testingHelper,String name,String description)
	{
		super(testingHelper);
		this.name = name;
		this.description = description;
	}

    protected String name;
    protected String description;

    /**
     * Exposed as-is by getTestsList, so callers can change the list directly.
     */
    protected ArrayList<Tester> testsList = new ArrayList<Tester>();

    public void appendTest(Tester parent)
    {
        testsList.add(parent);
    }

    public ArrayList<Tester> getTestsList()
    {
        return testsList;
    }

    /**
     * Chains the results: each child receives what the previous one returned, and the last result
     * is returned. With no children, the input comes back unchanged.
     */
    @Override
    public Object prepareTestData(int splashState, Object lastSplashData, Object... parameters)
    {
        for (Tester splash : testsList)
        {
            lastSplashData = splash.prepareTestData(splashState,lastSplashData,parameters);
        }
        return lastSplashData;
    }

    @Override
    public void executeTest(int splashState, Object... parameters)
    {
        for (Tester splash : testsList)
        {
            splash.executeTest(splashState, parameters);
        }
    }

    /**
     * With name "P" and children named "A" and "B", the result is "P list: {A, B,  }", since every
     * child name is followed by ", ".
     */
    @Override
    public String getName()
    {
        StringBuilder builder = new StringBuilder(name);
        builder.append(" list: {");
        for(Tester splash : testsList)
        {
            builder.append(splash.getName());
            builder.append(", ");
        }
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Built the same way as getName, from description and each child's getDescription.
     */
    @Override
    public String getDescription()
    {
        StringBuilder builder = new StringBuilder(description);
        builder.append(" list: {");
        for (Tester splash : testsList)
        {
            builder.append(splash.getDescription());
            builder.append(", ");
        }
        builder.append(" }");
        return builder.toString();
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override public void startTest( )
    {
        for (Tester splash : testsList)
        {
            splash.startTest();
        }
    }
}
