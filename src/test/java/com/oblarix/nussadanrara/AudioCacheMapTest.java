/*
 * Unit tests of AudioCacheMap with no Android host. One test checks least-recently-used eviction
 * past capacity and how the removal callback reports whether deleting the file worked. The other
 * checks that mergeFrom replaces held entries and that the result survives toJson and readJson.
 */
package com.oblarix.nussadanrara;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryGoesAndAFailedDeleteIsReported() throws Exception {
        List<String> removals = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> removals.add(key + " " + removed));
        File file = tmp.newFile("a.mp3");
        // A folder that holds a file can't be deleted.
        File folder = tmp.newFolder("b");
        new File(folder, "c").createNewFile();
        map.setPath("a", file.getPath());
        map.setPath("b", folder.getPath());

        // Touching a makes b the least recently used, so c evicts b and d then evicts a. Deleting
        // b's non-empty folder fails, giving "b false", while a's file goes, giving "a true".
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        map.setStatus("d", CacheItem.Status.READY);

        assertEquals(Arrays.asList("b false", "a true"), removals);
        assertFalse(file.exists());
        assertTrue(map.hasItem("c") && map.hasItem("d"));
    }

    @Test
    public void mergedEntriesReplaceHeldOnesAndSurviveTheSavedFormat() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/x/a.mp3");
        other.setFlag("a", true);
        other.setProgress("a", 50, CacheItem.Status.DOWNLOADED);
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.ERROR);
        map.setPath("b", "/x/b.mp3");

        // other's a, DOWNLOADED with progress 50 and its flag set, replaces the ERROR entry; b,
        // held only here, stays.
        map.mergeFrom(other);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readJson(map.toJson());

        CacheItem a = read.getItem("a");
        assertEquals(Arrays.asList("a", "/x/a.mp3", CacheItem.Status.DOWNLOADED, 50, true),
                Arrays.asList(a.key, a.path, a.status, a.progress, a.downloaded));
        assertEquals("/x/b.mp3", read.getPath("b"));
        // getKey looks a key up by file name alone, here b.mp3 for the path /x/b.mp3.
        assertEquals("b", read.getKey("b.mp3"));
    }
}
