/*
 * Checks that an AudioCacheMap built with room for two items evicts the oldest when a third key
 * arrives, deleting that item's saved file and reporting the eviction to the listener given to its
 * constructor.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mapOverItsSizeDropsOldestItemAndDeletesItsFile() throws Exception {
        CacheSettings.init(RuntimeEnvironment.getApplication());
        List<String> deleted = new ArrayList<>();
        // The listener stores key and result joined by a bar, so the test can check which item
        // left and what was reported (true here, since the file existed).
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + "|" + result));
        String first = "http://127.0.0.1/a.mp3";
        map.setFileName(first, map.createFileName(first));
        map.setSaved(first, true);
        // The file is created by hand at the path the map gives, so its removal can be seen after
        // eviction.
        File file = new File(map.getFilePath(first));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState("http://127.0.0.1/b.mp3", CacheItem.State.QUEUED);
        assertTrue(map.contains(first));

        // A third key takes the map past its size of two, so the first item added is the one
        // dropped.
        map.setState("http://127.0.0.1/c.mp3", CacheItem.State.QUEUED);

        assertFalse(map.contains(first));
        assertFalse(file.exists());
        assertEquals(List.of(first + "|true"), deleted);
    }
}
