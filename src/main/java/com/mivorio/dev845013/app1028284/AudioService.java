/*
 * Plays tracks on the main thread, one MediaPlayer at a time. playTrack releases any old player,
 * opens the track's asset or URL and prepares it asynchronously. onPrepared then starts playback,
 * and onCompletion advances the playlist. Every state change goes through setState, which mirrors
 * it into the playlist and broadcasts it. A PLAY for a playlist the service does not hold is
 * parked in the pending fields and fires a load intent. PlaylistManager worker threads reach the
 * running instance through static hooks, which post to the main thread. playPending then resumes
 * the parked request, or a failure broadcast from the manager cancels it.
 */
package com.mivorio.dev845013.app1028284;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. It plays the Playlist it is handed, keeping that instance and advancing its current
 * index, with the platform MediaPlayer, and reports its state by local broadcasts. Screens bind to
 * it for the getters and send it the action intents.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a prepared
     * track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.dev845013.app1028284.";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

    /** The running player, which the PlaylistManagers' static hooks reach. */
    private static volatile AudioService instance;

    /** Where (ms) the next track that starts playing begins; a seek with no track loaded sets it. */
    public int startPosition;

    /**
     * Bound to the main looper, so deliveries from worker threads run playPending on the same
     * thread as the MediaPlayer callbacks and actions.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoResume;
    /** A PLAY that waits for its playlist to be reloaded: the playlist id, track index and title. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Non-null only while a reload is pending; stopListeningToManager clears it.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set only after the broadcaster exists, so static hooks never reach a half-made service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, does nothing beyond returning.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE in Preparing or Stopped is ignored, since only a started player can pause.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // With no playlist, or no move, skip gets false and nothing happens.
            skip(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(playlist != null && playlist.previous());
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and the receiver removed before the static hooks lose the
        // instance.
        release();
        stopListeningToManager();
        instance = null;
        super.onDestroy();
    }

    /** Called by a PlaylistManager's worker thread after a fresh LOAD. */
    static void onPlaylistLoaded(Playlist p) {
        deliver(p);
    }

    /** Called by a PlaylistManager's worker thread after an EXPAND, with the expanded list. */
    static void onPlaylistExpanded(Playlist p) {
        deliver(p);
    }

    private static void deliver(final Playlist p) {
        // Read once, so the service cannot be cleared between the check and the post. A null
        // service or playlist drops the delivery.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(p);
                }
            });
        }
    }

    /**
     * TRACK_INDEX of the list handed over by setPlaylist, or its current track (0 when none). A
     * PLAY with PLAYLIST_ID and PLAYLIST_LOAD_INTENT for a list the service does not hold (sent
     * when a download finishes, maybe with no screen left) first has that list reloaded.
     */
    private void play(Intent intent) {
        // An explicit TRACK_INDEX wins. Otherwise the held list's current index is used, or 0 with
        // no list.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Reloads only when both id and load intent come and the held list is absent or has
        // another id. Otherwise the request plays from the list already held.
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // The receiver is registered before the intent is sent, so a quick failure broadcast
            // is not missed.
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                playlistNotLoaded();
            }
        } else if (state != PlaybackState.Stopped && playlist != null && playlist.isCurrentIndex(index)
            && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            // Clamps a negative index, so -1 becomes 0.
            playTrack(Math.max(index, 0));
        }
    }

    private void playPending(Playlist p) {
        // Ignores lists with another id and empty lists. Both LOAD and EXPAND deliveries pass
        // here, and only the first match clears the pending id.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(p.id) || p.size() == 0) {
            return;
        }
        pendingPlaylistId = null;
        stopListeningToManager();
        playlist = p;
        // The reloaded list may have changed since the request; the title finds the track again.
        int index = pendingIndex;
        AudioItem item = p.getItem(index);
        // The search runs only when the item at pendingIndex is missing or titled differently.
        // Suppose the request was index 3 titled "B" and the reloaded list has "B" at 1: index
        // becomes 1. With no title match, pendingIndex is used as it stands.
        for (int i = 0; pendingTitle != null && (item == null || !pendingTitle.equals(item.title)) && i < p.size(); i++) {
            if (pendingTitle.equals(p.getItem(i).title)) {
                index = i;
                break;
            }
        }
        playTrack(Math.max(index, 0));
    }

    /** Reports a reload that the manager could not do, through its NOT_LOADED and ERROR broadcasts. */
    private void listenToManager(String managerPrefix) {
        stopListeningToManager();
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    playlistNotLoaded();
                }
            };
            // Matches the NOT_LOADED and ERROR actions of the one manager whose prefix came with
            // the request.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
    }

    private void stopListeningToManager() {
        if (managerReceiver != null) {
            // Nulling the field makes a second call harmless; playPending, playlistNotLoaded,
            // listenToManager and onDestroy may all call it.
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void playlistNotLoaded() {
        // Clearing the id makes any later delivery of that list get ignored by playPending.
        pendingPlaylistId = null;
        stopListeningToManager();
        broadcastError(getString(R.string.error_no_playlist));
    }

    private void playTrack(int index) {
        // The old player is released first, so at most one MediaPlayer exists at any time.
        release();
        currentItem = playlist != null ? playlist.getItem(index) : null;
        // A missing playlist or an index with no item ends in error, which stops playback and
        // broadcasts "no track".
        if (currentItem == null) {
            error(getString(R.string.no_track));
            return;
        }
        // The cursor moves only after the item is known to exist.
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens "music/a.mp3". A null or empty
                // folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor after setDataSource keeps the player's data source.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows on this thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On a failed open, no TRACK_CHANGED or Preparing is sent, only the Stopped state and
            // the error.
            error(getString(R.string.unable_to_play, getNowPlayingText()));
            return;
        }
        // Listeners get the track change first, then Preparing, then the new text.
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    /** A skip that moved the cursor plays the new track while playing (or with auto-resume on). */
    private void skip(boolean moved) {
        // Preparing counts as playing, so skipping during preparation starts the new track.
        if (moved && (autoResume || state == PlaybackState.Playing || state == PlaybackState.Preparing)) {
            playTrack(playlist.getCurrentIndex());
        } else if (moved) {
            // When idle, a moved cursor releases any paused player and reports Stopped. That way a
            // later PLAY starts the new current track.
            stop();
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void error(String message) {
        // Stops first, so screens see Stopped before the error message.
        stop();
        broadcastError(message);
    }

    private void broadcastError(String message) {
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the list can read it without the
            // service.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 for this player.
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The stored position is used once and then cleared, so later tracks start from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle rules. When it does not move,
        // playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.unable_to_play, getNowPlayingText()));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance: the service advances its current index and sets its playerState. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /** With auto-resume off, next and previous only move the cursor unless a track is playing. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        // Requires a prepared player, because a Preparing or released player cannot report
        // position or duration.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** In ms, or -1 with no track prepared. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 with no track prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Without a prepared track the position waits in startPosition for the next onPrepared.
        // The broadcast goes out in both cases.
        if (hasTrack()) {
            player.seekTo(millis);
        } else {
            startPosition = millis;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    /** The current track's title (its uri when it has none), or the "no track" text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // True for REMOTE and STREAM tracks, false for assets and when nothing is loaded.
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not kept for a later list.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Screens build their action intents from these getters.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
