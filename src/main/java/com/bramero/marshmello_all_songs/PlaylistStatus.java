/*
 * Names each stage of loading, expanding and saving a playlist, plus the error and cancelled
 * outcomes.
 */
package com.bramero.marshmello_all_songs;

/**
 * What the playlist manager is doing or last did, kept in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
