/*
 * Marks one download as finished in a cache list that need not be loaded, from a foreground worker
 * thread. It prefers the list registered with AudioCacheService. Otherwise it reads the private
 * file, or starts an empty list when there is no file. After updating the item it writes the whole
 * list back to that file. Only SET_DOWNLOADED is acted on, and each such request ends in one local
 * broadcast.
 */
package com.bramero.marshmello_all_songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in another cache file than the current one: KEY becomes downloaded and
 * cached at PATH in the list registered under AUDIO_CACHE_FILENAME, or else in that file's
 * contents, and the file is written. Broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.bramero.marshmello_all_songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Other actions return without any broadcast.
			return;
		}
		final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.KEY");
		final String path = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.PATH");
		// Needed even when the list is registered, because the list is always written back to this
		// file.
		final File file = getFileStreamPath(filename);
		Intent broadcast = new Intent();
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				// A list read or created here is not registered, so the change reaches other code
				// only through the file.
				cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// Every cache list keeps its files in the same directory, so the name is enough.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setCached(key, true);
			// A list read or created here has no statusListener, so only a registered list reports
			// this change.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Written even for a registered list, so the file matches it.
			cacheMap.writeTo(file);
			broadcast.setAction("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.PATH", path);
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY",
					intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY", false));
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT",
					(PendingIntent) intent.getParcelableExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
			// ERROR carries only KEY, not PATH or the autoplay extras.
			broadcast.setAction("com.bramero.marshmello_all_songs.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
