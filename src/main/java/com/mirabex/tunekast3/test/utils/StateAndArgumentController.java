/*
 * Passes each test callback to a waiter: when the state matches and the waiter's check accepts the
 * parameters, the waiter gets the owning tester through onFound.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.test.Tester;

public class StateAndArgumentController implements TestingUtility.TesterFilter
{
	private TestingUtility.StateAndArgumentsWaiter waiter;
	private Tester owner;

	public StateAndArgumentController(TestingUtility.StateAndArgumentsWaiter waiter,Tester parent)
	{
		this.waiter = waiter;
		this.owner = parent;
	}

	public void setWaiter(TestingUtility.StateAndArgumentsWaiter waiter)
	{
		this.waiter = waiter;
	}

	/**
	 * Returns true whenever a waiter is set, whether or not it matched. It returns false only when
	 * no waiter is set.
	 */
	@Override public boolean handleTest( int state, Object... parameters )
	{
		boolean result = false;
		if( waiter!=null )
		{
			if( waiter.state()==state )
			{
				if(waiter.check(parameters))
				{
					waiter.onFound(owner);
				}
			}
			result = true;
		}
		return result;
	}


}
