/*
 * Streams an HTTP response into a file on a new thread for each URL. It broadcasts DOWNLOADING
 * once the status and type checks pass, and then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * URL, path and autoplay flag. The static running map both blocks a second start for a URL in
 * flight and holds the cancel flag the copy loop polls. The entry is removed when the thread ends,
 * so the URL can be fetched again.
 */
package net.mivorio.dev389984.app373489;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Fetches a URL into a file on a thread of its own and broadcasts how it goes; CANCEL stops a running fetch.
public class FileDownloader extends Service {
	// The URLs being fetched, each with whether it was cancelled; static, as each start may reach a new instance.
	private static final Map<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FROM_URI");
		// replace only changes an existing entry, so cancelling a URL that is not being fetched
		// does nothing.
		if ("net.mivorio.dev389984.app373489.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			running.replace(url, true);
		}
		else if (running.putIfAbsent(url, false) == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent, url);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void download(Intent intent, String url) {
		String path = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.TO_PATH");
		Intent in = new Intent("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADED");
		in.putExtra("net.mivorio.dev389984.app373489.extra.FROM_URI", url);
		in.putExtra("net.mivorio.dev389984.app373489.extra.TO_PATH", path);
		in.putExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", intent.getBooleanExtra("net.mivorio.dev389984.app373489.extra.AUTOPLAY", false));
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("net.mivorio.dev389984.app373489.extra.ACCEPT_HEADER"));
			try {
				int code = connection.getResponseCode();
				// A missing Content-Type becomes the text "null". Parameters are cut off, so
				// "text/html; charset=utf-8" is compared as "text/html".
				String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.mivorio.dev389984.app373489.extra.UNACCEPTABLE_MIME_TYPES");
				// Both checks run before the output file is opened, so a rejected response never
				// creates it.
				if (code >= 400) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				if (unacceptable != null && unacceptable.contains(type)) {
					throw new IOException("Unacceptable MIME type " + type + " for " + url);
				}
				sendBroadcast(new Intent(in).setAction("net.mivorio.dev389984.app373489.FileDownloader.broadcast.DOWNLOADING"));
				try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(path)) {
					byte[] buffer = new byte[8192];
					// The loop ends at end of stream or once the cancel flag is set; a chunk read
					// just after cancelling is not written.
					for (int n = input.read(buffer); n >= 0 && !running.get(url); n = input.read(buffer)) {
						output.write(buffer, 0, n);
					}
				}
			}
			finally {
				connection.disconnect();
			}
			if (running.get(url)) {
				new File(path).delete();
				in.setAction("net.mivorio.dev389984.app373489.FileDownloader.broadcast.CANCELLED");
			}
		}
		catch (IOException e) {
			// This removes a partial file; an error before the file was opened leaves nothing to
			// delete.
			new File(path).delete();
			in.setAction("net.mivorio.dev389984.app373489.FileDownloader.broadcast.ERROR");
			in.putExtra("net.mivorio.dev389984.app373489.extra.ERROR_MESSAGE", e.getMessage());
		}
		finally {
			running.remove(url);
		}
		sendBroadcast(in);
	}
}
