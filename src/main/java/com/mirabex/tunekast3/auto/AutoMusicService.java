/*
 * An empty class; AndroidAutoService uses it only as a log tag and broadcast group name.
 */
package com.mirabex.tunekast3.auto;

public class AutoMusicService {
}
