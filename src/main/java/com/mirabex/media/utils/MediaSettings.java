/*
 * Holds string keys for media buffering settings. The comments group them into per-buffer keys
 * (start buffer, read chunk) and per-stream keys (total, pause and restart thresholds,
 * notifications, progressive buffering).
 */
package com.mirabex.media.utils;

public class MediaSettings {
	//per buffer
	public static String SETTING_START_BUFFER = "start_buffer";
	

	public static String SETTING_READ_CHUNK = "read_chunk";
	
	//per stream
	public static String SETTING_TOTAL_BUFFER = "total_buffer";
	public static String SETTING_PAUSE_WHEN_LESS = "pause_bytes";
	public static String SETTING_RESTART_WHEN_MORE = "restart_bytes";
	public static String SETTING_BUFFER_STATE_CHANGE_NOTIFICATION_STEP = "buffer_events_step";
	public static String SETTING_BUFFER_STATE_CHANGE_NOTIFICATION = "buffer_events";
	
	public static String SETTING_USE_PROGRESSIVE_BUFFERING = "progressive_buff";
}
