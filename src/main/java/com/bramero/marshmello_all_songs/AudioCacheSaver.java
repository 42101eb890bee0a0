/*
 * Saves a registered cache list to the app's private storage from a foreground worker thread.
 * onCreate puts the service in the foreground before any request is handled. onHandleIntent then
 * looks the list up with AudioCacheService.getCache and writes it with AudioCacheMap.writeTo, and
 * each request ends in exactly one broadcast.
 */
package com.bramero.marshmello_all_songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache list registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must go into the foreground. It shares the
	 * id of AudioCacheService's notification in the channel that AudioCacheService creates.
	 */
	static void showForegroundNotification(final Service service) {
		final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		service.startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, which runs before the first onHandleIntent, because a service started
		// with startForegroundService must call startForeground within a short time.
		showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		// The action starts as ERROR and becomes SAVED only after writeTo succeeds, so a list that
		// isn't registered and a failed write both report ERROR.
		Intent broadcast = new Intent("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.ERROR");
		if (cacheMap != null) {
			try {
				// FileOutputStream replaces the file's earlier contents.
				cacheMap.writeTo(getFileStreamPath(filename));
				broadcast.setAction("com.bramero.marshmello_all_songs.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
