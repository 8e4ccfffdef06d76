/*
 * Runs the screen for one audio playlist. It builds the track list from resource arrays or gets it
 * through Audio589175_PlaylistManager broadcasts, binds AudioService and mirrors its state in the
 * seek bar, time labels, title and buttons. It also handles per-track context actions such as
 * sound setting, sharing, downloads and track info. The playlist field is shared with the service:
 * whenever both hold the same playlist, the service's own instance is adopted. onStart binds the
 * service and registers the receivers, and onStop undoes both; a track info lookup starts in
 * onPrepareDialog and ends in showTrackInfo or a posted helper.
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
 * Screen for one audio playlist. It lists the tracks, drives AudioService, keeps the playlist
 * through its playlist manager and handles per-track context actions.
 */
public class Audio589175 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean debugEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent is reachable for this
	 * activity under the "material" theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	
	/**
	 * Each receiver is non-null exactly while it is registered. onStart creates and registers one
	 * only when the field is null, and onStop unregisters it and sets the field back to null, so
	 * repeated starts without a stop never register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Background of the last palette swatch, set in onToolbarSwatchReady and painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Resource id of the app name, resolved once in onCreate and passed to
	 * AppNameResolver.getAppName whenever a share needs its fallback text.
	 */
	int appNameResId = -1;
	private String statusText;

	/**
	 * A ringtone, notification or alarm request parked while the user visits the write-settings
	 * screen or answers a permission dialog. Both are -1 when nothing is pending, and
	 * onActivityResult resumes the request only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Cache reconciliation task; onStop cancels it and clears the field, so a result that arrives
	 * after the screen has stopped is dropped.
	 */
	private CacheSyncTask cacheTask;
	
	private Toast toast = null;
	
	/**
	 * activeColor paints play, pause, prev, next and the three text views. inactiveColor is the
	 * dimmed form used by the shuffle and repeat indicators when their mode is off.
	 * applyToolbarColors recomputes both.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once
	 * playerConnection reports the connection. onStart binds only when both are false, and onStop
	 * unbinds when either is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Follows the cache service connection; onServiceDisconnected clears it together with
	 * serviceInfo.
	 */
	private boolean cacheBound;
	
	/**
	 * Null until playerConnection connects and again after onDestroy, so nearly every playback
	 * path checks it first. cacheService is set by cacheConnection; when it is present the cache
	 * calls go to it directly, and otherwise a service intent carries the same request.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	private AudioCacheApi serviceInfo;
	/**
	 * These switches gate both the context menu entries and the actions behind them; all start
	 * true and nothing in this class changes them. shareInMenu decides whether the options menu
	 * keeps its share action on the toolbar or removes it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	
	/**
	 * Phase of the blink for the paused time label; timeBlinker flips it on each tick.
	 */
	private boolean timeBlinkOn = false;
	
	/**
	 * The list shown here. Manager broadcasts replace it, and playerConnection swaps in the
	 * service's own instance when both are the same playlist, so index changes the service makes
	 * show up in the rows.
	 */
	private Playlist playlist;

	/**
	 * Created with the activity on the main thread, so every runnable posted to it (track info
	 * results, fallbacks and errors) runs on the main looper.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * playerConnection and refreshPlaylistAdapter first runs with both a list and a service
	 * consumes it by setting it back to -1.
	 */
	private int autoPlayTrack = -1;
	
	private boolean playFirstPending;
	private boolean retainingConfig;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh action from the options menu, or null before the menu exists or when the list is
	 * not expandable. refreshAnimating stores a spinner request made while it is null, and
	 * refreshNeeded decides whether the action is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	
	/**
	 * True when the list is built by the playlist manager from the resource arrays rather than
	 * directly in onCreate. It decides whether onStop saves the list and whether onRestart reloads
	 * it, and it survives recreation in the instance state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * refreshPlaybackUi looks this up again on each call and onStop drops it, so every other user
	 * checks it for null first.
	 */
	private SeekBar seekBar;
	
	/**
	 * Looked up lazily by their setter methods; unlike seekBar and titleView, onStop does not drop
	 * them.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	
	/**
	 * play and pause are cached by onCreate or on first use in updatePlayPauseButtons. titleView
	 * is dropped in onStop and playTrack, so setTrackTitle finds it again afterwards.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589175_activity_title);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Runs after the base class's delayed load; onCreate also asks for the same content ad
		// once directly.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
		
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// broadcastManager must exist before onStart, which registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio589175_activity_title);

		// The music controls come from a stub, so play, pause, prev, next and both indicators
		// exist only once it is inflated; every later lookup of them allows for null.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space in the layout.
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need their click listener, and all clicks arrive in onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// The layout must provide recycler, which is used here and later without a null check.
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// -1 means no accent colour has been chosen yet.
		if (appNameResId == -1)
		{
			appNameResId = AppNameResolver.getAppNameResId(this);
		}

		// On a fresh start the saved-state branch is skipped, so the track info fields stay null,
		// both local flags stay false and an expandable list loads with the one-day limit.
		boolean isFreshStart = savedInstanceState == null;
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (!isFreshStart)
		{
			// Both flags are also kept in locals because they choose the load age for loadPlaylist
			// further down.
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO_SHOWING);
			this.showingTrackInfo = showingTrackInfo;
			// A non-null pending item means a track info lookup was in progress. Preparing the
			// working dialog restarts the lookup from this item.
			lastBadUri = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			AudioItem item = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			pendingItem = item;
			gettingTrackInfo = item != null;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			// A missing offset reads as 0, the top of the description.
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			
			// A saved status text is shown at once; refreshPlaybackUi replaces it later only when
			// it is null or the "no track" string.
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// refreshAnimating lets onCreateOptionsMenu restart the spinner for an expand that was
			// running before recreation.
			refreshAnimating = savedInstanceState.getBoolean(BUNDLE_REFRESHING);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra leaves -1, so nothing plays automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra(FromNotification, false);
		}
				
		playFirstPending = false;
		
		// While the manager is still working on an earlier request, no second load or build is
		// started here. Its broadcast delivers the list.
		if (!Audio589175_PlaylistManager.isLoading(this))
		{			
			// The choice comes from the track types and files arrays. An expandable list is loaded
			// through the manager and only appears when PLAYLIST_LOADED or PLAYLIST_EXPANDED
			// arrives, so the screen starts without an adapter until then.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589175_track_types, R.array.Audio589175_track_files);
			if (playlistExpandable)
			{
				// refreshNeeded keeps the refresh action in the options menu.
				refreshNeeded = true;
				
				// The maximum age passed to the manager is 24*60*60000 = 86,400,000 ms, which is
				// one day. While the track info dialog is being restored or fetched, 0 is passed
				// instead.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60000);
			}
			else
			{
				// A non-expandable list is built here directly from the resource arrays, without
				// going through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same playlist id. Keep the two identical.
				builder.id = "Audio589175/playlist_1028284_845013_589175";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array
				.Audio589175_track_files, R.array
				.Audio589175_track_titles, R.array
				.Audio589175_track_descriptions, R.array
				.Audio589175_track_types);
				// The modes come from stored preferences, so a list built here starts with the
				// user's last shuffle and repeat choices.
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				// build gives the list shown here; the service receives it later, when
				// playerConnection or a play action hands it over.
				playlist = tracksBuilder.build();
				// This creates the adapter at once for a list that needs no manager.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (isFreshStart)
			{
				// With no saved bundle to say whether the list is expandable, the value is
				// recomputed from the resource arrays.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589175_track_types, R.array.Audio589175_track_files); 
			}
			// A rebuild already in progress shows the spinner now; PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status stops it.
			if (Audio589175_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Set the stream to control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 asks for the theme's primary colour until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// A background of -1 means no swatch, and the controls keep their background.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// fgColor may be -1, in which case applyToolbarColors falls back to the theme colour.
		applyToolbarColors(fgColor);
	}
	
	/**
	 * -1 means no colour was given, so the theme's primary colour is used. If the toolbar theme
	 * has no id, the previous active colour stays (it starts as 0xdfffffff, white at alpha 0xdf,
	 * 223 of 255). Opaque white is -1 as an int, so it cannot be passed as a real colour.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = color;
			}
		}
		else
		{
			// Example: a swatch foreground of 0xff202020 becomes activeColor, and with a toolbar
			// theme inactiveColor becomes its dimmed form.
			activeColor = color;
		}
		// Without a toolbar theme the inactive colour equals the active one, so the indicators
		// look the same whether their mode is on or off.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			// The shuffle and repeat indicators start in the inactive colour;
			// updateShuffleIndicator and updateRepeatIndicator recolour them by mode.
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService call while the first is still connecting.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later
			// in playerConnection.onServiceConnected, which is where audioService is set.
			Intent intent = new Intent("com.mivorio.dev845013.app1028284.audio.action.START", null, this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
			// All five service broadcasts go to one receiver, which ignores them unless the
			// service is playing this playlist.
			IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
			filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
			filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
			filter.addAction(AudioService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
			filter.addAction(SetRingtoneService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			// These action strings carry this activity's prefix and must match the ones
			// Audio589175_PlaylistManager sends, or the receiver never fires.
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs even before the service connects; with no service it shows the idle placeholders,
		// and onServiceConnected refreshes again once the service is bound.
		refreshPlaybackUi();
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds the service in its service field, read through get(). On connect
			// the activity keeps the cache service and asks it to load this activity's cache file;
			// on disconnect it clears the bound flag.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Audio589175_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceInfo = null;
		}
	};
	
	/**
	 * Bound in onStart and unbound in onStop. When the connection comes up, this decides whether
	 * the service keeps its playlist or takes ours.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// audioService must be assigned before refreshPlaybackUi, which reads it.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				// Reconnecting while the service is paused on this list starts the blinking time
				// label at once, without waiting for a state broadcast.
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null)
					{
						timeBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// An idle service gets our list, starting from position 0 with auto-resume off.
				if (p == null || p.size() == 0)
				{
					// Each hand-over resets startPosition to 0 and turns auto-resume off, as the
					// adoption branch below also does.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// The player has a playlist loaded.  If it is the same as ours,
					// keep it.
					if (playlist.isSamePlaylist(p))
					{
						// Adopts the service's own instance, so the index and state shown here are
						// the ones the service is advancing. A different, non-empty list in the
						// service is left playing.
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							// The adapter is pointed at the service's instance as well, so the
							// rows show the index the service is moving.
							adapter.setPlaylist(p);
						}
					}
				}
				
				// An explicit track from the launching intent takes precedence over
				// playFirstPending. Both are consumed, so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
			// The indicators follow the stored modes read through getPrefs, not whatever the
			// service's list says.
			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * While playback is paused, the current time flashes by toggling its visibility on each tick.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		public void run() 
		{
			if (currentTimeView != null)
			{
				// Example: with timeBlinkOn false the label is hidden and the flag flips to true,
				// so the next tick shows it again.
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	/**
	 * Leaves the time visible, so stopping in the middle of a blink never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Polls once a second while the service is playing, and stops rescheduling itself as soon as
	 * isPlaying is false.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// The position is read fresh on every tick, in the same units the seek bar
					// uses for its maximum from getDuration.
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the service has no position. ProgressBar clamps -1 to 0, so the
					// label shows "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the loop to that view. Once isPlaying is
						// false no further tick is posted, and the next Playing state restarts the
						// loop through refreshPlaybackUi.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another playlist's playback are ignored entirely, so this screen
			// never shows that list's position or title.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action))
			{
				String stateStr = intent.getStringExtra(AudioService.EXTRA_STATE);
				intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
				// STATE must carry an AudioService.PlaybackState name; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the new title at once, zeroes the bar and time, and shows
					// the pause button.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					
					case Playing:
					{
						// The full refresh also sets the bar's maximum from the service duration
						// and restarts the once-a-second updater.
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					
					case Paused:
					{
						// Paused shows the play button and starts the blink; Preparing, Playing
						// and Stopped end it again through stopBlinking.
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					}
					
					case Stopped:
					{
						resetSeekAndTime();
						updatePlayPauseButtons(false);
						stopBlinking();
						// When playback stops, the "no track" text is left in place and any other
						// title is blanked.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}
				
				// Rows reflect the play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action))
			{
				// Position broadcasts move the bar and current time but leave the total time
				// alone; a missing extra reads as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlaying = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// Missing or empty text shows "no track". While the service is stopped, any text
				// other than that placeholder is blanked instead.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				// setTrackTitle also stores the text in statusText, so the Stopped check and
				// refreshPlaybackUi see the latest value.
				setTrackTitle(nowPlaying);
			}
			else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if (AudioService.BROADCAST_ERROR.equals(action))
			{
				// A missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Looks the seek bar up again if onStop dropped it, then zeroes it and the current time label.
	 */
	private void resetSeekAndTime()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. It runs on start, on
	 * connect, on the Playing state and after a playlist load.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Only with a track loaded are the maximum, times and title taken from the
				// service; otherwise only the bar is reset.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// Replaces the title only when nothing meaningful is shown, so an error
					// message or stream text set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					// -1 means the service reports no duration, shown as 0:00.
					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormat.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// This is what starts the once-a-second loop in progressUpdater.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// With no track loaded the time labels and title keep their current text.
					seekBar.setProgress(0);
				}
				// The fromUser check keeps programmatic setProgress calls from seeking. Seeks
				// reach the service only while it plays this list; otherwise only the time label
				// follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(position);
							}	
							setCurrentTimeText(TimeFormat.format(position));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				// audioService is non-null on this branch, so the buttons follow the service's
				// play state directly.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The service is not playing this list, so the bar is disabled and placeholder
				// text is shown.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action))
			{
				SetRingtoneService.BROADCAST_ERROR.equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
	 * Audio589175_PlaylistManager. The list itself never travels in the intent: it is read from
	 * the manager's static current playlist, which savePlaylist and expandPlaylist also set.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because it compares the service
				// against the list shown until now. A service with no list at all also counts, so
				// the first loaded list is handed over.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes are read before the swap so they can be written over the loaded
				// list's own values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null from the manager leaves the screen on its old list and sends nothing to
				// the service.
				Playlist p = Audio589175_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// The loaded list carries whatever modes it was saved with; the user's stored
					// repeat and shuffle choices override them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachPlaylistItems runs before the adapter swap, so the new list already
					// carries the service's current index and play state when the rows are bound.
					attachPlaylistItems(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back with the stored modes that were just applied.
					savePlaylist();
					if (handToService)
					{
						// Unlike playerConnection, this hand-over resets startPosition but leaves
						// auto-resume as it is.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The refresh runs after the hand-over, so it already sees the new list as the
					// one the service is playing.
					refreshPlaybackUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null)
							{
								timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no usable saved copy, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sequence as PLAYLIST_LOADED; handToService is again computed against the
				// list shown until now.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio589175_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistItems(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// No save request here, because the expand request already asks the manager to
					// save after expanding.
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager hands back no playlist, so the refresh spinner is
				// always stopped.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// STATUS must hold a PlaylistStatus name; valueOf throws for any other value.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus)
					{
						// Load and save errors change nothing on screen; only an expand error
						// stops the spinner that expandPlaylist started.
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
						{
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

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void attachPlaylistItems(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// current is the list the service holds now. It is compared with both the list shown
			// until now and the new one.
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkConsistency();
				// When the service still holds a list that is neither our previous one nor the
				// same as the new one, the service is playing some other playlist and is left
				// untouched.
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Recover where the playing track sits in the new list. The service's own
					// index is trusted only if the new list's item there is the one the service
					// reports as current; otherwise the item is looked up by identity and then by URI. If
					// both lookups return -1, the new list keeps whatever index it already had.
					int index = current.getCurrentIndex();
					// Example: the service reports index 4, but the new list's item 4 is another
					// track; the playing item is then looked up, found at 6, and 6 becomes
					// current.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's play state over, so the adapter can mark the current row
				// as playing or paused.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no list, still held our previous one, or holds the same
			// playlist as the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Load, save, expand and the download callback must all use the same file name,
	 * "Audio589175_playlist.json".
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.action.LOAD", null, this, Audio589175_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589175_playlist.json");
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver turns into an adapter refresh or an expand request.
		startService(intent);
	}

	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once; after that only its playlist is swapped.
		if (playlistView.getAdapter() == null)
		{
			// The activity is context, click listener and context menu listener for the rows,
			// which use the audio_list_row_audio589175 layout.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589175);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the first fully visible row that savePlaylistState wrote in onPause.
			// Defaults to row 0 when nothing is stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// Example: if onPause stored 12, the list opens with row 12 scrolled into view.
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Pending auto-play waits until both a list and a service exist; until then,
		// playerConnection picks it up on connect.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when it would not cut into other playback: the service is
				// stopped, or paused on a different list.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback was not started, so the request is never retried.
				autoPlayTrack = -1;
			}
			else if (playFirstPending)
			{
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
				{
					playTrack(0);
				}
			}
			else
			{
				// No play request is pending, so there is nothing to clear.
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * statusText mirrors the shown title. It is saved in the instance state and compared with the
	 * "no track" string elsewhere.
	 */
	private void setTrackTitle(String message)
	{
		statusText = message;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(message);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible; pause shows only while the service is playing
		// this list.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private void expandPlaylist()
	{
		// The intent uses the application context; the manager answers with PLAYLIST_EXPANDED or
		// an ERROR whose status is ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589175_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio589175/playlist_1028284_845013_589175";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Seeds the manager with a list that has the id, load mode and current modes but no tracks
		// added. The tracks come from the resource arrays passed below.
		Audio589175_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589175_track_files);
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589175_track_titles);
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589175_track_descriptions);
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589175_track_types);
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589175_playlist.json");
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the spinner now or, before the menu exists, records the request in
		// refreshAnimating.
		startRefreshAnimation();
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set before the list is handed to the service, so playback starts from
			// this track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		// Items come from the adapter. With no adapter or no bound service, the call does nothing
		// beyond moving the index.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Handing the list over on every play keeps the service on this list even if it was
			// playing another one.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play action and component come from the service object, and EXTRA_TRACK_INDEX
			// names the row to play.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			// startService delivers the play command; binding is separate and only keeps the
			// connection for the UI.
			startService(intent);

			// Dropped so that the next setTrackTitle looks the view up again.
			titleView = null;

			// If the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Stored as the enum name under REPEAT_MODE, defaulting to OFF. valueOf throws for an
			// unknown stored name and never returns null, so the fallbacks below run only when
			// getPrefs returns null.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Stored as the enum name under PLAYLIST_MODE, defaulting to SEQUENTIAL. As with
			// repeat, the fallbacks run only when getPrefs returns null.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * refreshAnimating records a request made before the menu exists. onCreateOptionsMenu replays
	 * the request once refreshItem has been found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// The action view replaces the refresh icon with the refresh_progress layout until
			// stopRefreshAnimation clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}

	@Override
	public void onItemClick(int position)
	{
		// RecyclerView.NO_POSITION (-1) and any other negative position are ignored.
		if (position < 0)
		{
			return;
		}
		// A row tap always switches the service to this list and plays the tapped row, whatever it
		// was playing before.
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands our list to the service first, so pressing it while another list
				// plays switches the service to this one.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the list's current index, or at 0 when there is no list.
					intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop go to whatever the service is playing, even a different list.
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another list, prev and next only move our cursor and
				// redraw the rows; nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					// The service moves to the previous track itself and reports back through its
					// broadcasts.
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Moves only our list's cursor; the next press of play starts from it, because
					// play sends getCurrentIndex.
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between the two modes and announces the new one in a toast,
				// while the menu entries set a mode silently.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (getRepeatMode())
				{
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
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and current track are written here so refreshPlaylistAdapter can
		// restore them.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// True from here until the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running lookup so it does not post into a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// audioService is dropped so late callbacks find no service; timeBlinker is stopped so its
		// ticks stop touching the time view.
		audioService = null;
		timeBlinker.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// No save is requested while the manager is already saving.
		if (playlistExpandable && !Audio589175_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// A running cache sync is cancelled, which drops its result and ends its loop at the next
		// isCancelled check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so that onStart binds again.
		if (serviceBound || serviceBinding)
		{
			// The same playerConnection object bound by onStart or playTrack is unbound here.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Receivers are set to null so that onStart's null checks register fresh ones.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on demand after a restart.
		titleView = null;
		seekBar = null;

		// Also clears refreshAnimating, so no spinner request is left over for the next menu.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists are reloaded. EXPANDED rebuilds the list; SAVED reloads it from
		// the file with the one-day age limit (86,400,000 ms).
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			// readStatus gives the manager's last recorded status; any status other than EXPANDED
			// or SAVED leaves the list as it is.
			PlaylistStatus status = Audio589175_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24*60*60000);
			}
		}
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev845013.app1028284.Audio589175.PlaylistManager.action.SAVE", null, this, Audio589175_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", "Audio589175_playlist.json");
		// The list travels through the manager's static slot, so it must be set before the service
		// is started.
		Audio589175_PlaylistManager.setCurrentPlaylist(playlist);
		// The manager answers with PLAYLIST_SAVED, which this screen ignores, or an ERROR with
		// ERROR_SAVING, which changes nothing either.
		startService(intent);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// When no lookup is in progress the key is left out, so onCreate reads null and sees none.
		if (pendingItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}
		// lastBadUri is always written, even when it is null.
		outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadUri);
		
		outState.putBoolean(BUNDLE_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise the restore reads
		// the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The offset is read from the live view here, so a dialog scrolled by the user
				// reopens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		// These three flags let onCreate restore the refresh action and its spinner and choose how
		// to load the list.
		outState.putBoolean(BUNDLE_REFRESHING, refreshAnimating);
		outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Saves the playlist view's scroll index, the player state and the current track
	 * to the activity's preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible; in that case 0 is stored.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playerState must be non-null here, because name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						// currentTrack is -1 when no track is current.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is bound and its playlist isSamePlaylist ours.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Repeat and shuffle modes live in this named file. The scroll index and current track use the
	 * per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev845013.app1028284.AudioActivity", Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen. If access was granted, the saved
		// request continues to the storage step; if not, the request is forgotten.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set, as stored by
				// requestWriteSettingsPermission.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		// Every result, including the write-settings one, still reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The permission request code is the code chosen in onContextItemSelected, so it also
		// selects the sound type. The track comes from pendingTrackIndex. The pending values are
		// cleared for every code.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Example: code 2 with the first result granted calls setRingtone for
					// pendingTrackIndex with TYPE_NOTIFICATION; a denial only clears the pending
					// values.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Other codes go to the base class and still clear the pending values below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private boolean canWriteSettings()
	{
		// The runtime check exists from API 23 on; earlier releases grant this access at install
		// time.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		// Stored before the dialog so onActivityResult can resume after the settings screen. A
		// cancel or negative answer forgets them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" URI opens the write-settings page for this
							// application.
							intent.setData(Uri.parse("package:com.mivorio.dev845013.app1028284"));
							// The answer comes back in onActivityResult under
							// REQUEST_CODE_WRITE_SETTINGS, which checks canWriteSettings again
							// before going on.
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void requestStoragePermissionThenSet(final int requestCode, int trackIndex)
	{
		// Stored even when the permission is already granted; the synchronous branch below clears
		// them again.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE is checked at run time. A rationale dialog is shown when the
		// system says one should be; otherwise the permission is requested directly; if it is
		// already granted, the sound is set immediately.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// OK in the rationale dialog leads to the same permission request; cancel or back
				// clears the pending values.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingRequestCode is sent as the request code, so
								// onRequestPermissionsResult can map the answer back to the sound
								// type.
								ActivityCompat.requestPermissions(Audio589175.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// requestCode is 1, 2 or 3 here; any other value sets no sound.
			switch (requestCode)
			{
				case REQUEST_CODE_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Handled synchronously, so nothing is left pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One click listener receives both OK and Cancel and tells them apart by which; a back press
	 * or outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(question)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int indicatorColor = this.activeColor;
			// OFF uses the inactive colour. ONE_TRACK swaps in the repeat-one icon in the active
			// colour. An unknown value returns early in the inactive colour.
			switch (repeatMode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = inactiveColor;
					break;
				}

				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}

				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			// The final filter decides the colour: OFF ends dimmed, while ALL_TRACKS and ONE_TRACK
			// end in activeColor and differ only by icon.
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and the stored preferences. A
	 * toast appears only for a non-empty message, so menu choices pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageOverride)
	{
		// The service, the local list and the indicator are all updated, since the service may
		// hold a different instance than ours.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getRepeatMode call already reads the
				// new mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageOverride != null && messageOverride.length() > 0)
		{
			showToast(messageOverride);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused, so quick repeated taps replace its text instead of
			// queueing new toasts.
			if (toast == null)
			{
				// The toast starts with empty text and is reused for every later message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareInMenu the share action is forced onto the toolbar with its icon; otherwise it
		// is removed.
		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable lists. Otherwise refreshItem is null and
		// animation requests are only recorded.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					// The stop entry is consumed even when no service is bound.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Refresh saves the scroll position first, since the rebuilt list is shown through
				// refreshPlaylistAdapter, which scrolls back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The shuffle entries leave handled false, so the base class also sees them and its
			// result is returned.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_single:
			{
				// Without a list the repeat entries change nothing and fall through to the base
				// class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String text = "";
				String nowPlaying;
				// Prefers the service's now-playing text while it is prepared, then the selected
				// item, and finally the app name.
				if (audioService != null && audioService.hasTrack())
				{
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// A remote item's URI is appended after a space, the same way
					// buildNowPlayingText does it.
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a prepared service, the list's current item is described instead,
					// when there is one.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					// Example: with nothing to describe, the text is the listening_to string
					// filled with the resolved app name.
					text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
				}
				// ACTION_SEND with text/plain and EXTRA_TEXT is sent straight to startActivity,
				// without a chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null)
			{
				MenuItem submenuItem = null;
				// Checks the submenu entry that matches the stored mode; an unknown repeat mode
				// marks "off".
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					submenuItem = submenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					submenuItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null)
			{
				MenuItem submenuItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						submenuItem = submenu.findItem(R.id.repeat_mode_off);
						break;

					case ALL_TRACKS:
						submenuItem = submenu.findItem(R.id.repeat_mode_all);
						break;

					case ONE_TRACK:
						submenuItem = submenu.findItem(R.id.repeat_mode_single);
						break;

					default:
						submenuItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageOverride)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Our list is reshuffled every time SHUFFLE is chosen, even if it was already
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		
		// Shuffle the service's playlist if the shuffle mode is SHUFFLE, and either our list is not set
		// or the service's list is not in the same order as ours.
		if (serviceList != null)
		{
			// The service's list gets the mode even when it is a different playlist from ours.
			serviceList.shuffleMode = shuffleMode;
			boolean shuffleList = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					shuffleList = !serviceList.hasSameOrder(playlist);
				}
				else
				{
					shuffleList = true;
				}
				if (shuffleList)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Saved under PLAYLIST_MODE, the key getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (messageOverride != null && messageOverride.length() > 0)
		{
			showToast(messageOverride);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int indicatorColor;
			// SEQUENTIAL restores the plain shuffle icon and dims it; an unknown mode does the
			// same and returns early.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = inactiveColor;
					break;
				}

				// SHUFFLE keeps the drawable already set and only recolours it.
				case SHUFFLE:
				{
					indicatorColor = activeColor;
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Gives the user-facing name of a ringtone, notification or alarm type for the error toasts in
	 * setRingtone.
	 */
	private String getSoundTypeName(int type)
	{
		String result = null;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				// Only the three RingtoneManager types are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return result;
	}

	private void setRingtone(int trackIndex, int type)
	{
		// Requires mounted external storage. Live streams are refused. A ringtone also needs
		// telephony; notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index gives a null item and the "could not get selected item"
				// toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Live streams are refused before the telephony check, so a stream always gets
					// the live-stream toast.
					boolean streaming = item.type.isLiveStream();
					if (streaming)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The playlist folder is sent along with the item and the sound type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
						intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
						// The result comes back as BROADCAST_RINGTONE_SET or BROADCAST_ERROR, the
						// actions onStart registers SetRingtoneReceiver for.
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getSoundTypeName throws for an unknown type, so only the three sound types may reach
			// this method.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid row positions get no entries at all.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (item != null)
				{
					// Every entry uses the row position as its item id and the action as its group
					// id, and onContextItemSelected reads them back the same way.
					menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				// The ringtone entry appears only on devices with telephony.
				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		// -1 is not a row position, so such items are left to the base class.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case MENU_GROUP_TRACK_INFO:
			{
				// Track info only records the item and opens the working dialog; onPrepareDialog
				// then starts the lookup for pendingItem.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_WORKING);
					}
				}
				break;
			}
			
			case MENU_GROUP_SET_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Write-settings access is checked first. Without it the user is sent to the
					// system screen, and the storage step follows on return through
					// onActivityResult.
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
				}
				break;
			}

			case MENU_GROUP_SET_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			}

			case MENU_GROUP_SET_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(REQUEST_CODE_SET_ALARM, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
					}
				}
				break;
			}

			case MENU_GROUP_SHARE_TRACK:
			{
				Intent intent = null;
				String text;
				if (shareEnabled)
				{
					int messageResId;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// Sharing one row uses buildNowPlayingText for that item and falls
							// back to the app name when the text is empty.
							text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							messageResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						messageResId = R.string.error_no_playlist;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			
			case MENU_GROUP_DOWNLOAD_TRACK:
			{	
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each download gets fresh request codes. PendingIntents are matched on
						// action, data, component and request code but not on extras, so reusing a
						// code would return an earlier intent carrying another track's extras.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String audioTitle = audioItem.title;

						// Start playing service after file is downloaded
						Intent serviceIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
						serviceIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
						serviceIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
						if (p != null)
						{
							serviceIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, p.id);
						}
						serviceIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio589175_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty())
						{
							serviceIntent.putExtra(AudioService.EXTRA_TITLE, audioTitle);
						}
						
						// Intent that reloads the playlist once the file has been downloaded
						Intent callbackIntent = Audio589175_PlaylistManager.createLoadIntent(this, "Audio589175_playlist.json");
						int callbackId = IdGenerator.next();
						// The reload intent gets its own id too, so two downloads never share one
						// reload PendingIntent.
						serviceIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, callbackId, callbackIntent, 0));
						
						// PendingIntent for the autoplay service
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as an intent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// The selection counts as handled even though nothing was started.
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			
			case MENU_GROUP_QUEUED_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							// The queued download carries no play intent and sends AUTOPLAY false.
							cacheService.downloadItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			
			case MENU_GROUP_PAUSE_DOWNLOAD:
			{
				// Needs a bound cache service; without one the selection is consumed but nothing
				// happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_SELECT_TRACK:
			{
				// Both the play and select groups play the row at once.
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			case MENU_GROUP_PAUSE_TRACK:
			{
				if (audioService != null)
				{
					// Pause and stop act only when the chosen row is the current track of the list
					// the service is playing.
					boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (currentPlaylist)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			
			case MENU_GROUP_STOP_TRACK:
			{
				if (audioService != null)
				{
					boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (currentPlaylist)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			
			case MENU_GROUP_SEEK_TO_TRACK_START:
			{
				// Example: for the current track of the playing list the player seeks to 0 and the
				// cache progress is reset; for another row only the cache progress is reset, and
				// without a cache service nothing changes or redraws.
				if (audioService != null && playlist != null)
				{
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (currentPlaylist)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
						}
						currentPlaylist = true;
					}
					else if (cacheService != null)
					{
						cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
						currentPlaylist = true;
					}
					else
					{
						currentPlaylist = false;
					}
					// Rows are redrawn only when a position was actually reset.
					if (currentPlaylist)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			
			case MENU_GROUP_DELETE_TRACK:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The cached copy is removed through the bound service or, if it is
						// unbound, through a DELETE intent to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the selection as consumed, even when it did nothing.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in trackInfoView so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is set on the dialog once; later showings reuse it until
				// removeDialog drops the dialog.
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog either way clears showingTrackInfo, so
						// onSaveInstanceState no longer records it as showing.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_WORKING:
			{
				// A new ProgressDialog is built each time this runs. Because the cancel listener
				// and the result paths call removeDialog, every lookup gets a newly created one.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling drops the lookup and removes the dialog, so the next
						// showDialog builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WORKING);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional section (artist, album, year, stream data, description) hides its
			// heading, divider and text together when its value is empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title falls back to the track_has_no_title string, so the
					// dialog never shows a blank heading.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied only in the description branch; it is
						// trackInfoScrollY from the instance state, or 0 for freshly fetched info.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_WORKING)
		{
			// Preparing the working dialog starts the lookup for pendingItem. Results come back
			// through handler.post, so the dialog swap runs on the main looper.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Stream metadata is fetched only when differsFromLastBadUri says the URI differs
					// from lastBadUri. Otherwise the dialog opens at once with empty
					// metadata.
					if (differsFromLastBadUri(item.uri))
					{
						pendingItem = item;
						OnlineMetadataTask metadataTask = new OnlineMetadataTask(new Audio589175_MetadataListener(this, item));
						// infoTask is set before execute, so a cancel from the dialog or from
						// onDestroy can reach it.
						infoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					// StreamStatus.empty() makes fillTrackInfo skip the stream section, so only
					// the title and description show.
					showTrackInfo(item, StreamStatus.empty());
					return;
				}
				pendingItem = item;
				Audio589175_TrackInfoCallback listener = new Audio589175_TrackInfoCallback(this, item);
				// Assets are read through a file descriptor from the asset manager; any other item
				// goes to RemoteTrackInfoTask with its URI.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets in a playlist folder are opened as "folder/uri", for example
						// folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
						// folder uses the URI as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// A missing asset still opens the info dialog, with title and description
						// only, through the fallback posted to the handler.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio589175_TrackInfoFallback(this, item));
						}
						return;
					}
				}
				RemoteTrackInfoTask uriTask = new RemoteTrackInfoTask(listener);
				infoTask = uriTask;
				uriTask.execute(new String[] { item.uri });
				return;
			}
			// With nothing to look up, the working dialog is removed from a posted task instead of
			// inside this callback; the task also says so in a toast.
			if (handler != null)
			{
				handler.post(new Audio589175_TrackInfoError(this));
			}
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Example: title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)", and the
	 * artist alone gives "Intro (Band)". Web links append a space and the URI. An item without a
	 * title shows its URI alone. The result is wrapped in the listening_to string, or empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example with a year: "Intro", album "Live", artist "Band" and year "1999" give
				// "Intro (Live, Band, 1999)", and a year alone gives "Intro (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
			}
		}
		// An empty build gives "", so callers can substitute the app name themselves.
		return title != null && title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
	
	/**
	 * Ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WORKING = 3;
	
	/**
	 * Package-private, so other classes in the package can reach them. trackInfoView holds the
	 * inflated dialog layout; showingTrackInfo is saved in the instance state and cleared when the
	 * dialog closes.
	 */
	View trackInfoView;
	boolean showingTrackInfo;
	
	/**
	 * These keys must match between onSaveInstanceState and onCreate.
	 */
	private static String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static String BUNDLE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static String BUNDLE_REFRESHING = "StartProgressWhenActionReady";
	private static String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
	private static String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static String BUNDLE_STATUS_TEXT = "StatusText";
	
	/**
	 * Contents of the track info dialog, set by fillTrackInfo or the track info callbacks and read
	 * by onPrepareDialog. They are saved in onSaveInstanceState and read back in onCreate, so a
	 * recreated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * pendingItem is the item whose info is being fetched, or null; infoTask is the running
	 * lookup, cancelled by onDestroy and by the working dialog's cancel listener.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;	
	/**
	 * Read by differsFromLastBadUri: a live stream whose URI equals it opens the dialog without an
	 * online lookup. It survives recreation through the instance state.
	 */
	volatile String lastBadUri;
	
	/**
	 * Brings the cache service's records in line with the files on disk and with what the player
	 * is doing. Returns Boolean.TRUE when rows must be redrawn. activity must be set before
	 * execute; onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio589175 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// Results from a cancelled run are dropped.
			if (!isCancelled())
			{
				// doInBackground always returns a Boolean, so the cast holds; a true result
				// redraws every row.
				if (((Boolean)result).booleanValue() && activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needsNotifyChanged = false;
			
			// Without a playlist or a bound cache service, there is nothing to reconcile.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				return needsNotifyChanged;
			}
			
			// Both policies are read once per run, so a change during the loop applies on the next
			// run.
			boolean cachingEnabled = CachePolicy.isCachingEnabled();
			boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
			
			if (activity.audioService != null)
			{
				boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another list is playing, playingItem is AudioItem.empty(), and the status
				// writes below also require playingThisList.
				AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// Checks for cancellation before each item, so a cancel stops the loop early.
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean playingThisTrack = item.isSameTrack(playingItem);
						// Rows without a cache record get no status change unless they are the
						// playing track.
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A record that claims a download is downgraded when caching is off or
							// the file is missing.
							if (cacheItem.downloaded)
							{
								boolean cached = cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath);
								if (!cached)
								{
									activity.cacheService.setItemCached(uri, false);
									needsNotifyChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Example: a DOWNLOADED record whose file exists is marked cached,
								// and without the file it drops back to NONE; either way the rows
								// redraw.
								boolean cached = cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath);
								if (cached)
								{
									activity.cacheService.setItemCached(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								needsNotifyChanged = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;
							// Queued downloads start only when auto-download is enabled, and never
							// for live streams or items that are not downloadable.
							if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadItem(item.uri);
								}
							}
							else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
								&& (!playingThisList || !playingThisTrack))
							{
								// A PLAYING or STREAMING record on any row other than the current
								// track of the playing list is set to STOPPED.
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								needsNotifyChanged = true;
							}
						}
						// The current track of the playing list gets PLAYING, STREAMING or PAUSED
						// from the player.
						if (playingThisList && playingThisTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								needsNotifyChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								needsNotifyChanged = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a player, only the download flags are reconciled.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								boolean cached = cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath);
								if (!cached)
								{
									activity.cacheService.setItemCached(uri, false);
									needsNotifyChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cached = cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath);
								if (cached)
								{
									activity.cacheService.setItemCached(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								needsNotifyChanged = true;
							}
						}
					}
				}
			}

			return needsNotifyChanged;
		}

		CacheSyncTask()
		{
		}
	}

	private boolean isCachedFilePresent(String uri)
	{
		// True only for a non-empty path whose cache file exists; always false while the cache
		// service is unbound.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	private void fillTrackInfo(AudioItem audioItem, StreamStatus data)
	{
		String trackInfo = "";
		// Metadata that is the StreamStatus.empty() instance by reference counts as no metadata.
		if (data != null && data != StreamStatus.empty())
		{
			// The platform line separator joins the title parts and the stream lines.
			String linefeed = System.getProperty("line.separator");
			// When the stream reports a song title, the dialog title becomes the item title, a
			// blank line, then the song title.
			this.trackInfoTitle =	data.getSongTitle().length() > 0  ?
					(audioItem.title +
					linefeed +
					linefeed +
					data.getSongTitle()) :
					audioItem.title;

			// Status, listener counts and bitrate go into the stream section, one per line. For
			// streams, artist, album and year stay empty.
			trackInfo += getString(data.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed;
			trackInfo += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + linefeed;
			trackInfo += getString(R.string.metadata_peak_listeners, data.peakListeners) + linefeed;
			trackInfo += getString(R.string.metadata_max_listeners, data.maxListeners) + linefeed;
			// Any non-zero onlineStatus reads as online; the bitrate line comes last and gets no
			// separator after it.
			trackInfo += getString(R.string.metadata_bitrate, data.bitrate);
		}
		else
		{
			this.trackInfoTitle = audioItem.title;
		}
		this.trackInfoShoutcast = trackInfo;

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final StreamStatus status)
	{
		// Cleared before posting, so saved state no longer records a lookup in progress.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler, so it runs on the main looper whichever
			// thread calls showTrackInfo.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing rather than dismissing the working dialog means the next lookup
					// creates a fresh one.
					removeDialog(DIALOG_WORKING);
					fillTrackInfo(audioItem, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadUri(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Called by the track-info callbacks around filling the fields: the lookup is over, and new
	 * track info always opens scrolled to the top.
	 */
	static void finishTrackInfoRequest(Audio589175 activity)
	{
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	static void updateTrackInfoText(Audio589175 activity)
	{
		// Resetting only the offset is enough, since onPrepareDialog builds the text from the
		// fields.
		activity.trackInfoScrollY = 0;
	}

	// Nothing is left to prepare: onPrepareDialog fills dialog 2 from the fields.
	static void prepareTrackInfoDialog(Audio589175 activity)
	{
	}

	private boolean differsFromLastBadUri(String uri)
	{
		// null never counts as changed.
		return uri != null && !uri.equals(lastBadUri);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// having none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Codes 1 to 3 double as runtime permission request codes and as the sound type selector in
	 * onRequestPermissionsResult. Code 50 is kept apart for the settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Name of a boolean extra read from the launching intent in onCreate.
	 */
	private final static String FromNotification = "fromNotification";
	
	/**
	 * Group ids select the action in onContextItemSelected, so they must stay distinct.
	 */
	private final static int MENU_GROUP_SET_RINGTONE = 1;
	private final static int MENU_GROUP_SET_NOTIFICATION = 2;
	private final static int MENU_GROUP_SET_ALARM = 3;
	private final static int MENU_GROUP_SHARE_TRACK = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_TRACK = 11;
	private final static int MENU_GROUP_QUEUED_DOWNLOAD = 12;
	private final static int MENU_GROUP_PAUSE_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY_TRACK = 14;
	private final static int MENU_GROUP_SELECT_TRACK = 15;
	private final static int MENU_GROUP_PAUSE_TRACK = 16;
	private final static int MENU_GROUP_STOP_TRACK = 17;
	private final static int MENU_GROUP_SEEK_TO_TRACK_START = 18;
	private final static int MENU_GROUP_DELETE_TRACK = 19;
}
