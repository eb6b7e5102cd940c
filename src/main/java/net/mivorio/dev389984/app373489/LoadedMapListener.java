/*
 * A ServiceCacheListener for the service held by the given loader receiver.
 */
package net.mivorio.dev389984.app373489;

public class LoadedMapListener extends ServiceCacheListener {
	public LoadedMapListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
