package com.music.newpunjabisongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it holds only a reference to the service, so get() may return null.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
