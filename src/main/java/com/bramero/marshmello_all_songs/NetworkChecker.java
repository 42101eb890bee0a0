/*
 * Reports whether any network may be available by scanning java.net interfaces, with no Android
 * service involved.
 */
package com.bramero.marshmello_all_songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
	private NetworkChecker() {
	}

	/**
	 * True when an interface other than loopback is up. No Context is needed.
	 */
	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				// Any interface that is up and not loopback is enough. Whether it reaches the
				// internet is not checked.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ignored) {
		}
		// Also reached when listing the interfaces throws SocketException, which then reads as no
		// network.
		return false;
	}
}
