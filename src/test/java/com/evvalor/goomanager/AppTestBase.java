package com.evvalor.goomanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.evvalor.goomanager.download.Download;
import com.evvalor.goomanager.download.DownloadService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests and the start: runs the replacement file server (stubs/server) and
 * the device stand-in's files (stubs/device), lets background work finish, reads what screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final File DEVICE_PROPS = new File("target/device.props");
	static final File SU_TRANSCRIPT = new File("target/su-transcript");
	private static Process server;

	protected final Application app = RuntimeEnvironment.getApplication();
	protected final File downloads = new File(Environment.getExternalStorageDirectory(), "goomanager");
	/** Set by download(): the address WebViewActivity loaded, and the service it started. */
	String loadedUrl;
	DownloadService service;

	@Before
	public void startServerAndResetDevice() throws Exception {
		startServer();
		DEVICE_PROPS.delete();
		SU_TRANSCRIPT.delete();
		Singleton.getInstance().extras = null;
		Singleton.getInstance().manualFiles = null;
		// The device's part: its storage is mounted and has room.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		downloads.mkdirs();
		ShadowStatFs.registerStats(downloads, 100000, 100000, 100000);
	}

	static synchronized void startServer() throws Exception {
		if (serverListening()) {
			return;
		}
		server = new ProcessBuilder("python3", "stubs/server/goo_server.py").inheritIO().start();
		final Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		long end = System.currentTimeMillis() + 15000;
		while (!serverListening()) {
			if (!started.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("the replacement file server did not start");
			}
			Thread.sleep(50);
		}
	}

	/** Makes the file server unreachable until the next test starts it again. */
	static synchronized void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static boolean serverListening() {
		for (int port : new int[] { 80, 443 }) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/** Gives the device stand-in another value for one property, keeping the test's earlier ones. */
	static void setDeviceProp(String key, String value) throws IOException {
		List<String> props = new ArrayList<String>();
		File from = DEVICE_PROPS.exists() ? DEVICE_PROPS : new File("stubs/device/device.props");
		for (String line : Files.readAllLines(from.toPath())) {
			if (!line.startsWith(key + "=")) {
				props.add(line);
			}
		}
		props.add(key + "=" + value);
		Files.write(DEVICE_PROPS.toPath(), props);
	}

	static String suTranscript() throws IOException {
		return SU_TRANSCRIPT.exists() ? new String(Files.readAllBytes(SU_TRANSCRIPT.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Launches an activity from its intent, as Android would, and lets its background work finish. */
	static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper until the queued AsyncTasks, and what their results start, are done. */
	static void settle() throws Exception {
		for (int round = 0; round < 3; round++) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... unused) {
					return null;
				}
			}.execute().get(60, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until condition holds, as background threads finish their work. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** The rows of a list: captions, or the title of each entry of a file listing. */
	static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			rows.add(String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get("title") : item));
		}
		return rows;
	}

	static ShadowAlertDialog latestDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}


	static String md5(String path) throws Exception {
		return MD5Checksum.getMD5Checksum("stubs/server/files" + path);
	}

	static Intent webView(String link, String md5) {
		return new Intent().putExtra("downloadLink", link).putExtra("fileMd5", md5);
	}

	/** WebViewActivity loads the link, its page finishes on the file's address, then the service starts. */
	Download download(Intent webViewIntent, String fileAddress) {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, webViewIntent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		loadedUrl = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageFinished(view, fileAddress);
		Intent started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
		return started.getParcelableExtra(DownloadService.DOWNLOAD_BUNDLE_KEY);
	}

	Notification awaitNotification(final int id) throws Exception {
		await(() -> notifications().getNotification(id) != null);
		return notifications().getNotification(id);
	}

	static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}
}
