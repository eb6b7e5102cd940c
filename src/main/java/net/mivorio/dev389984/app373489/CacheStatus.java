/*
 * Download states of a URL. They are parcelled by constant name, so renaming one breaks loading
 * saved files.
 */
package net.mivorio.dev389984.app373489;

public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
