/*
 * Counts up in one static AtomicInteger shared by every caller, so next() returns 1 first, then 2,
 * 3 and so on, even across threads.
 */
package com.mivorio.dev28487.app291146;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a new one, so no two PendingIntents replace each other. */
public final class RequestCodeGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodeGenerator() {}

	public static int next() {
		return last.incrementAndGet();
	}
}
