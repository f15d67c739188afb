/*
 * Reports external storage status and free space, and builds file paths under the app's external
 * alarms directory.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class CardUtils {

	
	public boolean isSDCardAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public long getAvailableBytesOnSDCard() {
	    // Stays -1 when storage is not mounted.
	    long result = -1;
	    if (isSDCardAvailable()) {
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    	// Casting both factors to long avoids int overflow: 1,000,000 blocks of 4096 bytes
	    	// give 4,096,000,000, beyond int's range.
	    	result = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
	    }
	    return result;
	} 
	


    public File getPathToAlarmsDir(Context ctx, String fileName) {
        File dir = new File(ctx.getExternalFilesDir(null), "alarms");
        dir.mkdirs();

        return new File(dir, fileName);
    }
}
