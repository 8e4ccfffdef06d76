/*
 * Shows a playlist of audio tracks in a RecyclerView above a player bar, and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents that carry a track
 * index. Playback state comes back through local broadcasts. AudioServiceReceiver moves the seek
 * bar, time labels, title and play or pause buttons. PlaylistManagerReceiver adopts each playlist
 * that Audio589183_PlaylistManager loads or expands and hands it to the service, with the shuffle
 * and repeat choices from a named SharedPreferences file applied to it. onStart binds the service
 * and registers the receivers and onStop undoes both, so the screen only follows playback while it
 * is visible.
 */
package com.mivorio.dev845013.app1028284;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item click and context
 * menu listener for the PlaylistAdapter. Taps on a row and taps on the bar therefore end up in the
 * same playTrack and onClick code and share one set of fields.
 */
public class Audio589183 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean			logEnabled		    = true;
	/**
	 * Static, so every instance of the activity shares it; isParentReachable is the only place
	 * that asks it anything.
	 */
	private static MivorioActivity.ThemeChecker		activityHelper	    = new MivorioActivity.ThemeChecker();

	/**
	 * Ids for the managed dialogs. showDialog creates each dialog once through onCreateDialog and
	 * runs onPrepareDialog on every show. DIALOG_TRACK_INFO displays the collected details, and
	 * DIALOG_GET_INFO is the progress dialog whose prepare step starts the lookup.
	 */
	private static final int		DIALOG_TRACK_INFO	= 2;
	private static final int		DIALOG_GET_INFO		= 3;

	@Override
	protected void setContentView() {
		// Hands the base class the layout to inflate; onCreate later looks up the music_controls
		// stub and the recycler in it.
		setContentView(R.layout.audio_main);
	}

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * updates views while the activity is started. Each action maps to one branch; TRACK_CHANGED
     * is accepted by the filter but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the service is playing some other playlist, its states and positions do not
            // describe the rows shown here. Returning early leaves the controls as updatePlayerUi
            // last set them, which is the disabled no-track look.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);

                // The extra has to be the name of a PlaybackState constant. Enum.valueOf throws
                // for an unknown name and for a missing, null extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // On pause the play button returns and the current time label starts blinking,
                    // so the frozen position stands out.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so a stop that arrives before updatePlayerUi has
                        // run again looks the bar up before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        // The title is blanked only when it is not already the no_track text, so a
                        // stop never replaces that placeholder with an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi re-reads duration and position from the service and
                        // schedules progressUpdater. After that the pause button is shown and any
                        // blinking from a paused state is ended.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    }
                    // While the next track prepares, the title already shows its text and the
                    // position reads 0:00. The pause button stays visible so the bar does not
                    // flash back to play.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // After every state change all rows are rebound, so anything the adapter draws
                // from the playback state follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same integer sets the seek bar and, through TimeFormat, the current time
                    // label. The bar's maximum came from getDuration in updatePlayerUi, so both
                    // values are in the service's units.
                    int  i = intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormat.format(i));
                }
            } else if ("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. If the service is stopped and a real
                // title is on screen, the text is replaced by an empty string instead, matching
                // the Stopped branch, so a late text broadcast cannot bring back a title after a
                // stop.
                if (name == null || name.length() == 0) {
                    name = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                   !statusText.equals(getString(R.string.no_track))) {
                    name = "";
                }
                setTrackTitle(name);
            } else if ("com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev845013.app1028284.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place. A broadcast without a message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of requests sent to Audio589183_PlaylistManager. The playlist itself
     * does not travel in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list that was shown until now. It is true when the service has no
                // playlist at all, or holds an earlier copy of this playlist.
                boolean playerActive = (audioService != null) &&
                                       ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved choices override whatever modes the loaded file carried, so the user's
                // latest shuffle and repeat settings always win.
                Playlist.RepeatMode r = getSavedRepeatMode();
                Playlist.ShuffleMode s = getSavedShuffleMode();

                Playlist p = Audio589183_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;

                    // syncServicePlaylist may move the new list's current index to the track the
                    // service is playing, before the adapter gets the list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list, now carrying the saved modes, is handed back to the manager
                    // to be written out.
                    savePlaylist();

                    // Attaches the list even if syncServicePlaylist returned early. startPosition is
                    // reset so a position from the old list doesn't apply to this one.
                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // When the service was already paused on this playlist, the blinking time
                    // label is restored, as onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, either because no file exists or because it is older
                // than the requested maximum age, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for PLAYLIST_LOADED, but there is no savePlaylist call
                // here, since expandPlaylist already asked the manager to save after expanding.
                boolean playerActive = (audioService != null) &&
                                       ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode r = getSavedRepeatMode();
                Playlist.ShuffleMode s = getSavedShuffleMode();

                Playlist p = Audio589183_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner never outlives an
                // expand request.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // the UI, by ending the spinner that expandPlaylist started. Save and load errors
                // leave the screen as it is.
                String s = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The last swatch colour from onToolbarSwatchReady, also used as the background of the player
     * bar.
     */
    private int             toolbarColor;

    /**
     * The text most recently passed to setTrackTitle. It is kept even when no title view exists
     * yet and is saved in the instance state. Comparing it with no_track tells updatePlayerUi
     * whether the title may be replaced.
     */
    private String      statusText;
	/**
	 * View lookups are cached in these fields. onStop sets the title view and seek bar to null, so
	 * the next use looks them up again in the current layout.
	 */
	private TextView		trackTitleView;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
    private PlaylistManagerReceiver  playlistManagerReceiver;
	private SeekBar					seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set in onCreate. onStart and onStop use it to register and unregister the three receivers.
	 */
	private LocalBroadcastManager    localBroadcastManager;

    /**
     * Background pass that brings the cache service's entries for this playlist back in line with
     * the files on disk and the player's state. It returns a Boolean that says whether anything
     * changed, and onPostExecute redraws the list when it did. The activity field has to be set
     * before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio589183        activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // The pass needs both a playlist and a cache service; in every other case it returns
            // false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both cache policies are read once, so a whole pass works with one consistent
                // view of them.
                boolean policyEnabled = CachePolicy.isCachingEnabled();
                boolean queuingEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The item compared in the loop is the service's current item only when the
                    // service plays this playlist. Otherwise each track is compared against
                    // AudioItem.empty().
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playing = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every track, because onStop cancels the task.
                    // Changes already made to the cache service stay made.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String url = ai.uri;
                        boolean isItemPlaying = ai.isSameTrack(playing);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            // An entry marked as cached is unmarked when caching is turned off or
                            // its file is gone.
                            if (ci.downloaded) {
                                // the status is "flagged". if the flag is no longer valid,
                                // change the status
                                boolean validFlagID = (policyEnabled && activity.isFlagFileValid(ci.filePath));
                                if (!validFlagID) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // the status is "downloaded". if the file does not exist,
                                // change the status to "none" or "flagged" if we have a flag
                                // ID that is still valid.
                                boolean validFlagID = (policyEnabled && activity.isFlagFileValid(ci.filePath));
                                if (validFlagID) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = ci.state;
                            // With auto download on, entries left QUEUED are started, except for
                            // items that are not cacheable and for live streams.
                            if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                // the status is queued but it should be active
                                if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(ai.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // playing or streaming, but not the current track of this playlist
                                if (!playlistPlaying || !isItemPlaying) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry is forced to agree with the service: STREAMING
                        // or PLAYING while it plays, PAUSED while paused. Any other service state
                        // leaves the entry as it is.
                        if (playlistPlaying && isItemPlaying) {
                            // the status of the current file has to agree with the audio service state
                            if (activity.audioService.isPlaying()) {
                                // playing or streaming
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Playing and streaming
                    // states are left alone, since there is no player to compare them with.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String url = ai.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            boolean needsUpdate = false;
                            if (ci.downloaded) {
                                // the status is "flagged". if the flag is no longer valid,
                                // change the status
                                boolean validFlagID = (policyEnabled && activity.isFlagFileValid(ci.filePath));
                                if (!validFlagID) {
                                    needsUpdate = true;
                                    activity.audioCacheService.setItemCached(url, false);
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // the status is "downloaded". if the file does not exist,
                                // change the status to "none" or "flagged" if we have a flag
                                // ID that is still valid.
                                boolean validFlagID = (policyEnabled && activity.isFlagFileValid(ci.filePath));
                                if (validFlagID) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            if (needsUpdate) {
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cachingService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast holds for every result.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue() == true && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

	/**
	 * The running sync task, if any. onStop cancels it and clears the field.
	 */
	private CacheSyncTask	cacheSyncTask;

	/**
	 * The inflated body of DIALOG_TRACK_INFO. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View			trackInfoView;
	/**
	 * The dialog's texts are kept in fields rather than in the view, so onSaveInstanceState can
	 * store them and onCreate can bring back an open dialog after rotation.
	 */
	int						trackInfoScrollY;
	String					trackInfoTitle;
	String					trackInfoAlbum;
	String					trackInfoArtist;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;

	/**
	 * The item whose info is being fetched; non-null means a lookup is pending. It is saved as a
	 * Parcelable, and onCreate treats a restored value as a pending dialog.
	 */
	AudioItem								gettingTrackInfo;
	TrackInfoTask							trackInfoTask;
	/**
	 * isUrlChanged compares against this value. A live stream whose uri equals it gets empty info
	 * at once instead of a new fetch. It is volatile because it can be read off the main thread.
	 */
	volatile String							lastBadUri;
    /**
     * True when the track arrays have to be expanded by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean          playlistExpandable;
    /**
     * When true, the next bind or playlist refresh starts track 0; onCreate sets it to false.
     */
    private boolean          autoPlayFirst;
	/**
	 * Set when a configuration change retains the instance and cleared again by the next onPause.
	 */
	private	boolean						retainingInstance;
	protected RecyclerView		recycler;
	protected LinearLayoutManager	layoutManager;
	private MenuItem					refreshMenuItem;
	/**
	 * Remembers a refresh spinner that was requested while the menu item did not exist yet.
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean						refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for playlists that the
	 * manager expands.
	 */
	private boolean						needRefreshAction;
	boolean								showingTrackInfo;
	/**
	 * -1 until onCreate resolves the app name resource, which the share fallback text uses.
	 */
	int									appNameResId				    = -1;
	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and track index of a sound assignment waiting on
	 * a permission. -1 means nothing is pending. Both values survive the permission dialog and the
	 * system settings screen.
	 */
	private int							pendingPermissionType	    = -1;
	private int							pendingPermissionTrack	    = -1;
	private Playlist			        playlist;
    /**
     * Read from preferences on every onStart.
     */
    private PlayerType                  playerType                  = PlayerType.STREAM;
    private AudioCacheApi				cacheServiceHolder;
    private Toast						toast					    = null;
    /**
     * Tints for the control icons: tintOn for active controls and labels, tintOff for shuffle and
     * repeat when they are off. Both start as the same value until applyThemeColors runs.
     */
    private int							tintOn					    = 0xDFFFFFFF;
    private int							tintOff					    = 0xDFFFFFFF;
    /**
     * serviceBound becomes true when the connection arrives, serviceBinding as soon as bindService
     * is called. Either one prevents a second bind, and onStop unbinds when either is set.
     */
    private boolean						serviceBound			    = false;
    private boolean						serviceBinding              = false;
	/**
	 * Per-feature switches that decide which context menu entries exist and whether their handlers
	 * act.
	 */
	private	boolean						ringtoneAllowed			    = true;
	private	boolean						notificationAllowed		    = true;
	private	boolean						alarmAllowed			    = true;
	private	boolean						shareAllowed			    = true;
	private	boolean						shareMenuShown			    = true;
	private AudioService			    audioService;
    private AudioCacheService           audioCacheService;
    private boolean						cacheServiceBound;
	private ImageButton						playButton;
	private ImageButton						pauseButton;
	/**
	 * Toggled by the blinker on each tick to alternate the time label's visibility.
	 */
	private boolean							blinkState				    = false;
	/**
	 * Built on the thread that creates the activity, the main thread. Task callbacks post dialog
	 * work through it.
	 */
	private final Handler					handler					    = new Handler();
	private int								screenRotation			    = -1;
    /**
     * Track to start automatically, from the launching intent's AutoPlayTrack extra; -1 means
     * none. onServiceConnected or refreshPlaylistView uses it once and then resets it to -1.
     */
    private int                             autoPlayTrackIndex          = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getAnalyticsEventName() {
        // Yields "audio_event": "Audio" lowercased plus the suffix.
        return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ThemeChecker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589183_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities, taken from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Builds a share line: the title, then artist, album and year in parentheses, joined by commas
     * where present. For example title "Song", artist "A", no album and year "1999" gives "Song
     * (A, 1999)". Remote items get a space and their uri appended. An item without a title falls
     * back to its uri alone, with no parentheses.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String	text = "";
        if (ai != null) {
            String	title = ai.title;
            if (title != null && title.length() > 0) {
                String	artist = ai.artist;
                String	album = ai.album;
                String	year = ai.year;
                boolean	hasArtist = (artist != null && artist.length() > 0);
                boolean	hasAlbum = (album != null && album.length() > 0);
                boolean	hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // At this point the title is never empty, so the space before the uri is always
                // added.
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += ai.uri;
                }

                text = title;
            } else {
                String	url = ai.uri;
                if (url != null && url.length() > 0) {
                    text = ai.uri;
                }
            }
        }

        // Wrapped in the listening_to format; an empty text gives an empty result.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The type (1, 2 or 3) also serves as the permission request code, which lets
     * onRequestPermissionsResult map the answer back to a ringtone, notification or alarm. The
     * pending fields are written first, because the answer arrives later in a callback.
     */
    private void checkPermissionAndSetRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request waits for the user to confirm.
            // Confirming requests the permission with pendingPermissionType as the code; declining
            // or cancelling clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int whichButton) {
                                             switch (whichButton) {
                                                 // default shares the negative branch, so any button
                                                 // other than the positive one drops the pending
                                                 // request.
                                                 default:
                                                 case DialogInterface.BUTTON_NEGATIVE: {
                                                     pendingPermissionType = -1;
                                                     pendingPermissionTrack = -1;
                                                     break;
                                                 }
                                                 case DialogInterface.BUTTON_POSITIVE: {
                                                     ActivityCompat.requestPermissions(Audio589183.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                          pendingPermissionType);
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingPermissionType = -1;
                                             pendingPermissionTrack = -1;
                                         }
                                     }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // The permission is already held, so the sound is set at once and nothing stays
            // pending. A type outside 1 to 3 sets nothing but still clears the fields.
            switch (type) {
                case 1: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

	/**
	 * Asks the manager to load the saved JSON copy of this playlist no older than maxAge
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent i = new Intent("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.action.LOAD", null, this, Audio589183_PlaylistManager.class);
		i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589183_playlist.json");
		i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by whichButton. Back or an outside
        // touch reaches cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Inflates the controls before any button lookups, then either builds the playlist directly
	 * from resources or asks the manager for it. It also restores dialog, title and refresh state
	 * from a saved bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589183_activity_title);

        // inflate music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub. NO_ID lets the inflated root keep the id from its own
        // layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                // setting the layout resource didn't work; hide the layout
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton		prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton		next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton		shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton		repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

		// Other methods call recycler.getAdapter() without a null check, so the layout has to
		// provide this view.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved only once, since the field survives for the activity's lifetime.
		if (appNameResId == -1) {
			appNameResId = AppNameResolver.getAppNameResId(this);
		}

		boolean	trackInfoPending;
		// trackInfoPending is true when a dialog was open or a lookup was running. It later forces
		// an immediate reload of an expandable list.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title before the service connects. updatePlayerUi keeps it
                // unless it is the no_track text.
                setTrackTitle(statusText);
            }
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent	intent = getIntent();
		if (intent != null) {
			// The fromNotification extra is read but does not affect anything below.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

		// When the manager is not already busy, expandability is decided here. A non-expandable
		// list is built now from the arrays with the saved modes. An expandable one is requested
		// from the saved file.
		if (!Audio589183_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589183_track_types, R.array.Audio589183_track_files);
            if (!playlistExpandable) {
                // build an expanded playlist
                Playlist.PlaylistBuilder	builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio589183/playlist_1028284_845013_589183";
                Playlist.PlaylistBuilder	tracksBuilder = builder.addTracks(this, R.array.Audio589183_track_files, R.array.Audio589183_track_titles, R.array.Audio589183_track_descriptions, R.array.Audio589183_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            } else {
                // Expandable lists keep the refresh menu item. The cutoff is 24*60*60*1000 =
                // 86,400,000 ms, one day, in the normal case and 0 when track info must be
                // restored.
                needRefreshAction = true;
                long	cutoff;
                if (!(showingTrackInfo || trackInfoPending)) {
                    // auto-update
                    cutoff = 24*60*60*1000;  // older than 24 hours
                } else {
                    cutoff = 0;   // make sure it expands now
                }
                // get updated playlist
                loadPlaylistWithMaxAge(cutoff);
            }
        } else {
            // The manager is already loading, for example after a rotation. A fresh start
            // recomputes expandability, while a restored bundle already holds it. An expand still
            // running gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589183_track_types, R.array.Audio589183_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio589183_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display	d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			screenRotation = d.getRotation();
		}

        // Gives the controls the theme's tint until onToolbarSwatchReady supplies a swatch colour.
        applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load goes into the same layout that onCreate used.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * swatchColor -1 means the tint is the toolbar theme's primary colour. If that theme
     * is missing, tintOn keeps its previous value, 0xDFFFFFFF at first. tintOff is tintOn dimmed
     * by the same theme and marks shuffle and repeat when they are off.
     */
    private void applyThemeColors(int swatchColor) {
        // The theme path changes tintOn only when the toolbar theme resolves. Otherwise tintOn
        // keeps its previous value.
        if (swatchColor == -1) {
            int	toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintOn = swatchColor;
            }
        } else {
            tintOn = swatchColor;
        }

        // tintOff starts equal to tintOn and is dimmed only when a toolbar theme exists, so
        // without one the on and off states look the same.
        tintOff = tintOn;
        int	toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintOff = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintOn);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintOn);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintOn);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the off tint here. updateShuffleIcon and updateRepeatIcon re-tint
        // them from their mode when they are next called.
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }
        TextView time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(tintOn);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the bar background unchanged. The text colour then becomes the new
        // tintOn, or -1 selects the theme path in applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playerBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBackground != null) {
                playerBackground.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the type passed to requestPermissions, and pendingPermissionTrack
		// supplies the track. Other codes go to the base class.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Runs after every code, granted or not, so a refused request never stays pending.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
		}

    private boolean canWriteSettings() {
        // Before API level 23 (M) the write-settings permission is granted at install time, so
        // there is nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Sends the user to the system screen that grants write-settings to this package, with request
     * code 50. onActivityResult then checks again and continues with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     switch (whichButton) {
                                         default:
                                         case DialogInterface.BUTTON_NEGATIVE: {
                                             pendingPermissionType = -1;
                                             pendingPermissionTrack = -1;
                                             break;
                                         }
                                         case DialogInterface.BUTTON_POSITIVE: {
                                             Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.mivorio.dev845013.app1028284"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingPermissionType = -1;
                                     pendingPermissionTrack = -1;
                                 }
                             }
        );
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// resultCode is not looked at; the permission state itself is read again after the
				// settings screen closes.
				if (canWriteSettings()) {
                    // Both values have to be set. Track 0 counts, since only -1 marks an empty
                    // field.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only for a non-null url that differs from lastBadUri. A null url always gives false.
	 */
	private boolean isUrlChanged(String url) {
		return (url != null && !url.equals(lastBadUri));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change keeps the instance alive; the next onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode
     * name under REPEAT_MODE in getPreferences2. getSavedRepeatMode, and with it every later
     * playlist load, returns that mode. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save in shared preferences
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffling reorders the local list at once. Turning shuffle off only changes the mode; it
     * does not restore the earlier order here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when playlist is null or
                // hasSameOrder(playlist) is false. If the service holds the same object as
                // playlist, that list was just shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save in shared preferences
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the same file as REPEAT_MODE, where
                // getSavedShuffleMode reads it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks come from the saved preferences, not from the current playlist object.
        MenuItem	item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode	shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem	it = sub.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (it != null) {
                    it.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode    repeatMode = getSavedRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem	it = sub.findItem(id);
                if (it != null) {
                    it.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the toolbar with its icon or removed from the menu
        // altogether.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only for playlists the manager expands. Its reference is stored
		// so that start and stop animation calls can swap its action view, and a spinner that was
		// requested before the menu existed starts now.
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Seeds the manager, through the static setCurrentPlaylist, with an empty list that carries
     * the id and the saved modes, before startService. The array resource ids tell the manager
     * what to expand, and SAVE_AFTER_EXPANDING has it write the result to the JSON file. The
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589183_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio589183/playlist_1028284_845013_589183";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio589183_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589183_track_files);
        i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589183_track_titles);
        i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589183_track_descriptions);
        i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589183_track_types);
        i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589183_playlist.json");
		i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshAnimation();
	}

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the row saved by savePlaylistState and decides whether an automatic start is due.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589183));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from the activity's own preferences file, not from getPreferences2.
            // The default is row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !same). A
                // stopped service always starts the track; a paused one starts it only when it is
                // paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed whatever happened above, so a launch extra starts playback
                // at most once.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0. The player state and current index are written to the same file as listIndex.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position on every pause, so refreshPlaylistView can scroll back to it.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable list is written out unless the manager is already saving, which avoids two
        // overlapping writes of the same file.
        if (playlistExpandable && !Audio589183_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding happens even when the bind is still pending, since bindService has already
            // registered the connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that the next start looks both views up again instead of using references
        // from an earlier layout.
        trackTitleView = null;
        seekBar = null;

		// The spinner does not survive a stop. onRestart may start a new expand, which shows it
		// again.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup and clears the pending item, so a late callback finds nothing
		// left to show.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
        audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The keys mirror the ones onCreate reads. The scroll position is taken only while the
        // info dialog is showing.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Removes the spinner and also drops a spinner that was waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * With a menu item the spinner appears now. Without one, refreshInProgress makes
	 * onCreateOptionsMenu start it once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // For expandable lists, the manager's last status picks the action. EXPANDED expands
        // again; SAVED reloads the file if it is younger than a day (86,400,000 ms). Any other
        // status does nothing.
        if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus	status = Audio589183_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				// auto-update
				long	maxAge = 24*60*60*1000;   // older than 24 hours
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private ServiceConnection	playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder basebinder) {
			// The binder holds a reference to the service, and get() returns it. The UI update
			// below relies on audioService being set first.
			audioService = (AudioService) ((ServiceBinder) basebinder).service.get();
			serviceBound = true;

            updatePlayerUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this list without auto
                // resume. If it already holds the same playlist, that object is adopted so index
                // and state are shared with the adapter. A different, non-empty playlist is left
                // alone, and isPlayingThisPlaylist then keeps these controls disabled.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean	same = playlist.isSamePlaylist(sp);
                    if (same) {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(sp);
                        }
                    }
                }

                // A pending auto-play index takes precedence over autoPlayFirst, and both are
                // consumed here.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

        // The player type is read again on every start, so a change made elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
		// travel in the bind intent.
		if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null. onStop sets the
        // fields back to null after unregistering, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so the first draw shows the disabled no-track state;
        // onServiceConnected draws again once the service is there.
        updatePlayerUi();
	}

    private ServiceConnection	cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is told its working file and asked to load the
            // saved status of this activity's entries from disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            // load the status from disk
            audioCacheService.requestLoad("Audio589183_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Keeps the service on the track it is playing when newPlaylist replaces an earlier copy of
     * the same playlist. For example, the service is on index 3, item X, and the new list has one
     * track inserted at the front. The new list's item 3 is not X, so indexOf finds X at 4 and the
     * new list's current index becomes 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.checkConsistency();
                if (!sp.matches(playlist)) {
                    // the new playlist is a newer version
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        // The service plays a different playlist, so nothing is attached and the
                        // method returns. The receiver may still attach the list through its
                        // playerActive check.
                        return;
                    }
                    // The service playlist's index is trusted only while the new playlist's item
                    // there is the one the service is playing. Otherwise the playing item is searched for in
                    // the new playlist, first as an item and then by url. -1 means not found.
                    int ci = sp.getCurrentIndex();
                    // An index of -1 or a different item at that index sends the search to indexOf
                    // and then indexOfUri. If nothing is found, ci stays -1 and the current index
                    // is left unchanged.
                    if (ci == -1 || !AudioItem.areSame(newPlaylist.getItem(ci), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // sync the audio service player's track with the new playlist
                            ci = newPlaylist.indexOf(current);
                            if (ci == -1) {
                                ci = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            ci = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(ci)) {
                        newPlaylist.setCurrentIndex(ci);
                    }
                }
                // The new list takes the service's playback state, so the rows can show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // attach the new playlist to the audio service without starting playback
            audioService.setPlaylist(newPlaylist);
            // The position is reset so an offset from the old list is not applied to a track of
            // the new one.
            audioService.startPosition = 0;
        }
    }

    private boolean isFlagFileValid(String flagId) {
        // True only when the cache service is attached, the id is non-empty and a file exists at
        // the path the service maps the id to.
        return audioCacheService != null && flagId != null && flagId.length() > 0
                && new File(audioCacheService.getFilePath(flagId)).exists();
    }

    private void setCurrentTimeText(String s) {
        // Both time setters look their view up lazily and ignore layouts that lack it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view was found yet, nothing is shown, or
                    // no_track is shown, so an error text from the ERROR broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getCurrentPosition();
                    String ptext = "0:00";
                    // A position of -1 means the service cannot report one. The bar then shows 0
                    // and the label 0:00; the total time does the same for an unknown duration.
                    if (p != -1) {
                        seekBar.setProgress(p);
                        ptext = TimeFormat.format(p);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(ptext);

                    int d = audioService.getDuration();
                    ptext = "0:00";
                    if (d != -1) {
                        ptext = TimeFormat.format(d);
                    }
                    setTotalTimeText(ptext);

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service plays, so
                        // one post starts the periodic refresh.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set from broadcasts or the updater
                        // arrives with fromUser false and is not sent back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the bar is disabled and reset, the title shows
                // no_track and the rows are redrawn, so nothing looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress( 0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlinker();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so a later lookup and
        // onSaveInstanceState still see the latest text.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, so the pause button never appears while the
        // service plays another list. Exactly one of the two buttons is visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetBlinker() {
        // Stops the blinker and leaves the time label visible, since a tick may have hidden it.
        // Nothing happens if the label was never looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is created once and reused, so a new message replaces the one on screen
            // instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with an attached service whose playlist isSamePlaylist says is this one. Most
        // UI paths check this before following service state.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            // OFF uses the plain icon with the dim tint, ONE_TRACK the repeat-one icon, ALL_TRACKS
            // the plain icon fully tinted. Unknown modes fall into OFF.
            switch (mode) {
                default:
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Only the last setColorFilter call remains on the view, so tintOn is what
                    // shows for ALL_TRACKS.
                    repeat.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // SHUFFLE keeps whatever drawable is set and changes only the tint.
                    shuffle.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private SharedPreferences getPreferences2() {
        // A named file, separate from the getPreferences file that holds listIndex. It stores
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev845013.app1028284.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // get saved shuffle mode. if there isn't one, get it from the playlist, the audio service
        // or default to sequential.
        Playlist.ShuffleMode    shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL through the default name. A stored name that is not
            // a ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // get saved repeat mode. if there isn't one, get it from the playlist, the audio service
        // or default to off.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // The same pattern applies to repeat: a missing key gives OFF, and an unknown stored
            // name makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The manager saves the playlist set through setCurrentPlaylist, so that has to happen before
     * startService.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev845013.app1028284.Audio589183.PlaylistManager.action.SAVE", null, this, Audio589183_PlaylistManager.class);
        i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589183_playlist.json");
        Audio589183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Runs on the main thread through seekBar.postDelayed. It reads the position and reposts
     * itself every 1000 ms while the service plays. The chain ends once playback stops or onStop
     * clears seekBar.
     */
    private	Runnable	progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int	p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormat.format(p));
                    } else {
                        // -1 is passed as progress; SeekBar clamps values below its minimum, so
                        // the bar shows 0.
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Each tick flips the time label's visibility. blinkState starts false, so the first tick
	 * hides the label and the next one shows it again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Moves the local current index first, even if playback cannot start, so a later press of play
	 * begins at this track. The service then gets the playlist and a play intent with TRACK_INDEX.
	 * The title view is dropped so it is looked up again, and the service is bound if it is not
	 * yet connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter ad = (PlaylistAdapter) recycler.getAdapter();
        // The item has to come from the adapter. A missing adapter or service ends the call after
        // the index change.
        AudioItem ai = ad != null ? (AudioItem) ad.getItem(index) : null;
		if (ai == null || audioService == null) {
			return;
		}

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        startServiceIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", index);
        startService(startServiceIntent);

        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
	}

	@Override
	public void onItemClick(int index) {
		// index is valid?
		if (index < 0) {
			// Negative positions, such as a row no longer in the adapter, are ignored.
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected reads both back. Info is
		// offered only for a real item, and the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem ai = playlist.getItem(index);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    private String getRingtoneTypeName(int type) {
        int id;
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

	private boolean hasTelephony() {
		boolean rc = true;

		// Check for telephony
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// rc starts true, so a device without a TelephonyManager counts as having telephony. With
		// one, only PHONE_TYPE_NONE counts as none.
		if (tm != null) {
			rc = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return rc;
	}

	private void setRingtoneOrSound(int index, int type) {
		// The sound file needs writable external storage.
		boolean	isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Each failed check ends with its own toast: no mounted storage, no valid item, a live
		// stream, or a ringtone on a device without telephony.
		if (!isExternalStorageAvailable) {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem track = null;

			if (playlist.isValidIndex(index)) {
				track = playlist.getItem(index);
			}
			if (track != null) {
                if (track.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the type. Its
                // result is broadcast to SetRingtoneReceiver.
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_ITEM", track);
                i.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play attaches the local list and starts its current index, or 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startServiceIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startServiceIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
				startService(startServiceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local index moves and the rows are redrawn, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, reading the current mode from preferences.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
			// with a toast for each step.
			switch (getSavedRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indices; -1 marks items that did not come from
		// onCreateItemContextMenu, and those go to the base class.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			// get track info
            if (playlist != null) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    ai.type.isLiveStream();

                    // Showing the progress dialog is what starts the lookup, since onPrepareDialog
                    // reads gettingTrackInfo.
                    gettingTrackInfo = ai;
                    showDialog(DIALOG_GET_INFO);
                }
            }
			return true;
		}

		// The label lets nested cases leave the outer switch directly. That skips the analytics
		// calls at its end and returns true.
		menuSwitch:
		switch (groupId) {
			case 1: {
				if (ringtoneAllowed) {
					// Write-settings access comes first. checkPermissionAndSetRingtone then
					// handles storage access before the sound is set.
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4:	{
				if (!shareAllowed) {
					break;
				}
				Intent	shareIntent = null;
				if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
					if (ai != null) {
                        // An empty line, from an item with neither title nor uri, falls back to
                        // "listening to" plus the app name.
                        String text = buildNowPlayingText(ai);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			default: {
				switch (groupId) {
					case 11: {
						// download the track and play it when done
						if (playlist != null) {
							AudioItem ai = playlist.getItem(index);
							// Only cacheable items that are not live streams can be downloaded.
							// The play intent, wrapped in a PendingIntent, starts playback once
							// the download ends. It carries the manager's load intent so the
							// service can reload this playlist.
							if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from IdGenerator,
								// so it is not matched with, and replaced by, an earlier one built
								// from an equal intent.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = ai.title;
								Intent playIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_MANAGER_PREFIX", Audio589183_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TITLE", title);
								}
								Intent managerIntent = Audio589183_PlaylistManager.createLoadIntent(this, "Audio589183_playlist.json");
								playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// A bound cache service queues the download directly.
									// Otherwise the same request goes out as a DOWNLOAD intent.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(ai.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", ai.uri);
										downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
									// This break only leaves the inner switch, so the analytics
									// calls below still run before returning true.
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuSwitch;
					}
					case 12: {
						// download the track without playing it
						if (playlist != null) {
							AudioItem ai = playlist.getItem(index);
							if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(ai.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuSwitch;
					}
					case 13: {
						if (playlist != null && audioCacheService != null) {
							AudioItem ai = playlist.getItem(index);
							if (ai != null) {
								audioCacheService.cancelDownload(ai.uri);
								return true;
							}
						}
						break menuSwitch;
					}
					case 14:
					case 15: {
						// Both groups play the track, then reach the analytics calls.
						playTrack(index);
						break;
					}
					case 16: {
						// Pause and stop act only on the current track of the playlist the service
						// is playing; for any other row they do nothing.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;
					}
					case 17: {
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;
					}
					case 18: {
						// rewind the track to the start
						if (audioService != null && playlist != null) {
							// The current track seeks to 0 in the player. Other tracks only have
							// their cache progress reset. True is returned early only when an
							// adapter existed to redraw.
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setCacheProgress(playlist.getUri(index), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(index), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuSwitch;
					}
					case 19: {
						// delete the downloaded file
						if (playlist != null) {
							// Deletion goes to the bound cache service, or otherwise as a DELETE
							// intent to the cache service.
							AudioItem ai = playlist.getItem(index);
							if (ai != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(ai.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", ai.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuSwitch;
					}
					default: {
						// Group ids this activity does not know go to the base class.
						return super.onContextItemSelected(item);
					}
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean	handled = false;

		switch (item.getItemId()) {
			default:
				break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                // Repeat entries act only when a playlist exists; without one handled stays false
                // and the base class gets the item.
                if (playlist != null) {
                    Playlist.RepeatMode mode;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            mode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_all:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        default:
                            mode = null;
                            break;
                    }
                    if (mode != null) {
                        setRepeatMode(mode, null);
                        handled = true;
                    }
                }
                break;
            }
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode;
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_off: {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    }
                    case R.id.shuffle_mode_on: {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    }
                    default: {
                        mode = null;
                        break;
                    }
                }
                // Shuffle entries apply the mode but leave handled false, so the base class also
                // sees the item.
                if (mode != null) {
                    setPlaylistMode(mode, null);
                }
				break;
			}
			case R.id.share:	{
                String	text = "";
                // With a track in the service, the share text uses the service's now-playing text
                // unless it is the no_track text, plus the uri for remote items. Otherwise the
                // local current item goes through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String	name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem	ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if (playlist != null) {
                    int i = playlist.getCurrentIndex();
                    if (i != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        text = buildNowPlayingText(ai);
                    }
                }

                if (text.length() == 0) {
                    // An empty text falls back to "listening to" plus the app name, so the share
                    // intent never carries an empty line.
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;

				break;
			}
			case R.id.refresh: {
                // Saves the list position before expanding, so the refreshed list opens at the
                // same row.
                savePlaylistState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
			}
            case R.id.stop: {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null,
                                                              this, audioService.getClass());
                    startService(startServiceIntent);
                }

                handled = true;
                break;
            }
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

        // Runs once per id until removeDialog. The info view is kept in trackInfoView for
        // onPrepareDialog, and closing the dialog by OK or cancel marks it as no longer showing.
        switch (id){
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Audio589183.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio589183.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GET_INFO: {
                ProgressDialog	progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running task and clears the
                        // pending item. When no task exists, the dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    private void fillTrackInfo(AudioItem ai, StreamStatus status) {
        String	shoutcast;
        // Compared by reference with StreamStatus.empty(); an empty metadata object that is a
        // different instance takes the first branch.
        if (status != null && status != StreamStatus.empty()) {
            // The song title goes below the item title after two line separators; for example
            // "Radio" and "Tune" give Radio, an empty line and Tune. The status block lists online
            // state, listeners, peak, maximum and bitrate, one per line.
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (status.getSongTitle().length() > 0) ? ai.title+nl+nl+status.getSongTitle() : ai.title;
            // An onlineStatus of 0 reads as offline; any other value reads as online.
            shoutcast = getString(status.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_peak_listeners, status.peakListeners);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_max_listeners, status.maxListeners);
            shoutcast += nl;
            shoutcast += getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            trackInfoTitle = ai.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so their sections stay hidden in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    void showTrackInfo(final AudioItem ai, final StreamStatus status) {
		// Clears the pending state at once. The dialog work is posted to the main handler, since
		// the caller may run on another thread.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup gets
					// a freshly prepared one. The new info opens scrolled to the top.
					removeDialog(DIALOG_GET_INFO);

					fillTrackInfo(ai, status);
                    trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isUrlChanged(ai.uri);
				}
			});
		}
	}

	/** The lookup is over: no task or item is pending. */
	void finishTrackInfoRequest() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/** showTrackInfo does nothing more before dialog 2 is shown, so neither does this. */
	void prepareTrackInfoDialog() {
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show of a managed dialog, so the track info view is refilled from the
		// fields each time, including after a rotation.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View sectionHeading = null;
					TextView valueText = null;
                    View	heading = trackInfoView.findViewById(R.id.artist_heading);
                    View	line = trackInfoView.findViewById(R.id.artist_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and value appear only when its text is
					// non-empty and are GONE otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					sectionHeading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out;
								// trackInfoScrollY holds the restored offset or 0.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Every show of this dialog starts a fetch for gettingTrackInfo. Without an item, the
			// dialog is removed and a toast says so.
			case DIALOG_GET_INFO: {
				// A copy of the pending item, so later changes to the field do not affect this
				// lookup.
				final AudioItem ai = gettingTrackInfo;
				if (ai != null) {
					// For a live stream, a fetch runs only when the url differs from lastBadUri.
					// Otherwise empty info is shown at once.
					if (ai.type.isLiveStream()) {
						// live stream
						if (isUrlChanged(ai.uri)) {
							gettingTrackInfo = ai;
							// The metadata listener receives the result for this item. lastBadUri
							// is not changed here.
							trackInfoTask = new OnlineMetadataTask(new Audio589183_MetadataListener(this, ai));
							trackInfoTask.execute(new String[] { ai.uri });
						} else {
							showTrackInfo(ai, StreamStatus.empty());
						}
					} else {   // asset or remote track
						gettingTrackInfo = ai;

						// Asset and remote tracks share one callback type and differ only in the
						// task that reads them.
						TrackInfoCallback callback = new Audio589183_TrackInfoCallback(this, ai);

						if (ai.isAsset()) {
							trackInfoTask = new AssetInfoTask(callback);
							try {
								String filename = ai.uri;
								// An asset path gets the playlist folder as prefix; for example
								// folder "music" and uri "a.mp3" give "music/a.mp3". An empty or
								// null folder leaves the uri unchanged.
								String groupName = playlist != null ? playlist.folder : null;
								if (groupName != null && !"".equals(groupName)) {
									filename = groupName + "/"+filename;
								}
								// openFd throws IOException when the asset cannot be opened, for
								// example when it does not exist or is stored compressed; the
								// catch clears the pending state.
								trackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfo = null;

								// The fallback is posted, so it runs after this prepare call
								// returns.
								if (handler != null) {
									handler.post(new Audio589183_TrackInfoFallback(this, ai));
								}
							}
						} else {
							// Remote tracks are read by a task that gets only the uri.
							trackInfoTask = new RemoteTrackInfoTask(callback);
							trackInfoTask.execute(new String[] { ai.uri });
						}
					}
				} else {
					if (handler != null) {
						// No pending item: the error runnable is posted so it runs after this
						// prepare call returns.
						handler.post(new Audio589183_TrackInfoError(this));
					}
				}

				break;
			}
		}
	}
}
