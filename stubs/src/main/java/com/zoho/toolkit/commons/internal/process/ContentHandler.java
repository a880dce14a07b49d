// Stand-in for the maker's toolkit commons: receives a process's output lines and gives a result.
package com.zoho.toolkit.commons.internal.process;

public interface ContentHandler<R> {

	void onInputContent(String content);

	void onErrorContent(String content);

	R result();
}
