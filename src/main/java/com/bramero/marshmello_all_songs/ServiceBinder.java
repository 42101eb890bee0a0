/*
 * A binder that only carries one service reference, so a local client can call the service
 * directly.
 */
package com.bramero.marshmello_all_songs;

import android.os.Binder;

/**
 * Hands a local service to the client that bound it.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	public final T getService() {
		return this.service;
	}
}
