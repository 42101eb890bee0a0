/*
 * Client-facing operations on the audio cache, keyed everywhere by the source URI. Through them a
 * client requests or starts downloads, deletes cached files, and reads or updates an item's pin,
 * priority, status, path and file name.
 */
package com.bramero.marshmello_all_songs;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it and hands
 * itself out through its ServiceBinder.
 */
public interface CacheControl {
	boolean requestDownload(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String fromUri);

	CacheItem getItem(String fromUri);

	void setItemPinned(String fromUri, boolean pinned);

	void setItemPriority(String fromUri, int priority);

	void setItemStatus(String fromUri, CacheItem.Status status);

	void updateItem(String fromUri, int priority, CacheItem.Status status);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemFileName(String fromUri);

	String getCacheDirectory();
}
