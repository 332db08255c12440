/*
 * Robolectric tests of AudioCacheMap: least-recently-used eviction with its callback, the status
 * listener, mergeFrom, and how new cache paths are picked inside a directory. Each test builds its
 * own map. The last test sets the shared static directory first, because getNewCachePath builds
 * paths inside it.
 */
package com.velvino.mp3popminangoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velvino.mp3popminangoffln.CacheItem.CacheStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2, and the callback records each eviction as key, path and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, succeeded) -> reports.add(key + " " + path + " " + succeeded));
        File a = folder.newFile("a.mp3");
        map.setCachePath("a", a.getPath());
        map.setCached("a", true);
        map.setCached("b", true);
        // Reading "a" makes it the most recently used entry, so the order becomes b, a, and adding
        // "c" evicts "b".
        map.getCacheItem("a");
        map.setCached("c", true);
        assertFalse(map.hasEntry("b"));
        // "b" had no cache path, and the test expects its eviction to add no report.
        assertTrue(reports.isEmpty());

        // The order is now a, c, so "d" evicts "a". Its file is deleted and reported as succeeded.
        map.setCached("d", true);

        assertFalse(map.hasEntry("a"));
        assertFalse(a.exists());
        assertEquals(List.of("a " + a.getPath() + " true"), reports);
    }

    @Test
    public void statusChangesReachTheListener() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, status) -> changes.add(key + " " + status);

        map.setStatus("a", CacheStatus.QUEUED);
        map.setProgressAndStatus("a", 50, CacheStatus.DOWNLOADING);
        map.setCached("a", true);

        // setCached produces no status change, so only the two status calls are recorded.
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), changes);
        assertEquals(50, map.getCacheItem("a").progress);
    }

    @Test
    public void mergeFromKeepsTheMergedInEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheStatus.QUEUED);
        map.setStatus("b", CacheStatus.READY);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setCached("a", true);
        newer.setStatus("a", CacheStatus.DOWNLOADED);

        map.mergeFrom(newer);
        // Changing newer after the merge must not reach map, and "b", which newer lacks, must
        // survive the merge.
        newer.setStatus("a", CacheStatus.ERROR);

        assertEquals(CacheStatus.DOWNLOADED, map.getCacheItem("a").status);
        assertTrue(map.isCached("a"));
        assertTrue(map.hasEntry("b"));
    }

    @Test
    public void newCachePathIsFreeOfOtherEntriesAndFiles() throws Exception {
        AudioCacheMap.setDirectory(folder.getRoot().getPath());
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.getNewCachePath("http://host/x/song.mp3");
        map.setCachePath("http://host/x/song.mp3", first);
        String second = map.getNewCachePath("http://host/y/song.mp3");
        // Creates a file under second's name, so a later request for the y URL has to step around
        // that file on disk.
        folder.newFile(new File(second).getName());

        assertEquals(new File(folder.getRoot(), "song.mp3").getPath(), first);
        assertNotEquals(first, second);
        // An entry that already owns a path gets the same path back, while another URL with the
        // same last segment gets a different one.
        assertEquals(first, map.getNewCachePath("http://host/x/song.mp3"));
        assertNotEquals(second, map.getNewCachePath("http://host/y/song.mp3"));
    }
}
