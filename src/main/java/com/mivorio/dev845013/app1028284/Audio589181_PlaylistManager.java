/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, writing each step's status to shared preferences and reporting outcomes through local
 * broadcasts. A load reads a file through a PlaylistLoader, checks its age and puts the result in
 * the static currentPlaylist. An expand rebuilds that playlist from four string-array resources
 * through a PlaylistBuilder and can then save it, while a save writes currentPlaylist to a file. A
 * cancel is caught in onStartCommand before it is queued, so it can stop the loader or builder
 * that is running. Static helpers let other components read the stored status and the shared
 * playlist.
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
 * Background service that loads, expands and saves playlists.
 * @see android.app.IntentService
 */
public class Audio589181_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev845013.app1028284";
    /**
     * Shared by all action and broadcast names; getActionPrefix exposes it so receivers can match
     * the broadcasts sent below.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio589181.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameters
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Status is stored under this preferences file so readStatus can report it to callers that
     * hold no reference to the running service.
     */
    private static final String PREF_NAME = PACKAGE_NAME + ".Audio589181.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance while the process lives; expand and save
     * both work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcasts;
 
    public Audio589181_PlaylistManager() {
        super("Audio589181_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio589181_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist from the given file, storing the current loader.
     * Returns null if the file is stale, missing or could not be read.
     * @param filename playlist filename
     * @param maxAge maximum age in milliseconds, or 0 for any age
     * @return playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
    	// Stored in the field before loading so a cancel or onDestroy on the main thread can mark
    	// this loader cancelled while load runs.
    	loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The start time is taken before load, so age is measured from the request: start
                // 5,000,000 and timestamp 3,200,000 give age 1,800,000, which passes a maxAge of
                // 3,600,000.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here, so it stays LOADING and null
                // is returned.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = start - loader.timestamp;
                    // A negative age, a timestamp later than the start, counts as stale unless
                    // maxAge is 0 or less.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass of it; a missing file is
                // reported as NOT_FOUND instead of a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
       return playlist;
    }

    /**
     * Returns the Playlist Manager's status stored in the shared preferences.
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREF_STATUS)) {
                // A stored string that is not a constant name makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix of the service's actions and broadcasts.
     * @return action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set public playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
        // error broadcast.
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Broadcast playlist saved
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcasts.sendBroadcast(broadcast);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set current status.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows is sent.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, e.g. CANCELLED_LOADING or ERROR_SAVING, so receivers can
        // tell the failures apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcasts.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
    public void onCreate() {
		super.onCreate();
        // Must be set before any intent is handled, since every result is sent through it.
        broadcasts = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // A loader that is saving is not marked cancelled, so the file write can run to its end.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); 
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
	        // A result is dropped if a cancel arrived or the loader or builder was cancelled; the
	        // caller then gets CANCELLED_LOADING as an error.
	        if(!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
		        if(playlist != null) {
		            // Broadcast playlist loaded
		            if(playlist != null) {
			            Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = playlist;
			            broadcast.putExtra(EXTRA_FILENAME, filename);
			            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcasts.sendBroadcast(broadcast);
		            }
		        } else {
		            // Sent with the status loadPlaylist left, e.g. STALE, NOT_FOUND,
		            // ERROR_LOADING, or LOADING after a failed load.
		            Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_STATUS, status.name());
		            broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcasts.sendBroadcast(broadcast);
		        }
	        }
	        else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
	        }
		} 
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already placed by a load or setCurrentPlaylist.
			Playlist playlist = Audio589181_PlaylistManager.currentPlaylist;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// A missing id reads as 0, which getStringArray rejects with
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still yields true here, since "" does not equal null; savePlaylist
			// then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = ! "".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if(cancelled) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlist.id);
	            playlist = null;
	            return;
			}
			else if(playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
	            	// The builder keeps the loaded playlist's id, title and metadata while its
	            	// tracks come only from the resource arrays.
	            	builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	            	if(builder != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    builder.description = playlist.description;
	                    builder.imageUrl = playlist.imageUrl;
	                    builder.author = playlist.author;
	                    builder.link = playlist.link;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
	            	}
	            	else {
	            		playlist = null;
	            	}
				}
				else {
            		playlist = null;					
				}
			}
			// Uses playlistId saved earlier because playlist may have been replaced or nulled by
			// now.
			if(builder != null && builder.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
			}
            if(playlist != null) {
            	// Order matters: status becomes EXPANDED, AudioService is told, currentPlaylist is
            	// replaced and broadcast, then the optional save moves status on to SAVING and
            	// SAVED or ERROR_SAVING.
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(playlist);

				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcasts.sendBroadcast(broadcast);
				}
            	
            	// Save the expanded playlist
				if(saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
            }
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
		} 
		else if(ACTION_SAVE.equals(action)) {
			// Set here and again inside savePlaylist; a null or empty filename still ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a loader or builder busy with an earlier intent.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still handed to the worker queue; a cancel intent reaches onHandleIntent,
        // where no branch acts on it.
        return super.onStartCommand(intent, flags, startId);
	}
    
}
