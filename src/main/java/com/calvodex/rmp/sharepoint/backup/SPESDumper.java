package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.rmp.es.ESIndexer;

/**
 * Bulk indexer of one kind of SharePoint backup data (the indices matching indexPattern) that the
 * threads of a backup run share.
 */
public class SPESDumper extends ESIndexer
	{
		public SPESDumper(String indexPattern)
			{
				super("SPESDumper[" + indexPattern + "]");
			}

		/**
		 * Queues the document; callers on several threads are let in one at a time.
		 */
		public synchronized void indexDocumentSynchronized(Document document)
			{
				// Callers on several threads share one dumper; indexDocument is only reached under
				// this object's lock.
				indexDocument(document);
			}
	}
