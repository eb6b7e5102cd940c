/*
 * Handles each start request by marshalling the AudioCacheMap carried in the intent to bytes and
 * writing them to the named private file, replacing its earlier content. It then broadcasts SAVED,
 * or ERROR if the write fails, with the file name either way. AudioCacheLoader reads these bytes
 * back.
 */
package net.mivorio.dev389984.app373489;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the map it is given, in its Parcelable form, to the app's private file of the given name.
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename = intent.getStringExtra("net.mivorio.dev389984.app373489.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev389984.app373489.extra.AUDIO_CACHE");
		Intent in = new Intent("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			// The parcel holds exactly what writeToParcel wrote, which is the layout the loader's
			// CREATOR expects.
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (IOException e) {
			in.setAction("net.mivorio.dev389984.app373489.AudioCacheSaver.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		in.putExtra("net.mivorio.dev389984.app373489.extra.FILENAME", filename);
		sendBroadcast(in);
		return START_NOT_STICKY;
	}
}
