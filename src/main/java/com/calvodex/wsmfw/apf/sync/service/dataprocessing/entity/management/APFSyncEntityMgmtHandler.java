/*
 * Helpers for one sync run that work out which attribute mappings apply to an entity, build query
 * criteria over the sync entity buffer table, and read, build or prune the review-result attribute
 * detail rows. Two of the methods append an account-linking mapping to the caller's list, so the
 * list grows by one entry on each call. The preceding-priority methods read
 * APFAppConfigSyncPriorities, and their results are passed to getEligibleMappingAttributes to drop
 * UD attributes that an earlier app config already maps. The review-detail methods only build or
 * change DataObjects in memory and never write them.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceUtil;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code APFSyncEntityMgmtHandler} class provides the helper methods to process an entity management 
 */
public class APFSyncEntityMgmtHandler {
	
	/**
	 * Shared by the methods below; the preceding-config lookups and the review-detail builder log
	 * their failures here before rethrowing them wrapped.
	 */
	private static final Logger LOGGER = Logger.getLogger(APFSyncEntityMgmtHandler.class.getName());

	/**
	 * Method to get the mapping attributes criteria from a buffer table
	 * @param syncEntityBufferTable
	 * @param mappingAttribDetails
	 * @param accountLinking
	 * @return
	 */
	public static Criteria getMappingAttribCriteriaForUpdates(String syncEntityBufferTable, List<AttribMapping> mappingAttribDetails, AccountLinking accountLinking) {
		
		Criteria criteria = null; 
		// Turns the account-linking attribute into a mapping in the external-app-to-UD direction,
		// so the linking column is part of the criteria like any mapped column.
		AttribMapping accLinking = new AttribMapping(accountLinking.getLinkingId(), accountLinking.getAppConfigId(), accountLinking.getAppEntityId(), accountLinking.getUdAttributeId(),
				accountLinking.getAppAttributeId(), SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD.getDirectionCode(), true, accountLinking.getUdAttribute(), accountLinking.getAppAttribute());
		// This changes the caller's list. Because the list then holds at least one entry, the loop
		// always runs and the returned criteria is never null.
		mappingAttribDetails.add(accLinking);

		for (AttribMapping mapping : mappingAttribDetails) {
			APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute(); 
			String linkAttribColumnName = linkedAttribModel.getAttributeColumnName(); 
			Criteria crit = new Criteria(Column.getColumn(syncEntityBufferTable, linkAttribColumnName), null, 1);
			// Each mapping adds a criterion on its linked app attribute column, and the criteria
			// are joined with OR. For example, mappings on columns A and B plus the linking column
			// C give critA OR critB OR critC.
			criteria = criteria == null ? crit : criteria.or(crit);
		} 

		return criteria;
	}

	
	/**
	 * This method will return the mapped UD attribute ids of the preceding App Configs
	 */
	public static Map<Long,List<Long>> getPrecedingAppFilteredUdAttribDetails(Long appConfigID, Integer appConfigAttribPriority, List<AttribMapping> mappingAttribDetails) throws Exception {

		try {

			Map<Long,List<Long>> appConfigVsfilterdeUDAttribmap = null;
			List<Long> udAttribIds = new ArrayList<Long>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
			selectQuery.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"));
			// The priority comparison is made against appConfigAttribPriority, and -1 is excluded.
			// The query is not limited to appConfigID, so it covers every row in the priorities
			// table.
			Criteria precedingAppConfigCrit = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), appConfigAttribPriority, 7).
					and(new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), -1, 1));

			selectQuery.setCriteria(precedingAppConfigCrit);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Object[] precedingAppConfigIDs = DBUtil.getValuesFromDO(dataObject, "APFAppConfigSyncPriorities", "APP_CONFIG_ID");

			// These are the UD attribute ids of the given mappings only. They are passed along to
			// limit which mapped UD attributes the handler returns for each preceding config.
			for (AttribMapping mapping : mappingAttribDetails) {

				APFAttributeDTO udAttribModel = mapping.getUdAttribute();
				udAttribIds.add(udAttribModel.getAttributeId());
			}

			// When no preceding config is found, the map stays null. Callers such as
			// getEligibleMappingAttributes then treat every attribute as eligible.
			if(precedingAppConfigIDs != null && precedingAppConfigIDs.length > 0) {

				appConfigVsfilterdeUDAttribmap = APFAttributeHandler.getMappingUdAttributesIds(Arrays.asList(precedingAppConfigIDs), udAttribIds, SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD.getDirectionCode());
			} 

			return appConfigVsfilterdeUDAttribmap;

		} catch (Exception e) {

			// The message is logged at INFO and the exception is rethrown wrapped, with the cause
			// kept, so callers still have to handle it.
			LOGGER.log(Level.INFO, "Exception while getting preceding filtered ud attributes ids", e);
			throw new Exception("Exception while getting preceding filtered ud attributes ids", e);
		}
	}


	/**
	 * This method will return the user's preceding App Config ids, i.e. those with a lower sync priority other than -1
	 */
	public static List<Long> getPrecedingAppConfigForUser(Long aaaUserID, Integer appConfigAttribPriority) throws Exception {

		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
			// Joins the user's discovered-user links to the sync priorities by APP_CONFIG_ID. Only
			// app configs that the given AAA user is linked to can therefore be returned.
			selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "APFAppConfigSyncPriorities", new String[] {"APP_CONFIG_ID" }, new String[] { "APP_CONFIG_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserID, 0)
					.and(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), appConfigAttribPriority, 7)
					.and(new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), -1, 1));

			// The sort on ATTRIBUTE_PRIORITY fixes the order of the returned ids, which is the
			// order getEligibleMappingAttributes checks them in.
			SortColumn sortColumn = new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), true);
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(sortColumn);
			selectQuery.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			List<Long> precedingAppConfigIds = null;

			// When the query finds no rows, the table is missing from the DataObject and the
			// method returns null rather than an empty list.
			if(dataObject.containsTable("APFAppConfigSyncPriorities")) {

				precedingAppConfigIds = new ArrayList<>();
				Iterator<Row> itr = dataObject.getRows("APFAppConfigSyncPriorities");
			 
				while(itr.hasNext()) {

					Row r = itr.next();
					// The value holds an APP_CONFIG_ID, whatever the variable name says.
					Long directoryInstanceID = (Long) r.get("APP_CONFIG_ID");
					precedingAppConfigIds.add(directoryInstanceID);
				}
			}

			return precedingAppConfigIds;

		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while getting preceding directories for an user", e);
			throw new Exception("Exception while getting preceding directories for an user", e);
		}

	}

	/**
	 * Method to get the eligible mapping attributes based on preceding App config filtered mappings and current app config mappings
	 * @param precedingAppConfigIdVsFilteredUDAttrib
	 * @param precedingAppConfigIDs
	 * @param mappingAttribDetails
	 * @param accountLinking
	 * @param currentAppConfigId
	 * @param aaUserId
	 * @return
	 */
	public static List<AttribMapping> getEligibleMappingAttributes(Map<Long, List<Long>> precedingAppConfigIdVsFilteredUDAttrib, List<Long> precedingAppConfigIDs, List<AttribMapping> mappingAttribDetails, AccountLinking accountLinking, Long currentAppConfigId, Long aaUserId) {

		List<AttribMapping> eligibleMappingAttribIds = new ArrayList<>();
		AttribMapping accLinking = new AttribMapping(accountLinking.getLinkingId(), accountLinking.getAppConfigId(), accountLinking.getAppEntityId(), accountLinking.getUdAttributeId(),
				accountLinking.getAppAttributeId(), SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD.getDirectionCode(), true, accountLinking.getUdAttribute(), accountLinking.getAppAttribute());
		// This appends the account-linking mapping to the caller's list, just as
		// getMappingAttribCriteriaForUpdates does, so the linking attribute is checked and
		// returned like any other mapping.
		mappingAttribDetails.add(accLinking);

		for (AttribMapping mapping : mappingAttribDetails) {

			boolean isAttributeEligible = true;

			 
			APFAttributeDTO udAttribModel = mapping.getUdAttribute();
			Long udAttribId = udAttribModel.getAttributeId();

			// If either input is null, this check is skipped and the mapping passes. A preceding
			// config with no key in the map is also skipped.
			if (precedingAppConfigIDs != null && precedingAppConfigIdVsFilteredUDAttrib != null) {

				for (Long appConfigId : precedingAppConfigIDs) {

					if(precedingAppConfigIdVsFilteredUDAttrib.containsKey(appConfigId)) {

						List<Long> udAttributeIds = precedingAppConfigIdVsFilteredUDAttrib.get(appConfigId);

						// Example: preceding ids [10, 20] and the map {20: [5, 7]} drop a mapping
						// whose UD attribute is 7. A mapping whose UD attribute is 8 is kept.
						if(udAttributeIds.contains(udAttribId)) {

							isAttributeEligible = false;
							break;
						}
					}
				}
			}
			
			// An entity-status attribute is kept only when the current app config is the user's
			// primary source. Because of short-circuit evaluation, isUsersPrimary is called only
			// for entity-status attributes that are still eligible.
			if(isAttributeEligible 
					&& (udAttribModel.getAttributeType() != AttributeType.ENTITY_STATUS.getAttributeTypeNumber() 
					|| APFPrimarySourceUtil.isUsersPrimary(currentAppConfigId, aaUserId))) {
				eligibleMappingAttribIds.add(mapping);
			}
		}

		return eligibleMappingAttribIds;
		
	}


	/**
	 * This method is used to get the data object for sync review results attrib details
	 */
	public static DataObject getUpdateDetailsDO(Long syncResultsID) throws Exception {   
 
		// Loads every review attribute detail row for the given review result, so the caller can
		// update it or prune it with deleteUnmappedUpdateDetailsRows.
		DataObject dataObject = DBUtil.getDataObject("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID", syncResultsID); 
		return dataObject;
	}

	/**
	 * This method deletes the Sync review results attrib details rows whose UD attribute is not mapped
	 */
	public static void deleteUnmappedUpdateDetailsRows(DataObject syncResultsUpdateDO, HashMap<Long,List<APFAttribute>> mappingAttribDetails) throws Exception {

		List udAttributeIDs = new ArrayList();

		for(Long mappingID : mappingAttribDetails.keySet()) {

			// Only the first attribute in each mapping's list is used, taken as the UD attribute.
			// A mapping whose list is empty makes get(0) throw.
			APFAttribute udAttribModel = mappingAttribDetails.get(mappingID).get(0);
			udAttributeIDs.add(udAttribModel.getAttributeId());
		}

		// The rows are matched on UD_ATTRIBUTE_ID against the collected ids. Only the given
		// DataObject is changed here, and nothing is persisted.
		Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "UD_ATTRIBUTE_ID"), udAttributeIDs.toArray(), 9);
		syncResultsUpdateDO.deleteRows("APFSyncReviewResultsAttribDetails", criteria);

	}

	/**
	 * This method will return review results attributes
	 * @param syncReviewResultsId
	 * @param mappingAttribDetails
	 * @param syncEntityBufferRow
	 * @return
	 * @throws Exception
	 */
	public static DataObject getSyncReviewResultsAttributeDetails(Long syncReviewResultsId, List<AttribMapping> mappingAttribDetails, Row syncEntityBufferRow) throws Exception { 

		try {

			DataObject dataObject = new WritableDataObject();

			for (AttribMapping mapping : mappingAttribDetails) {

				APFAttributeDTO udAttribModel = mapping.getUdAttribute();
				APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
				Long udAttribId = udAttribModel.getAttributeId();
				String linkedAttribColumName = linkedAttribModel.getAttributeColumnName();
				// The value is read from the buffer row by the linked app attribute's column name.
				// The row must therefore have been selected with those columns, as
				// addSyncEntityBufferSelectColumns adds them.
				Object currentValue = syncEntityBufferRow.get(linkedAttribColumName);

				// A mapping whose buffer value is null gets no detail row, so the result can hold
				// fewer rows than there are mappings, or none at all.
				if (currentValue != null) {

					// The value is stored as its string form, whatever its column type is in the
					// buffer table.
					Row syncReviewResultsAttribDetailsRow = getSyncReviewAttribDetailsRow(syncReviewResultsId, currentValue.toString(), udAttribId);
					dataObject.addRow(syncReviewResultsAttribDetailsRow);
				}
			}

			return dataObject;

		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while adding review results attrib details for reviewResultsId=" + syncReviewResultsId, e);
			throw new Exception("Exception while adding review results attrib details for reviewResultsId=" + syncReviewResultsId, e);
		}
	}

	/**
	 * Builds one APFSyncReviewResultsAttribDetails row that links a review result, a UD attribute
	 * and the value seen in the buffer.
	 */
	private static Row getSyncReviewAttribDetailsRow(Long syncReviewResultsId, Object currentValue, Long udAttribId) {

		Row row = new Row("APFSyncReviewResultsAttribDetails");
		row.set("SYNC_REVIEW_RESULT_ID", syncReviewResultsId);
		row.set("CURRENT_VALUE", currentValue);
		row.set("UD_ATTRIBUTE_ID", udAttribId);
		return row;
	}

}
