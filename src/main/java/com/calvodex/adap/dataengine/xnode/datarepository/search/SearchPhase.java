/*
 * Search step contract: prepare a SearchContext, then execute it, which may throw IOException.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import java.io.IOException;

public interface SearchPhase {
	
    void preProcess(SearchContext context);

    void execute(SearchContext context) throws IOException;
}
