/*
 * Downloads files in the background as an Android service and reports progress through
 * notifications and an optional listener. onStartCommand posts a parcelled Download to a handler
 * thread, which records it in mDownloads under its hashCode and queues a DownloadTask on a
 * one-thread pool. The task streams into a temporary '.goodownload' file, resuming with an HTTP
 * Range request, checks an optional MD5 sum and renames the file into place. Each step comes back
 * as a status message carrying the hashCode; the handler resolves it through mDownloads and
 * dispatches it to onDownload methods that update notifications, retry some failures and call the
 * listener.
 */
package com.evvalor.goomanager.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.evvalor.goomanager.FlashActivity;
import com.evvalor.goomanager.GetRecoveryActivity;
import com.evvalor.goomanager.MD5Checksum;
import com.evvalor.goomanager.ManageDownloadActivity;
import com.evvalor.goomanager.NullActivity;
import com.evvalor.goomanager.R;
import com.evvalor.goomanager.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All onDownload methods run on the handler thread, so downloadProgress, hasOngoingNotification
 * and the notifications are only changed from that one thread. mDownloads is a ConcurrentHashMap
 * because the binder methods read and remove entries from the caller's thread.
 */
public class DownloadService extends Service {

	public static final String DOWNLOAD_BUNDLE_KEY = "downloadFile";
	/**
	 * Each read takes up to this many bytes, and each read that returns data produces one
	 * ARG1_STATUS_UPDATE message, so this size also sets how often progress is reported.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 1024000;
	/**
	 * The fixed pool has this many threads, so with 1 the downloads run one at a time in
	 * submission order; later ones wait in the executor queue while already counted in mDownloads.
	 */
	private static final int NUMBER_OF_CONCURRENT_DOWNLOADS = 1;
	private static final int NOTIFICATION_ONGOING_ID = 0;
	/**
	 * Static copy of mHandler set in onCreate so getHandler can return it without a service
	 * reference; it stays null until the service has been created.
	 */
	private static Handler myHandler;
	/**
	 * How many times a download that failed with a timeout, a connection failure or a non-200
	 * status is resubmitted before an error notification is shown; numberOfTimesTried counts the
	 * resubmissions.
	 */
	private static final int TIMES_TO_RETRY = 120;

	/**
	 * Message.what values on mHandler: WHAT_DOWNLOAD_FILE carries a parcelled Download to submit,
	 * WHAT_UPDATE_STATUS carries a status in arg1, a detail in arg2 and the download's hashCode in
	 * the data bundle.
	 */
	public static final int WHAT_DOWNLOAD_FILE = 1;
	public static final int WHAT_UPDATE_STATUS = 2;

	/**
	 * arg1 values of a WHAT_UPDATE_STATUS message; DownloadHandler maps each to one onDownload
	 * method.
	 */
	public static final int ARG1_STATUS_STARTED = 1;
	public static final int ARG1_STATUS_UPDATE = 2;
	public static final int ARG1_STATUS_FINISHED = 3;
	public static final int ARG1_STATUS_ERRORED = 4;
	public static final int ARG1_STATUS_CANCELLED = 5;
	public static final int ARG1_STATUS_CHECKING_MD5SUM = 6;
	
	/**
	 * arg2 values sent with ARG1_STATUS_ERRORED. Timeout, unable to connect and non-200 status
	 * lead to a retry in onDownloadErrored, the rest end the download. With ARG1_STATUS_UPDATE,
	 * arg2 holds the byte count of the latest read instead.
	 */
	public static final int ARG2_ERRORED_TIMEOUT = 1;
	public static final int ARG2_ERRORED_CHECKSUM_DOESNT_MATCH = 2;
	public static final int ARG2_ERRORED_UNABLE_TO_CONNECT = 3;
	public static final int ARG2_ERRORED_NO_SPACE_LEFT_ON_DEVICE = 4;
	public static final int ARG2_ERRORED_STORAGE_NOT_WRITEABLE = 5;
	public static final int ARG2_ERRORED_UNABLE_TO_WRITE = 6;
	public static final int ARG2_ERRORED_OUTPUT_FILE_IS_FOLDER = 7;
    public static final int ARG2_ERRORED_NON_200_STATUS = 8;
	/**
	 * Bundle key for the hashCode that identifies a download in status messages and in mDownloads.
	 */
	private static final String DOWNLOAD_HASH_CODE = "downloadKey";

