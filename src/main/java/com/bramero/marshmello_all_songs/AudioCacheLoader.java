/*
 * Loads one saved cache list on a worker thread and reports the outcome as one local broadcast.
 * onHandleIntent reads the file with AudioCacheMap.readFrom and passes the result to
 * AudioCacheService.registerCache under the same name. The broadcast's action tells the outcome,
 * and it echoes FILENAME and MERGE_AND_DELETE so the receiver can match it to its request.
 */
package com.bramero.marshmello_all_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache list, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FILENAME");
		Intent broadcast = new Intent();
		try {
			// registerCache runs only after readFrom has returned a whole list, so a failed read
			// registers nothing and leaves any list already registered under this name in place.
			AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
			broadcast.setAction("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			broadcast.setAction("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			e.printStackTrace();
			broadcast.setAction("com.bramero.marshmello_all_songs.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FILENAME", filename);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
