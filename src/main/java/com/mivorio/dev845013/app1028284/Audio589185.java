/*
 * Runs a playlist screen whose tracks come either from resource arrays or from a playlist manager
 * service that loads, expands and saves them, and drives playback through a bound audio service.
 * onStart binds the player and registers local receivers for player, ringtone and playlist
 * broadcasts; onStop saves an expandable list, unbinds and unregisters them. On connection, a
 * player already holding the same list lends this screen its Playlist object, and shuffle and
 * repeat modes persist in shared preferences. Row context menus set ringtones after permission
 * checks, share tracks, manage cached downloads and open a track info dialog filled by background
 * lookups.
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
 * Acts as click listener for the player controls and as the adapter's row tap and row context menu
 * callbacks, so onClick, onItemClick and onCreateItemContextMenu all receive this same instance.
 */
public class Audio589185 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ThemeChecker helper;
    /**
     * String resource id of the app name, -1 until onCreate resolves it. Both share actions use it
     * for the fallback text when a track yields no description.
     */
    int appNameResId;
    /**
     * Set only by cacheConnection's onServiceConnected. While it is null, the download,
     * download-and-play and delete menu actions fall back to starting the cache service with an
     * intent, cancel does nothing, and cachedFileExists reports false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background sync of cache states with the rows; onStop cancels it and drops the reference,
     * and its onPostExecute skips the redraw once cancelled.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested marks that bindService
     * has been called. onStart binds only when both are false, and onStop unbinds when either is
     * true and then clears both, so a binding is never requested twice in one started period.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private ServiceConnection serviceConnection;
    /**
     * The player instance, null until the connection callback runs and again after onDestroy, so
     * code that calls it checks for null first, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later only while the
     * player is playing, so a pause or stop ends the loop on its own without explicit removal.
     */
    private Runnable progressUpdater;
    /**
     * These flags gate the share toolbar action and the ringtone, notification, alarm and share
     * context menu entries; the constructor sets each of them to true.
     */
    private boolean shareMenuEnabled;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Last toolbar swatch color, painted onto the controls background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * offColor tints inactive mode icons and onColor tints active ones plus the transport controls
     * and times; applyThemeColors derives both from the toolbar theme or from the toolbar text
     * color.
     */
    private int offColor;
    private int onColor;
    /**
     * This screen's list. It may be the very object the player holds, since onServiceConnected
     * adopts the player's copy of the same list, so changing its index or modes here can reach the
     * player too.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retaining;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Row to start once both list and player exist, read from the AutoPlayTrack intent extra; -1
     * means none. It is consumed once, by onServiceConnected or refreshPlaylistView, whichever
     * runs first with both present.
     */
    private int autoPlayTrack;
    private AudioCacheApi serviceHandle;
    /**
     * When set and no autoPlayTrack is pending, the first track starts once both the list and the
     * player are present; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onCreate. playTrack, updatePlaybackUi and the broadcast receivers call getAdapter on
     * it directly, so they rely on onCreate having run before them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the list is built by the manager service rather than inline. It drives loading in
     * onCreate, saving in onStop and reloading in onRestart, and survives recreation through the
     * saved bundle.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * The toolbar refresh item, null before the menu is created or when the item was removed;
     * showRefreshProgress swaps its action view for a spinner layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show the spinner later; it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh action stays in the options menu; it follows whether the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * State of the track info dialog, id 2: whether it is open, its scroll offset and the text for
     * each section. They are written in onSaveInstanceState and read in onCreate, so a dialog
     * reopened after recreation shows the same content at the same scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved and restored under the key LastBad7Html; differsFromLastBadUri compares against it.
     */
    volatile String lastBadUri;
    /**
     * The item whose info is being fetched and the task fetching it. Both are set when the lookup
     * for dialog 3 starts and cleared when it ends or is cancelled; pendingItem is also saved
     * across recreation so the lookup can start again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Drives the blinking elapsed-time text while the player is paused; blinkVisible holds the
     * visibility the next tick will apply.
     */
    private Blinker blinker;
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread
     * and may touch views.
     */
    private final Handler handler;
    private TextView titleView;
    /**
     * Last text given to setTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a quick second message replaces the first instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Read from PodcastPreferences in each onStart; defaults to STREAM until then.
     */
    private PlayerType playerMode;

    /**
     * Builds share text for one item: the title followed by its non-empty album, artist and year
     * in parentheses, wrapped in the listening_to string. For title Song, an empty album, artist
     * Band and year 1999 the inner text is Song (Band, 1999). Remote items get a space and their
     * URI appended. An item without a title falls back to its URI alone, and a null item or one
     * with neither title nor URI gives an empty string.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail is present; a title with no
                // details is used unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                String label = title;
                // Remote items carry their URI so the recipient gets a link, as in Song (Band)
                // followed by a space and the URI.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    label = title + audioItem.uri;
                }
                text = label;
            }
            else {
                // Without a title the URI is used alone, whether the item is remote or not; with
                // neither, the text stays empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The listening_to format string wraps the result; an empty one stays empty.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds the event name audio_event by lowercasing a literal and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    static {
        // Runs once when the class loads, so every instance shares the same helper.
        Audio589185.enabled = true;
        Audio589185.helper = new MivorioActivity.ThemeChecker();
    }

    /**
     * -1 in appNameResId, permissionRequestCode, permissionTrackIndex, rotation and autoPlayTrack
     * means "not set".
     */
    public Audio589185() {
        super();
        this.appNameResId = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        // STREAM holds only until onStart reads the stored player type.
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        // Both colors start equal; applyThemeColors replaces them during onCreate.
        this.onColor = -536870913;
        this.offColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // On connection the player is taken from the binder, the controls are redrawn and, when
        // the player is paused on this list, blinking resumes. Then the two lists are reconciled:
        // an empty player list receives this screen's list, the same list makes this screen adopt
        // the player's object, and a different list is left alone.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio589185.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio589185.this.serviceBound = true;
                Audio589185.this.updatePlaybackUi();
                if (Audio589185.this.audioService != null && Audio589185.this.isPlayingPlaylist() && Audio589185.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio589185.this.startBlinking();
                }
                if (Audio589185.this.playlist != null && Audio589185.this.audioService != null) {
                    final Playlist servicePlaylist = Audio589185.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio589185.this.audioService.setPlaylist(Audio589185.this.playlist);
                        Audio589185.this.audioService.startPosition = 0;
                        Audio589185.this.audioService.setAutoResume(false);
                    }
                    else if (Audio589185.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio589185.this.playlist = servicePlaylist;
                        Audio589185.this.audioService.startPosition = 0;
                        Audio589185.this.audioService.setAutoResume(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio589185.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending autoPlayTrack takes precedence over pendingRefresh, and both are
                    // cleared so the start happens once. The start happens even when the player
                    // holds another list, because playTrack hands this list over.
                    if (Audio589185.this.autoPlayTrack >= 0) {
                        Audio589185.this.playTrack(Audio589185.this.autoPlayTrack);
                        Audio589185.this.autoPlayTrack = -1;
                        Audio589185.this.pendingRefresh = false;
                    }
                    else if (Audio589185.this.pendingRefresh) {
                        Audio589185.this.playTrack(0);
                        Audio589185.this.pendingRefresh = false;
                    }
                }
                Audio589185.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared, so the next playTrack binds again.
                Audio589185.this.serviceBound = false;
            }
        };
        // Stores the cache service, points it at audio_cache.dat and asks it to load this screen's
        // own cache file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio589185.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio589185.this.cacheBound = true;
                Audio589185.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio589185.this.cacheService.requestLoad("Audio589185_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Losing the cache connection also clears serviceHandle.
                Audio589185.this.cacheBound = false;
                Audio589185.this.serviceHandle = null;
            }
        };
        // Each run flips the elapsed-time view between visible and invisible, so repeated runs
        // make it blink; stopBlinking stops the runs and forces it visible.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio589185.this.currentTimeView != null) {
                    final TextView timeView = Audio589185.this.currentTimeView;
                    int visibility;
                    if (Audio589185.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Audio589185.this.blinkVisible = !Audio589185.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Nothing to show before the player connects; the loop also ends here once
                // onDestroy clears audioService.
                if (Audio589185.this.audioService == null) {
                    return;
                }
                if (Audio589185.this.seekBar != null) {
                    final int position = Audio589185.this.audioService.getCurrentPosition();
                    // -1 means the player has no position; the bar receives that value and the
                    // text shows 0:00.
                    if (position != -1) {
                        Audio589185.this.seekBar.setProgress(position);
                        Audio589185.this.setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        Audio589185.this.seekBar.setProgress(position);
                        Audio589185.this.setCurrentTime("0:00");
                    }
                    // Reposting only while playing lets a pause or stop end the loop;
                    // updatePlaybackUi restarts it when playback resumes.
                    if (Audio589185.this.audioService.isPlaying()) {
                        Audio589185.this.seekBar.postDelayed(Audio589185.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException, and callers in this class pass only the three constants.
     */
    private String getRingtoneTypeName(final int type) {
        int id;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(id);
    }

    /**
     * The pending ringtone request: code 1 ringtone, 2 notification sound, 3 alarm, matching the
     * context menu group ids, and the row index. Both are -1 when nothing is pending, and they
     * carry the request across the settings screen and the permission prompt.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * First stage on devices that need WRITE_SETTINGS: the request is stored, then a dialog asks
     * the user. OK opens the system write settings screen with request code 50, and
     * onActivityResult resumes from the stored fields; cancel, any other button or dismissing the
     * dialog clears them.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev845013.app1028284"));
                        Audio589185.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio589185.this.permissionRequestCode = -1;
                        Audio589185.this.permissionTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio589185.this.permissionRequestCode = -1;
                        Audio589185.this.permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio589185.this.permissionRequestCode = -1;
                Audio589185.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Second stage, reached once writing settings is allowed. With storage permission the item is
     * set at once and the request cleared. Otherwise a rationale dialog or the system prompt
     * follows, with the request code reused as permission request code so
     * onRequestPermissionsResult can tell the sound type apart.
     */
    private void checkPermissionAndSetAs(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Without storage permission the action continues asynchronously in
        // onRequestPermissionsResult, which reads the stored track index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code, which equals requestCode unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio589185.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio589185.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Audio589185.this.permissionRequestCode = -1;
                                Audio589185.this.permissionTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio589185.this.permissionRequestCode = -1;
                                Audio589185.this.permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio589185.this.permissionRequestCode = -1;
                        Audio589185.this.permissionTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes 1 to 3 map to ringtone, notification and alarm; any other code only clears the
            // pending request.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void savePlaylist() {
        // The list goes into the manager's static holder before the SAVE action starts, so the
        // service finds it there; the file name ties the save to this screen.
        final Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.SAVE", null, this, Audio589185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589185_playlist.json");
        Audio589185_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * maxAge is the maximum age in milliseconds a saved list may have before PLAYLIST_NOT_LOADED
     * triggers an expand.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager answers with a broadcast that PlaylistManagerReceiver handles:
        // PLAYLIST_LOADED with a usable saved list, PLAYLIST_NOT_LOADED otherwise, which triggers
        // an expansion.
        final Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.LOAD", null, this, Audio589185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589185_playlist.json");
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called when a lookup ends. It clears the pending request, then on the main thread removes
     * the progress dialog, fills the dialog texts and shows dialog 2. With a stream status the
     * title becomes the item title, a blank line and the song title, for example Radio then Song,
     * and a status block lists online state, listeners, peak, maximum and bitrate; without it only
     * title and description are set.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio589185.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // StreamStatus.empty() is compared by identity. It is what onPrepareDialog
                    // passes for a stream whose lookup failed before, and then only the title is
                    // shown.
                    if (status != null && status != StreamStatus.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfoTitle;
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        Audio589185.this.trackInfoTitle = trackInfoTitle;
                        final StringBuilder sb = new StringBuilder();
                        // A non-zero onlineStatus reads as online, zero as offline.
                        sb.append(Audio589185.this.getString(status.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(Audio589185.this.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio589185.this.getString(R.string.metadata_peak_listeners, status.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio589185.this.getString(R.string.metadata_max_listeners, status.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio589185.this.getString(R.string.metadata_bitrate, status.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        Audio589185.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Audio589185.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked so values from an earlier track cannot
                    // show in this dialog.
                    Audio589185.this.trackInfoArtist = "";
                    Audio589185.this.trackInfoAlbum = "";
                    Audio589185.this.trackInfoYear = "";
                    Audio589185.this.trackInfoDescription = item.description;
                    // Each new dialog opens scrolled to the top.
                    Audio589185.this.trackInfoScrollY = 0;
                    Audio589185.this.showingTrackInfo = true;
                    Audio589185.this.showDialog(2);
                    Audio589185.this.differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: no task or item is pending.
     */
    static void finishTrackInfoRequest(final Audio589185 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    // New track info opens scrolled to the top.
    static void updateTrackInfoText(final Audio589185 activity) {
        activity.trackInfoScrollY = 0;
    }

    // showTrackInfo does nothing more before dialog 2 is shown, so neither does this.
    static void prepareTrackInfoDialog(final Audio589185 activity) {
    }

    /**
     * SHUFFLE keeps the current drawable and tints it onColor; SEQUENTIAL resets the drawable and
     * tints it offColor; any other mode gets the same off look and returns before the shared tint
     * below.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.offColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.onColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the player's list, redraws the icon, stores the
     * mode name under PLAYLIST_MODE and shows the toast text when one is given; menu callers pass
     * null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled only when this screen has no list or hasSameOrder
            // reports a different order, avoiding a second shuffle when both already hold matching
            // order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in offColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in onColor; the tint applied after the switch decides the final color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.offColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.onColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.onColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the player and on this list, redraws the icon, stores the name under
     * REPEAT_MODE and shows the toast text if any. It works with no player or list, so the stored
     * mode still applies when they appear later.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, so callers switch on the button constant;
        // dismissing the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and this list is the one in the player. GONE
     * leaves a single button in the slot.
     */
    private void setPlayingControls(final boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        // Buttons are looked up lazily because they live in the controls layout inflated in
        // onCreate.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI whose last metadata lookup failed. lastBadUri is volatile
     * because it is written from the lookup callback.
     */
    private boolean differsFromLastBadUri(final String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    // True when the cache service has a file for the given cached name on disk.
    private boolean cachedFileExists(final String cachedName) {
        return this.cacheService != null && cachedName != null && cachedName.length() > 0 && new File(this.cacheService.getFilePath(cachedName)).exists();
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and its text replaced
     * on later calls.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sets onColor and offColor, then tints the controls. color -1 means take the primary color of
     * the toolbar theme; without a toolbar theme onColor keeps its previous value. offColor is
     * onColor dimmed by that theme, or equal to onColor without one. Transport buttons, title and
     * times get onColor; shuffle and repeat start with offColor until updateModeIcons retints
     * them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.onColor = color;
            }
        }
        else {
            this.onColor = color;
        }
        this.offColor = this.onColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.offColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.onColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.onColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.onColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.onColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index gives an item and
     * that item is not a live stream, then hands item, folder and type to SetRingtoneService. Each
     * failing check shows its own long toast instead of starting the service.
     */
    private void setAsRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23, writing system settings needs a user grant, which Settings.System.canWrite
     * reports; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner replaces it now and no request is kept; otherwise
     * progressRunning remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean progressRunning = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        }
        this.progressRunning = progressRunning;
    }

    /**
     * Restores the normal refresh icon and drops any remembered spinner request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressRunning = false;
    }

    /**
     * True only when the player is connected and holds the same list as this screen. Controls,
     * seek handling and the player receiver use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The stored name wins. Because OFF's name is the default, savedMode is null only when
     * getPrefs returns null; then this list's mode, the player's mode and OFF follow in turn. The
     * stored string must be an enum constant name, as setRepeatMode writes.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = savedMode) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = savedMode) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A different file from getPreferences(Context.MODE_PRIVATE), which holds the list position
     * and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev845013.app1028284.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row under listIndex, plus the player state name and current
     * track when a list exists, in the activity's own preferences. A -1 from the layout manager,
     * as when no row is fully visible, becomes 0. Runs in onPause and before a refresh so
     * refreshPlaylistView can scroll back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible;
            if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Shows the current list, creating the adapter on first use and swapping its list afterwards,
     * scrolls to the saved row, then handles a pending start when both list and player exist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589185));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds before ||, so the start happens when the player is stopped, or paused
                // on another list. A player paused on this list keeps its pause, yet autoPlayTrack
                // is still consumed.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no refresh pending the method ends here and pendingRefresh stays false.
                if (!this.pendingRefresh) {
                    return;
                }
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * Starts a row: sets it current, hands the whole list to the player and sends the play action
     * with the index. The item comes from the adapter, so an index the adapter cannot resolve, or
     * a missing player, does nothing beyond moving the current index. titleView is dropped so
     * updatePlaybackUi shows the new now-playing text.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            // If the player is not bound, the same intent binds it; the UI then refreshes in
            // onServiceConnected rather than here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Syncs seek bar, times, title and buttons with the player. While it holds this list the bar
     * is enabled, ranges over the duration, shows the position and restarts the per-second updater
     * when playing; otherwise everything resets to 0:00 and no_track and rows are redrawn. The bar
     * is looked up on each call because onStop drops it.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing real is showing, so a title set by a
                    // broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTime(positionText);
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    // An unknown duration of -1 shows 0:00 as total time.
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    this.setTotalTime(durationText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks only when this list is playing, but the elapsed text follows
                // the thumb either way; progress set by code is ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio589185.this.audioService != null) {
                            if (Audio589185.this.isPlayingPlaylist()) {
                                Audio589185.this.audioService.seekTo(progress);
                            }
                            Audio589185.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setPlayingControls(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayingControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A String argument selects this overload over Activity.setTitle(CharSequence), so it sets the
     * track title text, not the window title.
     */
    private void setTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Blinking stops only once the time view is known, and the view is forced visible so it cannot
     * stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Zeros the bar and the elapsed text, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Redraws both mode icons from the stored modes or their fallbacks.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    // Hands the new playlist to the player, keeping the current track when the player already plays the same list.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the player's list matches this screen's old list it is handed over
                // directly; otherwise it must be the same list as the new one, or the method
                // returns and the player keeps its unrelated list.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's own index is trusted only while the new list's item there is
                    // the one really playing. Otherwise the playing item is searched for in the new list,
                    // first by identity and then by URI. For example, if a refresh moved the
                    // playing track from position 2 to 5, the new list's current index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state so rows can show it right away.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * The shell built here carries id, modes and owner through the static holder; the spinner
     * shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio589185_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio589185/playlist_1028284_845013_589185";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio589185_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589185_track_files);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589185_track_titles);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589185_track_descriptions);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589185_track_types);
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589185_playlist.json");
        intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored; any other index starts that row.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // Each entry uses its group id for the action and its item id for the row, which
        // onContextItemSelected decodes. Track info needs a real item, and the ringtone entry also
        // needs a phone.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Group ids pick the action and the item id is the row index; -1 goes to super. Every
        // handled group returns true, even when its flag is off or nothing could be done.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1: {
                // Ringtone, notification and alarm share one path: without write settings access
                // that request comes first, otherwise the storage check runs.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetAs(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetAs(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetAs(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            // An item that yields no text is shared as listening to the app name.
                            final String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download then play: live streams and items that cannot be cached are skipped. The
            // play intent targets AudioService with the row, player type 0, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the saved list, so playback
            // can start with the right list once the download is done.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                        return true;
                    }
                    // Fresh request codes keep each PendingIntent distinct, since extras alone do
                    // not tell two otherwise equal PendingIntents apart.
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_MANAGER_PREFIX", Audio589185_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio589185_PlaylistManager.createLoadIntent(this, "Audio589185_playlist.json");
                    // The nested PendingIntent starts the manager's load of this screen's saved
                    // list file.
                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service queues the download directly; otherwise the
                        // DOWNLOAD action with AUTOPLAY true carries the play intent to the
                        // service.
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return true;
            }
            case 12: {
                // Download only: the same item checks apply, and the fallback intent sets AUTOPLAY
                // false.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.downloadItem(item.uri);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Both groups start the row the same way a tap does.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause acts only on the row that is the current track of the list being played.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop follows the same rule as pause.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Restart: for the playing row the player seeks to 0 and the cached progress
                // resets; for other rows only the cached progress resets, and only when a cache
                // service is bound. Rows are redrawn only when one of these happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete goes to the bound cache service, or through the DELETE action when it is
                // not bound.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.deleteItem(item.uri);
                    }
                    else {
                        final Intent deleteIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio589185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper for the material style.
        return Audio589185.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 returns from the write settings screen. If access is now granted and a
        // request is stored, it continues to the storage check; if not, the request is dropped.
        // super always receives the result as well.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.checkPermissionAndSetAs(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches the control buttons by view id. Play hands this list to the player and plays
        // its current index, or 0 without a list. Prev and next go to the player when this list is
        // playing; otherwise they only move the local selection and redraw rows. Shuffle toggles
        // and repeat cycles, each with a toast.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Without this list playing, prev and next change the selection without starting
                // playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The stored mode decides the toggle, so SEQUENTIAL turns into SHUFFLE and any
                // other mode into SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Starting from OFF, three presses give ONE_TRACK, ALL_TRACKS and then OFF again.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Sets up the screen in order: controls, list view, saved state, auto-play row, playlist
        // source, volume stream, ad, rotation and colors. The list is either requested from the
        // manager, arriving later by broadcast, or built at once from resource arrays.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio589185_activity_title);
        // setInflatedId(View.NO_ID) makes the inflated controls keep the id from their own
        // layout.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation because they come from the controls layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote. A saved pending item counts as track info in
        // progress, just like an open dialog.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitle(this.statusText);
            }
            // These restore the spinner request, the refresh action and the expandable flag as
            // they were before recreation.
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no automatic start.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // If the manager is already loading or expanding, as during recreation, no second load is
        // started. The spinner is restored while it expands.
        if (!Audio589185_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589185_track_types, R.array.Audio589185_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisec;
                // With no track info open or pending, a saved list up to 86400000 ms old, which is
                // 24 hours, is accepted; otherwise 0 is passed as the limit.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAgeMillisec = 86400000L;
                }
                else {
                    maxAgeMillisec = 0L;
                }
                this.loadPlaylist(maxAgeMillisec);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio589185/playlist_1028284_845013_589185";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio589185_track_files, R.array.Audio589185_track_titles, R.array.Audio589185_track_descriptions, R.array.Audio589185_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the restored bundle
            // values stay.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589185_track_types, R.array.Audio589185_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio589185_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may later apply the
        // toolbar text color instead.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates the two managed dialogs. Dialog 2 shows track info in an inflated view kept in
        // trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clear
        // showingTrackInfo so recreation does not reopen it. Dialog 3 is an indeterminate progress
        // dialog whose cancel stops the lookup.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio589185.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio589185.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio589185.this.pendingTask != null) {
                            Audio589185.this.pendingTask.cancel(true);
                            Audio589185.this.pendingTask = null;
                            Audio589185.this.pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) create a new one.
                            Audio589185.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that the item is known.
            if (this.progressRunning) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops an unfinished lookup, forgets the player and stops blinking before the activity is
        // destroyed.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled stays false for unknown items, for repeat items without a list and for the
        // shuffle items, so super also sees those.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a track in the player, the text comes from its now-playing text, plus the
                // URI for remote items; otherwise from this list's current item; with neither,
                // from the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Saves scroll and player state each time the screen leaves the foreground and ends the
        // retaining window.
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the stored texts, or starts the lookup for dialog 3.
        if (id == 2) {
            // Each section shows with its heading and divider only when its text is non-empty and
            // is GONE otherwise; the title falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio589185.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Lookups by item kind: a live stream not known to fail gets an online metadata query,
            // a known failing one shows just its title; assets are read through their file
            // descriptor and other items are queried remotely. Each task reports to its listener
            // object.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.differsFromLastBadUri(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final OnlineMetadataTask onlineMetadataTask = new OnlineMetadataTask(new Audio589185_MetadataListener(this, pendingItem));
                        this.pendingTask = onlineMetadataTask;
                        onlineMetadataTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamStatus.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio589185_TrackInfoCallback trackInfoListener = new Audio589185_TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder audio and URI a.mp3 the asset path is audio/a.mp3; a null or
                        // empty folder leaves the URI unchanged.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened still shows its title and description.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio589185_TrackInfoFallback(this, pendingItem));
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                this.pendingTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // No pending item, as when the progress dialog is restored after its lookup ended, so
            // the dialog is removed instead of hanging, and a toast says so.
            if (this.handler != null) {
                this.handler.post(new Audio589185_TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio item that matches the stored shuffle and repeat modes each time the
        // menu opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Maps the permission request code back to the sound type and uses the stored row index.
        switch (requestCode) {
            case 1: {
                // A denial does nothing, and the pending request is cleared below either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react when the screen comes back: an EXPANDED status triggers a
        // new expansion, a SAVED one reloads with the 24 hour limit and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio589185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the keys onCreate reads back. The dialog's scroll offset is read live from its
        // view, and only while it is showing.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the player unless already bound or requested, registers the
        // three local receivers once each until onStop, and draws the controls. Until the
        // connection arrives updatePlaybackUi shows the idle state.
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev845013.app1028284.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless a save is already running, cancels the
        // cache sync, unbinds, unregisters receivers and drops cached views and the spinner.
        super.onStop();
        if (this.playlistExpandable && !Audio589185_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A requested but unconnected binding is also unbound, since bindService was already
        // called for it.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping cached views makes the next lookups find them again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * swatchColor == -1 means no toolbar color. The controls background keeps its color, but the theme
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout playerBackground = (LinearLayout) this.findViewById(R.id.music_controls);
            if (playerBackground != null) {
                playerBackground.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the screen layout through MivorioActivity's setContentView hook.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's result broadcasts, RINGTONE_SET and ERROR, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED take the manager's current list,
     * apply the stored modes, hand it to the player and redraw; LOADED also saves it and refreshes
     * playback, while EXPANDED ends the spinner. NOT_LOADED starts an expansion, and an ERROR of
     * kind ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds first, so the player is not updated when missing or when it holds a
                // list other than this screen's previous one; a player with no list can take the
                // new one.
                if (Audio589185.this.audioService == null || Audio589185.this.audioService.getPlaylist() != null && !Audio589185.this.audioService.getPlaylist().isSamePlaylist(Audio589185.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio589185.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio589185.this.getShuffleMode();
                final Playlist currentPlaylist = Audio589185_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio589185.this.playlist = currentPlaylist;
                    // Stored modes override those saved with the list.
                    Audio589185.this.playlist.repeatMode = repeatMode;
                    Audio589185.this.playlist.shuffleMode = shuffleMode;
                    Audio589185.this.syncWithServicePlaylist(Audio589185.this.playlist);
                    Audio589185.this.refreshPlaylistView();
                    Audio589185.this.updateModeIcons();
                    Audio589185.this.savePlaylist();
                    if (updateService) {
                        Audio589185.this.audioService.setPlaylist(Audio589185.this.playlist);
                        Audio589185.this.audioService.startPosition = 0;
                    }
                    Audio589185.this.updatePlaybackUi();
                    // Blinking resumes if the player is paused on the newly loaded list.
                    if (Audio589185.this.audioService != null && Audio589185.this.isPlayingPlaylist() && Audio589185.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio589185.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                Audio589185.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio589185.this.audioService == null || Audio589185.this.audioService.getPlaylist() != null && !Audio589185.this.audioService.getPlaylist().isSamePlaylist(Audio589185.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio589185.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio589185.this.getShuffleMode();
                final Playlist currentPlaylist = Audio589185_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio589185.this.playlist = currentPlaylist;
                    Audio589185.this.playlist.repeatMode = repeatMode;
                    Audio589185.this.playlist.shuffleMode = shuffleMode;
                    Audio589185.this.syncWithServicePlaylist(Audio589185.this.playlist);
                    Audio589185.this.refreshPlaylistView();
                    Audio589185.this.updateModeIcons();
                    if (updateService) {
                        Audio589185.this.audioService.setPlaylist(Audio589185.this.playlist);
                        Audio589185.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not the manager supplied a list.
                Audio589185.this.hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev845013.app1028284.Audio589185.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; save and load errors change
                    // nothing on screen.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio589185.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts onto the controls, but only while the player holds this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio589185.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                // Each playback state sets buttons and blinking: Preparing shows pause with a
                // fresh title, Stopped resets and clears a real title, Playing redraws fully and
                // Paused starts blinking. Rows are redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio589185.this.audioService != null) {
                            Audio589185.this.setTitle(Audio589185.this.audioService.getNowPlayingText());
                        }
                        Audio589185.this.setPlayingControls(true);
                        Audio589185.this.stopBlinking();
                        if (Audio589185.this.seekBar != null) {
                            Audio589185.this.seekBar.setProgress(0);
                        }
                        Audio589185.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio589185.this.resetSeekBar();
                        Audio589185.this.setPlayingControls(false);
                        Audio589185.this.stopBlinking();
                        if (Audio589185.this.statusText != null && !Audio589185.this.statusText.equals(Audio589185.this.getString(R.string.no_track))) {
                            Audio589185.this.setTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio589185.this.updatePlaybackUi();
                        Audio589185.this.setPlayingControls(true);
                        Audio589185.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio589185.this.setPlayingControls(false);
                        Audio589185.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio589185.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio589185.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.SEEK_POSITION", 0);
                    Audio589185.this.seekBar.setProgress(position);
                    Audio589185.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the player is stopped and a
                // real title shows becomes empty, so a stopped player shows no stale title.
                if (text != null && text.length() != 0) {
                    if (Audio589185.this.audioService != null && Audio589185.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio589185.this.statusText != null && !Audio589185.this.statusText.equals(Audio589185.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio589185.this.getString(R.string.no_track);
                }
                Audio589185.this.setTitle(text);
                return;
            }
            if (!"com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev845013.app1028284.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts put their message into the title.
                final String error = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio589185.this.setTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        Audio589185 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CachePolicy.isCachingEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isItemPlaying = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone, or with caching off, is
                                // marked uncached; an entry in DOWNLOADED state but not flagged is
                                // flagged when its file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries are started again, but only
                                // cacheable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isItemPlaying)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the player; a
                            // stopped player leaves it as is and skips changed.
                            if (matches && isItemPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws rows on the main thread when something changed and the task was not
            // cancelled, so a cancel from onStop skips the redraw.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
