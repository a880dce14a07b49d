package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.es.ESIndexer;

/**
 * Bulk indexer of one kind of mailbox backup data (the indices matching indexPattern) that the
 * mailbox threads of a backup run share.
 */
public class O365ESDumper extends ESIndexer
{
	public O365ESDumper(String indexPattern)
	{
		super("O365ESDumper[" + indexPattern + "]");
	}

	/**
	 * Queues the document; callers on several threads are let in one at a time.
	 */
	public synchronized void indexDocumentSynchronized(Document document)
	{
		// The lock is this dumper's monitor, so the tree and content dumpers do not block each
		// other.
		indexDocument(document);
	}
}
