package com.bramero.marshmello_all_songs;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it and hands
 * itself out through its ServiceBinder.
 */
public interface CacheControl {
	boolean requestDownload(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String filename);

	CacheItem getItem(String fromUri);

	void setItemPinned(String o, boolean pinned);

	void setItemPriority(String o, int priority);

	void setItemStatus(String o, CacheItem.Status status);

	void updateItem(String o, int priority, CacheItem.Status status);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemFileName(String fromUri);

	String getCacheDirectory();
}
