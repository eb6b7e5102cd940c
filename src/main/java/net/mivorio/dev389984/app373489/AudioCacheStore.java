/*
 * The per-URL cache operations: path, title and status lookups, a check whether a file is cached,
 * setters for download state, and one listener that hears status changes.
 */
package net.mivorio.dev389984.app373489;

public interface AudioCacheStore {
	String getCacheDirPath();

	String getFilePath(String url);

	String getTempPath(String url);

	CacheStatus getStatus(String url);

	String getTitle(String url);

	CacheItem getItem(String url);

	boolean contains(String url);

	boolean hasFile(String url);

	void setStatus(String url, CacheStatus value);

	void setPlayable(String url, boolean value);

	void setProgress(String url, int value);

	void setProgressAndStatus(String url, int value, CacheStatus status);

	void setPath(String url, String value);

	void setListener(CacheListener value);
}
