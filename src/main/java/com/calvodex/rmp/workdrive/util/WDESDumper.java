package com.calvodex.rmp.workdrive.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.es.ESIndexer;

import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.client.Request;

/**
 * Bulk indexer of the WorkDrive resource data of a backup run into one index.
 */
public class WDESDumper extends ESIndexer {

	private final String indexName;

	public WDESDumper(String indexName) {
		super("WDESDumper[" + indexName + "]");
		this.indexName = indexName;
	}

	public String getIndexName() {
		return indexName;
	}

	/**
	 * Queues the document and counts it in indexedDocsCount.
	 */
	public void indexDocument(Document document, AtomicLong indexedDocsCount) {
		indexDocument(document);
		// Counted after indexDocument returns, so the count is of queued documents, and an
		// exception from queueing leaves it unchanged.
		indexedDocsCount.incrementAndGet();
	}

	/**
	 * Sends what is queued and refreshes the index, so searches see every document indexed so far.
	 */
	public void refresh() {
		// Queued documents are sent first, so the refresh covers them too.
		waitForCompletion();
		try {
			ESHandler.getLowLevelRestClient().performRequest(new Request("POST", "/" + indexName + "/_refresh"));
		} catch (Exception e) {
			// A failed refresh is only logged, and the caller goes on as if it had succeeded.
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}
}
