/*
 * Checks Playlist and AudioItem on their own: how next and previous step under each repeat mode,
 * the shuffle order, identity against content equality, a JSON save and load through app storage,
 * and parceling. Playlists come from the shared playlist helper, which PlaylistAdapterTest also
 * uses.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlist(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(id, "List").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        // The first next on a fresh playlist lands on index 0, and previous from index 0 fails
        // when repeat is off.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // With repeat off, a completed last track does not wrap: next returns false and the index
        // stays 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps in both directions, from 2 to 0 on next and from 0 to 2 on previous.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK holds the track only when it completed. Previous and a manual next still move
        // it, from 2 to 1 and back to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = playlist("a", 10);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps index 4 current. Stepping on then visits the other nine indexes once
        // each before next returns false.
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());
        Set<Integer> played = new HashSet<Integer>();
        played.add(4);
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(10, played.size());
        assertFalse(p.hasSameOrder(playlist("a", 10)));
    }

    @Test
    public void samePlaylistMeansTheSameId() {
        // isSamePlaylist compares ids only, while matches also needs equal tracks. So a two-track
        // "a" is the same playlist but does not match, and null is never the same.
        Playlist p = playlist("a", 3);
        assertTrue(p.isSamePlaylist(playlist("a", 2)));
        assertFalse(p.matches(playlist("a", 2)));
        assertTrue(p.matches(playlist("a", 3)));
        assertFalse(p.isSamePlaylist(playlist("b", 3)));
        assertFalse(p.isSamePlaylist(null));
    }

    @Test
    public void savesAndLoadsAsJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("a", 3);
        p.folder = "sounds";
        p.author = "Author";
        p.link = "http://localhost/";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.getItem(1).album = "Album";
        p.getItem(1).year = "2024";
        // The time is taken before saving so the loader's timestamp can be checked as no earlier.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        // A loader built with no playlist reads the file, and getPlaylist then builds the copy.
        // The copy must keep the folder, author, link, repeat mode, current index and per-item
        // album, year and type.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist copy = loader.getPlaylist(context);
        assertTrue(loader.timestamp >= before);
        assertTrue(copy.matches(p));
        assertEquals("sounds", copy.folder);
        assertEquals("Author", copy.author);
        assertEquals("http://localhost/", copy.link);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals("Album", copy.getItem(1).album);
        assertEquals("2024", copy.getItem(1).year);
        assertEquals(AudioItem.Type.REMOTE, copy.getItem(1).type);
    }

    @Test
    public void audioItemCrossesAParcel() {
        // The asset item gets an artist but leaves album unset, so the test can see a null field
        // survive the parcel.
        AudioItem item = new AudioItem("chime.ogg", "Chime", "A chime", AudioItem.Type.ASSET);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound so the creator reads from the first written byte.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Chime", copy.title);
        assertEquals("A chime", copy.description);
        assertEquals("Artist", copy.artist);
        assertNull(copy.album);
        assertTrue(copy.isAsset());
        // A copied item must not count as the same as AudioItem.empty().
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
