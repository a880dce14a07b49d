/*
 * Describes a source of technician groups: implementers supply group lookup, membership and
 * persistence logic. The default methods find a group in FwTechnicianGroupDetails by its GUID
 * together with its domain id. A GUID is matched only within one domain, so the same GUID under
 * another domain id is a different row.
 */
package com.calvodex.ads.fw.onpremise.delegation.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

public interface TechnicianGroupInterface {

	/**
	 * Builds the same GUID-and-domain criteria that the two lookups below construct inline.
	 */
	default Criteria getUpdatedCriteria(String gUID, Long domainId){
		
		Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), gUID, QueryConstants.EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"),domainId,QueryConstants.EQUAL));
		
		return criteria;
		
	}
	
	/**
	 * Returns the GROUP_ID of a matching row, or null when the GUID is not configured in that
	 * domain; database errors propagate as DataAccessException.
	 */
	default Long getProductGroupId(String gUID, Long domainId) throws DataAccessException {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
		Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), gUID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		
		// getFirstRow picks one row if several match, so callers get a single id.
		return !dataObject.isEmpty() ? (Long) dataObject.getFirstRow("FwTechnicianGroupDetails").get("GROUP_ID") : null;
		
	}
	
	Criteria getCriteria(boolean b);

	/**
	 * Runs the same query as getProductGroupId but only tests whether any row matched.
	 */
	default boolean isTechnicianGroupConfigured(String gUID, Long domainId) throws DataAccessException {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
		Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), gUID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		
		return !dataObject.isEmpty();
		
	}
	
    ArrayList<Properties> getGroupDetails(DataObject adsDataObject) throws DataAccessException;

	boolean isTechnicianGroupConfigured(DataObject dataObject, Long technicianId) throws DataAccessException;

	ArrayList<String> getUserListInGroup(String groupId, ArrayList<String> userList, String domainName) throws Exception;

	ArrayList<Properties> getUserAvailableInGroupList(String technicianUserName, String domainName, ArrayList<Properties> userGroupList) throws Exception;

	void getTableDetails(SelectQuery selectQuery);

	String addTechnicianDetails(String domainName, Long customerId, Object userDetails, DataObject dataObject) throws DataAccessException;

}
