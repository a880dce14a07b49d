/*
 * Reads and updates the ADSAIFeatures table, which holds an ID, a name and an enabled flag for
 * each AI feature, and turns its rows into AIFeatureData. The criteria-based getFeatureDetails
 * does the work for both single-feature lookups. It queries sorted by ID, fills each result from
 * AIFeatureDataLoader by name, and stamps it with whether the enabled integration has a
 * configuration. isFeatureEnabled builds on the name lookup. enableDisableFeature writes through
 * an UpdateQuery, while disableAllFeatures only edits a DataObject and returns it.
 */
package com.calvodex.aiagent.common.configuration.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.aiagent.common.configuration.data.AIFeatureData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;
import com.calvodex.aiagent.common.feature.AIFeatureDataLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AIFeatureDAO
{	
	/**
	 * Loads only rows whose IS_ENABLED is true and sets each to false inside the returned
	 * DataObject. No write is issued here, so the change reaches the database only if the caller
	 * persists that DataObject. With no enabled features, the DataObject has no rows.
	 */
	public static DataObject disableAllFeatures() throws DataAccessException{
		SelectQuery featureSelectQuery = new SelectQueryImpl(Table.getTable("ADSAIFeatures"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "IS_ENABLED"));
		featureSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIFeatures", "IS_ENABLED"), true, QueryConstants.EQUAL));
		DataObject dataObject = DBHandler.getPersistenceObject().get(featureSelectQuery);
		Iterator<?> rowIterator = dataObject.getRows("ADSAIFeatures");
		while(rowIterator.hasNext()) {
			Row row = (Row) rowIterator.next();
			row.set("IS_ENABLED", false);
			dataObject.updateRow(row);
		}
		return dataObject;
	}
	
	public static DataObject getAllFeatures() throws DataAccessException{
		SelectQuery featureSelectQuery = new SelectQueryImpl(Table.getTable("ADSAIFeatures"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_NAME"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "IS_ENABLED"));
		return DBHandler.getPersistenceObject().get(featureSelectQuery);
	}

	/**
	 * Same columns as getAllFeatures, limited to rows whose IS_ENABLED is true.
	 */
	public static DataObject getEnabledFeatures() throws DataAccessException{
		SelectQuery featureSelectQuery = new SelectQueryImpl(Table.getTable("ADSAIFeatures"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_NAME"));
		featureSelectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "IS_ENABLED"));
		featureSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIFeatures", "IS_ENABLED"), true, QueryConstants.EQUAL));
		return DBHandler.getPersistenceObject().get(featureSelectQuery);
	}

	/**
	 * A null criteria returns every feature. Results are sorted by AI_FEATURE_ID ascending, so a
	 * lookup that matches several rows gets the lowest ID first. Static details come from
	 * AIFeatureDataLoader by feature name, while the ID and the enabled flag come from the row.
	 */
	public static AIFeatureData[] getFeatureDetails(Criteria criteria) throws Exception {
		// Read once before the query, so every returned feature gets the same
		// isAnyConfigurationEnabled value.
		AIIntegrationData integrationData = AIConfigurationDAO.getEnabledIntegrationDetails();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIFeatures"));
		selectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "IS_ENABLED"));
		SortColumn sortColumn = new SortColumn(Column.getColumn("ADSAIFeatures","AI_FEATURE_ID"), true);
		selectQuery.addSortColumn(sortColumn);
		if(criteria!=null){
			selectQuery.setCriteria(criteria);
		}
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		List<AIFeatureData> featureDataList = new ArrayList<>();
		if(!dataObject.isEmpty()){
			Iterator<?> iterator = dataObject.getRows("ADSAIFeatures");
			while (iterator.hasNext()) {
				Row featureRow = (Row) iterator.next();
				AIFeatureData featureData = AIFeatureDataLoader.getAIFeatureData(featureRow.getString("AI_FEATURE_NAME"));
				featureData.setFeatureId(featureRow.getLong("AI_FEATURE_ID"));
				// True when the enabled integration carries configuration data and false when that
				// configuration is null; the feature row plays no part in it.
				featureData.setAnyConfigurationEnabled(integrationData.getAiConfigurationData()!=null);
				featureData.setEnabled(featureRow.getBoolean("IS_ENABLED"));
				featureDataList.add(featureData);
			}
		}
		// No matching rows yields a zero-length array, not null.
		return featureDataList.toArray(new AIFeatureData[0]);
	}

	/**
	 * Returns the first match by name and throws INVALID_FEATURE_NAME when no row has that name.
	 */
	public static AIFeatureData getFeatureDetails(String featureName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSAIFeatures", "AI_FEATURE_NAME"), featureName, QueryConstants.EQUAL);
		AIFeatureData[] featureDetails = getFeatureDetails(criteria);
		if(featureDetails.length>0) {
			return featureDetails[0];
		}
		throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_FEATURE_NAME);
	}

	/**
	 * Keyed by AI_FEATURE_ID; throws INVALID_FEATURE_ID when the ID is not in the table.
	 */
	public static AIFeatureData getFeatureDetails(long featureID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"), featureID, QueryConstants.EQUAL);
		AIFeatureData[] featureDetails = getFeatureDetails(criteria);
		if(featureDetails.length>0) {
			return featureDetails[0];
		}
		throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_FEATURE_ID);
	}
	
	/**
	 * Returns true when at least one row was updated. An unknown ID updates nothing and returns
	 * false rather than throwing.
	 */
	public static boolean enableDisableFeature(long featureId, boolean isEnable) throws AIAgentException, DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"), featureId, QueryConstants.EQUAL);
		UpdateQuery updateQuery = new UpdateQueryImpl("ADSAIFeatures");
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("IS_ENABLED", isEnable);
		return DBHandler.getPersistenceObject().update(updateQuery) > 0;
	}
	
	/**
	 * Needs both the row's own flag and an existing configuration. For example, IS_ENABLED true
	 * with no configuration gives false. An unknown name throws inside getFeatureDetails.
	 */
	public static boolean isFeatureEnabled(String featureName) throws Exception{
		AIFeatureData featureData = getFeatureDetails(featureName);
		if(featureData != null) {
			return featureData.isEnabled() && featureData.isAnyConfigurationEnabled();
		}
		throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_FEATURE_NAME);
	}

	private AIFeatureDAO() {}
}
