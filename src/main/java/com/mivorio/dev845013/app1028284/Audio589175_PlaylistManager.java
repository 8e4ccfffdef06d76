/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll progress through the
 * static readStatus, isLoading, isExpanding and isSaving helpers. The static currentPlaylist
 * passes results between requests: LOAD and EXPAND replace it on success, and EXPAND and SAVE read
 * it, so a playlist must be loaded or set before either runs. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the loader and expander that the worker thread
 * checks.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and broadcasts the results.
 */
public class Audio589175_PlaylistManager extends IntentService {
	/**
	 * BROADCAST_PREFIX extends this prefix, so request actions and broadcast actions share it;
	 * getActionPrefix hands it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Used for both request extras and broadcast extras, and unlike the action prefix it has no
     * Audio589175 segment.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.";

    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFERENCE = "STATUS";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrored into shared preferences by setStatus; broadcastError sends its name with every
     * error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the worker thread during LOAD
     * and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589175_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finishes uncancelled, unfailed and fresh; otherwise
     * null. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays as set by the caller
     * when the loader is cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTime;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTime - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 3600000 ms earlier, age is 3600000 and
                    // the playlist is FRESH; a timestamp later than currentTime gives a negative
                    // age and STALE unless maxAge is 0 or below.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sets currentPlaylist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
     * a string that is not a constant name, though setStatus only stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_STATUS_PREFERENCE)) {
                result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return Audio589175_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio589175_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the loader field is replaced by one wrapping the playlist, and onDestroy leaves it
     * running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // This is an error condition
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED carries only the filename.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the current status, so callers set the status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both this and isSaving also return true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio589175_PlaylistManager() {
		super("Audio589175_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; a pending or running load or expand is cancelled
        // before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers briefly see LOADING
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default of 86400000 ms (24 hours) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    // No file to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after the load returns and covers the flag, the loader
                // state, and an expander left from an earlier expand.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The loader and/or expander was cancelled, so mark this as a cancelled loader,
                    // broadcast that an error has occurred, then return
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Playlist not null, so loading succeeded.  Notify listeners that this has
                    // occurred.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load; a failed load
                        // leaves the previous one in place.
                        Audio589175_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The playlist is null, so loading failed.  Broadcast that an error has occurred.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the loader was cancelled or failed.
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever currentPlaylist holds when this intent is handled, so a LOAD
                // queued earlier has already run.
                Playlist expandingPlaylist = Audio589175_PlaylistManager.currentPlaylist;
                String oldPlaylistId;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding;
                if (expandingPlaylist != null) {
                    oldPlaylistId = expandingPlaylist.id;
                    // Resource ids default to 0 when an extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty filename forces false; a null filename passes the first test, so
                    // the flag decides, and savePlaylist then reports ERROR_SAVING for the null
                    // name.
                    saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist != null) {
                        Resources resources = getResources();
                        // If resources are unavailable, expandedPlaylist stays null and the code
                        // below reports ERROR_EXPANDING.
                        if (resources != null) {
                            // The builder reuses the current playlist's id and title, and the lines
                            // below copy its description, author, image and link.
                            expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
                            if (expander != null) {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            expander.description = expandingPlaylist.description;
	                            expander.author = expandingPlaylist.author;
	                            expander.imageUrl = expandingPlaylist.imageUrl;
	                            expander.link = expandingPlaylist.link;
	                            // The four arrays are passed to addTracks together as parallel
	                            // lists of track data.
	                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    // Error - there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Only the expander's own cancellation is checked here; the cancelled flag was
                // checked before building.
                if ((expander != null) && expander.isCancelled()) {
                    // The list expander was cancelled, so mark this as a cancelled expander,
                    // broadcast that an error has occurred, then return
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Playlist not null, so expanding succeeded.  Notify listeners that this has
                    // occurred.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio589175_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The playlist is null, so expanding failed.  Broadcast that an error has occurred.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                    return;
                }

                if (saveAfterExpanding) {
                    // The expanded playlist is passed directly, and currentPlaylist already points
                    // to it by now.
                    savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
                }
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio589175_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Tell the worker thread that it must terminate ASAP
				cancelled = true;
                // Runs on the main thread as soon as the intent arrives, ahead of queued work;
                // either field may still be null if no request has started.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
				// Stop the service
	            stopSelf();
			}
		}
        // super queues the intent as well, so CANCEL also reaches onHandleIntent after earlier
        // requests, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

}
