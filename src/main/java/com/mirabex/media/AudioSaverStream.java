/*
 * Wraps an audio InputStream so every byte read through it is also copied to a timestamped .raw
 * file under the app's external files directory. A matching .dat file records the stream URL and
 * metadata offset. The constructor prunes the oldest snapshots and opens both files; if either
 * step fails it clears canWrite, and the read methods then pass data straight through from the
 * wrapped stream. Each read overload forwards to the wrapped stream, appends what it got to the
 * copy, and calls closeIfVeryBig, which stops copying once the size limit is passed.
 */
package com.mirabex.media;

import android.content.Context;
import android.os.Environment;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AudioSaverStream extends InputStream
{
    private InputStream 		stream;
    private FileOutputStream 	outStream;
    /**
     * Gates copying. It is false when external storage is not mounted, when file setup failed, or
     * after the size limit closed the copy; reads then go straight to the wrapped stream.
     */
    private boolean 			canWrite;
    private Context 			context;

    /**
     * Counts every entry in the snapshot folder, .raw and .dat alike, so each saved stream uses
     * two of these slots.
     */
    public static int    MAX_FILES 		= 10;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; copying stops after the first read that takes
     * bytesWrited past this.
     */
    public static long MAX_FILE_SIZE	= 50 * 1024 * 1024;

    /**
     * Running totals used for the log lines; bytesWrited also drives the size limit in
     * closeIfVeryBig.
     */
    private long bytesRead;
    private long bytesWrited = 0;

    public AudioSaverStream(InputStream stream, Context credencials, String url, int metaOffset)
    {
        this.stream = stream;
        context = credencials;

        canWrite = isSDCardAvailable();
        if (!canWrite) {
            Log log = LogFactory.get();
            log.e(getClass(), "Sd card is unavailable, can`t save Stream.");
        }
        else {
            try {
                File parentFile = new File(getFilesDir());
                if (!parentFile.exists())
                    parentFile.mkdirs();
                // Pruning runs before the new files are created, so the count covers only earlier
                // snapshots.
                removeOldFiles(parentFile);

                outStream = new FileOutputStream(genAudioFileName());
                // The metadata file is written and closed at once; only the audio copy stays open
                // for later reads.
                PrintWriter writer = new PrintWriter(genMetadataFileName());
                writer.println("url: " + url);
                writer.println("metadataOffset: " + metaOffset);
                writer.close();
            }
            catch (Exception e) {
                // Any failure here, including a null external files directory reaching
                // getFilesDir, turns copying off instead of failing the constructor.
                canWrite   = false;
                Log log = LogFactory.get();
                log.e(getClass(), "Can`t create Output file, can`t save Stream.", e);
            }
        }
    }

    public boolean isSDCardAvailable()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or removed storage disables copying.
        return (state.equals(Environment.MEDIA_MOUNTED));
    }

    private String getFilesDir()
    {
        // getExternalFilesDir(null) is the app's own folder on external storage; a null result is
        // absorbed by the constructor's catch.
        File f = context.getExternalFilesDir(null);
        return (f.getAbsolutePath() + "/stream-snapshot/");
    }

    private String genOnlyFileName()
    {
        // Names carry day, month, year, hour, minute and second, with the hour on a 12-hour clock
        // (hh).
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy_hh-mm-ss");
        return (getFilesDir() + fmt.format(new Date()));
    }

    private String genAudioFileName()
    {
        return (genOnlyFileName() + ".raw");
    }

    private String genMetadataFileName()
    {
        return (genOnlyFileName() + ".dat");
    }

    private void removeOldFiles(File parentFile)
    {
        File[] logFiles = parentFile.listFiles();
        // Nothing is deleted until the folder holds MAX_FILES entries. With 12 entries and
        // MAX_FILES 10, the loop deletes 12 - 10 + 1 = 3 files, the three oldest after sorting,
        // leaving 9.
        if (logFiles!=null && logFiles.length>=MAX_FILES) {
            // Sorting of files and deleting old ones
            SortableFile[] sortedFiles = new SortableFile[logFiles.length];
            for (int cnt = 0; cnt < sortedFiles.length; cnt ++) {
                sortedFiles[cnt] = new SortableFile(logFiles[cnt]);
            }
            Arrays.sort(sortedFiles);

            for (int i = 0; i < logFiles.length - MAX_FILES + 1; i++) {
                sortedFiles[i].getFile().delete();
            }
        }
    }

    /**
     * Orders files by last-modified time, ascending, so index 0 after Arrays.sort is the oldest
     * file.
     */
    private class SortableFile implements Comparable<Object>
    {
        private File file;

        public File getFile()
        {
            return file;
        }

        public SortableFile(File file)
        {
            this.file = file;
        }

        public int compareTo(Object loc)
        {
            File file = ((SortableFile)loc).getFile();
            if (this.file.lastModified() > file.lastModified()) // oldest first
                return 1;
            else if (this.file.lastModified() < file.lastModified())
                return -1;
            else
                return 0;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!canWrite)
            return stream.read(b, off, len);

        // The copy writes exactly the span the wrapped stream filled, from off up to off + read.
        int read = stream.read(b, off, len);
        bytesRead += read;

        Log log = LogFactory.get();
        log.i(AudioSaverStream.class, "read = " + bytesRead);
        // Write and close errors are only logged; the caller still gets the bytes read, so a
        // failing copy does not interrupt playback.
        try {
            outStream.write(b, off, read);
            bytesWrited += read;
            log = LogFactory.get();
            log.i(AudioSaverStream.class, "written = " + bytesWrited);
            closeIfVeryBig();

        } catch (Exception e) {
            log = LogFactory.get();
            log.e(getClass(), "Can`t write to Output.", e);
        }

        return read;
    }

    @Override
    public int read() throws IOException {
        if (!canWrite)
            return stream.read();

        int read = stream.read();
        bytesRead++;
        Log log = LogFactory.get();
        log.i(AudioSaverStream.class, "read = " + bytesRead);
        try {
            // FileOutputStream.write(int) keeps only the low eight bits of the returned value.
            outStream.write(read);
            bytesWrited++;
            log = LogFactory.get();
            log.i(AudioSaverStream.class, "written = " + bytesWrited);
            closeIfVeryBig();

        } catch (Exception e) {
            log = LogFactory.get();
            log.e(getClass(), "Can`t write to Output.", e);
        }

        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        if (!canWrite)
            return stream.read(b);

        int read = stream.read(b);
        bytesRead += read;
        Log log = LogFactory.get();
        log.i(AudioSaverStream.class, "read = " + bytesRead);
        try {
            outStream.write(b, 0, read);
            bytesWrited += read;
            log = LogFactory.get();
            log.i(AudioSaverStream.class, "written = " + bytesWrited);

            closeIfVeryBig();

        } catch (Exception e) {
            log = LogFactory.get();
            log.e(getClass(), "Can`t write to Output.", e);
        }

        return read;
    }

    @Override
    public void close() throws IOException {
        // Closes only the copy file; the wrapped stream is not closed here. Setting outStream to
        // null makes a repeated call skip the close.
        if (outStream != null)
            outStream.close();
        outStream = null;
    }

    private void closeIfVeryBig()
    {
        // Checked after each write, so the file can pass the limit by up to one read's worth
        // before it is closed; clearing canWrite then sends later reads straight through.
        if (bytesWrited > MAX_FILE_SIZE) {
            try {
                outStream.close();
                outStream = null;
                canWrite  = false;
            } catch (Exception e) {
                canWrite  = false;
                Log log = LogFactory.get();
                log.e(getClass(), "Can`t close Output file.", e);
            }
        }
    }
}
