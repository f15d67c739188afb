/* Stand-in for the axhive logging library's ToFileLogger (not served by the registry): only the members
 * TuneKast3 calls. Appends the lines to <files dir>/logs/log.txt (kept under 1 MB, the previous part in
 * log.1.txt). The real one encrypts the file; this one writes the plain text, like ToFileLoggerNoEncrypt. */
package com.axhive.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ToFileLogger extends Log {
    static final long MAX_FILE_SIZE = 1024 * 1024;

    private final String name;
    private Writer writer;
    private File current;

    public ToFileLogger() {
        this("log");
    }

    protected ToFileLogger(String name) {
        this.name = name;
    }

    private static File logDir() {
        Context context = LogFactory.getContext();
        return context == null ? null : new File(context.getFilesDir(), "logs");
    }

    @Override
    protected synchronized void write(int priority, String tag, String message, Throwable tr) {
        try {
            if (writer == null) {
                File dir = logDir();
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                    return;
                }
                current = new File(dir, name + ".txt");
                writer = new OutputStreamWriter(new FileOutputStream(current, true), "UTF-8");
            }
            writer.write(format(priority, tag, message, tr));
            writer.flush();
            if (current.length() > MAX_FILE_SIZE) {
                close();
                File previous = new File(current.getParentFile(), name + ".1.txt");
                previous.delete();
                current.renameTo(previous);
            }
        } catch (IOException e) {
            android.util.Log.e("ToFileLogger", "Fail to write log to " + current, e);
            close();
        }
    }

    @Override
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    /** The log files on disk, oldest first. */
    public synchronized List<File> listLogFiles() {
        List<File> files = new ArrayList<File>();
        File dir = logDir();
        if (dir != null) {
            for (String fileName : new String[]{name + ".1.txt", name + ".txt"}) {
                File file = new File(dir, fileName);
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
