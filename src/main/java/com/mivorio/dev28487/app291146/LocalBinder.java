/*
 * Carries only a weak reference to its service. serviceRef.get() returns null once that service
 * has been garbage-collected, so clients must check the result.
 */
package com.mivorio.dev28487.app291146;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the local services return from onBind. Clients read the service through
 * serviceRef. The reference is weak so that a client holding the binder does not keep a destroyed
 * service alive.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
