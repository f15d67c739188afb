/*
 * Wraps a Semaphore as a binary signal that cannot hold more than one permit. release runs under
 * the instance lock: it first takes any available permit, then gives one back, so repeated
 * releases still leave exactly one permit. The constructor accepts only 0 or 1.
 */
package com.mirabex.media.utils;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OneReleaseSemaphore {
	Semaphore semaphore;
	
	public OneReleaseSemaphore(int permits) {
		// Values other than 0 or 1 are rejected, which keeps the semaphore binary from the start.
		if(permits>1||permits<0)
			throw new InvalidParameterException("current implementation supports only 1 or 0 as parameter");
		else
			semaphore = new Semaphore(permits);
	}
	
	public void acquire() throws InterruptedException {
		semaphore.acquire();
	}
    

    public boolean tryAcquire() {
    	return semaphore.tryAcquire();
	}

    public boolean tryAcquire(long timeout, TimeUnit unit)
    		throws InterruptedException {
    	return semaphore.tryAcquire(timeout, unit);
	}


	synchronized public void release(){
		semaphore.tryAcquire();
		semaphore.release();
	}
}
