/*
 * Runs playlist work on the IntentService worker thread: a load request reads a playlist file and
 * keeps it only if it is young enough, an expand request rebuilds the current playlist with tracks
 * from string-array resources, and a save request writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving queries can read progress from any context. Results
 * go out as local broadcasts that carry filename, playlist id or status extras. Cancel intents are
 * caught in onStartCommand, which flags the running loader or builder and asks the service to
 * stop.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589185_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.CANCEL";
	/**
	 * Local broadcast actions sent by this service, each with CATEGORY_DEFAULT; every kind of
	 * failure shares BROADCAST_ERROR, and receivers tell them apart by the EXTRA_STATUS name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Preferences file and key that hold the last PlaylistStatus name; readStatus parses it back
	 * with valueOf, which throws IllegalArgumentException if a stored name no longer matches an
	 * enum constant.
	 */
	private static final String SHARED_PREFERENCES = "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Returns the common leading part of the action and broadcast names above, but not of the
	 * extra keys, which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a single service instance and other classes reach it through
	 * getCurrentPlaylist; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag the loader or
	 * builder while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Set by a cancel intent and not reset here; while it stays true, load and expand requests
	 * handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    /**
     * Max age 0 means no age limit in loadPlaylist, so any file that reads without error is
     * accepted; without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio589185_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    } 

	
	public Audio589185_PlaylistManager() {
		super("Audio589185_PlaylistManager");
	}
	
	/**
	 * Works with any ContextWrapper, not only a running service; returns UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			 status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}
	
	/**
	 * Updates the in-memory status that broadcasts read and stores it with a synchronous commit,
	 * so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns the parsed playlist only when the loader ends neither cancelled nor failed and the
	 * file is young enough; otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left as LOADING when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(Audio589185_PlaylistManager.this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// The age check applies only for a positive limit, and a timestamp in the
					// future (negative age) also counts as stale; for example, a limit of
					// 86,400,000 ms and a file written 90,000,000 ms ago gives STALE and a null
					// result.
					if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(Audio589185_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);						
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
	 * Writes the playlist and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or
	 * empty filename or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(Audio589185_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so an expand reads as busy
	 * under both checks.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading= false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding= false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving= false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// Every broadcast path uses this manager, so it relies on onCreate having run first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, which leaves
		// a save to finish; a pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		} 
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status becomes LOADING before the filename is checked, and the max age falls back to
			// one day (86,400,000 ms) when the intent lacks the extra.
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation overrides the load result: the service-wide flag, the loader's
					// own state or a cancelled builder left over from an earlier expand each turn
					// the outcome into CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING,
							// which tells receivers why no playlist came back.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Rebuilds the current playlist from four string-array resources named by id
				// extras, copying its id, title, description, author, image URL and link into the
				// builder.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String saveFilename = null;
				boolean save = false;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the save flag is still read and
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(saveFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources(); 
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								// The four arrays are handed to addTracks side by side; an id of
								// 0, the default when an extra is missing, names no resource, so
								// getStringArray throws Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistBuilder.description = playlist.description;
								playlistBuilder.author = playlist.author;
			                    playlistBuilder.imageUrl = playlist.imageUrl;
			                    playlistBuilder.link = playlist.link;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
			                            trackTypes).build();
							}
						}
					}

					// A builder cancelled from onStartCommand or onDestroy overrides any playlist
					// it already built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// On success the order is: status EXPANDED, AudioService told,
						// currentPlaylist replaced, PLAYLIST_EXPANDED broadcast, then the optional
						// save, which moves status to SAVING and then to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} 
						if (save) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever currentPlaylist holds; if nothing was loaded or expanded in this
				// process, savePlaylist receives null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
		    	final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	// Cancel requests are handled here, before they are queued behind the running work.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These changes reach the worker thread through volatile fields; the cancel intent
				// still goes to super, so it is queued, and onHandleIntent ignores it.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				} 			
				stopSelf();
			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	

}
