/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.mirabex.tunekast3.activities;

public class SmsStationActivity {}
