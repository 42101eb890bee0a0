/*
 * Downloads one URL to a local file per request on the IntentService worker thread and reports
 * each stage as a local broadcast. DOWNLOADING goes out first. The request is then checked against
 * OVERWRITE, the HTTP status and UNACCEPTABLE_MIME_TYPES before anything is written. The body is
 * streamed to TO_PATH with throttled PROGRESS broadcasts, followed by a final PROGRESS and then
 * DOWNLOADED. Any failure sends ERROR with the exception text and removes a partly written file.
 * createBroadcast copies the identifying extras into every broadcast, so receivers can match them
 * to their request.
 */
package com.bramero.marshmello_all_songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH, one request at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR through local broadcasts.
 */
public class FileDownloader extends IntentService {
	/** PROGRESS is broadcast at most this often while reading, and once at the end. */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		final String fromUri = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.TO_PATH");
		// Sent before any check, so every handled request produces DOWNLOADING followed by one
		// DOWNLOADED or one ERROR.
		broadcastManager.sendBroadcast(createBroadcast(intent, "com.bramero.marshmello_all_songs.FileDownloader.broadcast.DOWNLOADING"));
		final File file = new File(toPath);
		// Becomes true only once all checks have passed, just before the output file is opened.
		boolean writing = false;
		HttpURLConnection connection = null;
		try {
			// An existing file is never replaced unless OVERWRITE asks for it.
			if (file.exists() && !intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.OVERWRITE", false)) {
				throw new IOException("File exists: " + toPath);
			}
			// A URL with an unknown protocol throws MalformedURLException, an IOException, so it
			// also ends in ERROR. openConnection does not contact the server yet.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String acceptHeader = intent.getStringExtra("com.bramero.marshmello_all_songs.extra.ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode performs the request. Any code outside 200 to 299 is an error, for
			// example "HTTP 404 Not Found".
			final int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bramero.marshmello_all_songs.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased:
			// "Text/HTML; charset=UTF-8" is checked as "text/html", so list entries must be
			// lowercase to match.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable type: " + contentType);
			}
			// -1 when the server sends no length. It is passed on unchanged as TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Starting the clock here means the first PROGRESS goes out at least 500 ms into the
			// transfer.
			long lastProgressTime = System.currentTimeMillis();
			writing = true;
			// FileOutputStream truncates an existing file, which can only get this far when
			// OVERWRITE allowed it.
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
					progressBytes += count;
					final long now = System.currentTimeMillis();
					// Example: with a read arriving every 100 ms, about every fifth read sends
					// PROGRESS.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						broadcastManager.sendBroadcast(createProgressBroadcast(intent, progressBytes, totalBytes));
					}
				}
			}
			// Sent after both streams are closed, so it carries the full byte count, and the file
			// is complete when DOWNLOADED follows.
			broadcastManager.sendBroadcast(createProgressBroadcast(intent, progressBytes, totalBytes));
			Intent broadcast = createBroadcast(intent, "com.bramero.marshmello_all_songs.FileDownloader.broadcast.DOWNLOADED");
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY",
					intent.getBooleanExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY", false));
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT",
					(PendingIntent) intent.getParcelableExtra("com.bramero.marshmello_all_songs.extra.AUTOPLAY_INTENT"));
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException | ClassCastException e) {
			// A ClassCastException means a URI that is neither HTTP nor HTTPS.
			if (writing) {
				// Only a transfer that had started deletes the file, so a file that existed and
				// was refused for lack of OVERWRITE is kept.
				file.delete();
			}
			Intent broadcast = createBroadcast(intent, "com.bramero.marshmello_all_songs.FileDownloader.broadcast.ERROR");
			// toString gives the class name and message, for example "java.io.IOException: HTTP
			// 404 Not Found".
			broadcast.putExtra("com.bramero.marshmello_all_songs.extra.ERROR_MESSAGE", e.toString());
			broadcastManager.sendBroadcast(broadcast);
		} finally {
			if (connection != null) {
				// Runs on every path, including failures before the transfer started.
				connection.disconnect();
			}
		}
	}

	private static Intent createProgressBroadcast(final Intent request, final long progressBytes, final long totalBytes) {
		Intent broadcast = createBroadcast(request, "com.bramero.marshmello_all_songs.FileDownloader.broadcast.PROGRESS");
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.PROGRESS_BYTES", progressBytes);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.TOTAL_BYTES", totalBytes);
		return broadcast;
	}

	/**
	 * Every broadcast names the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
	 */
	private static Intent createBroadcast(final Intent request, final String action) {
		// Only the three identifying extras are copied here. The caller adds the autoplay extras,
		// and only to DOWNLOADED.
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.FROM_URI", request.getStringExtra("com.bramero.marshmello_all_songs.extra.FROM_URI"));
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.TO_PATH", request.getStringExtra("com.bramero.marshmello_all_songs.extra.TO_PATH"));
		broadcast.putExtra("com.bramero.marshmello_all_songs.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.bramero.marshmello_all_songs.extra.AUDIO_CACHE_FILENAME"));
		return broadcast;
	}
}
