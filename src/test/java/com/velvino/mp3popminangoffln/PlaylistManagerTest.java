/*
 * Drives PlaylistManager, an IntentService, through Host and checks its broadcasts, the STATUS
 * extra on the last broadcast and the status kept in preferences. The loaded playlist is static,
 * so each test clears it first. saveParent puts a one-item playlist on disk, and its
 * PLAYLIST_SAVED broadcast shifts the indexes that later assertions use.
 */
package com.velvino.mp3popminangoffln;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.velvino.mp3popminangoffln.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        // Without this, a playlist loaded in an earlier test would still be there for LOAD, EXPAND
        // or SAVE.
        PlaylistManager.setLoadedPlaylist(null);
        host = new Host(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, host.app, PlaylistManager.class);
    }

    private Intent load(String filename) {
        return PlaylistManager.createLoadIntent(host.app, filename);
    }

    private Intent expand() {
        // The four string-array resources supply each track's file, title, description and track
        // type.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private String status() {
        // The last status the manager stored in preferences, as the enum name.
        return PlaylistManager.readStatus(host.app).name();
    }

    private String lastStatusExtra() {
        return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private void saveParent(String filename) throws Exception {
        Playlist parent = new Playlist("p1", "Parent");
        parent.album = "Album";
        PlaylistManager.setLoadedPlaylist(parent);
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void loadReportsMissingFreshAndStale() throws Exception {
        host.start(load("missing.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), host.actions());
        // A file that is absent is reported as PLAYLIST_NOT_LOADED, with NOT_FOUND as its status.
        assertEquals("NOT_FOUND", lastStatusExtra());

        saveParent("list.json");
        PlaylistManager.setLoadedPlaylist(null);
        host.start(load("list.json"));
        // Index 2 follows the NOT_LOADED broadcast and the SAVED broadcast from saveParent.
        assertEquals("PLAYLIST_LOADED", host.actions().get(2));
        assertEquals("FRESH", status());
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Album", loaded.album);

        try (java.io.FileWriter out = new java.io.FileWriter(host.app.getFileStreamPath("broken.json"))) {
            out.write("not a playlist");
        }
        // Content that cannot be read as a playlist also ends as PLAYLIST_NOT_LOADED, and the
        // expected status is LOADING rather than NOT_FOUND.
        host.start(load("broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED", host.actions().get(3));
        assertEquals("LOADING", lastStatusExtra());

        Thread.sleep(5);
        // After the 5 ms sleep the file is older than the 1 ms maximum age, so the load is
        // reported as STALE.
        host.start(load("list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", lastStatusExtra());
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() throws Exception {
        host.start(expand());
        // Expanding with no playlist loaded fails, and its status is ERROR_EXPANDING.
        assertEquals(asList("ERROR"), host.actions());
        assertEquals("ERROR_EXPANDING", lastStatusExtra());

        saveParent("parent.json");
        host.start(expand().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The order is: the failed expand, saveParent's save, the expand, and then the save
        // requested by SAVE_AFTER_EXPANDING.
        assertEquals(asList("ERROR", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertEquals(3, PlaylistManager.getLoadedPlaylist().tracks.size());
        // Expanding also hands the track list to AudioService.playlist.
        assertEquals(3, AudioService.playlist.tracks.size());

        host.start(load("expanded.json"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("Album", loaded.album);
        // Each value comes from one of the resource arrays, which shows that the saved file kept
        // the expanded tracks.
        assertEquals(asList("track01.mp3", "Track 2", "Placeholder track three", "audio"), asList(
                loaded.tracks.get(0).file, loaded.tracks.get(1).title, loaded.tracks.get(2).description,
                loaded.tracks.get(0).trackType));
    }

    @Test
    public void saveNeedsALoadedPlaylist() throws Exception {
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(asList("ERROR"), host.actions());
        assertEquals("ERROR_SAVING", lastStatusExtra());

        saveParent("saved.json");
        assertEquals("PLAYLIST_SAVED", host.actions().get(1));
        assertEquals("SAVED", status());
        assertTrue(host.app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        saveParent("list.json");
        // The service is built directly rather than through Host, so that CANCEL can be delivered
        // before the load intent is handled.
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class, load("list.json"))
                        .create();

        // CANCEL arrives through onStartCommand ahead of the queued load, and the load that runs
        // next ends as CANCELLED_LOADING.
        manager.get().onStartCommand(action("CANCEL"), 0, 1);
        manager.handleIntent();
        host.idle();

        assertEquals("CANCELLED_LOADING", status());
        // Index 1 follows saveParent's PLAYLIST_SAVED, and a cancelled load reports ERROR.
        assertEquals("ERROR", host.actions().get(1));
        manager.destroy();
    }
}
