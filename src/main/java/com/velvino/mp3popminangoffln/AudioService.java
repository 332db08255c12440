package com.velvino.mp3popminangoffln;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist it was last handed as the one it plays.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
