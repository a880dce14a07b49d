/*
 * Declares how reindexing for an index upgrade is started, stopped and handled on failure for
 * given index metadata, plus index deletion.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexMetadata;

public interface ESIndexUpgradeStrategy {
	void startReindexing(ESIndexMetadata indexMetadata) throws Exception;
	void stopReindexing(ESIndexMetadata indexMetadata);
	void handleFailure(ESIndexMetadata indexMetadata);
	boolean deleteIndices(String... indices);
}
