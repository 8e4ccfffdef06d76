package com.mivorio.dev845013.app1028284;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	public AudioCacheService ()
	{
		super();
		currentFile_ = "";
		queuedFile_  = "";
	}


	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();

		broadcastManager_ = LocalBroadcastManager.getInstance(this);
		notificationManager_ = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager_.createNotificationChannel(channel);
		}

		// The field initializer already creates a map. A map is only replaced here when it has
		// been nulled or is the EMPTY sentinel.
		if ((cache_ == null) || (cache_ == AudioCacheMap.EMPTY)) {
			cache_ = new AudioCacheMap(deleteListener_);
		}

		// Without this listener, status changes would neither broadcast STATUS_CHANGE nor mark the
		// cache as changed for saving.
		cache_.statusListener = statusListener_;

		if (downloaderReceiver_ == null) {
			// These are local broadcasts, so only components in this process can deliver to these
			// receivers.
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver_ = new FileDownloaderReceiver();
			if (downloaderReceiver_ != null) {
				broadcastManager_.registerReceiver(downloaderReceiver_, broadcastFilter);
			}
		}

		if (saverReceiver_ == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver_ = new AudioCacheSaverReceiver();
			if (saverReceiver_ != null) {
				broadcastManager_.registerReceiver(saverReceiver_, broadcastFilter);
				// A new receiver starts with no save in flight, so any earlier savingFile_ cannot
				// block the next save.
				savingFile_ = "";
			}
		}

		if (loaderReceiver_ == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver_ = new AudioCacheLoaderReceiver();
			if (loaderReceiver_ != null) {
				broadcastManager_.registerReceiver(loaderReceiver_, broadcastFilter);
				loadingFile_ = "";
			}
		}

		if (updaterReceiver_ == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver_ = new AudioCacheUpdaterReceiver();
			if (updaterReceiver_ != null) {
				broadcastManager_.registerReceiver(updaterReceiver_, broadcastFilter);
			}
		}
	}

	@Override
	public void onLowMemory ()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy ()
	{
		// The receivers are unregistered before saveCurrent. The saver's result for this final
		// save therefore never reaches this instance.
		if (downloaderReceiver_ != null) {
			broadcastManager_.unregisterReceiver(downloaderReceiver_);
			downloaderReceiver_ = null;
		}

		if (saverReceiver_ != null) {
			broadcastManager_.unregisterReceiver(saverReceiver_);
			saverReceiver_ = null;
			savingFile_ = "";
		}

		if (loaderReceiver_ != null) {
			broadcastManager_.unregisterReceiver(loaderReceiver_);
			loaderReceiver_ = null;
			loadingFile_ = "";
		}

		if (updaterReceiver_ != null) {
			broadcastManager_.unregisterReceiver(updaterReceiver_);
			updaterReceiver_ = null;
		}

		saveCurrent();

		// The map may still be held by the static registry after the service is gone. Detaching
		// the listeners stops it from calling back into the destroyed service.
		if (cache_ != null) {
			cache_.statusListener = null;
			cache_.deleteListener = null;
		}

		cache_ = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved (Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev845013.app1028284.AudioCache.action.START")) {
			// nothing to do here
		} else if (action.equals("com.mivorio.dev845013.app1028284.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file. If there is none
			// either, saveFile ignores the request.
			if (((filename == null) || (filename.length() == 0)) && (currentFile_ != null) && (currentFile_.length() > 0)) {
				filename = currentFile_;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
			// successful save.
			if (!onlyIfChanged || hasChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.mivorio.dev845013.app1028284.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFile_ != null) && (currentFile_.length() > 0)) {
				filename = currentFile_;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev845013.app1028284.AudioCache.action.SET_ITEM")) {
			// nothing to do here
		} else if (action.equals("com.mivorio.dev845013.app1028284.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT");
			enqueueDownload(from, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev845013.app1028284.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
			deleteItem(from);
		}

		// START_NOT_STICKY means the system will not restart the service after killing it. Pending
		// work has to be requested again by a new intent.
		return Service.START_NOT_STICKY;
	}


	public final void setCurrentFile (String filename)
	{
		// The filename must not be null, because length() is called on it. An empty name is
		// ignored.
		if (filename.length() > 0) {
			if (cache_ != null) {
				// if we're re-setting the current file to itself, we're done
				if (filename.equals(currentFile_)) {
					return;
				}

				// with no current file yet, switch and merge the existing cache map into the new one
				if ((currentFile_ == null) || (currentFile_.length() <= 0)) {
					// On the first switch there is no old file to save. The map built so far is
					// merged into any map already registered under the new name, so no entries are
					// lost.
					switchCache(filename, true);
					return;
				}

				// save the current cache level to the registry
				putCache(currentFile_, cache_);

				// and save the cache data to its file
				saveFile(currentFile_);
			}

			// The old map is registered and saved under the old name before switching. This order
			// lets a later switch back find its data in the registry.
			switchCache(filename, false);
		}
	}


	final void loadFile (String filename)
	{
		// A load for a file already being loaded is ignored, and loading a file removes it from
		// the queue.
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile_)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FILENAME", filename);
			loadingFile_ = filename;

			startService(loaderIntent);

			if (filename.equals(queuedFile_)) {
				queuedFile_ = "";
			}
		}
	}


	public final void setCacheProgress (String key, int progress)
	{
		if (cache_ != null) {
			cache_.setProgress(key, progress);
		}
	}


	public final void setItemStatus (String key, CacheItem.CacheState status)
	{
		if (cache_ != null) {
			cache_.setStatus(key, status);
		}
	}


	public final void setItemCached (String key, boolean cached)
	{
		if (cache_ != null) {
			cache_.setCached(key, cached);
		}
	}


	public final boolean downloadItem (String from)
	{
		return enqueueDownload(from, false, false, null);
	}


	public final void cancelDownload (String from)
	{
		if ((cache_ != null) && (from != null) && (from.length() > 0)) {
			CacheItem.CacheState status = cache_.getStatus(from);

			// Only queued or downloading items have anything to cancel. For other states the
			// request is dropped.
			if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
				Intent cancelIntent = new Intent("com.mivorio.dev845013.app1028284.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				cancelIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", from);
				// The extras name the current cache file so the downloader's CANCELLED broadcast
				// is matched as current.
				cancelIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TIMESTAMP", System.currentTimeMillis()); // so consecutive intents don't get collapsed into one
				cancelIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUDIO_CACHE_FILENAME", currentFile_); // so downloads can be associated with browse list

				startService(cancelIntent);
			}
		}
	}


	public final boolean deleteItem (final String from)
	{
		// Returns false when caching is disabled or the item is not flagged cached.
		if ((cache_ != null) && (from != null) && (from.length() > 0) && CachePolicy.isCachingEnabled() && cache_.isCached(from)) {
			final String to = cache_.getPath(from);

			if ((to != null) && (to.length() > 0)) {
				// An existing file is deleted in the background, and the outcome arrives later as
				// DELETED or ERROR. A file that is already missing is just marked not cached, with
				// no broadcast.
				if (new File(to).exists()) {
					final AudioCacheMap cache = cache_;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
						public void onResult (boolean success) {
							if (success) {
								cache.setCached(from, false);
								cache.setStatus(from, CacheItem.CacheState.READY);

								broadcastDeleted(from, to);
							} else {
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
							}
						}
					});

					task.execute(to);
					return true;
				} else {
					cache_.setCached(from, false);
					cache_.setStatus(from, CacheItem.CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}


	public final CacheItem getItem (String key)
	{
		// With no map, callers get CacheItem.getNull() instead of null.
		return (cache_ != null) ? cache_.getItem(key) : CacheItem.getNull();
	}


	/**
	 * hasItem only checks that the map has an entry. isFileAvailable checks the item's cached
	 * flag.
	 */
	public final boolean hasItem (String key)
	{
		return (cache_ != null) ? cache_.contains(key) : false;
	}


	public final boolean isFileAvailable (String key)
	{
		return (cache_ != null) ? cache_.isCached(key) : false;
	}


	public final String getFilePath (String key)
	{
		return (cache_ != null) ? cache_.getPath(key) : "";
	}


	final boolean isQueued (String from)
	{
		return (pendingFiles_ != null) && (from != null) && pendingFiles_.contains(from);
	}


	final void broadcastLoaded (String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.FILENAME", filename);

		broadcastManager_.sendBroadcast(intent);
	}


	final void broadcastError ()
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.FILE", "");

		broadcastManager_.sendBroadcast(intent);
	}


	final void broadcastCancelled (String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.FILENAME", filename);

		broadcastManager_.sendBroadcast(intent);
	}


	final void broadcastDownloaded (String from, String to)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", to);

		broadcastManager_.sendBroadcast(intent);
	}


	final void broadcastDeleted (String from, String to)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", to);

		broadcastManager_.sendBroadcast(intent);
	}


	final void broadcastErrorMessage (String from, String message)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev845013.app1028284.extra.FILE", from);

		broadcastManager_.sendBroadcast(intent);
	}


	private void saveCurrent ()
	{
		if (hasChanged()) {
			startSaving(currentFile_, cache_);
		}
	}


	private void saveFile (String filename)
	{
		startSaving(filename, cache_);
	}


	private void startSaving (String filename, AudioCacheMap cache)
	{
		// Only one save per filename runs at a time. A second request for the file that is already
		// being saved is dropped rather than queued.
		if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile_)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			// register the map so the saver can find it
			putCache(filename, cache);

			saverIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FILENAME", filename);
			savingFile_ = filename;
			saveStartTime_ = System.currentTimeMillis();

			// The saver is started as a foreground service so it can run while the app is in the
			// background. On Android O and later it must call startForeground itself soon after
			// starting.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}


	public final void requestLoad (String filename)
	{
		if (filename.length() > 0) {
			// skip cache files already known to be missing
			boolean notFound = false;
			// The not-found flags live in the private "AudioCacheService" preferences under
			// "notfound_" plus the filename. Once set, that file is never requested again here.
			SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
			}

			// The current file is never merged into itself.
			if (!notFound && !filename.equals(currentFile_)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

				loaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FILENAME", filename);
				// MERGE_AND_DELETE tells the loader receiver to fold this file into the current
				// map and then delete it.
				loaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.MERGE_AND_DELETE", true);

				startService(loaderIntent);
			}
		}
	}


	private void switchCache (String filename, boolean save)
	{
		// A registered map means its data is already in memory. Only when none exists is a new map
		// made and a load from disk started.
		AudioCacheMap cacheMap = getCache(filename);
		
		if (cacheMap == null) {
			// create a new audio cache map, switch to it, and load the file

			cache_ = new AudioCacheMap(deleteListener_);
			cache_.statusListener = statusListener_;
			putCache(filename, cache_);

			loadFile(filename);
		} else {
			// we have cache data in the map, so just switch to it

			cacheMap.deleteListener = deleteListener_;
			cacheMap.statusListener = statusListener_;

			// Merging only happens when asked, and never merges a map into itself.
			if (save && (cache_ != null) && (cacheMap != cache_)) {
				cacheMap.merge(cache_);
			}

			cache_ = cacheMap;
		}

		// currentFile_ changes last, so loadFile and putCache above still see the old value.
		currentFile_ = filename;
	}


	/**
	 * This is static so the receivers can pass the service as the context.
	 */
	private static void markNotFound (Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply writes asynchronously, and the in-memory preferences are updated right
					// away for the next requestLoad.
					editor.apply();
				}
			}
		}
	}


	/**
	 * A null map removes the entry, since a ConcurrentHashMap cannot hold null values. An empty
	 * filename is ignored.
	 */
	public static void putCache (String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheRegistry_ == null) {
				cacheRegistry_ = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheRegistry_ != null) {
				if (cache != null) {
					cacheRegistry_.put(filename, cache);
				} else {
					cacheRegistry_.remove(filename);
				}
			}
		}
	}


	public static AudioCacheMap getCache (String filename)
	{
		// Returns null for an empty or missing filename and before any map has been registered.
		return ((filename != null) && (filename.length() > 0) && (cacheRegistry_ != null)) ? cacheRegistry_.get(filename) : null;
	}


	private String currentFile_;
	private String queuedFile_;
	private String savingFile_;
	private String loadingFile_;
	/**
	 * This counts downloads still in flight. Receivers clamp it at 0, and reaching 0 saves the
	 * cache and leaves the foreground.
	 */
	private int activeDownloads_;
	private long lastChangeTime_;
	private long lastSaveTime_;
	private long saveStartTime_;
	private NotificationCompat.Builder notificationBuilder_;
	private NotificationManager notificationManager_;

	// A Set containing keys of audio files that have been enqueued, or are currently being, downloaded. Files in this list
	// are removed when a download of them finishes, is cancelled or fails.
	private Set<String> pendingFiles_;

	/**
	 * The registry is static, so maps outlive a single service instance and are shared with the
	 * saver and loader in the same process.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry_;

	// Members for broadcasting events and receiving ones from the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
	LocalBroadcastManager broadcastManager_;
	private FileDownloaderReceiver downloaderReceiver_;
	private AudioCacheSaverReceiver saverReceiver_;
	private AudioCacheLoaderReceiver loaderReceiver_;
	private AudioCacheUpdaterReceiver updaterReceiver_;

	private AudioCacheMap.DeleteListener deleteListener_ = new AudioCacheMap.DeleteListener() {
		public void onDeleteResult (String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The AudioCacheMap used to track downloads and other information about the current list of songs
	AudioCacheMap cache_ = new AudioCacheMap(deleteListener_);

	private AudioCacheApi.StatusListener externalListener_;

	private AudioCacheApi.StatusListener statusListener_ = new AudioCacheApi.StatusListener() {
		public void onStatusChanged (String key, CacheItem.CacheState status) {
			// Any status change marks the cache as changed, so the next saveCurrent writes it.
			lastChangeTime_ = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev845013.app1028284.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev845013.app1028284.extra.FILE", key);
			broadcastManager_.sendBroadcast(intent);

			if (externalListener_ != null) {
				// Outside listeners are told after the local broadcast goes out.
				externalListener_.onStatusChanged(key, status);
			}
		}
	};


	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			// some file has completed being saved
			if ("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				// Only the result for the file named in savingFile_ is acted on. Results for other
				// files are ignored, so a stale broadcast cannot clear the current save.
				if ((savedFilename != null) && savedFilename.equals(savingFile_)) {
					// pass the save result on verbatim to subscribers
					lastSaveTime_ = saveStartTime_;
					Intent listenerIntent = new Intent();

					listenerIntent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.SAVED");
					listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					listenerIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FILENAME", savedFilename);

					broadcastManager_.sendBroadcast(listenerIntent);

					// clear the saving file since we're done with it
					savingFile_ = "";

					// if there's a queued file to load, set it now
					if ((queuedFile_ != null) && (queuedFile_.length() > 0)) {
						loadFile(queuedFile_);
						queuedFile_ = "";
					}
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String savedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				if ((savedFilename != null) && savedFilename.equals(savingFile_)) {
					// pass the save result on verbatim to subscribers
					broadcastCancelled(savedFilename);

					// clear the saving file since we're done with it
					savingFile_ = "";

					// if there's a queued file to load, set it now
					if ((queuedFile_ != null) && (queuedFile_.length() > 0)) {
						loadFile(queuedFile_);
						queuedFile_ = "";
					}
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String savedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				if ((savedFilename != null) && savedFilename.equals(savingFile_)) {
					broadcastError();

					// clear the saving file since we're done with it
					savingFile_ = "";

					// if there's a queued file to load, set it now
					if ((queuedFile_ != null) && (queuedFile_.length() > 0)) {
						loadFile(queuedFile_);
						queuedFile_ = "";
					}
				}
			}
		}
	}


	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			// some download has been updated with the set_downloaded flag
			if ("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.KEY");
				// An update without a key cannot be matched to an item, so it is ignored.
				if ((from == null) || (from.length() == 0)) {
					// an update with no key is ignored
					return;
				}

				String to = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false);

				// if the cache file has been updated and autoplay was enabled, start playing the file
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException cex) {
							// the autoplay target is gone; nothing to play
						}
					}
				}

				// if this item isn't in our queue, we just broadcast the update event
				if (!isQueued(from)) {
					// pass the save event on verbatim to subscribers
					broadcastDownloaded(from, to);
				} else {
					// otherwise, it's an item we are tracking
					if (pendingFiles_ != null) {
						pendingFiles_.remove(from);
						if (pendingFiles_.isEmpty()) {
							pendingFiles_ = null;
						}
					}

					// and should remove it from our tracking registry and decrement our active download count
					broadcastDownloaded(from, to);

					// If the active download count is 0, the save file method should be called and the service should be stopForeground'd.
					activeDownloads_--;
					// The counter is clamped so that extra completions cannot push it below 0.
					if (activeDownloads_ <= 0) {
						activeDownloads_ = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.KEY");
				if ((from == null) || (from.length() == 0)) {
					// an update with no key is ignored
					return;
				}

				// if this file is being tracked
				if (isQueued(from)) {
					if (pendingFiles_ != null) {
						pendingFiles_.remove(from);
						if (pendingFiles_.isEmpty()) {
							pendingFiles_ = null;
						}
					}

					// decrement the active download count
					activeDownloads_--;
					// and if there are no more active downloads,
					if (activeDownloads_ <= 0) {
						// save the file and "stop foreground" to clear the start-foreground notification
						activeDownloads_ = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.KEY");
				if ((from == null) || (from.length() == 0)) {
					// an update with no key is ignored
					return;
				}

				// if this file is being tracked
				if (isQueued(from)) {
					if (pendingFiles_ != null) {
						pendingFiles_.remove(from);
						if (pendingFiles_.isEmpty()) {
							pendingFiles_ = null;
						}
					}

					// decrement the active download count
					activeDownloads_--;
					// and if there are no more active downloads,
					if (activeDownloads_ <= 0) {
						// save the file and "stop foreground" to clear the start-foreground notification
						activeDownloads_ = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}


	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			// some cache file has completed being loaded
			if ("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				if (loadedFilename != null) {
					if (loadedFilename.length() > 0) {
						if (intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.MERGE_AND_DELETE", false)) {
							// don't merge with anything unless the loaded filename is actually not the current one
							boolean shouldBroadcastLoaded = false;

							// Merge-and-delete loads come from requestLoad for an older cache
							// file. The loader is expected to have put that file's map in the
							// registry, and that map absorbs the current map's entries and becomes
							// the current map.
							if ((loadedFilename.length() > 0) && !loadedFilename.equals(currentFile_)) {
								// if we have a cache for the file in question,
								AudioCacheMap loadedCacheMap = getCache(loadedFilename);
								if (loadedCacheMap != null) {
									// switch to its cache map if we have one
									if (loadedCacheMap != null) {
										loadedCacheMap.deleteListener = deleteListener_;
										loadedCacheMap.statusListener = statusListener_;

										// and merge it with the current cache map
										if ((loadedCacheMap != cache_) && (cache_ != null)) {
											loadedCacheMap.merge(cache_);
										}

										cache_ = loadedCacheMap;

										// register the merged map under the current file
										putCache(currentFile_, cache_);
									}

									// delete the cache file
									File cacheFile = getFileStreamPath(loadedFilename);
									String cacheFilePath = cacheFile.getAbsolutePath();

									if (cacheFile.exists()) {
										FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
											public void onResult (boolean success) {
												// the result is not used
											}
										});

										deleteTask.execute(cacheFilePath);
									}

									// and consider the cache to be removed
									markNotFound(AudioCacheService.this, loadedFilename);

									// Once merged, the loaded file's name is dropped from the
									// registry and marked not found. A later requestLoad for it
									// then does nothing, and a later getCache for it returns null.
									if ((loadedFilename.length() > 0) && (cacheRegistry_ != null)) {
										cacheRegistry_.remove(loadedFilename);
									}

									// and broadcast that the file's been loaded
									shouldBroadcastLoaded = true;
								}
							}

							if (shouldBroadcastLoaded) {
								lastChangeTime_ = System.currentTimeMillis();
								broadcastLoaded(loadedFilename);
							}

							return;
						}

						// A normal load result is applied only while its file is still the current
						// one. Results for a file the user has already switched away from are
						// ignored, and loadingFile_ stays set.
						if (loadedFilename.equals(currentFile_)) {
							// set the current file to the loaded filename
							switchCache(loadedFilename, true);

							// if this was queued, clear the queue
							if (loadedFilename.equals(queuedFile_)) {
								queuedFile_ = "";
							}

							// consider the load to be a change, so it gets saved later
							lastChangeTime_ = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);

							// clear the loading file since we're done with it
							loadingFile_ = "";
						}
					}
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				// Cancellations for anything other than the file being loaded are ignored.
				if ((loadedFilename != null) && loadedFilename.equals(loadingFile_)) {
					// pass the load result on verbatim to subscribers
					broadcastCancelled(loadedFilename);

					// clear the loading file since we're done with it
					loadingFile_ = "";
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				// A missing file found by a merge-and-delete load is only flagged so it is not
				// requested again. No error is broadcast, because no caller is waiting on it.
				if (intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, loadedFilename);
				} else if ((loadedFilename != null) && loadedFilename.equals(loadingFile_)) {
					// pass the load result on to subscribers
					broadcastError();

					// clear the loading file since we're done with it
					loadingFile_ = "";
				}
			} else if ("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
				// errors of merge-and-delete loads, or of files other than the one being loaded, are ignored
				if (!intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.MERGE_AND_DELETE", false)) {
					if ((loadedFilename != null) && loadedFilename.equals(loadingFile_)) {
						// pass the load result on to subscribers
						broadcastError();

						// clear the loading file since we're done with it
						loadingFile_ = "";
					}
				}
			}
		}
	}


	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.AUDIO_CACHE_FILENAME");
			// Downloads started here carry currentFile_ as AUDIO_CACHE_FILENAME. isCurrent
			// therefore means the download was requested while the same cache file was current.
			boolean isCurrent = (audioCacheFilename != null) && audioCacheFilename.equals(currentFile_);

			// a file has started downloading
			if ("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// if the downloader is loading something from this file, we should update its current status
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					// Updates for items that are neither in the current map nor tied to the
					// current cache file are ignored.
					if (isCurrent || cache_.contains(from)) {
						String to = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH");

						cache_.setStatus(from, CacheItem.CacheState.DOWNLOADING);

						// track that we've enqueued this particular file
						trackDownload(from);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", from);
						downloadingIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", to);

						broadcastManager_.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// if the downloader is loading something from this file, we should update its current status as long as we have its file path
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache_.contains(from)) {
						String to = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH");

						// The flag is set before the status, so listeners reacting to DOWNLOADED
						// already see the item as cached.
						cache_.setCached(from, true);
						cache_.setStatus(from, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
									// the autoplay target is gone; nothing to play
								}
							}
						}

						// if this is the current file, or it was in the download queue,
						boolean wasPending = isCurrent || isQueued(from);

						// remove it from our tracking registry and decrement the active download count
						if (pendingFiles_ != null) {
							pendingFiles_.remove(from);
							if (pendingFiles_.isEmpty()) {
								pendingFiles_ = null;
							}
						}

						broadcastDownloaded(from, to);

						// only downloads this service is counting are decremented
						if (wasPending) {
							// If the active download count is 0, the save file method should be called and the service should be stopForeground'd.
							activeDownloads_--;
							if (activeDownloads_ <= 0) {
								activeDownloads_ = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// if it belongs to another cache file, have the updater mark it as downloaded there
					if (!isCurrent) {
						String to = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH");

						if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() && (from != null) && !from.isEmpty() && (to != null) && !to.isEmpty()) {
							Intent updateIntent = new Intent("com.mivorio.dev845013.app1028284.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copying the extras carries AUTOPLAY and AUTOPLAY_INTENT forward.
								// The updater receiver reads them from its own broadcast.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.mivorio.dev845013.app1028284.extra.KEY", from);
							updateIntent.putExtra("com.mivorio.dev845013.app1028284.extra.PATH", to);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}

			// some downloaded file's download progress has been updated
			if ("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// if the downloader is loading something from this file, we should update our display so it's aware
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache_.contains(from)) {
						long downloadedBytes = intent.getLongExtra("com.mivorio.dev845013.app1028284.extra.PROGRESS_BYTES", 0), totalBytes = intent.getLongExtra("com.mivorio.dev845013.app1028284.extra.TOTAL_BYTES", 0);
						String to = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH");

						// the file name part of the target path
						String filename = "";
						if (to != null) {
							int prefixLength = 0, slashPos = to.lastIndexOf('/');
							// A backslash is searched for only when no forward slash exists, so a
							// forward slash always wins in a mixed path.
							if (slashPos < 0) {
								slashPos = to.lastIndexOf('\\');
							}
							if (slashPos >= 0) {
								prefixLength = slashPos + 1;
							}
							filename = to.substring(prefixLength);
						}

						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) downloadedBytes, false)
							.build();
						// This uses the same id as startForeground in enqueueDownload, so progress
						// replaces the foreground notification in place instead of adding a second
						// one.
						notificationManager_.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			// some downloaded file's queued state has been removed due to cancellation
			if ("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// if the downloader is loading something from this file, we should update its current status as long as we have its file path
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache_.contains(from)) {
						// This branch only changes status. Nothing is broadcast to subscribers
						// apart from the STATUS_CHANGE sent by the status listener.
						cache_.setStatus(from, CacheItem.CacheState.CANCELLED);
					}

					// if this is the current file, or it was in the download queue,
					boolean wasPending = isCurrent || isQueued(from);

					if (wasPending) {
						// remove it from our tracking registry
						if (pendingFiles_ != null) {
							pendingFiles_.remove(from);
							if (pendingFiles_.isEmpty()) {
								pendingFiles_ = null;
							}
						}

						// decrement the active download count
						activeDownloads_--;
						// and if there are no more active downloads,
						if (activeDownloads_ <= 0) {
							// save the file and "stop foreground" to clear the start-foreground notification
							activeDownloads_ = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// deal with an error in the downloading
			if ("com.mivorio.dev845013.app1028284.FileDownloader.broadcast.ERROR".equals(action)) {
				// if the downloader is loading something from this file, we should update its current status as long as we have its file path
				String from = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache_.contains(from)) {
						cache_.setStatus(from, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE");

						// A downloader message is passed on when present. Otherwise a generic
						// error with an empty FILE is sent.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev845013.app1028284.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev845013.app1028284.extra.FILE", from);

							broadcastManager_.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}

					// if this is the current file, or it was in the download queue,
					boolean wasPending = isCurrent || isQueued(from);

					if (wasPending) {
						// remove it from our tracking registry
						if (pendingFiles_ != null) {
							pendingFiles_.remove(from);
							if (pendingFiles_.isEmpty()) {
								pendingFiles_ = null;
							}
						}

						// decrement the active download count
						activeDownloads_--;
						// and if there are no more active downloads,
						if (activeDownloads_ <= 0) {
							// save the file and "stop foreground" to clear the start-foreground notification
							activeDownloads_ = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	private boolean hasChanged ()
	{
		// Both times start at 0, so a fresh service reports no change until a status change or a
		// load sets lastChangeTime_. Saves that are cancelled or fail leave lastSaveTime_
		// untouched, so the change stays pending.
		return (lastChangeTime_ > lastSaveTime_);
	}


	public final boolean enqueueDownload (String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// if this happens to be an item we've already got in our pending list, it's OK by definition
		if (isQueued(from)) {
			return true;
		}

		// if we don't have a cache and a URI specified, we can't do anything
		if ((cache_ == null) || (from == null) || (from.length() <= 0)) {
			return false;
		}

		// if we don't care about overwriting and the cache has the item already, we don't bother going through all this stuff
		if (!overwrite && cache_.isCached(from)) {
			String to = cache_.getPath(from);
			if (new File(to).exists()) {
				cache_.setStatus(from, CacheItem.CacheState.READY);

				Intent intent = new Intent();

				intent.setAction("com.mivorio.dev845013.app1028284.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", from);
				intent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", to);

				broadcastManager_.sendBroadcast(intent);

				return true;
			}
		}

		// if caching is possible, kick off the download and track it
		if (CachePolicy.isCachingEnabled()) {
			// set the file's status to queued
			cache_.setStatus(from, CacheItem.CacheState.QUEUED);

			File cacheDir = new File(cache_.getCacheDirectory());
			// The directory must exist before the downloader writes to the generic path. The
			// mkdirs result is not checked.
			cacheDir.mkdirs();

			// and register an initial file path in the cache map
			String genericPath = cache_.getGenericPath(from);

			// The path is set before the intent is built because TO_PATH is read back from the
			// map.
			cache_.setPath(from, genericPath);

			// Add the item to the downloader's download queue and let it know we want to download it
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.FROM_URI", from);
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TO_PATH", cache_.getPath(from));
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY", autoplay);
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUDIO_CACHE_FILENAME", currentFile_); // so downloads can be associated with browse list
			// make our intents unique so consecutive ones don't get collapsed
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			downloaderIntent.putExtra("com.mivorio.dev845013.app1028284.extra.OVERWRITE", false);

			// reject HTML pages served in place of audio
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.mivorio.dev845013.app1028284.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			// Only a request handed to the downloader raises the count and enters the foreground.
			// The receivers lower it on completion, cancellation or error, and stopForeground runs
			// once it reaches 0.
			activeDownloads_++;
			startForeground(R.id.audio_download_notification, notification);

			startService(downloaderIntent);

			// and track that we've enqueued this particular file
			trackDownload(from);

			return true;
		}

		return false;
	}


	private void trackDownload (String from)
	{
		// pendingFiles_ is null whenever nothing is pending. The receivers reset it to null when
		// it empties, and isQueued treats null as empty.
		if (pendingFiles_ == null) {
			pendingFiles_ = new ArraySet<String>();
		}

		pendingFiles_.add(from);
	}


	private NotificationCompat.Builder getNotificationBuilder ()
	{
		// One builder is kept and mutated for every progress update. setOnlyAlertOnce stops each
		// update from alerting again.
		if (notificationBuilder_ == null) {
			// The channel id must match the one created in onCreate. On Android O and later, a
			// notification on a missing channel is not shown.
			notificationBuilder_ = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder_;
	}
}
