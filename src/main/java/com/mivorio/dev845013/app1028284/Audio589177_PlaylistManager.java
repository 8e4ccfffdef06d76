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
 * Executes asynchronous tasks in a service on a separate thread:
 * 
 * <ul>
 * <li>Loading, expanding, and saving a playlist.</li>
 * <li>Canceling these tasks after they have been initiated.</li>
 * <li>Broadcasting receipt of load/not-loaded events.</li>
 * </ul>
 */
public class Audio589177_PlaylistManager extends IntentService {

	/** Broadcasts playlist and error status messages to the UI. */
	private LocalBroadcastManager broadcaster;

	private static final String EXTRA_PREFIX = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev845013.app1028284.Audio589177.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev845013.app1028284.Audio589177.PlaylistManager.broadcast.";
	private static final String PREFS_FILENAME = "com.mivorio.dev845013.app1028284.Audio589177.PlaylistManager";

	/**
	 * After loading has finished, contains the current playlist. This
	 * variable should be set and retrieved through the static
	 * setCurrentPlaylist and getCurrentPlaylist methods.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The PlaylistManager class uses this Loader to load a playlist on a
	 * background service thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/** Builder used to expand the current playlist. */
    private volatile Playlist.PlaylistBuilder expander;
    
	/**
	 * Set to true if a cancel request has been received. If true, cancel
	 * whichever asynchronous task is currently running and send a
	 * cancelled-status broadcast to the UI.
	 */
	private volatile boolean cancelled;

	/**
	 * Current state of the playlist manager. It is also persisted to 
	 * shared preferences. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the creation of an Intent used to initiate the asynchronous loading of 
	 * a playlist.
	 * @param context Context for the call
	 * @param filename Name of file to load 
	 * @return A properly-constructed intent. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio589177_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);	// zero disables the age check
		return intent;
	}
	
	/**
	 * Loads a playlist. The playlist will not be loaded if it is older than maxAgeMillis, 
	 * unless maxAgeMillis is zero or negative, in which case the playlist is always loaded.
	 * Sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING as appropriate.
	 * @param filename File to load.
	 * @param maxAgeMillis Maximum age of playlist to load before trying to refresh.
	 * @return A new Playlist loaded  if possible. Otherwise null. This can happen if the file 
	 * does not exist, can't be loaded, or if the playlist is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Holds the time before loading; after the load the file's timestamp is subtracted
				// from it. For example, 1,000,000 minus a timestamp of 400,000 gives an age of
				// 600,000 ms.
				long ageMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Return now if loading was cancelled or did not complete.
				if (loader.isCancelled() || loader.isFailed()) {
					// Returns null without changing the status, so the caller's LOADING status is
					// what a not-loaded broadcast reports.
					return playlist;
				}
				
				ageMillis = ageMillis - loader.timestamp;
									
				// A negative age means the timestamp is later than the load start, and it counts
				// as stale. This check only runs when maxAgeMillis is positive.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Status becomes FRESH before AudioService is told, so a status read from that
				// callback sees the finished load.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Manages playlist loading and expansion through asynchronous Intents.
	 */
	public Audio589177_PlaylistManager() {
		super("Audio589177_PlaylistManager");
	}

	/**
	 * Returns a generic prefix string that will be prepended to service
	 * actions, extras, and so on. This ensures that they will not clash
	 * with constants defined elsewhere. 
	 * @return A prefix.
	 */
	static public String getActionPrefix() {
		return "com.mivorio.dev845013.app1028284.Audio589177.PlaylistManager.";
	}

	/**
	 * Read the current playlist status from the object's local persistent storage.
	 * @param context Context with access to shared preferences.
	 * @return The current playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Status lives in shared preferences so static callers can read it without a reference to
		// the running service.
		final SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
        }

        return status;		
	}
	
	/**
	 * Returns true if the playlist is being loaded or expanded. 
	 * @param context Context for reading settings. 
	 * @return True if the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being saved or expanded. 
	 * @param context Context for reading settings. 
	 * @return True if the playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being expanded. 
	 * @param context Context for reading settings. 
	 * @return True if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the current playlist. 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// This field is static, so it is shared by all instances and outlives each run of the
		// service while the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist if loading or expanding has finished. 
	 * @return The current playlist, or null if it has not been loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Saves the given playlist to file. Sends events to broadcaster as required. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, goes to the error branch without creating
		// a loader.
		final boolean success = playlist != null && filename != null && !"".equals(filename);
		if (success) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving now targets this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader  == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Playlist was successfully saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				// There was an error saving the playlist
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves the current playlist status to shared preferences.  
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the STATUS extra.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	final SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		// commit() writes synchronously, so readStatus sees the new value once this
        		// returns.
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Broadcast an error to the client objects.  
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field's current value, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service finishes, cancel any loading or expansion actions. 
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// If the loader is still loading or parsing, cancel it.
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	    // Declare these here so they are in scope in all expressions
		Playlist playlist = null;

	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if ((ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without the extra the limit is 86,400,000 ms (24 h). Intents from
				// createLoadIntent always set it to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, so a cancel during loading wins over a playlist
				// that did load. The cancelled flag is set from onStartCommand on another thread.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Playlist was loaded successfully. Send a loaded-status broadcast to the UI.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast, so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// There was an error loading the playlist
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
	        } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist using the passed-in resources. This only works  
				// if there is a current playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Playlist ID reported with the error broadcasts below.
				final String playlistId = sourcePlaylist.id;
				
				// All four IDs must be supplied. 0 is never a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The flag only suppresses saving for an empty filename. With a null filename the
				// save still runs and ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				
				// Expand a playlist, replacing the old one
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else if (sourcePlaylist != null) {
					// The Android Resources interface is used to retrieve the arrays  
					// specified by the resource IDs. Get the interface now.
					final Resources resources = getResources();
					if (resources != null) {
						// Expand the playlist. This takes the playlist's current state  
						// and loads it into a builder, along with the raw arrays from the  
						// resource manager. build() is then called, which creates a new  
						// playlist.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						
						if (expander != null) {
						
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
	
							expander.link = sourcePlaylist.link;
							
							// The four arrays are passed in the same order as the resource IDs
							// above.
							playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						} else {
							playlist = null;
						}
					}			
				}
				
				// Cancellation is checked before success, so a cancelled build is never published
				// or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Playlist was expanded successfully.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the current playlist before the broadcast, so receivers see the
						// expanded version.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Even with a filename to be saved, don't actually save the  
					// playlist unless the expansion was successful.
					if (saveAfterExpanding) {
						// Saving overwrites the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					// There was an error expanding the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	        } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
	        	// SAVE always writes the static current playlist; the intent carries only the
	        	// filename.
	        	setStatus(PlaylistStatus.SAVING);
	        	// Always save the current playlist, in case it was expanded or changed.
	        	final Playlist currentPlaylist = getCurrentPlaylist();
	    		final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	    		savePlaylist(currentPlaylist, filename);
	        } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
	        	// Cancel will be done in onStartCommand, so don't do anything here
	        }
	    }
	}
	
    /**
     * This runs on the main thread while onHandleIntent runs on the worker thread, which is why
     * loader, expander, cancelled and status are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The cancel action is handled here rather than in onHandleIntent so  
    	// that it takes effect while another intent is still being handled. 
    	if (intent != null) {
	        final String action = intent.getAction();
	        
	        if ((ACTION_PREFIX + "CANCEL").equals(action)) {
	        	cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
	    		// Stopping the service leads to onDestroy, which cancels any running loader or
	    		// expander too.
	    		stopSelf();
	        }
    	}

    	// Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
}
