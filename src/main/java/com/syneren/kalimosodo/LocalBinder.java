package com.syneren.kalimosodo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process read the service
 * itself through serviceRef. The reference is weak so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T extends Service> extends Binder {

	/**
	 * The service this binder belongs to.
	 */
	public final WeakReference<T> serviceRef;

	/**
	 * Creates a binder for the given service.
	 *
	 * @param service The service.
	 */
	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
