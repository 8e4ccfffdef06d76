/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status name persisted in private
 * SharedPreferences. The static currentPlaylist links the steps: a successful load or expand
 * stores its result there, and EXPAND and SAVE read it, so those actions need an earlier load or
 * setCurrentPlaylist call. Cancellation arrives on the main thread through onStartCommand, which
 * sets volatile flags that the worker checks after each step. Other components can poll readStatus
 * and the is* helpers instead of listening for broadcasts.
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
 * PlaylistManager is responsible for the loading, expansion and
 * saving of app Playlists in the background.
 */
public class Audio589179_PlaylistManager extends IntentService {

	/**
	 * Actions handled in onHandleIntent; CANCEL does its work in onStartCommand, before the intent
	 * is queued.
	 */
	private static final String ACTION_LOAD =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent through broadcastManager; ERROR and PLAYLIST_NOT_LOADED carry
	 * the current status name in EXTRA_STATUS.
	 */
	static final String BROADCAST_ERROR =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PLAYLIST_ID =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS";
	/**
	 * Zero or negative means no age limit in loadPlaylist. createLoadIntent always passes 0, while
	 * an intent without this extra gets 86400000 ms, one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	"com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the persisted status; getActionPrefix also
	 * builds on it.
	 */
	private static final String PREFS =
	"com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. Each load or save replaces loader, and each expand replaces builder.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by onStartCommand and never cleared here, so later intents handled by the same
	 * service instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio589179_PlaylistManager() {
		super("Audio589179_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
		Audio589179_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the age check
	 * passes. Every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			Playlist playlist = null;
			try {
				// The time is taken before the read, so a slow load does not add to the computed
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long age = currentTime - loader.timestamp;
						// Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
						// 172800000, which is over the limit, so the result is STALE. A timestamp
						// in the future gives a negative age, which is also STALE unless the limit
						// is zero or less.
						if (maxAgeMillis <= 0 ||
						(age >= 0 && age <= maxAgeMillis)) {
							// The playlist is recent enough - read it
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// The playlist is older than allowed: mark it
							// stale and return null.
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException catch, since FileNotFoundException
				// is a subclass; a missing file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// This is null unless the file was read. A cancelled load, or one where isFailed() is
			// true, leaves the status the caller set.
			return playlist;
		}
		return null;
	}

	/**
	 * Gets the last persisted processing status of the PlaylistManager.
	 * Because the PlaylistManager runs asynchronously this may not
	 * always give an accurate result.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFS + ".";
	}

	/**
	 * Sets the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio589179_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and ends in
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				// After a failed write, control falls through to the error path below.
				ioe.printStackTrace();
			}
		}
		// Reached for bad arguments or a failed write. The filename may be null, in which case
		// broadcastError leaves it out.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists the current state of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, and broadcastError reads it, so setStatus
		// must precede every broadcastError call.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				ed.commit();
			}
		}
	}

	/**
	 * Broadcasts the current error status locally.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the persisted status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An EXPANDING status makes isLoading, isSaving and isExpanding all true.
		return (status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it relies on the framework calling onCreate before
		// any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so a service stop does not interrupt a write in
		// progress.
		if (status != PlaylistStatus.SAVING && null != loader &&
		(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != builder && (builder.isPending() == true ||
		builder.isRunning() == true)) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = "";

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so callers polling readStatus see LOADING at
				// once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checks every cancel source. This includes a builder left from an earlier
					// expand in this instance and the sticky cancelled flag.
					if (cancelled || (null != loader && loader.isCancelled()) ||
					(null != builder && builder.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {

					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;

					}
					// At this point status is STALE, NOT_FOUND or ERROR_LOADING. It is still
					// LOADING when the loader reported failure without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;
					// Callers must supply all four IDs: getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty.
					boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;

					// A cancel that arrived before building starts is reported without touching
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current playlist's ID, title and
							// metadata, and takes its tracks from the four resource arrays.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (null != builder) {
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.link = playlist.link;
								newPlaylist = builder.addTracks(playlistFiles,
								playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// Catches a builder.cancel() from onStartCommand that ran while the build was
					// in progress.
					if (null != builder && builder.isCancelled()) {
						// Cancellation request was handled by the build step
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first, then receivers. A following save
						// replaces EXPANDED with SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(newPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// The cancel work already happened in onStartCommand, so the queued intent only
				// needs consuming here.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != builder) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
