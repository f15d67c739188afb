/*
 * Base tester with fixed name and description strings, which also works as a tester that does
 * nothing. It tracks a status code: 0 when created, 1 after startTest, 2 after stopTest or
 * Success, 3 after Fail. Fail and Success set resultMessage for getResult. The completion listener
 * is only stored here.
 */
package com.mirabex.tunekast3.test.utils;

import android.app.Activity;
import android.view.View;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.axhive.utils.RunnableWithParams;

/**
 * класс тестов, добавьте в него все общие вещи.
 * так же можно использовать для тестов, как заглушку.
 */
public class SimpleTester implements Tester
{
	public SimpleTester(TestingHelper testingHelper)
	{
		this.testingHelper = testingHelper;
		status = 0;
		this.resultMessage = "This is just dummy - no results";
	}

	/**
	 * Held for subclasses; nothing in this class uses it.
	 */
	protected TestingHelper testingHelper;

	protected Object configuration;
	@Override
	public void setConfiguration(Object configuration)
	{
		this.configuration = configuration;
	}
	@Override public Object getConfiguration()
	{
		return configuration;
	}

	/**
	 * Passes the previous data through, which ParallelTester relies on when it chains children.
	 */
	@Override
	public Object prepareTestData(int splashState, Object lastSplashData, Object... parameters)
	{
		return lastSplashData;
	}

	@Override
	public void executeTest(int splashState, Object... parameters)
	{
	}

	@Override
	public String getName()
	{
		return "SimpleTest";
	}

	protected String resultMessage;
	@Override
	public String getResult()
	{
		return resultMessage;
	}

	protected int status;
	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public String getDescription()
	{
		return "This is just dummy class for testing. " +
				"This test does doing nothing";
	}

    /**
     * Stored by setListener but never called in this class.
     */
    protected RunnableWithParams<Tester> onCompleteListener;
	@Override public void setListener( RunnableWithParams<Tester> listener )
	{
		onCompleteListener = listener;
	}

	@Override
	public View createConfigurationView(Activity activity,Runnable onOk)
	{
		return null;
	}

	@Override
	public void startTest()
	{
		status = 1;
	}

	@Override
	public void stopTest()
	{
		status = 2;
	}

	/**
	 * Calls stopTest first, then sets status 3, so a subclass's stopTest runs but the final status
	 * is always 3. The parameters are not used.
	 */
	protected void Fail( String message, Object... parameters)
	{
		stopTest();
		resultMessage = "Fail: " + message;
		status = 3;
	}

	/**
	 * Calls stopTest, then sets status 2, so the final status is 2 even if a subclass's stopTest
	 * set another value.
	 */
	protected void Success(String message)
	{
		stopTest();
		resultMessage = "Success : " + message;
		status = 2;
	}

}
