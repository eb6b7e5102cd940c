package net.mivorio.dev389984.app373489;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
			if (filename != null && filename.equals(service.savingName)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingName = "";
				if (service.requestedName != null && service.requestedName.length() > 0) {
					final String request = service.requestedName;
					service.startLoad(request);
					service.requestedName = "";
				}
			}
		}
		else if ("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
			if (filename != null && filename.equals(service.savingName)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingName = "";
				if (service.requestedName != null && service.requestedName.length() > 0) {
					final String request = service.requestedName;
					service.startLoad(request);
					service.requestedName = "";
				}
			}
		}
		else if ("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
			if (filename != null && filename.equals(service.savingName)) {
				service.broadcastError();
				service.saving = false;
				service.savingName = "";
				if (service.requestedName != null && service.requestedName.length() > 0) {
					final String request = service.requestedName;
					service.startLoad(request);
					service.requestedName = "";
				}
			}
		}
	}
}
