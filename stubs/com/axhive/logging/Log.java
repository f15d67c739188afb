/* Stand-in for the axhive logging library's Log (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.logging;

/** A logger: e/i/w with a class or a tag, optionally with a Throwable. Subclasses write the lines. */
public abstract class Log {
    static final String DEFAULT_TAG = "TuneKast";

    protected abstract void write(int priority, String tag, String message, Throwable tr);

    /** Ends the logger's output (files are closed; a later line opens them again). */
    public void close() {
    }

    private static String tag(Class<?> clazz) {
        return clazz == null ? DEFAULT_TAG : clazz.getSimpleName();
    }

    public void e(Class<?> clazz, String message) { write(android.util.Log.ERROR, tag(clazz), message, null); }
    public void e(Class<?> clazz, String message, Throwable tr) { write(android.util.Log.ERROR, tag(clazz), message, tr); }
    public void e(String tag, String message) { write(android.util.Log.ERROR, tag, message, null); }
    public void e(String tag, String message, Throwable tr) { write(android.util.Log.ERROR, tag, message, tr); }
    public void e(String message) { write(android.util.Log.ERROR, DEFAULT_TAG, message, null); }
    public void e(String message, Throwable tr) { write(android.util.Log.ERROR, DEFAULT_TAG, message, tr); }

    public void i(Class<?> clazz, String message) { write(android.util.Log.INFO, tag(clazz), message, null); }
    public void i(Class<?> clazz, String message, Throwable tr) { write(android.util.Log.INFO, tag(clazz), message, tr); }
    public void i(String tag, String message) { write(android.util.Log.INFO, tag, message, null); }
    public void i(String tag, String message, Throwable tr) { write(android.util.Log.INFO, tag, message, tr); }
    public void i(String message) { write(android.util.Log.INFO, DEFAULT_TAG, message, null); }
    public void i(String message, Throwable tr) { write(android.util.Log.INFO, DEFAULT_TAG, message, tr); }

    public void w(Class<?> clazz, String message) { write(android.util.Log.WARN, tag(clazz), message, null); }
    public void w(Class<?> clazz, String message, Throwable tr) { write(android.util.Log.WARN, tag(clazz), message, tr); }
    public void w(String tag, String message) { write(android.util.Log.WARN, tag, message, null); }
    public void w(String tag, String message, Throwable tr) { write(android.util.Log.WARN, tag, message, tr); }
    public void w(String message) { write(android.util.Log.WARN, DEFAULT_TAG, message, null); }
    public void w(String message, Throwable tr) { write(android.util.Log.WARN, DEFAULT_TAG, message, tr); }

    /** One text line as the memory and file loggers keep it. */
    static String format(int priority, String tag, String message, Throwable tr) {
        String level = priority == android.util.Log.ERROR ? "E" : priority == android.util.Log.WARN ? "W" : "I";
        StringBuilder sb = new StringBuilder();
        sb.append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(message);
        if (tr != null) {
            sb.append('\n').append(android.util.Log.getStackTraceString(tr));
        }
        return sb.append('\n').toString();
    }
}
