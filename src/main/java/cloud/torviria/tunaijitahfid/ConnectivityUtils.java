/*
 * Static checks of device state: whether external storage is writable and whether any non-loopback
 * network interface is up.
 */
package cloud.torviria.tunaijitahfid;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks that need no Context.
 */
public final class ConnectivityUtils {
	private ConnectivityUtils() {
	}

	/** External storage is mounted and writable. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Some network interface other than loopback is up. */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when no interface is found, which ends the loop
			// and reports offline. An interface being up only shows that a link exists; no host is
			// contacted.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be listed: treated as offline.
		}
		return false;
	}
}
