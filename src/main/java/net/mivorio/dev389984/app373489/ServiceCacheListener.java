/*
 * Passes each status change on to the service: first as a broadcast, then to the service's own
 * listener if one is set.
 */
package net.mivorio.dev389984.app373489;

public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String url, CacheStatus status) {
		service.broadcastStatusChange(url, status);
		if (service.listener != null) {
			service.listener.onStatusChange(url, status);
		}
	}
}
