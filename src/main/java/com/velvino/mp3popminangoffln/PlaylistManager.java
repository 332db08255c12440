/*
 * Background service that loads, expands and saves the shared playlist, running one queued request
 * at a time on a worker thread and reporting each outcome as a local broadcast. Every status
 * change is also committed to private SharedPreferences, so the static helpers can read the
 * current state from any context without binding to the service. The playlist held in the static
 * loadedPlaylist connects the actions: a successful load or expand stores it, and expand and save
 * read it. Cancel requests are handled on arrival in onStartCommand, setting flags that the
 * running worker checks after its load or expand step.
 */
package com.velvino.mp3popminangoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velvino.mp3popminangoffln.Playlist.PlaylistExpander;
import com.velvino.mp3popminangoffln.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.velvino.mp3popminangoffln.Audioplayer_1593421155_30dd802f18.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.velvino.mp3popminangoffln.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    /**
     * Static so it outlives each service instance and can be read through getLoadedPlaylist by
     * other components.
     */
    private static Playlist loadedPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Status is kept in memory for broadcasts and also committed synchronously, so a later
     * readStatus sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null; the current status is always included
     * so receivers can tell the kind of failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast is sent, so a receiver calling
        // getLoadedPlaylist gets the new one.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when loading succeeds and the saved copy is fresh; otherwise returns
     * null and sets the status for the case (STALE, NOT_FOUND or ERROR_LOADING). When the loader
     * is cancelled or failed, the status set by the caller stays as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        loader = new PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != PlaylistLoader.LoaderState.FAILED) {
                long ageMilliSecs = now - loader.timestamp;
                // A maxAgeMilliSecs of zero or less turns the age check off. A negative age means
                // the saved timestamp is later than the current time and is also treated as stale.
                // Example: with the one-day default of 86400000 ms, a copy saved 90000000 ms ago
                // is STALE.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {

            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a save that throws all end in ERROR_SAVING
     * with an error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Intents built here turn off the staleness check, unlike a load intent without the age extra,
     * which defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age: the saved copy is never considered stale.

        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is only saving is not cancelled, so teardown does not interrupt a save; a
        // pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING &&
           loader != null                              &&
           (loader.state == PlaylistLoader.LoaderState.PENDING ||
            loader.state == PlaylistLoader.LoaderState.RUNNING))
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null                            &&
           (expander.state == PlaylistExpander.ExpanderState.PENDING ||
            expander.state == PlaylistExpander.ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before queued work. A cancel therefore
        // reaches a load or expand already in progress. The intent is still passed to the
        // superclass, which queues it for onHandleIntent, where it does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one intent at a time, so the load, expand and save branches
        // never overlap within a single service instance.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Get the filename and maximum age to read from the intent.

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the maximum age defaults to one day.
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                (1000L * 60L * 60L * 24L));

                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading, because a cancel from onStartCommand can
                // arrive while the load runs; it takes precedence over any loaded result.
                if(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; with none
                // loaded, it fails at once with ERROR_EXPANDING.
                Playlist parentPlaylist = loadedPlaylist;
                String parentPlaylistId = "";

                boolean saveAfterExpanding = false;
                if(parentPlaylist != null) {
                    parentPlaylistId = parentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also reaches this read, since only the empty string is excluded;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding =
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                } else if(parentPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The new expander is stored in the field so that onStartCommand and
                        // onDestroy can cancel it while tracks are being added.
                        expander = new PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its artwork, album, artist and genre from
                        // the parent playlist.
                        expander.artwork = parentPlaylist.artwork;
                        expander.album = parentPlaylist.album;
                        expander.artist = parentPlaylist.artist;
                        expander.genre = parentPlaylist.genre;
                        playlist =
                                expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after building, because the expander may be cancelled from the main
                // thread while addTracks or build runs.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and the broadcast both receive the expanded playlist, which
                    // becomes the loaded one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs only after the expanded playlist has been broadcast, so
                    // listeners learn of the expansion even if the save later fails.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // The playlist saved is the one held at the time of the request, which may be the
                // result of a load or an expand.
                Playlist playlist = loadedPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
