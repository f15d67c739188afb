/* Stand-in for the axhive logging library's SaveLastLogger (not served by the registry): only the members
 * TuneKast3 calls. Keeps the last lines (about 20 KB of text) in memory. The real one encrypts what it keeps;
 * this one keeps the plain text, like SaveLastLoggerNoEncrypt. */
package com.axhive.logging;

import java.util.ArrayDeque;

public class SaveLastLogger extends Log {
    static final int MAX_CHARS = 20 * 1024;

    private final ArrayDeque<String> lines = new ArrayDeque<String>();
    private int size;

    @Override
    protected synchronized void write(int priority, String tag, String message, Throwable tr) {
        String line = format(priority, tag, message, tr);
        lines.addLast(line);
        size += line.length();
        while (size > MAX_CHARS && lines.size() > 1) {
            size -= lines.removeFirst().length();
        }
    }

    /** The kept lines, oldest first. */
    public synchronized String getLastLogs() {
        StringBuilder sb = new StringBuilder(size);
        for (String line : lines) {
            sb.append(line);
        }
        return sb.toString();
    }
}
