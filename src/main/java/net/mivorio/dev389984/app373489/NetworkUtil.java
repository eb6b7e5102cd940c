/*
 * Reports whether the active network is connected, using the application context stored by init.
 * init must run first, because until then context is null and isConnected would fail.
 */
package net.mivorio.dev389984.app373489;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	private static Context context;

	static void init(Context value) {
		context = value.getApplicationContext();
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
