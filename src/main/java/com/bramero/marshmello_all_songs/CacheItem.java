/*
 * Mutable record of one cache entry, keyed by its source URI. AudioCacheMap creates, stores,
 * evicts and persists these records.
 */
package com.bramero.marshmello_all_songs;

/**
 * One track of the audio cache, by its source URI.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	/** The name of the downloaded file in the cache directory, "" while there is none. */
	public String fileName = "";
	public boolean cached;
	public int priority;
	public Status status = Status.READY;

	public CacheItem(final String key) {
		this.key = key;
	}

	/**
	 * Stands for "no such item".
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
