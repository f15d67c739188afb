package com.mirabex.tunekast3.modules;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.utils.Config;

import java.lang.reflect.Field;
import java.util.Properties;

import roboguice.RoboGuice;

/**
 * The app's own Application on the shipped assets/config.properties with some keys set otherwise, as
 * another station's config would set them: they are put into the app's Config before onCreate reads it.
 */
public abstract class StationConfigApplication extends Application {
    /** key, value, key, value... */
    protected abstract String[] keys();

    @Override
    public void onCreate() {
        // This is the Config instance that super.onCreate reads, so changes to it must come before
        // that call.
        Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        try {
            // The private field is reached by name, so renaming it makes every such test fail with
            // an AssertionError.
            Field field = Config.class.getDeclaredField("properties");
            field.setAccessible(true);
            Properties properties = (Properties) field.get(config);
            String[] keys = keys();
            // Keys come in pairs. An odd count throws on the last key, and for a repeated key the
            // later value wins.
            for (int i = 0; i < keys.length; i += 2) {
                properties.setProperty(keys[i], keys[i + 1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
