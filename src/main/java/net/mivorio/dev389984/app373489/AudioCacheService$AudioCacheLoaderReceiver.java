package net.mivorio.dev389984.app373489;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingName)) {
				service.pendingName = filename;
				service.cache = (AudioCacheMap)intent.getParcelableExtra("net.mivorio.dev389984.app373489.extra.AUDIO_CACHE");
				if (filename.equals(service.requestedName)) {
					service.requestedName = "";
				}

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
