/*
 * Wraps a service object in an in-process Binder so that bound clients can reach the object
 * through a weak reference, which yields null once the service has been collected.
 */
package cloud.torviria.tunaijitahfid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process by AudioService and AudioCacheService. Clients cast the
 * binder and call serviceReference.get() to reach the running service object itself.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * Weak, so a client that keeps the binder does not keep a destroyed service alive.
	 */
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
