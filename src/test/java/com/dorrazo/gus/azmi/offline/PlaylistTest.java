/*
 * Checks how Playlist is built, navigated and compared, using a five-track sample that each test
 * builds fresh through samplePlaylist. Robolectric supplies the application context and the
 * resource arrays the builder reads. The tests cover expanding the resource entries, how advance
 * and previous return and move the current index under each repeat mode, the shuffled order,
 * lookups by index and by uri, and the three comparison methods.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The sample playlist as the screen builds it from the resource arrays. */
    static Playlist samplePlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The tests expect folder to be the text before the slash, and ownerName to be the package
        // name joined by a dot to that folder.
        builder.fileName = "Audioplayer_1588499108_d4243323de/playlist_37";
        return builder.fromResources(context,
                R.array.Audioplayer_1588499108_d4243323de_track_files,
                R.array.Audioplayer_1588499108_d4243323de_track_titles,
                R.array.Audioplayer_1588499108_d4243323de_track_descriptions,
                R.array.Audioplayer_1588499108_d4243323de_track_types).build();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsFromResourcesExpandingThePlaylistEntry() {
        assertTrue(Playlist.canExpand(context, R.array.Audioplayer_1588499108_d4243323de_track_types,
                R.array.Audioplayer_1588499108_d4243323de_track_files));

        Playlist playlist = samplePlaylist(context);
        assertEquals(5, playlist.size());
        assertEquals("Audioplayer_1588499108_d4243323de", playlist.folder);
        assertEquals("com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de", playlist.ownerName);
        assertEquals("Morning", playlist.get(2).title);
        assertEquals("evening.ogg", playlist.get(3).uri);
        assertEquals(AudioItem.Source.ASSET, playlist.get(3).source);
        // A newly built playlist is stopped and has no current track, shown by the index -1.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals(-1, playlist.currentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = samplePlaylist(context);

        // OFF: stops at either end.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // From index 0 under OFF, previous returns -1.
        assertEquals(-1, playlist.previous());
        playlist.setCurrentIndex(4);
        // A completed last track under OFF returns -1, and the next line shows the current index
        // stays at 4 instead of being cleared.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(4, playlist.currentIndex());
        assertEquals(3, playlist.previous());

        // ALL_TRACKS: wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // ALL_TRACKS wraps: a completed track at index 4 gives 0, and previous from 0 gives 4.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(4, playlist.previous());

        // ONE_TRACK: a finished track repeats; next and previous still move.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // Only a completed track repeats under ONE_TRACK; a manual advance moves on to 3.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.setCurrentIndex(4);
        // ONE_TRACK does not wrap, so a manual advance from the last index returns -1 as it does
        // under OFF.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = samplePlaylist(context);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffling after setting index 2 is expected to put track 2 first, since visited[0] is 2
        // and every later advance must give a new index.
        playlist.shuffle();

        Set<Integer> seen = new HashSet<>();
        seen.add(2);
        int[] visited = new int[5];
        visited[0] = 2;
        for (int i = 1; i < 5; i++) {
            visited[i] = playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            seen.add(visited[i]);
        }
        // Five distinct indices in five steps means each track came exactly once.
        assertEquals(5, seen.size());
        // At the end of the shuffled order OFF stops with -1. The next line shows that previous
        // steps back through the shuffled order, not the index order.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(visited[3], playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(visited[4]);
        // ALL_TRACKS wraps from the last shuffled track to the first one, which is the track that
        // was current when shuffle ran.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    }

    @Test
    public void lookups() {
        Playlist playlist = samplePlaylist(context);
        assertNull(playlist.get(-1));
        assertNull(playlist.get(5));
        // indexOfUri takes an index and returns that track's uri, or null past the end.
        assertNull(playlist.indexOfUri(5));
        assertEquals("goodbye.ogg", playlist.indexOfUri(4));
        assertEquals(3, playlist.indexOf(playlist.get(3)));
        assertEquals(1, playlist.indexOf("counting.ogg"));
        assertEquals(-1, playlist.indexOf("nothing.ogg"));
        // An empty item matches no track.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        playlist.setCurrentIndex(3);
        assertEquals("evening.ogg", playlist.getCurrentItem().uri);
        // An index beyond the five tracks is not kept: the current index becomes -1, not 9.
        playlist.setCurrentIndex(9);
        assertEquals(-1, playlist.currentIndex());
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void comparisons() {
        Playlist playlist = samplePlaylist(context);
        Playlist again = samplePlaylist(context);
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.fileName = "Audioplayer_1588499108_d4243323de/playlist_37";
        // Without fromResources this playlist has the same fileName but no tracks.
        Playlist emptySeed = builder.build();
        builder.fileName = "Audioplayer_1588499108_d4243323de/playlist_38";
        Playlist other = builder.build();

        assertTrue(playlist.isSameAs(again));
        // isSameAs compares only the fileName, so the track-less playlist counts as the same and a
        // different fileName does not.
        assertTrue(playlist.isSameAs(emptySeed));
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));

        assertTrue(playlist.matches(playlist));
        // matches holds for the same instance but not for an equal copy built separately.
        assertFalse(playlist.matches(again));

        assertTrue(playlist.isSameTracks(again));
        // isSameTracks compares the track lists, so the track-less playlist with the same fileName
        // differs.
        assertFalse(playlist.isSameTracks(emptySeed));
        assertFalse(playlist.isSameTracks(null));
    }
}
