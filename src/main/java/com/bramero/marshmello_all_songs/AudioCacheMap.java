/*
 * Keeps the audio cache's bookkeeping: one CacheItem per source URI in a bounded
 * least-recently-used map, with paths resolved against one external-storage directory. Public
 * methods take the map's monitor, and the private add and item helpers rely on it being held.
 * Lookups through get count as access, so reading an item also marks it recently used. readFrom
 * and writeTo turn a list into tab-separated text and back, and merge copies another map's items
 * in. Eviction deletes a cached item's file and reports it to deleteListener, and status changes
 * reach statusListener.
 */
package com.bramero.marshmello_all_songs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache items by key, at most size of them. When one more comes in, the least recently used
 * item is dropped and its file, if cached, deleted. Its methods may be called from any thread.
 */
public class AudioCacheMap {
	/**
	 * Called from add on the thread whose insertion caused the eviction, while this map's lock is
	 * held. success is true when the file is gone, whether it was deleted now or was already
	 * absent.
	 */
	public interface DeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * With size 0 every add evicts the entry it just put, so this map stays empty even when it is
	 * written to.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Upper bound on entries. add evicts down to it after every insertion.
	 */
	private final int size;
	/** In access order, so the first entry is the least recently used. */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Volatile so that a listener set from another thread is seen without the lock. Each use
	 * copies the field into a local first, so a change to null between the check and the call
	 * can't cause a NullPointerException.
	 */
	volatile DeleteListener deleteListener;
	volatile StatusListener statusListener;

