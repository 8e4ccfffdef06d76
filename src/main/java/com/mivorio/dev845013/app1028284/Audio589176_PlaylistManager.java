/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports progress as a status saved in shared preferences and reports results as local
 * broadcasts. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist with an age
 * check, EXPAND builds a new playlist from string-array resources on top of currentPlaylist and
 * can then save it, and SAVE writes currentPlaylist. CANCEL is acted on in onStartCommand, which
 * sets flags that the worker checks. Static helpers read the saved status, so other components can
 * ask about progress without a reference to the service.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev845013.app1028284.Playlist.PlaylistBuilder;
import com.mivorio.dev845013.app1028284.Playlist.PlaylistLoader;
import com.mivorio.dev845013.app1028284.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589176_PlaylistManager extends IntentService {
	/**
	 * Used both as the shared-preferences file name and as the base for getActionPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager";

	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read by the worker; nothing in this class
	 * clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so a cancel on the main thread reaches the loader or builder the worker is using at
	 * that moment.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio589176_PlaylistManager() {
		super("Audio589176_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age, unlike the 24-hour default
	 * onHandleIntent uses when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
		                           Audio589176_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and it passes the
	 * age check; otherwise returns null and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is captured before load runs, so load time is not counted in the age.
				long now = System.currentTimeMillis(); 
				loader.load(this, path);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with maxAge 86,400,000 and a timestamp 1,000 ms before now, age
					// is 1,000 and the playlist is fresh; a timestamp later than now gives a
					// negative age, which counts as stale unless maxAge is 0 or less.
					long age = now - loader.timestamp;
					
					if ((maxAgeMillisecs <= 0) ||
						((age >= 0) && (age <= maxAgeMillisecs))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(p);
					}
					else {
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
	    
		return p;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored; a stored string that names no constant
	 * would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty path skips the write and ends in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		boolean ok = true;
		if ((playlist == null) || (path == null) || "".equals(path)) {
			ok = false;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		    loader = new PlaylistLoader(playlist);
	
		    if (loader != null) {
		    	try {
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, path);

					broadcastManager.sendBroadcast(intent);
				} 
		    	catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
		    }
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
	        }
		}
	}

	/**
	 * The current status name goes with every error, so receivers can tell which step failed.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			intent.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
		       (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
		       (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast depends on this; the framework calls onCreate before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save's loader is left running so the file is not left half written.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				Playlist playlist = null;

				if ((path != null) && !"".equals(path)) {
					playlist = loadPlaylist(path, maxAge);

					// Any cancellation, whether from the flag, the loader or the builder, turns
					// the outcome into CANCELLED_LOADING instead of a result.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// The NOT_LOADED broadcast carries the status, such as STALE or NOT_FOUND,
						// or LOADING when the loader failed without an exception.
						if (playlist == null) {
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, path);

							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist get the
							// new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, path);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String path = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this test; savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = !"".equals(path) && 
										 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;

					// Checking the flag here avoids building at all when a cancel came in earlier.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	                else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistBuilder(playlist.id, playlist.title);

							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// The builder starts from the current playlist's id, title and
								// metadata, then adds tracks from the four resource arrays.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
		                } 
	                }
					
					// Checked after build, since a cancel can arrive while tracks are being added.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
	                else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expanded);
						
						Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast; saving
						// happens afterward, so EXPANDED is always sent before SAVED.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(broadcast);

						if (shouldSave) {
							savePlaylist(expanded, path);
						}
	                }
	                else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	                }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then either SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String path = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, path);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Allows us to process the CANCEL action
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches work already running on the worker; the CANCEL intent is still queued, and
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			final PlaylistLoader currentLoader = loader; 
			if (currentLoader != null) {
				currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			final PlaylistBuilder currentExpander = expander; 
			if (currentExpander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Actions understood by onHandleIntent and onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent with the default category.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.ERROR";
    
	/**
	 * The extra keys are private, so code outside this class can set them only through
	 * createLoadIntent.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID";
	
}
