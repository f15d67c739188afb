/*
 * Builds uploaders that send a recorded audio file and the user's info to a server. The singleton
 * picks a concrete Uploader from the type given to setUploaderType. Callers fill the returned
 * Uploader's integer-keyed parameters with UploadParameters keys and then call
 * uploadRecordedAudio. One variant hands everything to an HTTP helper. The other is an inner class
 * that reads the outer config and parser factory, renames the file, writes the user info as JSON
 * beside it and uploads both. Results come back when the ON_SUCCESS or ON_FAIL runnable is posted
 * to the given handler.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.UserInfoParser;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import roboguice.RoboGuice;

@Singleton
public class FileUploader {

	public static final String DEFAULT_UPLOADER_NAME = "Mirabex";
	public static final String MIRABEX_UPLOADER = "Mirabex";
	public static final String AMAZON_S3_UPLOADER = "AmazonS3";

	/**
	 * Starts null, so setUploaderType must be called before createUploader, because a switch on a
	 * null String throws NullPointerException.
	 */
	private String uploaderType;
	public void setUploaderType(String type) {uploaderType = type;}

	@Inject private Config config;
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private ParserFactory parserFactory;
	@Inject private Context context;

	@Inject
	public FileUploader(Context context) {
		this.context = context;
	}

	/**
	 * Returns a new uploader on each call. Any type other than the two named constants falls back
	 * to the same HTTP uploader as the default.
	 */
	public Uploader createUploader() {
		Uploader uploader;
		switch (uploaderType) {
			case MIRABEX_UPLOADER:
				uploader = new MirabexFileUploader(mirabexHttpUtils);
				break;

			case AMAZON_S3_UPLOADER:
				uploader = new AmazonS3FileUploader(context);
				break;

			default:
				uploader = new MirabexFileUploader(mirabexHttpUtils);
				break;
		}
		return uploader;
	}

