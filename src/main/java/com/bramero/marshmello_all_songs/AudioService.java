/*
 * Holds the latest playlist in a volatile static. setPlaylist and expandPlaylist both replace it,
 * so the last call wins.
 */
package com.bramero.marshmello_all_songs;

/**
 * Stand-in for the app's player, which is not part of this code: it only keeps the playlist that
 * the player is to play. Nothing is played.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void expandPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
