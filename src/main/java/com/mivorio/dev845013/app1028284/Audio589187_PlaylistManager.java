/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a file into
 * the shared static current playlist, an EXPAND rebuilds that playlist with tracks from four
 * string-array resources, and a SAVE writes it back; an EXPAND can also end in a save. Each step
 * stores a PlaylistStatus in private shared preferences, so static helpers can query progress
 * without a service instance. CANCEL intents are caught in onStartCommand on the main thread,
 * which flags the running loader or builder; the worker checks those flags after each step.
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

public class Audio589187_PlaylistManager extends IntentService {

	// Static fields
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Key in the PREFERENCES_NAME file under which setStatus stores the status enum's name and
     * readStatus reads it back.
     */
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String PREFERENCES_NAME = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager";
    /**
     * Every ACTION_ and broadcast string below begins with this prefix, which getActionPrefix
     * exposes; the EXTRA_ keys use a shorter prefix without the Audio589187 segment.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev845013.app1028284.Audio589187.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Playlist currently being managed
	private static Playlist currentPlaylist;

    // Fields
	private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last status written by setStatus. broadcastError and the NOT_LOADED broadcast
     * copy its name into EXTRA_STATUS, and onDestroy reads it so a save in progress is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Flag to signal cancellation
	private volatile boolean cancelled;
	
	// Current requests
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the loader or builder the worker is using. They are not cleared after a request
	 * ends, so the LOAD cancellation check still sees the last builder.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio589187_PlaylistManager() {
		super("Audio589187_PlaylistManager");
	}

	// Intent to load a playlist in the background, passing the filename and max age
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio589187_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is. The 24-hour default
		// (86,400,000 ms) applies only to a LOAD intent that lacks this extra.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	// Load a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the file's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(Audio589187_PlaylistManager.this, filename);
				
				// Return null if cancelled or failed
				if (playlistFile.isCancelled() || playlistFile.isFailed()) return null;

				// See if it is within the maximum age allowed (zero or less = don't care)
				long ageMilliSecs = nowMillisecs - playlistFile.timestamp;
				// The file counts as stale when a positive limit is exceeded or its timestamp lies
				// in the future. For example, a limit of 86,400,000 and a file stamped 90,000,000
				// ms ago give an age above the limit, so STALE is set and null returned.
				// onHandleIntent then reports this as PLAYLIST_NOT_LOADED with status STALE.
				if ((maxAgeMillisecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.getPlaylist(Audio589187_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from a read error, so receivers of
				// PLAYLIST_NOT_LOADED can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Get the latest status
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p
                = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no saved status, or no preferences object, UNKNOWN is returned. The stored string
        // has to be a PlaylistStatus constant name for valueOf to accept it.
        if ((p != null) && p.contains(STATUS_PREFERENCE))
            status = PlaylistStatus.valueOf(p.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        return status;
	}

    // Return the action prefix - indicating the manager
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	// Save the playlist to the filename given
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING plus an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            Intent intent;
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audio589187_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps the success path away from the error status and
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    // After an IOException, control drops out to the ERROR_SAVING path.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written to shared preferences so the static readStatus, isLoading and similar
     * methods can read it without an instance. commit() writes synchronously on this worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p
                = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(STATUS_PREFERENCE, status.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so callers treat an
        // expansion as busy in both senses.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	// Called on creating the IntentService object
	@Override
	public void onCreate() {
		super.onCreate();
        // Created here because every broadcast in onHandleIntent uses it, and onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(Audio589187_PlaylistManager.this);
	}

	// Called on destroying this IntentService object
	@Override
	public void onDestroy() {
		
		// Cancel operations when destroyed (file operations are left alone while saving)
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the builder is cancelled whenever it is pending or running, with no
		// exception for saving.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	// Process Intent commands - intents executed asynchronously
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so status readers see the
				// request as started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = 
						loadPlaylist(filename, maxAgeMillisecs);
		
					// Handle cancellations
					if (cancelled 
						|| ((playlistFile != null) && (playlistFile.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
						// Cancellation takes priority over any result. A playlist that did load is
						// dropped here, although loadPlaylist has already passed it to
						// AudioService. Nothing in this class clears the cancelled flag, so it
						// stays set for this instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
			            // Reached when loadPlaylist returned null; EXTRA_STATUS carries whichever
			            // status was last stored, such as STALE, NOT_FOUND or ERROR_LOADING.
			            broadcastIntent = new Intent();
			            broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) { 
				        broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared current
						// playlist, which EXPAND and SAVE later read.
						currentPlaylist = playlist;
			            if (currentPlaylist != null) {
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			            }
			            broadcastManager.sendBroadcast(broadcastIntent);
			            return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one playlist, even if
                // setCurrentPlaylist changes the static field meanwhile.
                final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing; the four arrays
					// are passed together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string.
					boolean saveAfterExpand = 
							(!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Handle cancelation, simple
					if (cancelled) {
						// Checked once, before any resources are read; a cancel during building is
						// caught by the builder check further down.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the id and title, and the lines below copy the
							// other metadata shown, so the resource arrays supply the tracks.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								newPlaylist = 
										expander
										.addTracks(files,titles,descriptions,trackTypes)
										.build();
							}
						}
					}
					
					// Handle cancellations during expansion
					if ((expander != null) && (expander.isCancelled())) {
						// A cancel that reached the builder overrides the result, even if build
						// returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the expanded playlist; currentPlaylist is replaced
                        // only after this call.
                        AudioService.onPlaylistExpanded(newPlaylist);
						currentPlaylist = newPlaylist;
						if (newPlaylist != null) {
					        // Sent before any save, so receivers get PLAYLIST_EXPANDED ahead of
					        // PLAYLIST_SAVED or a save error.
					        broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save it if requested
						if (saveAfterExpand) savePlaylist(newPlaylist, filename);
					} else {
						// Reached when no Resources were available or build produced nothing.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last successful LOAD or EXPAND, or
                // setCurrentPlaylist, left in the static field. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand
			}
		}
	}

	// Intercept cancel intents as they arrive
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents for one worker thread, so a CANCEL handled there would
			// wait behind the current job. Handling it here on the main thread flags the running
			// loader and builder at once through the volatile fields.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed on, so a CANCEL is also queued and later reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
