// Stand-in for the maker's toolkit commons: consumes the streams of a started process.
package com.zoho.toolkit.commons.internal.process;

public interface StreamHandler<R> {

	R handle(Process process) throws Exception;
}
