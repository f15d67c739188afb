/*
 * Runs a list of testers one after another while presenting itself as a single tester. startTest
 * copies the appended tests into a queue whose head is the running test. Each appended test
 * reports completion through a shared listener, which advances the queue. completeCurrent stops
 * the head, drops it and starts the next, and calls stopTest once the queue is empty. Test data
 * and execution calls are forwarded to the running test.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

public class TestingSequence extends SimpleTester
{
	protected ArrayList<Tester>		allTests		= new ArrayList<Tester>();
	/**
	 * Working copy of allTests, rebuilt on each start; element 0 is the running test while the
	 * queue is not empty.
	 */
	protected ArrayList<Tester>		testsQueue		= new ArrayList<Tester>();
	protected Tester	currentTest;
	protected String				description	= "This is squence of many tests";
	protected String				name			= "Test sequence";

	public TestingSequence(TestingHelper testingHelper)
	{
		super(testingHelper);
	}

	public void appendTest(Tester test)
	{
		allTests.add(test);
		// Every appended test shares this listener, so the sequence learns when any of them
		// finishes.
		test.setListener(onCurrentTestComplete);
	}

	public ArrayList<Tester> getTests()
	{
		return allTests;
	}

	public void clear()
	{
		allTests.clear();
		testsQueue.clear();
		currentTest = null;
	}

	/**
	 * Stop the current test and start the next one from the queue.
	 * In case if in queue is not any tests we will stop testing
	 */
	public void completeCurrent()
	{
		if (currentTest != null  )
			currentTest.stopTest();

		if (testsQueue.size() > 0)
			testsQueue.remove(0);

		if (testsQueue.size() > 0) // if queue is not empty - continue
		{
			currentTest = testsQueue.get(0);
			currentTest.startTest();
		}
		else
			// If queue is not contain any data - stop testing
		{
			stopTest();
		}
	}

	/**
	 * Called with the test that finished. If it is the running test, the sequence advances;
	 * otherwise that test is only dropped from the queue so it is not started later.
	 */
	private RunnableWithParams<Tester>	onCurrentTestComplete	= new RunnableWithParams<Tester>()
																{

																	@Override
																	public void run()
																	{
																		if (getParam() != null)
																		{
																			if (currentTest != getParam())
																			{
																				LogFactory
																				.get()
																				.e(TestingSequence.class,
																				"OnCurrentComplete, but current test!=getParam, remove test and continue");
																				testsQueue.remove(getParam());
																			}
																			else
																			// The current test finished - move to the next one
																			{
																				completeCurrent();
																			}
																		}
																		else
																		{
																			LogFactory
																			.get()
																			.e(TestingSequence.class,	"OnCurrentComplete, but getParam == null");
																		}
																	}
																};

	@Override
	public Object prepareTestData(int key, Object value, Object... params)
	{
		// With no running test, the value passes through unchanged.
		if(currentTest != null)
			return currentTest.prepareTestData(key, value, params);
		
		return value;
	}

	@Override
	public void executeTest(int key, Object... params)
	{
		if (currentTest != null)
			currentTest.executeTest(key, params);

		// Key 200 also advances to the next test, after the running test has handled it.
		if (key == 200)
		{
			completeCurrent();
		}
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public void startTest()
	{
		testsQueue.clear();
		testsQueue.addAll(allTests);
		currentTest = null;

		if (currentTest != null)
			currentTest.startTest();
		else
		{
			if (testsQueue.size() > 0)
			{
				currentTest = testsQueue.get(0);
				currentTest.startTest();
			}
			else
				stopTest();

		}


	}

}
