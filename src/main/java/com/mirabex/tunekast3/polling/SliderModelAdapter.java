/*
 * Declares a class with no fields or methods of its own.
 */
package com.mirabex.tunekast3.polling;

public class SliderModelAdapter {

}
