/* Stand-in for the axhive logging library's ToFileLoggerNoEncrypt (not served by the registry): only the
 * members TuneKast3 calls. Appends plain-text lines to <files dir>/logs/log_no_encrypt.txt. */
package com.axhive.logging;

public class ToFileLoggerNoEncrypt extends ToFileLogger {

    public ToFileLoggerNoEncrypt() {
        super("log_no_encrypt");
    }
}
