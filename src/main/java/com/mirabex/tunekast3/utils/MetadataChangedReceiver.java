/*
 * Receives media metadata broadcasts, title-cases the text, splits it at '-' into song and artist,
 * and passes them to the CurrentMasterAccess set beforehand. Without a CurrentMasterAccess the
 * broadcast is only logged.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataChangedReceiver extends BroadcastReceiver
{
	private CurrentMasterAccess currentMasterAccess;
	
	public void setCurrentMasterAccess(CurrentMasterAccess currentMasterAccess)
	{
		this.currentMasterAccess = currentMasterAccess;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String info = intent.getStringExtra(MediaPlayerService.METADATA);
		LogFactory.get().i(CurrentPlayingPollingController.class, "metadata = " + info);
		if (StringUtils.isNotEmpty(info))
		{
			// Text of a single character is ignored.
			if (info.length() > 1)
			{
				// The class matches a space, comma, semicolon, '=', apostrophe, period or '(';
				// each such character starts a new word.
				Pattern pattern = Pattern.compile("[ ,;,=,'',.,,,(]");
				StringBuilder stringBuilder = new StringBuilder(info);
				boolean upperCharAlways = true;
				// Upper-cases the first character after a separator and lower-cases the rest, so
				// "HELLO world(live)" becomes "Hello World(Live)". '-' is not a separator, so
				// "a-b" becomes "A-b".
				for (int i = 0; i < stringBuilder.length(); i++)
				{
					Matcher matcher = pattern.matcher(String.valueOf(stringBuilder.charAt(i)));
					if (matcher.find())
					{
						upperCharAlways = true;
					}
					else if (upperCharAlways)
					{
						stringBuilder.replace(i, i + 1, new StringBuilder(stringBuilder.substring(i, i + 1)).toString().toUpperCase(Locale.US));
						upperCharAlways = false;
					}
					else
					{
						stringBuilder.replace(i, i + 1, new StringBuilder(stringBuilder.substring(i, i + 1)).toString().toLowerCase(Locale.US));
					}
				}
				info = stringBuilder.toString();
			
				// The length check covers text made only of '-', which split turns into an empty
				// array. Only the first two parts are used: "Song - Artist - Live" gives song
				// "Song" and artist "Artist".
				String[] infoList = info.split("[-]");
				if (infoList.length > 0)
				{
					if (this.currentMasterAccess != null)
					{
						// The text timer is cancelled around the update and restarted only if the
						// UI reported ready beforehand.
						boolean isReady = this.currentMasterAccess.isUIReady();
						if (isReady)
						{
							this.currentMasterAccess.cancelTimerForText();
						}
						
						String songText = infoList[0].trim();
						String artistText = infoList.length > 1 ? infoList[1].trim() : "";
						this.currentMasterAccess.updateUi(songText, artistText, 0);
						
						if (isReady)
						{
							this.currentMasterAccess.startTimerForText();
						}
					}
				}
			}
		}
	}
	
	public static interface CurrentMasterAccess 
	{
		public boolean isUIReady();
		public void updateUi(String songText, String artistText, int master);
		public void cancelTimerForText();
		public void startTimerForText();
	}	
}
