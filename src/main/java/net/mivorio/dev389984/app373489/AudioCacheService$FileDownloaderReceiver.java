package net.mivorio.dev389984.app373489;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				if (service.cache.contains(url)) {
					String path = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.TO_PATH");
					service.cache.setStatus(url, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(url, path);
				}
			}
		}

		if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				if (service.cache.contains(url)) {
					String path = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.TO_PATH");
					service.cache.setPlayable(url, true);
					service.cache.setStatus(url, CacheStatus.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", false);
					service.broadcastDownloaded(url, path, autoplay);
				}
			}
		} else if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				if (service.cache.contains(url)) {
					service.cache.setStatus(url, CacheStatus.CANCELLED);
				}
			}
		} else if ("net.mivorio.dev389984.app373489.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				if (service.cache.contains(url)) {
					service.cache.setStatus(url, CacheStatus.ERROR);
					String message = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						service.broadcastErrorMessage(url, message);
					}
					else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
