/*
 * Keeps pending crash reports as serialized CrashData files in the app's private
 * "admarvel_crashes" directory. writeCrashReport stores one object per file, named from the
 * current time. readCrashReport takes one file back and deletes it, so a stored report is returned
 * only once. Both methods swallow every exception, so a failure shows only as a null result or a
 * file that was never written.
 */
package com.admarvel.android.ads.internal.crashreport;

import android.content.Context;

import com.admarvel.android.ads.internal.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class CrashFileStore {
    static CrashData readCrashReport(Context context) {

        try {
            Logger.log("CrashReportManager:readFromFile - getting the crash details in to private directory.", Logger.LogLevel.LEVEL_PRIVATE);
            File crashDir = context.getDir("admarvel_crashes", Context.MODE_PRIVATE);

            if (crashDir != null) {
                File[] list = crashDir.listFiles();
                // Only the first file in listing order whose name starts with "adm_crash" is read;
                // the rest wait for later calls. A read or cast failure jumps to the catch before
                // the delete, so that file stays and the result is null.
                if (list.length > 0) {
                    for (File file : list) {
                        if( file.getName().startsWith("adm_crash")) {
                            FileInputStream fin = new FileInputStream(file);
                            ObjectInputStream inputbject = new ObjectInputStream(fin);
                            CrashData info = (CrashData) inputbject.readObject();
                            inputbject.close();
                            
                            file.delete();
                            return info;
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        }
        return null;
    }

    static void writeCrashReport(CrashData info , Context context) {
        Logger.log("CrashReportManager:WriteToFile - saving the crash details in to private directory.", Logger.LogLevel.LEVEL_PRIVATE);
        if(context == null || info == null) {
            return;
        }

        try {
            File dir = context.getDir("admarvel_crashes", Context.MODE_PRIVATE);
            long timestamp = System.currentTimeMillis();
            String prefix = timestamp + "_";

            // At 1000 ms the name is adm_crash_1000_.txt, which carries the prefix readCrashReport
            // looks for.
            File reportFile = new File(dir, "adm_crash_" + prefix + ".txt");
            FileOutputStream fout = new FileOutputStream(reportFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(info);
            oos.close();
            fout.close();
        } catch(Exception exception) {
        }
    }
}
