/*
 * Runs one audio section's playlist screen: it builds the playlist from resources or has
 * Audio589179_PlaylistManager load, expand and save it, binds AudioService for playback, and
 * mirrors its local broadcasts in the controls. PlaylistManagerReceiver swaps in loaded lists and
 * passes them on through syncPlaylistToService. For track info, the context menu sets pendingItem
 * and shows dialog 3, onPrepareDialog starts the fetch, and its callback fills the trackInfo
 * fields and shows dialog 2; all of these survive recreation. Ringtone export carries the
 * pendingPermission fields across the permission round trips. Shuffle and repeat modes persist in
 * a named preferences file.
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
import android.graphics.drawable.Drawable;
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
 * Playlist screen with player controls, track info dialogs, cache actions and ringtone export for
 * one audio section.
 */
public class Audio589179 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Name of this screen's own cache file. cacheServiceConnection makes it current in the cache
     * service right after the shared "audio_cache.dat" has been requested.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio589179_cache.dat";
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" name.
     */
    private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();
    /**
     * Assigned in onCreate. onClick, playTrack, refreshPlayerView and the receivers call it
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaylistState to store the first fully visible row and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected leaves it in
     * place, so a non-null value does not prove the binding is still live; most callers test only
     * for null before sending intents built from its actions.
     */
    private AudioService audioService;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and both share paths pass it to
     * AppNameResolver.getAppName for the fallback text.
     */
    int appNameResId = -1;
    /**
     * When null, the cache actions in onContextItemSelected fall back to explicit intents for
     * AudioCacheService; cancelling a download (group 13) has no such fallback and does nothing.
     */
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's list, or after
     * syncPlaylistToService hands it over, this may be the very object the service plays, so
     * changes to its current index or modes reach the service too.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheServiceConnectionState;
    /**
     * Cancelled and dropped in onStop. CacheSyncTask checks isCancelled between items, so a cancel
     * ends its scan early and suppresses its redraw.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver. All three receivers use this
     * in-process manager, so they only see broadcasts sent within the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views cached on first lookup by setTotalTimeText, setCurrentTimeText and setTrackTitle.
     * refreshPlayerView looks the seek bar up again on every call instead of trusting the cached
     * one.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The pending ringtone request is -1/-1 when none is waiting; both values are always set and
     * cleared together.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * The last text given to setTrackTitle. It is saved under "StatusText", put back into the
     * title in onCreate, and compared with the "no track" string to decide whether
     * refreshPlayerView and the broadcast receiver may replace or clear it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in onStart; the intents built in this class still send
     * player type 0 regardless of it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created lazily by showToast and reused for every later message, so one toast shows at a
     * time.
     */
    private Toast toast = null;

    /**
     * These colours stay in use until applyThemeColors resolves them from the theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * covers the wait in between.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context-menu and options-menu entries. They start true and no code
     * in this class changes them, so every entry they guard is offered, apart from the ringtone
     * entry on a device without telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the blink runnable applies next to the current-time label. It flips on every
     * tick, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it, such as the track-info results and fallbacks, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * When true, track 0 plays as soon as both the playlist and the service are present.
     * refreshAdapter and onServiceConnected both check it, and whichever of them plays clears it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;

    private static boolean trackInfoEnabled = true;

    /**
     * Found in onCreateOptionsMenu. It is null before the menu exists or when the refresh action
     * is removed, and spinner requests made meanwhile wait in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * True for expandable playlists. It is saved as "NeedRefreshAction", so a recreated screen
     * keeps the refresh item without asking Playlist.isExpandable again.
     */
    private boolean needRefreshAction;
    /**
     * Saved as "PlaylistIsExpandable". onRestart and onStop act only when it is set, because only
     * expandable lists are loaded and saved through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 should be showing. It is saved as "ShowingTrackInfo", and
     * onPrepareDialog refills dialog 2 only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The track to play once both the playlist and the service are ready, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * A stream URL whose online metadata is skipped, kept across recreation under "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * The six strings shown in dialog 2. They are written by fillTrackInfo or the track-info
     * callback classes and saved across recreation. A null or empty value hides its section,
     * except the title, which falls back to a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before showDialog(3) and saved as
     * "GettingTrackInfo". It is cleared when a result arrives, the fetch fails to open an asset,
     * the progress dialog is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem, kept so the progress dialog's cancel and onDestroy can
     * stop it. It is null whenever no fetch is running.
     */
    TrackInfoTask pendingTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's text, saved as "TrackInfoScrollY". Each new result resets it to
     * 0, so the text opens at the top, while a recreation restores the saved offset.
     */
    int trackInfoScrollY;

    /**
     * For example, "Audio" lower-cased and given the suffix yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "Song", album "A", year "2000" gives "Song (A,
     * 2000)"; with no album and artist "B", year "1999", it gives "Song (B, 1999)". A URL is
     * appended after one space.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbumSet = null != album && album.length() > 0;
                boolean isArtistSet = null != artist && artist.length() > 0;
                boolean isYearSet = null != year && year.length() > 0;
                // The parentheses appear only when at least one of album, artist and year is
                // non-empty. A title alone is used bare, for example just "Song".
                if (isAlbumSet || isArtistSet || isYearSet) {
                    description = title + " (";
                    // With an album the order is album, artist, year; without one it is artist,
                    // year. A title with only a year gives "Song (2000)".
                    if (isAlbumSet) {
                        description += album;
                        if (isArtistSet) {
                            description += ", " + artist;
                        }
                        if (isYearSet) {
                            description += ", " + year;
                        }
                    } else {
                        if (isArtistSet) {
                            description += artist;
                            if (isYearSet) {
                                description += ", " + year;
                            }
                        } else if (isYearSet) {
                            description += year;
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Remote items append their uri even when the description is already complete, so
                // "Song (A)" for a remote item becomes "Song (A)", a space, and the uri.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += ' ';
                    }
                    description += item.uri;
                }
            } else {
                // With no title, only the uri is used, or an empty string when there is none.
                String itemUri = item.uri;
                description = null != itemUri && itemUri.length() > 0 ? item.uri : "";
            }
        }

        // A non-empty description is wrapped by the listening_to format string. A null item, or
        // one with neither title nor uri, yields "", which both share paths replace with the app
        // name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, including NO_POSITION, are ignored.
        if (position >= 0) {
            // playTrack moves the playlist's current index first, so the row becomes current even
            // when no service is connected and nothing starts playing.
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An index outside the playlist yields an empty menu. A null item gets a generic header
        // and no track-info entry.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // The menu item id carries the row position and the group id the action, which
                // onContextItemSelected decodes. Group 6 is track info, and groups 1 to 4 are
                // ringtone, notification sound, alarm sound and share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio589179_activity_title);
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
        // The parent activity classes come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                // Request code 50 comes from requestWriteSettingsPermission. The ringtone flow
                // resumes only when settings can now be written and a pending action was recorded;
                // -1 in either field means there is nothing to resume.
                if (-1 != this.pendingPermissionRequestCode && -1 != this.pendingPermissionTrackIndex) {
                    this.ensureStoragePermission(this.pendingPermissionRequestCode, this.pendingPermissionTrackIndex);
                }
            } else {
                // Write-settings access was not granted, so the pending ringtone action is
                // dropped. A later permission result must not act on a stale track index.
                this.pendingPermissionRequestCode = -1;
                this.pendingPermissionTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50 after it has been handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            // Play always hands the local playlist to the service first, so the service switches
            // to this screen's list even if it was playing another one.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    // startPosition is reset to 0 before every play request sent to the service.
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play intent built in this class.
                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    // Pause and stop act on whatever the service is playing, even another
                    // playlist; only prev and next check isCurrentPlaylistPlaying first.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If the service is on this playlist, it moves; otherwise only the local cursor
                // moves and the list is redrawn.
                if (this.isCurrentPlaylistPlaying()) {
                    // isCurrentPlaylistPlaying returns true only with a non-null audioService, so
                    // the service is present on this branch.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (null != playlist) {
                        // The advance reason MANUAL is passed, marking this as a step the user
                        // chose.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode reads the stored preference, so the toggle flips the saved mode
                // even before any playlist has loaded.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // getRepeatMode also reads preferences, so the cycle continues from the last saved
                // mode rather than from the playlist's field.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist position and the group id selects the action;
        // NO_POSITION means no row.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            // Group 6 opens the track info dialog; all other groups are item actions.
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // Write-settings access is checked first. Without it the user is sent
                            // to system settings, and the flow resumes in onActivityResult with
                            // the same group id and row; with it, the storage permission check
                            // follows at once.
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(1, position);
                            } else {
                                this.requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(2, position);
                            } else {
                                this.requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(3, position);
                            } else {
                                this.requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            // error holds a string resource id, with 0 meaning none. One pass
                            // produces at most one of the two outcomes: an error toast or a share
                            // intent.
                            int error = 0;
                            Intent shareIntent = null;

                            if (null != this.playlist) {
                                // getItem may return null for this row, which gives the
                                // could_not_get_selected_item toast instead of a share.
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (null != audioItem) {
                                    String description = this.describeItem(audioItem);
                                    // An empty description falls back to the app name.
                                    if (0 == description.length()) {
                                        description = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                                } else {
                                    error = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                error = R.string.error_no_playlist;
                            }

                            if (0 != error) {
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                            if (null != shareIntent) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    default:
                        // Groups 11 to 19 are handled here; any other group goes to the superclass
                        // and returns its result.
                        switch (groupId) {
                            case 11: {
                                if (null != this.playlist) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    // Downloads apply only to remote items that are not live
                                    // streams.
                                    if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator.next(). With flags 0, Android returns an
                                        // existing matching PendingIntent unchanged. A reused code
                                        // could therefore replay an older track index or title
                                        // instead of this one.
                                        int requestCode = IdGenerator.next();
                                        // The playlist and title are captured now, so the
                                        // PendingIntent carries this playlist's id and this row's
                                        // title.
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        // The intent names AudioService directly rather than
                                        // audioService.getClass(), so it can be built while no
                                        // service is bound.
                                        Intent playIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                                        if (null != currentPlaylist) {
                                            playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_MANAGER_PREFIX", Audio589179_PlaylistManager.getActionPrefix());
                                        if (null != title && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TITLE", title);
                                        }
                                        // The service also receives a PendingIntent that loads
                                        // this playlist's file through the playlist manager,
                                        // created with its own fresh request code.
                                        Intent loadIntent = Audio589179_PlaylistManager.createLoadIntent(this, "Audio589179_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (null == autoplayIntent) {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                        // With a bound cache service the download starts directly;
                                        // otherwise an intent carries the same URI and autoplay
                                        // PendingIntent.
                                        if (null != audioCacheService) {
                                            // The bound cache service gets the autoplay
                                            // PendingIntent directly with the two flags shown; the
                                            // intent path sends the same uri with AUTOPLAY set to
                                            // true.
                                            audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                                break;
                            }
                            case 12: {
                                if (null != this.playlist) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    // Group 12 applies the same eligibility test as group 11 but
                                    // downloads without autoplay, and its intent sends AUTOPLAY
                                    // false.
                                    if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (null != audioCacheService) {
                                            audioCacheService.downloadItem(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            case 13: {
                                // Cancelling needs a bound cache service, and it is silently
                                // skipped without one.
                                if (null != this.playlist && null != audioCacheService) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (null != audioItem) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            }
                            case 14:
                            case 15: {
                                // Groups 14 and 15 both play the row exactly as a tap on it does.
                                this.playTrack(position);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            case 16: {
                                // Pause and stop are sent only when the service is on this
                                // playlist and the position is playable, so another playlist is
                                // never affected.
                                if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    // startPosition 0 and auto-resume off are set on the bound
                                    // service before the pause intent, the same pair group 17 sets
                                    // before stop.
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    this.startService(pauseIntent);
                                }
                                break;
                            }
                            case 17: {
                                if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    this.startService(stopIntent);
                                }
                                break;
                            }
                            case 18: {
                                if (null != audioService && null != playlist) {
                                    boolean isChanged = false;
                                    // When the service is playing this playlist the player seeks
                                    // to 0 as well; otherwise only the cached position is reset.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (null != audioCacheService) {
                                            // playlist.getUri(position) supplies the key under
                                            // which the cache records this row's progress.
                                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                        }
                                        isChanged = true;
                                    } else if (null != audioCacheService) {
                                        audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                        isChanged = true;
                                    }
                                    // The list is redrawn only when a position was actually reset.
                                    if (isChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (null != adapter) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            case 19: {
                                if (null != this.playlist) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (null != audioItem) {
                                        if (null != audioCacheService) {
                                            // Deletion has no cacheable or live-stream check,
                                            // unlike the download groups, so any row with an item
                                            // can be deleted.
                                            audioCacheService.deleteItem(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
                                            this.startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                // An unknown group is the only case that leaves through the
                                // superclass from inside this branch; every other path reaches the
                                // return true below.
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else {
                if (null != this.playlist) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to decide which metadata fetch to start.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
            }
            // Every handled group, and one with nothing to act on, reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is taken here, before onStart, which needs it to register
        // the three receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio589179_activity_title);

        boolean trackInfoWasVisible = false;

        // The controls come from a ViewStub. When no stub is found, the lookups below still pick
        // up any controls already in the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button routes its clicks to onClick, which tells them apart by view id; a button
        // missing from the layout is simply skipped.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleToggle) {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatToggle) {
            repeatToggle.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on those changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (-1 == this.appNameResId) {
            this.appNameResId = AppNameResolver.getAppNameResId(this);
        }

        if (null != savedInstanceState) {
            // trackInfoWasVisible also becomes true when a metadata fetch was pending, so the
            // playlist reload below passes 0 instead of the 24 h age.
            trackInfoWasVisible = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastBadUri and the six track-info strings are restored unconditionally; getString
            // returns null for any key that was not saved.
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.pendingItem) {
                trackInfoWasVisible = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before any service connects; refreshPlayerView may
            // replace it once the service is known.
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }

            // refreshSpinning holds a spinner request made before the refresh menu item existed;
            // onCreateOptionsMenu replays it.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (null != intent) {
            // The extra is read on every creation, including recreation, because getIntent returns
            // the same intent; refreshAdapter and onServiceConnected consume it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off until something sets it; refreshAdapter and
        // onServiceConnected both check it.
        this.startPlaybackPending = false;

        // While the playlist manager is still loading or expanding, no new load is started; its
        // broadcast will deliver the playlist.
        if (!Audio589179_PlaylistManager.isLoading(this)) {
            // isExpandable decides from the type and file arrays whether the list is built through
            // the playlist manager. The assignment inside the condition stores that answer in
            // playlistExpandable.
            if ((this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589179_track_types, R.array.Audio589179_track_files))) {
                this.needRefreshAction = true;
                // The saved playlist file may be at most 24 h old: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (!this.showingTrackInfo && !trackInfoWasVisible) {
                    this.loadPlaylistFromFile(maxAgeMillis);
                } else {
                    // A max age of 0 is passed when the track info dialog was showing or pending
                    // before recreation.
                    this.loadPlaylistFromFile(0);
                }
            } else {
                // A non-expandable list is built at once from the four resource arrays, with
                // shuffle and repeat modes taken from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses this same playlist id.
                builder.id = "Audio589179/playlist_1028284_845013_589179";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio589179_track_files, R.array.Audio589179_track_titles, R.array.Audio589179_track_descriptions, R.array.Audio589179_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The class name is used as the playlist owner, and it is the same owner that
                // expandPlaylist uses for this activity.
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // audioService is still null in onCreate, because binding starts only in onStart,
                // so refreshAdapter just sets the adapter and restores the scroll here.
                this.refreshAdapter();
            }
        } else {
            // A restored bundle already holds the expandable and refresh flags. They are computed
            // again only on a fresh start.
            if (null == savedInstanceState) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589179_track_types, R.array.Audio589179_track_files);
            }
            // An expansion already under way keeps the refresh spinner going across recreation.
            if (Audio589179_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same ad load into the same layout.
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A null root leaves the inflated view unattached, so the dialog builder can take
                // it as the dialog's content.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both the button and cancel clear showingTrackInfo, so the dialog
                                // is not shown again after recreation.
                                Audio589179.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio589179.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = dlg;
                break;
            case 3:
                // Dialog 3 is only an indeterminate spinner; the fetch it waits for is started in
                // onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so
                        // onPrepareDialog cannot restart the fetch on recreation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            Audio589179.this.pendingTask = null;
                            Audio589179.this.pendingItem = null;
                            Audio589179.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        // Any other id is left to the superclass.
        return null != dialog ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon only when shareMenuEnabled is
        // set; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner requested earlier
        // starts once the item is found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater, the menu and false, and its result is
        // returned as this method's answer.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The pending metadata task is cancelled, so its callback does not reach a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // Clearing pendingItem here does not touch the copy that onSaveInstanceState has already
        // stored, so a recreation can still restart the fetch from the bundle.
        this.pendingItem = null;
        // audioService is dropped so this instance holds no reference to the service once
        // destroyed.
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they fall
                // through to the superclass.
                if (null != this.playlist) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != this.playlist) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != this.playlist) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            // The shuffle items leave isHandled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (null != audioService) {
                    // Stop reaches the service whatever playlist it holds, and the item counts as
                    // handled even with no service.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                isHandled = true;
                break;
            case R.id.share:
                String description = "";
                // Sharing prefers what the service reports, even when it plays another playlist;
                // only without a service track is this playlist's current item described instead.
                if (null != audioService && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The "no track" text is never shared as a title.
                    if (null != nowPlayingTitle && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add their uri after the title, as describeItem does.
                    if (null != currentItem && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += ' ';
                        }
                        description += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                if (0 == description.length()) {
                    // With nothing to describe, the text names the app instead, so a share always
                    // carries some text.
                    description = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(shareIntent);
                isHandled = true;
                break;
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                isHandled = true;
            }
        }
        return isHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshAdapter can
        // restore the scroll.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // super.onPrepareDialog runs first for every id.
        super.onPrepareDialog(id, dialog);
        boolean wantTrackInfo = false;
        switch (id) {
            case 2:
                // Dialog 2 is filled only when showingTrackInfo is set; otherwise onPrepareDialog
                // leaves its previous contents.
                if (this.showingTrackInfo && null != this.trackInfoView) {
                    wantTrackInfo = true;
                }
                break;
            case 3:
                // Managed dialogs are prepared again when the activity is recreated. pendingItem,
                // restored from "GettingTrackInfo", lets the fetch start again after rotation. If
                // it is null, the progress dialog is removed and a toast tells the user.
                AudioItem item = this.pendingItem;
                if (null != item) {
                    // Streams use OnlineMetadataTask for server status. Other items read file
                    // metadata, with AssetInfoTask for assets and RemoteTrackInfoTask for
                    // everything else, each reporting to one of this screen's callback classes.
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // Online metadata is fetched only when this stream URL differs from
                        // lastBadUri. A URL equal to lastBadUri goes straight to the info dialog
                        // with empty metadata.
                        if (this.differsFromLastBadUri(item.uri)) {
                            this.pendingItem = item;
                            OnlineMetadataTask.TrackListener listener = new Audio589179_MetadataListener(this, item);
                            OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
                            // pendingTask is stored before execute, so a cancel of dialog 3 can
                            // reach the task while it runs.
                            this.pendingTask = onlineTask;
                            onlineTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoCallback listener = new Audio589179_TrackInfoCallback(this, item);
                        // isAsset decides whether the uri names a file inside the app's assets
                        // rather than a remote location.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.pendingTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A null or empty folder uses the uri alone.
                                if (null != folder && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                // openFd works only on assets stored uncompressed; any
                                // IOException, a missing file included, takes the fallback below.
                                AssetFileDescriptor afd = this.getAssets().openFd(trackFile);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The pending pair is cleared before the fallback is posted, so a
                                // cancel in the meantime finds no task to stop.
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (null != this.handler) {
                                    // The fallback runs in a later message on the main thread,
                                    // after this method has returned.
                                    this.handler.post(new Audio589179_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            this.pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (null != this.handler) {
                        // TrackInfoError also runs in a later message, after this method returns.
                        this.handler.post(new Audio589179_TrackInfoError(this));
                    }
                }
                break;
        }
        if (wantTrackInfo) {
            // trackInfoView is non-null here, because wantTrackInfo was set only after checking
            // it.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (null != titleText) {
                String trackTitle = this.trackInfoTitle;
                // A missing title shows a placeholder, while other empty fields hide their
                // heading, rule and text together.
                if (null == trackTitle || trackTitle.length() <= 0) {
                    trackTitle = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(trackTitle);
            }
            // In this class, fillTrackInfo, which showTrackInfo uses, always blanks artist, album
            // and year, so a result that goes through it leaves these sections hidden.
            View artistTitleText = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0) {
                if (null != artistTitleText) {
                    artistTitleText.setVisibility(View.VISIBLE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (null != artistText) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != artistTitleText) {
                    artistTitleText.setVisibility(View.GONE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.GONE);
                }
                if (null != artistText) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumTitleText = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0) {
                if (null != albumTitleText) {
                    albumTitleText.setVisibility(View.VISIBLE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (null != albumText) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != albumTitleText) {
                    albumTitleText.setVisibility(View.GONE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.GONE);
                }
                if (null != albumText) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearTitleText = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (null != this.trackInfoYear && this.trackInfoYear.length() > 0) {
                if (null != yearTitleText) {
                    yearTitleText.setVisibility(View.VISIBLE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (null != yearText) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != yearTitleText) {
                    yearTitleText.setVisibility(View.GONE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.GONE);
                }
                if (null != yearText) {
                    yearText.setVisibility(View.GONE);
                }
            }
            // Within this class only fillTrackInfo sets a non-empty server-status text, and only
            // for a status other than empty().
            View shoutcastTitleText = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0) {
                if (null != shoutcastTitleText) {
                    shoutcastTitleText.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastText) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != shoutcastTitleText) {
                    shoutcastTitleText.setVisibility(View.GONE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (null != shoutcastText) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            // Only the description section restores the saved scroll, so without a description the
            // dialog keeps its default scroll.
            View descriptionTitleText = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0) {
                if (null != descriptionTitleText) {
                    descriptionTitleText.setVisibility(View.VISIBLE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (null != descriptionText) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is restored after layout, because scrollTo before layout has no
                    // effect.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (null != scrollView) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                // trackInfoScrollY is read when the runnable runs, not when it is
                                // posted.
                                scrollView.scrollTo(0, Audio589179.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (null != descriptionTitleText) {
                    descriptionTitleText.setVisibility(View.GONE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (null != descriptionText) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem menuItem;

        // The checked radio item mirrors the stored shuffle mode every time the menu is prepared.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                shuffleMode = this.getShuffleMode();
                int menuResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(menuResId);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // repeat_mode_off stays selected if the mode matches none of the cases.
                int menuResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        menuResId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuResId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuResId = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(menuResId);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        switch (permissionRequestCode) {
            // Request codes 1, 2 and 3 match the context-menu group ids for ringtone, notification
            // sound and alarm sound. They are passed through ensureStoragePermission unchanged.
            case 1: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from the pending field, because a permission result carries
                    // only the request code; the reset at the end of the method runs after this
                    // call.
                    this.setRingtoneFromItem(this.pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every permission result, including unknown codes and
        // denials. The next request therefore always starts from -1/-1.
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart, according to the manager's last status.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            // readStatus returns the playlist manager's last recorded result for this screen.
            PlaylistStatus playlistStatus = Audio589179_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a fresh expansion, SAVED reloads the file within the 24 h
            // limit, and any other status leaves the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                this.loadPlaylistFromFile(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is set only while the activity is retained for recreation; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved so that the progress dialog can restart its fetch after
        // recreation.
        if (null != this.pendingItem) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // value is kept.
        if (this.showingTrackInfo && null != trackInfoView) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The six strings are saved whether or not dialog 2 is open, and onCreate restores them
        // unconditionally.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // refreshSpinning is saved so a spinner request still waiting for the menu item resumes
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // statusText lets onCreate put the player title back before the service reconnects.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService between this call and onServiceConnected.
        // onStop unbinds and resets both flags once a bind was asked for.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // sets serviceBound.
            Intent intent = new Intent("com.mivorio.dev845013.app1028284.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver field means it is not registered. onStop unregisters and nulls each one,
        // so every onStart/onStop pair registers exactly once.
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver has branches for all of them except the track
            // change.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success and failure through these two actions.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (null != this.ringtoneReceiver) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // All five of the playlist manager's result broadcasts go to PlaylistManagerReceiver.
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistReceiver) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }
        // Until the service connects, this shows the idle "no track" state; onServiceConnected
        // refreshes it again.
        this.refreshPlayerView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is not already saving or expanding, so this
        // write never competes with one in progress.
        if (this.playlistExpandable && !Audio589179_PlaylistManager.isSaving(this)) {
            // savePlaylist hands the current list to the manager and starts a SAVE request.
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            // The scan checks isCancelled between items, and its onPostExecute skips the redraw
            // once cancelled.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also happens while a bind is still pending, so the connection is released
        // either way and both flags start clean in the next onStart.
        if (serviceBound || serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next update looks them up again instead of writing
        // to views from before the stop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        // The field keeps statusBarColor for the controls' background, while the toolbarColor
        // parameter goes to applyThemeColors.
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != playerControls) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // When toolbarColor is -1, applyThemeColors reads the active colour from the theme itself.
        this.applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // External storage must be mounted. Live streams are rejected with a message naming the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != this.playlist) {
                // An out-of-range position gives null and the could_not_get_selected_item toast
                // rather than an exception.
                AudioItem audioItem = this.playlist.isValidIndex(position) ?
                        this.playlist.getItem(position) :
                        null;
                if (null != audioItem) {
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        String ringtoneTypeName = this.getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasPhoneService = this.hasPhoneService();
                    // The ringtone type needs telephony; notification and alarm sounds can be set
                    // on any device.
                    if (hasPhoneService || RingtoneManager.TYPE_RINGTONE != ringtoneType) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = this.getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int soundTypeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeResId = R.string.alarm_sound;
                break;
            }
            default:
                // Only the three RingtoneManager types used in this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        // The name is a localized string, used inside the error toasts of setRingtoneFromItem.
        return getString(soundTypeResId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        this.statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        // Unlike trackTitleView and seekBar, this cached view is not cleared in onStop.
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int position) {
        if (null != this.playlist) {
            // The current index is set before the service receives the playlist, so the list it
            // gets already points at this track.
            this.playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        // The item is read through the adapter; when no adapter exists yet, nothing plays.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (null != playlistAdapter) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        // Nothing plays when the adapter has no item at this position or the service is not
        // connected yet.
        if (null != audioItem && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            // startPosition is reset and auto-resume turned off on the service before the play
            // intent is sent.
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Unlike the play button's intent, this one carries only the track index, without a
            // player type.
            playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Dropping the title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the service object is known but no longer bound, it is bound again with the play
            // intent; otherwise the player view is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // The play intent doubles as the bind intent, and serviceBinding is set so onStart
                // does not bind a second time while this bind is pending.
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerView();
            }
        }
    }

    private void applyThemeColors(final int toolbarColor) {
        // -1 means take the active colour from the toolbar theme. A theme id of 0 keeps the
        // previous colour.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(Audio589179.this, R.attr.toolbar_theme);
            if (0 != toolbarThemeId) {
                // The primary colour of the themed toolbar context becomes the active tint.
                int activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio589179.this, toolbarThemeId));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = toolbarColor;
        }
        // inactiveColor starts equal to activeColor and is dimmed only when a toolbar theme
        // exists, so without one both tints match.
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(Audio589179.this, R.attr.toolbar_theme);
        if (0 != toolbarThemeId) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(Audio589179.this, toolbarThemeId), this.activeColor);
        }
        // Play, pause, prev, next and both time labels take the active tint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // apply their real state.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (null != playlist) {
            // The local list is reshuffled on every switch to SHUFFLE, even when it was already
            // shuffled.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is updated separately, because it may be a different object from
        // this.playlist.
        Playlist servicePlaylist = null != audioService ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // After onServiceConnected both fields may refer to one list. A service list that
                // already has the local order is not shuffled again, so the order just built is
                // kept.
                if (null == playlist || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon follows the new mode before the preference is written.
        this.updateShuffleIcon(newMode);
        SharedPreferences appPreferences = this.getAppPreferences();
        if (null != appPreferences) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        // A null message keeps the change silent; the options menu passes null, and the toggle
        // button passes text.
        if (null != message && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (null != audioService) {
            // The service gets the mode through its setRepeatMode, while the local list's field is
            // set directly.
            audioService.setRepeatMode(newMode);
        }
        if (null != playlist) {
            playlist.repeatMode = newMode;
        }
        this.updateRepeatIcon(newMode);
        SharedPreferences appPreferences = this.getAppPreferences();
        if (null != appPreferences) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleToggle) {
            // 0 is only a placeholder; each case below either sets a real tint or returns early.
            int color = 0;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleToggle.setImageDrawable(drawable);
                    color = this.inactiveColor;
                    break;
                }
                // Shuffle keeps its current drawable and only changes tint.
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                // Any other mode is drawn like SEQUENTIAL and returns early, having applied its
                // own tint.
                default: {
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleToggle.setImageDrawable(drawable);
                    shuffleToggle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatToggle) {
            int color = 0;
            switch (repeatMode) {
                case OFF: {
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatToggle.setImageDrawable(drawable);
                    color = this.inactiveColor;
                    break;
                }
                case ALL_TRACKS: {
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatToggle.setImageDrawable(drawable);
                    repeatToggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                case ONE_TRACK: {
                    // One-track repeat swaps in the repeat-one drawable; the other modes use the
                    // plain repeat drawable.
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatToggle.setImageDrawable(drawable);
                    color = this.activeColor;
                    break;
                }
                default: {
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatToggle.setImageDrawable(drawable);
                    repeatToggle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // The final SRC_IN filter applies the tint chosen by the case above.
            repeatToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPreferences = this.getAppPreferences();
        if (null != appPreferences) {
            // SEQUENTIAL is the default when nothing has been stored.
            String modeText = appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if a stored name is not a
            // Playlist.ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
        }
        // The playlist, service and SEQUENTIAL fallbacks are reached only when no preferences
        // object is returned.
        if (null == shuffleMode) {
            if (null != this.playlist) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (null != this.audioService) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences = this.getAppPreferences();
        if (null != appPreferences) {
            // OFF is the default; an unknown stored name makes valueOf throw, as in
            // getShuffleMode.
            String modeText = appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
        }
        if (null == repeatMode) {
            if (null != this.playlist) {
                repeatMode = this.playlist.repeatMode;
            } else if (null != this.audioService) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The shuffle and repeat modes live in this named file, apart from getPreferences, which holds
     * the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        String preferencesName = "com.mivorio.dev845013.app1028284.AudioActivity";
        // MODE_PRIVATE keeps the file readable only by this app.
        return this.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            // A single Toast is reused, so repeated toggles replace the text instead of queuing
            // messages.
            if (null == toast) {
                // The toast is created once with empty text and LENGTH_SHORT; later calls only
                // replace its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {
        // The EXPAND request names the four resource array ids and the playlist file, and asks the
        // manager to save the result; the PLAYLIST_EXPANDED broadcast then swaps in the list and
        // stops the spinner.
        Intent playlistIntent = new Intent("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio589179_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio589179/playlist_1028284_845013_589179";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The new playlist is handed to the manager before the EXPAND request starts.
        Audio589179_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589179_track_files);
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589179_track_titles);
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589179_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589179_track_types);
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589179_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        // If the refresh menu item is not there yet, the spinner request waits in refreshSpinning
        // until onCreateOptionsMenu.
        this.startRefreshSpinner();
    }

    private void loadPlaylistFromFile(long ageInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts a
        // full expansion. The age limit is passed through exactly as given, 0 included.
        Intent playlistIntent = new Intent("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.LOAD", null, this, Audio589179_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589179_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        this.startService(playlistIntent);
    }

    private void refreshAdapter() {
        if (null == this.recyclerView) {
            return;
        }
        // The first call creates the adapter, and later calls only swap in the new playlist, so
        // the RecyclerView keeps its adapter.
        if (null == this.recyclerView.getAdapter()) {
            // The adapter is created with this playlist and this screen's row layout, and this
            // activity is passed as its item-click and context-menu listener.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589179);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (null != playlistAdapter) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position comes from "listIndex", written by savePlaylistState in the
        // activity's own preferences file.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            // Without a saved value the list starts at row 0.
            int firstVisibleListItem = preferences.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(firstVisibleListItem);
            }
        }
        // The playback part needs both a playlist and a connected service; with either missing,
        // nothing plays and autoPlayTrack stays for onServiceConnected.
        if (null != this.playlist && null != this.audioService) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist. autoPlayTrack is consumed either way, so it cannot fire twice.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    // For example, with autoPlayTrack 3 and a stopped service, row 3 plays and
                    // autoPlayTrack becomes -1; with a service playing, nothing plays and it still
                    // becomes -1.
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // When no start is pending, returning here skips the reset below;
                // startPlaybackPending is already false on this path.
                if (!this.startPlaybackPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    private void startRefreshSpinner() {
        this.refreshSpinning = true;
        // Without a menu item the flag stays set, and onCreateOptionsMenu replays it. Once the
        // item gets the request the flag clears.
        if (null != this.refreshMenuItem) {
            // The refresh item's action view becomes the refresh_progress layout until
            // stopRefreshSpinner clears it.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        }
    }

    /**
     * Clearing the flag also drops any request still waiting for the menu item.
     */
    private void stopRefreshSpinner() {
        if (null != this.refreshMenuItem) {
            // A null action view puts the item's normal icon back.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * A null URL never counts as new.
     */
    private boolean differsFromLastBadUri(String url) {
        // For example, with lastBadUri "a", url "b" gives true and url "a" gives false; a null
        // lastBadUri makes every non-null url count as new.
        return null != url && !url.equals(this.lastBadUri);
    }

    /**
     * The pending state is cleared first. The posted block closes the progress dialog, resets the
     * scroll to the top, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // The pending pair is cleared before posting, so a cancel arriving before the posted block
        // runs finds no task to stop.
        this.pendingTask = null;
        this.pendingItem = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so it is not restored after
                    // recreation and its fetch is not started again.
                    Audio589179.this.removeDialog(3);
                    Audio589179.this.fillTrackInfo(item, status);
                    // Each new result opens at the top of the text.
                    Audio589179.this.trackInfoScrollY = 0;
                    Audio589179.this.showingTrackInfo = true;
                    Audio589179.this.showDialog(2);
                    Audio589179.this.differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        // A null or empty() status shows only the title and leaves the server section
        // empty.
        if (null == status || status == StreamStatus.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            // On Android line.separator is "\n".
            String newLine = System.getProperty("line.separator");
            // A non-empty song title goes under the title after two line separators.
            if (status.getSongTitle().length() > 0) {
                // For example, item title "Radio" and song "Tune" give "Radio", a blank line, then
                // "Tune".
                this.trackInfoTitle = item.title + newLine + newLine + status.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Any non-zero onlineStatus counts as online.
            String statusLine = this.getString(status.onlineStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            // The current-listeners line takes two values, current and unique listeners, in that
            // order.
            String currentListeners = this.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
            String peakListeners = this.getString(R.string.metadata_peak_listeners, status.peakListeners);
            String maxListeners = this.getString(R.string.metadata_max_listeners, status.maxListeners);
            String bitRate = this.getString(R.string.metadata_bitrate, status.bitrate);
            // The server section holds five lines: status, current listeners, peak, maximum and
            // bitrate.
            this.trackInfoShoutcast = statusLine +
                    newLine + currentListeners +
                    newLine + peakListeners +
                    newLine + maxListeners +
                    newLine + bitRate;
        }
        // Artist, album and year are always emptied here, so those sections stay hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item in both branches.
        this.trackInfoDescription = item.description;
    }

    /**
     * Steps of the track-info callbacks: the request ends, the text is set, the dialog is shown.
     */
    void finishTrackInfoRequest() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    void updateTrackInfoText() {
        // Only the scroll is reset here; the strings are already in their fields.
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing is left to do here: showDialog(2) follows and onPrepareDialog fills the view.
    }

    private void ensureStoragePermission(int requestCode, int trackPosition) {
        // The code and index are stored before anything else. onRequestPermissionsResult only
        // receives the request code, and onActivityResult only receives code 50, so both read the
        // track position back from these fields.
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionTrackIndex = trackPosition;
        // ContextCompat also covers older platforms, where a permission declared in the manifest
        // reports as granted.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is only issued after the user accepts
            // the dialog. Declining or cancelling clears the pending action, so no later
            // permission result acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589179.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio589179.this.pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio589179.this.pendingPermissionRequestCode = -1;
                                Audio589179.this.pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio589179.this.pendingPermissionRequestCode = -1;
                        Audio589179.this.pendingPermissionTrackIndex = -1;
                    }
                });
            } else {
                // The request code stays 1, 2 or 3, which onRequestPermissionsResult maps back to
                // a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the action runs at once. The pending fields are
            // cleared here because no permission callback will follow.
            switch (requestCode) {
                case 1: {
                    this.setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                // Any other code does nothing, but the pending pair is still cleared below.
                default: {
                    break;
                }
            }
            this.pendingPermissionRequestCode = -1;
            this.pendingPermissionTrackIndex = -1;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service.
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23, write-settings access is assumed to be granted.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        // The pending pair is stored before the dialog, so onActivityResult can resume with it
        // once code 50 returns.
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionTrackIndex = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data names this app's package, so the settings screen opens on this
                        // app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev845013.app1028284"));
                        // The result returns through onActivityResult with code 50.
                        Audio589179.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio589179.this.pendingPermissionRequestCode = -1;
                        Audio589179.this.pendingPermissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio589179.this.pendingPermissionRequestCode = -1;
                Audio589179.this.pendingPermissionTrackIndex = -1;
            }
        });
    }

    /**
     * The click listener switches on the button id, so one instance serves every button it is
     * given.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; back or a touch outside calls cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void savePlaylistState() {
        if (null != this.layoutManager) {
            // findFirstCompletelyVisibleItemPosition gives the top fully visible row; a partly
            // visible row above it is not counted.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, with an empty list or no fully visible row, is stored as 0.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", pos);
                    if (null != this.playlist) {
                        // playerState and currentTrack are stored only when a playlist exists;
                        // listIndex is written either way.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The same file name is used by loadPlaylistFromFile, expandPlaylist and the autoplay load
        // intent.
        Intent playlistIntent = new Intent("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.action.SAVE", null, this, Audio589179_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589179_playlist.json");
        // The playlist is handed to the manager before the service starts, so the SAVE request
        // finds it.
        Audio589179_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is on this activity's playlist, even if
        // another playlist is playing.
        playing = playing && this.isCurrentPlaylistPlaying();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            // Exactly one of play and pause is visible at a time.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whatever its playback state; false with
        // no service or no playlist.
        boolean isSamePlaylist = false;
        if (null != audioService) {
            if (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isSamePlaylist = true;
            }
        }
        return isSamePlaylist;
    }

    private void refreshPlayerView() {
        // The seek bar is looked up on every call; when it is missing, nothing in the player view
        // is refreshed.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != this.seekBar) {
            // When no service is connected or it is on another playlist, the controls reset to an
            // idle state and stop.
            if (null == this.audioService || !this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The seek bar's range is the track duration, so its progress values are positions
                // in the same units.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is empty, not yet shown, or still the "no
                // track" text, so a live now-playing text from a broadcast is kept.
                if (null == this.trackTitleView || null == this.statusText || this.statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getCurrentPosition();
                // A position or duration of -1 is treated as unknown and shown as "0:00".
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    this.setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int dur = this.audioService.getDuration();
                if (dur != -1) {
                    this.setTotalTimeText(TimeFormat.format(dur));
                } else {
                    this.setTotalTimeText("0:00");
                }
                // The progress ticks are scheduled only while playing; progressUpdater keeps
                // itself going every 1000 ms.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, (long) 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every refresh.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service is on this playlist;
                    // the time label follows the thumb in every case.
                    if (fromUser && null != Audio589179.this.audioService) {
                        if (Audio589179.this.isCurrentPlaylistPlaying()) {
                            Audio589179.this.audioService.seekTo(progress);
                        }
                        Audio589179.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play and pause follow isPlaying, narrowed to this playlist by
            // updatePlayPauseButtons.
            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (null != this.blinkTimer) {
            // The blinker keeps toggling the current-time label until stopBlinking or onDestroy
            // stops it.
            this.blinkTimer.start();
        }
    }

    /**
     * The label is made visible again only when it has already been found.
     */
    private void stopBlinking() {
        if (null != this.blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connects the activity to the service's playlist and replays any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service through get(), which may yield null; the later
            // checks allow for that.
            Audio589179.this.audioService = (AudioService) binder.service.get();
            Audio589179.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first show
            // the service's state as found.
            Audio589179.this.refreshPlayerView();
            if (null != Audio589179.this.audioService &&
                    Audio589179.this.isCurrentPlaylistPlaying() &&
                    Audio589179.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service paused on this playlist starts the time label blinking right away.
                Audio589179.this.startBlinking();
            }
            if (null != Audio589179.this.playlist &&
                    null != Audio589179.this.audioService) {
                Playlist serviceList = Audio589179.this.audioService.getPlaylist();
                if (null != serviceList && serviceList.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance, so the current index and playback state are shared
                    // instead of copied.
                    if (Audio589179.this.playlist.isSamePlaylist(serviceList)) {
                        Audio589179.this.playlist = serviceList;
                        Audio589179.this.audioService.startPosition = 0;
                        Audio589179.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio589179.this.recyclerView.getAdapter();
                        if (null != playlistAdapter) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's list, so
                    // prev and next have something to act on.
                    Audio589179.this.audioService.setPlaylist(Audio589179.this.playlist);
                    Audio589179.this.audioService.startPosition = 0;
                    Audio589179.this.audioService.setAutoResume(false);
                }
                // A track requested through the intent takes precedence over startPlaybackPending.
                // Both flags are consumed here, so refreshAdapter will not play a second time.
                if (Audio589179.this.autoPlayTrack >= 0) {
                    Audio589179.this.playTrack(Audio589179.this.autoPlayTrack);
                    Audio589179.this.autoPlayTrack = -1;
                    Audio589179.this.startPlaybackPending = false;
                } else if (Audio589179.this.startPlaybackPending) {
                    Audio589179.this.playTrack(0);
                    Audio589179.this.startPlaybackPending = false;
                }
            }
            // The icons are refreshed from preferences on every connect, with or without a
            // playlist.
            Playlist.ShuffleMode shuffleMode = Audio589179.this.getShuffleMode();
            Audio589179.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio589179.this.getRepeatMode();
            Audio589179.this.updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Audio589179.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The same binder pattern as the audio connection hands over the cache service.
            Audio589179.this.audioCacheService = (AudioCacheService) binder.service.get();
            Audio589179.this.cacheServiceBound = true;
            // The shared cache file is loaded first, and only then is this activity's own cache
            // file made current.
            Audio589179.this.audioCacheService.requestLoad("audio_cache.dat");
            Audio589179.this.audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio589179.this.cacheServiceBound = false;
            Audio589179.this.cacheServiceConnectionState = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Before the label is first looked up, ticks change nothing.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar once per second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (null != Audio589179.this.audioService) {
                if (null != seekBar) {
                    // -1 means the position is unknown.
                    int pos = Audio589179.this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        Audio589179.this.setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        // The -1 position goes to the seek bar as it is, while the label shows
                        // 0:00.
                        seekBar.setProgress(pos);
                        Audio589179.this.setCurrentTimeText("0:00");
                    }
                    // It reschedules itself only while the service is still playing, so pausing or
                    // stopping ends the ticks.
                    if (Audio589179.this.audioService.isPlaying()) {
                        seekBar.postDelayed(Audio589179.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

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
     * Mirrors the service's state, position, now-playing text and errors in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's state never alters these controls.
            if (!Audio589179.this.isCurrentPlaylistPlaying()) {
                return;
            }
            // STATE_CHANGED carries the state name in the STATE extra.
            if ("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not an
                // AudioService.PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button early and zeroes the time before playback
                    // starts.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlayerView reloads duration and position and schedules progress
                        // ticks while playing.
                        refreshPlayerView();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // While paused the time label blinks until Preparing, Playing or Stopped
                        // stops it.
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". While stopped, any other text clears
                // a title that is not already "no track".
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (null != audioService &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev845013.app1028284.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // Errors replace the title text rather than appearing as toasts; a missing
                    // message changes nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results, swaps in the loaded list, and manages the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on this playlist is decided before this.playlist is
                // replaced, so the check compares against the list the user was looking at. A
                // service with no playlist counts as a match.
                boolean isPlaylistPlaying = null != Audio589179.this.audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(Audio589179.this.playlist));
                // Repeat and shuffle are read before the swap, so they come from preferences, not
                // from the loaded file.
                Playlist.RepeatMode repeatMode = Audio589179.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio589179.this.getShuffleMode();
                // The loaded list is read from the manager's static holder, not from the
                // broadcast.
                final Playlist loadedPlaylist = Audio589179_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio589179.this.playlist = loadedPlaylist;
                    // The loaded playlist gets the repeat and shuffle modes from preferences, so
                    // the user's last choice wins over whatever was stored with the file.
                    Audio589179.this.playlist.repeatMode = repeatMode;
                    Audio589179.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylistToService already hands the list to the service; the setPlaylist
                    // below repeats that only when the service held this playlist, or none, before
                    // the swap.
                    Audio589179.this.syncPlaylistToService(Audio589179.this.playlist);
                    Audio589179.this.refreshAdapter();
                    Audio589179.this.updateShuffleIcon(Audio589179.this.getShuffleMode());
                    Audio589179.this.updateRepeatIcon(Audio589179.this.getRepeatMode());
                    // The freshly loaded list is written straight back through the playlist
                    // manager. The EXPANDED branch skips this because expandPlaylist already asks
                    // for SAVE_AFTER_EXPANDING.
                    Audio589179.this.savePlaylist();
                    if (isPlaylistPlaying) {
                        Audio589179.this.audioService.setPlaylist(Audio589179.this.playlist);
                        Audio589179.this.audioService.startPosition = 0;
                    }
                    // The controls are refreshed against the new list.
                    refreshPlayerView();
                    if (null != Audio589179.this.audioService &&
                            Audio589179.this.isCurrentPlaylistPlaying() &&
                            Audio589179.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio589179.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded, a full expansion from resources is
                // started instead.
                Audio589179.this.expandPlaylist();
            } else if ("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = null != Audio589179.this.audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(Audio589179.this.playlist));
                Playlist.RepeatMode repeatMode = Audio589179.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio589179.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio589179_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio589179.this.playlist = loadedPlaylist;
                    Audio589179.this.playlist.repeatMode = repeatMode;
                    Audio589179.this.playlist.shuffleMode = shuffleMode;
                    Audio589179.this.syncPlaylistToService(Audio589179.this.playlist);
                    Audio589179.this.refreshAdapter();
                    Audio589179.this.updateShuffleIcon(Audio589179.this.getShuffleMode());
                    Audio589179.this.updateRepeatIcon(Audio589179.this.getRepeatMode());
                    if (isPlaylistPlaying) {
                        Audio589179.this.audioService.setPlaylist(Audio589179.this.playlist);
                        Audio589179.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops after an expansion even when no playlist came back, so it
                // never keeps spinning after the manager has reported.
                Audio589179.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev845013.app1028284.Audio589179.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only an
                    // expansion error needs to stop the spinner here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio589179.this.stopRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the given playlist to the service while keeping its current track aligned with what is
     * actually playing.
     */
    private void syncPlaylistToService(Playlist playlistToSync) {
        if (null != audioService) {
            if (null != playlistToSync) {
                Playlist serviceList = audioService.getPlaylist();
                if (null != serviceList) {
                    Playlist.checkConsistency();
                    // A service playlist that is neither equal to nor the same as the incoming one
                    // belongs to other content and is left alone; this return skips setPlaylist
                    // entirely.
                    if (!serviceList.matches(this.playlist)) {
                        // Callers pass this.playlist, so both tests here compare the service's
                        // list with the list just loaded.
                        if (!serviceList.isSamePlaylist(playlistToSync)) {
                            return;
                        }
                        int index = serviceList.getCurrentIndex();
                        // The service's index may not point, in the new list, at the track it is
                        // actually playing. In that case the playing item is found in the new list, first
                        // by item and then by uri.
                        if (index == RecyclerView.NO_POSITION || !AudioItem.areSame(playlistToSync.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (null != currentItem) {
                                // For example, if the service is on item X at its index 2 and the
                                // new list holds X at index 5, index becomes 5; if X is absent
                                // both by item and by uri, index stays NO_POSITION.
                                index = playlistToSync.indexOf(currentItem);
                                if (index == RecyclerView.NO_POSITION) {
                                    index = playlistToSync.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = RecyclerView.NO_POSITION;
                            }
                        }
                        // Only a valid index is applied. If the playing track is missing from the
                        // new list, the new list keeps its own current index.
                        if (playlistToSync.isValidIndex(index)) {
                            playlistToSync.setCurrentIndex(index);
                        }
                    }

                    // The playback state is copied across so that the replacement list reports the
                    // same state as the one the service held.
                    playlistToSync.playerState = audioService.getPlaybackState();
                }
                // The list is handed over even when the service held none, and startPosition is
                // reset either way.
                audioService.setPlaylist(playlistToSync);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. The activity field must
     * be set before execute(), because every step reads services and the playlist through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589179 activity;

        /**
         * An empty or null path counts as not cached. The path is resolved through the cache
         * service before the file check.
         */
        private boolean isCachedFileOnDisk(String filePath) {
            boolean isCached = false;
            if (null != activity.audioCacheService && null != filePath && filePath.length() > 0) {
                // getFilePath turns the stored path into the path checked on disk.
                File file = new File(activity.audioCacheService.getFilePath(filePath));
                isCached = file.exists();
            }
            return isCached;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isDirty = false;
            // Nothing is reconciled unless both a playlist and a bound cache service are present;
            // the result is then false, and the list is not redrawn.
            if (null != activity.playlist && null != activity.audioCacheService) {
                // The policy flags are read once per scan, so a change during the scan takes
                // effect on the next run.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    // isInUse says whether the service holds this playlist, whatever its playback
                    // state.
                    boolean isInUse = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no item here matches as current.
                    AudioItem currentItem = isInUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the scan within one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            // isSameTrack decides whether this row is the one the service is on.
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // downloaded and state are checked separately: a downloaded flag
                                // without a file is cleared, and a DOWNLOADED state becomes the
                                // flag or returns to NONE according to the file check.
                                if (cacheItem.downloaded) {
                                    // With caching off, the disk check is skipped and
                                    // fileOnDisk is false. A downloaded item then always loses its
                                    // flag.
                                    boolean fileOnDisk = cachingEnabled && isCachedFileOnDisk(cacheItem.filePath);
                                    if (!fileOnDisk) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOnDisk = cachingEnabled && isCachedFileOnDisk(cacheItem.filePath);
                                    if (fileOnDisk) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when auto-download is
                                // enabled, and only for remote items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the row the service is on may stay PLAYING or
                                    // STREAMING; any other such row is set to STOPPED.
                                    if (!isInUse || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isInUse && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only pin and download states are reconciled. Items
                    // that need no change skip the dirty flag through continue.
                    int size = activity.playlist.size();
                    // This loop repeats the first branch's cache checks without any playback
                    // state.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = cachingEnabled && isCachedFileOnDisk(cacheItem.filePath);
                                    if (!fileOnDisk) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean fileOnDisk = cachingEnabled && isCachedFileOnDisk(cacheItem.filePath);
                                    if (fileOnDisk) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return isDirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean isDirty returned by doInBackground.
            boolean isDirty = (Boolean) result;
            // A cancelled task never touches the adapter, and an unchanged cache avoids a needless
            // redraw.
            if (!isCancelled()) {
                if (isDirty) {
                    if (null != activity.recyclerView) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
