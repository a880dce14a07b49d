package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

	private static Logger logg = Logger.getLogger("FcLogger");

	/**
	 * Only TEMPLATE_CATEGORY_ID is required; each non-null id narrows the match further. The first
	 * matching row fills the map, and an empty map means no mapping was found or the query failed.
	 */
	public static HashMap getDetailsInCustomToAttribMapping(Long templateCategoryId, Long customId, Integer attributeId, Long fieldId){
		HashMap map = new HashMap();
		try {
			Criteria crit = new Criteria(Column.getColumn("FcCustomToAttributes", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0); 

			if(customId != null)
				crit = crit.and(new Criteria(Column.getColumn("FcCustomToAttributes", "CUSTOM_ID"), customId, 0)); 

			if(attributeId != null)
				crit = crit.and(new Criteria(Column.getColumn("FcCustomToAttributes", "ATTRIB_ID"), attributeId, 0)); 

			if(fieldId != null)
				crit = crit.and(new Criteria(Column.getColumn("FcCustomToAttributes", "FIELD_ID"), fieldId, 0)); 

			DataObject dataObj = CommonUtil.getPersistence().get("FcCustomToAttributes", crit);

			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("FcCustomToAttributes");

				map.put("CUSTOM_ID", r.get("CUSTOM_ID"));
				map.put("ATTRIB_ID", r.get("ATTRIB_ID"));
				map.put("FIELD_ID", r.get("FIELD_ID"));
			}
			else
				logg.log(Level.INFO, "Id Details are not mapped ... Template Category Id : " + templateCategoryId + "... Custom Id : " + customId + ".. Attribute Id : " + attributeId + "... Field Id : " + fieldId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public static Long getMaxCustomFieldId() {
		Long fieldId = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// custom field ids lie in (minCustomFieldId - 1, maxCustomFieldId]
			Criteria crit = new Criteria(Column.getColumn("FcFields", "FIELD_ID"),FcExecuteActionConstants.maxCustomFieldId, 7);
			crit = crit.and(new Criteria(Column.getColumn("FcFields", "FIELD_ID"),
					Long.valueOf(FcExecuteActionConstants.minCustomFieldId.longValue() - 1L), 5));

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("FcFields"));
			// MAX over the range yields a single row, which holds null when no custom field exists
			// yet, so null is returned in that case.
			Column col = Column.getColumn("FcFields", "FIELD_ID").maximum();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			// The loop keeps the last non-null value; with the single aggregate row this is the
			// maximum itself.
			while(dataSet.next()) {
				if(dataSet.getValue(1) != null) {
					fieldId = (Long) dataSet.getValue(1);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Runs on both success and failure so the connection taken from RelationalAPI is
			// always handed back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return fieldId;
	}

	public static Long getFieldIdFromComponentId(Long templateCategoryId, int componentId) {

		Criteria criteria = new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(componentId), 0);
		return getFieldIdFromComponentId(templateCategoryId, criteria);
	}

	public static Long getFieldIdFromComponentId(Long templateCategoryId, Criteria c) {
		Long fieldId = null;
		try {

			Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
			// Comparing a column with a column joins the mapping table to FcFields, so the
			// criterion passed in may test FcFields columns such as DEFAULT_COMPONENT_ID.
			criteria=criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"),							
					Column.getColumn("FcFields","FIELD_ID"), 0));

			criteria=criteria.and(c);
			// Reads from the cached persistence, unlike the other lookups here; when several
			// fields match, only the first row's FIELD_ID is returned.
			DataObject dataObj = CommonUtil.getCachedPersistence().get("FcTemplateCategoryToFields", criteria);
			if (	!dataObj.isEmpty() )  {
				Row fieldRow =	dataObj.getFirstRow("FcTemplateCategoryToFields");
				fieldId=(Long)(fieldRow.get("FIELD_ID"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return fieldId;
	}
	
	public static Long getMailBoxServerAttrFieldId(Long templateCategoryId)  {
		return getFieldIdFromComponentId(templateCategoryId, 43);
	}

	public static Long getMailBoxStoreAttrFieldId(Long templateCategoryId)  {
		Criteria criteria = new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(44), 0);
		// A field bound to either component 44 or 49 counts as the mailbox store field; if both
		// are present, whichever row comes first wins.
		criteria=criteria.or(new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(49), 0));
		return getFieldIdFromComponentId(templateCategoryId, criteria);
	}
	
	public static Long getArchiveMailboxAttrFieldId(Long templateCategoryId)  {
		return getFieldIdFromComponentId(templateCategoryId, 75);
	}

	/**
	 * Returns a map from component id to field id for Active Directory fields of the template
	 * category. Components with no field are left out, so callers must handle missing keys. The
	 * list must hold Integer values, because each element is cast while unboxing.
	 */
	public static Hashtable<Integer, Long> getFieldIdsFromComponentIds(Long templateCategoryId, ArrayList componentIds) {
		Hashtable<Integer, Long> ret = null;
		try {
			ret = new Hashtable<Integer, Long>();
			Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
			criteria=criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"),							
					Column.getColumn("FcFields","FIELD_ID"), 0));
			criteria=criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","IAMAPP_ID"),							
					ACTIVE_DIRECTORY_APPID, 0));
			// All fields of the category are read in one query, then each component is matched in
			// memory instead of querying once per id.
			DataObject dataObj = CommonUtil.getPersistence().get("FcFields", criteria);
			for (int i=0; i<componentIds.size(); i++) {
				int componentId = (Integer) componentIds.get(i);
				Criteria crit = new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(componentId), 0);
				Row fieldRow = dataObj.getRow("FcFields", crit);
				if(fieldRow != null) {
					ret.put(componentId, (Long) fieldRow.get("FIELD_ID"));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Maps each LDAP attribute name to the Active Directory field bound to it in this category;
	 * names with no field are left out of the result.
	 */
	public static Hashtable<String , Long> getFieldIdFromLDAPNames(Long templateCategoryId, ArrayList<String> ldapNames) {
		Hashtable<String, Long> ret = null;
		try {
			ret = new Hashtable<String, Long>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
			Criteria c = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
			c=c.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","IAMAPP_ID"),							
					ACTIVE_DIRECTORY_APPID, 0));
			Criteria criteria=new Criteria(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"),
					Column.getColumn("FcFieldToAttributes","FIELD_ID"), 0);
			// Join type 2 is used for both joins so that the attribute detail columns are in the
			// DataObject and can be matched by ATTRIB_LDAP_NAME below.
			Join join1 = new Join("FcTemplateCategoryToFields","FcFieldToAttributes",criteria,2);
			sq.addJoin(join1);

			criteria=new Criteria(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"),
					Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 0);
			join1 = new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,2);
			sq.addJoin(join1);	      
			sq.setCriteria(c);
			sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"));
			sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"));
			sq.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
			sq.addSelectColumn(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			for (int i = 0; i < ldapNames.size(); i++) {
				String ldapName = ldapNames.get(i);
				Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),ldapName, 0);
				// The row is taken from FcFieldToAttributes even though the criterion tests
				// ADSMAttributeDetails; the DataObject resolves this through the joined rows.
				Row fieldRow = dataObj.getRow("FcFieldToAttributes", crit);
				if(fieldRow != null) {
					ret.put(ldapName, (Long) fieldRow.get("FIELD_ID"));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;	
	}

	public static String getMailBoxServerName(String serverDN) {
		String displayName = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExchangeServers","LEGACY_EXCHANGE_DN"), serverDN, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMExchangeServers", crit);

			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMExchangeServers");
				displayName = (String)r.get("SERVER_NAME");
			}
			else
				logg.log(Level.INFO, "Mail Box Server is not available in DB... Server DN : " + serverDN);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}

	public static String getMailBoxStoreName(String storeDN) {
		String displayName = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxStores","STORE_DISTINGUISHED_NAME"), storeDN, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMMailBoxStores", crit);

			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMMailBoxStores");
				displayName = (String)r.get("STORE_NAME");
			}
			else
				logg.log(Level.INFO, "Mail Box Store is not available in DB... Store DN : " + storeDN);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}

	/**
	 * Lists the servers stored for the domain, then adds the domain's auto mail server from
	 * DomainInfoCache when the domain is an AD domain. That server may already appear in the
	 * stored list.
	 */
	public static JSONArray getMailBoxServerDetailsList(String domainName) 
	{
		JSONArray exchangeServerDetailsList = new JSONArray();
		try 
		{			
			SelectQuery query    = new SelectQueryImpl(Table.getTable("ADSMExchangeServers"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMExchangeServers","DOMAIN_NAME"), domainName, 0));
			query.addSelectColumn(Column.getColumn("ADSMExchangeServers", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it        = dataObj.getRows("ADSMExchangeServers");
			Row row            = null;
			while (it.hasNext()) 
			{
				row = (Row)it.next();
				String legacyExchangeDN   = (String)row.get("LEGACY_EXCHANGE_DN");
				String version   = (String)row.get("VERSION");
				JSONObject exchServerDet = new JSONObject();
				exchServerDet.put("legacyExchangeDN", legacyExchangeDN);
				exchServerDet.put("exchVersion",version);
				exchangeServerDetailsList.put(exchServerDet);
			}
			Hashtable autoMailServerDet = new Hashtable();
			// For other domains the map stays empty, so the SERVER_DN check below skips adding an
			// entry.
			if(FcLayoutUtil.getIsADDomain(domainName)){
				autoMailServerDet          = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
			}
			if(autoMailServerDet.get("SERVER_DN") != null)
			{
				JSONObject exchServerDet = new JSONObject();
				exchServerDet.put("legacyExchangeDN", (String)autoMailServerDet.get("SERVER_DN"));
				exchServerDet.put("exchVersion",(String)autoMailServerDet.get("EXCH_VERSION"));
				exchangeServerDetailsList.put(exchServerDet);
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return exchangeServerDetailsList;
	}

	/**
	 * Builds one entry per DAG, pairing its DN with the first mapped server. When the login has
	 * allowed servers, only DAGs whose first server is in that list are kept.
	 */
	public static JSONArray getDagVsServerDetailsList(String domainName, Long loginId) 
	{
		JSONArray dagVserverDetailsList = new JSONArray();
		// Called outside the try block, so a failure here propagates to the caller instead of
		// being caught below.
		ArrayList<String> allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domainName, loginId);
		boolean isAllowedExchangeDNAvailable = allowedExchangeDN.size() > 0;
		try
		{
			Table table = Table.getTable("ADSMDAGDetails");
			Table joinTable = Table.getTable("ADSMDAGToExchServersMapping");
			Table joinTable2 = Table.getTable("ADSMExchangeServers");

			SelectQuery selectQuery = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn("ADSMDAGDetails", "DOMAIN_NAME"), domainName, 0);
			selectQuery.addJoin(new Join(table, joinTable, new String[] {"DAG_ID"}, new String[] { "DAG_ID" }, 2));
			selectQuery.addJoin(new Join(joinTable, joinTable2, new String [] {"DOMAIN_EXCHANGE_SERVER_ID"}, new String[] {"DOMAIN_EXCHANGE_SERVER_ID"}, 2));

			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);

			Row dagRow = null, dagServersMappingRow = null, serverRow = null;
			Iterator dags = dataObj.getRows("ADSMDAGDetails");

			while (dags.hasNext()){
				dagRow = (Row)dags.next();
				criteria = new Criteria(Column.getColumn("ADSMDAGToExchServersMapping", "DAG_ID"),dagRow.get("DAG_ID"), 0);
				Iterator mappings = dataObj.getRows("ADSMDAGToExchServersMapping",criteria);

				// Only the first mapping row is used, so a DAG with several servers shows one of
				// them, and DAGs without a mapping are skipped.
				if(mappings.hasNext()) {
					dagServersMappingRow = (Row)mappings.next();

					criteria = new Criteria(Column.getColumn("ADSMExchangeServers", "DOMAIN_EXCHANGE_SERVER_ID"),dagServersMappingRow.get("DOMAIN_EXCHANGE_SERVER_ID"), 0);
					Iterator mailServerObj = dataObj.getRows("ADSMExchangeServers",criteria);

					if(mailServerObj.hasNext()){
						JSONObject exchServerDet = new JSONObject();
						serverRow = (Row)mailServerObj.next();
						String legacyDN = (String) serverRow.get("LEGACY_EXCHANGE_DN");

						exchServerDet.put("dagDN", (String)dagRow.get("DAG_DISTINGUISHED_NAME"));
						exchServerDet.put("legacyExchangeDN", legacyDN);

						// with no server restriction for the login every server is listed
						if(!isAllowedExchangeDNAvailable){
							dagVserverDetailsList.put(exchServerDet);
						}
						else if(allowedExchangeDN.contains(legacyDN)){
							dagVserverDetailsList.put(exchServerDet);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return dagVserverDetailsList;
	}
	
	public static Long getStorageLimitsAttrFieldId(Long templateCategoryId) {
		return getFieldIdFromComponentId(templateCategoryId, 22);
	}
	
	/**
	 * Walks the default layout from tab through sub-tab group, sub-tab and field group down to
	 * field, limited to the given sub-tab type plus the extra criterion. Returns the first
	 * matching FIELD_ID, or null when nothing matches or the query fails.
	 */
	public static Long getComponentFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb, Criteria c) {
		try {
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
			Criteria crit = new Criteria(Column.getColumn("FcLayoutTab","LAYOUT_ID"), defaultLayoutId, 0); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutTab","TAB_ID"), Column.getColumn("FcLayoutSubTabGroup","TAB_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutSubTabGroup","SUB_TAB_GROUP_ID"), Column.getColumn("FcLayoutSubTab","SUB_TAB_GROUP_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutSubTab","SUB_TAB_ID"), Column.getColumn("FcLayoutFieldGroups","SUB_TAB_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutFieldGroups","FIELD_GROUP_ID"), Column.getColumn("FcLayoutFields","FIELD_GROUP_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutSubTab","SUB_TAB_TYPE"), subTabType, 0));
			crit = crit.and(c);
			ArrayList tableList = new ArrayList();
			tableList.add("FcLayoutTab");
			tableList.add("FcLayoutSubTabGroup");
			tableList.add("FcLayoutSubTab");
			tableList.add("FcLayoutFieldGroups");
			tableList.add("FcLayoutFields");
			
			// Every table named in the join criteria must be listed here so the multi-table get
			// can resolve the column-to-column conditions.
			DataObject dataObj = CommonUtil.getPersistence().get(tableList, crit);

			if(dataObj.isEmpty()) {	
				return null;
			}
			Row row = dataObj.getFirstRow("FcLayoutFields");
			return (Long)row.get("FIELD_ID");	
			
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static Long getProxyAddressesFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
		// A field with component 11 or 58 counts as the proxy addresses field.
		Criteria c = new Criteria(Column.getColumn("FcLayoutFields","COMPONENT_ID"), Integer.valueOf(11), 0);
		c = c.or(new Criteria(Column.getColumn("FcLayoutFields","COMPONENT_ID"), Integer.valueOf(58), 0));
		return getComponentFieldId(templateCategoryId, subTabType, rb, c);
	}
	
	public static Long getMsExchPoliciesExcludedFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
		Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"),
				Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 0);
		Join join = new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,2);
		subQuery.addJoin(join);
		subQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes", "FIELD_ID"));
		Criteria subQueryCrit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"), "msExchPoliciesExcluded", 0);
		subQuery.setCriteria(subQueryCrit);
		DerivedColumn column = new DerivedColumn("FcFieldToAttributes", subQuery);
		// layout field whose FIELD_ID is in the sub-query result
		Criteria resultCrit = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), column, 8);
		return getComponentFieldId(templateCategoryId, subTabType, rb, resultCrit);
	}

}
