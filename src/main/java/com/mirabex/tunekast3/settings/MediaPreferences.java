/*
 * Reads playback and buffering settings from the default SharedPreferences, with keys and fallback
 * texts taken from string resources. The String getters return the stored value as is, with ""
 * when unset. The int getters parse the stored value and fall back to a default when it is empty
 * or not a number. The start-play and resume-download defaults are percentages of the total buffer
 * size, so those getters chain through getPrefTotalBufferSize and getDefaultTotalBufferSize.
 */
package com.mirabex.tunekast3.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class MediaPreferences implements IMediaPreferences {

	private Context context;
	private SharedPreferences sharedPreferences;
	
	@Inject
	public MediaPreferences(Provider<Context> contextProvider) {
		this.context = contextProvider.get();
		// Any code writing to the default SharedPreferences under the same resource keys changes
		// what these getters return.
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextProvider.get());
	}
	
	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public String getAudioModeDefault() throws RemoteException {
		return context.getString(R.string.audio_mode_default);
	}

	@Override
	public String getPrefAudioMode() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_audio_mode), "");
	}

	@Override
	public String getDefaultPlayContext() throws RemoteException {
		return context.getString(R.string.default_play_context);	
	}

	@Override
	public boolean getPrefExtraBuff() throws RemoteException {
		// Extra buffering counts as on when the key has never been stored.
		return sharedPreferences.getBoolean(context.getString(R.string.pref_extra_buff), true);
	}

	@Override
	public String getTextTotalBuffer() throws RemoteException {
		return context.getString(R.string.text_total_buffer);
	}

	@Override
	public String getPrefStartBuff() throws RemoteException {
		// Same key as getPrefBufferStartPlay, but the value comes back unparsed.
		return sharedPreferences.getString(context.getString(R.string.pref_buffer_start_play), "");
	}

	@Override
	public String getTextStartDefault() throws RemoteException {
		return context.getString(R.string.text_start_default);
	}

	@Override
	public String getPrefRestartThreshold() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_restart_threshold), "");
	}

	@Override
	public String getTextRestartDefault() throws RemoteException {
		return context.getString(R.string.text_restart_default);
	}

	@Override
	public String getPrefPauseThreshold() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_pause_threshold), "");
	}

	@Override
	public String getTextPauseDefault() throws RemoteException {
		return context.getString(R.string.text_pause_default);
	}

	@Override
	public String getPrefChunkSize() throws RemoteException {
		return sharedPreferences.getString(context.getString(R.string.pref_chunk_size), "");
	}

	@Override
	public String getTextChunkDefault() throws RemoteException {
		return context.getString(R.string.text_chunk_default);
	}
	
	@Override
	public int getPrefTotalBufferSize() {
		int result;
		String prefValue = sharedPreferences.getString(
				context.getString(R.string.pref_total_buffer_size), "");

		// Empty covers both an unset key and a stored "", while a value such as "abc" reaches the
		// catch; both cases use the resource default.
		if (TextUtils.isEmpty(prefValue)) {
			result = getDefaultTotalBufferSize();
		} else {
			try {
				result = Integer.parseInt(prefValue);
			} catch (NumberFormatException e) {
				result = getDefaultTotalBufferSize();
			}
		}
		return result;
	}

	@Override
	public int getDefaultTotalBufferSize() {
		// Parses the resource text with no fallback, so a non-integer resource makes this method,
		// and every int getter that reaches it, throw NumberFormatException.
		return Integer.parseInt(context.getResources().getString(
				R.string.total_buffer_size_default));
	}
	
	@Override
	public int getPrefBufferStartPlay() {
		int result;

		String prefValue = sharedPreferences.getString(
				context.getString(R.string.pref_buffer_start_play), "");

		if (TextUtils.isEmpty(prefValue)) {
			result = getDefaultBufferStartPlay();
		} else {
			try {
				result = Integer.parseInt(prefValue);
			} catch (NumberFormatException e) {
				result = getDefaultBufferStartPlay();
			}
		}
		return result;
	}

	@Override
	public int getDefaultBufferStartPlay() {
		// Based on the effective total, stored or default: a total of 1000 gives 1000 * 70 / 100 =
		// 700; the division truncates, and totals above 30678337 overflow in the multiplication.
		return getPrefTotalBufferSize() * 70 / 100;
	}

	@Override
	public int getPrefBufferResumeDownload() {
		int result;
		// A null default works here too, since TextUtils.isEmpty treats null as empty.
		String prefValue = sharedPreferences.getString(
				context.getString(R.string.pref_buffer_resume_download), null);

		if (TextUtils.isEmpty(prefValue)) {
			result = getDefaultBufferResumeDownload();
		} else {
			try {
				result = Integer.parseInt(prefValue);
			} catch (NumberFormatException e) {
				result = getDefaultBufferResumeDownload();
			}
		}
		return result;
	}

	@Override
	public int getDefaultBufferResumeDownload() {
		// A total of 1000 gives 1000 * 90 / 100 = 900; totals above 23860929 overflow in the
		// multiplication.
		return getPrefTotalBufferSize() * 90 / 100;
	}	
}
