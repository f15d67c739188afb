/*
 * Report files go in a reports folder under the app's external files directory and are named from
 * the device model and a timestamp. Sent status is a ';'-joined list of absolute paths in shared
 * preferences. getNextLogAndAddItToSent hands out the first unsent .log and records it,
 * getPreviousLog reads the newest entry, and removeSentLogs deletes every entry. Most public
 * methods are synchronized on the singleton instance.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import roboguice.inject.SharedPreferencesProvider;

/**
 * Collects logcat output, ANR traces and heap dumps into report files and tracks which reports were sent.
 */
@Singleton
public class LogCollector {
	/**
	 * Because addToSentLogs always puts ';' in front, the stored value starts with an empty entry,
	 * for example ";/x/a.log;/x/b.log".
	 */
	private static final String SENT_LOGS_KEY = "sent_logs";
	@Inject
	private SharedPreferencesProvider preferencesProvider;
	private String version;
	private int versionCode;
	private String packageName;
	private File externalFilesDir;
	
	@Inject
	public LogCollector(Context context) 
	{
		this.packageName = context.getPackageName();
		externalFilesDir = context.getExternalFilesDir(null);
		
		// Fallback values that appear in report headers when package info cannot be read.
		version = "can't get";
		versionCode = -1;
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			version = pi.versionName;
			versionCode = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
        {
	        Log.w("LogCollector", "can't get version", e);
        }
	}

	public synchronized boolean removeLog(File log)
	{
		return log.delete();
	}

	/**
	 * Copies /data/anr/traces.txt into logcat line by line, deletes it, then captures logcat with
	 * saveLog(false), so the traces end up inside the new report. Returns null when no traces file
	 * exists; if opening the file fails, a report is still saved.
	 */
	public synchronized File saveAnr()
	{
		File result = null;
		File anrDir = new File("/data", "anr");
		File anrTracesFile = new File(anrDir, "traces.txt");
		if (anrTracesFile.exists())
		{
			try
			{
				Scanner sc = new Scanner(anrTracesFile);
				try
				{
					StringBuilder sb = new StringBuilder();
					while (sc.hasNextLine())
					{
						sb.append(sc.nextLine());
						sb.append("\r\n");
					}
					
					Log.e(packageName, sb.toString());
				}
				finally
				{
					sc.close();
				}
				
				// The traces file is deleted so the same traces are not reported twice; the result
				// of delete is ignored.
				anrTracesFile.delete();
			}
			catch (FileNotFoundException e)
			{
				Log.e(packageName, "can't open anr trace file", e);
			}
			
			result = saveLog(false);
		}
		
		return result;
	}
	
	public synchronized File saveLog(boolean withHprof)
	{
	    String fileNamePrefix;
	    String hprofPrefix;
	    {
    		// The pattern separates time fields with '-' rather than ':', so the stamp can be used
    		// in a file name.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSSZ");
    		fileNamePrefix = Build.MODEL + "-" + sdf.format(new Date());
    		hprofPrefix = Build.MODEL + "-" + sdf.format(new Date());
    	}
	    File log = new File(getOutputFolder(), fileNamePrefix + ".log");
		File hprof = new File(getOutputFolder(), hprofPrefix + ".hprof");
		// On a name clash, -1, -2 and so on are appended until neither the .log nor the .hprof
		// name exists, so both files share one suffix.
		if (log.exists() || hprof.exists())
		{
		    int i = 1;
		    do
		    {
		        log = new File(getOutputFolder(), fileNamePrefix + "-" + i + ".log");
		        hprof = new File(getOutputFolder(), hprofPrefix + "-" + i + ".hprof");
		        ++i;
		    } 
		    while (log.exists() || hprof.exists());
		}
		
	    // The heap dump is taken before logcat is captured.
	    if (withHprof)
	    {
	    	saveHProfToFile(hprof);
	    }
		
	    // A null return means capturing or writing logcat failed; a heap dump written above is
	    // kept.
	    if (!saveLogToFile(log))
	    {
	    	log = null;
	    }
	    
		return log;
	}

	private void saveHProfToFile(File hprof)
	{
		String path = hprof.getAbsolutePath();

	    // Collection is requested twice before the dump so that unreachable objects are less
	    // likely to appear in it; System.gc is only a hint.
	    System.gc();
	    System.gc();
		try
		{
			Debug.dumpHprofData(path);
		}
		catch (IOException e)
		{
			Log.e(packageName, "Can't save HProf", e);
		}
		catch (UnsupportedOperationException e)
		{
		    Log.e(packageName, "Can't save HProf (unsupported)", e);
		}
	}

