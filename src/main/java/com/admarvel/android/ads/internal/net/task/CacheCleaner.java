package com.admarvel.android.ads.internal.net.task;

import android.os.AsyncTask;
import android.os.Environment;

import com.admarvel.android.ads.internal.DeviceInfo;

import java.io.File;

/**
 * Deletes old tracker files from external storage off the main thread. It always returns null.
 */
public class CacheCleaner extends AsyncTask<Object, Object, Object> {

    /**
     * Age limit in milliseconds: 864000000 ms is 10 days.
     */
    private static long maxAge = 864000000L;



    @Override
    protected Object doInBackground(Object... params) {
        try{
            File root;
            boolean externalStorageAvailable;
            boolean externalStorageWriteable;
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                externalStorageAvailable = externalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                externalStorageAvailable = true;
                externalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                externalStorageAvailable = externalStorageWriteable = false;
            }


            // Runs only when storage is mounted read-write. Read-only or missing media leaves the
            // files alone.
            if (externalStorageAvailable && externalStorageWriteable){
                root = Environment.getExternalStorageDirectory();
                File savedFolder = new File(root, "/" + DeviceInfo.getString("adm_tracker_dir"));
                if (savedFolder.exists()){
                    // delete tracker files older than maxAge
                    for (File file : savedFolder.listFiles()){
                        // A file exactly maxAge old is kept. Only strictly older files are
                        // deleted.
                        if ((System.currentTimeMillis() - file.lastModified()) > maxAge){
                            file.delete();
                        }
                    }
                }
            }


        } catch (Exception e){
            // Any error ends the pass. It is printed, not rethrown, and the task still returns
            // null.
            e.printStackTrace();
        }


        return null;


    }
       
}
