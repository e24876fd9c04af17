package com.mivorio.dev603083.app689611;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/** A request code that no earlier call gave. */
	public static int nextRequestCode() {
		return next.getAndIncrement();
	}
}
