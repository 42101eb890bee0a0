/*
 * Robolectric tests that drive the PlaylistManager intent service with action intents named from
 * the prefix M and extras named from the prefix X. Each test handles one intent at a time, and a
 * local receiver records every broadcast the service sends so the test can read the last one of
 * each kind. The tests also check the files written to app storage, the static current playlist,
 * AudioService.playlist and the status that PlaylistManager reads from preferences. Because the
 * playlists are static, setUp clears them before every test so no state leaks from one test to the
 * next.
 */
package com.bramero.marshmello_all_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.";
    private static final String X = "com.bramero.marshmello_all_songs.PlaylistManager.extra.";

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The receiver listens for the five result events the service broadcasts.
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + event);
        }
        // A filter matches only if it holds every category of the intent, so broadcasts that carry
        // CATEGORY_DEFAULT still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's recorder from collecting broadcasts sent by later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static void handle(Intent intent) {
        // handleIntent runs the service's work at once on the test thread; the idle that follows
        // delivers the local broadcasts, which are posted to the main looper.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans all recorded intents and keeps the latest one with a matching action; it returns null
     * if none arrived, so a missing event shows up as a NullPointerException in the caller.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : received) {
            if ((M + "broadcast." + event).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private static Playlist source() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("source-id", "source-name");
        expander.sourceTitle = "Source";
        String[] none = new String[0];
        // Expanding with empty arrays gives a playlist with no tracks that carries only the id,
        // the name and sourceTitle.
        return expander.expand(none, none, none, none).build();
    }

    private static Intent save(String filename) {
        // A save carries only the filename; whatever playlist is current at handling time is what
        // gets written.
        return new Intent(M + "action.SAVE").putExtra(X + "FILENAME", filename);
    }

    @Test
    public void loadGivesBackASavedPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(source());
        handle(save("loaded"));
        // Clearing the current playlist forces the load to read from the saved file instead of
        // from memory.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(app, "loaded"));
        assertEquals("source-id", last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Source", current.sourceTitle);
        // A load installs the very same object in AudioService, not a copy.
        assertSame(current, AudioService.playlist);

        handle(PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE
        // instead of loading.
        Thread.sleep(5);
        handle(new Intent(M + "action.LOAD").putExtra(X + "FILENAME", "loaded").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        handle(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandMakesTracksOfTheArraysAndSavesThem() {
        PlaylistManager.setCurrentPlaylist(source());
        // Four array resources give the track fields; SAVE_AFTER_EXPANDING makes one intent send
        // both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        handle(new Intent(M + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(X + "FILENAME", "expanded")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals("source-id", last("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("expanded", last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(2, AudioService.playlist.tracks.size());

        // Reloading from the file proves every track field was written, not just kept in memory.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(app, "expanded"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Source", loaded.sourceTitle);
        assertEquals(2, loaded.tracks.size());
        assertEquals("track_2.mp3", loaded.tracks.get(1).file);
        assertEquals("Track 2", loaded.tracks.get(1).title);
        assertEquals("The second track", loaded.tracks.get(1).description);
        assertEquals("audio/mpeg", loaded.tracks.get(1).type);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() {
        PlaylistManager.setCurrentPlaylist(source());
        handle(save("saved"));
        assertEquals("saved", last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the save fails with ERROR_SAVING and no file is created.
        handle(save("unsaved"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(X + "STATUS"));
        assertFalse(app.getFileStreamPath("unsaved").exists());
    }

    @Test
    public void cancelMakesTheNextLoadReportCancelled() {
        PlaylistManager.setCurrentPlaylist(source());
        handle(save("cancelled"));
        IntentServiceController<PlaylistManager> controller = Robolectric.buildIntentService(
                PlaylistManager.class, PlaylistManager.createLoadIntent(app, "cancelled")).create();
        // The cancel reaches onStartCommand before the queued load is handled, so the load stops
        // and reports CANCELLED_LOADING.
        controller.get().onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void statusIsReadFromThePreferences() throws Exception {
        // Before any action has run, no status is stored, so it reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        try (OutputStream output = new FileOutputStream(app.getFileStreamPath("not-a-playlist"))) {
            output.write("[1, 2]".getBytes("UTF-8"));
        }
        // A file that is no playlist leaves the load at LOADING.
        handle(PlaylistManager.createLoadIntent(app, "not-a-playlist"));
        // Only the loading flag is set; the expanding and saving checks must stay false.
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        // An expand without its array ids stops at EXPANDING.
        PlaylistManager.setCurrentPlaylist(source());
        // Without array ids the resource lookup throws, so the status set at the start of the
        // expand is never replaced.
        assertThrows(Resources.NotFoundException.class, () -> handle(new Intent(M + "action.EXPAND")));
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
