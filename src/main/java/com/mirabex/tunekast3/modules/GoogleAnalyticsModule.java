/*
 * Declares an empty class with no fields or methods.
 */
package com.mirabex.tunekast3.modules;

public class GoogleAnalyticsModule {
}
