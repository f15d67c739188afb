/*
 * Result callback: data on success, a socket timeout, or another error.
 */
package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

public interface DataCallback<T> {
	
	public void onReady( T data );
	public void onTimeout( SocketTimeoutException exc );
	public void onError( Exception exc );
}
