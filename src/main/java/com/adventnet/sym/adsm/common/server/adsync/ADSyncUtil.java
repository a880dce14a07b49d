/*
 * Static helpers for Active Directory synchronization: they filter attribute lists, check how far
 * syncs have got, compute usage counts from sync audit and settings tables, add and remove
 * per-domain sync object definitions, and start sync runs through ADSyncLoadBalancer. Most lookups
 * go through CommonUtil.getPersistence() or RelationalAPI. Nearly every method catches its own
 * exceptions, prints the trace and returns whatever it has built so far, so callers get empty
 * lists, false, zero or null instead of an exception. The runSyncAndWaitForCompletion and
 * runMultiDCSyncAndWaitForCompletion overloads fill in defaults step by step and end in one
 * full-argument version. Waiting is done by polling the status object's isViewSyncCompleted flag
 * every 100 ms.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.calvodex.ads.fw.adsync.ADMultiDCSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.license.LicenseManager;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSyncUtil {
	/**
	 * Only waitForCompletion writes to this logger; the other methods print their stack traces
	 * instead.
	 */
	private static Logger logger = Logger.getLogger("ADSyncLogger");

	/**
	 * Keeps the requested names that have a row in ADSMAttributeDetails, lowercased and without
	 * duplicates, in the order the rows come back. Requesting "Mail" and "mail" gives a single
	 * "mail". If the query fails, the result is whatever was collected before the exception.
	 */
	public static ArrayList getValidAttrList(ArrayList attrList) {

		Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails",
				"ATTRIB_LDAP_NAME"), attrList.toArray(),
				8);
		ArrayList validAttrList = new ArrayList();

		try {
			Iterator it = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit).getRows("ADSMAttributeDetails");

			while (it.hasNext()) {
				Row r = (Row) it.next();
				String attribLdapName = ((String) r.get("ATTRIB_LDAP_NAME")).toLowerCase();

				if (!validAttrList.contains(attribLdapName)) {
					validAttrList.add(attribLdapName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return validAttrList;
	}

	/**
	 * Unlike getValidAttrList, this keeps names in the stored case and only accepts attributes
	 * linked to a sync object of the given report type. The join can return the same attribute
	 * once for each linked object, so the contains check removes repeats.
	 */
	public static ArrayList<String> getValidAttributeList(String reportType, ArrayList<String> attributeList) {

		ArrayList<String> validAttributeList = new ArrayList<String>();

		try {
			// Sync object attributes of the given report type that are in the requested attribute list
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjAttributes"));
			selectQuery.addJoin(new Join("ADSADSyncObjAttributes", "ADSADSyncObjVsReportTypes", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjVsReportTypes", "REPORT_TYPE"), reportType, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), attributeList.toArray(),8));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.containsTable("ADSADSyncObjAttributes")) {
				Iterator<Row> rows = dataObject.getRows("ADSADSyncObjAttributes");
				while (rows.hasNext()) {
					Row row = rows.next();
					String attribLdapName = (String) row.get("ATTRIB_LDAP_NAME");

					if (!validAttributeList.contains(attribLdapName)) {
						validAttributeList.add(attribLdapName);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return validAttributeList;
	}


	/**
	 * Returns true when any requested object type does not yet have one ADSADSyncResults row per
	 * domain. For example, with domains A and B and type "user" found only for A, the count is 1
	 * against a size of 2, so the result is true. No rows at all also gives true. An exception
	 * leaves false.
	 */
	public static boolean checkIsInitailReportSync(ArrayList domains,
			ArrayList syncObjTypeList) {

		boolean isInitialSync = false;
		try {

			String[] syncObjTypes = new String[syncObjTypeList.size()];
			syncObjTypeList.toArray(syncObjTypes);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSynchronization"));
			sq.addJoin(new Join(Table.getTable("ADSADSynchronization"),
					Table.getTable("ADSADSyncResults"),
					new String[] { "AD_SYNC_ID" },
					new String[] { "AD_SYNC_ID" },
					2));

			Column col1 = Column.getColumn(null, "*");
			sq.addSelectColumn(col1);

			Criteria crit = new Criteria(
					(Column.getColumn("ADSADSynchronization",
							"DOMAIN_NAME")),
							domains.toArray(new String[domains.size()]), 8);

			sq.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			// All rows for the domains are fetched once, and each object type is then counted in
			// memory by filtering this DataObject.
			if(!dataObj.isEmpty()) {
				for (int i = 0; i < syncObjTypeList.size(); i++) {
					int count = 0;
					Criteria crit1 = new Criteria(
							(Column.getColumn("ADSADSyncResults",
									"OBJECT_TYPE")),
									(String) syncObjTypeList.get(i), 0);
					Iterator it = dataObj.getRows("ADSADSyncResults", crit1);
					while (it.hasNext()) {
						Row r = (Row) it.next();
						count++;;
					}
					System.out.println(syncObjTypeList.get(i) + "--" +count);
					// The count is compared with the domain count, not with one, so one result row
					// per domain is taken to mean that domain has finished.
					if (count !=domains.size())
						isInitialSync = true;
				}
			}
			else
				isInitialSync = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInitialSync;
	}

	/**
	 * Collects the distinct TABLE_NAME values of the attribute Properties in the order they are
	 * first seen. Each element must be a Properties, or the cast throws.
	 */
	public static ArrayList getTableNames(ArrayList attributeList){
		ArrayList tableNames = new ArrayList();
		for(int i=0;i<attributeList.size();i++){
			Properties attribProp = (Properties)attributeList.get(i);
			String tableName = (String)attribProp.get("TABLE_NAME");
			if(!tableNames.contains(tableName)){
				tableNames.add(tableName);
			}
		}
		return tableNames;
	}

	/**
	 * Returns the names without member and memberOf, compared case-insensitively. These are the
	 * same two names isSyncAttribute treats as sync attributes.
	 */
	public static ArrayList getNonSyncAttributes(ArrayList attributes){
		ArrayList attributeList = new ArrayList();
		try{
			for(int i=0;i<attributes.size();i++){
				String ldapName = (String)attributes.get(i);
				if(ldapName.equalsIgnoreCase("member") 
						||ldapName.equalsIgnoreCase("memberOf") ){
					continue;
				}
				else{
					attributeList.add(ldapName);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * True as soon as any entry's ATTRIB_LDAP_NAME is member or memberOf, in any case. The loop
	 * still goes through every entry. A null ATTRIB_LDAP_NAME throws, because there is no catch
	 * here.
	 */
	public static boolean isSyncAttribsExists(ArrayList attributeList){
		boolean isSyncAttribsExists = false;
		for(int i=0;i<attributeList.size();i++){
			Properties prop = (Properties)attributeList.get(i);
			String attribLdapName = (String)prop.get("ATTRIB_LDAP_NAME");
			String tableName = (String)prop.get("TABLE_NAME");
			if(attribLdapName.equalsIgnoreCase("member") ||
			   attribLdapName.equalsIgnoreCase("memberOf") 
					){
				isSyncAttribsExists = true;
			}	
		}
		return isSyncAttribsExists;
	}
	
	public static boolean isSyncAttribute(String ldapName){
		if(ldapName.equalsIgnoreCase("member") ||
		  	ldapName.equalsIgnoreCase("memberOf") 
		  	 ){
			return true;
		}
		return false;
	}
	
	/**
	 * Group membership table or one of the memberOf tables listed in LinkedAttributesUtil; the
	 * table name comparison is case-sensitive only for that set.
	 */
	public static boolean isSyncTable(String tableName){
		if(tableName.equalsIgnoreCase("ADSMGroupMembers") || (LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName))){
			return true;
		}
		return false;
	}
	
	/**
	 * Converts the configured refresh interval into an expected number of runs per day. DAYS gives
	 * 1 whatever the interval is. HOURS with interval 6 gives 24/6 = 4. MINUTES with interval 30
	 * gives 1440/30 = 48. Any other unit, or no settings row, gives 0. The division is done on
	 * long values before rounding, so 24/5 gives 4, not 5.
	 */
	private static int getCountLimit(boolean fullSync) throws Exception{
		
		int value = 0;
		String intervalColumn = "";
		String unitColumn = "";
		
		if(fullSync){
			intervalColumn = "FULL_REFRESH_INTERVAL";
			unitColumn = "FULL_REFRESH_UNIT_OF_TIME";
		}
		else{
			intervalColumn = "OTHER_OBJ_REFRESH_INTERVAL";
			unitColumn = "OTHER_OBJ_UNIT_OF_TIME";
		}
		
		// A null criteria reads every settings row; only the first one is used.
		DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncSettings",(Criteria)null);
		
		if(!dataObj.isEmpty()){
			
			Row r = dataObj.getFirstRow("ADSADSyncSettings");
			
			Long interval = (Long)r.get(intervalColumn);
			String unit = (String)r.get(unitColumn);
			
			if(unit.equalsIgnoreCase("DAYS")){
				value = 1;
			}
			else if (unit.equalsIgnoreCase("HOURS")) {
				value = (int)Math.round(24/interval);
			}
			else if (unit.equalsIgnoreCase("MINUTES")) {
				value = (int)Math.round(24*60/interval);
			}
			else if (unit.equalsIgnoreCase("MINUTES")) {
				value = (int)Math.round(24*60*60/interval);
			}
		}
		return value;
	}
	
	/**
	 * Counts the (day, domain) groups of successful full syncs, or of other-object syncs, whose
	 * row count meets the group-by criterion against countLimit. The result is the number of
	 * grouped rows returned, not a sum of sync counts. Any exception leaves the count at what was
	 * reached, and the finally block always releases the DataSet and connection.
	 */
	private static int getExceedsCount(int countLimit, boolean fullSync){
		
		int count = 0;
		Connection con = null;
		DataSet ds  =null;
		
		try {

			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();

			// Count the day/domain groups of successful syncs whose sync count exceeds the limit
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSyncAudit"));
			
			Column col1 = Column.getColumn(null,"*").count();
			col1.setColumnAlias("FULL_SYNC_COUNT");
			sq.addSelectColumn(col1);
						
			// DATE() truncates the start timestamp, so syncs on the same calendar day fall into
			// one group together with DOMAIN_NAME.
			Column col2 = Column.createFunction("DATE", new Object[]{Column.getColumn("ADSADSyncAudit","SYNC_START_TIME")});
			col2.setType(java.sql.Types.DATE);
			col2.setColumnAlias("DATE_OF_FULL_SYNC");
			
			sq.addSelectColumn(col2);
			
			
			List groupList = new ArrayList();
			groupList.add(col2);
			groupList.add(Column.getColumn("ADSADSyncAudit", "DOMAIN_NAME"));
			// The count limit is applied to the aggregated column through the group-by criterion,
			// so it filters groups, not single audit rows.
			GroupByClause gr = new GroupByClause(groupList, new Criteria(col1, countLimit, 5));
			sq.setGroupByClause(gr);
			
			Criteria crit = new Criteria(Column.getColumn("ADSADSyncAudit", "STATUS_MESSAGE"), "SUCCESS", 0);
			
			if(fullSync){
				crit = crit.and(new Criteria(Column.getColumn("ADSADSyncAudit", "IS_FULL_SYNC"), true, 0));
			}
			else{
				crit = crit.and(new Criteria(Column.getColumn("ADSADSyncAudit", "IS_OTHER_OBJS_SYNC"), true, 0));
			}
			
			
			sq.setCriteria(crit);

			ds = RelationalAPI.getInstance().executeQuery(sq,con);
			
			while(ds.next()){
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return count;
	}
	
	/**
	 * For each domain it takes the latest successful full sync end time and works out how many
	 * whole intervals have passed since then. It returns the largest of these across domains. For
	 * example, with a 7-day interval in milliseconds and a last sync 15 days ago, floor(15/7)
	 * gives 2. An interval of 0 makes the long division throw, and the catch then leaves count at
	 * 0.
	 */
	private static int getFullSyncFailCount(Long interval){
		
		int count = 0;
		Connection con = null;
		DataSet ds  =null;
		
		try {
			
			ArrayList countList = new ArrayList();

			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();

			// Latest successful full sync end time per domain
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSyncAudit"));
			
			Column col1 = Column.getColumn("ADSADSyncAudit", "SYNC_END_TIME").maximum();
			col1.setColumnAlias("MAX_SYNC_END_TIME");
			sq.addSelectColumn(col1);
			
			List groupList = new ArrayList();
			groupList.add(Column.getColumn("ADSADSyncAudit", "DOMAIN_NAME"));
			GroupByClause gr = new GroupByClause(groupList);
			sq.setGroupByClause(gr);
			
			Criteria crit = new Criteria(Column.getColumn("ADSADSyncAudit", "STATUS_MESSAGE"), "SUCCESS", 0);
			
			
			crit = crit.and(new Criteria(Column.getColumn("ADSADSyncAudit", "IS_FULL_SYNC"), true, 0));
			
			sq.setCriteria(crit);

			ds = RelationalAPI.getInstance().executeQuery(sq,con);
			
			while(ds.next()){
				Timestamp lastFullSyncTime = (Timestamp)ds.getValue("MAX_SYNC_END_TIME");
				
				Long t = lastFullSyncTime.getTime();
				Long currentTime = System.currentTimeMillis();
				// The subtraction and division are long arithmetic, so the result is already
				// truncated before floor. The cast to int assumes the quotient fits.
				int value = (int)Math.floor((currentTime-t)/interval);
				
				countList.add(value);
			}
			// Sorting ascending and taking the last element gives the domain that has gone longest
			// without a successful full sync.
			if(!countList.isEmpty()){
				Collections.sort(countList);
				count = (Integer)countList.get(countList.size() - 1);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		
		return count;
	}
	
	/**
	 * Fills prop with one usage metric, chosen by propName compared case-insensitively. The value
	 * is always stored as a decimal string. Unknown names leave prop unchanged. An exception in
	 * any branch is caught here, so the key may then be missing.
	 */
	public static void getMETrackerResults(String propName,Properties prop){

		try {

			if(propName.equalsIgnoreCase("fullRefresh_exceeds_per_day_count")){
				
				int countLimit = getCountLimit(true);
				
				
				int count = 0;
				
				count = getExceedsCount(countLimit,true);
				
				prop.put(propName, Integer.toString(count));
			}
			
			else if(propName.equalsIgnoreCase("othersObjsRefresh_exceeds_per_day_count")){
				
				int countLimit = getCountLimit(false);
				
				
				int count = 0;
				
				count = getExceedsCount(countLimit,false);
				
				prop.put(propName, Integer.toString(count));
			}
			
			else if(propName.equalsIgnoreCase("no_of_weaks_fullSync_fails")){
				int count = 0;
				Long interval = 0l;
				
				DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncSettings",(Criteria)null);
				
				if(!dataObj.isEmpty()){
					
					Row r = dataObj.getFirstRow("ADSADSyncSettings");
					
					interval = (Long)r.get("FULL_REFRESH_INTERVAL");
					String unit = (String)r.get("FULL_REFRESH_UNIT_OF_TIME");
					
					if(interval ==0)
						interval = 7l;
					interval = ADSyncHandler.getTimeIntervalInMillis(interval,unit);
				}
				
				count = getFullSyncFailCount(interval);
				
				prop.put(propName, Integer.toString(count));
				
				
			}
			
			else if(propName.equalsIgnoreCase("ad_sync_time_exceeds_count")){
				int count = 0;
				
				Criteria c = new Criteria(Column.getColumn("ADSMConfigurationQueries","CONFIG_NAME"),"ad_sync_time_exceeds_count",0);
				
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMConfigurationQueries", c);
				
				if(!dataObj.isEmpty()){
					Row r = dataObj.getFirstRow("ADSMConfigurationQueries");
				    count = (Integer)r.get("CONFIG_VALUE");
				}
				
				prop.put(propName, Integer.toString(count));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Puts a product name into prop. A fixed name is used when the SystemParams flag row exists
	 * with value "true". Otherwise the name comes from the license details. There, the
	 * LicenseDetails entry is itself a JSON string and is parsed a second time. If either key is
	 * missing, prop is not changed.
	 */
	public static void getMETrackerResultsForLimitedFeature(String propName,Properties prop){
		try{
			
				Criteria log360Crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ADMP_LIMITED_FEATURE_UPDATE", 0);
				log360Crit = log360Crit.and(new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), "true", 0));
				DataObject dOLog360 = CommonUtil.getPersistence().get("SystemParams", log360Crit);
				
				if (!dOLog360.isEmpty()){
					prop.put(propName, "CalvoDex Log360");
				}
				
				else {
					JSONObject licenseDetails = LicenseManager.getLicenseDetails();
					JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
					if(componentDetails.has("LicenseDetails")){
						JSONObject licenseDetail = new JSONObject(componentDetails.getString("LicenseDetails"));
						if(licenseDetail.has("LicensedProductName")){
							String parentProduct = licenseDetail.getString("LicensedProductName");
							prop.put(propName, parentProduct);
							
						}
					}
				}
				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Delete the OrganizationalUnit object sync details if found.
	 */
	public static void updateOUObjectClass() {
		// The ADSMADObjectsCount row for report 701 acts as the trigger. Both deletes run only
		// when it exists, and because that row is deleted second, a later call does nothing.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), 701, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount", criteria);
			if(!dataObject.isEmpty()) {
				Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), "organizationalUnit" ,0);
				CommonUtil.getPersistence().delete(crit);
				CommonUtil.getPersistence().delete(criteria);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when no ADSMADObjectsCount row exists for report 6001 and false when one does.
	 * If the lookup throws, it also returns true.
	 */
	public static boolean updateGUIDandDNForLayout() {
		
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), 6001, 0);			
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount", criteria);
			if(dataObject.isEmpty()) {
				 return true;
			}			
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Insert the attributeSchema and subnets sync settings for the domain.
	 * @param domainName
	 * @param loginId
	 */
	 
	public static void addDomainSyncObjects(String domainName,Long loginId){
		// All rows are staged in one DataObject and saved by the single update at the end, so
		// nothing is written if building the rows fails.
		try {
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSADSyncObjects");
			row.set("OBJECT_TYPE", "attributeSchema");
			row.set("SEARCH_STRING", "(objectClass=attributeSchema)");
			row.set("IS_ENABLED", true);
			row.set("BASE_DN",domainDetails.get("SCHEMA_NAMING_CONTEXT"));
			dataObject.addRow(row);
			// Generated values are filled in now so that OBJECT_ID is known before the save. It is
			// reused as PRIORITY_ID and as the foreign key of the attribute and report-type rows.
			DataAccess.fillGeneratedValues(dataObject);
			Long objectId = (Long)row.get("OBJECT_ID");
			row.set("PRIORITY_ID", objectId);
			dataObject.updateRow(row);
			String[] attributeList={"objectGUID", "lDAPDisplayName", "attributeSyntax", "isSingleValued", "isDefunct", "domainname"};
			for (int i =0;i<attributeList.length;i++) {
				Row row1 = new Row("ADSADSyncObjAttributes");
				row1.set("OBJECT_ID", objectId);
				row1.set("ATTRIB_LDAP_NAME",attributeList[i]);
				dataObject.addRow(row1);
			}
			Row row2 = new Row("adsadsyncobjvsreporttypes");
			row2.set("OBJECT_ID", objectId);
			row2.set("REPORT_TYPE","ATTRIBUTE_SCHEMA_REPORTS");
			dataObject.addRow(row2);
			
			row = new Row("ADSADSyncObjects");
			row.set("OBJECT_TYPE", "securityACES_subnets");
			row.set("SEARCH_STRING", "(objectClass=subnet)");
			row.set("IS_ENABLED", true);
			// This base DN is rebuilt the same way in deleteDomainSyncObjects, and that method
			// deletes by exact BASE_DN match. The two strings must stay identical.
			row.set("BASE_DN","CN=Subnets,CN=Sites,"+(String)domainDetails.get("CONFIGURATION_NAMING_CONTEXT"));
			row.set("IS_PARALLEL_SYNC_ALLOWED", false);
			dataObject.addRow(row);
			// This runs a second time for the subnet row, which was added after the first fill and
			// has no OBJECT_ID until now.
			DataAccess.fillGeneratedValues(dataObject);
			objectId = (Long)row.get("OBJECT_ID");
			row.set("PRIORITY_ID", objectId);
			dataObject.updateRow(row);
			for (int i = 0; i < ADSyncConstants.SECURITY_ACES_SYNC_ATTR.length; i++) {
				Row row1 = new Row("ADSADSyncObjAttributes");
				row1.set("OBJECT_ID", objectId);
				row1.set("ATTRIB_LDAP_NAME",ADSyncConstants.SECURITY_ACES_SYNC_ATTR[i]);
				dataObject.addRow(row1);
			}
			row2 = new Row("adsadsyncobjvsreporttypes");
			row2.set("OBJECT_ID", objectId);
			row2.set("REPORT_TYPE","SECURITY_ACES_REPORTS");
			dataObject.addRow(row2);
			CommonUtil.getPersistence().update(dataObject);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Delete the attributeSchema and subnets sync settings of the domain
	 * and its security ACL index.
	 * 
	 * @param domainName
	 * @param loginId
	 */
	public static void deleteDomainSyncObjects(String domainName,Long loginId) {
		try {
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			// Sync objects are removed by base DN alone, so any object of another type with the
			// same base DN is removed too.
			Criteria crit = new Criteria(Column.getColumn("ADSADSyncObjects", "BASE_DN"),domainDetails.get("SCHEMA_NAMING_CONTEXT"),0);
			CommonUtil.getPersistence().delete(crit);
			String baseDN = "CN=Subnets,CN=Sites,"+(String)domainDetails.get("CONFIGURATION_NAMING_CONTEXT");
			crit = new Criteria(Column.getColumn("ADSADSyncObjects", "BASE_DN"),baseDN,0);
			CommonUtil.getPersistence().delete(crit);
			
			ESUtil.deleteIndex("securityacls", domainName);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets IS_DEFAULT to true in ADSMAttributeSchemaDetails for the attributes
	 * whose ATTRIB_ID falls in the default ranges.
	 */
	public static void updateIsDefaultAttributes() {
		try {
			String tableName = "ADSMAttributeDetails";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "ATTRIB_LDAP_NAME"));

			Criteria criteria1 = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), 1000, 5);
			criteria1 = criteria1.and(new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),1500,6));

			Criteria criteria2 = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), 2000, 5);
			criteria2 = criteria2.and(new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),2500,6));

			Criteria criteria3 = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), 3000, 5);
			criteria3 = criteria3.and(new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),3500,6));

			Criteria criteria4 = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), 10000, 5);
			criteria4 = criteria4.and(new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),10500,6));

			Criteria criteria5 = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), 8000, 5);
			criteria5 = criteria5.and(new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),8150,6));

			Criteria criteria6 = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), 5000, 5);
			criteria6 = criteria6.and(new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),5500,6));

			// Each criteria pair bounds one ATTRIB_ID range with and. The six ranges are joined
			// with or, so matching any one range is enough.
			Criteria criteria = criteria1.or(criteria2).or(criteria3).or(criteria4).or(criteria5).or(criteria6);

			selectQuery.setCriteria(criteria);
			// The attribute-name query becomes a subquery. Schema rows whose ATTRIBUTE_NAME is in
			// its results are updated in a single UPDATE statement, with no rows loaded into
			// memory.
			DerivedColumn column = new DerivedColumn(tableName, selectQuery);

			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeSchemaDetails", "ATTRIBUTE_NAME"), column, 8);

			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSMAttributeSchemaDetails");
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("IS_DEFAULT", "TRUE");
			CommonUtil.getPersistence().update(updateQuery);
		}catch(Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the multi-DC sync details first and then the general sync details for the same base
	 * DN and DC list. A failure in the first call skips the second.
	 */
	public static void deleteSyncResultDetails(String baseDN, ArrayList dcList) {
		try {
			ADMultiDCSyncHandler.deleteMultiDCSyncDetails(baseDN,dcList);
			com.calvodex.ads.fw.adsync.ADSyncUtil.deleteSyncDetails(baseDN,dcList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the per-registration temp file path under server.home/temp/reports/updateManager and
	 * creates the directory if it is missing. It returns null only when an exception occurs.
	 */
	public static String getManagerTempFileName(Long queueRegId) {
		try {
			String baseDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "reports" + File.separator + "updateManager";
			File dir = new File(baseDir);
			if(!dir.exists()) {
				dir.mkdirs();
			}

			return dir.getCanonicalPath() + File.separator + "updateManagerFile_" + queueRegId + ".txt";
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Produces a name that differs for each queue registration ID, e.g. 42 gives
	 * ADSMUpdateManagerTempTable_42.
	 */
	public static String getManagerTempTableName(Long queueRegId) {
			return "ADSMUpdateManagerTempTable_" + queueRegId;
	}
	
	/**
	 * The OBJECT_ID of the default sync object settings for the type is used as its sync ID. It
	 * returns null when the lookup throws.
	 */
	public static Long getSyncIdFromObjectType(String objectType){
		Long syncId = null;
		try{
			Properties objectSettings = com.calvodex.ads.fw.adsync.ADSyncUtil.getDefaultObjectSettings(objectType);
			syncId = (Long) objectSettings.get("OBJECT_ID");			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return syncId;
	}
	
	/**
	 * True only when the number of matching result rows equals the length of objectTypes. For
	 * example, two types and two rows gives true. The type is not checked per row, so two rows for
	 * one type and none for the other also gives true. The domain name is compared against
	 * BASE_DN.
	 */
	public static boolean isGivenObjectSyncCompleted(String domainName,String []objectTypes){
		boolean isSyncCompleted = false;
		try{
			int count = 0;
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), domainName,0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objectTypes, 8));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSADSyncResults", criteria);
			Iterator iterator = dataObject.getRows("ADSADSyncResults");
			while(iterator.hasNext()){
				iterator.next();
				count++;
			}
			isSyncCompleted = (count == objectTypes.length);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isSyncCompleted;
	}
	
	/**
	 * Shortest form: runs a non-full, non-domain-based sync for one domain and blocks until it
	 * finishes.
	 */
	public static ADSyncStatusObject runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attrList) {
		
		return runSyncAndWaitForCompletion(domainName, reportType, attrList, Boolean.TRUE);
		
	}
	
	public static ADSyncStatusObject runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attrList,Boolean isWaitForCompletion) {
		
		// Defaults isFullSync and domainBasedObjectSync to false.
		return runSyncAndWaitForCompletion(domainName, reportType, attrList, Boolean.FALSE,isWaitForCompletion,Boolean.FALSE);
	}
	
	public static ADSyncStatusObject runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attrList,Boolean isWaitForCompletion,boolean domainBasedObjectSync) {
		
		return runSyncAndWaitForCompletion(domainName, reportType, attrList, Boolean.FALSE,isWaitForCompletion,domainBasedObjectSync);
	}
	
	/**
	 * Wraps the single domain in a list so that all overloads end in the multi-domain version.
	 */
	public static ADSyncStatusObject runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attrList, Boolean isFullSync, Boolean isWaitForCompletion,boolean domainBasedObjectSync) {
		ArrayList domains = new ArrayList();
		domains.add(domainName);
		return runSyncAndWaitForCompletion(domains, reportType, attrList, isFullSync,isWaitForCompletion,domainBasedObjectSync);
	}
	
	public static ADSyncStatusObject runSyncAndWaitForCompletion(ArrayList domains, String reportType, ArrayList attrList, Boolean isFullSync, Boolean isWaitForCompletion,boolean domainBasedObjectSync) {
		// A null registration ID makes the final overload generate a random one.
		return runSyncAndWaitForCompletion(domains, reportType, attrList, isFullSync, isWaitForCompletion,domainBasedObjectSync,(Long)null);
	}

	/**
	 * Resolves each domain's configured details with the admin login and starts the sync through
	 * the load balancer under regId. When asked to, it then polls every 100 ms until
	 * isViewSyncCompleted is set. There is no timeout. A null status object skips the wait, and an
	 * exception returns whatever status object exists at that point.
	 */
	public static ADSyncStatusObject runSyncAndWaitForCompletion(ArrayList domains, String reportType, ArrayList attrList, Boolean isFullSync, Boolean isWaitForCompletion,boolean domainBasedObjectSync, Long regId) {
		
		ADSyncStatusObject adSyncStatusObject = null;
		try {
			ArrayList reportTypes = new ArrayList();
			reportTypes.add(reportType);
			ArrayList domainList = new ArrayList();
			for (int i = 0; i < domains.size(); i++) {
				Properties domainDetails = HDTDomainHandler.getConfiguredValues((String)domains.get(i), CommonUtil.ADMIN_LOGIN_ID);
				domainList.add(domainDetails);	
			}
			if(regId == null) {
				// A random long is generated only when the caller gave no regId. Callers that need
				// to match results later should pass their own.
				SecureRandom generateRdm = new SecureRandom();
				regId = generateRdm.nextLong();
			}
			adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attrList, null, domainList, reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), Integer.valueOf(2), regId, isFullSync,domainBasedObjectSync);
			if(isWaitForCompletion) {
				while(adSyncStatusObject != null && !adSyncStatusObject.isViewSyncCompleted) {
					try {
						Thread.sleep(100);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return adSyncStatusObject;
	}
	
	/**
	 * Same polling loop as in runSyncAndWaitForCompletion, for a sync that was started without
	 * waiting. A null argument returns at once.
	 */
	public static void waitForSyncCompletion(ADSyncStatusObject adSyncStatusObject) {
		
		while(adSyncStatusObject != null && !adSyncStatusObject.isViewSyncCompleted) {
			try {
				Thread.sleep(100);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	public static void runMultiDCSyncAndWaitForCompletion(ArrayList<String> reportDomains, String baseTableName) {
		runMultiDCSyncAndWaitForCompletion(reportDomains, baseTableName, Boolean.TRUE);
	}
	
	public static void runMultiDCSyncAndWaitForCompletion(ArrayList<String> reportDomains, String baseTableName, Boolean isWaitForCompletion) {

		// Uses the admin login and defaults isFullSync and domainBasedObjectSync to false.
		runMultiDCSyncAndWaitForCompletion(reportDomains, baseTableName, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, isWaitForCompletion, Boolean.FALSE);
	}

	/**
	 * The order of steps matters. A result ID is registered first so the multi-DC processor can
	 * route responses, and the result processor is attached before the sync starts. After the
	 * optional wait, native data is posted and the registration removed. Only then are the DC
	 * results merged and the multi-DC status updated. With an empty domain list no sync starts,
	 * but the registration is still posted and removed.
	 */
	public static void runMultiDCSyncAndWaitForCompletion(ArrayList<String> reportDomains, String baseTableName, Long loginId, Boolean isFullSync, Boolean isWaitForCompletion, Boolean domainBasedObjectSync) {

		try {
		
			Random generateRdm = new Random();
			Long multiSyncRegId = generateRdm.nextLong();

			ADSyncMultiDCResultProcessor resultObject = null;
			ArrayList<Properties> domainListProp = new ArrayList<Properties>();

			ArrayList<String> multiDCAttrList = MultiDCUtil.getMultiDCAttributes(baseTableName);

			// Get the ClassId based on the Report/BaseTable Name
			Integer objId = ADSyncConstants.USER_CLASS_ID;
			// Only the computer details table selects the computer class; every other base table
			// is treated as the user class.
			if(baseTableName.equals("ADSMComputerGeneralDetails")) {
				objId = ADSyncConstants.COMPUTER_CLASS_ID;
			}

			//Get the ReportType based on the Table name
			ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);

			// Register for MultiDC Sync
			Long multiDCResultId = ResultDataHandler.getInstance().getMultiDCSyncProcessor().registerForUpdate(""); // This is to process the Multi DC Result in the MultiDCSyncProcessor

			Hashtable otherPropertiesHash = new Hashtable();
			otherPropertiesHash.put("RESULT_REGISTER_ID", multiDCResultId); // This is for MultiDCSyncProcessor to process the responses


			for (String domainName : reportDomains){
				Properties domainProp = ADHandler.getDomainDetails(domainName, loginId);
				domainListProp.add(domainProp);
			}

			// construct and add the Result Processor
			ArrayList objIds = new ArrayList();
			objIds.add(objId);

			//BaseTableName is also required here to update the MultiDCResultData
			resultObject = new ADSyncMultiDCResultProcessor(domainListProp, multiDCAttrList, objIds, multiDCResultId, reportTypes, baseTableName);
			ResultDataHandler.getInstance().getMultiDCSyncProcessor().addResultProcessor(multiDCResultId, resultObject);


			ADSyncStatusObject multiSyncObject = null;

			// The null check is redundant because the list is created above; only emptiness
			// decides whether a sync starts.
			if(domainListProp != null && ! domainListProp.isEmpty()) {
				multiSyncObject = ADSyncLoadBalancer.getInstance().synchronizeData(multiDCAttrList, null, domainListProp, reportTypes, loginId, Boolean.TRUE, otherPropertiesHash, Integer.valueOf(3), multiSyncRegId, isFullSync,domainBasedObjectSync);	
			}

			if(isWaitForCompletion) {
				// Block until the Multi DC Sync completes
				waitForCompletion(multiSyncObject,multiSyncRegId);
			}

			ResultDataHandler.getInstance().getMultiDCSyncProcessor().postNativeData(multiDCResultId);
			ResultDataHandler.getInstance().getMultiDCSyncProcessor().deRegister(multiDCResultId);
			
			if(multiSyncObject != null) {
				resultObject.processDCData(multiSyncObject,multiSyncRegId);
				ADSyncLoadBalancer.getInstance().updateMultiDCStatus(multiSyncObject); // update the status after Multi DC sync
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Polls every 100 ms, with no timeout. Every 301 polls, about 30 seconds, it logs progress at
	 * FINE and resets the interval counter, so the first message reads 30.1 seconds. The
	 * completion time is totalcount × 0.1 seconds, which counts sleep time only. The completion
	 * line is also logged when the status object is null.
	 */
	public static void waitForCompletion(ADSyncStatusObject adSyncStatusObject,Long multiSyncRegId) {
		Integer totalcount = 0;
		Integer count = 0;
		while(adSyncStatusObject != null && !adSyncStatusObject.isViewSyncCompleted) {
			try {
				totalcount++;
				count++;
				Thread.sleep(100);
				if(count > 300)
				{
					logger.log(Level.FINE,"Multi DC Sync with RegID : " + multiSyncRegId + "  is still in progress and has been running for " + ((double)(count))*.1 +" seconds");
					count =0;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}

		}
		logger.log(Level.INFO,"Multi DC Sync with RegID : " + multiSyncRegId + "  has completed successfully in "+ ((double)(totalcount))*.1 +" seconds");
		
		
	}
	
}
