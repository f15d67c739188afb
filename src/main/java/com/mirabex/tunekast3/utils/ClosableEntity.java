/*
 * Implemented by objects that can report whether they were closed.
 */
package com.mirabex.tunekast3.utils;

public interface ClosableEntity {

	boolean isClosed();
}
