/*
 * Saves a playlist with PlaylistLoader in the app's private files, loads it back, and checks that
 * the loaded copy keeps what the screens rely on. PlaylistExpander builds the playlist from four
 * parallel arrays, where index i of each array describes track i. The track types are given as
 * asset, remote and live.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist file keeps what the screens hand back to the service after a load. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    @Test
    public void saveThenLoadKeepsTracksModesFolderAndCurrentTrack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "Title");
        expander.storageKey = "Screen/folder";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = expander.expand(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "L"}, new String[] {"da", "db", "dl"},
                new String[] {"asset", "remote", "live"}).build();
        // Index 2 is the live stream, the last track; the load must keep it as the current one.
        saved.setCurrentIndex(2);
        new Playlist.PlaylistLoader(saved).save(context, "x_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "x_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(saved) && loaded.isSameContent(saved));
        assertEquals("Screen/folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isDownloadable() && loaded.getItem(2).type.isLiveStream());
        // savedAtMillis comes from the loaded file and must be within a minute of now, since the
        // save just happened.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.savedAtMillis) < 60000);
    }
}
