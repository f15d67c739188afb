/*
 * Keeps track of the app's UI language and maps it to the language code sent to a service.
 * initialize records the language the app started with, seeds or loads the last saved language
 * from default SharedPreferences, and builds a lowercase alias map from two parallel string-array
 * resources. Public entry points that need context call checkInitialized first, so they can work
 * before initialize is called explicitly. getStringByLocal loads a single string resource in
 * another language without changing the app's own Resources, using a different method on each side
 * of API 17.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;

/**
 * Marked for the Guice injector as a singleton, so everything that injects this class shares the
 * same saved-language state.
 */
@Singleton
public class LocaleHelper {
    public static final String SHARE_PREVIOUS_APP_LANG = "SHARE_PREVIOUS_APP_LANG";
    public static final String SHARE_APP_START_LANG = "SHARE_APP_START_LANG";
    public static final String DEFAULT_SERVICE_LANGUAGE = "eng".toLowerCase();
    public static final String DEFAULT_SYSTEM_LANGUAGE = "en".toLowerCase();
    private Context appContext;
    private SharedPreferences preferences;
    private String lastSavedAppLang;
    private String appStartLang;
    /**
     * Stays empty until initialize runs, then holds the service code for the start language.
     */
    private String requestLang = "";
    /**
     * Keys are lowercase system language codes and values are lowercase service codes;
     * getServiceLanguage looks up keys here.
     */
    private HashMap<String, String> systemAndRequestLanguageAliases = new HashMap<String, String>();
    private boolean initialized = false;

    public void initialize(Context context) {
        initialized = true;
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        appStartLang = appContext.getResources().getConfiguration().locale.getLanguage();
        // Overwritten on every initialize, so this always reflects the current launch rather than
        // the first install.
        preferences.edit().putString(SHARE_APP_START_LANG, appStartLang).commit();
        lastSavedAppLang = preferences.getString(SHARE_PREVIOUS_APP_LANG, "");
        // On the first run nothing is stored yet, so the start language becomes the saved one and
        // is persisted straight away.
        if (TextUtils.isEmpty(lastSavedAppLang)) {
            lastSavedAppLang = appStartLang;
            preferences.edit().putString(SHARE_PREVIOUS_APP_LANG, lastSavedAppLang).commit();
        }

        String[] supportedLanguages = context.getResources().getStringArray(R.array.supported_system_languages);
        String[] serviceAliases = context.getResources().getStringArray(R.array.service_language_aliases);

        systemAndRequestLanguageAliases.clear();
        // The two arrays are paired by index. For example, supported {"EN","de","fr"} with aliases
        // {"eng","ger"} gives en→eng, de→ger and fr→eng, because languages past the end of the
        // alias array fall back to the default service code.
        if (supportedLanguages != null && supportedLanguages.length > 0 && serviceAliases != null) {
            for (int i = 0; i < supportedLanguages.length; i++) {
                supportedLanguages[i] = supportedLanguages[i].toLowerCase();
                if (i < serviceAliases.length) {
                    systemAndRequestLanguageAliases.put(supportedLanguages[i], serviceAliases[i].toLowerCase());
                } else {
                    systemAndRequestLanguageAliases.put(supportedLanguages[i], DEFAULT_SERVICE_LANGUAGE);
                }
            }
        } else {
            // With no supported-language list or no alias array, only English is mapped.
            systemAndRequestLanguageAliases.put(DEFAULT_SYSTEM_LANGUAGE, DEFAULT_SERVICE_LANGUAGE);
        }
        requestLang = getServiceLanguage(appStartLang);
    }

    private void checkInitialized() {
        // If the context is missing, it is taken from LogFactory so that lazy initialization still
        // has something to read resources and preferences from.
        if (appContext == null) {
            appContext = LogFactory.getContext().getApplicationContext();
        }
        if (!initialized) {
            initialize(appContext);
        }


    }

    public String getServiceLanguage(String currentLang) {
        if (TextUtils.isEmpty(currentLang)) {
            return DEFAULT_SERVICE_LANGUAGE;
        }

        // Lookup is case-insensitive on the input. Unmapped languages and empty input both return
        // "eng".
        currentLang = systemAndRequestLanguageAliases.get(currentLang.toLowerCase());

        if (TextUtils.isEmpty(currentLang)) {
            return DEFAULT_SERVICE_LANGUAGE;
        }
        return currentLang;
    }

    public String getRequestLang() {
        return requestLang;
    }

    public String getAppStartLang() {
        return appStartLang;
    }

    public String getLastSavedAppLang() {
        return lastSavedAppLang;
    }

    public void setLastSavedAppLang(String lang) {
        checkInitialized();
        // Writes to preferences only when the value actually changes; an empty stored value is
        // always replaced.
        if (TextUtils.isEmpty(this.lastSavedAppLang) || !this.lastSavedAppLang.equalsIgnoreCase(lang)) {
            this.lastSavedAppLang = lang;
            preferences.edit().putString(SHARE_PREVIOUS_APP_LANG, lang).commit();
        }
    }


    public boolean checkLangChangedFromStart() {
        checkInitialized();
        // Compares the language in the live configuration with the one recorded at startup. When
        // they differ, the start language, not the current one, is stored as the last saved
        // language.
        boolean retsult = !appContext.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(appStartLang);
        if (retsult) {
            setLastSavedAppLang(appStartLang);
        }
        return retsult;
    }

    public boolean checkLanguageChangedFromPreviousStartAndUpdateLanguage(String newLang) {
        // The result is computed before saving, so it compares against the value from the previous
        // run.
        boolean result = !lastSavedAppLang.equalsIgnoreCase(newLang);
        setLastSavedAppLang(newLang);
        return result;
    }


    public String getStringByLocal(int id, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getStringByLocalPlus17(id, language);
        } else {
            return getStringByLocalBefore17(id, language);
        }
    }

    private String getStringByLocalPlus17(int id, String language) {
        checkInitialized();
        // Works on a copy of the configuration inside a derived context, so the app's own
        // resources keep their locale.
        Configuration conf = new Configuration(appContext.getResources().getConfiguration());
        conf.setLocale(new Locale(language));
        Context localizedContext = appContext.createConfigurationContext(conf);
        return localizedContext.getResources().getString(id);
    }

    private String getStringByLocalBefore17(int id, String language) {
        checkInitialized();
        Resources currentResources = appContext.getResources();
        AssetManager assets = currentResources.getAssets();
        DisplayMetrics metrics = currentResources.getDisplayMetrics();
        Configuration config = new Configuration(currentResources.getConfiguration());
        Locale locale = new Locale(language);
        // Changes the JVM default locale for the whole process, and that change is not undone
        // after the string is read.
        Locale.setDefault(locale);
        config.locale = locale;
        Resources defaultResources = new Resources(assets, metrics, config);
        String result = defaultResources.getString(id);
        defaultResources = new Resources(assets, metrics, currentResources.getConfiguration());
        return result;
    }
}
