package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist in the background and notifies the UI
 * of progress and errors through local broadcasts. Supports cancelling.
 * <p>
 * The loaded playlist is kept in a static variable. Only one playlist is
 * kept at any one time.
 *
 * @see PlaylistStatus
 */
public class Audio589183_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix so receivers can match them by getActionPrefix;
     * extras use a separate prefix.
     */
    private static final String BASE_ACTION_NAME = "com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager";

    private static final String ACTION_LOAD = BASE_ACTION_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION_NAME + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION_NAME + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION_NAME + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE_ACTION_NAME + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    // Currently active playlist
    private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Constructor is invoked by Android framework.
     */
    public Audio589183_PlaylistManager() {
        super("Audio589183_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist with no maximum age.
     *
     * @param context  to create the Intent
     * @param fileName to load
     * @return fully formed Intent for loading a playlist
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio589183_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // Explicit 0 disables the age check; without this extra onHandleIntent would use its
        // one-day default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from a file and sets the status accordingly.
     *
     * @param fileName name of the playlist file
     * @param maxAge   in milliseconds. A playlist older than this is stale
     *                 and not returned. Zero or less disables the check.
     * @return playlist or null if no suitable playlist loaded
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist loaded = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.isFailed()) {
                        long ageMillis = now - playlistStore.timestamp;
                        // Zero or negative maxAge disables the check. A negative age means the
                        // stored timestamp is ahead of the clock and also counts as stale.
                        // Example: maxAge 86400000 and a file saved 90000000 ms ago gives STALE.
                        if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loaded = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified only for a fresh playlist.
                            AudioService.onPlaylistLoaded(loaded);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is missing, stale, failed, cancelled or unreadable.
        return loaded;
    }

    /**
     * Reads the status from SharedPreferences, so it can be checked from
     * outside the running service.
     *
     * @param context for loading preferences
     * @return status or {@link PlaylistStatus#UNKNOWN} if no status is stored
     * or Shared Preferences couldn't be accessed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                // setStatus stores the enum name, which valueOf turns back into the constant.
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return prefix for all intent actions used by this service
     */
    public static String getActionPrefix() {
        return BASE_ACTION_NAME;
    }

    /**
     * Sets the loaded playlist.
     *
     * @param playlist loaded from somewhere already
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the loaded playlist.
     *
     * @return existing playlist
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines if the PlaylistManager is currently expanding a playlist or
     * not, by reading its status.
     *
     * @param context for loading preferences
     * @return true if playlist manager is currently expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the PlaylistManager is currently loading a playlist or
     * not, by reading its status.
     *
     * @param context for loading preferences
     * @return true if playlist manager is currently loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the PlaylistManager is currently saving a playlist or
     * not, by reading its status.
     *
     * @param context for loading preferences
     * @return true if playlist manager is currently saving or expanding a playlist
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Notification that the service is alive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Notification that the service was told to shut down. Cancels any
     * running load or expansion, but not a running save.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and expansions are cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles playlist loading, expanding and saving. Posts intent for
     * broadcast back when loading, expanding, or saving is complete.
     *
     * @param intent to process
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so isLoading reports true for the whole
                // time this intent is handled.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null name the error broadcast carries no file name extra.
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel, whether from the flag, the loader or the expander, is reported
                    // as CANCELLED_LOADING through the error broadcast, never as NOT_LOADED.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (loaded == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, so receivers can tell
                            // NOT_FOUND, STALE and ERROR_LOADING apart.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (loaded != null) {
                                // Create intent
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                loadedPlaylist = loaded;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static playlist, so a load or setCurrentPlaylist must
                // have happened first.
                final Playlist base = loadedPlaylist;
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String basePlaylistId = base.id;

                    // Resource id 0 is never a valid id, so callers must supply all four string
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The caller may optionally ask to save the expanded playlist.
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name passes here and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the base id and title and copies its metadata, so
                            // the expanded playlist keeps the base id.
                            expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            if (expander != null) {
                                expander.author = base.author;
                                expander.imageUrl = base.imageUrl;
                                expander.description = base.description;
                                expander.link = base.link;
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked before the null result so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Create intent
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before the broadcast, as after a load.
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs on the same worker thread after the broadcast; status then goes
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request right away, before it is queued: marks the
     * service as cancelled, cancels any running load or expansion and stops
     * the service. Then calls the regular
     * {@link IntentService#onStartCommand(Intent, int, int)}.
     *
     * @param intent  to examine
     * @param flags   from OS
     * @param startId from OS
     * @return service start state
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the single worker
        // thread, so a cancel handled here takes effect without waiting behind queued load, expand
        // or save work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stays set for the life of this service instance; any later load or expand it handles
            // reports a cancelled status.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service once this start request is handled; the cancel flags above let the
            // current work end early.
            stopSelf();
        }
        // The cancel intent is still queued so its startId is counted; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to a file. Appropriate status broadcasts are made.
     *
     * @param playlist to save
     * @param fileName to save playlist as
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    // Create intent
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets status of the playlist load, expand, or save. Always sets persistent
     * version to allow UI to check status after PlaylistManager is detached.
     *
     * @param newStatus to set
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The in-memory copy is what broadcasts report, even if the preferences cannot be written.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast with the current status, which must be set
     * already.
     *
     * @param fileName of the playlist being loaded or saved
     * @param playlistId of the updated playlist
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