	/**
	 * True while the service is in the foreground with the ongoing notification; set by the first
	 * onDownloadStarted and cleared once mDownloads becomes empty.
	 */
	private boolean hasOngoingNotification = false;
	private OnUpdateListener mOnUpdateListener;
	private HandlerThread mHandlerThread;
	/**
	 * Running and queued downloads keyed by Download.hashCode(); entries are added on submission
	 * and removed when a download finishes, fails without a retry or is cancelled.
	 */
	private ConcurrentHashMap<Integer, Download> mDownloads;
	private ExecutorService mThreadPool;
	private Handler mHandler;
	private Resources resources;

	/**
	 * Receives download events; each method is called on an AsyncTask background thread, neither
	 * the main thread nor the handler thread.
	 */
	public static interface OnUpdateListener {
		public void onDownloadStarted(Download download);

		public void onDownloadUpdated(Download download);

		public void onDownloadFinished(Download download);

		public void onDownloadErrored(Download download, int errorCode);

		public void onDownloadCheckingMD5Sum(Download download);
		public void onDownloadCancelled(Download download);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = getResources();

		mDownloads = new ConcurrentHashMap<Integer, Download>();
		// The pool threads do the blocking network and file work, keeping it off both the main
		// thread and the handler thread.
		mThreadPool = Executors
				.newFixedThreadPool(NUMBER_OF_CONCURRENT_DOWNLOADS);
		mHandlerThread = new HandlerThread("DownloadLooper",
				Thread.MAX_PRIORITY);
		mHandlerThread.start();
		// Very small window where a race condition could happen.
		while (mHandlerThread.getLooper() == null) {
			;
		}
		// The handler is bound to the new thread's looper, so every message and every onDownload
		// method it triggers runs serially on that single thread.
		mHandler = new DownloadHandler(mHandlerThread.getLooper());
		myHandler = mHandler;
	}

	/**
	 * Last percentage shown in the notification, -1 before any update; onDownloadUpdated rebuilds
	 * the notification only when the integer percent changes.
	 */
	private int downloadProgress = -1;
	private boolean checkingMd5Sum = false;

	public static synchronized Handler getHandler() {
		return myHandler;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder, whose methods act directly on this service's fields.
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only intents carrying a Download under DOWNLOAD_BUNDLE_KEY start work; others are
		// ignored but still return START_STICKY. The Download is handed to the handler thread
		// rather than submitted here, so mDownloads is only filled from that thread.
		if ((intent != null)
				&& (intent.getExtras() != null)
				&& (intent.getExtras()
						.containsKey(DownloadService.DOWNLOAD_BUNDLE_KEY))) {
			Message m = mHandler.obtainMessage();
			m.what = DownloadService.WHAT_DOWNLOAD_FILE;
			Bundle b = new Bundle();
			b.putParcelable(
					DownloadService.DOWNLOAD_BUNDLE_KEY,
					intent.getParcelableExtra(DownloadService.DOWNLOAD_BUNDLE_KEY));
			m.setData(b);
			mHandler.sendMessage(m);
		}
		return START_STICKY;
	}

	/**
	 * Registers the download in mDownloads before queueing it, so that status messages from its
	 * task can be resolved by hashCode. A retry from onDownloadErrored re-enters here with the
	 * same Download object.
	 */
	private void submitPendingDownload(Download downloadInformation) {
		mDownloads
				.put(Integer.valueOf(downloadInformation.hashCode()), downloadInformation);
		mThreadPool.execute(new DownloadTask(downloadInformation));
		Log.d("GooManager", "starting download");
	}

