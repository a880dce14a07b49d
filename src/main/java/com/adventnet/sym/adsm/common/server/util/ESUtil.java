package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;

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

	/**
	 * Deletes the report documents of the generations created before diffTime. A generation that
	 * wrote to Elasticsearch keeps its index pattern in TABLENAME, and each document holds its
	 * GENERATION_ID.
	 */
	public static void cleanUpESIndices(long diffTime) {
		try {
			String tableName = "ADSMObjectGenerationDetails";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CREATION_TIME"), diffTime, QueryConstants.LESS_THAN);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
			Iterator it = dataObj.getRows(tableName);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String indexPattern = (String) r.get("TABLENAME");
				if (indexPattern == null || indexPattern.isEmpty()) {
					continue;
				}
				HashSet<String> indices = getExistingIndices(indexPattern);
				if (indices == null || indices.isEmpty()) {
					continue;
				}
				QueryBuilder query = ESQueryUtil.getMatchesQueryBuilder("GENERATION_ID", r.get("REPORT_GENERATION_ID"));
				ESHandler.deleteByQuery(query, null, "false", indices.toArray(new String[0]));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to clean up the report indices", e);
		}
	}

	private static void createIfNotExists(String indexName) {
		if (!ESHandler.isIndexExists(indexName) && !ESHandler.createIndex(indexName, null, true)) {
			logger.log(Level.WARNING, "Unable to create the index " + indexName);
		}
	}
}
