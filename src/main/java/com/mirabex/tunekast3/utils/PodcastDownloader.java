/*
 * Downloads podcast episode audio over HTTP into the app's external files directory through tasks
 * queued on a CancelableTaskExecutor, and keeps finished items in a DownloadMaster that is saved
 * and restored on a separate single-thread IO executor. addItem wraps an item in a
 * DownloadCancelableTask, records it in activeTasks under the item id and queues it. The task
 * moves through parse, open, copy and close phases, one per step, then complete() moves the item
 * into the DownloadMaster and persists it. Each close queues a CheckDownloadsCancelableTask that
 * restarts a stored item that is neither complete nor errored. Status and progress events are
 * posted per listener through a handler, and addItem only succeeds after the restore started by
 * initialize has delivered the master.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.utils.CancelableTaskExecutor.CancelableTask;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.client.CloseableHttpClient;
import com.axhive.apachehttp.impl.client.HttpClientBuilder;
import com.axhive.apachehttp.impl.client.LaxRedirectStrategy;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@Singleton
public class PodcastDownloader implements ObjectManager.ManagedObject, ClosableEntity {

	/**
	 * Subdirectory names created under context.getExternalFilesDir(null) by
	 * checkOrInitStorageDirectories; downloads are written into the temp one, named by the
	 * URL-encoded item id.
	 */
	public static final String STORE_DOWNLOADED_COMPLETE = "podcasts";
	public static final String STORE_DOWNLOADED_TEMP = "temp";

	/**
	 * Each event reaches each listener as its own posted runnable; onItemError receives one of the
	 * Errors codes autoboxed into an Object.
	 */
	public static interface StatusListener {
		void onReady();

		void onItemError(DownloadItem item, Object error);

		void onItemComplete(DownloadItem item);

		void onItemCanceled(DownloadItem item);

		void onItemAdded(DownloadItem item);
	}

	/**
	 * onProgress gets a percentage from 0 to 100 when the content length is known; onUpdated gets
	 * the running byte count when the server gave no length.
	 */
	public static interface ProgressListener {
		void onProgress(DownloadItem item, float currentProgress);

		void onUpdated(DownloadItem item, int currentLength);
	}

	/**
	 * Codes stored with DownloadItem.setErrorCode and passed to onItemError. SD_CARD_PROBLEM
	 * covers too little free space, missing directories and file write failures; NETWORK_ERROR
	 * covers non-200 responses, zero length and connect or read failures.
	 */
	public static class Errors {
		public static final int NO_ERRORS = 0;
		public static final int INVALID_AUDIO_URL = 10;
		public static final int NETWORK_ERROR = 11;
		public static final int SD_CARD_PROBLEM = 12;
	}

	/**
	 * Return values of addItem.
	 */
	public static class Results {
		public static final int ADD_MANAGER_NOT_READY = 0;
		public static final int ADD_ALREADY_ADDED = 1;
		public static final int ADD_SUCCESS = 2;
	}

	/**
	 * Snapshot built by getItemStatus; progress is a percentage filled only for STATUS_CURRENT
	 * when the length is known.
	 */
	public static class DownloadStatus {
		public static final int STATUS_NOT_LOADED = 0;
		public static final int STATUS_CURRENT = 1;
		public static final int STATUS_LOAD_ERROR = 2;
		public static final int STATUS_IN_QUEUE = 3;
		public static final int STATUS_COMPLETE = 4;

		public int state = STATUS_NOT_LOADED;
		public float progress = 0.0f;
	}
	
	/**
	 * Phases of a DownloadCancelableTask, run in order 1 to 4 with jumps to CLOSE_CONNECTIONS on
	 * failure; WAIT is set while a phase runs, so a phase that sets no next state leaves step
	 * doing nothing.
	 */
	private static class DownloaderStates {
		public final static int PARSE_DATA = 1;
		public final static int OPEN_CONNECTIONS = 2;
		public final static int COPY_DATA = 3;
		public final static int CLOSE_CONNECTIONS = 4;
		public final static int WAIT = -1;
	}

	private Context context;
	/**
	 * Posts listener callbacks; built in initialize around a Handler on the main looper.
	 */
	private HandlerWrapper handler;
	private File baseTempDirectory;
	private File baseCompletedDirectory;
	@Inject
	private StorageDAO storageDAO;
	/**
	 * Null until the restore callback sets it, which is exactly what isReady checks.
	 */
	private DownloadMaster downloadMaster = null;
	/**
	 * Runs download, removal and check tasks; started in initialize and stopped in dispose.
	 */
	private CancelableTaskExecutor executor = new CancelableTaskExecutor();
	/**
	 * A single thread, so master saves and restores run in the order they were requested and never
	 * overlap each other.
	 */
	private Executor downloadMasterIOExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * Each set is guarded by synchronizing on the set itself, both for changes and while the
	 * notify methods iterate.
	 */
	private HashSet<StatusListener> statusListeners = new HashSet<StatusListener>();
	private HashSet<ProgressListener> progressListeners = new HashSet<ProgressListener>();
	private boolean initialized = false;

	public final static int MAX_BUFFER_SIZE = 8 * 1024;
	/**
	 * Bytes that must arrive since the last onUpdated before another is sent when the length is
	 * unknown.
	 */
	public final static int NOTIFY_DATA_CAHNGED_INTERVAL = 10 * 1024;
	/**
	 * One read buffer reused by every DownloadCancelableTask's copyData, which reads into it and
	 * writes it out before returning.
	 */
	private byte buffer[] = new byte[MAX_BUFFER_SIZE];

	/**
	 * Queued and running downloads by item id, guarded by the downloader's monitor; entries leave
	 * through removeItem, or through complete() in finished or error state.
	 */
	private HashMap<String, DownloadCancelableTask> activeTasks = new HashMap<String, DownloadCancelableTask>();

	/**
	 * Saves a DownloadMaster on the IO executor. With useClone a new DownloadMaster is built from
	 * masterToStore on the calling thread and that instance is saved instead; a null master saves
	 * an empty one. runOnSave is posted only when both it and handler are non-null.
	 */
	public void addStoreMasterRequest(final DownloadMaster masterToStore,
			final Runnable runOnSave, final boolean useClone,
			final HandlerWrapper handler) {
		final DownloadMaster tmpMaster;

		if (useClone) {
			if (masterToStore == null) {
				tmpMaster = new DownloadMaster();
			} else {
				tmpMaster = new DownloadMaster(context, masterToStore);
			}
		} else {
			if (masterToStore == null) {
				tmpMaster = new DownloadMaster();
			} else {
				tmpMaster = masterToStore;
			}
		}
		downloadMasterIOExecutor.execute(new Runnable() {
			@Override
			public void run() {
				tmpMaster.checkItemsLoadingCompleteCorrectly();
				storageDAO.backupDataToPersistence(tmpMaster);
				if (handler != null && runOnSave != null) {
					handler.post(runOnSave);
				}
			}
		});
	}

	/**
	 * Reads the stored master on the IO executor, falls back to a new empty one when nothing is
	 * stored, and posts runOnRestore with it as the parameter. handler is used without a null
	 * check, so callers must pass one.
	 */
	public void addRestoreMasterRequest(
			final RunnableWithParams<DownloadMaster> runOnRestore,
			final HandlerWrapper handler) {
		downloadMasterIOExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// create or restore...
				DownloadMaster tmpMaster = storageDAO
						.restoreDataFromPersistence(DownloadMaster.class);
				if (tmpMaster == null) {
					tmpMaster = new DownloadMaster();
				}
				tmpMaster.checkItemsLoadingCompleteCorrectly();
				runOnRestore.setParam(tmpMaster);
				handler.post(runOnRestore);
			}
		});
	}

	@Override
	public void configure(Context context, Object options) {
	}

	@Override
	public void initialize(Context context, int parts) {
		// Only parts values 2 or 3 start the downloader, and only once until dispose. Order
		// matters: context is needed by the directory check, handler by the restore callback, and
		// the executor must be running because that callback queues a
		// CheckDownloadsCancelableTask.
		if ((parts == 3 || parts == 2)
				&& !initialized) {
			this.context = context;
			handler = new HandlerWrapper(context, new Handler(
					Looper.getMainLooper()), this);
			executor.start();
			checkOrInitStorageDirectories();
			restoreDownloadMaster();
			// isReady stays false after this until the restore callback sets downloadMaster.
			initialized = true;
		}
	}

	/**
	 * Stops the executor and drops all listeners; downloadMaster and the cached directories are
	 * kept, and a later initialize restores the master again.
	 */
	public void dispose() {
		if (initialized) {
			executor.stop();
			synchronized (statusListeners) {
				statusListeners.clear();
			}
			synchronized (progressListeners) {
				progressListeners.clear();
			}
		}
		initialized = false;
	}

	/**
	 * Ready means the restored master has arrived, which happens asynchronously after initialize.
	 */
	public boolean isReady() {
		synchronized (this) {
			return downloadMaster != null;
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Creates the temp and completed directories on the first call and caches the File objects;
	 * returns true only when both exist on disk, so a later call also reports a directory removed
	 * since.
	 */
	private boolean checkOrInitStorageDirectories() {
		if (baseTempDirectory == null) {
			baseTempDirectory = new File(context.getExternalFilesDir(null),
					STORE_DOWNLOADED_TEMP);
			if (baseTempDirectory != null) {
				baseTempDirectory.mkdirs();
			}
		}
		if (baseCompletedDirectory == null) {
			baseCompletedDirectory = new File(
					context.getExternalFilesDir(null),
					STORE_DOWNLOADED_COMPLETE);
			if (baseCompletedDirectory != null) {
				baseCompletedDirectory.mkdirs();
			}
		}
		return baseCompletedDirectory != null
				&& baseCompletedDirectory.exists()
				&& baseTempDirectory != null && baseTempDirectory.exists();
	}

	/**
	 * Returns true only when free bytes on primary external storage are strictly greater than
	 * needBytes, and false when the card is not mounted. Example: 50,000,000 free bytes with
	 * needBytes 50,000,000 gives false.
	 */
	private boolean checkFreeStorage(long needBytes) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			StatFs sdStats = new StatFs(Environment
					.getExternalStorageDirectory().getPath());
			long totalSpace;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				totalSpace = sdStats.getFreeBytes();
			} else {
				// Casting to long before multiplying keeps the product in long arithmetic, so
				// 2,000,000 blocks of 4096 bytes does not overflow int.
				totalSpace = (long) sdStats.getAvailableBlocks()
						* sdStats.getBlockSize();
			}
			if (totalSpace > needBytes) {
				return true;
			} else {
				LogFactory
						.get()
						.w(PodcastDownloader.class,
								"Ckeck free space: Not enough free space on SD Card. Need-"
										+ needBytes + ", have=" + totalSpace);
				return false;
			}
		} else {
			LogFactory.get().w(PodcastDownloader.class,
					"Ckeck free space: SD Card not mounted!");
		}
		return false;
	}

	/**
	 * With includeActive false the list is always empty. Otherwise it holds the items of queued or
	 * running tasks that have no error, followed by every item in the master.
	 */
	public ArrayList<DownloadItem> getDownloads(boolean includeActive) {
		ArrayList<DownloadItem> tmpDownloadList = new ArrayList<DownloadItem>();
		if (includeActive) {
			synchronized (this) {
				Collection<DownloadCancelableTask> values = activeTasks.values();
				for (DownloadCancelableTask task : values) {
					if (!task.hasError) {
						tmpDownloadList.add(task.donwloadItem);
					}
				}
			}
			if (downloadMaster != null) {
				tmpDownloadList.addAll(downloadMaster.getItems());
			}
		}
		return tmpDownloadList;
	}

	/**
	 * isReady runs first because isItemProcessed reads downloadMaster without a null check. An id
	 * already running, queued or stored in the master gives ADD_ALREADY_ADDED, so a stored item,
	 * even one with a download error, is not added again here.
	 */
	public int addItem(DownloadItem item) {
		if (!isReady()) {
			return Results.ADD_MANAGER_NOT_READY;
		}
		synchronized (this) {
			if (isItemProcessed(item.getId())) {
				return Results.ADD_ALREADY_ADDED;
			}
			DownloadCancelableTask task = new DownloadCancelableTask(item);
			activeTasks.put(item.getId(), task);
			// Queued and announced under the lock so a concurrent addItem for the same id sees the
			// activeTasks entry.
			executor.execute(task);
			notifyStartDownload(item);
		}
		return Results.ADD_SUCCESS;
	}

	/**
	 * Removes a download by id. An active task is taken out of activeTasks and canceled; otherwise
	 * the item is taken out of the master. Returns false only when the id is in neither.
	 */
	public boolean removeItem(String id) {
		DownloadCancelableTask task;
		DownloadItem item;

		synchronized (this) {
			task = activeTasks.remove(id);
			if (task == null) {
				item = downloadMaster != null ? downloadMaster.removeItemWithId(id) : null;
			} else {
				item = task.donwloadItem;
			}
		}

		// Cancelling happens outside the lock; complete() for a canceled task leaves activeTasks
		// alone because the entry is already gone here.
		if (task != null) {
			executor.cancelTask(task);
		}
		if (item != null) {
			// File deletion, the master save and the onItemCanceled event all happen inside
			// RemoveDownloadsCancelable.
			executor.executeNow(new RemoveDownloadsCancelable(item));
			return true;
		}
		return false;
	}

	public DownloadItem findItemInDownloads(String id) {
		if (downloadMaster != null) {
			return downloadMaster.getItemById(id);
		}
		return null;
	}

	/**
	 * Caller holds the downloader's monitor. The running task is matched by id ignoring case,
	 * while activeTasks uses the exact id.
	 */
	private boolean isItemProcessed(String id) {
		boolean itemProcessed = false;
		// is in progress?
		CancelableTask currTaks = executor.getCurrent();
		if (currTaks != null) {
			if (currTaks instanceof PodcastDownloader.DownloadCancelableTask) {
				itemProcessed = id.equalsIgnoreCase(((PodcastDownloader.DownloadCancelableTask) currTaks).donwloadItem
						.getId());
			}
		}
		// is in queue?
		if (!itemProcessed) {
			itemProcessed = activeTasks.containsKey(id);
		}
		// is finished downloading?
		if (!itemProcessed) {
			DownloadItem item = downloadMaster.getItemById(id);
			if (item != null) {
				itemProcessed = true;
			}
		}
		return itemProcessed;
	}

	/**
	 * Checks the running task, then the queue, then the master, and the first match wins. Example:
	 * a running task with totalRead 250,000 of contentLength 1,000,000 gives STATUS_CURRENT with
	 * progress 25.0. A master item that is neither errored nor complete stays STATUS_NOT_LOADED.
	 */
	public DownloadStatus getItemStatus(String itemID) {
		DownloadStatus currentDownloadStatus = new DownloadStatus();
		synchronized (this) {
			// is in progress?
			CancelableTask currTaks = executor.getCurrent();
			if (currTaks != null) {
				if (currTaks instanceof PodcastDownloader.DownloadCancelableTask) {
					DownloadCancelableTask dTask = (PodcastDownloader.DownloadCancelableTask) currTaks;
					if (itemID.equalsIgnoreCase(dTask.donwloadItem.getId())) {
						if (!dTask.hasError) {
							currentDownloadStatus.state = DownloadStatus.STATUS_CURRENT;
							if (dTask.contentLength > 0) {
								currentDownloadStatus.progress = ((float) dTask.totalRead / (float) dTask.contentLength) * 100;
							}
						} else {
							currentDownloadStatus.state = DownloadStatus.STATUS_LOAD_ERROR;
						}
					}
				}
			}
			// is in queue?
			if (currentDownloadStatus.state == DownloadStatus.STATUS_NOT_LOADED) {
				if (activeTasks.containsKey(itemID)) {
					currentDownloadStatus.state = DownloadStatus.STATUS_IN_QUEUE;
				}
			}
			// is finished downloading?
			if (currentDownloadStatus.state == DownloadStatus.STATUS_NOT_LOADED
					&& downloadMaster != null) {
				DownloadItem item = downloadMaster.getItemById(itemID);
				if (item != null) {
					if (item.hasDownloadErrors()) {
						currentDownloadStatus.state = DownloadStatus.STATUS_LOAD_ERROR;
					} else if (item.isDownloadComplete()) {
						currentDownloadStatus.state = DownloadStatus.STATUS_COMPLETE;
					}
				}
			}
			return currentDownloadStatus;
		}
	}

	/**
	 * Once the restored master is posted back, listeners get onReady and a check task resumes
	 * unfinished stored downloads.
	 */
	private void restoreDownloadMaster() {
		addRestoreMasterRequest(new RunnableWithParams<DownloadMaster>() {
			public void run() {
				synchronized (this) {
					downloadMaster = (DownloadMaster) getParam();
					initialized = true;
					notifyDownloaderReady();
					executor.execute(new CheckDownloadsCancelableTask());
				}
			}
		}, handler);
	}

	/**
	 * Listeners are kept in a HashSet, so registering the same instance twice keeps one entry.
	 */
	public void registerStatusListener(StatusListener statusListener) {
		synchronized (statusListeners) {
			statusListeners.add(statusListener);
		}
	}

	public void unregisterStatusListener(StatusListener statusListener) {
		synchronized (statusListeners) {
			statusListeners.remove(statusListener);
		}
	}

	public void registerProgressListeer(ProgressListener listener) {
		synchronized (progressListeners) {
			progressListeners.add(listener);
		}
	}

	/**
	 * A null listener is only logged.
	 */
	public void unregisterProgressListener(ProgressListener listener) {
		if (listener != null) {
			synchronized (progressListeners) {
				progressListeners.remove(listener);
			}
		} else {
			LogFactory
					.get()
					.e(PodcastDownloader.class,
							"Fail to unregister progress listener, Episode Id is empty");
		}
	}

	/**
	 * Each notify method posts one runnable per listener through handler, carrying the listener
	 * and event data as the runnable's parameter, so the callbacks run later on the handler's
	 * thread rather than inside the lock.
	 */
	private void notifyDownloaderReady() {
		synchronized (statusListeners) {
			for (StatusListener statusListener : statusListeners) {
				handler.post(new RunnableWithParams<StatusListener>(
						statusListener) {
					public void run() {
						getParam().onReady();
					}
				});
			}
		}
	}

	private void notifyStartDownload(final DownloadItem item) {
		synchronized (statusListeners) {
			for (StatusListener statusListener : statusListeners) {
				handler.post(new RunnableWithParams<Pair<StatusListener, DownloadItem>>(
						new Pair<StatusListener, DownloadItem>(statusListener,
								item)) {
					public void run() {
						getParam().first.onItemAdded(getParam().second);
					}
				});
			}
		}
	}

	private void notifyRemovedItem(final DownloadItem item) {
		synchronized (statusListeners) {
			for (StatusListener statusListener : statusListeners) {
				handler.post(new RunnableWithParams<Pair<StatusListener, DownloadItem>>(
						new Pair<StatusListener, DownloadItem>(statusListener,
								item)) {
					public void run() {
						getParam().first.onItemCanceled(getParam().second);
					}
				});
			}
		}
	}

	private void notifyDownloadComplete(DownloadItem item) {
		synchronized (statusListeners) {
			for (StatusListener statusListener : statusListeners) {
				handler.post(new RunnableWithParams<Pair<StatusListener, DownloadItem>>(
						new Pair<StatusListener, DownloadItem>(statusListener,
								item)) {
					public void run() {
						getParam().first.onItemComplete(getParam().second);
					}
				});
			}
		}
	}

	private void notifyDownloadError(DownloadItem item, int error) {
		synchronized (statusListeners) {
			for (StatusListener statusListener : statusListeners) {
				handler.post(new RunnableWithParams<DownloadErrorParam>(
						new DownloadErrorParam(item, statusListener, error)) {
					public void run() {
						getParam().listener.onItemError(getParam().item,
								getParam().error);
					}
				});
			}
		}
	}

	private void notifyProgressChanged(DownloadItem item, float progress) {
		synchronized (progressListeners) {
			for (ProgressListener progressListener : progressListeners) {
				// progress is a float percentage, which selects DownloadProgressParam's float
				// constructor.
				handler.post(new RunnableWithParams<DownloadProgressParam>(
						new DownloadProgressParam(item, progressListener,
								progress)) {
					public void run() {
						getParam().listener.onProgress(getParam().item,
								getParam().progress);
					}
				});
			}
		}
	}

	private void notifySomeDataLoaded(DownloadItem item, int bytes) {
		synchronized (progressListeners) {
			for (ProgressListener progressListener : progressListeners) {
				handler.post(new RunnableWithParams<DownloadProgressParam>(
						new DownloadProgressParam(item, progressListener, bytes)) {
					public void run() {
						getParam().listener.onUpdated(getParam().item,
								getParam().bytesLoaded);
					}
				});
			}
		}
	}

	/**
	 * Deletes an item's downloaded file, clears its path and md5, then saves the live master
	 * without cloning; it finishes in one step and complete() reports onItemCanceled.
	 */
	private class RemoveDownloadsCancelable extends CancelableTask {
		private DownloadItem item;

		public RemoveDownloadsCancelable(DownloadItem item) {
			this.item = item;
		}

		@Override
		public void step() {
			// Items with no path, such as a task canceled before openConnections, skip the delete
			// but still trigger the save.
			if (!TextUtils.isEmpty(item.getFilePath())) {
				File f = new File(item.getFilePath());
				if (f.exists()) {
					f.delete();
				}
				item.setFilePath("");
				item.setFileMd5("");
			}
			addStoreMasterRequest(downloadMaster, null, false, null);
			isComplete = true;
		}

		@Override
		public void complete() {
			notifyRemovedItem(item);
		}
	}

	/**
	 * Downloads one item as a state machine: each step runs at most one phase from
	 * DownloaderStates, so control returns to the executor between phases and between buffer
	 * reads. Fields keep the HTTP client, response and file streams open between steps.
	 */
	private class DownloadCancelableTask extends CancelableTask {

		public DownloadCancelableTask(DownloadItem item) {
			donwloadItem = item;
		}

		private boolean hasError = false;
		private DownloadItem donwloadItem;
		private int donwloadState = DownloaderStates.PARSE_DATA;
		private CloseableHttpClient httpclient;
		private CloseableHttpResponse responce;
		private HttpGet getRequest;
		private FileOutputStream outputStream = null;
		private InputStream inputStream = null;
		/**
		 * contentLength is the server's length, negative when unknown; lastRead is totalRead at
		 * the time of the last progress event.
		 */
		private long contentLength = 0;
		private int totalRead = 0;
		private int lastRead = 0;
		private BasicHttpClientConnectionManager connectionManager = null;

		public int getLastRead() {
			return lastRead;
		}

		public int getTotalRead() {
			return totalRead;
		}

		public long getContentLength() {
			return contentLength;
		}

		@Override
		public void step() {
			// task is running
			if (state == 0) {
				switch (donwloadState) {
				case DownloaderStates.PARSE_DATA:
					// WAIT is set before each phase so the phase itself chooses the next state.
					donwloadState = DownloaderStates.WAIT;
					parseData();
					break;
				case DownloaderStates.OPEN_CONNECTIONS:
					donwloadState = DownloaderStates.WAIT;
					openConnections();
					break;
				case DownloaderStates.COPY_DATA:
					donwloadState = DownloaderStates.WAIT;
					copyData();
					break;
				case DownloaderStates.CLOSE_CONNECTIONS:
					donwloadState = DownloaderStates.WAIT;
					closeConnections();
					break;
				default:
					break;
				}
			} else {
				isComplete = true;
			}
		}

		/**
		 * Builds a fresh client with its own connection manager for this task: 20 s connect and 30
		 * s socket timeouts, with redirects followed through LaxRedirectStrategy. Nothing is sent
		 * yet.
		 */
		private void parseData() {
			notifyStartDownload(donwloadItem);
			String audioUrl = donwloadItem.getEpisode().getAudioUrl();
			LogFactory
					.get()
					.i(PodcastDownloader.class,
							"Prepare to load podcast, url : " + audioUrl);
			connectionManager = new BasicHttpClientConnectionManager();
			httpclient = HttpClientBuilder
					.create()
					.setConnectionManager(connectionManager)
					.setDefaultRequestConfig(
							RequestConfig.custom().setSocketTimeout(30000)
									.setConnectTimeout(20000)
									.setRedirectsEnabled(true).build())
					.setRedirectStrategy(new LaxRedirectStrategy()).build();
			getRequest = new HttpGet(audioUrl);
			// A null response tells closeConnections there is nothing to close if the task ends
			// before openConnections.
			responce = null;
			donwloadState = DownloaderStates.OPEN_CONNECTIONS;
		}

		/**
		 * Sends the GET and picks the next phase from the response. Only status 200 continues; any
		 * other, such as 206 or 404, is NETWORK_ERROR. A positive length must fit in free storage,
		 * an unknown negative length skips that check, and zero length is NETWORK_ERROR. Each
		 * failure sets hasError and the error code, notifies listeners and moves to
		 * CLOSE_CONNECTIONS.
		 */
		private void openConnections() {
			try {
				responce = httpclient.execute(getRequest);
				if (responce.getStatusLine() != null
						&& responce.getStatusLine().getStatusCode() == 200) {
					contentLength = responce.getEntity().getContentLength();
					LogFactory
							.get()
							.i(PodcastDownloader.class,
									"Connection open for : '" + getRequest.getURI() + "'" +
									" status : " + responce.getStatusLine() +
									", length : " + contentLength);
					if (contentLength > 0) {
						// check free space on SD
						if (!checkFreeStorage(contentLength)) {
							LogFactory
									.get()
									.e(PodcastDownloader.class,
											"Load: Not enough disk space to save file. Need in kb: "
													+ (contentLength / 1024.0f) + ", url :" + donwloadItem.getEpisode().getAudioUrl());
							hasError = true;
							donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
							donwloadItem.setErrorCode(Errors.SD_CARD_PROBLEM);
							notifyDownloadError(donwloadItem,
									Errors.SD_CARD_PROBLEM);
						} else if (!checkOrInitStorageDirectories()) { // check
																		// or
																		// init
																		// temp
																		// directory
																		// and
																		// completed
																		// directory
							LogFactory
									.get()
									.e(PodcastDownloader.class,
											"Load: can't create Temp or Completed directories url: " + getRequest.getURI());
							donwloadItem.setErrorCode(Errors.SD_CARD_PROBLEM);
							notifyDownloadError(donwloadItem,
									Errors.SD_CARD_PROBLEM);
							hasError = true;
							donwloadState = DownloaderStates.CLOSE_CONNECTIONS;

						} else {
							// prepare to save podcast
							String encodedID = URLEncoder.encode(donwloadItem
									.getId());
							File tmpDownloadedFile = new File(
									baseTempDirectory, encodedID);
							// The item's path points at the temp file, which is what
							// RemoveDownloadsCancelable deletes.
							donwloadItem.setFilePath(tmpDownloadedFile
									.getAbsolutePath());
							// FileOutputStream truncates an existing file, so a resumed item
							// starts again from byte zero.
							outputStream = new FileOutputStream(
									tmpDownloadedFile);
							inputStream = responce.getEntity().getContent();
							donwloadState = DownloaderStates.COPY_DATA;
							LogFactory
									.get()
									.i(PodcastDownloader.class,
											"Start copy data for: '"
													+ getRequest.getURI());
						}
					} else if (contentLength < 0) {
						// unknown length: free space is not checked
						if (!checkOrInitStorageDirectories()) { // check
																// or
																// init
																// temp
																// directory
																// and
																// completed
																// directory
							LogFactory
									.get()
									.e(PodcastDownloader.class,
											"Load: can't create Temp or Completed directories url: "
													+ getRequest.getURI());
							donwloadItem.setErrorCode(Errors.SD_CARD_PROBLEM);
							notifyDownloadError(donwloadItem,
									Errors.SD_CARD_PROBLEM);
							hasError = true;
							donwloadState = DownloaderStates.CLOSE_CONNECTIONS;

						} else {
							// prepare to save podcast
							String encodedID = URLEncoder.encode(donwloadItem
									.getId());
							File tmpDownloadedFile = new File(
									baseTempDirectory, encodedID);
							donwloadItem.setFilePath(tmpDownloadedFile
									.getAbsolutePath());
							outputStream = new FileOutputStream(
									tmpDownloadedFile);
							inputStream = responce.getEntity().getContent();
							donwloadState = DownloaderStates.COPY_DATA;
							LogFactory
									.get()
									.i(PodcastDownloader.class,
											"Start copy data for: '"
													+ getRequest.getURI());
						}
					} else {
						LogFactory
								.get()
								.e(PodcastDownloader.class,
										"Load: nothing to download content length == 0, url : " + donwloadItem.getEpisode().getAudioUrl());
						donwloadItem.setErrorCode(Errors.NETWORK_ERROR);
						hasError = true;
						donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
						notifyDownloadError(donwloadItem, Errors.NETWORK_ERROR);
					}
				} else {
					hasError = true;
					donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
					LogFactory
							.get()
							.e(PodcastDownloader.class,
									"Load: responce code !=200, item : "
											+ donwloadItem
											+ ", code="
											+ (responce.getStatusLine() == null ? "<null>"
													: Integer.toString(responce
															.getStatusLine()
															.getStatusCode())));
					donwloadItem.setErrorCode(Errors.NETWORK_ERROR);
					notifyDownloadError(donwloadItem, Errors.NETWORK_ERROR);
				}
			} catch (IOException e) {
				LogFactory.get().e(PodcastDownloader.class,
						"Load: open connections problem item : " + donwloadItem,
						e);
				hasError = true;
				donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
				donwloadItem.setErrorCode(Errors.NETWORK_ERROR);
				notifyDownloadError(donwloadItem, Errors.NETWORK_ERROR);
			}
		}

		/**
		 * Copies one buffer per step and stays in COPY_DATA until end of stream.
		 */
		private void copyData() {
			try {
				int currentRead = inputStream.read(buffer);
				if (currentRead > 0) {
					try {
						outputStream.write(buffer, 0, currentRead);
						totalRead += currentRead;
						// deltaProgress is bytes since the last event. With a known length an
						// event fires once more than 1% has arrived: for 1,000,000 bytes that is
						// over 10,000, so with full 8192-byte reads it fires on the second read at
						// 16,384. An unknown length uses NOTIFY_DATA_CAHNGED_INTERVAL the same
						// way.
						float deltaProgress = totalRead - lastRead;
						if (contentLength > 0) {
							if (totalRead == contentLength) {
								LogFactory
										.get()
										.i(PodcastDownloader.class,
												"All data was read total == contentLength == "
														+ contentLength
														+ ", for url: "
														+ donwloadItem.getEpisode()
																.getAudioUrl());
							}
							if (deltaProgress / contentLength > 0.01f) {
								lastRead = totalRead;
								notifyProgressChanged(donwloadItem,
										((float) totalRead / (float) contentLength) * 100);
							}
						} else {
							if (deltaProgress > NOTIFY_DATA_CAHNGED_INTERVAL) {
								lastRead = totalRead;
								notifySomeDataLoaded(donwloadItem, totalRead);
							}
						}
					} catch (IOException e) {
						LogFactory.get().e(PodcastDownloader.class,
								"Load: Write error for item : " + donwloadItem,
								e);
						donwloadItem.setErrorCode(Errors.SD_CARD_PROBLEM);
						notifyDownloadError(donwloadItem, Errors.SD_CARD_PROBLEM);
						donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
						return;
					}
					donwloadState = DownloaderStates.COPY_DATA;
				} else if (currentRead < 0) {
					LogFactory
							.get()
							.i(PodcastDownloader.class,
									"Read data complete, read < 0, url : "
											+ donwloadItem.getEpisode()
													.getAudioUrl());
					donwloadItem.setDownloadComplete(true);
					donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
				}
			} catch (IOException e) {
				LogFactory.get().e(PodcastDownloader.class,
						"Load: Read error for item = " + donwloadItem, e);
				donwloadItem.setErrorCode(Errors.NETWORK_ERROR);
				notifyDownloadError(donwloadItem, Errors.NETWORK_ERROR);
				hasError = true;
				donwloadState = DownloaderStates.CLOSE_CONNECTIONS;
			}
		}

		/**
		 * Closes the file, the response whose entity supplied inputStream, the client and the
		 * connection manager, each in its own try so one failure does not stop the rest. Nulled
		 * fields make the second call from complete() skip them, but every call still queues a
		 * CheckDownloadsCancelableTask.
		 */
		private void closeConnections() {

			try {
				// close file output stream
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				LogFactory.get().e(PodcastDownloader.class,
						"Load: fail to close output stream for : "
								+ donwloadItem, e);
			} finally {
				outputStream = null;
			}
			try {
				// close http response
				if (responce != null) {
					responce.close();
				}
			} catch (IOException e) {
				LogFactory.get().e(PodcastDownloader.class,
						"Load: fail to close http response for : "
								+ donwloadItem, e);
			} finally {
				inputStream = null;
				responce = null;
			}
			try {
				// close http client
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (IOException e) {
				LogFactory.get().e(PodcastDownloader.class,
						"Load: fail to close http client. for : " + donwloadItem,
						e);
			} finally {
				httpclient = null;
			}

			if (connectionManager != null) {
				connectionManager.shutdown();
				connectionManager = null;
			}

			donwloadState = DownloaderStates.WAIT;
			isComplete = true;
			executor.execute(new CheckDownloadsCancelableTask());
		}

		/**
		 * Error state 3 also sets hasError, so getDownloads and getItemStatus treat the task as
		 * failed.
		 */
		@Override
		public void setState(int state) {
			super.setState(state);
			// error state
			if(state == 3) {
				hasError = true;
			}
		}
		
		@Override
		public void complete() {
			// Closes again for tasks that ended through a state change before reaching
			// CLOSE_CONNECTIONS.
			closeConnections();
			// 1 - finished, 2 - canceled, 3 - error
			if (state == 1) {
				DownloadMaster toSave;
				synchronized (PodcastDownloader.this) {
					PodcastDownloader.this.downloadMaster.addItem(donwloadItem);
					toSave = PodcastDownloader.this.downloadMaster;
				}
				// Saved without a clone; the live master object itself is handed to the IO thread.
				addStoreMasterRequest(toSave, null,	false, null);
				if(!hasError && donwloadItem.isDownloadComplete() && !donwloadItem.hasDownloadErrors()) {
					notifyDownloadComplete(donwloadItem);
				}
				synchronized (PodcastDownloader.this) {
					activeTasks.remove(donwloadItem.getId());
				}
				LogFactory.get().i(PodcastDownloader.class,
						"Download complete " + donwloadItem);
			} else if (state == 2) {
				LogFactory.get().i(PodcastDownloader.class,
						"Download canceled " + donwloadItem);
			} else if (state == 3) {
				synchronized (PodcastDownloader.this) {
					activeTasks.remove(donwloadItem.getId());
				}
				LogFactory.get().e(PodcastDownloader.class,
						"Download error " + donwloadItem);	
			}
		}
	}

	/**
	 * Resumes at most one stored download per run: it picks the first master item that is neither
	 * complete nor errored and queues it unless its id is already in activeTasks. Because every
	 * closeConnections queues another check, unfinished items are resumed one after another.
	 * Example: with A complete and B and C unfinished, the first check queues B, and the check
	 * queued when B closes moves on to C if B is then complete or errored.
	 */
	private class CheckDownloadsCancelableTask extends CancelableTask {

		@Override
		public void step() {

			DownloadItem foundItem = null;
			synchronized (PodcastDownloader.this) {
				if (downloadMaster != null) {
					for (DownloadItem item : downloadMaster.getItems()) {
						if (!item.isDownloadComplete()
								&& !item.hasDownloadErrors()) {
							foundItem = item;
							break;
						}
					}
				}
				if(foundItem != null) {
					synchronized (PodcastDownloader.this) {
						if(!activeTasks.containsKey(foundItem.getId())) {			
							DownloadCancelableTask task = new DownloadCancelableTask(
									foundItem);
							activeTasks.put(foundItem.getId(), task);
							executor.execute(task);
						}
					}
				}
			}
			isComplete = true;
		}
	}

	/**
	 * Event data for one progress listener; the float constructor fills progress and the int
	 * constructor fills bytesLoaded, leaving the other field zero.
	 */
	private static class DownloadProgressParam {
		public DownloadProgressParam(DownloadItem item, ProgressListener pl,
				float progress) {
			this.item = item;
			listener = pl;
			this.progress = progress;
			this.bytesLoaded = 0;
		}

		public DownloadProgressParam(DownloadItem item, ProgressListener pl,
				int bytesLoaded) {
			this.item = item;
			listener = pl;
			this.progress = 0;
			this.bytesLoaded = bytesLoaded;
		}

		public ProgressListener listener;
		public DownloadItem item;
		public float progress;
		public int bytesLoaded;
	}

	/**
	 * Event data for one status listener's onItemError.
	 */
	private static class DownloadErrorParam {
		public DownloadErrorParam(DownloadItem item, StatusListener sl,
				int error) {
			this.item = item;
			listener = sl;
			this.error = error;
		}

		public StatusListener listener;
		public DownloadItem item;
		public int error;
	}

	/**
	 * Closed whenever the downloader is not initialized, both before initialize and after dispose.
	 */
	@Override
	public boolean isClosed() {
		return !initialized;
	}

	@Override
	public int getName() {
		return 3;
	}

}
