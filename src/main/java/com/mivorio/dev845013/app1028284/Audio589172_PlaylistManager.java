/*
 * Keeps one playlist in a static field that every operation shares: LOAD reads it from a file and
 * stores it, EXPAND builds a new playlist with tracks from four string-array resources and stores
 * that in its place, and SAVE writes it back, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. Each status change goes through setStatus, which updates the volatile field
 * and the preference file together, and each broadcast carries that status or a file name or
 * playlist id. Cancellation flows from onStartCommand or onDestroy on the main thread into the
 * loader, the expander and the cancelled flag, which the worker checks after each long step.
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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread and reports results as local
 * broadcasts. CANCEL is handled in onStartCommand so it can interrupt running work. The status is
 * kept in shared preferences so other components can read it through readStatus.
 */
public class Audio589172_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
   * build names through these methods.
   */
  public static String getActionPrefix() { return "com.mivorio.dev845013.app1028284.Audio589172.PlaylistManager."; }

  private static String getBroadcastErrorAction() { return getActionPrefix() + "broadcast.ERROR"; }

  private static String getBroadcastPlaylistSavedAction() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }
  private static String getBroadcastPlaylistLoadedAction() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }
  private static String getBroadcastPlaylistNotLoadedAction() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
  private static String getBroadcastPlaylistExpandedAction() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }

  private static String getLoadAction() { return getActionPrefix() + "action.LOAD"; }
  private static String getExpandAction() { return getActionPrefix() + "action.EXPAND"; }
  private static String getSaveAction() { return getActionPrefix() + "action.SAVE"; }
  private static String getCancelAction() { return getActionPrefix() + "action.CANCEL"; }

  /**
   * Extra keys do not use getActionPrefix; their prefix lacks the Audio589172 segment.
   */
  private static String getExtraPlaylistId() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.PLAYLIST_ID"; }
  private static String getExtraStatus() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.STATUS"; }

  private static String getExtraFileName() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILENAME"; }
  private static String getExtraMaxAgeMillisecs() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.MAX_AGE_MILLISECS"; }
  private static String getExtraFilesResId() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.FILES_RES_ID"; }
  private static String getExtraTitlesResId() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TITLES_RES_ID"; }
  private static String getExtraDescriptionsResId() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }
  private static String getExtraTrackTypesResId() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }
  private static String getExtraSaveAfterExpanding() { return "com.mivorio.dev845013.app1028284.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }

  private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev845013.app1028284.Audio589172.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * or change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Static, so the playlist outlives this service instance and is shared with callers of
   * getCurrentPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set on the main thread by a CANCEL intent and not cleared anywhere here, so once it is set
   * each later LOAD or EXPAND in this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    //noinspection ConstantConditions
    if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
      // A stored name that matches no PlaylistStatus constant makes valueOf throw
      // IllegalArgumentException.
      result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }

  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(getLoadAction(), null, context, Audio589172_PlaylistManager.class);
    intent.putExtra(getExtraFileName(), playlistFileName);
    // A max age of 0 turns off the staleness check in loadPlaylist; without this extra the default
    // of 86400000 ms would apply.
    intent.putExtra(getExtraMaxAgeMillisecs(), 0L);
    return intent;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    //noinspection SimplifiableIfStatement
    if (readStatus(contextWrapper) ==
          PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    //noinspection SimplifiableIfStatement
    if (playlistStatus == PlaylistStatus.LOADING ||
        playlistStatus == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    //noinspection SimplifiableIfStatement
    if (playlistStatus == PlaylistStatus.SAVING ||
        playlistStatus == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public Audio589172_PlaylistManager() {
    super("Audio589172_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is also used for saves, so it is left alone while the status is SAVING; otherwise
    // a pending or running load is cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING &&
        playlistLoader != null &&
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
          // Runs on the main thread before the intent is queued, so a CANCEL can reach the loader
          // and expander while the worker is still busy with an earlier intent.
          if (getCancelAction().equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
              playlistExpander.cancel();
            }
            // stopSelf with no start id asks the service to stop even with intents still queued.
            stopSelf();
          }
      }
      // The CANCEL intent is still handed on and queued; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (getLoadAction().equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(getExtraFileName());
        // The 86400000 ms limit applies only when the extra is missing; createLoadIntent always
        // sets 0.
        final long maxAgeMillisecs = intent.getLongExtra(getExtraMaxAgeMillisecs(), 86400000L);

        if (playlistFileName == null || "".equals(playlistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        } else {
          Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

          // Cancellation is checked only after the load returns, so a cancelled load reports
          // CANCELLED_LOADING even if it produced a playlist.
          if (cancelled ||
                  (playlistLoader != null && playlistLoader.isCancelled()) ||
                  (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
            return;
          }

          // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
          // or still LOADING when the loader reported failure without an exception.
          if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getBroadcastPlaylistNotLoadedAction());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(getExtraStatus(), status.name());
            broadcastIntent.putExtra(getExtraFileName(), playlistFileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }


          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getBroadcastPlaylistLoadedAction());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting so receivers can fetch it with getCurrentPlaylist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(getExtraFileName(), playlistFileName);
            broadcastIntent.putExtra(getExtraPlaylistId(), playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (getExpandAction().equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Read once into a local so the whole expand works on one playlist even if
        // setCurrentPlaylist replaces the static field meanwhile.
        final Playlist sourcePlaylist = loadedPlaylist;
        String sourcePlaylistId = null;
        if (sourcePlaylist != null) {
          sourcePlaylistId = sourcePlaylist.id;

          // Each id must name a string-array resource; a missing extra gives 0.
          final int playlistFilesResId = intent.getIntExtra(getExtraFilesResId(), 0);
          final int playlistTitlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
          final int playlistDescriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
          final int playlistTrackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
          final String playlistFileName = intent.getStringExtra(getExtraFileName());
          // An empty file name turns the save off; a null name still turns it on, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(playlistFileName)) && intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else {
            playlist = expandPlaylist(sourcePlaylist, playlistFilesResId, playlistTitlesResId, playlistDescriptionsResId, playlistTrackTypesResId);
          }

          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
          }

          if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
          }

          setStatus(PlaylistStatus.EXPANDED);
          // AudioService hears of the expanded playlist before the broadcast and before
          // loadedPlaylist is replaced.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getBroadcastPlaylistExpandedAction());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
            // version.
            loadedPlaylist = playlist;
          broadcastIntent.putExtra(getExtraPlaylistId(), playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

        if (saveAfterExpanding) {
          // Saving after the broadcast moves the status from EXPANDED to SAVING and then to SAVED
          // or ERROR_SAVING.
          savePlaylist(playlist, playlistFileName);
        }
      } else {
        // Reached when nothing has been loaded or set; sourcePlaylistId is null here, so the error
        // carries only the status.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, sourcePlaylistId);
      }
	  } else if (getSaveAction().equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String playlistFileName = intent.getStringExtra(getExtraFileName());
        // The current playlist is null if no LOAD or EXPAND has succeeded and setCurrentPlaylist
        // was not called; savePlaylist reports that as ERROR_SAVING.
        savePlaylist(loadedPlaylist, playlistFileName);
	  } else if (getCancelAction().equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
	  }
  }

  /**
   * Receivers tell failure kinds apart by the status name; file name and id are added only when
   * not null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getBroadcastErrorAction());
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(getExtraStatus(), status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(getExtraFileName(), fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(getExtraPlaylistId(), playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void savePlaylist(Playlist playlist, String playlistFileName) {
      if (playlist == null ||
          playlistFileName == null || "".equals(playlistFileName)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
        return;
    	}

      // Set again because the EXPAND path arrives here with status EXPANDED.
      setStatus(PlaylistStatus.SAVING);

      // Stored in the shared field, so onDestroy sees it but leaves it running while the status is
      // SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.save(this, playlistFileName);

        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getBroadcastPlaylistSavedAction());
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(getExtraFileName(), playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException ex) {
        // An I/O failure falls through to the ERROR_SAVING status and error broadcast below;
        // success returns early.
        ex.printStackTrace();
      }

      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(playlistFileName, null);
  }

  private Playlist loadPlaylist(String playlistFileName, final long maxAgeMillisecs) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
        return playlist;
    }

      try {
        // The current wall-clock time, used to age the saved file.
        long currentTime = System.currentTimeMillis();

        // Because the time was read before this call, the load's own duration does not count
        // toward the file's age.
        playlistLoader.load(this, playlistFileName);

        // A cancel or failure returns null without changing the status, which stays LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          return playlist;
        }

        // Example: maxAge 60000 and a timestamp 90000 ms before now give age 90000, which exceeds
        // the limit and marks the file STALE; a timestamp in the future gives a negative age, also
        // STALE.
        long fileAge = currentTime - playlistLoader.timestamp;
        if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
          // File is too old
          setStatus(PlaylistStatus.STALE);

          return null;
        }

        playlist = playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService is told on the worker thread, before onHandleIntent sends the loaded
        // broadcast.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return playlist;
  }

  private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    if (playlist == null) {
      return null;
    }

    Resources res = getResources();
    if (res == null) {
      return null;
    }

    // Stored in the shared field before the track work so a CANCEL or onDestroy can cancel it
    // while tracks are added.
    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    if (playlistExpander == null) {
      return null;
    }
    String[] tracks = res.getStringArray(filesResId);
    String[] trackTitles = res.getStringArray(titlesResId);
    String[] trackDescriptions = res.getStringArray(descriptionsResId);
    String[] trackTypes = res.getStringArray(trackTypesResId);

    // No track of the source playlist is passed to the builder; the tracks it is given come from
    // the four arrays.
    playlistExpander.author = playlist.author;
    playlistExpander.imageUrl = playlist.imageUrl;
    playlistExpander.description = playlist.description;
    playlistExpander.link = playlist.link;

    return playlistExpander.addTracks(tracks, trackTitles, trackDescriptions, trackTypes).build();
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    //noinspection ConstantConditions
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      //noinspection ConstantConditions
      if (prefsEditor != null) {
        prefsEditor.putString(PREFS_STATUS, status.name());
        // commit writes synchronously on the worker thread, so readStatus sees the new value once
        // setStatus returns.
        prefsEditor.commit();
      }
    }
  }
}
