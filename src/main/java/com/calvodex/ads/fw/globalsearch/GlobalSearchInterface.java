/*
 * Contract for product-specific search: a search tree built from a request and a list of new
 * features for each product.
 */
package com.calvodex.ads.fw.globalsearch;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public interface GlobalSearchInterface {
	JSONArray getGlobalSearchData(HttpServletRequest request);
	JSONArray getNewFeatures(Long productId);
}
