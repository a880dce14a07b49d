/*
 * Declares a hook that receives a SearchRequest before the search runs and may change it.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

public interface LogSearchPreprocessAdapter
{
	public void preProcessRequest(SearchRequest searchRequest) throws Exception;
}
