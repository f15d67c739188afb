/*
 * Turns the JSON response of an audio upload into an UploadAudioResult. parse never returns null,
 * and isSuccess holds only when result_code equals 1.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAudioResultParser implements
		Parser<UploadAudioResultParser.UploadAudioResult> {

	/**
	 * Upload audio result
	 */
	public static class UploadAudioResult {
		/** Success result code */
		public static final int RESULT_CODE_SUCCESS = 1;
		/** Unknown result code */
		public static final int RESULT_CODE_UNKNOWN = -100;

		/**
		 * Stays -100 when the input is empty, malformed or lacks result_code, so isSuccess reports
		 * false.
		 */
		private int resultCode = RESULT_CODE_UNKNOWN;
		private String resultDescription;
		private String refNumber;

		public boolean isSuccess() {
			return this.resultCode == RESULT_CODE_SUCCESS;
		}

		public int getResultCode() {
			return resultCode;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public String getResultDescription() {
			return resultDescription;
		}

		public void setResultDescription(String resultDescription) {
			this.resultDescription = resultDescription;
		}

		public String getRefNumber() {
			return refNumber;
		}

		public void setRefNumber(String refNumber) {
			this.refNumber = refNumber;
		}
	}

	@Override
	public UploadAudioResult parse(String jsonData) {

		// The result is created before parsing so that every failure path still returns an object.
		final UploadAudioResult result = new UploadAudioResult();

		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject json = new JSONObject(jsonData);
				result.setResultCode(json.optInt("result_code",
						UploadAudioResult.RESULT_CODE_UNKNOWN));
				// On malformed JSON these setters never run and both strings stay null. On valid
				// JSON, missing keys become "".
				result.setResultDescription(json.optString("result_desc", ""));
				result.setRefNumber(json.optString("ref_number", ""));
			} catch (JSONException e) {
				LogFactory.get().e(UploadAudioResultParser.class, "UploadAudioResultParser error ", e);
			}
		} else {
			LogFactory.get().e(UploadAudioResultParser.class,
					"UploadAudioResultParser error: Input data is empty!");
		}
		System.gc();
		return result;
	}
}