	public AudioCacheMap(final int size, final DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a file that writeTo wrote: one line an item, its key, file name, cached flag, priority
	 * and status apart by tabs.
	 */
	static AudioCacheMap readFrom(final File file) throws IOException {
		// Every list read here gets the default capacity, whatever its file holds. Lines beyond
		// that capacity evict earlier ones through add.
		final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit -1 keeps trailing empty fields, so an item with an empty file name
				// still gives five fields: "k\t\tfalse\t0\tREADY" splits into "k", "", "false",
				// "0" and "READY".
				final String[] fields = line.split("\t", -1);
				if (fields.length != 5) {
					throw new IOException("Not a cache list: " + file);
				}
				final CacheItem item = new CacheItem(fields[0]);
				item.fileName = fields[1];
				// parseBoolean never throws: any text other than "true", in any case, reads as
				// false.
				item.cached = Boolean.parseBoolean(fields[2]);
				// NumberFormatException from parseInt and the exception from valueOf are both
				// IllegalArgumentExceptions, so the catch below turns them into an IOException.
				item.priority = Integer.parseInt(fields[3]);
				item.status = CacheItem.Status.valueOf(fields[4]);
				synchronized (cacheMap) {
					cacheMap.add(item);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a cache list: " + file, e);
		}
		return cacheMap;
	}

	/**
	 * Writes a snapshot taken by items(), so no lock is held during file I/O. Values come in
	 * access order, least recently used first, so reading the file back through add restores the
	 * same recency order.
	 */
	final void writeTo(final File file) throws IOException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (final CacheItem item : items()) {
				writer.write(item.key + "\t" + item.fileName + "\t" + item.cached + "\t" + item.priority + "\t" + item.status.name() + "\n");
			}
		}
	}

	/**
	 * Copies under the lock, so callers can iterate without holding it.
	 */
	private synchronized List<CacheItem> items() {
		return new ArrayList<>(this.items.values());
	}

	/**
	 * Must be called holding this map's lock. Drops the least recently used items beyond size.
	 */
	private void add(final CacheItem item) {
		// put on an existing key replaces its item and moves it to the most recent end. The new
		// item is therefore evicted only when size is 0.
		this.items.put(item.key, item);
		// The iterator starts at the least recently used entry. Removing through it avoids a
		// ConcurrentModificationException.
		final Iterator<CacheItem> iterator = this.items.values().iterator();
		while (this.items.size() > this.size && iterator.hasNext()) {
			final CacheItem evicted = iterator.next();
			iterator.remove();
			final String path = path(evicted);
			// Only items marked cached that have a file name lose a file. An evicted item without
			// a file name gives an empty path and is dropped without a callback.
			if (evicted.cached && !path.isEmpty()) {
				final File file = new File(path);
				// A file that is already missing counts as deleted.
				final boolean success = file.delete() || !file.exists();
				final DeleteListener listener = this.deleteListener;
				if (listener != null) {
					listener.onFileDeleted(evicted.key, path, success);
				}
			}
		}
	}

	/**
	 * Must be called holding this map's lock. An unknown key is added.
	 */
	private CacheItem item(final String key) {
		// get counts as an access, so looking an item up moves it to the recently used end.
		CacheItem item = this.items.get(key);
		if (item == null) {
			// Adding the new item may evict the least recently used one.
			item = new CacheItem(key);
			add(item);
		}
		return item;
	}

	/**
	 * containsKey is not an access, so this check leaves the eviction order unchanged.
	 */
	public final synchronized boolean contains(final String key) {
		return this.items.containsKey(key);
	}

	public final synchronized boolean isCached(final String key) {
		final CacheItem item = this.items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The setters create an unknown key's item, so calling one for a new key may evict another
	 * item.
	 */
	public final synchronized void setCached(final String key, final boolean cached) {
		item(key).cached = cached;
	}

	public final synchronized void setPriority(final String key, final int priority) {
		item(key).priority = priority;
	}

	public final synchronized void setFileName(final String key, final String fileName) {
		item(key).fileName = fileName;
	}

	/**
	 * A change of status is told to statusListener, outside this map's lock.
	 */
	public final void setStatus(final String key, final CacheItem.Status status) {
		// changed is computed under the lock, but the listener is called after the lock is
		// released, so it may call back into this map. Setting the same status again notifies no
		// one.
		final boolean changed;
		synchronized (this) {
			final CacheItem item = item(key);
			changed = item.status != status;
			item.status = status;
		}
		final StatusListener listener = this.statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public final void update(final String key, final int priority, final CacheItem.Status status) {
		setPriority(key, priority);
		setStatus(key, status);
	}

	/**
	 * An unknown key gives "" rather than null. A known key is moved to the recently used end.
	 */
	public final synchronized String getFileName(final String key) {
		final CacheItem item = this.items.get(key);
		return item == null ? "" : item.fileName;
	}

	/**
	 * A name for the key's download, from the last segment of its URI, that no file in the
	 * directory has yet.
	 */
	public final String createFileName(final String key) {
		String name = Uri.parse(key).getLastPathSegment();
		name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty()) {
			name = "audio";
		}
		final int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the base, so ".mp3" has no extension and its next
		// candidate is ".mp3-1".
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		final File directory = new File(getDirectory());
		String fileName = name;
		// Counts up from 1 until the name is free in the directory.
		for (int i = 1; new File(directory, fileName).exists(); i++) {
			fileName = base + "-" + i + extension;
		}
		return fileName;
	}

	/**
	 * The directory and the item's file name, "" while it has none.
	 */
	public final synchronized String getPath(final String key) {
		return path(this.items.get(key));
	}

	private String path(final CacheItem item) {
		// An item without a file name gives "" rather than the directory's own path.
		return item == null || item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * A folder in external storage, so that it is found without a Context.
	 */
	public final String getDirectory() {
		// Built from the external storage root on every call, so nothing is cached between calls.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	public final synchronized CacheItem getItem(final String key) {
		final CacheItem item = this.items.get(key);
		// An unknown key gives CacheItem.empty(), never null. A known key gives the stored item
		// itself, so changing its fields changes the map's item.
		return item == null ? CacheItem.empty() : item;
	}

	/**
	 * The other map's items are taken in, replacing those of the same key.
	 */
	public final void merge(final AudioCacheMap other) {
		// The other map's items are copied under its own lock first, and this lock is taken
		// afterwards, so the two locks are never held together. The items are the same objects,
		// not copies. If the total exceeds size, this map's own oldest entries are evicted first,
		// because added items go to the recent end.
		final List<CacheItem> otherItems = other.items();
		synchronized (this) {
			for (final CacheItem item : otherItems) {
				add(item);
			}
		}
	}
}