	/**
	 * Shows the ongoing notification with an indeterminate bar because no percentage is known yet.
	 * The first call also puts the service in the foreground with that notification; later calls
	 * just replace it under NOTIFICATION_ONGOING_ID.
	 */
	private void onDownloadStarted(Download download) {

		resources = getResources();
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(
						resources.getString(R.string.notification_downloads_downloading))
				.setOngoing(true)
				.setProgress(100, downloadProgress, true)
				.setContentText(
						new File(download.outputFile).getName())
				.setContentInfo("1 / " + mDownloads.size()).getNotification();

		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_FOREGROUND_SERVICE;

		NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ns.notify(NOTIFICATION_ONGOING_ID, notification);
		if (hasOngoingNotification) {
			ns.notify(NOTIFICATION_ONGOING_ID, notification);
		} else {
			hasOngoingNotification = true;
			startForeground(NOTIFICATION_ONGOING_ID, notification);
		}
		sendDownloadStartedMessage(download);

		Log.d("GooManager", "starting download");
	}

	/**
	 * Called once per read with the number of bytes just written; it adds them to downloadedAmount
	 * and turns the total into a percentage of fileLength.
	 */
	private void onDownloadUpdated(Download download, long count) {

		Intent manageDownloadIntent = new Intent(this,
				ManageDownloadActivity.class);
		PendingIntent manageDownloadPendingIntent = PendingIntent.getActivity(
				this, 0, manageDownloadIntent, 0);
		// For example, 500000 of 2000000 bytes gives 500000*100/2000000 = 25; the 100L keeps the
		// product in long, so large files do not overflow before the division.
		int progress = (int) (download.downloadedAmount.addAndGet(count) * 100L / download.fileLength);
		// A repeated percentage skips rebuilding the notification, so a file read in many small
		// chunks does not post one per chunk; the listener is still told about every chunk.
		if (progress != downloadProgress) {

			downloadProgress = progress;

			// '1 / N' uses mDownloads.size(), which includes queued downloads: one running and two
			// waiting show '1 / 3'.
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(
							resources.getString(R.string.notification_downloads_downloading))
					.setOngoing(true)
					.setProgress(100, downloadProgress, false)
					.setContentText(
							new File(download.outputFile).getName())
					.setContentInfo("1 / " + mDownloads.size()).getNotification();
			// Tapping the progress notification opens ManageDownloadActivity.
			notification.contentIntent = manageDownloadPendingIntent;
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_FOREGROUND_SERVICE;

			NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			ns.notify(NOTIFICATION_ONGOING_ID, notification);
		}

		sendDownloadUpdatedMessage(download);
	}

	/**
	 * Marks the download as no longer running and drops it from mDownloads. Only when the map
	 * becomes empty does the service leave the foreground and clear the ongoing notification, so
	 * with queued downloads that notification stays until the last one ends.
	 */
	private void handleDownloadCompletedOnGoingNotification(Download download) {
		download.isDownloading.set(false);

		mDownloads.remove(download.hashCode());
		if ((mDownloads.size() == 0) && (hasOngoingNotification)) {
			hasOngoingNotification = false;

			stopForeground(true);
			// Kill ongoing notification.
			NotificationManager ns = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// An empty notification is posted under the ongoing id before it is cancelled,
			// replacing any progress notification still shown there.
			Notification reset = new Notification.Builder(this).getNotification();
			ns.notify(NOTIFICATION_ONGOING_ID, reset);
			ns.cancel(NOTIFICATION_ONGOING_ID);
		}

		Log.i("GooManager", "handling completed download. " + mDownloads.size());
		return;
	}

