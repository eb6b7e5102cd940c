/*
 * Lets a bound client get the AudioCacheService object itself and call its methods directly.
 */
package net.mivorio.dev389984.app373489;

import android.os.Binder;

public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
