package com.music.newpunjabisongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two of them never overwrite each other.
 */
public final class RequestCodes {

	private static final AtomicInteger LAST = new AtomicInteger();

	private RequestCodes() {
	}

	/** @return A request code no earlier call returned */
	public static int next() {
		return LAST.incrementAndGet();
	}
}
