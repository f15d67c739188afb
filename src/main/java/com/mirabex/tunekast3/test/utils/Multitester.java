/*
 * Forwards start, stop, prepare and execute calls to each contained tester, in the order they were
 * added. Unlike ParallelTester, prepareTestData drops the children's results and returns its input
 * unchanged.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

import java.util.ArrayList;

/**
 * Класс тестер, в котором имеется набор тестеров; все вызовы передаются им по очереди.
 */
public class Multitester extends SimpleTester
{
	public Multitester(TestingHelper testingHelper)
	{
		super(testingHelper);
	}

	private ArrayList<Tester> tests = new ArrayList<Tester>();

	/**
	 * Добавить тестер в набор
	 *
	 * @param test новый тест для добавления
	 */
	public void add(Tester test)
	{
		tests.add(test);
	}

	public void remove(Tester test)
	{
		tests.remove(test);
	}

	/**
	 * Each child gets the same lastSplashData. What they return is discarded.
	 */
	@Override
	public Object prepareTestData(int splashState, Object lastSplashData, Object... parameters)
	{
		for (Tester splash : tests)
		{
			splash.prepareTestData(splashState, lastSplashData, parameters);
		}
		return lastSplashData;
	}

	@Override
	public void executeTest(int splashState, Object... parameters)
	{
		for (Tester splash : tests)
		{
			splash.executeTest(splashState, parameters);
		}
	}

	@Override
	public void startTest()
	{
		for (Tester splash : tests)
		{
			splash.startTest();
		}
	}

	@Override
	public void stopTest()
	{
		for (Tester splash : tests)
		{
			splash.stopTest();
		}
	}

	/**
	 * A fixed name; the children's names are not included.
	 */
	@Override
	public String getName()
	{
		return "Multitester";
	}
}
