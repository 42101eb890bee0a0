/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI and drives downloading,
 * loading and saving by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services with intents. The results come back as local broadcasts to four inner
 * receivers, which update the map and re-broadcast them under AudioCache actions. The receivers,
 * the bound CacheControl methods and onStartCommand share state: currentFilename, the in-flight
 * loadingFilename and savingFilename, the pendingDownloads set, and the activeDownloads count that
 * decides when the foreground notification goes away. A static registry maps cache file names to
 * maps, so a map can outlive a switch. onCreate must register the receivers and set
 * broadcastManager before any request or event is handled.
 */
package com.bramero.marshmello_all_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached either through onStartCommand actions or through the ServiceBinder returned by onBind,
 * whose holder calls the public CacheControl methods on the main thread, the same thread the local
 * broadcasts are delivered on.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so no broadcast may be sent
	 * before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private StatusListener listener;

	/**
	 * Passed to each map created here and reattached to registered maps on a switch or merge, so
	 * file deletions made by the map report here: success broadcasts DELETED, failure broadcasts
	 * ERROR with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(final String fromUri, final String toPath, final boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * deleteListener is declared above this line, so it is already set when this initializer runs.
	 * statusListener is declared further down and is still null at this point, which is why
	 * onCreate attaches it afterwards. The map is replaced by switchCache and by merged loads, and
	 * set to null in onDestroy, so every public accessor checks for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * hasUnsavedChanges compares these two: status changes and loads stamp lastUpdateTime, and
	 * only a SAVED reply for savingFilename stamps lastSaveTime.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * Name of the file whose save or load is in flight, with "" meaning none; used to drop repeat
	 * requests and to ignore replies for other files.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Key under which the current map is saved, and the tag put on each download request so
	 * replies can be matched to this cache.
	 */
	String currentFilename = "";
	/**
	 * Checked each time a save ends, whether it succeeded, was cancelled or failed. A non-empty
	 * value is handed to loadFile and then cleared.
	 */
	private String queuedFilename = "";
	/**
	 * Counts the requests holding the foreground notification. The code clamps it at 0, and
	 * reaching 0 saves pending changes and calls stopForeground.
	 */
	private int activeDownloads;
	/** Maps of AudioCacheMaps indexed by filename */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Size argument given to each AudioCacheMap constructed in this class.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A null or empty filename is ignored. A null cache removes the entry instead, because the map
	 * cannot hold a null value; for example, registerCache("a", null) drops whatever was
	 * registered under "a".
	 */
	public static void registerCache(final String filename, final AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Writes true under the key "notfound_" plus the filename, so "old.cache" becomes
	 * "notfound_old.cache", in the private preferences file "AudioCacheService". apply() writes
	 * asynchronously and reports no errors.
	 */
	private static void markNotFound(final Context ctx, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences sharedPreferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. An event is taken as this cache's when its cache-filename
	 * extra equals currentFilename or when the current map already contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.AUDIO_CACHE_FILENAME");
			// The extra carries the currentFilename that startDownload saw when the request was
			// made; if the cache has been switched since then, this is false even for a download
			// that this service started.
			boolean isCurrentCache = filename != null && filename.equals(currentFilename);
			if ("com.bramero.marshmello_all_songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.TO_PATH");
					// Marking the URI pending here means a download this service did not start
					// itself still lowers activeDownloads when it ends. The set ignores a
					// duplicate URI.
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.bramero.marshmello_all_songs.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.bramero.marshmello_all_songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.TO_PATH");
						// The item is flagged as cached before its status is changed, so anything
						// reacting to the DOWNLOADED status already sees the item as cached.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// A cancelled PendingIntent throws CanceledException, which is swallowed
						// so the bookkeeping below still runs.
						if (intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// isPending must be read before the URI is removed from the set below, or
						// it would always be false and activeDownloads would never drop.
						boolean isPending = isCurrentCache || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// The set is reset to null once empty, which lets isPending and
							// addPendingDownload treat null as "nothing pending".
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// With two downloads running the count goes 2, then 1, then 0. Only the
						// last completion saves changes and removes the notification.
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// This block can run after the one above: a URI that is in the current map but
					// was tagged with another cache file updates both the current map and that
					// file.
					if (!isCurrentCache) {
						// The download belongs to another cache file, so that file is updated separately
						final String toPath = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent serviceIntent = new Intent("com.bramero.marshmello_all_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All the original extras are copied across, including the autoplay
							// ones, and then the filename, key and path extras are set explicitly.
							serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.bramero.marshmello_all_songs.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.bramero.marshmello_all_songs.extra.KEY", fromUri);
							serviceIntent.putExtra("com.bramero.marshmello_all_songs.extra.PATH", toPath);
							// ContextCompat uses startForegroundService on API 26 and later and
							// startService below that.
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
					long progressBytes = intent.getLongExtra("com.bramero.marshmello_all_songs.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.bramero.marshmello_all_songs.extra.TOTAL_BYTES", 0);
					// Keeps only the text after the last '/', or after the last '\\' when there is
					// no '/'. For example, "/data/cache/a1.mp3" gives "a1.mp3", and a null path
					// gives "".
					String basename = "";
					String toPath = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.TO_PATH");
					if (toPath != null) {
						basename = toPath;
						int pos = basename.lastIndexOf('/');
						if (pos < 0) {
							pos = basename.lastIndexOf('\\');
						}
						if (pos >= 0) {
							basename = basename.substring(pos + 1);
						}
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(basename);
					// Both byte counts are narrowed to int for setProgress. Missing extras default
					// to 0.
					builder.setProgress((int) totalBytes, (int) progressBytes, false);
					final Notification notification = builder.build();
					// Uses the same id as the foreground notification, so progress updates that
					// notification in place rather than posting a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// Unlike the DOWNLOADED case, the URI is removed from the set and the count
					// lowered only when the download is pending or tagged with the current cache.
					boolean isPending = isCurrentCache || isPending(fromUri);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					// A non-empty downloader message is re-broadcast in the FILE extra; otherwise
					// broadcastError sends an ERROR whose FILE extra is "".
					String errorMessage = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					boolean isPending = isCurrentCache || isPending(fromUri);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only replies naming savingFilename are acted on. Every outcome clears savingFilename, so a
	 * later save of that file can start, and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Stamped only on success, so after a cancelled or failed save
					// hasUnsavedChanges stays true and the next saveCurrentCache tries again.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcast = new Intent();
					broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);

					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheLoader replies. A LOADED reply either merges another file into the current
	 * cache, switches to the current file's registered map, or just announces a file that was
	 * loaded without becoming current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// The merge path applies only to a file other than the current one that has a
					// map registered under its name. For example, with current "main" and loaded
					// "old": the current map is merged into the map for "old", that map becomes
					// current, it is registered as "main", the "old" file is deleted and marked
					// not found, and "old" leaves the registry.
					if (intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (!filename.equals(currentFilename)) {
							AudioCacheMap registeredCache = getCache(filename);
							if (registeredCache != null) {
								registeredCache.deleteListener = deleteListener;
								registeredCache.statusListener = statusListener;
								// The merge is skipped when both references are the same object,
								// and when cacheMap is null, as it is after onDestroy.
								if (registeredCache != cacheMap && cacheMap != null) {
									registeredCache.merge(cacheMap);
								}
								cacheMap = registeredCache;
								registerCache(currentFilename, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The deletion runs in a FileDeleteTask only if
								// that file exists.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onComplete(boolean success) {
											// The result of deleting the merged file is ignored
										}
									});
									fileDeleteTask.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						// When nothing was merged, nothing is broadcast and no state changes.
						if (merged) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// If no map is registered under this name, switchCache creates one and
						// calls loadFile, which returns at once because loadingFilename still
						// holds this name.
						switchCache(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// Another file, loaded and registered without becoming current.
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				// For a merge request a missing file is only recorded in preferences; no error is
				// broadcast.
				if (intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
				// Errors on merge loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies, keyed by source URI, for downloads whose cache file was
	 * not current. Pending bookkeeping matches FileDownloaderReceiver, except that here only
	 * isPending decides it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.PATH");
					if (intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					final boolean isPending = isPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// DOWNLOADED is broadcast on SAVED whether or not the key was pending;
						// only the count handling differs.
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isPending = isPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isPending = isPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is returned on every bind.
		return new ServiceBinder<>(this);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned first, because the receivers registered below and every broadcast
        // helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The map is recreated when it is missing or is the shared EMPTY instance, so every new
		// map made here carries deleteListener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// Attached here because the field initializer built the map before statusListener was
		// assigned.
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bramero.marshmello_all_songs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.bramero.marshmello_all_songs.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.bramero.marshmello_all_songs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Resetting the in-flight names together with registering the receivers means a fresh
			// instance never waits on a reply meant for an earlier one.
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
    }

	private void showForegroundNotification(Notification notification) {
		// The count is raised once for every startDownload call that gets past the pending check.
		// A call that ends with the item already in the cache or with no download lowers it at
		// once; otherwise DOWNLOADED, CANCELLED and ERROR events for the pending key lower it.
		activeDownloads++;
		// Calling startForeground again with the same id only replaces the notification shown.
		startForeground(R.id.audio_download_notification, notification);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.bramero.marshmello_all_songs.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.bramero.marshmello_all_songs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
			// An empty or missing name falls back to currentFilename; if both are empty,
			// startSaveService ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when lastUpdateTime is newer than
			// lastSaveTime.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
        } else if (action.equals("com.bramero.marshmello_all_songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Loading does not switch caches by itself; the switch happens in the LOADED handler,
            // and only when the name equals currentFilename.
            loadFile(filename);
        } else if (action.equals("com.bramero.marshmello_all_songs.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.bramero.marshmello_all_songs.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bramero.marshmello_all_songs.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no reply can change state while the service is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap and currentFilename are discarded, since the save reads both.
		saveCurrentCache();
		// The map may still be held in the static registry, so its listeners are detached to stop
		// it calling back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

	/**
	 * Returns null for a null or empty name, before anything is registered, or when the name is
	 * not registered.
	 */
	public static AudioCacheMap getCache(final String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				cache = cacheMaps.get(filename);
			}
		}
		return cache;
	}

	private boolean hasUnsavedChanges() {
		// For example, an update at time 1000 after a save at 900 gives true; a save at 1100 then
		// makes it false.
		return lastUpdateTime > lastSaveTime;
	}

	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			// Nothing is saved while currentFilename is "", because startSaveService ignores empty
			// names.
			startSaveService(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves unconditionally, and may store the current map under a name other than
	 * currentFilename, which also registers it under that name.
	 */
	final void saveCache(final String filename) {
		startSaveService(filename, cacheMap);
	}

	public final void setItemPinned(String fromUri, boolean pinned) {
		if (cacheMap != null) {
			// The pinned flag is passed straight through as the item's cached flag.
			cacheMap.setCached(fromUri, pinned);
		}
	}

	public final void setItemPriority(String fromUri, int priority) {
		if (cacheMap != null) {
			cacheMap.setPriority(fromUri, priority);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void updateItem(String fromUri, int priority, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.update(fromUri, priority, status);
		}
	}

	public final boolean hasItem(String fromUri) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.contains(fromUri);
		}
		return result;
	}

	public final boolean isCached(String fromUri) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(fromUri);
		}
		return result;
	}

	public final String getItemPath(String fromUri) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getPath(fromUri);
		}
		return result;
	}

	public final String getItemFileName(String fromUri) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFileName(fromUri);
		}
		return result;
	}

	public final String getCacheDirectory() {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getDirectory();
		}
		return result;
	}

	/**
	 * Makes the map registered under filename current. With no registered map, it starts an empty
	 * one, registers it and loads the file into it. With a registered map it takes over the
	 * listeners and, when merge is true, first merges the old current map into it.
	 */
	final void switchCache(final String filename, final boolean merge) {
		AudioCacheMap registeredCache = getCache(filename);
		if (registeredCache == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else {
			registeredCache.deleteListener = deleteListener;
			registeredCache.statusListener = statusListener;
			if (merge && cacheMap != null && registeredCache != cacheMap) {
				registeredCache.merge(cacheMap);
			}
			cacheMap = registeredCache;
		}
		currentFilename = filename;
	}

	final void loadFile(final String filename) {
		if (filename != null && filename.length() > 0) {
			// A repeat request for the file already loading is dropped, so only one loader runs
			// per name.
			if (filename.equals(loadingFilename)) {
				return;
			}
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
			// Set before the loader starts so the loader's replies can be matched against it.
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * The map parameter hides the field of the same name. The map is registered under filename
	 * before AudioCacheSaver starts, and that service receives only the filename. A second save of
	 * the file already being saved is dropped until that save replies.
	 */
	private void startSaveService(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(savingFilename)) {
					return;
				}
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				registerCache(filename, cacheMap);
				intent.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	final void broadcastLoaded(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message; broadcastErrorMessage instead puts the
	 * URI in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	public final boolean requestDownload(final String fromUri) {
		// Downloads without overwrite and without autoplay.
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * URIs with a started download and no end event yet; null whenever the set would be empty.
	 */
	private Set<String> pendingDownloads;

	final boolean isPending(final String fromUri) {
		// A null URI or no pending set gives false without a lookup.
		return (pendingDownloads != null  && fromUri != null) && pendingDownloads.contains(fromUri);
	}

	private void addPendingDownload(final String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	public final boolean deleteCache(final String fromUri) {
		// Returns true only when the map exists, the URI is non-empty, the network check passes
		// and the item is flagged cached. That holds even when its path is empty and nothing is
		// deleted.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				// Attempt to delete existing cache file
				if (cacheMap.isCached(fromUri)) {
					String cachePath = cacheMap.getPath(fromUri);
					if (cachePath != null && cachePath.length() > 0) {
						File file = new File(cachePath);
						if (file.exists()) {
							// The callback runs after the deletion finishes, perhaps after a
							// switch or onDestroy, so it updates the map checked above.
							final AudioCacheMap map = cacheMap;
							FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									// The callback runs after deletion finishes, perhaps after
									// a switch or onDestroy, so it updates the map checked above.
									if (success) {
										map.setCached(fromUri, false);
										map.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, cachePath);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachePath));
									}
								}
							});
							fileDeleteTask.execute(cachePath);
						} else {
							// A file that is already gone is treated as deleted, but no DELETED
							// broadcast is sent.
							cacheMap.setCached(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// A repeat request for a pending URI returns before the count is raised, so each URI holds
		// at most one count.
		if (isPending(fromUri)) {
			return true;
		}

		// The foreground notification is started before the arguments are checked, and removed
		// again when the method then returns true for a cached file or false.
		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		Notification notification = builder.build();
		showForegroundNotification(notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // For example, with overwrite false, a cached item whose file exists raises the
                // count from 0 to 1 and drops it back to 0, marks the item READY, broadcasts
                // ALREADY_IN_CACHE and returns true without downloading.
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The result of mkdirs is not checked; an existing directory is fine.
                File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();

                String filename = cacheMap.createFileName(fromUri);
                // The file name must be stored before getPath is called below, so that TO_PATH is
                // built from it.
                cacheMap.setFileName(fromUri, filename);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.bramero.marshmello_all_songs.extra.FROM_URI", fromUri);
                intent.putExtra("com.bramero.marshmello_all_songs.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.bramero.marshmello_all_songs.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY", autoplay);
				// FileDownloaderReceiver compares this tag with currentFilename to decide whether
				// a reply belongs to the current cache.
				intent.putExtra("com.bramero.marshmello_all_songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.bramero.marshmello_all_songs.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.bramero.marshmello_all_songs.extra.OVERWRITE", false);

                ArrayList<String> blacklist = new ArrayList<>();
                blacklist.add("text/html");
                intent.putStringArrayListExtra("com.bramero.marshmello_all_songs.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                startService(intent);
                // The URI becomes pending only after the downloader has been started, and the
                // count raised above stays until an end event for this URI.
                addPendingDownload(fromUri);
				return true;
            }
        }
        // Reached when there is no map, the URI is empty, or the network check fails. The count
        // raised above is undone and false is returned.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so text set on it, such as a progress file name, stays until the
		// next setContentText.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final CacheItem getItem(final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		// With no map, as after onDestroy, an empty CacheItem comes back instead of null.
		return CacheItem.empty();
	}

	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, final CacheItem.Status status) {
			// Each status change marks the cache as changed, so a later saveCurrentCache or
			// ONLY_IF_CHANGED save will write it.
			lastUpdateTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.bramero.marshmello_all_songs.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is sent by enum name and the key goes in the FILE extra, before the
			// optional listener is called.
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.STATUS", status.name());
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

}
