package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names and creates the Elasticsearch indices that hold report results: one index per pattern
 * (the latest split of it), or one index per pattern and domain named "pattern_domain".
 */
public class ESUtil {

	private static Logger logger = Logger.getLogger("ESLogger");

	/**
	 * Name of the per-domain index of a pattern, e.g. "securityacls_test.com".
	 */
	public static String getIndexName(String indexPattern, String domainName) {
		return indexPattern + "_" + domainName;
	}

	/**
	 * Indices that currently exist for the pattern, i.e. whose names start with it.
	 */
	public static HashSet<String> getExistingIndices(String indexPattern) {
		return ESHandler.getIndicesSet(indexPattern);
	}

	/**
	 * Index the documents of the pattern are written to: the latest split of the pattern, created
	 * when it does not exist yet.
	 */
	public static String createIndex(String indexPattern) {
		String indexName = ESIndexSplittingHandler.getLatestIndex(indexPattern);
		if (indexName == null) {
			indexName = indexPattern;
		}
		createIfNotExists(indexName);
		return indexName;
	}

	/**
	 * Per-domain index of the pattern, created when it does not exist yet.
	 */
	public static String createIndex(String indexPattern, String domainName) {
		String indexName = getIndexName(indexPattern, domainName);
		createIfNotExists(indexName);
		return indexName;
	}

	/**
	 * Drops the per-domain index of the pattern, with all its documents, and creates it empty.
	 */
	public static String deleteAndCreateIndex(String indexPattern, String domainName) {
		deleteIndex(indexPattern, domainName);
		return createIndex(indexPattern, domainName);
	}

	/**
	 * Drops the per-domain index of the pattern when it exists.
	 */
	public static void deleteIndex(String indexPattern, String domainName) {
		String indexName = getIndexName(indexPattern, domainName);
		if (ESHandler.isIndexExists(indexName) && !ESHandler.deleteIndex(indexName)) {
			logger.log(Level.WARNING, "Unable to delete the index " + indexName);
		}
	}

	private static void createIfNotExists(String indexName) {
		if (!ESHandler.isIndexExists(indexName) && !ESHandler.createIndex(indexName, null, true)) {
			logger.log(Level.WARNING, "Unable to create the index " + indexName);
		}
	}
}
