// Stand-in for the maker's toolkit commons: what a finished command gave back.
package com.zoho.toolkit.commons.internal.process;

public class ProcessResult<R> {

	private final R result;

	ProcessResult(R result) {
		this.result = result;
	}

	public R result() {
		return result;
	}
}
