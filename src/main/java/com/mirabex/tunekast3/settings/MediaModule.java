/*
 * Guice bindings that make injection of the media preference and notification interfaces resolve
 * to this app's settings-backed implementations.
 */
package com.mirabex.tunekast3.settings;

import com.mirabex.media.IMediaNotifications;
import com.mirabex.media.IMediaPreferences;
import com.google.inject.AbstractModule;

public class MediaModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(IMediaPreferences.class).to(MediaPreferences.class);
		bind(IMediaNotifications.class).to(MediaNotifications.class);
	}
}
