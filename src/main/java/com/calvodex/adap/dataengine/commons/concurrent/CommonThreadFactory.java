/*
 * Builds threads named from a fixed prefix, a dash and a counter that starts at 1, such as
 * worker-1, worker-2.
 */
package com.calvodex.adap.dataengine.commons.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger integer = new AtomicInteger(1);

	public CommonThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Restarts the numbering at 1 once the counter reaches Integer.MAX_VALUE instead of
		// letting it overflow.
		if (this.integer.intValue() < 0 || this.integer.intValue() >= Integer.MAX_VALUE) {
			this.integer.set(1);
		}

		return new Thread(r, this.name + "-" + this.integer.getAndIncrement());
	}
}
