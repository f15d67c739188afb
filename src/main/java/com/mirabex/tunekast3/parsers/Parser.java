/*
 * Declares the one-method contract that turns a string into a model of type T, which the
 * multistation parsers implement.
 */
package com.mirabex.tunekast3.parsers;

public interface Parser<T> {
	
    T parse(String model);

}
