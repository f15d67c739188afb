/*
 * Runs the subclass's blocking read() on a new worker thread and makes the caller wait for its
 * result on this object's monitor, so the wait can end in InterruptedException even if read()
 * ignores interrupts.
 */
package com.mirabex.media;

public abstract class InterruptableRead<T, E extends Throwable>
{
	public T get() throws InterruptedException, E 
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					data = read();
				} catch (Throwable e) {
					exception = e;
				}
				setDataIsReady(true);
				synchronized (InterruptableRead.this) {
					InterruptableRead.this.notify();
				}
			}
		}, "interruptableRead").start();

		// check and wait under the same lock so a notify between them is not lost
		synchronized (this) {
			while (!isDataIsReady()) {
				this.wait();
			}
		}

		// The cast to E is unchecked, so a RuntimeException or Error caught from read() is
		// rethrown unchanged as well.
		if (exception != null) {
			throw (E)exception;
		} else {
			return data;
		}
	}

	private T data;
	private Throwable exception = null;

	protected abstract T read() throws E;

	private boolean dataIsReady = false;
	private Object dataIsReadyLockObject = new Object();

	public boolean isDataIsReady() {
		synchronized (dataIsReadyLockObject) {
			return dataIsReady;
		}
	}

	public void setDataIsReady(final boolean dataIsReady) {
		synchronized (dataIsReadyLockObject) {
			this.dataIsReady = dataIsReady;
		}
	}
}
