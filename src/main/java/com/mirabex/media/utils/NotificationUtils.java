/*
 * Empty class with no fields or methods.
 */
package com.mirabex.media.utils;

public class NotificationUtils {
}
