/*
 * Guice singleton holding settings read once from the config.properties asset. If the asset cannot
 * be read, the error is logged and each lookup returns null or the given default.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@Singleton
public class Config {

    private Properties properties = new Properties();

    /**
     * The asset read happens here, on the thread that injects the singleton.
     */
    @Inject
    public Config(Context context) {
        super();

        try {
            InputStream assetsStream = context.getAssets().open("config.properties");
            try {
                properties.load(assetsStream);
            } finally {
                assetsStream.close();
            }
        } catch (IOException e) {
            LogFactory.get().e(MirabexHttpUtils.class, "can't load config.properies", e);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean isEnabled(String key) {
        String value = properties.getProperty(key);
        // Only "true", in any letter case, enables a key; "yes", "1" or a missing key give false.
        return !TextUtils.isEmpty(value) && Boolean.TRUE.toString().equalsIgnoreCase(value);
    }
}
