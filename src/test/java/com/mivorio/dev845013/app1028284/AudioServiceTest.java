/*
 * Plays through AudioService under Robolectric's MediaPlayer shadow, reading state from both the
 * service's getters and the local broadcasts it sends. Each command goes through onStartCommand,
 * and the main looper is idled so the broadcasts land in events as one string each. The service is
 * reached through its ServiceBinder. The tests cover the playback controls, a track that cannot be
 * opened, and a play request that must first reload its playlist through a manager.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the action's last dotted part, plus one extra when present, such as
     * "STATE_CHANGED Playing".
     */
    private final List<String> events = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void startService() {
        // The device's decoder: every source is a 3 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
            AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR }) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Takes the first extra present, in the order state, seek position, now-playing
                // text, error message; a broadcast with none of these gets no suffix.
                String extra = intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                    : intent.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? "" + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                    : intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT) ? intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
                    : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                events.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind returns a ServiceBinder, and its weak reference still holds the service because
        // the controller keeps the service alive.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).service.get();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private static Playlist playlist(String id) {
        // Three tracks, one of each kind: an asset, a remote file and a live stream, each with an
        // empty description.
        return new Playlist.PlaylistBuilder(id, "List").addTracks(
            new String[] { "chime.ogg", "http://localhost/two.ogg", "http://localhost/live" },
            new String[] { "Chime", "Two", "Live" }, new String[] { "", "", "" },
            new String[] { "asset", "remote", "stream" }).build();
    }

    private List<String> send(String action, int trackIndex) {
        // Clears events first and returns the same list, so the result holds only this command's
        // broadcasts.
        events.clear();
        Intent intent = new Intent(action);
        // A negative index means the intent gets no EXTRA_TRACK_INDEX extra at all.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void playsPausesSkipsAndSeeksThePlaylistItIsGiven() {
        Playlist p = playlist("a");
        service.setPlaylist(p);
        // Turned off here; the stopped-then-next check at the end relies on it.
        service.setAutoResume(false);
        // Starting a track broadcasts the track change, Preparing, the title as now-playing text,
        // then Playing.
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Chime, STATE_CHANGED Playing]",
            send(service.getPlayAction(), 0).toString());
        assertTrue(service.isPlaying());
        assertTrue(service.hasTrack());
        // The 3000 ms comes from the media info provider set up before each test.
        assertEquals(3000, service.getDuration());
        assertEquals("Chime", service.getNowPlayingText());
        assertSame(p.getItem(0), service.getCurrentItem());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, p.playerState);

        events.clear();
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[POSITION_CHANGED 1500]", events.toString());
        assertEquals(1500, service.getCurrentPosition());

        assertEquals("[STATE_CHANGED Paused]", send(service.getPauseAction(), -1).toString());
        assertTrue(service.isPaused());
        // Playing the same index after a pause resumes it: only the state changes, and no new
        // track is announced.
        assertEquals("[STATE_CHANGED Playing]", send(service.getPlayAction(), 0).toString());

        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Two, STATE_CHANGED Playing]",
            send(service.getNextAction(), -1).toString());
        assertEquals(1, p.getCurrentIndex());
        // The second track is remote, and isStreaming reports true for it, where the asset gave
        // false.
        assertTrue(service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals(0, p.getCurrentIndex());

        assertEquals("[STATE_CHANGED Stopped]", send(service.getStopAction(), -1).toString());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        // Stopped with auto-resume off, next only moves the cursor.
        send(service.getNextAction(), -1);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        Playlist p = new Playlist.PlaylistBuilder("a", "List").addTracks(new String[] { "missing.ogg" },
            new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build();
        service.setPlaylist(p);
        // A missing asset goes straight to Stopped, followed by an error naming the track's title.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Missing]", send(service.getPlayAction(), 0).toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void playReloadsItsPlaylistThroughTheManagerThenPlaysTheTrack() throws Exception {
        Playlist saved = playlist("Audio589174/playlist");
        new Playlist.PlaylistLoader(saved).save(app, "reload.json");
        // The service holds a playlist with a different id from the one the play request names.
        service.setPlaylist(playlist("other"));
        Intent load = Audio589174_PlaylistManager.createLoadIntent(app, "reload.json");
        // The track index says 0, but the title names the second track.
        Intent play = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio589174/playlist").putExtra(AudioService.EXTRA_TITLE, "Two")
            .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio589174_PlaylistManager.getActionPrefix())
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Instead of playing, the service fires the load PendingIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        Audio589174_PlaylistManager manager = Robolectric.buildService(Audio589174_PlaylistManager.class).create().get();
        // Runs the load on the test thread; the idle below delivers its result to the service.
        manager.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio589174/playlist", service.getPlaylist().id);
        // Index 1, the track titled "Two", is the one chosen, not the index 0 that the intent
        // carried.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
