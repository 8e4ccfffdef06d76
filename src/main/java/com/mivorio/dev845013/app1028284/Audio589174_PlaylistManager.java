/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records its
 * progress as a PlaylistStatus in shared preferences and reports each outcome through local
 * broadcasts. onHandleIntent dispatches on the LOAD, EXPAND, SAVE or CANCEL suffix appended to
 * getActionPrefix. LOAD goes through loadPlaylist, and EXPAND builds a new playlist from four
 * resource string arrays on top of the current one; both keep their result in the static
 * currentPlaylist, which EXPAND and SAVE read later. onStartCommand acts on CANCEL at once, since
 * queued intents wait behind the running one, by flagging the service and the active loader or
 * builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589174_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions sent through the LocalBroadcastManager, so only receivers registered with
	 * it in this process get them.
	 */
	static final String BROADCAST_ERROR =
		"com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value written by setStatus, and is read by onDestroy and by the broadcasts
	 * that carry the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and builder from another
	 * thread than the worker that creates them; the loader is replaced for saves as well as loads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once CANCEL sets this, it stays true for this instance, so later LOAD or EXPAND work in the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio589174_PlaylistManager()
	{
		super("Audio589174_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager.";
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(
		Context context,
		String filename)
	{
		Intent intent = new Intent(
			Audio589174_PlaylistManager.getActionPrefix() + "action.LOAD",
			null, context, Audio589174_PlaylistManager.class);

		intent.putExtra(
			"com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME",
			filename);

		intent.putExtra(
			"com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);

		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException;
	 * only a successful load sets FRESH and notifies AudioService. Cancellation and failure leave
	 * the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed())
				{
					return p;
				}
				else
				{
					// A positive max age rejects playlists that are older than it (or dated in the future)
					long playlistAge = currentTime - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours
					// old, the age is 90,000,000, which exceeds the limit, so the result is STALE.
					if(maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Preferences file shared by setStatus and readStatus, which lets other components see the
	 * service's status.
	 */
	static final String PLAYLIST_PREFS = "com.mivorio.dev845013.app1028284.Audio589174.PlaylistManager";

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that does not name a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			String status = prefs.getString("STATUS", s.name());
			s = PlaylistStatus.valueOf(status);
		}
		return s;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio589174_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		Audio589174_PlaylistManager.currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus s = Audio589174_PlaylistManager.readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = Audio589174_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end with a save.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = Audio589174_PlaylistManager.readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		final SharedPreferences prefs = getSharedPreferences(
			PLAYLIST_PREFS, MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("STATUS", s.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is the one writing the file, so it is not marked cancelled; the
		// builder is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if((Audio589174_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 3600 × 24 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS", (3600L * 24L * 1000L));
				Playlist p = null;
				// A null or empty filename sets ERROR_LOADING without touching the loader.
				if(filename != null && !"".equals(filename))
				{
					p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, and it wins over a
					// playlist that did load.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(p != null)
					{
						if(p != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio589174_PlaylistManager.setCurrentPlaylist(p);
							i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing loaded, such as STALE or NOT_FOUND, or
						// LOADING when the loader failed without loadPlaylist setting a status.
						i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((Audio589174_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = Audio589174_PlaylistManager.getCurrentPlaylist();
				if(p != null)
				{
					final String playlistId = p.id;
					Playlist expandedPlaylist = null;
					// Each resource ID defaults to 0 when its extra is missing, so callers need to
					// supply all four arrays.
					final int filesRes = intent.getIntExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String destFile = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME");
					// Example: a null destFile is not equal to "", so the flag is read, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(destFile)) ?
						intent.getBooleanExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// A CANCEL that arrived before this point stops the expand before any
					// resources are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if(p != null)
					{
						final Resources res = this.getResources();
						if(res != null)
						{
							// The builder reuses the current playlist's id and title, so the
							// expanded playlist replaces it under the same id.
							expander = new Playlist.PlaylistBuilder(
								p.id, p.title);
							if(expander != null)
							{
								final String[] files = res.getStringArray(filesRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res.getStringArray(descriptionsRes);
								final String[] trackTypes = res.getStringArray(trackTypesRes);
								// Carries the header fields (description, author, image, link) over
								// from the current playlist.
								expander.description = p.description;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expander.link = p.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's own cancel flag, set by onStartCommand or onDestroy, is
					// checked after building.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio589174_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						if(saveAfterExpanding)
						{
							// Saves the expanded playlist, which by now is also the current one.
							savePlaylist(expandedPlaylist, destFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((Audio589174_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING through savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = Audio589174_PlaylistManager.getCurrentPlaylist();
				final String destFile = intent.getStringExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME");
				savePlaylist(p, destFile);
			}
			else if((Audio589174_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a CANCEL can reach a job that
			// onHandleIntent is still running.
			if((Audio589174_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// If currently working, get it to quit at its earliest convenience
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever the flags above
				// did not already stop.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent later ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success it sets SAVED, broadcasts and returns early; an invalid playlist or filename, or
	 * an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String destFile)
	{
		if(p != null && destFile != null && !"".equals(destFile))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a LOAD, so a later CANCEL or onDestroy acts on this
			// save.
			loader = new Playlist.PlaylistLoader(p);
			if(loader != null)
			{
				try
				{
					loader.save(this, destFile);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", destFile);
					broadcaster.sendBroadcast(i);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(destFile, null);
	}

	/**
	 * The error broadcast carries the current status name, plus the filename and playlist id only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(Audio589174_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			i.putExtra("com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
