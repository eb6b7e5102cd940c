/*
 * After a background delete, updates the service. On success the item becomes not playable and
 * READY, and then DELETED is broadcast; on failure only an error naming the path is broadcast, and
 * the item stays as it was.
 */
package net.mivorio.dev389984.app373489;

public class DeleteCallback {
	private final AudioCacheService service;
	private final String url;
	private final String path;

	public DeleteCallback(AudioCacheService service, String url, String path) {
		this.service = service;
		this.url = url;
		this.path = path;
	}

	public void onDeleted(boolean deleted) {
		if (deleted) {
			service.setPlayable(url, false);
			service.setStatus(url, CacheStatus.READY);
			service.broadcastDeleted(url, path);
		}
		else {
			service.broadcastErrorMessage(path, "Could not delete " + path);
		}
	}
}