//==============================================================================================================================================================================================
	public abstract static class Uploader {

		/**
		 * Keyed by UploadParameters constants and stored as Object. Each reader casts to the type
		 * its key implies, so a value of the wrong type fails with ClassCastException only at
		 * upload time.
		 */
		protected HashMap<Integer, Object> parameters = new HashMap<Integer, Object>();

		public Object parameter(int index) {
			return parameters.get(index);
		};

		/**
		 * A null value removes the key, so parameter() then returns null for it. Returning this
		 * lets callers chain set calls.
		 */
		public Uploader set(int index, Object value) {
			if (value != null) {
				parameters.put(index, value);
			} else {
				parameters.remove(index);
			}
			return this;
		};

		public abstract String getName();

		public abstract void uploadRecordedAudio(HandlerWrapper handler, int type);
	}

	public static class MirabexFileUploader extends Uploader {

		private MirabexHttpUtils mirabexHttpUtils;
		private String audioMessageUrl;

		private Runnable onSuccess;
		private RunnableWithParams<Object> onError;

		public MirabexFileUploader(MirabexHttpUtils mirabexHttpUtils) {
			this.mirabexHttpUtils = mirabexHttpUtils;
		}

		@Override
		public void uploadRecordedAudio(final HandlerWrapper handler, int type) {
			// Only TYPE_RECORDED_AUDIO does anything; any other type returns without a callback.
			// The helper gets two failure runnables that post the same ON_FAIL callback, one
			// tagged ERROR_ENCODER and one ERROR_NETWORK.
			switch (type) {
				case UploadParameters.TYPE_RECORDED_AUDIO:
					mirabexHttpUtils.uploadRecordedAudio(
							handler,
							(UserInfo) parameter(UploadParameters.DATA_USER_INFO),
							(String) parameter(UploadParameters.UPLOAD_URL),
							(String) parameter(UploadParameters.PATH_TO_FILE),
							(String) parameter(UploadParameters.PATH_TO_ENCODE_64_FILE),
							(Runnable) parameter(UploadParameters.ON_SUCCESS),
							new Runnable() {
								@Override
								public void run() {
									// ON_FAIL is read when the failure happens, not when the
									// upload starts, so it must still be set then. setParam
									// changes that shared callback object before it is posted.
									RunnableWithParams onError = (RunnableWithParams) parameter(UploadParameters.ON_FAIL);
									onError.setParam(UploadParameters.ERROR_ENCODER);
									handler.post(onError);
								}
							},
							new Runnable() {
								@Override
								public void run() {
									RunnableWithParams onError = (RunnableWithParams) parameter(UploadParameters.ON_FAIL);
									onError.setParam(UploadParameters.ERROR_NETWORK);
									handler.post(onError);
								}
							}
					);
					break;
			}
		}

		@Override
		public String getName() {
			return MIRABEX_UPLOADER;
		}
	}

	public class AmazonS3FileUploader extends Uploader {
		@Inject private ApplicationModuleFactory applicationModuleFactory;
		private AmazonS3Helper s3helper;

		/**
		 * Injects its own members because it is built with new. If the module found under the S3
		 * name is not an AmazonS3Helper, s3helper stays null and uploadRecordedAudio does nothing.
		 */
		public AmazonS3FileUploader(Context context) {
			RoboGuice.injectMembers(context, this);

			ApplicationModule module = applicationModuleFactory.getModule(AMAZON_S3_UPLOADER);
			if (module instanceof AmazonS3Helper) {
				s3helper = (AmazonS3Helper) module;
			}
		}

		@Override
		public void uploadRecordedAudio(final HandlerWrapper handler, int type) {
			if (s3helper != null) {
				final String pathToFile = (String) parameter(UploadParameters.PATH_TO_FILE);
				final String dataDirectory = (String) parameter(UploadParameters.FILE_DIRECTORY);
				final String extension = (String) parameter(UploadParameters.FILE_EXTENSION);
				String fileName = UUID.randomUUID().toString();
				// Only the REMOTE_FOLDER value separates stationId from the file name, so it must
				// carry its own slashes. For example, with stationGroupId "g1", stationId "s7",
				// REMOTE_FOLDER "/audio/" and extension ".aac", the audio goes to
				// "public/g1/s7/audio/<uuid>.aac".
				final String remoteFolder = "public/" + config.getProperty("stationGroupId") + "/" + config.getProperty("stationId") + (String) parameter(UploadParameters.REMOTE_FOLDER);
				final UserInfo info = (UserInfo) parameter(UploadParameters.DATA_USER_INFO);
				final File file = new File(pathToFile);
				// The recording is moved to a random UUID name in the data directory, after any
				// file at that path is deleted, so the local and remote names share the UUID.
				final String pathToAAC = dataDirectory + "/" + fileName + extension;
				final File finalFile = new File(pathToAAC);
				if (finalFile.exists()) {
					finalFile.delete();
				}
				file.renameTo(finalFile);
				final String finalFilePath = remoteFolder + fileName + extension;
				final Runnable onSuccess = (Runnable) parameter(UploadParameters.ON_SUCCESS);
				final RunnableWithParams onError = (RunnableWithParams) parameter(UploadParameters.ON_FAIL);

				UserInfoParser userInfoParser = (UserInfoParser) parserFactory.getParser(UserInfo.class);
				JSONObject post = userInfoParser.serialize(info, null);
				final File postFile = new File(dataDirectory + "/" + fileName + ".json");
				final String postFinalFilePath = remoteFolder + fileName + ".json";

				// The JSON is written before any upload starts. If writing fails, nothing is sent
				// and ON_FAIL is posted with ERROR_ENCODER.
				if (!saveStringToFile(post.toString(), postFile)) {
					onError.setParam(UploadParameters.ERROR_ENCODER);
					handler.post(onError);
					return;
				}

				// Uploads run in sequence: the audio first, and only after it succeeds, the JSON.
				// ON_SUCCESS fires after both, and the same ON_FAIL serves either step.
				s3helper.uploadWithTransferUtility(finalFile, finalFilePath, handler, new Runnable() {
					@Override
					public void run() {
						s3helper.uploadWithTransferUtility(postFile, postFinalFilePath, handler, onSuccess, onError);
					}
				}, onError);
			}
		}

		@Override
		public String getName() {
			return AMAZON_S3_UPLOADER;
		}

		/**
		 * Replaces any existing file and writes the string in the platform default charset. On
		 * IOException it logs and returns false.
		 */
		private boolean saveStringToFile(String string, File file) {
			boolean result = true;
			try {
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(string.getBytes());
				fos.close();
			} catch (IOException e) {
				LogFactory.get().e(FileUploader.class, "fail to save user data to : " + file.getAbsolutePath(), e);
				result = false;
			}
			return result;
		}
	}

	/**
	 * The remoteFolder argument receives the full remote file path, including the file name.
	 */
	public interface AmazonS3Helper {
		void uploadWithTransferUtility(File file, String remoteFolder, HandlerWrapper handler, Runnable onSuccess, Runnable onFail);
	}

//==============================================================================================================================================================================================

	public static void streamCopy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		// Copies until read returns -1 and leaves both streams open. bufferSize must be positive,
		// because with an empty buffer read returns 0 and the loop never ends.
		byte[] buffer = new byte[bufferSize];
		int len;
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
	}

//==============================================================================================================================================================================================

	public static class UploadParameters {

		/**
		 * Plain ints in separate ranges: the keys index Uploader.parameters, the TYPE values go to
		 * uploadRecordedAudio, and the ERROR values are set as the ON_FAIL parameter.
		 */
		public static final int TYPE_RECORDED_AUDIO = 10;
		public static final int TYPE_RECORDED_VIDEO = 11;
		public static final int TYPE_TAKE_PICTURE   = 12;
		public static final int TYPE_SELECT_IMAGE   = 13;

		public static final int UPLOAD_URL = 150;

		public static final int PATH_TO_FILE          = 100;
		public static final int PATH_TO_ENCODE_64_FILE = 101;
		public static final int FILE_EXTENSION         = 102;
		public static final int FILE_DIRECTORY         = 103;
		public static final int REMOTE_FOLDER          = 151;

		public static final int DATA_USER_INFO = 50;

		public static final int ON_SUCCESS = 200;
		public static final int ON_FAIL    = 201;

		public static final int ERROR_NETWORK = 500;
		public static final int ERROR_ENCODER = 501;
	}
}
