/*
 * Callback that receives a cache item's key and its new status.
 */
package com.bramero.marshmello_all_songs;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