	/**
	 * Only regular files ending in .log are listed; listFiles returns null on an I/O error, and
	 * that becomes an empty array.
	 */
	public synchronized File[] getAvailableLogs()
	{
		File[] logs = getOutputFolder().listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					return file.isFile() && file.getAbsolutePath().endsWith(".log");
				}
			});
		return logs != null? logs : new File[0];
	}
	
	/**
	 * Walks the sent list backwards and returns the last non-empty path, which is the one added
	 * most recently; for ";a;b" it returns b. Returns null when nothing was sent, and the file may
	 * no longer exist.
	 */
	public synchronized File getPreviousLog() {
		File res = null;
		
		String[] sentFiles = getSentLogs();
		for (int i = sentFiles.length - 1; i >= 0; --i)
		{
			if (StringUtils.isNotEmpty(sentFiles[i]))
			{
				res = new File(sentFiles[i]);
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Deletes every recorded file, ignoring the delete results, then empties the list.
	 */
	public synchronized void removeSentLogs()
	{
		String[] sentFiles = getSentLogs();
		for (int i = sentFiles.length - 1; i >= 0; --i)
		{
			if (StringUtils.isNotEmpty(sentFiles[i]))
			{
				File f = new File(sentFiles[i]);
				f.delete();
			}
		}
		
		clearSentLogs();
	}
	
	public synchronized void clearSentLogs()
	{
		preferencesProvider.get().edit().putString(SENT_LOGS_KEY, "").commit();
	}

	/**
	 * Drops each available log whose absolute path is in the sent list; decrementing j after a
	 * removal keeps the next element from being skipped. The first remaining file, in listFiles
	 * order, is recorded as sent before it is returned, so it counts as sent even if sending never
	 * happens.
	 */
	public synchronized File getNextLogAndAddItToSent()
	{
		File nextFile = null;
		ArrayList<File> logs = new ArrayList<File>(Arrays.asList(getAvailableLogs()));
		
		String[] sentFiles = getSentLogs();
		for (int i = 0; i < sentFiles.length; ++i)
		{
			for (int j = 0; j < logs.size(); ++j)
			{
				if (StringUtils.equals(sentFiles[i], logs.get(j).getAbsolutePath()))
				{
					logs.remove(j);
					--j;
				}
			}
		}
		
		if (logs.size() > 0)
		{
			nextFile = logs.get(0);
			addToSentLogs(nextFile);
		}
		
		return nextFile;
	}

	private String[] getSentLogs()
	{
		// An empty preference gives [""], so callers always get at least one element and must skip
		// empty entries.
		return preferencesProvider.get().getString(SENT_LOGS_KEY, "").split(";");
	}

	/**
	 * Appends with a leading ';' even to an empty value, so "" becomes ";/x/a.log"; the same path
	 * can be added more than once.
	 */
	public void addToSentLogs(File nextFile)
	{
		String saved = preferencesProvider.get().getString(SENT_LOGS_KEY, "") + ";" + nextFile.getAbsolutePath();
		preferencesProvider.get().edit().putString(SENT_LOGS_KEY, saved).commit();
	}
	
	/**
	 * mkdirs runs on every access; if a non-directory file holds the name, that file is deleted
	 * and the folder is created again.
	 */
	private File getOutputFolder() 
	{
		File res = new File(externalFilesDir, "reports");
		res.mkdirs();
		if (!res.isDirectory())
		{
			res.delete();
			res = new File(externalFilesDir, "reports");
			res.mkdirs();
		}
		return res;
	}

	/**
	 * Runs logcat -d, which dumps the buffer and exits, in time format, then writes a device and
	 * app header followed by every line. Returns true only if every line was copied.
	 */
	public synchronized boolean saveLogToFile(File file)
	{
		boolean res = false;
		try 
		{
		    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time" });
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    try
		    {
		        PrintWriter writer;
		        writer = new PrintWriter(file);
				try
				{
					writer.println("model: " + Build.MODEL);
					writer.println("app version: " + version);
					writer.println("app version code: " + versionCode);
					writer.println("android version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
					writer.println("android codename: " + Build.VERSION.CODENAME);
					writer.println();
					String line;
					while ((line = bufferedReader.readLine()) != null)
					{
					    writer.println(line);
					}
					res = true;
				}
		        finally
		        {
		            writer.close();
	            }
		    } 
		    catch (IOException ex)
		    {
		        Log.e(packageName, "Can't write log to file " + file.toString(), ex);
		    }
		    finally
		    {
		        bufferedReader.close();
		    }
		} 
		catch (IOException e) 
		{
			Log.e(packageName, "Can't start logcan process", e);
		}
		
		return res;
	}
}