	private void onDownloadFinished(Download download) {

		Boolean show_notification = true;

		// Zips that are not recoveries go to the flash page
		Uri fileUri = Uri.parse(download.outputFile);
		Intent notificationIntent;

		// Recoveries open the recovery page directly; anything else
		// gets the Null activity so that it cannot be flashed
		if (fileUri != null && fileUri.getLastPathSegment().endsWith(".zip")
				&& !fileUri.getLastPathSegment().contains("openrecovery-")) {
			// The file name is recorded as DOWNLOADED in the Singleton extras before the flash
			// notification is offered.
			Singleton.getInstance().setExtra(
					Uri.parse(download.outputFile).getLastPathSegment(),
					"DOWNLOADED");
			notificationIntent = new Intent(this, FlashActivity.class);
		} else if (fileUri != null
				&& fileUri.getLastPathSegment().contains("openrecovery-")) {
			// Recovery downloads get no finished notification; the recovery activity is started
			// right away instead.
			show_notification = false;
			// Handle things that would happen generateNotification
			handleDownloadCompletedOnGoingNotification(download);
			notificationIntent = new Intent(this, GetRecoveryActivity.class);
			notificationIntent.putExtra("is_recovery", true);
			notificationIntent.putExtra("downloadedFile", fileUri.getPath());

			// .img and .blob recovery files are flagged with is_img for GetRecoveryActivity.
			if (fileUri.getLastPathSegment().endsWith(".img")
					|| fileUri.getLastPathSegment().endsWith(".blob")) {
				notificationIntent.putExtra("is_img", true);
				Log.e("GOO", "File downloaded is a .img");
			}

			// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(notificationIntent);
		} else {
			notificationIntent = new Intent(this, NullActivity.class);
		}

		if (show_notification == true) {
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			generateNotification(download, R.string.notification_downloads_finished,
					pendingIntent);
		} 
		// The listener hears of every finish, whichever branch was taken.
		sendDownloadFinishedMessage(download);
		Log.d("GooManager", "download finished");
	}
	
	/**
	 * Ends the ongoing state for the download and posts a separate one-off notification with the
	 * given text. With a PendingIntent the notification opens it and clears itself on tap; with
	 * null, as on errors, it only informs.
	 */
	private void generateNotification(Download download,int notificationTextCode,PendingIntent pendingIntent)
	{
		handleDownloadCompletedOnGoingNotification(download);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(
						resources.getString(notificationTextCode))
				.setContentText(
						new File(download.outputFile).getName())
				.getNotification();
		if(pendingIntent != null)
		{
			notification.flags = notification.flags
				| Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			notification.contentIntent = pendingIntent;
		}
		NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Offset the id so it differs from the ongoing notification.
		ns.notify(download.hashCode() + 10, notification);
	}

	/**
	 * Decides between giving up and retrying: a checksum mismatch and the storage or write errors
	 * end the download with a notification, while timeout, connection failure and non-200 status
	 * resubmit it until TIMES_TO_RETRY is reached.
	 */
	private void onDownloadErrored(Download download, int arg2Error) {

		if(arg2Error == ARG2_ERRORED_CHECKSUM_DOESNT_MATCH)
		{
			generateNotification(download, R.string.notification_downloads_errored_invalid_checksum,null);
		}
		else if(arg2Error != ARG2_ERRORED_TIMEOUT && arg2Error != ARG2_ERRORED_UNABLE_TO_CONNECT
				&& arg2Error != ARG2_ERRORED_NON_200_STATUS)
		{
			generateNotification(download, R.string.notification_downloads_errored,null);
		}
		else
		{
			if(arg2Error == ARG2_ERRORED_TIMEOUT || arg2Error == ARG2_ERRORED_UNABLE_TO_CONNECT)
			{
				try {
					Log.d("GOO", "Sleeping to wait for possible reconnect");
					// The 10 second pause runs on the handler thread, so status messages for other
					// downloads wait behind it.
					Thread.sleep(10000);
				} catch (Exception e) {
					Log.d("GOO", "Unable to sleep thread");
				}
			}
			if (arg2Error == ARG2_ERRORED_NON_200_STATUS) {
				// Server returned a non 200 status. Delete the partial file and
				// restart the download
				File downloadedFile = new File(download.outputFile + ".goodownload");
				// Without the partial file the next DownloadTask sends no Range header and starts
				// from byte 0.
				if(downloadedFile.exists()) {
					Log.d("GOO", "Deleting file so download can restart.  Non 200 status");
					downloadedFile.delete();
				}

			}
			// numberOfTimesTried lives on the Download itself, so the count carries across
			// resubmissions; with a count starting at 0, the 121st such failure shows the
			// timed-out notification.
			if(download.numberOfTimesTried < TIMES_TO_RETRY)
			{
				//If Retry not exceeded, submit the download again
				download.numberOfTimesTried++;
				submitPendingDownload(download);
			}
			else
			{
				generateNotification(download, R.string.notification_downloads_errored_timedout,null);	
			}

		}

		// The listener is told of every error, including ones that are retried.
		sendDownloadErroredMessage(download, arg2Error);
		Log.d("GooManager", "download errored " + arg2Error);
	}

