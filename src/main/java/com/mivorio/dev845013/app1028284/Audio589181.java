/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and time texts. It drives a bound AudioService by sending it action
 * intents. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by the Audio589181_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the player and registers the receivers, and
 * onStop saves the playlist and undoes both. Shuffle and repeat modes live in shared preferences
 * and are copied onto both the local and the service playlist. Context menu entries open
 * track-info dialogs filled by async tasks, set sounds after permission checks, share text, and
 * start cache downloads.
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

public class Audio589181 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
    private static boolean featureEnabled = true;
    /**
     * -1 means not yet resolved; onCreate asks AppNameResolver once, and the share paths use the
     * result to build the fallback "listening to" text when a track gives no text.
     */
    int appNameResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned only in cacheConnection.onServiceConnected, so it may be null at any time; every
     * use checks it first, and many actions fall back to sending an intent to AudioCacheService
     * instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheEntry;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned when playerConnection connects and cleared in onDestroy; any code that sends play,
     * pause or stop intents does nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Paired with serviceBinding: onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;

    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved across restarts and reapplied by a posted
     * scrollTo when dialog 2 is prepared; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and written to the saved state, so dialog
     * 2 can be redrawn with the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the moment dialog 3 is requested until
     * the result arrives, the fetch is cancelled, or the asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URL by differsFromLastBadUri; a live stream whose URL equals it
     * gets empty metadata instead of a network query.
     */
    volatile String lastBadUri;
    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel handlers set it false, and
     * showTrackInfo sets it true.
     */
    boolean showingTrackInfo;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Both pending values are -1 when no sound request is in progress. pendingRequestCode holds
     * the context-menu group (1 ringtone, 2 notification, 3 alarm); pendingRingtoneType holds the
     * playlist position of the chosen item, which setAsSound later receives as itemPosition.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible activity.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * True when the track resource arrays call for the playlist manager; it decides whether onStop
     * saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate sets
     * it false.
     */
    private boolean pendingPlaylistRefresh;
    private Playlist playlist;
    /**
     * Taken from the "AutoPlayTrack" intent extra; -1 means none. It is used at most once, then
     * reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text given to setTrackTitleText, even when the view was not found, and is
     * saved so a restart restores the title line.
     */
    private String statusText;

    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner and startRefreshAnimation clears the flag.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int rotation = -1;
    private Toast toast = null;

    /**
     * Both colors start from the same fixed value and are replaced by applyToolbarTheme, which
     * onCreate calls before the controls are used.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int toolbarColor;

    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Toggled by each blinkTimer tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is being constructed, so posted work runs on that thread's
     * looper; it is used to defer dialog changes until the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with activeColor;
     * SEQUENTIAL and any other value restore the plain shuffle drawable and tint it with
     * inactiveColor. A missing button is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
        ImageButton mButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (mButton != null) {
            int color;
            switch (currentMode) {
                case SEQUENTIAL:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            mButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in inactiveColor, ONE_TRACK the repeat-one drawable in
     * activeColor, and ALL_TRACKS the plain drawable in activeColor; any other value gets the
     * plain drawable in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentMode) {
        ImageView mImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (mImageView != null) {
            int color;
            switch (currentMode) {
                case OFF:
                    mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            mImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since the base class sets the content view through
        // setContentView and the findViewById calls below depend on it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589181_activity_title);

        // The ViewStub swaps itself for the music_controls layout; with the inflated id set to
        // NO_ID the inflated root keeps its own id from the layout, which onToolbarSwatchReady
        // later looks up.
        ViewStub mViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (mViewStub != null) {
            mViewStub.setLayoutResource(R.layout.music_controls);
            mViewStub.setInflatedId(View.NO_ID);
            View mInflatedView = mViewStub.inflate();
            if (mInflatedView == null) {
                mViewStub.setVisibility(View.GONE);
            }

        }

        // The play and pause buttons are cached in fields because updatePlayPauseVisibility
        // toggles them often; the other buttons only need their click listener.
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

        // The recycler is used without a null check, so the audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean trackInfoRequested;
        // Restored values take priority: a pending item in the saved state means a lookup was
        // running, so trackInfoRequested becomes true even if dialog 2 was not showing.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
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
                // Restores the title line at once, before the service reconnects and
                // refreshPlayerUi may replace it.
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent mIntent = getIntent();
        if (mIntent != null) {
            // An index of 0 or more is played once the playlist and service are both ready, by
            // refreshPlaylistView or onServiceConnected, whichever gets there with both present.
            autoPlayTrackIndex = mIntent.getIntExtra("AutoPlayTrack", -1);
            mIntent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        // If the manager is already loading, for example after a rotation, no second load is
        // started; the running one answers through PlaylistManagerReceiver.
        if (!Audio589181_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589181_track_types, R.array.Audio589181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted
                long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built here directly from the four resource
                // arrays and shown at once, with the saved shuffle and repeat modes applied.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id and owner must stay the same as in expandPlaylist, so both ways of
                // building this playlist produce the same identity.
                builder.id = "Audio589181/playlist_1028284_845013_589181";
                builder = builder.addTracks(this,
                        R.array.Audio589181_track_files,
                        R.array.Audio589181_track_titles,
                        R.array.Audio589181_track_descriptions,
                        R.array.Audio589181_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed here; on
            // a restart the values restored from the saved state are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589181_track_types, R.array.Audio589181_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio589181_PlaylistManager.isExpanding(this)) {
                // The refresh menu item usually does not exist yet, so this only sets
                // refreshSpinning and the spinner starts in onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mLayout;
        mLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, mLayout);

        // Records the display rotation once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = wm.getDefaultDisplay();
        if (mDisplay != null) {
            rotation = mDisplay.getRotation();
        }
        // -1 means no swatch color yet, so the controls take their colors from the toolbar theme
        // until onToolbarSwatchReady supplies a real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int swatchColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout mLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mLayout != null) {
                mLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With color -1, activeColor comes from the primary color of the toolbar theme, or keeps its
     * current value if the theme attribute resolves to 0. inactiveColor is a dimmed form of
     * activeColor when the theme exists, else equal to it. Play, pause, prev, next and the time
     * and title texts use activeColor; shuffle and repeat start in inactiveColor until their
     * update methods run.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView mPlayView = (ImageView) findViewById(R.id.play);
        if (mPlayView != null) {
            mPlayView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mPauseView = (ImageView) findViewById(R.id.pause);
        if (mPauseView != null) {
            mPauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mTitleView = (TextView) findViewById(R.id.track_title);
        if (mTitleView != null) {
            mTitleView.setTextColor(activeColor);
        }
        TextView mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setTextColor(activeColor);
        }
        ImageView mPrevView = (ImageView) findViewById(R.id.prev);
        if (mPrevView != null) {
            mPrevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mNextView = (ImageView) findViewById(R.id.next);
        if (mNextView != null) {
            mNextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mShuffleView != null) {
            mShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (mRepeatView != null) {
            mRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mTotalTimeView = (TextView) findViewById(R.id.time_total);
        if (mTotalTimeView != null) {
            mTotalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Builds text such as "Song (Artist, Album, 1999)"; missing parts are left out, for example
     * "Song (1999)". A remote item adds a space and its URL. Without a title, only the URL is
     * used. A null item gives an empty track text. The result is wrapped in
     * R.string.listening_to, or empty when the track text is.
     */
    private String buildListeningText(AudioItem item) {
        String mTrackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                mTrackText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    mTrackText += " (";

                    if (hasArtist) {
                        mTrackText += artist;
                        if (hasAlbum) {
                            mTrackText += ", " + album;
                        }
                        if (hasYear) {
                            mTrackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        mTrackText += album;
                        if (hasYear) {
                            mTrackText += ", " + year;
                        }
                    } else if (hasYear) {
                        mTrackText += year;
                    }

                    mTrackText += ")";
                }

                if (item.isRemote()) {
                    if (mTrackText.length() > 0) {
                        mTrackText += " ";
                    }
                    mTrackText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    mTrackText = item.uri;
                }
            }
        }
        return mTrackText.length() > 0 ? getString(R.string.listening_to, mTrackText) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent mIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                mIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                mIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                startService(mIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent mIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(mIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent mIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(mIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent mIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(mIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent mIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(mIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode rather than the playlist field, so the button
            // always flips whatever the preferences hold.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled first. The service playlist then takes the same mode and is
     * shuffled itself only if its order differs from the local one, or always when there is no
     * local playlist. The mode is written under PLAYLIST_MODE with a synchronous commit, and a
     * toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mAudioServicePlaylist = null;
        if (audioService != null) {
            mAudioServicePlaylist = audioService.getPlaylist();
        }
        if (mAudioServicePlaylist != null) {
            mAudioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !mAudioServicePlaylist.hasSameOrder(playlist) : true)) {
                mAudioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name goes through ShuffleMode.valueOf, so a stored value that names no constant
     * throws. The playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    mPrefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The service gets the mode through its setRepeatMode method, while the local playlist field
     * is set directly; the name is stored under REPEAT_MODE so getSavedRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as getSavedShuffleMode: a stored name that is not a RepeatMode constant makes
     * valueOf throw, and OFF is the default when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    mPrefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first completely visible row so refreshPlaylistView can scroll back to it;
     * NO_POSITION, as with an empty list or no fully visible row, becomes 0. These keys go to the
     * activity's own preferences file, not the one from getPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor editor = mPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to MivorioActivity and finishes the menu with the
        // already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mMenuItem = menu.findItem(R.id.shuffle_mode);
        if (mMenuItem != null) {
            SubMenu subMenu = mMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int cmdId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(cmdId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        mMenuItem = menu.findItem(R.id.repeat_mode);
        if (mMenuItem != null) {
            SubMenu subMenu = mMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int cmdId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        cmdId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        cmdId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        cmdId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(cmdId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException. The default label is written first, but a switch still matches the
     * three listed cases.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String info = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem mAudioItem = audioService.getCurrentItem();
                    if (mAudioItem != null) {
                        if (mAudioItem.isRemote()) {
                            if (info.length() > 0) {
                                info += " ";
                            }
                            info += mAudioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = buildListeningText(playlist.getCurrentItem());
                }

                String extraText = info.length() == 0
                        ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId))
                        : info;

                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(myIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent mIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(mIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is stored before expanding, so the rebuilt list can scroll
                // back to it in refreshPlaylistView.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running yet.
            Intent mIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.START", null, this, AudioService.class);
            mIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
            bindService(mIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.TRACK_CHANGED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, myFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET");
            myFilter.addAction("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, myFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            myFilter.addAction("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, myFilter);
            }
        }

        // Draws the controls at once from whatever state is known; once the bind completes,
        // onServiceConnected draws them again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio589181_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBinding) {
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the list position on every pause means refreshPlaylistView can restore it even
        // if the process is later killed.
        savePlaybackState();

        retainingConfig = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater mInflater = LayoutInflater.from(this);
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog mDialog = new ProgressDialog(this);
                mDialog.setMessage(getString(R.string.getting_track_info));
                mDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes dialog 3, so the next
                // showDialog(3) builds a new dialog and onPrepareDialog starts a new fetch.
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return mDialog;
            }
        }
        return super.onCreateDialog(id);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialogInstance) {
        super.onPrepareDialog(id, dialogInstance);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView mTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (mTextView != null) {
                        String caption = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        mTextView.setText(caption);
                    }

                    View mArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View mArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView mArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (mArtistHeading != null) {
                            mArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (mArtistLine != null) {
                            mArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (mArtistTextView != null) {
                            mArtistTextView.setText(trackInfoArtist);
                            mArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mArtistHeading != null) {
                            mArtistHeading.setVisibility(View.GONE);
                        }
                        if (mArtistLine != null) {
                            mArtistLine.setVisibility(View.GONE);
                        }
                        if (mArtistTextView != null) {
                            mArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    View mAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View mAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView mAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (mAlbumHeading != null) {
                            mAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (mAlbumLine != null) {
                            mAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (mAlbumTextView != null) {
                            mAlbumTextView.setText(trackInfoAlbum);
                            mAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mAlbumHeading != null) {
                            mAlbumHeading.setVisibility(View.GONE);
                        }
                        if (mAlbumLine != null) {
                            mAlbumLine.setVisibility(View.GONE);
                        }
                        if (mAlbumTextView != null) {
                            mAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    View mYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View mYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView mYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (mYearHeading != null) {
                            mYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (mYearLine != null) {
                            mYearLine.setVisibility(View.VISIBLE);
                        }
                        if (mYearTextView != null) {
                            mYearTextView.setText(trackInfoYear);
                            mYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mYearHeading != null) {
                            mYearHeading.setVisibility(View.GONE);
                        }
                        if (mYearLine != null) {
                            mYearLine.setVisibility(View.GONE);
                        }
                        if (mYearTextView != null) {
                            mYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View mShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View mShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView mShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (mShoutcastHeading != null) {
                            mShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (mShoutcastLine != null) {
                            mShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (mShoutcastTextView != null) {
                            mShoutcastTextView.setText(trackInfoShoutcast);
                            mShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mShoutcastHeading != null) {
                            mShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (mShoutcastLine != null) {
                            mShoutcastLine.setVisibility(View.GONE);
                        }
                        if (mShoutcastTextView != null) {
                            mShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View mDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View mDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView mDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (mDescriptionHeading != null) {
                            mDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (mDescriptionLine != null) {
                            mDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (mDescriptionTextView != null) {
                            mDescriptionTextView.setText(trackInfoDescription);
                            mDescriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling before layout would have no height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (mDescriptionHeading != null) {
                            mDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (mDescriptionLine != null) {
                            mDescriptionLine.setVisibility(View.GONE);
                        }
                        if (mDescriptionTextView != null) {
                            mDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 is what starts the lookup: streams use the online metadata
                // task, assets read the file through a descriptor, and other items use the remote
                // info task. Each result comes back through a listener that holds this activity
                // and the item.
                if (pendingTrackItem != null) {
                    final AudioItem mItem = pendingTrackItem;
                    // A live stream is queried only when differsFromLastBadUri reports that its URL differs
                    // from lastBadUri. Otherwise the dialog gets empty metadata.
                    if (mItem.type.isLiveStream()) {
                        if (differsFromLastBadUri(mItem.uri)) {
                            pendingTrackItem = mItem;
                            OnlineMetadataTask metadataTask = new OnlineMetadataTask(new TrackMetadataListener(this, mItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{mItem.uri});
                        } else {
                            showTrackInfo(mItem, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackItem = mItem;
                        TrackInfoLoadedCallback mListener = new TrackInfoLoadedCallback(this, mItem);
                        if (mItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(mListener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = mItem.uri;
                                // The asset path gets the playlist folder in front when one is
                                // set; for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3". openFd throws an IOException when the asset is
                                // missing or stored compressed.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor mFileDesc = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{mFileDesc});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // Posted rather than called directly because TrackInfoFallback removes
                                // dialog 3, which is still being prepared at this point.
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, mItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(mListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{mItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example after the fetch was cancelled, so the progress
                    // dialog is closed on the next loop and the lookup reported as failed.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View myScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (myScrollView != null) {
                trackInfoScrollY = myScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio589181_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A named preferences file, so the shuffle and repeat modes outlive this activity instance.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev845013.app1028284.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, whose result arrives in onActivityResult; Cancel or
     * dismissing the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev845013.app1028284"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * If storage permission is missing, either a rationale dialog is shown first or the system
     * prompt is opened directly, and the answer arrives in onRequestPermissionsResult. If it is
     * already granted, the sound is set here at once and the pending values are cleared.
     */
    private void requestStoragePermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int result = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is pressed, which is the code
                                // stored just above unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(
                                        Audio589181.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same click listener serves both buttons, which tell themselves apart by the button id
     * the dialog passes in.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A null URL never counts as different. For example, with lastBadUri null and uri "x" the
     * result is true, and with both equal it is false.
     */
    private boolean differsFromLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout as a spinning action view.
     * If the menu has not been created yet, the request is kept in refreshSpinning instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // Start once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Removing the action view brings back the item's normal icon; the pending flag is cleared
     * even if the item does not exist.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons with no_track see the newest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The time view is made visible again, since a blinker tick may have left it invisible.
     * Nothing happens until the time view has been looked up once.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * on and the service holds this same playlist; for example, playback of another playlist still
     * shows play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isShowing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            isShowing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a service exists and its playlist isSamePlaylist as the local one; it says nothing
     * about whether sound is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With the service holding this playlist and a track loaded, the seek bar range becomes the
     * duration in the same units the service reports for position. A position or duration of -1
     * shows "0:00", and the 1000 ms progress updater is posted only while playing. A user drag
     * seeks only when the service still holds this playlist. In every other case the controls
     * reset to "no track".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // has not been looked up, nothing was shown, or the no_track text is showing,
                    // so an error or status message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Devices with no TelephonyManager are treated as phones; PHONE_TYPE_NONE, as on a tablet
     * without a radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and a telephony device when a ringtone is asked for. Only then is the item, its
     * folder and the type handed to SetRingtoneService, which reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int itemPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem mItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    mItem = playlist.getItem(itemPosition);
                }
                if (mItem != null) {
                    if (mItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent mIntent = new Intent(this, SetRingtoneService.class);
                        mIntent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_ITEM", mItem);
                        mIntent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        mIntent.putExtra("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(mIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The name is turned into a path by the cache service, so the check is false whenever that
     * service is not bound or the name is empty.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    // Showing dialog 3 is what starts the lookup, because onPrepareDialog reads
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }
        Intent myIntent = null;
        // The label lets the inner switch leave both switches with "break groups", ending at the
        // final return true without the analytics calls. A plain break inside the inner switch
        // falls to those calls instead, and so does a break that leaves case 11.
        groups:
        switch (groupId) {
            // Groups 1 to 3 need write-settings access first when the platform requires it; after
            // that, storage permission decides whether setAsSound runs now or after the prompt.
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Share text comes from buildListeningText, and an item with no usable text falls back
            // to the app name. Nothing is started when the item or playlist is missing, only a
            // toast.
            case 4:
                if (showShareItem) {
                    if (playlist != null) {
                        AudioItem mAudioItem = playlist.getItem(position);
                        if (mAudioItem != null) {
                            String info = buildListeningText(mAudioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }
                            myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("text/plain");
                            myIntent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (myIntent != null) {
                        startActivity(myIntent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    case 11:
                        // Download the item and start playing it once it is cached
                        if (playlist != null) {
                            AudioItem mAudioItem = playlist.getItem(position);
                            if (mAudioItem != null && mAudioItem.isCacheable() && !mAudioItem.type.isLiveStream()) {
                                // This code names the play PendingIntent; the load intent below
                                // gets a second, separate code.
                                int requestCode = IdGenerator.next();
                                Playlist mPlaylist = playlist;
                                String title = mAudioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev845013.app1028284.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);
                                if (mPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_ID", mPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio589181_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio589181_PlaylistManager.createLoadIntent(this,
                                        "Audio589181_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // IdGenerator. PendingIntents that differ only in extras
                                // would otherwise be merged by the system and carry the wrong
                                // track index or load intent.
                                playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With a bound cache service the download is queued directly with
                                // the play PendingIntent; otherwise a DOWNLOAD intent carries the
                                // same PendingIntent with AUTOPLAY true. Both paths end with the
                                // analytics calls.
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(mAudioItem.uri, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", mAudioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    // Group 12 downloads without autoplay, through the bound cache service when
                    // there is one, otherwise by a DOWNLOAD intent with AUTOPLAY false. Live
                    // streams and items that are not cacheable are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem mAudioItem = playlist.getItem(position);
                            if (mAudioItem != null && mAudioItem.isCacheable() && !mAudioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(mAudioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", mAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem mAudioItem = playlist.getItem(position);
                            if (mAudioItem != null) {
                                audioCacheService.cancelDownload(mAudioItem.uri);
                                return true;
                            }
                        }
                        break groups;
                    case 14:
                    case 15:
                        playTrackAt(position);
                        break;
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current item; the start position and auto-resume are reset
                    // first.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;
                    case 18:
                        // Restart the track from the beginning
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
                        break groups;
                    // Deleting goes through the bound cache service or, if it is not bound,
                    // through a DELETE intent to AudioCacheService.
                    case 19:
                        if (playlist != null) {
                            AudioItem mAudioItem = playlist.getItem(position);
                            if (mAudioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(mAudioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", mAudioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;
                    default:
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * The local index moves even if nothing can play. The item is taken from the adapter, and a
     * null item or a missing service starts nothing.
     */
    private void playTrackAt(int itemPosition) {
        boolean skipServiceStart = false;

        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mItem = mAdapter != null ? (AudioItem) mAdapter.getItem(itemPosition) : null;
        if (mItem == null) {
            skipServiceStart = true;
        }
        if (!skipServiceStart && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play intent carries only the track index; the playlist was handed over by
            // setPlaylist just above.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TRACK_INDEX", itemPosition);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected redraws the controls once the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout mLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, mLayout);
    }

    /**
     * The manager loads the named JSON file if it is younger than maxAgeMs and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent mIntent = new Intent("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.action.LOAD",
                null,
                this,
                Audio589181_PlaylistManager.class);
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589181_playlist.json");
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(mIntent);
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE intent starts, so
     * the service finds it when it handles the save.
     */
    private void savePlaylist() {
        Intent mIntent = new Intent("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.action.SAVE",
                null,
                this,
                Audio589181_PlaylistManager.class);
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589181_playlist.json");
        Audio589181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mIntent);
    }

    /**
     * Builds an empty playlist with the same id, load mode, owner and modes as onCreate. The manager
     * fills it from the resource arrays and saves it after expanding.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so it does not hold this activity.
        Intent mIntent = new Intent("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio589181_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio589181/playlist_1028284_845013_589181";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio589181_PlaylistManager.setCurrentPlaylist(builder.build());
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589181_track_files);
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589181_track_titles);
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589181_track_descriptions);
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589181_track_types);
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589181_playlist.json");
        mIntent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mIntent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding
        // error.
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and then only given the new playlist, and the list
     * scrolls to the stored row. With a service bound, a pending auto-play index starts when the
     * service is stopped, or paused on a different playlist; after that, a pending refresh starts
     * track 0 under the same test.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589181));
        } else {
            PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (mAdapter != null) {
                mAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        if (mPrefs != null) {
            int mPos = mPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(mPos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist mServicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(mServicePlaylist);
                // && binds tighter than ||, so this reads stopped OR (paused AND another
                // playlist); for example, a service paused on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is used up here even when nothing was started, so it never fires
                // twice.
                autoPlayTrackIndex = -1;
            } else {
                if (pendingPlaylistRefresh) {
                    Playlist mServicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.isSamePlaylist(mServicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrackAt(0);
                    }
                } else {
                    // Neither auto-play nor a pending refresh: the method ends and the flag is
                    // left as it is.
                    return;
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist equals the local one, the index is left as it is. If it is a
        // different playlist altogether (not isSamePlaylist), nothing is handed over at all. With no
        // service playlist, newPlaylist is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the new list's item there is the one the
                    // service is playing. Otherwise the item is looked up in the new list, first as an
                    // item and then by URL. Failing both, the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, the new one takes over the service's
                // playback state, whichever branch ran above.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** The lookup is over: no task or item is pending. */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** showTrackInfo does nothing more before dialog 2 is shown, so neither does this. */
    void prepareTrackInfoDialog() {
    }

    /**
     * The pending fields are cleared at once. The rest is posted so dialog 3 is removed outside
     * the callback that delivered the result, then dialog 2 is filled and shown. With a real
     * status, the title becomes the item title, two line separators and the song title, for
     * example "Radio", then a blank line, then "Song". The status block lists online state,
     * listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // A null status, or the object returned by StreamStatus.empty(), shows only
                    // the item title with no status block.
                    if (status == null || status == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        String songTitle = status.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = getString(status.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, status.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, status.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, status.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;
                    // These sections are cleared for every item, so onPrepareDialog hides the
                    // artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED must carry
     * a STATE extra naming a PlaybackState constant, since valueOf throws otherwise; after any
     * state change the list is redrawn so rows can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev845013.app1028284.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause and resets the time before playback has begun, so the
                    // controls respond at once.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        // The title is blanked only when a real status is showing; the no_track
                        // text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Paused starts the time blinker, and the Playing and Preparing states
                        // stop it again.
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev845013.app1028284.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is held, so they stop once onStop
                // drops it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev845013.app1028284.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev845013.app1028284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text is
                // blanked instead whenever a real status is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            } else if ("com.mivorio.dev845013.app1028284.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart so the ringtone service's success and error broadcasts have a
     * receiver; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev845013.app1028284.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No screen update is needed.
            } else if ("com.mivorio.dev845013.app1028284.SetRingtoneService.ERROR".equals(action)) {
                // No screen update is needed.
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's playlist, apply the stored modes, sync it to the
     * service and redraw the list. isSamePlaylist is computed against the old local playlist
     * before it is replaced, and it is true when the service has no playlist yet.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isSamePlaylist;

            if ("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mShuffleMode = getSavedShuffleMode();
                Playlist mPlaylist = Audio589181_PlaylistManager.getCurrentPlaylist();
                if (mPlaylist != null) {
                    playlist = mPlaylist;
                    playlist.repeatMode = mRepeatMode;
                    playlist.shuffleMode = mShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After a load the playlist is saved again, so the file holds the stored modes
                    // and the synced index.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No save follows an expansion here, because expandPlaylist asked the manager to
                // save after expanding.
                isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mShuffleMode = getSavedShuffleMode();
                Playlist mPlaylist = Audio589181_PlaylistManager.getCurrentPlaylist();
                if (mPlaylist != null) {
                    playlist = mPlaylist;
                    playlist.repeatMode = mRepeatMode;
                    playlist.shuffleMode = mShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev845013.app1028284.Audio589181.PlaylistManager.broadcast.ERROR".equals(action)) {
                String mString = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS");
                if (mString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only an expanding error needs the spinner stopped, and load and
                    // save errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(mString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, the controls are redrawn and the blinker starts if the service is paused on this
     * playlist. A non-empty service playlist that isSamePlaylist replaces the local object, so the
     * activity and service share one instance; an empty or absent one is given the local playlist.
     * Auto-play or a pending refresh then starts a track, and the icons are drawn from the stored
     * modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder myBinder = (ServiceBinder) service;
            audioService = (AudioService) myBinder.service.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mService = audioService.getPlaylist();
                if (mService != null && mService.size() != 0) {
                    if (playlist.isSamePlaylist(mService)) {
                        playlist = mService;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not bind again
     * while a bind is pending or established.
     */
    private boolean serviceBinding = false;

    /**
     * On connect, the cache service is told which cache files to use; a disconnect clears the
     * bound flag and the cached entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder myBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) myBinder.service.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio589181_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Each tick flips the visibility of the current-time text. It runs while paused and is stopped
     * by stopTitleBlink or onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops once playback
     * stops, the service is dropped, or onStop clears the seek bar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * One Toast is reused, so quick taps replace the shown text instead of queuing new toasts.
     */
    private void showToast(String message) {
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

    /**
     * A background pass that brings the cache service's entries in line with the files on disk and
     * with playback. The activity field must be set before execute, since doInBackground reads it
     * first thing. The result is a Boolean telling onPostExecute whether any entry changed.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio589181 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasCacheUpdate = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isCachingEnabled = CachePolicy.isCachingEnabled();
                boolean isAutoCacheEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isInPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isInPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // Each row is checked in turn, and the loop stops early if the task is
                    // cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem entry = activity.audioCacheService.getItem(url);
                            if (entry.downloaded) {
                                // The downloaded flag is cleared when caching is off or the file is
                                // gone.
                                if (!(isCachingEnabled && activity.isCacheFilePresent(entry.filePath))) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    hasCacheUpdate = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCachingEnabled && activity.isCacheFilePresent(entry.filePath)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                hasCacheUpdate = true;
                            }

                            // The state is read from the entry fetched before any change above.
                            // QUEUED items are downloaded when auto-download is on; PLAYING or
                            // STREAMING entries that are not the service's current item become
                            // STOPPED.
                            CacheItem.CacheState state = entry.state;
                            if (isAutoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isInPlayer || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                hasCacheUpdate = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; other states leave it as it is.
                        if (isInPlayer && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                hasCacheUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                hasCacheUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file flags are checked
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem entry = activity.audioCacheService.getItem(url);
                            // Without the service only the downloaded flag is reconciled: a
                            // flagged entry whose file is gone, or with caching off, is unflagged,
                            // and a DOWNLOADED entry is flagged or reset to NONE.
                            if (entry.downloaded) {
                                if (isCachingEnabled && activity.isCacheFilePresent(entry.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(url, false);
                            } else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCachingEnabled && activity.isCacheFilePresent(entry.filePath)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            hasCacheUpdate = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            return hasCacheUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only if the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean returnValue = (Boolean) obj;
            if (!isCancelled() && returnValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
