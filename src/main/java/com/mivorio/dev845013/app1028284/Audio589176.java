/*
 * Activity that lists a playlist of tracks and controls playback through AudioService, which it
 * binds in onStart, unbinds in onStop and drives with action intents and direct calls. The
 * playlist is either built at once from string-array resources or, when those arrays are
 * expandable, loaded from a saved file or expanded by Audio589176_PlaylistManager. The manager is
 * started with intents, passes the playlist through its static current-playlist slot and answers
 * over LocalBroadcastManager to PlaylistManagerReceiver. Player state comes back the same way
 * through AudioServiceReceiver, while a once-a-second poll and a blinker keep the seek bar and
 * time label current. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the activity's playlist and the service's. Row context menus set system sounds after a chain of
 * permission prompts, manage cached downloads through AudioCacheService, or fetch track metadata
 * into a pair of managed dialogs.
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

public class Audio589176 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Identifier set on the playlist built from the arrays in onCreate and on the playlist handed
     * to the manager in expandPlaylist, so both routes produce playlists carrying the same id.
     */
    private static final String PLAYLIST_ID = "Audio589176/playlist_1028284_845013_589176";

    /**
     * Name given to the cache service's setCurrentFile when cacheConnection connects, before this
     * screen's own cache file is requested.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * This screen's own cache file, passed to requestLoad right after the shared file has been set
     * in the same connection callback.
     */
    private static final String CACHE_FILENAME = "Audio589176_cache.dat";

    /**
     * File the playlist manager loads from, saves to and writes after expanding; the same name
     * goes to createLoadIntent for the download-and-play action.
     */
    private static final String PLAYLIST_FILENAME = "Audio589176_playlist.json";

    /**
     * Ids of the two managed dialogs built in onCreateDialog and refreshed in onPrepareDialog: 2
     * is the finished track-info dialog, 3 the progress dialog shown while metadata is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int METADATA_RETRIEVAL_DIALOG_ID = 3;

    private static boolean debugEnabled = true;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the 1 to 3
     * save kinds are the request codes used with requestPermissions instead.
     */
    private static final int ACTIVITY_ACTION_GRANT_PERMISSION_TO_WRITE_SETTINGS = 50;

    /**
     * Marks pendingType and pendingTrack as empty; onActivityResult continues a parked save only
     * when both differ from it.
     */
    private static final int NO_PENDING_ACTION = -1;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), sent to the playlist manager as
     * MAX_AGE_MILLISECS by loadPlaylist when no track-info state is being restored.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * Save kinds, used both as pendingType and as the requestPermissions request code, so
     * onRequestPermissionsResult can tell which sound to set. saveAsSound takes different codes
     * for the same kinds: 1, 2 and 4, so kind 3 maps to type 4.
     */
    private static final int SAVE_AS_RINGTONE_WITH_STORAGE_PERMISSION = 1;
    private static final int SAVE_AS_NOTIFICATION_SOUND_WITH_STORAGE_PERMISSION = 2;
    private static final int SAVE_AS_ALARM_SOUND_WITH_STORAGE_PERMISSION = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds entries with the ringtone,
     * notification, alarm, share and track-info groups, each item carrying the row position as its
     * item id; onContextItemSelected handles every group listed here.
     */
    private static final int ID_CONTEXT_RINGTONE = 1;
    private static final int ID_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_SHARE = 4;
    private static final int ID_CONTEXT_TRACK_INFO = 6;
    private static final int ID_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_DOWNLOAD = 12;
    private static final int ID_CONTEXT_EXPORT = 13;
    private static final int ID_CONTEXT_PLAY = 14;
    private static final int ID_CONTEXT_STREAM = 15;
    private static final int ID_CONTEXT_PAUSE = 16;
    private static final int ID_CONTEXT_STOP = 17;
    private static final int ID_CONTEXT_REWIND = 18;
    private static final int ID_CONTEXT_DELETE = 19;

    /**
     * Keys inside the PREFS_NAMESPACE preference file that hold the enum names of the repeat and
     * shuffle modes.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREFS_NAMESPACE = "com.mivorio.dev845013.app1028284.AudioActivity";
    /**
     * Bundle key for statusText, read back in onCreate to put the last title line back on screen.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Contents of the track-info dialog, filled by fillShoutcastTrackInfo and copied into its
     * views by onPrepareDialog. They are saved in the bundle so the dialog can be filled again
     * after recreation; trackInfoScrollY is the description's scroll offset to restore.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the name "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppNameResolver; the
     * share texts use it when there is nothing else to say.
     */
    int appNameResId = -1;

    /**
     * Save request parked while a permission prompt or the settings screen is open: the save kind
     * (1 to 3) and the playlist row. Both return to NO_PENDING_ACTION when the request ends,
     * succeeds or is declined.
     */
    private int pendingType = NO_PENDING_ACTION;
    private int pendingTrack = NO_PENDING_ACTION;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showMessage, so quick mode changes replace its text instead of queueing
     * a new toast each time.
     */
    private Toast toast = null;
    /**
     * Views looked up on first use. titleView is cleared in onStop and playTrack, and
     * updatePlayerUi treats a null titleView as a reason to reload the title from the service.
     */
    private TextView titleView;
    private TextView timeView;
    private TextView totalTimeView;
    /**
     * Created with the looper of the thread that builds the activity; used to post the dialog
     * steps of a metadata fetch to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for active controls and the dimmer tint for inactive mode icons; applyTheme replaces
     * both once the theme colors are known.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * playerBound turns true in onServiceConnected. bindingRequested marks a bindService call
     * whose connection may not have arrived yet, so onStart does not bind twice and onStop unbinds
     * in either case.
     */
    private boolean playerBound = false;
    private boolean bindingRequested = false;
    /**
     * Switches for the optional context-menu actions; the ringtone entry additionally needs a
     * device with a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of showing it as an action
     * button.
     */
    private boolean shareMenuShown = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Visibility the next blinker tick applies to the time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Playlist shown on screen. Null until built in onCreate or delivered through
     * PlaylistManagerReceiver, and replaced by the service's own object in onServiceConnected when
     * both describe the same playlist.
     */
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation read in onCreate; -1 if the default display was not available.
     */
    private int rotation = -1;

    /**
     * Service object from the binder, set in onServiceConnected and set to null only in onDestroy;
     * every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Cache service from cacheConnection, null until connected. Download, delete and rewind
     * actions use it directly when present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheHelper;

    /**
     * Row to play once both the playlist and the service are known, from the AutoPlayTrack intent
     * extra, -1 for none. Whichever of onServiceConnected and refreshAdapter finds both first
     * consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play row 0 under the same conditions as autoPlayTrack; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item whose action view becomes a progress layout while the playlist expands. It
     * is null before the menu is built and whenever refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * refreshAnimating remembers a spinner requested before the menu existed; refreshNeeded says
     * whether the refresh item belongs in the menu at all, which is the case for expandable
     * playlists.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * Whether the track arrays describe a playlist that must be expanded and saved by the manager
     * rather than built directly.
     */
    private boolean playlistExpandable;

    /**
     * Cache sync task; onStop cancels it and drops the reference.
     */
    private Audio589176.CacheSyncTask loadTask;

    // Pending track info variables
    AudioItem pendingItem;
    /**
     * Metadata fetch in flight and the row item it is for. The progress dialog's cancel listener
     * and onDestroy cancel the task; finished fetches clear both through showTrackInfo or
     * finishTrackInfoRequest.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track-info dialog is up; its OK button and cancel handler set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * URI checked by differsFromLastBadUri: a live stream whose URI equals it goes straight to the
     * dialog without an online fetch.
     */
    volatile String lastBadUri;
    private View trackInfoView;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation.
     */
    private String statusText;

    /**
     * Connection for the player service. On connect it reconciles the playlists: if the service
     * already holds this playlist the activity adopts the service's object, so both share one; if
     * the service has none, it is given ours; a different non-empty service playlist is left
     * alone. Pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service; the cast relies on AudioService returning a
            // ServiceBinder. Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            playerBound = true;
            // The controls are redrawn before the playlists are reconciled, from whatever the
            // service currently holds.
            updatePlayerUi();
            // A paused session of this playlist makes the time label blink as soon as the
            // connection is made.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkingTime(Audio589176.this);
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already plays this playlist, use its copy.
                        playlist = servicePlaylist;
                        // Whenever the service is handed or confirmed a playlist here,
                        // startPosition is zeroed and auto-resume turned off, the same pair
                        // playTrack sets.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Point an existing adapter at the shared object so the list shows exactly
                        // the playlist the service plays.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so the next play
                    // action has tracks to work with.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A row from the intent takes precedence over autoPlayPending; both are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode icons are drawn from the stored preferences now that the service is available
            // as a fallback source.
            updateModeIcons(Audio589176.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            playerBound = false;
        }
    };

    /**
     * When connected, the cache service is first pointed at the shared cache file and then asked
     * to load this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            audioCacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheHelper is cleared too, but audioCacheService keeps its value.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate.
            // INVISIBLE rather than GONE keeps the label's space, so the controls do not shift
            // while blinking.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second poll while the service plays: copies the position to the seek bar and time
     * label, then reposts itself only if the service is still playing, so the loop ends by itself
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position: the label shows 0:00, and the -1 given
                    // to the bar is clamped by ProgressBar to its minimum of 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar uses the view's message queue. onStop sets
                        // seekBar to null, so a tick that runs afterwards does nothing and does
                        // not repost.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item whose metadata is still being fetched is saved, so onCreate treats the
        // recreated screen as having a track-info request pending.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // refreshAnimating is stored as StartProgressWhenActionReady; after recreation
        // onCreateOptionsMenu restarts the spinner when it finds the refresh item.
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    /**
     * Sets highlightColor and dimColor, then tints the controls. A highlight of -1 means none
     * given: the primary color of the toolbar theme is used, and if the theme attribute does not
     * resolve the field keeps its previous value.
     */
    private void applyTheme(int highlightColor) {
        // The parameter shadows the field, which is why the field is written through
        // this.highlightColor.
        if (highlightColor == -1) {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resid));
                this.highlightColor = highlightColor;
            }
        } else {
            this.highlightColor = highlightColor;
        }
        // dimColor starts as a copy of the highlight and becomes a dimmed version of it when the
        // toolbar theme resolves; without the theme both colors stay equal.
        dimColor = this.highlightColor;

        // See if we can make dimColor a darker version of the original color
        int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resid), this.highlightColor);
        }

        // Play, pause, previous, next, the title and both time labels take the full highlight; the
        // shuffle and repeat indicators take dimColor until updateShuffleIcon or updateRepeatIcon
        // tints an active mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.highlightColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.highlightColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.highlightColor);
        }
    }

    /**
     * Null or empty messages show nothing. Otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589176_activity_title);
    }

    /**
     * Looks the label up on first use, so it works no matter which caller reaches it first;
     * nothing happens if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Gives "audio_event", the lower-cased type name with the suffix appended.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes milliseconds, the unit the service's positions and durations are read in throughout
     * this class.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * The text is recorded in statusText before it is displayed, so it survives recreation and the
     * receivers can compare it with the no_track string even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same local broadcast instance is used in onStart and onStop to register and
        // unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589176_activity_title);

        // The control bar is a ViewStub inflated with music_controls. An inflated id of -1
        // (View.NO_ID) leaves the inflated root with the id from its own layout file.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Every control is wired to this activity's onClick, which dispatches on view id; missing
        // views are skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check here and in several later methods, so the layout must contain
        // the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // remeasuring itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept for the share texts built from the app name.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        // A track-info request counts as pending if the dialog was showing or a fetch was in
        // flight when the state was saved; either one makes the playlist load below pass a maximum
        // age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored title is shown at once, before the player connection can supply a fresh
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, this screen starts the work: expandable arrays
        // go to the manager, other arrays become a playlist right here. Otherwise the running load
        // will broadcast its result to PlaylistManagerReceiver.
        if (!Audio589176_PlaylistManager.isLoading(this)) {
            // Not in the expanding cycle. Load a saved playlist if expandable, else build it from the arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589176_track_types,
                    R.array.Audio589176_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // For example a fresh start passes DAY_MILLISECS (86400000); a recreation with the
                // track-info dialog open, or with a fetch in flight, passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder arrayBuilder = builder.addTracks(this, R.array.Audio589176_track_files,
                        R.array.Audio589176_track_titles, R.array.Audio589176_track_descriptions,
                        R.array.Audio589176_track_types);
                // The array-built playlist starts with the stored shuffle and repeat modes and
                // records this activity's class name as its owner.
                arrayBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                arrayBuilder.shuffleMode = getShuffleMode();
                arrayBuilder.repeatMode = getRepeatMode();
                arrayBuilder.ownerClassName = getClass().getName();
                playlist = arrayBuilder.build();
                // Creates or updates the adapter, scrolls to the saved row and runs any auto-play
                // request the service allows.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589176_track_types,
                        R.array.Audio589176_track_files);
            }
            // If the manager is expanding, show the spinner; with no menu yet this only sets
            // refreshAnimating for onCreateOptionsMenu.
            if (Audio589176_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyTheme to take the highlight from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a real color.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            // Only while the dialog is meant to show and after onCreateDialog has inflated
            // trackInfoView; otherwise the views keep whatever they showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each optional field follows the same pattern: heading, divider and text are
                // shown together when the field is non-empty and all set to GONE otherwise, so
                // empty fields leave no gap.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting runs the scroll after layout, when the ScrollView knows its
                            // content height; scrolling earlier could be clamped by a content
                            // height not yet measured. The restore sits in the description branch,
                            // so an item without a description keeps the default top position.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case METADATA_RETRIEVAL_DIALOG_ID:
            // Works from a local copy of the field; every branch that starts a task writes the
            // item and task back to the fields so the progress dialog's cancel listener can reach
            // them.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // For a live stream, the online fetch runs only if the stream URI differs from
                // lastBadUri. A null URI also skips the fetch, because differsFromLastBadUri returns false
                // for null. Skipped fetches go straight to the dialog with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    // Live stream: don't ask again for the same HTML, just show what we have.
                    final String uri = pendingItem.uri;
                    if (differsFromLastBadUri(uri)) {
                        this.pendingItem = pendingItem;
                        final AudioItemListener listener = new AudioItemListener(this, pendingItem);
                        final OnlineMetadataTask pendingTask = new OnlineMetadataTask(listener);
                        this.pendingTask = pendingTask;
                        pendingTask.execute(new String[]{uri});
                        return;
                    }
                    // StreamStatus.empty() is the exact object fillShoutcastTrackInfo treats as
                    // "no statistics", so the dialog shows only the item's title and description.
                    showTrackInfo(pendingItem, StreamStatus.empty());
                    return;
                }
                // Regular audio item: read the metadata from the asset or from the remote file.
                this.pendingItem = pendingItem;
                // One callback object serves both the asset and the remote task, so both report
                // back to this activity the same way.
                final AudioItemLoadCallback callback = new AudioItemLoadCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask pendingTask = new AssetInfoTask(callback);
                    this.pendingTask = pendingTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folderName = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                        // folder uses the uri as it is. So does a playlist still loading.
                        final String name = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + uri : uri;
                        // openFd throws an IOException for a missing asset and for one stored
                        // compressed in the package, since only uncompressed assets have a file
                        // descriptor; both cases land in the catch below.
                        pendingTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        return;
                    } catch (IOException e) {
                        // The request fields are cleared and AudioItemLoadRunnable is posted with
                        // the item, leaving the follow-up to that class.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new AudioItemLoadRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // Remote track - get a file and retrieve metadata from that file.
                final RemoteTrackInfoTask pendingTask = new RemoteTrackInfoTask(callback);
                this.pendingTask = pendingTask;
                pendingTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Showing dialog 3 with no pending item posts TrackInfoErrorRunnable instead of
            // starting a fetch.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, so onSaveInstanceState stops recording
                    // the dialog as showing and onPrepareDialog stops refilling it.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();
        case METADATA_RETRIEVAL_DIALOG_ID:
            // Indeterminate spinner with the getting_track_info message, shown while pendingTask
            // runs.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch with interruption, clears the request
            // fields and removes the dialog so a later showDialog builds a fresh one. Nothing
            // happens if no task is stored.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(METADATA_RETRIEVAL_DIALOG_ID);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Ends a fetch: clears the request fields at once, then on the handler's thread swaps the
     * progress dialog for the info dialog. The fields are filled before showDialog because
     * onPrepareDialog reads them during the show, and the scroll offset resets to 0 for new
     * content.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_RETRIEVAL_DIALOG_ID);
                    fillShoutcastTrackInfo(Audio589176.this, item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    /** The file-info callbacks' steps of showTrackInfo: the request is over. */
    static void finishTrackInfoRequest(Audio589176 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to do before dialog 2 shows: onPrepareDialog fills it from the fields. */
    static void prepareTrackInfoDialog(Audio589176 activity) {
    }

    /**
     * Fills the dialog fields for an item. Artist, album and year are always set empty here, so
     * only the title, stream statistics and description rows can appear.
     */
    private static void fillShoutcastTrackInfo(Audio589176 activity, AudioItem item, StreamStatus status) {
        String shoutcastText;
        // The status is compared with StreamStatus.empty() by reference, so only that exact
        // instance counts as no statistics.
        if (status != null && status != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title from the stream goes under the item title after a blank line:
            // item "Radio" and song "Tune" give "Radio", two line separators, then "Tune". An
            // empty song title leaves the item title alone.
            activity.trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + newline + newline + status.getSongTitle() : item.title;
            // Five lines joined by the platform line separator, none after the last: online or
            // offline by whether onlineStatus is non-zero, current and unique listeners, peak,
            // maximum and bitrate, each formatted by a string resource.
            shoutcastText = new StringBuilder()
                    .append(activity.getString(status.onlineStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            status.peakListeners)).append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            status.maxListeners)).append(newline)
                    .append(activity.getString(R.string.metadata_bitrate,
                            status.bitrate)).toString();
        } else {
            activity.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        activity.trackInfoShoutcast = shoutcastText;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

        // The mode is applied and stored without a toast, and the item still goes on to the
        // superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Repeat modes are only changed when a playlist exists; otherwise the item falls through
        // to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.share:
            // Share text priority: the service's now-playing text, unless it equals no_track, plus
            // the URI of a remote current item; failing that, the current item of our playlist
            // through buildNowPlayingText; failing both, listening_to with the app name.
            String musicMessage = "";
            if (audioService != null && audioService.hasTrack()) {
                String titleText = audioService.getNowPlayingText();
                if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                    musicMessage = getString(R.string.listening_to, titleText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (musicMessage.length() > 0) {
                        musicMessage += " ";
                    }
                    musicMessage += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                musicMessage = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (musicMessage.length() == 0) {
                musicMessage = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, musicMessage);
            startActivity(shareIntent);
            break;

        case R.id.stop:
            // Sends the service its stop action as a startService intent rather than calling it
            // directly.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
            // The list row and player state are saved first, so refreshAdapter can scroll back to
            // the same row when the expanded playlist arrives.
            savePlaybackPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            // Always shows the no_current_track message, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * True only when both objects exist and isSamePlaylist accepts the service's playlist.
     * AudioServiceReceiver ignores every broadcast while it is false, and the controls use it to
     * decide whether they show live playback.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingRequested stops a second bind while the first connection is still on its way;
        // onStop clears both flags after unbinding.
        if (!playerBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev845013.app1028284.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later on
            // the main thread, so the updatePlayerUi call below runs before it, with audioService
            // still null on a first start.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers registered with LocalBroadcastManager only receive intents sent through it
        // inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1028284.broadcast.ERROR");
            // Each filter lists CATEGORY_DEFAULT; an intent that carries categories only matches a
            // filter that lists every one of them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results of SetRingtoneService: success or error after saveAsSound started it.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Replies from the playlist manager; PlaylistManagerReceiver dispatches on these five
        // actions.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio589176_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLISECS);
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the four track arrays and save it to
     * PLAYLIST_FILENAME afterwards. The result arrives as PLAYLIST_EXPANDED at
     * PlaylistManagerReceiver, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589176_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives a playlist with this screen's id, current modes and owner but no
        // tracks added here; it travels through the manager's static slot, not the intent.
        Audio589176_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589176_track_files);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589176_track_titles);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589176_track_descriptions);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589176_track_types);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, so it is set before
     * startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.SAVE", null,
                this, Audio589176_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio589176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME with the given maximum age in milliseconds. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.action.LOAD", null,
                this, Audio589176_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With the menu item present its action view becomes the progress layout and the flag is
     * cleared; without it the request is remembered in refreshAnimating and onCreateOptionsMenu
     * calls back here once the item exists.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Shows the current playlist, scrolls to the row saved by savePlaybackPosition (0 if none was
     * saved) and runs a pending auto-play request when the service is known.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio589176));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity's own preference file, written by savePlaybackPosition, not the mode file
        // from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or service the requests stay for onServiceConnected. Otherwise
        // auto-play starts only if the service is stopped, or paused on another playlist. For
        // example AutoPlayTrack 3 with the service paused on this same playlist only clears the
        // request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is cleared whether or not it played, so it applies at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No request of either kind: return early, leaving autoPlayPending unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Removes the spinner view and clears the pending-spinner flag even when there is no menu
     * item.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshAnimating = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action button with the share icon.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // If refresh is needed, find the refresh item. And if still animating after a rotation,
            // start up the animation again.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshItem();
            }
        } else {
            // Non-expandable playlists have nothing to refresh: the item is removed and
            // refreshItem set to null, so showRefreshItem only records a flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when uri is non-null and not equal to lastBadUri; a null lastBadUri makes every
     * non-null uri differ.
     */
    private boolean differsFromLastBadUri(final String uri) {
        if (uri != null) {
            return !uri.equals(lastBadUri);
        } else {
            // There is no URI to try, always just show the error dialog.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is added first, under the item's title as header.
                menu.add(ID_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ID_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ID_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ID_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu items carry the row position as their item id and the action as their group id
     * (see onCreateItemContextMenu), so both are read back from the MenuItem here. An item id of -1 has
     * no row behind it and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Every group except track info goes through the switch below; track info opens the
            // metadata progress dialog in the branch at the end.
            if (groupId != ID_CONTEXT_TRACK_INFO) {
                Intent actionIntent = null;
                // Labeled so the inner switch can leave both switches with break outer, which
                // skips the analytics calls and reaches the final return true; a plain break
                // inside the inner switch runs those calls and returns true.
                outer:
                switch (groupId) {
                // Setting a sound: if system settings are writable, which is always the case
                // before API 23, go straight to the storage-permission step; otherwise ask for
                // write-settings access first, and onActivityResult resumes the same save.
                case ID_CONTEXT_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            saveWithStoragePermission(SAVE_AS_RINGTONE_WITH_STORAGE_PERMISSION, position);
                            return true;
                        }
                        saveWithSettingsPermission(SAVE_AS_RINGTONE_WITH_STORAGE_PERMISSION, position);
                        return true;
                    }
                    break;
                case ID_CONTEXT_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            saveWithStoragePermission(SAVE_AS_NOTIFICATION_SOUND_WITH_STORAGE_PERMISSION, position);
                            return true;
                        }
                        saveWithSettingsPermission(SAVE_AS_NOTIFICATION_SOUND_WITH_STORAGE_PERMISSION, position);
                        return true;
                    }
                    break;
                case ID_CONTEXT_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            saveWithStoragePermission(SAVE_AS_ALARM_SOUND_WITH_STORAGE_PERMISSION, position);
                            return true;
                        }
                        saveWithSettingsPermission(SAVE_AS_ALARM_SOUND_WITH_STORAGE_PERMISSION, position);
                        return true;
                    }
                    break;
                // Shares the row's text through an ACTION_SEND chooser; a missing playlist or item
                // shows an error toast and the item is still reported as handled.
                case ID_CONTEXT_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with neither title nor URI gives an empty text, which is
                                // replaced by listening_to with the app name.
                                String musicMessage = buildNowPlayingText(audioItem);
                                if (musicMessage.length() == 0) {
                                    musicMessage = getString(R.string.listening_to,
                                            AppNameResolver.getAppName(this, appNameResId));
                                }
                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, musicMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (actionIntent != null) {
                            startActivity(actionIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Remaining groups, handled by this inner switch; a group this switch does not
                    // list goes to the superclass.
                    switch (groupId) {
                    // Only cacheable, non-live items. The download is given a PLAY intent for the
                    // service carrying the row, playlist id, the manager's action prefix, the
                    // title and a PendingIntent that loads PLAYLIST_FILENAME, for use when the
                    // download completes.
                    case ID_CONTEXT_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so it is not merged with an earlier PendingIntent for an equal
                                // intent.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // Intent that starts playback once the download is complete.
                                Intent playIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio589176_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio589176_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service connected the download is queued
                                    // directly; otherwise AudioCacheService is started with a
                                    // DOWNLOAD intent carrying the URI, autoplay true and the
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                        break;
                                    }
                                    actionIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
                                    actionIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(actionIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break outer;
                    // Same checks as download-and-play, but with autoplay false and no
                    // PendingIntent.
                    case ID_CONTEXT_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri);
                                    return true;
                                }
                                actionIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
                                actionIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
                                startService(actionIntent);
                                return true;
                            }
                        }
                        break outer;
                    // Cancels the download of the item's URI in the cache service; does nothing
                    // without a connected cache service.
                    case ID_CONTEXT_EXPORT:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break outer;
                    // Both groups simply play the row, then fall to the analytics calls.
                    case ID_CONTEXT_PLAY:
                    case ID_CONTEXT_STREAM:
                        playTrack(position);
                        break;
                    // Acts only on the current row of the playlist the service plays; for any
                    // other row break outer still reports the item as handled.
                    case ID_CONTEXT_PAUSE:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break outer;
                    case ID_CONTEXT_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break outer;
                    // For the current row of the service's playlist: seek to 0 and zero the cached
                    // progress. For any other row only the cached progress is zeroed, which needs
                    // the cache service. The list is redrawn after either.
                    case ID_CONTEXT_REWIND:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break outer;
                    // Deletes the cached copy through the connected service, or by starting
                    // AudioCacheService with a DELETE intent when it is not connected.
                    case ID_CONTEXT_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }
                                actionIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
                                startService(actionIntent);
                                return true;
                            }
                        }
                        break outer;
                    default:
                        return super.onContextItemSelected(item);
                    }
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                }
            } else if (playlist != null) {
                final AudioItem pendingItem = playlist.getItem(position);
                if (pendingItem != null) {
                    final boolean shoutCast = pendingItem.type.isLiveStream();
                    this.pendingItem = pendingItem;
                    showDialog(METADATA_RETRIEVAL_DIALOG_ID);
                }
            }
            // Reached after track info and after any break out of the switch above, so a row item
            // is reported consumed even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio589176_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Either flag means bindService was called with playerConnection, so the connection is
        // unbound in both cases and both flags reset.
        if (playerBound || bindingRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared views are looked up again on next use; a queued progressUpdater tick then finds
        // seekBar null and stops.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the time label blinking so no tick runs after the activity is gone.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Sets the current index on our playlist, then hands the playlist to the service and starts
     * its PLAY action with the row. The adapter must have an item at the row and the service must
     * be known; otherwise only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so updatePlayerUi reloads the title from the service.
            titleView = null;
            // If the player is not bound, the same intent binds it and the redraw waits for
            // onServiceConnected.
            if (!playerBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Looks the label up on first use; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts the bar and the time label back to 0, looking the bar up first if it was cleared.
     */
    private static void resetProgress(Audio589176 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Redraws the controls. With this playlist in the service: enable the bar, size it to the
     * duration, show position and total, start the poll while playing and install the seek
     * listener. Otherwise everything resets to 0:00 and no_track, blinking stops and the list is
     * redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call, so the controls work again after onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress use the same units as the service's position and seekTo, so
                    // a drag maps straight to a seek target.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded from the service when the view was dropped, no text
                    // was set yet, or it still shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    String timeStr;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeStr = TimeFormat.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second poll only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every redraw; seeking only happens for the user's own drags, and
                // only while this playlist is still the service's, while the label follows the
                // drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showBlinkingTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // For example a true isPlaying while the service plays another playlist still shows play.
        boolean showPlay = !isPlaying || !isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static helper taking the activity, used from the connection and the receivers; it only
     * starts the blinker.
     */
    private static void startBlinkingTime(Audio589176 activity) {
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void showBlinkingTime() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes through the preference getters and redraws the two indicators.
     */
    private static void updateModeIcons(Audio589176 activity) {
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service gives for that name.
     */
    private static boolean cachedFileExists(Audio589176 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    // Makes the service play the given playlist, keeping its current track where possible.
    private static void syncServicePlaylist(Audio589176 activity, Playlist playlist) {
        // Without a service or playlist nothing happens; a service with no playlist skips the
        // matching block and is simply given ours.
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // A service playlist that matches our field needs no index work. One that does not
                // match and is not the same playlist as the argument stays with the service: the
                // method returns without handing ours over.
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if our list's item at that index is the
                    // track it is actually playing. Otherwise the playing item is looked up in our list,
                    // first as an item and then by its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example the service at index 4 while our row 4 holds another track: the
                    // playing item is searched in our list, first as an item and then by URI; if
                    // both fail, index is -1 and our current index stays unchanged.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto our playlist, so a saved playlist
                // records whether it was playing.
                playlist.playerState = activity.audioService.getPlaybackState();
            }
            // From here the service plays our playlist object.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Plays our playlist's current index, or 0 with no playlist, after handing the service our
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio589176.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio589176.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio589176.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With this playlist in the service the service moves; otherwise only our playlist's
            // index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio589176.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio589176.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced in a
            // toast.
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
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

    /**
     * Mode preferences live in their own named file, shared by every instance, separate from the
     * activity's getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // The playlist and then the service are asked only when no preference object was returned;
        // OFF is the last resort.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist, then to the service's playlist, redraws the indicator,
     * stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles our playlist each time, even if it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service gets the mode through its playlist object; if that object is ours, this
        // block sees the order just produced above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If we are shuffled the same playlist, don't regenerate the shuffle order.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Shuffle on tints the current icon with the highlight; any other mode resets the icon
     * drawable and tints it with dimColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Service first, then our playlist, indicator, preference and message. Unlike shuffle, the
     * service gets the repeat mode directly rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in tint; ONE_TRACK uses the
     * repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This filter replaces the one set on the line before, so the highlight tint is
                // what shows.
                repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Last step of setting a sound: needs mounted external storage, a valid row, a non-live item
     * and, for ringtones, a phone radio, then hands item, playlist folder and type to
     * SetRingtoneService. type is 1, 2 or 4, the codes getSoundTypeLabel accepts.
     */
    private void saveAsSound(int position, int type) {
        // The storage state string is compared with MEDIA_MOUNTED; any other state shows a toast
        // naming the sound type.
        String dir = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(dir)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Type 1 is the ringtone, which a device without a phone radio cannot use.
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The result comes back as a RINGTONE_SET or ERROR broadcast to
                // SetRingtoneReceiver.
                Intent intent = new Intent(Audio589176.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the saveAsSound codes 1, 2 and 4 to labels; any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
        case 1:
            id = R.string.ringtone;
            break;
        case 2:
            id = R.string.notification_sound;
            break;
        case 4:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * API 23 made write-settings access a runtime grant; earlier releases grant it with the app,
     * so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the request, then asks in a dialog whether to open the system write-settings screen
     * for this package. OK opens it with a request code, so onActivityResult resumes the save;
     * cancel, back or any other button clears the parked request.
     */
    private void saveWithSettingsPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = NO_PENDING_ACTION;
                    pendingTrack = NO_PENDING_ACTION;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The package URI opens the settings page for this app directly instead of the
                    // list of all apps.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev845013.app1028284"));
                    startActivityForResult(intent, ACTIVITY_ACTION_GRANT_PERMISSION_TO_WRITE_SETTINGS);
                    break;
                default:
                    pendingType = NO_PENDING_ACTION;
                    pendingTrack = NO_PENDING_ACTION;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = NO_PENDING_ACTION;
                pendingTrack = NO_PENDING_ACTION;
            }
        };
        showPermissionDialog(title, listener, cancelListener);
    }

    /**
     * With storage writing granted, runs saveAsSound now and clears the parked request. Otherwise
     * it asks for the permission, first through an explanation dialog when a rationale is due,
     * using the save kind as request code. For example kind 3 later becomes saveAsSound type 4.
     */
    private void saveWithStoragePermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal that did not
            // ask never to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = NO_PENDING_ACTION;
                            pendingTrack = NO_PENDING_ACTION;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio589176.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        default:
                            pendingType = NO_PENDING_ACTION;
                            pendingTrack = NO_PENDING_ACTION;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = NO_PENDING_ACTION;
                        pendingTrack = NO_PENDING_ACTION;
                    }
                };
                showPermissionDialog(title, listener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Reached only with the permission granted: the save kind picks the sound type, and
        // unknown kinds do nothing.
        switch (type) {
        case SAVE_AS_RINGTONE_WITH_STORAGE_PERMISSION:
            saveAsSound(position, 1);
            break;
        case SAVE_AS_NOTIFICATION_SOUND_WITH_STORAGE_PERMISSION:
            saveAsSound(position, 2);
            break;
        case SAVE_AS_ALARM_SOUND_WITH_STORAGE_PERMISSION:
            saveAsSound(position, 4);
            break;
        default:
            break;
        }
        pendingType = NO_PENDING_ACTION;
        pendingTrack = NO_PENDING_ACTION;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is parked,
     * continue to the storage step; if not, drop the request. The grant is checked with canWrite
     * rather than through resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        case ACTIVITY_ACTION_GRANT_PERMISSION_TO_WRITE_SETTINGS:
            if (canWriteSystemSettings()) {
                // A parked request needs both values; either one still at NO_PENDING_ACTION means
                // there is nothing to resume.
                if (pendingType != NO_PENDING_ACTION && pendingTrack != NO_PENDING_ACTION) {
                    saveWithStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = NO_PENDING_ACTION;
                pendingTrack = NO_PENDING_ACTION;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

        case SAVE_AS_RINGTONE_WITH_STORAGE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveAsSound(pendingTrack, 1);
            }
            break;

        case SAVE_AS_NOTIFICATION_SOUND_WITH_STORAGE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveAsSound(pendingTrack, 2);
            }
            break;

        case SAVE_AS_ALARM_SOUND_WITH_STORAGE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveAsSound(pendingTrack, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The parked request is cleared in every case, including codes passed on to the
        // superclass.
        pendingType = NO_PENDING_ACTION;
        pendingTrack = NO_PENDING_ACTION;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int topColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(topColor);
    }

    /**
     * True unless a TelephonyManager is returned and reports PHONE_TYPE_NONE; with no manager a
     * phone is assumed.
     */
    protected boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. Title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)". Web links get their URI appended. Without a title the URI
     * alone is used. The result is wrapped in the listening_to string, or empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty when the item is null or has neither title nor URI, which makes the method
        // return an empty string.
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String result;
                result = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Any of artist, album and year may be present. Build it up.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example artist "A" with year "1999" and no album give " (A, 1999)"; album
                // "B" alone gives " (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
                nowPlayingText = result;
            } else {
                // Without a title there is no bracketed part; the URI alone is used when it is
                // non-empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // Only a non-empty text is wrapped in listening_to; callers test for the empty string and
        // supply their own fallback.
        String message = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return message;
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts onto the controls, but only while the service holds this
     * playlist; broadcasts arriving while it plays another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED".equals(action)) {
                // Stopped, preparing, playing or paused state changed.
                final String state = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows pause, stops blinking and zeroes the position; Stopped resets
                // progress and blanks a real title; Playing redraws fully; Paused shows play and
                // makes the time blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    showBlinkingTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress(Audio589176.this);
                    updatePlayButtons(false);
                    showBlinkingTime();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayButtons(true);
                    showBlinkingTime();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startBlinkingTime(Audio589176.this);
                    break;
                default:
                    break;
                }
                // The list is redrawn after every state change so the rows can follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Jumps the bar and label to the position the service reports, defaulting to 0.
            if ("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
                return;
            }
            if ("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, keep the current title instead of showing new text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Of the last two actions only ERROR does anything: its message replaces the title
            // line when present.
            if (!"com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev845013.app1028284.broadcast.ERROR".equals(action)) {
                // Problem playing the track, reason found in message
                String message = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Tells a RINGTONE_SET broadcast from an ERROR broadcast and keeps the outcome in a local
     * flag.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean result;
            if ("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET".equals(action)) {
                result = true;
            } else if ("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR".equals(action)) {
                result = false;
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist with
     * the stored modes, sync it with the service and redraw; NOT_LOADED starts an expansion; an
     * expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so the service is compared with the
                // previous playlist object; a service with no playlist also counts.
                boolean playingThisOne = false;
                if (audioService != null) {
                    // Only hand the loaded playlist to the service if it has none or plays this one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playingThisOne = true;
                    }
                }

                // Modes are read before the swap, so any fallback in the getters sees the previous
                // playlist; they are then forced onto the loaded one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio589176_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio589176.this.playlist = playlist;

                    // Check and update modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync first, so the service's current track is carried into our playlist
                    // before the adapter shows it.
                    syncServicePlaylist(Audio589176.this, Audio589176.this.playlist);
                    refreshAdapter();
                    updateModeIcons(Audio589176.this);
                    // A freshly loaded playlist is written straight back through the manager.
                    savePlaylist();
                    // The service gets our playlist when it had none or was playing the one just
                    // replaced.
                    if (playingThisOne) {
                        audioService.setPlaylist(Audio589176.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused session of the new playlist starts the time label blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinkingTime(Audio589176.this);
                    }
                }
            } else if ("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist came from the file, so the playlist is built again from the arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisOne = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playingThisOne = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio589176_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio589176.this.playlist = playlist;

                    // Check and update modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio589176.this, Audio589176.this.playlist);
                    refreshAdapter();
                    updateModeIcons(Audio589176.this);
                    if (playingThisOne) {
                        audioService.setPlaylist(Audio589176.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev845013.app1028284.Audio589176.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        // Ignore the error for now, and hide the refresh icon.
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass reconciling cache records with files on disk and with the player. Downloaded
     * flags are dropped when caching is off or the file is gone, finished downloads are marked
     * cached or reset, queued items start when auto-download is on, and stale play states become
     * STOPPED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Read by both callbacks, so it must be set before execute.
         */
        Audio589176 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;
            // Nothing happens without a playlist and a connected cache service; the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean itemPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), and the state mirroring below also requires itemPlaying.
                    AudioItem currentItem = itemPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop stops
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record survives only if caching is on and its file
                                // exists; otherwise it is marked not cached.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && cachedFileExists(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && cachedFileExists(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                // Kick off queued items if auto download is enabled
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on and
                                // only if cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!itemPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // Mirror the player's state on the item being played.
                            if (itemPlaying && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: leave the record as it is and
                                    // move to the next item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                // The current track's record takes the player's state, and a
                                // redraw is flagged every time.
                                activity.audioCacheService.setItemStatus(uri, playState);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && cachedFileExists(activity, cacheItem.filePath)) {
                                        // A valid download is skipped without flagging a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    // Records that are neither downloaded nor DOWNLOADED need no
                                    // file check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && cachedFileExists(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, an unchanged cache or a missing list view means no redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