	/**
	 * Only clears continueDownloading; the task notices before its next read, closes its streams
	 * and reports ARG1_STATUS_CANCELLED. The partial .goodownload file is kept, so a later
	 * submission resumes from it.
	 */
	public static void cancelOngoingDownload(Download download)
	{
		download.continueDownloading.set(false);
	}
	
	/**
	 * A cancelled download gets no finished notification; it is only removed and the listener
	 * told.
	 */
	private void onDownloadCancelled(Download download) {

		handleDownloadCompletedOnGoingNotification(download);
		
		sendDownloadCancelledMessage(download);

		Log.d("GooManager", "download cancelled");
	}

	/**
	 * Replaces the ongoing notification with an indeterminate bar while the downloaded file is
	 * hashed.
	 */
	private void onDownloadCheckingMD5Sum(Download download) {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(
						resources.getString(R.string.notification_downloads_checking_md5sum))
				.setOngoing(true)
				.setProgress(100, downloadProgress, true)
				.setContentText(
						new File(download.outputFile).getName())
				.setContentInfo("1 / " + mDownloads.size()).getNotification();

		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_FOREGROUND_SERVICE;

		NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ns.notify(NOTIFICATION_ONGOING_ID, notification);
		sendDownloadCheckingMD5SumMessage(download);
	}

	/**
	 * The two overloads log a message or an exception before posting; all three return whether the
	 * handler accepted the message.
	 */
	private boolean sendUpdateMessage(Download download, int arg1, int arg2,
			String str) {
		Log.d("GooManager", str);
		return sendUpdateMessage(download, arg1, arg2);
	}

	private boolean sendUpdateMessage(Download download, int arg1, int arg2,
			Throwable e) {
		Log.d("GooManager", "", e);
		return sendUpdateMessage(download, arg1, arg2);
	}

	/**
	 * Only the hashCode travels in the message; the handler looks the Download up in mDownloads,
	 * so the entry must still be there when the message is processed.
	 */
	private boolean sendUpdateMessage(Download download, int arg1, int arg2) {
		Message message = mHandler.obtainMessage(WHAT_UPDATE_STATUS);
		message.arg1 = arg1;
		message.arg2 = arg2;
		Bundle data= new Bundle();
		data.putInt(DOWNLOAD_HASH_CODE, download.hashCode());
		message.setData(data);
		return mHandler.sendMessage(message);

	}

