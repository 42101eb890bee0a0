/*
 * Tests AudioCacheService under Robolectric by recording every local broadcast it sends and
 * running the intent services it starts by hand, because Robolectric only records those starts.
 * Each test calls onStartCommand or a service method, then calls runNextService or idle so queued
 * work and broadcasts go through. It then checks the cache files, the cache map and the recorded
 * intents. Downloads come from a real loopback HttpServer, which is created on first use and
 * stopped in tearDown. AsyncTask work goes to a chosen executor when a test must control when a
 * deletion runs.
 */
package com.bramero.marshmello_all_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, extra and broadcast name used below.
	 */
	private static final String P = "com.bramero.marshmello_all_songs.";
	private static final String FROM_URI = P + "extra.FROM_URI";
	private static final String FILENAME = P + "extra.FILENAME";

	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Cache service broadcasts land here, and FileDownloader errors go to downloaderErrors;
	 * recorder splits them by action prefix.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final List<Intent> downloaderErrors = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			(intent.getAction().startsWith(P + "FileDownloader") ? downloaderErrors : received).add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + event);
		}
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		// An intent that carries CATEGORY_DEFAULT, like the one sent in
		// downloadForAnotherCacheFileUpdatesThatFile, only matches a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// create() runs onCreate, so tests can call onStartCommand and the other methods directly
		// without starting the service through the app.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Clears the executor override that deleteRemovesTheCachedFile installs, so it cannot
		// reach the next test.
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (server != null) {
			server.stop(0);
		}
	}

	private static void idle() {
		// Runs everything posted to the paused main looper, which is where LocalBroadcastManager
		// delivers broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part: runs the service that the last start asked for, then delivers its broadcasts. */
	@SuppressWarnings("unchecked")
	private Intent runNextService() throws ClassNotFoundException {
		// Removes and returns the oldest recorded start; if nothing was started it is null, and
		// the next line then throws.
		Intent intent = shadowOf(app).getNextStartedService();
		// The component holds the worker's class name, so one helper can run whichever
		// IntentService the cache service asked for.
		Class<? extends IntentService> serviceClass = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		// handleIntent runs onHandleIntent synchronously on the test thread; idle then delivers
		// what the worker broadcast.
		Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
		idle();
		return intent;
	}

	/**
	 * Returns the latest recorded cache broadcast for the event, or null if there is none, because
	 * later matches overwrite earlier ones; it idles first so pending broadcasts are counted.
	 */
	private Intent last(String event) {
		idle();
		Intent found = null;
		for (Intent intent : received) {
			if ((P + "AudioCache.broadcast." + event).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Fakes an item that is already cached: it registers a file name, writes one byte at the path
	 * the service derives from it, and marks the item pinned.
	 */
	private File cachedFile(String uri, String name) throws IOException {
		// The cache directory may not exist yet in a fresh test, and the write below needs it.
		new File(service.getCacheDirectory()).mkdirs();
		service.cacheMap.setFileName(uri, name);
		File file = new File(service.getItemPath(uri));
		try (OutputStream output = new FileOutputStream(file)) {
			output.write(1);
		}
		// Pinning makes the service report the item as cached, as boundClientControlsItems also
		// shows.
		service.setItemPinned(uri, true);
		return file;
	}

	/**
	 * Registers a fixed response at the path and returns its URL. The server is created once per
	 * test on port 0, so the system picks a free port, and later paths reuse it.
	 */
	private String serve(String path, int code, String type, byte[] body) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// Passing the body length sends a fixed Content-Length; every body here is non-empty.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadPutsTheServedFileInTheCache() throws Exception {
		final byte[] song = "a few bytes of audio".getBytes("UTF-8");
		String uri = serve("/song.mp3", 200, "audio/mpeg", song);
		// One-element array so the anonymous receiver can store the notification it sees.
		final Notification[] progress = new Notification[1];
		final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the download notification as it stood when the latest progress broadcast
				// arrived.
				progress[0] = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, progressFilter);
		// With autoplay set, the service must fire this PendingIntent after a successful download;
		// it appears as the app's first sent broadcast.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		// The start above only queued the download worker; running it fetches the body from the
		// loopback server.
		runNextService();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
		assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		assertEquals(uri, last("DOWNLOADED").getStringExtra(FROM_URI));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		// The last progress update counts every byte: 20 for this body.
		assertEquals(song.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second request for a cached URI is answered from the cache: no worker starts and
		// foreground is stopped.
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri), 0, 2);
		assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(FROM_URI));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		// A request with no URI also ends with foreground stopped.
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD"), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());

		// The path ends in .mp3 but the type is HTML, so the content type, not the name, must
		// cause the error and leave no file.
		String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes("UTF-8"));
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, page), 0, 3);
		runNextService();
		// The error's FILE extra carries the rejected content type.
		assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void downloaderRefusesErrorStatusesAndExistingFiles() throws Exception {
		// Runs FileDownloader directly with a target path, without going through the cache
		// service.
		File target = new File(app.getFilesDir(), "target.mp3");
		Intent request = new Intent().putExtra(FROM_URI, serve("/missing.mp3", 404, "audio/mpeg", new byte[1]))
				.putExtra(P + "extra.TO_PATH", target.getPath());
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
		// A 404 response must leave no file behind.
		assertFalse(target.exists());
		// A target that already exists must stay unchanged even when the server answers 200.
		Files.write(target.toPath(), new byte[]{7});
		request.putExtra(FROM_URI, serve("/found.mp3", 200, "audio/mpeg", new byte[]{1, 2}));
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
		assertArrayEquals(new byte[]{7}, Files.readAllBytes(target.toPath()));
		// Errors are broadcasts too, so idle first; the two messages arrive in request order.
		idle();
		List<String> errors = new ArrayList<>();
		for (Intent intent : downloaderErrors) {
			errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
		}
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).contains("404"));
		assertTrue(errors.get(1).contains("exists"));
	}

	@Test
	public void cacheMapKeepsRecentItemsAndFreshFileNames() throws Exception {
		// Capacity 2: getItem touches a after b was added, so adding c evicts b, the least
		// recently used item.
		AudioCacheMap map = new AudioCacheMap(2, null);
		List<String> changes = new ArrayList<>();
		// Only real status changes reach the listener: the repeated QUEUED and the priority-only
		// items add nothing.
		map.statusListener = (key, status) -> changes.add(key + " " + status);
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setPriority("b", 1);
		map.getItem("a");
		map.setPriority("c", 1);
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
		assertEquals(Arrays.asList("a QUEUED"), changes);

		new File(map.getDirectory()).mkdirs();
		// The name comes from the decoded last path segment, with the space turned into an
		// underscore and the query dropped.
		String name = map.createFileName("http://example.invalid/x/rule%20one.mp3?id=1");
		assertEquals("rule_one.mp3", name);
		new File(map.getDirectory(), name).createNewFile();
		// Once rule_one.mp3 exists, the same name from another URL gets -1 before the extension.
		assertEquals("rule_one-1.mp3", map.createFileName("http://example.invalid/y/rule%20one.mp3"));

		File list = app.getFileStreamPath("not-a-list");
		// A line with only two tab-separated fields must make readFrom throw IOException.
		Files.write(list.toPath(), "only\ttwo\n".getBytes("UTF-8"));
		assertThrows(IOException.class, () -> AudioCacheMap.readFrom(list));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		// The inline executor runs the deletion during the start call, so idle only has to deliver
		// the broadcast.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		String uri = "http://example.invalid/delete.mp3";
		File file = cachedFile(uri, "delete.mp3");
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 1);
		idle();
		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(service.isCached(uri));
		// Deleting keeps the item in the map but returns it to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

		// The deletion may end after the service is gone.
		List<Runnable> deletions = new ArrayList<>();
		// From here the tasks are only collected, so the deletion can run by hand after destroy.
		ShadowPausedAsyncTask.overrideExecutor(deletions::add);
		File late = cachedFile("late", "late.mp3");
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, "late"), 0, 2);
		controller.destroy();
		deletions.get(0).run();
		assertFalse(late.exists());
		assertEquals(late.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void saveCacheWritesTheListOnlyWhenChanged() throws Exception {
		service.setItemPriority("k", 7);
		service.setItemStatus("k", CacheItem.Status.QUEUED);
		// The save runs in a started worker; reading the written file back must give the same
		// priority and status.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved-cache"), 0, 1);
		runNextService();
		assertEquals("saved-cache", last("SAVED").getStringExtra(FILENAME));
		CacheItem saved = AudioCacheMap.readFrom(app.getFileStreamPath("saved-cache")).getItem("k");
		assertEquals(7, saved.priority);
		assertEquals(CacheItem.Status.QUEUED, saved.status);

		// Nothing changed since that save, so ONLY_IF_CHANGED means no worker is started.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved-cache")
				.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loadCacheAdoptsTheFileWithCurrentItemsMerged() throws Exception {
		// No loaded-cache file exists yet, so the loader reports ERROR with an empty FILE extra.
		service.switchCache("loaded-cache", false);
		runNextService();
		assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));

		service.setItemStatus("saved", CacheItem.Status.QUEUED);
		// With no FILENAME, the save writes the current cache, loaded-cache, which the load below
		// reads back.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		runNextService();
		// Added after the save, so it exists only in memory; the load must merge it into the new
		// map.
		service.setItemStatus("added", CacheItem.Status.QUEUED);
		AudioCacheMap before = service.cacheMap;
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
		runNextService();
		assertEquals("loaded-cache", last("LOADED").getStringExtra(FILENAME));
		assertNotSame(before, service.cacheMap);
		assertTrue(service.hasItem("saved"));
		assertTrue(service.hasItem("added"));

		Intent loadOther = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "other-cache");
		new AudioCacheMap(2, null).writeTo(app.getFileStreamPath("other-cache"));
		service.onStartCommand(loadOther, 0, 3);
		runNextService();
		assertEquals("other-cache", last("LOADED").getStringExtra(FILENAME));
		// Asking for the same file again still starts a loader instead of skipping it as current.
		service.onStartCommand(loadOther, 0, 4);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void switchCacheAdoptsARegisteredMapOrLoadsTheFile() {
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setCached("x", true);
		// A map registered under a name is adopted as is, with no file read, and its status
		// changes are broadcast.
		AudioCacheService.registerCache("registered-cache", map);
		service.switchCache("registered-cache", false);
		assertSame(map, service.cacheMap);
		assertTrue(service.isCached("x"));
		service.setItemStatus("x", CacheItem.Status.QUEUED);
		assertEquals("x", last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));

		// An unregistered name makes the service start AudioCacheLoader for that file.
		service.switchCache("unknown-cache", false);
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("unknown-cache", load.getStringExtra(FILENAME));
	}

	@Test
	public void boundClientControlsItems() {
		// The binder wraps the CacheControl that bound clients use.
		CacheControl control = (CacheControl) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
		control.updateItem("k", 3, CacheItem.Status.QUEUED);
		control.setItemPinned("k", true);
		assertTrue(control.hasItem("k"));
		assertTrue(control.isCached("k"));
		assertEquals(3, control.getItem("k").priority);
		// No file name was ever set for k, so its path is empty even though k counts as cached.
		assertEquals("", control.getItemPath("k"));
		assertFalse(control.hasItem("other"));
		Intent change = last("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		assertEquals("k", change.getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void cacheBeyondItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
		File file = cachedFile("k0", "k0.mp3");
		// Adding defaultCacheSize newer items pushes k0 out of the map even though it is pinned,
		// and its file is deleted along with it.
		for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) {
			service.setItemPriority("k" + i, i);
		}
		assertFalse(file.exists());
		assertFalse(service.hasItem("k0"));
		assertEquals("k0", last("DELETED").getStringExtra(FROM_URI));
	}

	@Test
	public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
		String uri = "http://example.invalid/other.mp3";
		String path = new File(service.getCacheDirectory(), "other.mp3").getPath();
		// Simulates a download finishing for another cache file; the service must record it in
		// other-cache, not in its own map.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(FROM_URI, uri).putExtra(P + "extra.TO_PATH", path)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other-cache"));
		// Delivering the broadcast makes the service start the worker that updates other-cache.
		idle();
		runNextService();
		assertEquals(uri, last("DOWNLOADED").getStringExtra(FROM_URI));
		// Read from disk, other-cache now lists the item as downloaded at that path.
		AudioCacheMap other = AudioCacheMap.readFrom(app.getFileStreamPath("other-cache"));
		assertTrue(other.isCached(uri));
		assertEquals(path, other.getPath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(uri).status);
	}
}
