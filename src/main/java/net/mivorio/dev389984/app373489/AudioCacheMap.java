/*
 * Keeps per-URL cache state in memory as CacheItem records keyed by URL, and turns the whole table
 * into a Parcel and back for AudioCacheSaver and AudioCacheLoader. Getters never create entries;
 * for an unknown URL they return a fresh default item. Every per-URL setter goes through itemToSet
 * and so adds an entry. Only setStatus reports to the listener, and only when the value actually
 * changes.
 */
package net.mivorio.dev389984.app373489;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * The listener is not written to the parcel, so a map built by CREATOR has none until
	 * setListener is called.
	 */
	private CacheListener listener;

	// A setter on a URL that the map lacks adds its item.
	private CacheItem itemToSet(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public String getCacheDirPath() {
		// Android points java.io.tmpdir at the app's cache directory.
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public String getFilePath(String url) {
		return getItem(url).path;
	}

	@Override
	public String getTempPath(String url) {
		// nameUUIDFromBytes gives a name-based UUID, so one URL maps to the same temp file name on
		// every call.
		return new File(getCacheDirPath(), UUID.nameUUIDFromBytes(url.getBytes()).toString()).getPath();
	}

	@Override
	public CacheStatus getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getTitle(String url) {
		return getItem(url).title;
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The fallback item is new on each call and is not stored, so changing its fields leaves
		// the map untouched.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean hasFile(String url) {
		CacheItem item = getItem(url);
		// A playable item whose path is null or empty has no file, and neither has a path not yet
		// marked playable.
		return item.playable && item.path != null && item.path.length() > 0;
	}

	@Override
	public void setStatus(String url, CacheStatus value) {
		CacheItem item = itemToSet(url);
		// Only a real change notifies the listener, so setting DOWNLOADING twice reports it once.
		if (item.status != value) {
			item.status = value;
			if (listener != null) {
				listener.onStatusChange(url, value);
			}
		}
	}

	@Override
	public void setPlayable(String url, boolean value) {
		itemToSet(url).playable = value;
	}

	@Override
	public void setProgress(String url, int value) {
		itemToSet(url).progress = value;
	}

	@Override
	public void setProgressAndStatus(String url, int value, CacheStatus status) {
		// Progress is stored before the status changes, so a listener reacting to the new status
		// already finds the new progress.
		setProgress(url, value);
		setStatus(url, status);
	}

	@Override
	public void setPath(String url, String value) {
		itemToSet(url).path = value;
	}

	/**
	 * setTitle is not part of AudioCacheStore, so a caller holding only the interface cannot set
	 * titles.
	 */
	public void setTitle(String url, String value) {
		itemToSet(url).title = value;
	}

	@Override
	public void setListener(CacheListener value) {
		this.listener = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: the item count, then for each item its key, title, path, status name, progress,
		// and playable as 0 or 1. CREATOR must read these fields in this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.title);
			dest.writeString(item.path);
			// The status is stored by constant name, so valueOf in CREATOR throws if a constant is
			// renamed or removed.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.playable ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				// If a key repeats, itemToSet reuses its entry, so the later record overwrites the
				// earlier one.
				CacheItem item = map.itemToSet(source.readString());
				item.title = source.readString();
				item.path = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.playable = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