	/**
	 * Each send method runs the listener call on an AsyncTask background thread and reads
	 * mOnUpdateListener only when that task runs; with no listener set the event is dropped.
	 */
	private void sendDownloadStartedMessage(final Download download) {
		AsyncTask<Void, Void, Void> listenerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onDownloadStarted(download);
				}
				return null;
			}
		};
		listenerTask.execute();
	};

	private void sendDownloadUpdatedMessage(final Download download) {
		AsyncTask<Void, Void, Void> listenerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onDownloadUpdated(download);
				}
				return null;
			}
		};
		listenerTask.execute();
	};

	private void sendDownloadFinishedMessage(final Download download) {
		AsyncTask<Void, Void, Void> listenerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onDownloadFinished(download);
				}
				return null;
			}
		};
		listenerTask.execute();
	};

	private void sendDownloadErroredMessage(final Download download,
			final int errorId) {
		AsyncTask<Void, Void, Void> listenerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onDownloadErrored(download, errorId);
				}
				return null;
			}
		};
		listenerTask.execute();
	};

	private void sendDownloadCheckingMD5SumMessage(final Download download) {
		AsyncTask<Void, Void, Void> listenerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onDownloadCheckingMD5Sum(download);
				}
				return null;
			}
		};
		listenerTask.execute();
	};

	private void sendDownloadCancelledMessage(final Download download) {
		AsyncTask<Void, Void, Void> listenerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onDownloadCancelled(download);
				}
				return null;
			}
		};
		listenerTask.execute();
	};

	/**
	 * Runs on mHandlerThread: WHAT_DOWNLOAD_FILE submits a new download, and WHAT_UPDATE_STATUS
	 * turns a status code from a DownloadTask into the matching onDownload call. Unknown what or
	 * arg1 values are ignored.
	 */
	private class DownloadHandler extends Handler {

		public DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloadService.WHAT_DOWNLOAD_FILE) {
				Download downloadInformation = msg.getData().getParcelable(
						DownloadService.DOWNLOAD_BUNDLE_KEY);
				submitPendingDownload(downloadInformation);
			} else if (msg.what == WHAT_UPDATE_STATUS) {
				Download download = mDownloads.get(msg.getData().getInt(DOWNLOAD_HASH_CODE));
				switch (msg.arg1) {
				case ARG1_STATUS_STARTED:
					onDownloadStarted(download);
					break;
				case ARG1_STATUS_CHECKING_MD5SUM:
					onDownloadCheckingMD5Sum(download);
					break;
				case ARG1_STATUS_UPDATE:
					// For updates arg2 is the byte count of the last read, at most
					// DOWNLOAD_BUFFER_SIZE.
					onDownloadUpdated(download,msg.arg2);
					break;
				case ARG1_STATUS_FINISHED:
					onDownloadFinished(download);
					break;
				case ARG1_STATUS_CANCELLED:
					onDownloadCancelled(download);
					break;
				case ARG1_STATUS_ERRORED:
					onDownloadErrored(download, msg.arg2);
					break;
				}
			}
		}
	}

	/**
	 * Handed out by onBind; its methods run on the binder caller's thread and touch mDownloads and
	 * mOnUpdateListener directly.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Stops the download with this hashCode and returns true. A running task keeps its entry
		 * so it can still report cancellation, which removes it; an entry that is not downloading
		 * is removed at once.
		 */
		public boolean cancelDownload(int hashCode) {
			Download info = mDownloads.get(hashCode);
			info.continueDownloading.set(false);
			if(!info.isDownloading.get())
			{
				mDownloads.remove(hashCode);
			}
			return true;
		}

		public void setOnUpdateListener(OnUpdateListener listener) {
			mOnUpdateListener = listener;
		}

		public Collection<Download> getCurrentDownloads() {
			// A live view of the map's values, so it reflects later submissions and removals.
			return mDownloads.values();
		}
	}

	/**
	 * Does the blocking work for one download on the pool thread and reports back only by posting
	 * status messages, never touching notifications itself.
	 */
	private class DownloadTask implements Runnable {

		private Download downloadInformation;

		DownloadTask(Download downloadInformation) {
			this.downloadInformation = downloadInformation;
		}

		public void run() {
			// resumableLocation is the byte offset the server is asked to resume from; it stays 0
			// unless a partial file exists.
			boolean resumableDownload = false;
			long resumableLocation = 0;
			// External storage must be mounted, or the download fails at once with
			// ARG2_ERRORED_STORAGE_NOT_WRITEABLE.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED,
						ARG2_ERRORED_STORAGE_NOT_WRITEABLE);
				return;
			}
			// Data goes to outputFile plus '.goodownload' and is renamed to outputFile only after
			// a complete, verified download, so outputFile itself only appears in finished form.
			File realFile = new File(downloadInformation.outputFile);
			File destinationFile = new File(downloadInformation.outputFile
					+ ".goodownload");
			// A regular file standing where the parent directory should be is deleted so mkdirs
			// can create the directory.
			if (destinationFile.getParentFile().isFile()) {
				if (!destinationFile.getParentFile().delete()) {
					sendUpdateMessage(downloadInformation,
							ARG1_STATUS_ERRORED,
							ARG2_ERRORED_UNABLE_TO_WRITE,
							"Could not remove file "
									+ destinationFile.getParent()
									+ " to make a directory.");
					return;
				}
			}

			destinationFile.getParentFile().mkdirs();

			if (realFile.exists()) {
				/*
				 * File was previously finished downloading. If its
				 * checksum matches, we are done. Otherwise delete it
				 * and download it again.
				 */
				boolean md5checksOut = false;
				try {
					// An exception while hashing, or a null md5Sum, leaves md5checksOut false, so
					// the file is deleted and fetched again.
					md5checksOut = MD5Checksum.getMD5Checksum(
							realFile.getAbsolutePath()).equals(
							downloadInformation.md5Sum);
				} catch (Exception e) {
				}
				if (md5checksOut) {
					sendUpdateMessage(downloadInformation,
							ARG1_STATUS_FINISHED, 0);
					return;
				}
				realFile.delete();
				resumableDownload = false;
			}

			// A leftover temporary file means an interrupted earlier attempt; its length becomes
			// the resume offset, so a 300000-byte partial file gives 'Range: bytes=300000-'.
			if(destinationFile.exists())
			{
				resumableDownload = true;
				resumableLocation = destinationFile.length();
			}

			URL url = null;
			try {
				// urlExtras is appended verbatim when set.
				url = new URL(downloadInformation.url+(downloadInformation.urlExtras==null?"":downloadInformation.urlExtras));
			} catch (MalformedURLException e) {
				Log.w("GooManager", e);
			}

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				// Connect and read timeouts are 120000 ms, two minutes each; a read that stalls
				// longer throws, and the copy loop reports that as a timeout.
				conn.setConnectTimeout(120000);
				conn.setReadTimeout(120000);
			} catch (IOException e) {
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED,
						ARG2_ERRORED_UNABLE_TO_CONNECT, e);
				return;
			}
 
			try {
				conn.setRequestMethod("GET");
			} catch (ProtocolException e2) {
				e2.printStackTrace();
			}

			// The open-ended range asks for everything from the offset to the end of the file.
			if(resumableDownload)
			{
				Log.d("GooManager","Range: bytes="+resumableLocation+"-");
				conn.setRequestProperty("Range","bytes="+resumableLocation+"-");
				conn.setDoInput(true);
				conn.setDoOutput(false);
			}
			int code;
			try {
				code = conn.getResponseCode();
				Log.d("GOO", "Length is "+conn.getContentLength());
				// 200 is a full answer and 206 a partial one; anything else goes through the
				// non-200 path in onDownloadErrored, which deletes the partial file before
				// retrying.
				if ((code != 200) && (code != 206)) {
					conn.disconnect();
					sendUpdateMessage(downloadInformation, ARG1_STATUS_ERRORED, ARG2_ERRORED_NON_200_STATUS);
					Log.w("GooManager", "non 200 error code=" + code);
					return;
				}
				// Only a 206 answer resumes (a 200 one sends the whole file again),
				// and a resumed download counts the part already saved
				resumableDownload = resumableDownload && code == 206;
				// For a 300000-byte partial file answered with 206 and a content length of 700000,
				// downloadedAmount starts at 300000 and fileLength is 1000000, so progress begins
				// at 30%.
				long saved = resumableDownload ? resumableLocation : 0;
				downloadInformation.downloadedAmount.set(saved);
				downloadInformation.fileLength = conn.getContentLength() + saved;
			} catch (SocketTimeoutException e) {
				// A timeout while waiting for the response is reported separately from other
				// connection errors, though both are retried.
				conn.disconnect();
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED, ARG2_ERRORED_TIMEOUT, e);
				return;
			} catch (IOException e) {
				conn.disconnect();
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED,
						ARG2_ERRORED_UNABLE_TO_CONNECT, e);
				return;
			}

			// Free space is measured on the destination directory, with the block count cast to
			// long before multiplying: 1000000 blocks of 4096 bytes is 4096000000, beyond int
			// range. For a resumed download the whole fileLength, saved bytes included, must fit.
			StatFs fs = new StatFs(destinationFile.getParent().toString());
			long free = ((long) fs.getAvailableBlocks())
					* fs.getBlockSize();
			if (free < downloadInformation.fileLength) {
				conn.disconnect();
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED,
						ARG2_ERRORED_NO_SPACE_LEFT_ON_DEVICE,
						"No free space.");
				return;
			}

			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(conn.getInputStream());
			} catch (IOException e1) {
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED,
						ARG2_ERRORED_UNABLE_TO_CONNECT, e1);
				return;
			}

			BufferedOutputStream out = null;
			try {
				// Append mode keeps the saved bytes when the server answered 206; otherwise the
				// file is truncated and written from the start.
				if(resumableDownload)
				{
						out = new BufferedOutputStream(new FileOutputStream(
								destinationFile,true));
				}
				else
				{
					out = new BufferedOutputStream(new FileOutputStream(
							destinationFile));
				}
			} catch (IOException e) {
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED,
						ARG2_ERRORED_UNABLE_TO_WRITE, e);
				try {
					in.close();
				} catch (IOException e1) {
				}
				return;
			}

			byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
			int count;
			// isDownloading is set just before the copy loop, so LocalBinder.cancelDownload leaves
			// the entry in place for the task to remove.
			downloadInformation.isDownloading.set(true);
			sendUpdateMessage(downloadInformation, ARG1_STATUS_STARTED, 0);

			try {
				// continueDownloading is checked before each read, so a cancel takes effect at the
				// next chunk boundary; a read result of -1, end of stream, also ends the loop.
				while (downloadInformation.continueDownloading.get()
						&& ((count = in.read(buffer)) > -1)) {
					try {
						// A write failure is not retried: ARG2_ERRORED_UNABLE_TO_WRITE leads to an
						// error notification.
						out.write(buffer, 0, count);
					} catch (IOException e) {
						sendUpdateMessage(downloadInformation,
								ARG1_STATUS_ERRORED,
								ARG2_ERRORED_UNABLE_TO_WRITE, e);
						try {
							in.close();
							out.close();
						} catch (IOException e2) {
						}
						conn.disconnect();
						return;
					}

					// One status message per chunk; count is the size of this chunk, not a running
					// total.
					sendUpdateMessage(downloadInformation,
							ARG1_STATUS_UPDATE, count);
				}
				/*
				 *  A read failure is reported as a timeout so the
				 *  download can be resumed.
				 */
			} catch (IOException e1) {
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_ERRORED, ARG2_ERRORED_TIMEOUT, e1);
				try {
					out.close();
					in.close();
				} catch (IOException e) {
				}
				conn.disconnect();

				return;
			}

			try {
				out.close();
			} catch (IOException e) {
			}
			try {
				in.close();
			} catch (IOException e) {
			}
			// Cleared before the final status is sent, so the entry no longer counts as running.
			downloadInformation.isDownloading.set(false);
			// A false flag here means a cancel stopped the loop before end of stream.
			if (!downloadInformation.continueDownloading.get()) {
				sendUpdateMessage(downloadInformation,
						ARG1_STATUS_CANCELLED, 0);
			} else {
				// Without an expected md5Sum the file is accepted unchecked. A mismatch, or a
				// hashing failure that leaves md5Sum null, deletes the temporary file so any later
				// attempt starts from byte 0.
				if (downloadInformation.md5Sum != null) {
					sendUpdateMessage(downloadInformation,
							ARG1_STATUS_CHECKING_MD5SUM, 0);
					String md5Sum = null;
					try {
						md5Sum = MD5Checksum
								.getMD5Checksum(destinationFile
										.getAbsolutePath());
					} catch (Exception e) {
						Log.wtf("GooManager", "", e);
					}
					if (!downloadInformation.md5Sum.equals(md5Sum)) {
						sendUpdateMessage(downloadInformation,
								ARG1_STATUS_ERRORED,
								ARG2_ERRORED_CHECKSUM_DOESNT_MATCH);
						Log.i("GooManager", "MD5 is " + md5Sum
								+ " it should be "
								+ downloadInformation.md5Sum);
						destinationFile.delete();
						return;
					}
				}
				// An existing outputFile is removed first so renameTo can put the new file in its
				// place.
				if (realFile.exists()) {
					realFile.delete();
				}
				if (destinationFile.renameTo(realFile)) {
					sendUpdateMessage(downloadInformation,
							ARG1_STATUS_FINISHED, 0);
				} else {
					sendUpdateMessage(downloadInformation,
							ARG1_STATUS_ERRORED, ARG2_ERRORED_UNABLE_TO_WRITE);
				}
				return;

			}

		}
	}
}
