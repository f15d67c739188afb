/*
 * Adds a one-shot watchdog to a tester: resetTimer replaces any pending timer with a fresh one
 * that calls onTimeout after getTimeout milliseconds (60000 by default), and cancelTimer stops it.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TesterWithTimeout extends SimpleTester
{
	protected Timer			timer;

	public TesterWithTimeout(TestingHelper dataEmulator)
	{
		super(dataEmulator);
	}

	protected void onTimeout()
	{
		throw new RuntimeException("TesterWithTimeout : Timeout exception. timeout was = " + getTimeout());
	}

	protected synchronized void resetTimer()
	{
		if (timer != null)
			timer.cancel();
		// A new Timer is created because a cancelled Timer cannot schedule again.
		timer = new Timer("TimerFor_" + getName());
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				onTimeout();
			}
		}, getTimeout());
	}

	protected synchronized void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	protected long getTimeout()
	{
		return 60 * 1000;
	}
}
