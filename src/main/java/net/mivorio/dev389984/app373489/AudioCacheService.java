/*
 * Keeps a per-URL table of audio cache entries, delegates download, delete, save and load work to
 * other components, and turns their results into its own broadcasts. Every store read or write
 * goes through the `cache` field and falls back to empty or false values when it is null.
 * Downloads start with enqueueDownload, and FileDownloaderReceiver then moves each entry through
 * its statuses as the downloader reports progress. The table itself is saved by AudioCacheSaver
 * and replaced by AudioCacheLoader. The loadingName, savingName and requestedName fields order
 * those two jobs so that the current file is saved before another is loaded.
 */
package net.mivorio.dev389984.app373489;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy; a
	 * null field means that receiver is not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Starts as a fresh map, is replaced by the map in each accepted LOADED broadcast, and is set
	 * to null in onDestroy; that is why every store method checks it for null.
	 */
	AudioCacheStore cache;
	/**
	 * setListener only stores the value here; the cache map gets its own listener in onCreate and
	 * on each load.
	 */
	CacheListener listener;
	/**
	 * File the current table came from; it stays empty until the first accepted LOADED broadcast,
	 * and while it is empty requestLoad loads without saving first.
	 */
	String loadedName;
	/**
	 * Names of the load and save in progress, or empty when idle; they drop repeated starts and
	 * let the receivers ignore broadcasts about any other file.
	 */
	String loadingName;
	String savingName;
	/**
	 * File to load once the pending save finishes, with success, cancellation or error alike;
	 * empty means nothing is waiting.
	 */
	String requestedName;
	boolean loading;
	boolean saving;

	/**
	 * loadingName and savingName stay null until onCreate sets them to empty, and startLoad and
	 * startSave treat null the same as empty because equals on null gives false.
	 */
	public AudioCacheService() {
		this.loadedName = "";
		this.requestedName = "";
		this.cache = new AudioCacheMap();
	}

	@Override
	public String getCacheDirPath() {
		// The fallbacks cover calls made after onDestroy has cleared cache.
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";
	}

	@Override
	public String getTempPath(String url) {
		return cache != null ? cache.getTempPath(url) : "";
	}

	@Override
	public CacheStatus getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
	}

	@Override
	public String getTitle(String url) {
		return cache != null ? cache.getTitle(url) : "";
	}

	@Override
	public CacheItem getItem(String url) {
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}

	@Override
	public boolean contains(String url) {
		return cache != null ? cache.contains(url) : false;
	}

	@Override
	public boolean hasFile(String url) {
		return cache != null ? cache.hasFile(url) : false;
	}

	@Override
	public void setStatus(String url, CacheStatus value) {
		if (this.cache != null) {
			this.cache.setStatus(url, value);
		}
	}

	@Override
	public void setPlayable(String url, boolean value) {
		if (this.cache != null) {
			this.cache.setPlayable(url, value);
		}
	}

	@Override
	public void setProgress(String url, int value) {
		if (this.cache != null) {
			this.cache.setProgress(url, value);
		}
	}

	@Override
	public void setProgressAndStatus(String url, int value, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setProgressAndStatus(url, value, status);
		}
	}

	@Override
	public void setPath(String url, String value) {
		if (this.cache != null) {
			this.cache.setPath(url, value);
		}
	}

	@Override
	public void setListener(CacheListener value) {
		this.listener = value;
	}

	/**
	 * Returns true whenever the store reports a file for the URL, even when the path is empty and
	 * nothing is deleted. An existing file is removed asynchronously by FileDeleteTask, with
	 * DeleteCallback handling the result. A file that is gone from disk only resets its entry to
	 * not playable and READY.
	 */
	public boolean deleteCached(String url) {
		boolean res = false;
		if (this.cache != null && url != null && url.length() > 0) {
			if (this.cache.hasFile(url)) {
				String path = this.cache.getFilePath(url);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						DeleteCallback cb = new DeleteCallback(this, url, path);
						FileDeleteTask task = new FileDeleteTask(cb);
						task.execute(path);
					}
					else {
						this.cache.setPlayable(url, false);
						this.cache.setStatus(url, CacheStatus.READY);
					}
				}
				res = true;
			}
		}
		return res;
	}

	/**
	 * Reuses the cached file when it can and otherwise starts a download. Example: force false,
	 * hasFile true, file on disk, so the status is READY, ALREADY_IN_CACHE is sent and true is
	 * returned. If the file is missing or force is true, a connected device starts FileDownloader
	 * and returns true, and an offline one returns false.
	 */
	public boolean enqueueDownload(String url, boolean forceRedownload, boolean autoplay) {
		boolean res = false;
		if (this.cache != null && url != null && url.length() > 0) {
			if (!forceRedownload && this.cache.hasFile(url)) {
				String path = this.cache.getFilePath(url);
				// The store may still list a file that was removed from disk, so the file is
				// checked before the entry is reused; if it is missing the code falls through to a
				// fresh download.
				File f = new File(path);
				if (f.exists()) {
					cache.setStatus(url, CacheStatus.READY);
					final Intent in = new Intent();
					in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.ALREADY_IN_CACHE");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
					in.putExtra("net.mivorio.dev389984.app373489.extra.TO_PATH", path);
					in.putExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", autoplay);
					sendBroadcast(in);
					res = true;
				}
			}
			if (!res && NetworkUtil.isConnected()) {
				// QUEUED is what cancelDownload later checks, and it stays until the downloader's
				// DOWNLOADING broadcast arrives.
				cache.setStatus(url, CacheStatus.QUEUED);
				File dir = new File(cache.getCacheDirPath());
				// Creates the cache directory before the downloader needs to write into it.
				dir.mkdirs();
				String temp = cache.getTempPath(url);
				// The entry's path becomes the temp path before getFilePath is read for TO_PATH
				// below, so the order of these two calls decides which path the downloader is
				// given.
				cache.setPath(url, temp);
				Intent in = new Intent(this, FileDownloader.class);
				in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
				in.putExtra("net.mivorio.dev389984.app373489.extra.TO_PATH", cache.getFilePath(url));
				in.putExtra("net.mivorio.dev389984.app373489.extra.ACCEPT_HEADER", "audio/*");
				in.putExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", autoplay);
				in.putExtra("net.mivorio.dev389984.app373489.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				// Responses of type text/html are listed as unacceptable, so FileDownloader can
				// refuse a download that returns a web page in place of audio.
				in.putStringArrayListExtra("net.mivorio.dev389984.app373489.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(in);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Only a DOWNLOADING entry is sent a CANCEL command; QUEUED or any other status is left as it
	 * is. The entry becomes CANCELLED later, when FileDownloaderReceiver gets the downloader's
	 * CANCELLED broadcast.
	 */
	public void cancelDownload(String url) {
		if (this.cache != null && url != null && url.length() > 0) {
			CacheStatus status = cache.getStatus(url);
			if (status != CacheStatus.QUEUED) {
				if (status == CacheStatus.DOWNLOADING) {
					Intent in = new Intent("net.mivorio.dev389984.app373489.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
					in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
					startService(in);
				}
			}
		}
	}

	/**
	 * A repeat request for the file already loading is dropped. A different name starts a new load
	 * and replaces loadingName, so the loader receiver then ignores the result for the earlier
	 * file.
	 */
	void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null) {
			if (!filename.equals(this.loadingName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
				this.loading = true;
				this.loadingName = filename;
				startService(intent);
				if (filename.equals(this.requestedName)) {
					this.requestedName = "";
				}
			}
		}
	}

	/**
	 * The whole table travels as a parcelable extra, which needs cache to be an AudioCacheMap. A
	 * second save of the same file while it is still in progress is dropped.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null) {
			if (!filename.equals(this.savingName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("net.mivorio.dev389984.app373489.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
				intent.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
				this.saving = true;
				this.savingName = filename;
				startService(intent);
			}
		}
	}

	// When another cache file is already in use, it is saved first; the requested file is loaded once saving ends.
	public void requestLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			// There are three cases. With nothing loaded yet, the file loads at once. With the
			// same file already loaded, any pending request is cleared. With a different file
			// loaded, the request is kept and the current file is saved first.
			if (this.loadedName != null && this.loadedName.length() != 0) {
				if (!filename.equals(this.loadedName)) {
					this.requestedName = filename;
					startSave(this.loadedName);
				}
				else {
					this.requestedName = "";
				}
			}
			else {
				startLoad(filename);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		// AudioCacheMap.EMPTY is treated like null and is replaced by a fresh table that can be
		// written to.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// NetworkUtil is set up here before enqueueDownload calls NetworkUtil.isConnected.
		NetworkUtil.init(this);

		// The null checks keep a second onCreate on the same instance from registering a receiver
		// twice.
		if (this.downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("net.mivorio.dev389984.app373489.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("net.mivorio.dev389984.app373489.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, saverFilter);
				// Save and load state is reset only when the matching receiver is newly
				// registered.
				this.saving = false;
				this.savingName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, loaderFilter);
				this.loading = false;
				this.loadingName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so results from the save started below never reach this
		// instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.savingName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadingName = "";
		}

		// The cache is saved here, while cache is still non-null, because startSave does nothing
		// when cache is null. Nothing is saved when no file was ever loaded, since loadedName is
		// then empty.
		startSave(this.loadedName);

		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only starts the service and has no further handling here.
		String action = intent.getAction();
		if (action.equals("net.mivorio.dev389984.app373489.AudioCache.action.START")) {
		}
		else if (action.equals("net.mivorio.dev389984.app373489.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE use the same default file name when none is given, so
				// by default they both target one file.
				filename = "net.mivorio.dev389984.app373489_cache.dat";
			}
			startSave(filename);
		}
		else if (action.equals("net.mivorio.dev389984.app373489.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "net.mivorio.dev389984.app373489_cache.dat";
			}
			startLoad(filename);
		}
		else if (action.equals("net.mivorio.dev389984.app373489.AudioCache.action.SET_ITEM")) {
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			if (this.cache != null && url != null && url.length() > 0) {
				((AudioCacheMap)this.cache).setTitle(url, intent.getStringExtra("net.mivorio.dev389984.app373489.extra.TITLE"));
			}
		}
		else if (action.equals("net.mivorio.dev389984.app373489.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			// The OVERWRITE extra becomes forceRedownload, so true skips reuse of an existing
			// file.
			boolean force = intent.getBooleanExtra("net.mivorio.dev389984.app373489.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", false);
			enqueueDownload(url, force, autoplay);
		}
		else if (action.equals("net.mivorio.dev389984.app373489.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			this.deleteCached(url);
		}
		// START_NOT_STICKY: the system does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * The broadcast methods below pass the receivers' results on under this service's own action
	 * names, with CATEGORY_DEFAULT added.
	 */
	void broadcastDownloading(String url, String path) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.DOWNLOADING");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
		in.putExtra("net.mivorio.dev389984.app373489.extra.TO_PATH", path);
		sendBroadcast(in);
	}

	void broadcastDownloaded(final String url, final String path, final boolean autoplay) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.DOWNLOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
		in.putExtra("net.mivorio.dev389984.app373489.extra.TO_PATH", path);
		in.putExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", autoplay);
		sendBroadcast(in);
	}

	void broadcastSaved(String filename) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.SAVED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
		sendBroadcast(in);
	}

	void broadcastLoaded(String filename) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.LOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
		sendBroadcast(in);
	}

	void broadcastDeleted(String url, String path) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.DELETED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
		in.putExtra("net.mivorio.dev389984.app373489.extra.TO_PATH", path);
		sendBroadcast(in);
	}

	void broadcastCancelled(String filename) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.CANCELLED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
		sendBroadcast(in);
	}

	/**
	 * A general error carries an empty FILE extra, so listeners can tell it apart from errors
	 * about a named file.
	 */
	void broadcastError() {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILE", "");
		sendBroadcast(in);
	}

	void broadcastErrorFile(String file) {
		Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILE", file);
		sendBroadcast(in);
	}

	void broadcastErrorMessage(String file, String message) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.ERROR_MESSAGE", message);
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILE", file);
		sendBroadcast(in);
	}

	/**
	 * The status is sent as its enum name string, so listeners can read it back with
	 * CacheStatus.valueOf.
	 */
	void broadcastStatusChange(String url, CacheStatus status) {
		final Intent in = new Intent();
		in.setAction("net.mivorio.dev389984.app373489.AudioCache.broadcast.STATUS_CHANGE");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("net.mivorio.dev389984.app373489.extra.STATUS", status.name());
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILE", url);
		sendBroadcast(in);
	}

	/**
	 * Maps FileDownloader broadcasts onto entry statuses and drops broadcasts for URLs the current
	 * table does not contain. This covers downloads started before a load replaced the table.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// This branch is a separate if, not an else-if, but no action can match two of these
			// names, so each broadcast runs only one branch.
			if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (service.cache.contains(url)) {
						String path = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.TO_PATH");
						service.cache.setStatus(url, CacheStatus.DOWNLOADING);
						service.broadcastDownloading(url, path);
					}
				}
			}

			if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (service.cache.contains(url)) {
						String path = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.TO_PATH");
						// The entry is marked playable before its status becomes DOWNLOADED.
						service.cache.setPlayable(url, true);
						service.cache.setStatus(url, CacheStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", false);
						service.broadcastDownloaded(url, path, autoplay);
					}
				}
			} else if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (service.cache.contains(url)) {
						// A cancelled download only updates the entry and sends no broadcast of
						// its own.
						service.cache.setStatus(url, CacheStatus.CANCELLED);
					}
				}
			} else if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (service.cache.contains(url)) {
						service.cache.setStatus(url, CacheStatus.ERROR);
						String message = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.ERROR_MESSAGE");
						// The download error is sent with its message when one is present; with an
						// empty or missing message the general error is sent, and that one does
						// not name the URL.
						if (message != null && message.length() > 0) {
							service.broadcastErrorMessage(url, message);
						}
						else {
							service.broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Every outcome of a save (SAVED, CANCELLED or ERROR) clears the save state and then starts
	 * any load that requestLoad had postponed. Broadcasts for a file other than savingName are
	 * ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
				if (filename != null && filename.equals(service.savingName)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingName = "";
					if (service.requestedName != null && service.requestedName.length() > 0) {
						service.startLoad(service.requestedName);
						service.requestedName = "";
					}
				}
			}
			else if ("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
				if (filename != null && filename.equals(service.savingName)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingName = "";
					if (service.requestedName != null && service.requestedName.length() > 0) {
						service.startLoad(service.requestedName);
						service.requestedName = "";
					}
				}
			}
			else if ("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
				if (filename != null && filename.equals(service.savingName)) {
					service.broadcastError();
					service.saving = false;
					service.savingName = "";
					if (service.requestedName != null && service.requestedName.length() > 0) {
						service.startLoad(service.requestedName);
						service.requestedName = "";
					}
				}
			}
		}
	}

	/**
	 * Only a LOADED broadcast for the file named in loadingName changes the table or loadedName.
	 * Cancellation and error keep the old table and only clear the load state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingName)) {
					service.loadedName = filename;
					// The whole table is replaced by the map carried in the broadcast, so entries
					// in the previous map can no longer be reached through the service.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("net.mivorio.dev389984.app373489.extra.AUDIO_CACHE");
					if (filename.equals(service.requestedName)) {
						service.requestedName = "";
					}

					// The new map gets a LoadedMapListener built around this receiver, which
					// replaces the ServiceCacheListener that onCreate attached to the first map.
					service.cache.setListener(new LoadedMapListener(this));

					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingName = "";
				}
			}
			else if ("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingName)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingName = "";
				}
			}
			else if ("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingName)) {
					service.broadcastError();
					service.loading = false;
					service.loadingName = "";
				}
			}
		}
	}
}
