/* Stand-in for the axhive logging library's LogFactory (not served by the registry): only the members
 * TuneKast3 calls. get() logs through android.util.Log and every logger the saved configuration enables
 * (SAVE_LAST on by default, the file loggers off); getBy(name) gives the named logger itself. */
package com.axhive.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LogFactory {

    public enum LogNames {
        SAVE_LAST(true), SAVE_TO_FILE(false), SAVE_TO_FILE_NO_ENCRYPT(false), SPECIAL_AD(true), DUMMY(false);

        final boolean enabledByDefault;

        LogNames(boolean enabledByDefault) {
            this.enabledByDefault = enabledByDefault;
        }
    }

    /** Names whose loggers get() writes to when they are enabled (SPECIAL_AD is written only through getBy). */
    private static final LogNames[] CHAIN = {LogNames.SAVE_LAST, LogNames.SAVE_TO_FILE, LogNames.SAVE_TO_FILE_NO_ENCRYPT};
    private static final String PREFERENCES = "com.axhive.logging";

    /** False once the app has prepared its objects after the process start. */
    public static boolean justNowStarted = true;

    private static ContextGetter contextGetter;
    private static final Map<LogNames, Log> loggers = new EnumMap<LogNames, Log>(LogNames.class);
    private static volatile ChainLog chain;

    public static void setContextGetter(ContextGetter getter) {
        contextGetter = getter;
    }

    public static Context getContext() {
        ContextGetter getter = contextGetter;
        return getter == null ? null : getter.getContext();
    }

    /** (Re)builds the logger get() returns from the saved configuration. */
    public static synchronized void configure() {
        ConfigurationHelper config = new ConfigurationHelper();
        List<Log> logs = new ArrayList<Log>();
        for (LogNames name : CHAIN) {
            if (config.isLoggerEnabled(name)) {
                logs.add(getBy(name));
            } else {
                getBy(name).close();
            }
        }
        chain = new ChainLog(logs);
    }

    public static Log get() {
        ChainLog current = chain;
        if (current == null) {
            configure();
            current = chain;
        }
        return current;
    }

    /** The logger of that name (made on first use). */
    public static synchronized Log getBy(LogNames name) {
        Log log = loggers.get(name);
        if (log == null) {
            switch (name) {
                case SAVE_LAST:
                case SPECIAL_AD:
                    log = new SaveLastLogger();
                    break;
                case SAVE_TO_FILE:
                    log = new ToFileLogger();
                    break;
                case SAVE_TO_FILE_NO_ENCRYPT:
                    log = new ToFileLoggerNoEncrypt();
                    break;
                default:
                    log = new Log() {
                        @Override
                        protected void write(int priority, String tag, String message, Throwable tr) {
                        }
                    };
            }
            loggers.put(name, log);
        }
        return log;
    }

    public static void e(String message) {
        get().e(message);
    }

    public static void e(String message, Throwable tr) {
        get().e(message, tr);
    }

    public static void i(String message) {
        get().i(message);
    }

    public static void w(String message, Throwable tr) {
        get().w(message, tr);
    }

    /** The trace as text, without its first {@code skip} elements. */
    public static String traceToString(StackTraceElement[] trace, int skip) {
        StringBuilder sb = new StringBuilder();
        if (trace != null) {
            for (int i = Math.max(skip, 0); i < trace.length; i++) {
                sb.append("\n\tat ").append(trace[i]);
            }
        }
        return sb.toString();
    }

    private static SharedPreferences preferences() {
        Context context = getContext();
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Writes to logcat and to each enabled logger. */
    private static class ChainLog extends Log {
        private final List<Log> logs;

        ChainLog(List<Log> logs) {
            this.logs = logs;
        }

        @Override
        protected void write(int priority, String tag, String message, Throwable tr) {
            String text = message == null ? "null" : message;
            if (tr != null) {
                text += '\n' + android.util.Log.getStackTraceString(tr);
            }
            android.util.Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
            for (Log log : logs) {
                log.write(priority, tag, message, tr);
            }
        }

        @Override
        public void close() {
            for (Log log : logs) {
                log.close();
            }
        }
    }

    /** Reads and changes which loggers are enabled (kept in SharedPreferences; configure() applies them). */
    public static class ConfigurationHelper {
        private final Map<LogNames, Boolean> states = new EnumMap<LogNames, Boolean>(LogNames.class);

        public ConfigurationHelper() {
            SharedPreferences preferences = preferences();
            for (LogNames name : LogNames.values()) {
                states.put(name, preferences == null ? name.enabledByDefault
                        : preferences.getBoolean(name.name(), name.enabledByDefault));
            }
        }

        public boolean isLoggerEnabled(LogNames name) {
            return states.get(name);
        }

        public void enableLogger(LogNames name) {
            states.put(name, true);
        }

        public void saveConfig() {
            SharedPreferences preferences = preferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                for (Map.Entry<LogNames, Boolean> state : states.entrySet()) {
                    editor.putBoolean(state.getKey().name(), state.getValue());
                }
                editor.commit();
            }
        }

        /** Enables or disables the logger, saves the configuration and applies it. */
        public void changeLoggerState(LogNames name, boolean enabled) {
            states.put(name, enabled);
            saveConfig();
            configure();
        }
    }
}
