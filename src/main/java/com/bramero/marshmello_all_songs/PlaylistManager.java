/*
 * Carries out playlist requests one at a time on the IntentService worker thread and keeps a
 * status that other components can read without a service instance. onHandleIntent chooses by
 * action. LOAD reads a saved playlist through loadPlaylist, EXPAND builds a new one from
 * string-array resources starting from the static currentPlaylist, and SAVE writes currentPlaylist
 * through savePlaylist. Every status change goes through setStatus, which stores it in a field and
 * synchronously in shared preferences, where readStatus and the is* helpers read it. CANCEL is
 * acted on in onStartCommand on the main thread by flagging the volatile loader and expander the
 * worker uses. onDestroy does the same for work still pending or running when the service stops.
 */
package com.bramero.marshmello_all_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests one at a time on a worker thread. Progress is kept
 * as a PlaylistStatus in shared preferences, and results go out as local broadcasts in the DEFAULT
 * category.
 */
public class PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process. It is replaced only by a successful load or expand,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Preferences file holding the single STATUS entry that setStatus writes and readStatus reads.
     */
    private static final String PREFERENCES_NAME = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager";
    /**
     * Results go out under these actions in CATEGORY_DEFAULT. NOT_LOADED and ERROR carry the
     * STATUS extra naming the outcome.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions handled by onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "com.bramero.marshmello_all_songs.PlaylistManager.extra.FILENAME";
    /**
     * The four res-id extras hold ids of string-array resources, one array each for track types,
     * descriptions, titles and files.
     */
    private static final String TRACK_TYPES_RES_ID = "com.bramero.marshmello_all_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.bramero.marshmello_all_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TITLES_RES_ID = "com.bramero.marshmello_all_songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String FILES_RES_ID = "com.bramero.marshmello_all_songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_SAVE = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.action.SAVE";
    private static final String SAVE_AFTER_EXPANDING = "com.bramero.marshmello_all_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * In milliseconds, compared in loadPlaylist with the timestamp saved in the file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bramero.marshmello_all_songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bramero.marshmello_all_songs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bramero.marshmello_all_songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_CANCEL = "com.bramero.marshmello_all_songs.Audioplayer_1583283253_4f9092ba31.PlaylistManager.action.CANCEL";
    /**
     * Written by the worker and read by onDestroy on the main thread, where it decides whether a
     * running save is spared.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * An explicit LOAD intent for this class. A caller that wants an age limit must put its own
     * MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Uses a fresh loader kept in the field, so onStartCommand and onDestroy can cancel it.
     * Returns a playlist only when it is FRESH, and sets NOT_FOUND, ERROR_LOADING, STALE or FRESH
     * on the way.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Read before the file is read, so the time spent loading doesn't count toward the
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load returns null without setting a status. The caller
            // reports cancellation, and a failure leaves the status at LOADING.
            if (!this.loader.isCancelled()) {
                if (this.loader.state == Playlist.PlaylistLoader.PlaylistLoaderState.FAILED) {
                    return playlist;
                }
                // The age is the current time minus savedAt: saved at 1000 and checked at 5000
                // gives 4000 ms. A negative age means the timestamp is ahead of the clock.
                long savedAt = this.loader.timestamp;
                // A positive max age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (currentTimeMillis - savedAt < 0 || currentTimeMillis - savedAt > maxAgeMillis)) {
                    // Example: with a max age of 86400000, a playlist saved 25 hours ago is
                    // 90000000 ms old, so it is STALE. Null is returned, and the NOT_LOADED
                    // broadcast carries STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService receives the same instance that is returned to onHandleIntent.
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.setPlaylist(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Must come before the IOException catch, because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Gives the last status stored by setStatus, to any caller with a ContextWrapper, or UNKNOWN
     * when none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        return (sharedPreferences != null && sharedPreferences.contains("STATUS")) ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name())) : playlistStatus;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Replaces the playlist that EXPAND starts from and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching storage. The error
        // broadcast carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The status is SAVING while this runs, so onDestroy does not cancel this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                // After a successful save the loader is FINISHED, so a later onDestroy leaves it
                // alone.
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every caller runs on the worker thread, so statuses are stored in the order they happen.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is also written to shared preferences, so readStatus and the is* helpers can
        // report it without a service instance.
        saveStatusToPrefs("STATUS", status);
    }

    /**
     * SAVED carries only the filename, with no playlist id or status.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum constant's name, which readStatus turns back with valueOf. A value stored
     * under a constant that has since been renamed would no longer read.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so the stored status is current once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Sent for every failure and cancellation. setStatus must run before this, because the STATUS
     * extra is read from the status field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which operation failed from the status extra. Filename and playlist id
        // are added only when known.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences rather than the field, so it works from other components and still reports
     * the last stored status after the service is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService calls onCreate before any request reaches onHandleIntent, so broadcastManager
     * is ready for every handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load or expand is marked
        // cancelled, so the worker thread sees it when that step returns.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null && (this.loader.state == Playlist.PlaylistLoader.PlaylistLoaderState.PENDING || this.loader.state == Playlist.PlaylistLoader.PlaylistLoaderState.RUNNING))) {
            this.loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        // super.onDestroy stops the worker's looper. The flags are set first, so the step in
        // progress sees them when it checks.
        super.onDestroy();
    }

    /**
     * Requests run one at a time in arrival order. Each request ends in a broadcast, except
     * CANCEL. An EXPAND with a save adds SAVED or ERROR after EXPANDED.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, playlists older than one day are rejected.
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the outcome status itself. Null means the playlist was stale,
                // missing, unreadable, not parsed or cancelled.
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loading returns. cancelled is never reset, so
                // after one CANCEL every later load on this service instance reports
                // CANCELLED_LOADING. An expander left over from an earlier expand also counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only after the load has passed the cancellation
                    // check.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    // The STATUS extra tells receivers why, for example STALE or NOT_FOUND.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // While EXPANDING is stored, isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding return true, until this branch stores a final status.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist. With none, the result is
                // ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException. An expand intent must therefore carry all four
                    // array ids.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when SAVE_AFTER_EXPANDING is true and the filename is not empty.
                    // A missing (null) filename still passes here and ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received earlier on this instance stops the expand before any
                    // resource is read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a CANCEL arriving
                            // in the meantime marks it and expand stops at once.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.sourceName);

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.sourceId = sourcePlaylist.sourceId;
                            this.expander.sourceTitle = sourcePlaylist.sourceTitle;
                            this.expander.sourceDescription = sourcePlaylist.sourceDescription;
                            this.expander.sourceType = sourcePlaylist.sourceType;
                            // expand runs synchronously, and build returns a playlist even after a
                            // cancel, so the check below decides the outcome.
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation wins over a built playlist. After the early-cancel branch
                    // above, this.expander can be one left from an earlier request.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the EXPANDED
                        // broadcast goes out.
                        AudioService.expandPlaylist(playlist);
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the optional save, so
                        // the save writes the expanded playlist.
                        currentPlaylist = playlist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcast);
                        if (save) {
                            // A failed save stores ERROR_SAVING after EXPANDED has already been
                            // broadcast, so receivers may get both.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist stores SAVING again, then SAVED or ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread. So a cancel flags the running loader and expander directly instead of waiting
        // its turn. The CANCEL intent is still queued afterwards and does nothing there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set before the loader and expander are flagged, so a step that starts after this
            // point also sees the cancel.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }
        // IntentService's restart mode is returned: START_NOT_STICKY unless
        // setIntentRedelivery(true) was called.
        return super.onStartCommand(intent, flags, startId);
    }
}
