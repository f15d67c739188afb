package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Injector;
import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.settings.MediaPreferences;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.TunekastImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The manifest's Application starts, its RoboGuice injector builds from roboguice_modules, and Config reads the assets. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSetupTest {

    @Test
    public void injectorAndConfigLoadAsTheAppReadsThem() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);

        Injector injector = RoboGuice.getBaseApplicationInjector(app);
        assertTrue(injector.getInstance(IMediaPreferences.class) instanceof MediaPreferences);
        assertTrue(injector.getInstance(ImageLoader.class) instanceof TunekastImageLoader);

        Config config = injector.getInstance(Config.class);
        assertTrue(config.getProperty("customStationProfileUrl").startsWith("http://127.0.0.1:"));
        assertTrue(config.isEnabled("supportNielsen"));
        assertFalse(config.isEnabled("useTriton"));
        assertFalse(config.isEnabled("noSuchKey"));
        assertEquals("fallback", config.getProperty("noSuchKey", "fallback"));
    }
}
