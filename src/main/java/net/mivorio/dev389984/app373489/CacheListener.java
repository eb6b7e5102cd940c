/*
 * AudioCacheMap.setStatus calls onStatusChange when a URL's status changes to a new value.
 */
package net.mivorio.dev389984.app373489;

public interface CacheListener {
	void onStatusChange(String url, CacheStatus status);
}
