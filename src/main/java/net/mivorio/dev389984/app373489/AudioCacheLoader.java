/*
 * Handles each start request by turning the named file's bytes back into a parcel and rebuilding
 * an AudioCacheMap through its CREATOR. On success it broadcasts LOADED with the map attached; on
 * any failure it broadcasts ERROR with no map. Both broadcasts carry the file name.
 */
package net.mivorio.dev389984.app373489;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

// Reads a map written by AudioCacheSaver back from the app's private file of the given name.
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
		Intent in = new Intent("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try (DataInputStream stream = new DataInputStream(openFileInput(filename))) {
			// The buffer is sized from the file's length on disk, and readFully throws
			// EOFException if fewer bytes arrive, which sends the request to the catch below.
			byte[] data = new byte[(int)getFileStreamPath(filename).length()];
			stream.readFully(data);
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end, so rewinding is needed before
			// CREATOR reads the count.
			parcel.setDataPosition(0);
			in.putExtra("net.mivorio.dev389984.app373489.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			// The action changes from ERROR to LOADED only after the map is built, so any throw,
			// including CacheStatus.valueOf on an unknown name, keeps ERROR.
			in.setAction("net.mivorio.dev389984.app373489.AudioCacheLoader.broadcast.LOADED");
		}
		catch (IOException | RuntimeException e) {
			// A missing or unreadable file: ERROR goes out.
		}
		finally {
			parcel.recycle();
		}
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
		sendBroadcast(in);
		return START_NOT_STICKY;
	}
}
