/*
 * Drives AudioCacheService and PlaylistManager from a JVM unit test by handing four intents to a
 * Host one after another. It then prints each intent Host has collected in its broadcasts list as
 * one line: the action, then each extra as key=value.
 */
package com.velvino.mp3popminangoffln;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host (see README): START, DOWNLOAD of -Dstart.url,
 * SAVE_CACHE under -Dstart.cache, then the playlist -Dstart.playlist is loaded. Every local
 * broadcast that comes back is printed with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Action and extra names are built by appending a suffix to these prefixes, e.g. CACHE +
     * "action.START".
     */
    private static final String CACHE = "com.velvino.mp3popminangoffln.AudioCache.";
    private static final String EXTRA = "com.velvino.mp3popminangoffln.extra.";
    private static final String PLAYLIST = PlaylistManager.getActionPrefix() + "broadcast.";

    @Test
    public void start() throws Exception {
        Host host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.CANCELLED", CACHE + "broadcast.STATUS_CHANGE",
                PLAYLIST + "ERROR", PLAYLIST + "PLAYLIST_LOADED", PLAYLIST + "PLAYLIST_EXPANDED",
                PLAYLIST + "PLAYLIST_SAVED", PLAYLIST + "PLAYLIST_NOT_LOADED");
        host.start(new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class));
        // System.getProperty returns null when start.url is unset, so FROM_URI is then put as
        // null.
        host.start(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", System.getProperty("start.url")));
        host.start(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", System.getProperty("start.cache", "cache.json")));
        host.start(PlaylistManager.createLoadIntent(host.app,
                System.getProperty("start.playlist", "playlist.json")));
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            System.out.println(line);
        }
        host.close();
    }
}
