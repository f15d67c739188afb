package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;

import java.io.File;

/**
 * UI actions for saving, sending by e-mail and cleaning up collected log reports.
 */
public class LogCollectorUI 
{
	@Inject private LogCollector logCollector;
	@Inject private Activity context;
	@Inject private Config config;

	/**
	 * Returns false for ids it does not handle, so other handlers can process them; every handled
	 * case returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Boolean res = false;
		switch (item.getItemId())
		{
			case R.id.send_log:
				res = sendLog();
				break;

			case R.id.resend_log:
				res = resendPreviousLog();
				break;

			case R.id.remove_sent_log:
	            res = removeSentLogs();
				break;
			
			case R.id.clear_sent_log:
				res = clearSentLogs();
				break;

			case R.id.save_log:
				res = saveLog();
				break;
			
			case R.id.save_anr:
				res = saveAnr();
				break;
		}
		return res;
	}

	/**
	 * The removal runs only after the user confirms; true is returned at once, before the dialog
	 * is answered.
	 */
	public Boolean removeSentLogs()
	{
		DialogUtils.showCancelableYesNoDialog(context, null, context.getString(R.string.logs_ui_remove_sent), new Runnable()
		{
			@Override
			public void run()
			{
				logCollector.removeSentLogs();
				DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_remove_sent_success));
			}
		}, null);
		
		return true;
	}
	
	public Boolean clearSentLogs()
	{
		DialogUtils.showCancelableYesNoDialog(context, null, context.getString(R.string.logs_ui_clear), new Runnable()
		{
			@Override
			public void run()
			{
				logCollector.clearSentLogs();
				DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_clear_success));
			}
		}, null);
		
		return true;
	}
	
	public Boolean sendLog()
	{
		return sendLog("report attached");
	}

	/**
	 * The message/rfc822 type narrows the chooser to mail-capable apps; a message box is shown
	 * when no activity can handle the intent.
	 */
	public Boolean sendLog(String[] mailTo, String subject, String text, Uri uri) 
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, mailTo);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		try
		{
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_send_title)));
		}
		catch (ActivityNotFoundException ex)
		{
			DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_no_email_clients));
		}
		
		return true;
    }

	/**
	 * The next unsent log is marked as sent before the intent starts, so cancelling the chooser
	 * still counts it as sent. When nothing is left unsent, the send-success message is shown
	 * instead.
	 */
	public Boolean sendLog(final String[] mailTo, final String subject, final String text)
	{
		File fileToSend = logCollector.getNextLogAndAddItToSent();
		if (fileToSend == null)
		{
			DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_send_success));
		}
		else 
		{
			sendLog(mailTo, subject, text, Uri.fromFile(fileToSend));
		}
		return true;
    }
	
	public Boolean sendLog(String text)
	{
		return sendLog(new String[]{getReportAddress()}, getReportSubject(), text);
	}

	private String getReportSubject()
    {
	    return config.getProperty("reportSubject") + "(" + Build.MODEL + ")";
    }

	/**
	 * Re-sends the most recently recorded path without changing the sent list; the message text
	 * comes from a string resource instead of a parameter.
	 */
	public Boolean resendPreviousLog()
	{
		File previousLog = logCollector.getPreviousLog();
		if (previousLog == null)
		{
			DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_no_previous_report));
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getReportAddress()});
			intent.putExtra(Intent.EXTRA_SUBJECT, getReportSubject());
			intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.logs_ui_mail_text_report_attached));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(previousLog));
			try
			{
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_send_title)));
			}
			catch (ActivityNotFoundException ex)
			{
				DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_no_email_clients));
			}
		}
		return true;
    }

	private String getReportAddress()
	{
		return config.getProperty("reportAddress");
	}

	public Boolean saveLog() 
	{
		// Application.WRITE_HPROF decides whether a heap dump is included; the saved message
		// appears even when saveLog returns null.
		logCollector.saveLog(Application.WRITE_HPROF);
		DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_logs_saved));
		return true;
    }
	
	public Boolean saveAnr() 
	{
		// Null means there was no ANR traces file to save.
		File anrFile = logCollector.saveAnr();
		if (anrFile == null)
		{
			DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_no_anr));
		}
		else
		{
		    DialogUtils.showMessageBox(context, context.getString(R.string.logs_ui_anr_saved));
		}
		return true;
    }
}
