/*
 * Mutable state for one URL, with empty strings, NONE, zero and false as defaults; empty() returns
 * a new object on each call.
 */
package net.mivorio.dev389984.app373489;

public class CacheItem {
	public String title = "";
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean playable;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
