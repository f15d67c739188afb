/* Stand-in for the LVDO/Chocolate ad SDK's ChocolateLogger (missing from the first commit): the
   SDK's logger, switched on and off with the deprecated ElmeliaLogger it replaces. */
package com.elmelia.ads.lw;

@SuppressWarnings("deprecation")
public final class ChocolateLogger {

    private ChocolateLogger() {
    }

    public static void d(String tag, String log) {
        ElmeliaLogger.d(tag, log);
    }

    public static void i(String tag, String log) {
        ElmeliaLogger.i(tag, log);
    }

    public static void w(String tag, String log) {
        ElmeliaLogger.w(tag, log);
    }

    public static void e(String tag, String log) {
        ElmeliaLogger.e(tag, log);
    }

    public static void e(String tag, String log, Throwable t) {
        ElmeliaLogger.e(tag, log, t);
    }
}
