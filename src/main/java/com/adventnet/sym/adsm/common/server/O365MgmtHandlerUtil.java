/*
 * Reads and maintains the database records that tie cloud tenant accounts to AD domains, and
 * returns user, group, license and country data built from them. Nearly every method follows one
 * pattern: build a SelectQuery or Criteria over named tables, fetch a DataObject through
 * CommonUtil.getPersistence(), and turn its rows into Properties, Hashtables, lists or JSON.
 * Methods that change links, credentials or attribute mappings finish by reinitializing
 * O365InfoCache and DomainInfoCache, while getO365DetailsforCacheWithTenantId and
 * getSourceAnchorDetailsForCache build cache-shaped structures. Account ids come in two forms,
 * O365_ACCOUNT_ID and WAAD_DOMAIN_ID, converted through the inherited getWaadAccountIDFromOMPValue
 * and getOMPAccountIDFromWaadValue. Most methods catch every exception, print it, and return an
 * empty result, false or a message key, so callers learn of failure only through those values.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extending O365MgmtHandler lets the static code below use OFFICE_365_APPID,
 * ACTIVE_DIRECTORY_APPID, GOOGLE_APPS_APPID and the inherited helpers unqualified. The class keeps
 * no per-instance state: every member declared here is static, and the only field is the logger.
 */
public class O365MgmtHandlerUtil extends O365MgmtHandler{
	/**
	 * Shared named logger for the whole class. It records progress messages such as domain lists
	 * and tenant updates, while failures in the methods below go to printStackTrace instead.
	 */
	private static Logger logg = Logger.getLogger("ADMangLogger");

	/**
	 * Returns the AD domain names linked to one tenant for one IAM app. Both the tenant column and
	 * the IAMAPP_ID on the link rows must match. The list keeps the order in which the persistence
	 * layer returns rows. Duplicates are kept. If the query throws, the list built so far is
	 * returned, which is usually empty.
	 */
	public static ArrayList<String> getLinkedDomainNames(String waadTenantId, int iamAppId) {
		ArrayList<String> linkedDomainNames = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			Join join = new Join("ADSMWAADDomainConfiguration", "ADSMWAADADDomainLinkDetails", new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria (Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), waadTenantId, 0);
			// When iamAppId is 2 the tenant is matched on WAAD_TENANT_ID, and for every other
			// value on O365_TENANT. getDelegatedLinkedDomainNames reads the matching column before
			// calling here, so the two methods must change together.
			if(iamAppId == 2) {
				crit = new Criteria (Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), waadTenantId, 0);
			}
			crit = crit.and(new Criteria (Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), iamAppId, 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				// Only the link-detail rows are read. The configuration rows come back through the
				// join but serve only to filter by tenant.
				Iterator iterator = dataObj.getRows("ADSMWAADADDomainLinkDetails");
				while(iterator.hasNext()) {
					Row r = (Row)iterator.next();
					linkedDomainNames.add((String) r.get("AD_DOMAIN_NAME"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return linkedDomainNames;
	}

	/**
	 * Finds the verified cloud domains of the O365 account that one AD domain is linked to. The
	 * result holds waadDomains, a list of every verified domain name in UNIQUE_ID order. When a
	 * default domain is among them, it also holds waadDefaultDomain, waadDomainId and
	 * waadTenantId. An unlinked AD domain gives an empty Properties with no waadDomains key at
	 * all.
	 */
	public static Properties getWAADDomainDetails(String domainName) {
		Properties prop = new Properties();
		ArrayList o365DomainList = new ArrayList();
		try {
			SelectQuery query =  new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			query.addJoin(new Join("ADSMWAADDomainConfiguration", "ADSMWAADADDomainLinkDetails", new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 1));
			query.addJoin(new Join("ADSMWAADADDomainLinkDetails", "ADSMWAADDomainDetails", new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 1));

			// All three conditions must hold together: the AD domain is linked, the configuration
			// belongs to OFFICE_365_APPID, and the cloud domain is marked verified.
			Criteria criteria = new Criteria( Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), OFFICE_365_APPID, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADDomainDetails", "IS_VERIFIED"),true, 0));

			query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "IS_DEFAULT"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"));
			// Sorting on UNIQUE_ID keeps the order of waadDomains the same from one call to the
			// next.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"), true));

			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);

			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMWAADDomainDetails");
				while(it.hasNext()) {
					Row row = (Row)it.next();
					Long waadDomainId = (Long) row.get("WAAD_DOMAIN_ID");
					Boolean isDefault = (Boolean)row.get("IS_DEFAULT");
					// IS_DEFAULT is unboxed here, so a null in that column throws into the catch
					// block, and whatever prop already holds is returned.
					if(isDefault) {
						prop.put("waadDefaultDomain", (String)row.get("WAAD_DOMAIN_NAME"));
						prop.put("waadDomainId", waadDomainId);
						// The tenant id comes from the configuration row that shares this
						// WAAD_DOMAIN_ID. It is located inside the DataObject already fetched, so
						// no second query is made. The stored value is O365_TENANT, not
						// WAAD_TENANT_ID.
						Criteria tenantCri = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0);
						Row tenantRow = dataObj.getRow("ADSMWAADDomainConfiguration", tenantCri);
						if(tenantRow != null) {
							prop.put("waadTenantId", (String) tenantRow.get("O365_TENANT"));	
						}

					}
					o365DomainList.add((String)row.get("WAAD_DOMAIN_NAME"));
				}
				// waadDomains is set only when rows matched, so callers must allow for the key
				// being absent.
				prop.put("waadDomains", o365DomainList);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Checks whether any of the comma-separated AD domain names is already linked to an
	 * OFFICE_365_APPID account. The result is "" when none is linked or the input is blank, the
	 * already-linked message key when at least one link exists, and the internal-error key when
	 * the query throws. A null domainList also ends in the internal-error key, because split
	 * throws before the test.
	 */
	public static String checkDomainStatus(String domainList) {
		String message = "";
		try {
			DataObject dataObj = null;
			Criteria crit = null;
			logg.log(Level.INFO,"domainList :"+domainList);		
			String domains[]=domainList.split(",");		
			// For "" the split yields one empty element, so the trim test is what skips the query.
			// The length test catches comma-only input such as ",,", which splits to an empty
			// array. Names are not trimmed, so "a.com, b.com" queries " b.com" with its leading
			// space.
			if(domainList.trim().length()>0 && domains.length>0)
			{
				SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMWAADADDomainLinkDetails"));		
				crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","AD_DOMAIN_NAME"), domains,8);
				crit = crit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","IAMAPP_ID"),OFFICE_365_APPID,0));
				query.setCriteria(crit);
				query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails","UNIQUE_ID"));
				dataObj = CommonUtil.getPersistence().get(query);
				if(!dataObj.isEmpty())
				{
					message = "admp.mgmt.fc_layout.error_the_already_domain_linked_to_other_account";
					return	message ;
				}
			}
		} catch(Exception ex) {
			message = "admp.mgmt.waad.csharp.some_internal_error_try_again_contact_support";
			ex.printStackTrace();
			return message;
		}
		return message ;

	}

	/**
	 * Stores a service account and password for the O365 account whose O365_ACCOUNT equals tenant.
	 * The account id is converted to its WAAD domain id, the delegation tables are rewritten, and
	 * then the existing configuration row is updated or a new one is created through
	 * addTenantDetailsInDB. The result is "" after an update, addTenantDetailsInDB's message after
	 * an insert, or the internal-error key when anything throws.
	 */
	public static String updateServiceAccount(String tenant, String serviceAccount, String serviceAccountPwd, String azureEnv, Long loginId) {
		String message = "";
		try {
			Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, 0);
			DataObject o365DataObj = CommonUtil.getPersistence().get("O365AccountConfiguration", c);
			Row r = o365DataObj.getRow("O365AccountConfiguration");
			// O365_ACCOUNT_ID and WAAD_DOMAIN_ID are separate id spaces.
			// getWaadAccountIDFromOMPValue maps the first to the second, which is the key of both
			// the domain configuration and the delegation tables used below.
			Long O365AccID = O365MgmtHandler.getWaadAccountIDFromOMPValue((Long)r.get("O365_ACCOUNT_ID"));
			Criteria domainCrit = null;	
			// The delegation rows receive the service account as their WAAD_TENANT_ID, the same
			// value written into the configuration row below. updateDelegatedTenantIds catches its
			// own errors, so a failure there does not stop the credential update.
			updateDelegatedTenantIds(serviceAccount, O365AccID);
			domainCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), O365AccID, 0, false);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", domainCrit);
			if(!dObj.isEmpty()) {
				// Only the first configuration row found is changed. updateRow marks it as
				// modified in the DataObject, and the persistence update then writes it back.
				Row firstRow = dObj.getFirstRow("ADSMWAADDomainConfiguration");
				logg.log(Level.INFO,"Updating M365 service account of Tenant : "+tenant+" waadDomainId: "+O365AccID);
				firstRow.set("WAAD_TENANT_ID", serviceAccount);
				firstRow.set("WAAD_TENANT_PASSWD", serviceAccountPwd);
				dObj.updateRow(firstRow);
				CommonUtil.getPersistence().update(dObj);
			}else {
				logg.log(Level.INFO,"Adding M365 service account to Tenant : "+tenant+" waadDomainId: "+O365AccID);
				// addTenantDetailsInDB receives the credentials nested under TENANT_INFO, beside
				// LOGIN_ID, ENVIRONMENT and the unconverted O365_ACCOUNT_ID read from the account
				// row.
				JSONObject credDetailsJson = new JSONObject();
				JSONObject tenantJson = new JSONObject();
				tenantJson.put("SERVICE_ACCOUNT", serviceAccount);
				tenantJson.put("SERVICE_ACCOUNT_PWD", serviceAccountPwd);
				tenantJson.put("TENANT", tenant);
				credDetailsJson.put("LOGIN_ID", loginId);
				credDetailsJson.put("ENVIRONMENT", azureEnv);
				credDetailsJson.put("O365_ACCOUNT_ID", (Long)r.get("O365_ACCOUNT_ID"));
				credDetailsJson.put("TENANT_INFO", tenantJson);
				message = O365MgmtHandler.addTenantDetailsInDB(credDetailsJson);
			}
			// The license, domain and configured-account caches are reinitialized after either
			// branch, so later reads see the changed credentials without waiting for a reload.
			O365InfoCache.getInstance().reInitializeLicenseDataCache();
			DomainInfoCache.getInstance().reInitializeO356Cache();
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
		}catch(Exception ex) {
			message = "admp.mgmt.waad.csharp.some_internal_error_try_again_contact_support";
			ex.printStackTrace();
		}
		return message ;
	}
	/**
	 * Makes sure a domain configuration row exists for an O365 account before domains are linked
	 * to it. If a row is already present, nothing is written and "" is returned. Otherwise the
	 * account's tenant name, AZURE_ENVIRONMENT and id are read from O365AccountConfiguration and
	 * passed to addTenantDetailsInDB without any service-account credentials, and its message is
	 * returned.
	 */
	public static String checkAndAddO365DomainConfigurationInDB(Long o365AccountId, Long loginId) {
		String message = "";
		try {
			Criteria domainCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0, false);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", domainCrit);
			if(dObj.isEmpty()) {
				Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
				DataObject o365DataObj = CommonUtil.getPersistence().get("O365AccountConfiguration", c);
				// The tenant name and environment come from the stored account row, so the caller
				// only has to supply the id and the login.
				Row row = o365DataObj.getRow("O365AccountConfiguration");
				String tenantId = row.getString("O365_ACCOUNT"); 
				String azureEnv = row.getString("AZURE_ENVIRONMENT");
				Long o365AccId = row.getLong("O365_ACCOUNT_ID");
				logg.log(Level.INFO, "Adding M365 service account to Tenant : "+tenantId+" o365AccountId: "+o365AccountId);
				JSONObject credDetailsJson = new JSONObject();
				JSONObject tenantJson = new JSONObject();
				tenantJson.put("TENANT", tenantId);
				credDetailsJson.put("LOGIN_ID", loginId);
				credDetailsJson.put("ENVIRONMENT", azureEnv);
				credDetailsJson.put("O365_ACCOUNT_ID", o365AccId);
				credDetailsJson.put("TENANT_INFO", tenantJson);
				message = O365MgmtHandler.addTenantDetailsInDB(credDetailsJson);
			}
		} catch(Exception e) {
			message = "admp.mgmt.waad.csharp.some_internal_error_try_again_contact_support";
			e.printStackTrace();
		}
		return message ;
	}

	/**
	 * Replaces the AD domains linked to an O365 account with the names in ADDomainSelStr. The
	 * steps run in order: make sure the configuration row exists, convert to the WAAD domain id,
	 * refuse names already linked elsewhere, build the new rows, delete every old link for the id,
	 * clean templates of dropped domains, insert the new rows and refresh the caches. The result
	 * is "" on success or a message key.
	 */
	public static String updateO365ADLinkDetails(Long o365AccountId, String prevADDomainStr, String ADDomainSelStr, Long loginID) {
		String message = "";
		try
		{
			// A non-empty message means the configuration row could not be made. Returning here
			// leaves the existing links untouched.
			message = checkAndAddO365DomainConfigurationInDB(o365AccountId, loginID);
			if(!message.isEmpty()) {
				return message;
			}
			// From this line on o365AccountId holds the WAAD domain id, which is the key of
			// ADSMWAADADDomainLinkDetails. The parameter itself is reassigned.
			o365AccountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(o365AccountId);
			DataObject dataObject = null;
			logg.log(Level.INFO, "updateO365LinkDetailsInDB ADDomainSelStr :"+ADDomainSelStr);		
			String domains[] = ADDomainSelStr.split(",");
			if(ADDomainSelStr.trim().length()>0 && domains.length>0)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADADDomainLinkDetails"));		
				// Conflict check against the existing link rows for the selected names, for this
				// account's WAAD domain id and for OFFICE_365_APPID. Any hit returns the
				// already-linked key before anything is deleted, so a refused selection changes
				// nothing.
				Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","AD_DOMAIN_NAME"), domains,8);
				crit = crit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","WAAD_DOMAIN_ID"),o365AccountId,1));
				crit = crit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","IAMAPP_ID"),OFFICE_365_APPID,0));
				query.setCriteria(crit);
				query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails","UNIQUE_ID"));
				DataObject testDomainDet = CommonUtil.getPersistence().get(query);
				if(!testDomainDet.isEmpty())
				{
					return	"admp.mgmt.fc_layout.error_the_already_domain_linked_to_other_account";
				}
			}
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
			// The new link rows are collected in a fresh DataObject and added only after the old
			// rows are deleted. That way the delete on WAAD_DOMAIN_ID cannot remove them.
			dataObject = CommonUtil.getPersistence().constructDataObject();
			// Every split element becomes one row, stored untrimmed. A blank ADDomainSelStr still
			// yields one empty name here, because the conflict check above was skipped for it.
			for (int ind1 = 0; ind1 < domains.length; ind1++) 
			{
				String domainName = domains[ind1];
				Row r = new Row("ADSMWAADADDomainLinkDetails");
				r.set("WAAD_DOMAIN_ID",o365AccountId);
				r.set("AD_DOMAIN_NAME", domainName);
				r.set("IAMAPP_ID",OFFICE_365_APPID);
				dataObject.addRow(r);
			}		
			// The delete matches every link row with this WAAD domain id, whatever its IAMAPP_ID.
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","WAAD_DOMAIN_ID"), o365AccountId, 0);
			CommonUtil.getPersistence().delete(crit);

			if (prevADDomainStr != null && !prevADDomainStr.equals("")) {
				// Whitespace is removed from the previous list only, and the current list is split
				// as given. For example, previous "a.com, b.com" with current "a.com" leaves
				// [b.com] after removeAll, so b.com is cleaned from the templates.
				ArrayList previousDomains = new ArrayList(Arrays.asList(prevADDomainStr.replaceAll("\\s+", "").split(",")));
				ArrayList currentDomains = new ArrayList(Arrays.asList(ADDomainSelStr.split(",")));
				previousDomains.removeAll(currentDomains);
				if (previousDomains != null && previousDomains.size() > 0) {
					// Template data is removed only for domains that were linked before and are
					// missing from the new selection. The layout cache is then cleared so that
					// templates read from it reflect the removal.
					FcLayoutUtil.removeOffice365DataFromTemplateForDomains(previousDomains);
					LayoutCache.getInstance().clear();
				}
			}
			// The insert runs last, after the delete and the template cleanup. If any step between
			// them throws, the old links are already deleted when the internal-error key is
			// returned.
			CommonUtil.getPersistence().add(dataObject);
			O365InfoCache.getInstance().reInitializeLicenseDataCache();
			DomainInfoCache.getInstance().reInitializeO356Cache();
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
		}
		catch(Exception ex)
		{
			message = "admp.mgmt.waad.csharp.some_internal_error_try_again_contact_support";
			ex.printStackTrace();

		}
		return message ;
	}

	/**
	 * Changes which AD attribute is mapped for user objects of a WAAD account. The WAADADMapping
	 * row for class "user" gets the new ATTRIB_ID, and IS_CUSTOM_ATTRIB is set to false. The
	 * source-anchor, domain and configured-account caches are then reinitialized. The result is ""
	 * or the internal-error key.
	 */
	public static String updateO365ADLinkAttibute(Long O365AccID, Integer attribID, Long loginID)
	{
		String message = "";
		try
		{
			DataObject dataObject = null;
			logg.log(Level.INFO,"updateO365ADLinkAttibute attribID :"+attribID);
			Criteria srCrit = new Criteria(Column.getColumn("WAADADMapping","WAAD_DOMAIN_ID"),O365AccID,0);
			srCrit = srCrit.and(new Criteria(Column.getColumn("WAADADMapping","AD_OBJECT_CLASS_NAME"), "user", 0));
			dataObject = CommonUtil.getPersistence().get("WAADADMapping", srCrit);
			Row modifyRow = dataObject.getRow("WAADADMapping");		
			modifyRow.set("ATTRIB_ID",attribID);
			modifyRow.set("IS_CUSTOM_ATTRIB", false);
			dataObject.updateRow(modifyRow);
			CommonUtil.getPersistence().update(dataObject);
			// getSourceAnchorDetailsForCache and isSourceAnchorCustomAttribute read this same
			// WAADADMapping row, so the source-anchor cache is refreshed straight after the write.
			O365InfoCache.getInstance().reInitializeSourceAnchorDetails();
			DomainInfoCache.getInstance().reInitializeO356Cache();
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
		}
		catch(Exception ex)
		{
			message = "admp.mgmt.waad.csharp.some_internal_error_try_again_contact_support";
			ex.printStackTrace();		 
		}
		return message ;
	}

	/**
	 * Removes the scheduled reports tied to one O365 account. Every ADSMAdvancedScheduler schedule
	 * joined to the account through CVCO365AccountSelectData is removed from the task-engine
	 * Scheduler. Then the CVConfigurationData rows for the account are deleted using the same
	 * criterion. The result is true only if both steps finish without an exception.
	 */
	public static boolean removeO365ScheduledReports(Long o365CredId) {
		boolean isDeleted = false;
		try {
			String advancedReportTable = "ADSMAdvancedScheduler";
			String cvcO365AccountData = "CVCO365AccountSelectData";
			String cvcDataIdCol = "CVC_DATA_ID";
			Criteria crit = new Criteria(Column.getColumn(cvcO365AccountData, "O365_ACCOUNT_ID"), o365CredId, 0);
			SelectQuery query=new SelectQueryImpl(Table.getTable(advancedReportTable));
			query.addJoin(new Join(advancedReportTable, cvcO365AccountData, new String[]{cvcDataIdCol}, new String[]{cvcDataIdCol}, 2));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(advancedReportTable, "ADMP_SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn(advancedReportTable, "SCHEDULE_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(dataObj != null && !dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows(advancedReportTable);
				while(itr.hasNext()) {
					Row schRow = (Row) itr.next();
					Long scheduleId = (Long) schRow.get("SCHEDULE_ID");
					// The Scheduler bean is looked up once per row. An exception on any schedule
					// leaves the loop, skips the delete below and makes the method return false.
					Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
					scheduler.removeSchedule(scheduleId);
				}
			}
			DeleteQuery delQuery = new DeleteQueryImpl("CVConfigurationData");
			// The delete reuses crit, whose column lives on CVCO365AccountSelectData. The join on
			// CVC_DATA_ID is what lets that condition reach the CVConfigurationData rows.
			delQuery.addJoin(new Join("CVConfigurationData", cvcO365AccountData, new String[]{cvcDataIdCol}, new String[]{cvcDataIdCol}, 2));
			delQuery.setCriteria(crit);
			CommonUtil.getPersistence().delete(delQuery);
			isDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleted;
	}


	/**
	 * Cleans up non-policy automations for the given AD domains in two passes. The first removes
	 * from the Scheduler every automation schedule whose request actions include the listed id.
	 * The second finds the Task_Input rows of automations mapped to reports in the listed
	 * sub-categories, passes each to enableDisableScheduler, and then deletes those schedules'
	 * report mappings. The result is true only if everything completes.
	 */
	public static boolean removeNonPolicyO365Automation(Long o365CredId, String linkedDomains) {
		boolean isDeleted = false;
		try {
			String[] o365ActionIds = {"19"};
			// Whitespace is stripped before splitting, so "a.com, b.com" becomes [a.com, b.com]
			// and matches the stored DOMAIN_NAME values without spaces.
			ArrayList adDomainList = new ArrayList(Arrays.asList(linkedDomains.replaceAll("\\s+", "").split(",")));
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
			sq.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[]{"AUTOMATION_ID"},new String[]{"AUTOMATION_ID"}, 2) );
			Criteria crit = new Criteria (Column.getColumn("ADSMAutomation", "IS_POLICYBASED_AUTOMATION"),false,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAutomation", "DOMAIN_NAME"), adDomainList.toArray(), 8));
			crit = crit.and(new Criteria(Column.getColumn("ADSMAutomationRequestActions", "REQUEST_ACTION"),o365ActionIds , 8));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(dataObj != null && !dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("ADSMAutomation");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					Long scheduleId = (Long) row.get("SCHEDULE_ID");
					Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
					scheduler.removeSchedule(scheduleId);
				}
			}
			String[] subCatIds = { "754","755","756","757"};
			sq = new SelectQueryImpl(Table.getTable("Task_Input"));
			// The criteria are rebuilt from scratch for the second pass. The joins chain
			// Task_Input to ADSMAutomation, ADSMScheduleReportsMapping, ADSMReports and
			// ADSMSubCategory, each on its shared id column.
			crit = new Criteria (Column.getColumn("ADSMAutomation", "IS_POLICYBASED_AUTOMATION"),false,0);
			sq.addJoin(new Join("Task_Input", "ADSMAutomation", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"}, 2) );
			sq.addJoin(new Join("ADSMAutomation", "ADSMScheduleReportsMapping", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"}, 2) );
			sq.addJoin(new Join("ADSMScheduleReportsMapping", "ADSMReports", new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 2) );
			sq.addJoin(new Join("ADSMReports", "ADSMSubCategory", new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"}, 2) );
			crit = crit.and(new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"),subCatIds, 8));
			crit = crit.and(new Criteria(Column.getColumn("ADSMAutomation", "DOMAIN_NAME"), adDomainList.toArray(), 8));

			sq.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "TASK_ID"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
			sq.setCriteria(crit);
			dataObj = CommonUtil.getPersistence().get(sq);
			ArrayList scheduleIdList = new ArrayList();
			if(dataObj != null && !dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("Task_Input");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					Long scheduleId = (Long) row.get("SCHEDULE_ID");
					Long taskId = (Long) row.get("TASK_ID");
					scheduleIdList.add(scheduleId);
					// Each schedule found is kept for the delete below and handed to
					// enableDisableScheduler with its TASK_ID and the mode value 4.
					SchedulerHandler.enableDisableScheduler(scheduleId, taskId, 4);
				}
			}

			// The mappings are deleted by SCHEDULE_ID alone. Every report mapping of a matched
			// schedule goes, not only those whose sub-category matched.
			crit = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleIdList.toArray(), 8);
			CommonUtil.getPersistence().delete(crit);
			isDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleted;
	}

	/**
	 * Deletes open, non-policy workflow requests for the given AD domains. A union of two queries
	 * collects REQUEST_IDs: requests with a monitor task of the listed action, and
	 * userCreationQuery rows tied to bulk-import entries that selected IAM app 1 or 2. Both
	 * branches need STATUS 1, the non-policy flag and a domain match. The ids go to
	 * WorkFlowUtil.deleteRequests, and the DataSet and connection are closed in finally on every
	 * path.
	 */
	public static boolean removeOpenO365WFRequests(Long o365CredId, String linkedDomains) {
		boolean isDeleted = false;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			ArrayList adDomainList = new ArrayList(Arrays.asList(linkedDomains.replaceAll("\\s+", "").split(",")));
			String[] reqActionArr = {"19"};
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			query.addJoin(new Join("ADSMRequests","ManualRaisedToRequestMap",new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},1));
			query.addJoin(new Join("ADSMRequests","AutoRaisedToRequestMap",new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},1));
			query.addJoin(new Join("ManualRaisedToRequestMap","ADSMManualRequests",new String[]{"MANUAL_REQ_ID"},new String[]{"MANUAL_REQ_ID"},1));
			query.addJoin(new Join("AutoRaisedToRequestMap","ADSMAutoRequests",new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},1));
			query.addJoin(new Join("ADSMRequests","ADSMRequestsToReqMonitorMap",new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},2));
			// The request, monitor, task-set and task tables are chained so that REQUEST_ACTION on
			// ADSMReqMonitorTask can filter requests.
			query.addJoin(new Join("ADSMRequestsToReqMonitorMap","ADSMReqMonitorTaskSet",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},2));	
			query.addJoin(new Join("ADSMReqMonitorTaskSet","ADSMReqMonitorTask",new String[]{"REQ_MONITOR_TASKSET_ID"},new String[]{"REQ_MONITOR_TASKSET_ID"},2));
			query.addJoin(new Join("ADSMReqMonitorTask","ReqMonitorTaskCSVImportResult",new String[]{"REQ_MONITOR_TASK_ID"},new String[]{"REQ_MONITOR_TASK_ID"},1));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
			Criteria crit = new Criteria(Column.getColumn("ADSMRequests","STATUS"),Integer.valueOf(1),0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "IS_POLICYBASED_REQUEST"),false, 0)); 
			// The query and its base criteria (STATUS and the non-policy flag) are cloned before
			// the action filter is added. The second branch therefore keeps the same joins and
			// base conditions but gets its own action filter.
			SelectQuery userCreationQuery = (SelectQueryImpl) query.clone();
			Criteria userCreationCrit = (Criteria) crit.clone();
			crit = crit.and(new Criteria(Column.getColumn("ADSMReqMonitorTask","REQUEST_ACTION"), reqActionArr, 8));
			// DOMAIN_NAME is tested on both the manual and the automatic request tables, ORed
			// together, so a match on either source qualifies. domainCrit is built once and ANDed
			// into both branches.
			Criteria domainCrit = new Criteria(Column.getColumn("ADSMManualRequests","DOMAIN_NAME"), adDomainList.toArray(), 8);
			domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMAutoRequests","DOMAIN_NAME"), adDomainList.toArray(), 8));
			crit = crit.and(domainCrit);
			query.setCriteria(crit);		
			// User creation requests are linked to their selected IAM apps through the CSV import result
			userCreationQuery.addJoin(new Join("ReqMonitorTaskCSVImportResult","FcBulkUserSelectedIamAppVals",new String[]{"USER_CREATION_ID"},new String[]{"OBJECT_INDEX_ID"},1));
			// The subquery selects OBJECT_INDEX_ID of bulk-user rows whose IAMAPP_ID is "1" or
			// "2". It is wrapped as a DerivedColumn and compared with the joined OBJECT_INDEX_ID.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("FcBulkUserSelectedIamAppVals"));
			Criteria subCrit = new Criteria(Column.getColumn("FcBulkUserSelectedIamAppVals", "IAMAPP_ID"), new String[] { "1", "2" }, 8);
			subQuery.setCriteria(subCrit);
			subQuery.addSelectColumn(Column.getColumn("FcBulkUserSelectedIamAppVals", "OBJECT_INDEX_ID"));
			DerivedColumn column = new DerivedColumn("FcBulkUserSelectedIamAppVals", subQuery);
			userCreationCrit = userCreationCrit.and(new Criteria(Column.getColumn("FcBulkUserSelectedIamAppVals","OBJECT_INDEX_ID"), column, 9));
			userCreationCrit = userCreationCrit.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"),"21", 0));
			userCreationCrit = userCreationCrit.and(domainCrit);
			userCreationQuery.setCriteria(userCreationCrit);
			// Both branches select only ADSMRequests.REQUEST_ID, so their rows line up in the
			// union.
			UnionQuery wfReqQuery = new UnionQueryImpl(query, userCreationQuery, true);
			ArrayList<String> reqIdList = new ArrayList<>();		
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// The union runs directly through RelationalAPI on a connection taken here, which is
			// why finally must close both the DataSet and the connection.
			dataSet = relationalAPI.executeQuery(wfReqQuery, connection);
			while(dataSet.next()) {
				String reqId = String.valueOf(dataSet.getValue("REQUEST_ID"));
				reqIdList.add(reqId);
			}
			// deleteRequests is called even when nothing matched, with an empty array.
			WorkFlowUtil.deleteRequests(reqIdList.toArray(new String[0]));
			isDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return isDeleted;
	}


	/**
	 * Returns the O365 credentials a login may use. A WAAD_DOMAIN_ID filter is built from that
	 * login's ADMPUsersWAADAccountMapping rows of TYPE_OF_DATA RESULT_DATA and passed to
	 * getO365Credentials. For logins whose domain flat name equals the fixed name tested below,
	 * the rows are read directly and an "All Accounts" entry drops the filter. Every other login
	 * gets a subquery filter.
	 */
	public static ArrayList<Properties> getAuthorizedCredentials(ADMPAuthObject authObject){
		ArrayList<Properties> credentialsList = new ArrayList<Properties>();
		try {
			Long loginId = authObject.getLoginId();
			Criteria criteria = null;
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADMPUsersWAADAccountMapping"));
			subQuery.addSelectColumn(Column.getColumn("ADMPUsersWAADAccountMapping", "WAAD_DOMAIN_ID"));
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"), loginId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			subQuery.setCriteria(crit);		
			// For this domain name the mapping rows are fetched up front, so the "All Accounts"
			// marker can be seen before any filter is built.
			if(HDTDomainHandler.getUserDomainFlatName(loginId).equalsIgnoreCase("ADManager Plus Authentication")) {
				subQuery.addSelectColumn(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"));
				subQuery.addSelectColumn(Column.getColumn("ADMPUsersWAADAccountMapping", "WAAD_TENANT_ID"));
				subQuery.addSelectColumn(Column.getColumn("ADMPUsersWAADAccountMapping", "TYPE_OF_DATA"));
				subQuery.addSelectColumn(Column.getColumn("ADMPUsersWAADAccountMapping", "IAM_APP_ID"));	
				DataObject dataObj = CommonUtil.getPersistence().get(subQuery);
				Iterator it = dataObj.getRows("ADMPUsersWAADAccountMapping");
				ArrayList waadDomainIds = new ArrayList();
				boolean isAllAccountsDelegated = false;
				while(it.hasNext()) {
					Row r = (Row)it.next();
					String waadTenantId = (String) r.get("WAAD_TENANT_ID");
					// Finding "All Accounts" stops the scan and leaves criteria null when
					// getO365Credentials is called.
					if(waadTenantId.equalsIgnoreCase("All Accounts")) {
						isAllAccountsDelegated = true;
						break;
					}
					// The value is cast to a primitive long and autoboxed into the list as a Long,
					// matching the Long[] built from the list below.
					long waadDomainId = (long) r.get("WAAD_DOMAIN_ID");
					waadDomainIds.add(waadDomainId);
				}
				if(!isAllAccountsDelegated) {
					// With no mapping rows at all, this becomes a filter on an empty id array
					// rather than null.
					criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainIds.toArray(new Long[waadDomainIds.size()]), 8);
				}
			}else {
				// The subquery's first select column, WAAD_DOMAIN_ID, is the value this criterion
				// compares against. The login and data-type conditions stay inside the subquery.
				DerivedColumn column = new DerivedColumn("ADMPUsersWAADAccountMapping", subQuery);
				criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), column, 8);
			}
			credentialsList = getO365Credentials(criteria);			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return credentialsList;
	}

	/**
	 * @param attribDetailsList
	 *            list of properties containing the details for getting the
	 *            attribute values. properties contains
	 *            <ul>
	 *            <li> "RELATIONAL_TYPE" relational type of the attribute
	 *            <li>
	 *            "TABLE_NAME": table name which holds the details
	 *            <li> "ATTRIB_COLUMN_NAME": column name in the attribute table
	 *            </ul>
	 * @param sortColumn
	 *            name of the column for which result presented sorted based on
	 *            this value
	 * @return hashtable containing the details of the users. the key will be
	 *         the object id of the user and the value will be a properties
	 *         containing the attributes list and its values
	 */
	public static Hashtable<String, Properties> getWAADUserDetailss(ArrayList attribDetailsList, String sortColumn,String[] objectIdArr) {
		Hashtable<String, Properties> userDetails = new Hashtable<String, Properties>();
		try {
			// Single-valued attributes are grouped by table so that each table is read with one
			// query. Attributes with RELATIONAL_TYPE 1 are set aside for the multi-value pass
			// below. A Properties without RELATIONAL_TYPE throws and ends the method with the map
			// built so far.
			Hashtable<String, ArrayList> tableNameVsColList = new Hashtable<String, ArrayList>();
			ArrayList multiValueAttribs = new ArrayList();
			boolean relationalTypePresent = false;
			for (Properties p : (ArrayList<Properties>) attribDetailsList) {
				Integer relationalType = (Integer) p.get("RELATIONAL_TYPE");
				if (relationalType.equals(1)) {
					multiValueAttribs.add(p);
					relationalTypePresent = true;
					continue;
				}
				String tableName = (String) p.get("TABLE_NAME");
				ArrayList colList = tableNameVsColList.get(tableName);
				if (colList == null) {
					colList = new ArrayList();
					tableNameVsColList.put(tableName, colList);
				}
				colList.add((String) p.get("ATTRIB_COLUMN_NAME"));
			}
			Enumeration e = tableNameVsColList.keys();
			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				ArrayList columnList = tableNameVsColList.get(tableName);
				// OBJECT_ID is added to each table's list because it is the key of the result map.
				// It is then also copied into every user's Properties as an attribute.
				if (!columnList.contains("OBJECT_ID")) {
					columnList.add("OBJECT_ID");
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				for (int ind1 = 0; ind1 < columnList.size(); ind1++) {
					query.addSelectColumn(Column.getColumn(tableName, (String) columnList.get(ind1)));
				}
				if (sortColumn != null) {
					// The sort orders rows only inside this DataObject. The Hashtable returned
					// does not keep that order.
					query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
				}
				query.setCriteria(new Criteria(Column.getColumn(tableName, "OBJECT_ID"),objectIdArr,8));
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (!dataObj.isEmpty()) {
					Iterator it = dataObj.getRows(tableName);
					while (it.hasNext()) {
						Row userRow = (Row) it.next();
						String objectId = (String) userRow.get("OBJECT_ID");
						// Rows from later tables merge into the Properties that earlier tables
						// created for the same OBJECT_ID. Null columns are skipped.
						Properties userData = userDetails.get(objectId);
						if (userData == null) {
							userData = new Properties();
						}
						for (int ind2 = 0; ind2 < columnList.size(); ind2++) {
							String columnName = (String) columnList.get(ind2);
							if (userRow.get(columnName) != null) {
								userData.put(columnName, userRow.get(columnName));
							}
						}
						userDetails.put(objectId, userData);
					}
				}
			}
			// Each multi-value attribute is read with its own query over all rows for the given
			// object ids. The values are joined into one display string per user.
			for (Properties p : (ArrayList<Properties>) multiValueAttribs) {
				String tableName = (String) p.get("TABLE_NAME");
				String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				query.addSelectColumn(Column.getColumn(tableName, "*"));
				query.setCriteria(new Criteria(Column.getColumn(tableName, "OBJECT_ID"),objectIdArr,8));
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (!dataObj.isEmpty()) {
					Iterator it = dataObj.getRows(tableName);
					while (it.hasNext()) {
						Row userRow = (Row) it.next();
						String objectId = (String) userRow.get("OBJECT_ID");
						Hashtable userData = (Properties) userDetails.get(objectId);
						if (userData != null) {
							String value = (String) userData.get(columnName);
							// Values build up as "a, b, c" while the stored string is at most 30
							// characters. The next row after it passes 30 cuts it to its first 30
							// characters plus "...", dropping that row's value, and any further
							// rows are skipped once "..." is present. For example, a 32-character
							// value becomes 30 characters and "...".
							if (value == null) {
								userData.put(columnName, (String) userRow.get(columnName));
							} else if (value.length() > 30) {
								if (value.contains("...")) {
									continue;
								} else {
									userData.put(columnName, value.substring(0, 30) + "...");
								}
							} else {
								userData.put(columnName, value + ", " + (String) userRow.get(columnName));
							}
						} else {
							userData.put(columnName, "-");
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userDetails;
	}


	/**
	 *  This method returns the user details with all the attributes.
	 *  
	 * @param columnList 
	 * 			holds all the column name which values to be get 
	 * 
	 * @param objectIdArr
	 * 			holds the all user unique id in the list which values to be get
	 * 
	 * @param o365SelectedDomain
	 * 			domain used to build the UserPrincipalName value from the logon name
	 * 
	 * @return 	userDetails
	 */

	public static Hashtable<String, ArrayList<Properties>>  getWAADADSMUserDetails(ArrayList columnList,String[] objectIdArr,String o365SelectedDomain, String adDomain, String uniqueCol, JSONArray authOUList) {
		// Delegates with a null excluded-OU map, so the OU filter is built from authOUList alone.
		return getWAADADSMUserDetails(columnList, objectIdArr, o365SelectedDomain, adDomain, uniqueCol, authOUList, null);
	}

	/**
	 * Reads the non-deleted AD users of one domain whose uniqueCol value is in objectIdArr,
	 * optionally limited to authorized OUs. Each user becomes a list of Properties, most carrying
	 * PARAMETER and VALUE entries. Keys are the uniqueCol value in lower case. columnList is
	 * changed in place: OBJECT_GUID and UNIQUE_ID are appended when missing, because they are
	 * needed for the account-row lookup.
	 */
	public static Hashtable<String, ArrayList<Properties>>  getWAADADSMUserDetails(ArrayList columnList,String[] objectIdArr,String o365SelectedDomain, String adDomain, String uniqueCol, JSONArray authOUList, HashMap ouAndExcludeMap) {
		Hashtable<String, ArrayList<Properties>> userDetails = new Hashtable<String, ArrayList<Properties>>();
		try {
			if(!columnList.contains("OBJECT_GUID")) {
				columnList.add("OBJECT_GUID");
			}
			if(!columnList.contains("UNIQUE_ID")) {
				columnList.add("UNIQUE_ID");
			}
			SelectQuery query =  new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
			query.addJoin(new Join("ADSMUserGeneralDetails","ADSMUserAccountDetails",new String[] {"UNIQUE_ID"},new String[] {"UNIQUE_ID"},1));
			query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "TELEPHONE_NUMBER"));
			for (int ind1 = 0; ind1 < columnList.size(); ind1++) {
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", (String) columnList.get(ind1)));
			}
			Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", uniqueCol),objectIdArr,8);
			crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1,0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), adDomain,0));
			if (authOUList != null && authOUList.length()>0) {
				Criteria ouCrit = null;
				// A non-empty excluded-OU map makes OUUtil build the whole OU filter. Otherwise
				// each authorized OU adds one DISTINGUISHED_NAME condition, all ORed, so a user
				// inside any one of them qualifies. An empty authOUList adds no OU filter at all.
				if( ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
					ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);
				}else {
					String[] authOUArray = StrUtil.getStringArray(authOUList);
					for(int i=0;i<authOUArray.length;i++) {
						if(ouCrit == null) {
							ouCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), authOUArray[i], 11);
						}else {
							ouCrit = ouCrit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), authOUArray[i], 11));
						}
					}
				}
				if(ouCrit != null) {
					crit = crit.and(ouCrit);
				}
			}
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				// Maps AD column names to the parameter names written under PARAMETER. A column
				// missing from this table still yields a VALUE entry, but without a PARAMETER key.
				Hashtable columnAttribHash = new Hashtable();
				columnAttribHash.put("CITY","City");
				columnAttribHash.put("COUNTRY","Country");
				columnAttribHash.put("DEPARTMENT","Department");
				columnAttribHash.put("FAX","Fax");
				columnAttribHash.put("FIRST_NAME","FirstName");
				columnAttribHash.put("LAST_NAME","LastName");
				columnAttribHash.put("MOBILE","MobilePhone");
				columnAttribHash.put("ZIP_POSTAL_CODE","PostalCode");
				columnAttribHash.put("OFFICE","Office");
				columnAttribHash.put("STATE_PROVINCE","State");
				columnAttribHash.put("STREET_ADDRESS","StreetAddress");
				columnAttribHash.put("TITLE","Title");
				columnAttribHash.put("DISPLAY_NAME","DisplayName");

				Iterator it = dataObj.getRows("ADSMUserGeneralDetails");
				while(it.hasNext()) {
					ArrayList<Properties> propArray = new ArrayList<Properties>();
					Row userRow = (Row) it.next();
					String uniqueId = (String) userRow.get(uniqueCol);
					Long uniqueIdValue = (Long) userRow.get("UNIQUE_ID");
					// The account-details row is found in the same DataObject by UNIQUE_ID. When
					// it has a telephone number, PhoneNumber becomes the user's first entry.
					Row tempRow = dataObj.getRow("ADSMUserAccountDetails", new Criteria(Column.getColumn("ADSMUserAccountDetails", "UNIQUE_ID"),uniqueIdValue,0));
					Properties teleNumProp = new Properties();
					if(tempRow != null && tempRow.get("TELEPHONE_NUMBER") != null) {
						String teleNum = (String) tempRow.get("TELEPHONE_NUMBER");
						teleNumProp.put("PARAMETER","PhoneNumber");
						teleNumProp.put("VALUE","S:"+teleNum);
						propArray.add(teleNumProp);
					}
					for (int ind2 = 0; ind2 < columnList.size(); ind2++) {
						Properties userData = new Properties();
						String columnName = (String) columnList.get(ind2);
						if (userRow.get(columnName) != null) {
							// A column that is null or holds the placeholder "-" produces no
							// entry.
							if(!userRow.get(columnName).equals("-")){
								if(columnName.equalsIgnoreCase("LOGON_NAME")){
									String userpn = (String) userRow.get(columnName);
									String[] upn = userpn.split("@");
									userData.put("PARAMETER","UserPrincipalName");
									userData.put("VALUE","S:"+upn[0]+"@"+o365SelectedDomain);
									userData.put("LOGON_NAME",userpn);									
									propArray.add(userData);
								} else if(columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME")){
									// SAM_ACCOUNT_NAME, DISTINGUISHED_NAME and OU_NAME are passed
									// through under their own keys, with no PARAMETER or VALUE.
									userData.put("SAM_ACCOUNT_NAME",(String) userRow.get(columnName));									
									propArray.add(userData);
								} else if(columnName.equalsIgnoreCase("DISTINGUISHED_NAME")){
									userData.put("DISTINGUISHED_NAME",(String) userRow.get(columnName));									
									propArray.add(userData);
								} else if(columnName.equalsIgnoreCase("OU_NAME")){
									userData.put("OU_NAME",(String) userRow.get(columnName));									
									propArray.add(userData);
								} else if (!columnName.equalsIgnoreCase("UNIQUE_ID") && !columnName.equalsIgnoreCase("OBJECT_GUID")) {
									String parameter = (String) columnAttribHash.get(columnName);
									if(parameter != null) {
										userData.put("PARAMETER",parameter);
									}
									userData.put("VALUE","S:"+userRow.get(columnName));
									propArray.add(userData);
								}								
							}
						}
					}
					// The key is lower-cased. A later row whose value differs only in case
					// replaces the earlier entry.
					userDetails.put(uniqueId.toLowerCase(), propArray);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userDetails;
	}

	/**
	 *  This method returns the remote mailbox user details with all the attributes.
	 *  
	 * @param columnList 
	 * 			holds all the column name which values to be get 
	 * 
	 * @param objectIdArr
	 * 			holds the all user unique id in the list which values to be get
	 * 
	 * @return 	userDetails
	 */

	public static Hashtable<String, Properties>  getWAADADSMRemoteUserDetails(ArrayList columnList,String[] objectIdArr,String o365SelectedDomain, String adDomain, String uniqueCol, JSONArray authOUList, HashMap ouAndExcludeMap) {
		Hashtable<String, Properties> userDetails = new Hashtable<String, Properties>();
		try {
			// Reads ADSMMailBoxObjects rows rather than the user tables. Only rows whose
			// RECIPIENT_TYPE equals the fixed string below and whose DOMAIN_NAME is adDomain are
			// returned, keyed by the lower-cased uniqueCol value.
			SelectQuery query =  new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
			for (int ind1 = 0; ind1 < columnList.size(); ind1++) {
				query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", (String) columnList.get(ind1)));
			}
			Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", uniqueCol),objectIdArr,8);
			crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"),"2147483648",0));	
			crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME"), adDomain,0));
			// OU filtering follows the same rules as getWAADADSMUserDetails, applied to the
			// mailbox table's DISTINGUISHED_NAME column.
			if (authOUList != null && authOUList.length()>0) {
				Criteria ouCrit = null;
				if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
					ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMMailBoxObjects", ouAndExcludeMap);
				}else {
					String[] authOUArray = StrUtil.getStringArray(authOUList);
					for(int i=0;i<authOUArray.length;i++) {
						if(ouCrit == null) {
							ouCrit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), authOUArray[i], 11);
						}else {
							ouCrit = ouCrit.or(new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), authOUArray[i], 11));
						}
					}
				}
				if(ouCrit != null) {
					crit = crit.and(ouCrit);
				}
			}
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMMailBoxObjects");
				while(it.hasNext()) {
					Properties userData = new Properties();
					Row userRow = (Row) it.next();
					// The key is read from the fetched row, and columnList is not extended here,
					// so uniqueCol is expected to be one of the requested columns.
					String uniqueId = (String) userRow.get(uniqueCol);
					for (int ind2 = 0; ind2 < columnList.size(); ind2++) {
						String columnName = (String) columnList.get(ind2);
						// Every requested column is copied; null columns are left out because
						// Properties rejects null values.
						if (userRow.get(columnName) != null) {
							userData.put(columnName, userRow.get(columnName));
						}
					}
					userDetails.put(uniqueId.toLowerCase(), userData);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userDetails;
	}

	/**
	 * 
	 * getWAADUserDetails method
	 * 
	 * @param attribDetailsList
	 *            list of properties containing the details for getting the
	 *            attribute values. properties contains
	 *            <ul>
	 *            <li> "RELATIONAL_TYPE" relational type of the attribute
	 *            <li>
	 *            "TABLE_NAME": table name which holds the details
	 *            <li> "ATTRIB_COLUMN_NAME": column name in the attribute table
	 *            </ul>
	 * @param sortColumn
	 *            name of the column for which result presented sorted based on
	 *            this value
	 * @param objectUniqueValueArr 
	 *            user unique values to read
	 * @param objectUniqueValueColumnName
	 *            column of O365Users holding the unique values
	 * 
	 * @return Hashtable containing the details of the users. the key will be
	 *         the unique value of the user and the value will be a properties
	 *         containing the attributes list and its values
	 */
	public static Hashtable<String, Properties> getWAADUserDetails(ArrayList attribDetailsList, String sortColumn,String[] objectUniqueValueArr, String objectUniqueValueColumnName) {
		Hashtable<String, Properties> userDetails = new Hashtable<String, Properties>();
		try {
			Hashtable<String, ArrayList> tableNameVsColList = new Hashtable<String, ArrayList>();
			ArrayList multiValueAttribs = new ArrayList();
			boolean relationalTypePresent = false;
			for (Properties p : (ArrayList<Properties>) attribDetailsList) {
				Integer relationalType = (Integer) p.get("RELATIONAL_TYPE");
				if (relationalType.equals(1)) {
					multiValueAttribs.add(p);
					relationalTypePresent = true;
					continue;
				}
				String tableName = (String) p.get("TABLE_NAME");
				ArrayList colList = tableNameVsColList.get(tableName);
				if (colList == null) {
					colList = new ArrayList();
					tableNameVsColList.put(tableName, colList);
				}
				colList.add((String) p.get("ATTRIB_COLUMN_NAME"));
			}
			Enumeration e = tableNameVsColList.keys();
			// Unlike getWAADUserDetailss, every single-valued table is joined to O365Users on
			// OBJECT_ID within one query. Users are selected by objectUniqueValueColumnName rather
			// than by OBJECT_ID.
			String baseTableName = "O365Users";
			ArrayList<String> tableNamesList = new ArrayList<String>();
			SelectQuery query = new SelectQueryImpl( Table.getTable(baseTableName));

			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				tableNamesList.add(tableName);
				// O365Users is the base table, so it is never joined to itself.
				if (!tableName.equalsIgnoreCase(baseTableName)) {
					query.addJoin(new Join(baseTableName, tableName, new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
				}
				ArrayList columnList = tableNameVsColList.get(tableName);
				if (!columnList.contains("OBJECT_ID")) {
					columnList.add("OBJECT_ID");
				}
				for (int ind1 = 0; ind1 < columnList.size(); ind1++) {
					query.addSelectColumn(Column.getColumn(tableName, (String) columnList.get(ind1)));
				}
				if (sortColumn != null) {
					// Each table with attributes adds its own sort column, so several tables give
					// several sort keys.
					query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
				}
			}

			// O365Users is moved to the front so its rows are handled first. They fill
			// objIdVsUniqueValue, which rows of the joined tables need in order to find their
			// user.
			tableNamesList.remove(baseTableName);
			tableNamesList.add(0, baseTableName);
			query.setCriteria(new Criteria(Column.getColumn(baseTableName, objectUniqueValueColumnName),objectUniqueValueArr, 8));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			// Maps OBJECT_ID to the unique value, so rows that carry only OBJECT_ID can still be
			// filed under the user's key.
			Properties objIdVsUniqueValue = new Properties();
			if (!dataObj.isEmpty()) {
				for (String tableName : tableNamesList) {
					Iterator it = dataObj.getRows(tableName);
					while (it.hasNext()) {
						Row userRow = (Row) it.next();
						ArrayList columnList = tableNameVsColList.get(tableName);
						if (!columnList.contains("OBJECT_ID")) {
							columnList.add("OBJECT_ID");
						}
						String objectUniqueValue = "";
						if (tableName.equalsIgnoreCase(baseTableName)) {
							objectUniqueValue = (String) userRow.get(objectUniqueValueColumnName);
							objIdVsUniqueValue.put((String) userRow.get("OBJECT_ID"), objectUniqueValue);
						} else {
							objectUniqueValue = (String) objIdVsUniqueValue.get((String) userRow.get("OBJECT_ID"));
						}
						Properties userData = (Properties) userDetails.get(objectUniqueValue);
						if (userData == null) {
							userData = new Properties();
						}
						for (int ind2 = 0; ind2 < columnList.size(); ind2++) {
							String columnName = (String) columnList.get(ind2);
							if (userRow.get(columnName) != null) {
								userData.put(columnName, userRow.get(columnName));
							}
						}
						userDetails.put(objectUniqueValue, userData);
					}
				}
			}
			//Handling multi value attributes
			for (Properties p : (ArrayList<Properties>) multiValueAttribs) {
				String tableName = (String) p.get("TABLE_NAME");
				String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
				SelectQuery selQuery = new SelectQueryImpl(Table.getTable(tableName));
				selQuery.addSelectColumn(Column.getColumn(tableName, "*"));
				// Each multi-value table is joined to O365Users so that users can be picked by
				// unique value. Rows whose OBJECT_ID was not met in the first pass are skipped.
				selQuery.addJoin(new Join(tableName, baseTableName, new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2));
				selQuery.setCriteria(new Criteria(Column.getColumn(baseTableName, objectUniqueValueColumnName), objectUniqueValueArr, 8));
				DataObject DO = CommonUtil.getPersistence().get(selQuery);
				if (!DO.isEmpty()) {
					Iterator it = DO.getRows(tableName);
					while (it.hasNext()) {
						Row userRow = (Row) it.next();
						String objectUniqueValue = (String) objIdVsUniqueValue.get((String) userRow.get("OBJECT_ID"));
						if(objectUniqueValue != null){
							Hashtable userData = (Properties) userDetails.get(objectUniqueValue);
							if (userData != null) {
								String value = (String) userData.get(columnName);
								// The same 30-character rule as in getWAADUserDetailss applies:
								// values join with ", " and are cut to 30 characters plus "..."
								// once that length is passed.
								if (value == null) {
									userData.put(columnName, (String) userRow.get(columnName));
								} else if (value.length() > 30) {
									if (value.contains("...")) {
										continue;
									} else {
										userData.put(columnName, value.substring(0, 30)+ "...");
									}
								} else {
									userData.put(columnName, value + ", "+ (String) userRow.get(columnName));
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userDetails;
	}
	/**
	 * 
	 * getWAADRemoteUserDetails method
	 * 
	 * @param columnList
	 *            list of column names of the mailbox objects to be read
	 * @param sortColumn
	 *            name of the column for which result presented sorted based on
	 *            this value
	 * @param objectIdArr 
	 *            list of user object guids for which details needs to be read
	 * @return hashtable containing the details of the users. the key will be
	 *         the object guid of the user and the value will be a properties
	 *         containing the attributes list and its values
	 */
	public static Hashtable<String, Properties> getWAADRemoteUserDetails(ArrayList columnList,String sortColumn,String[] objectIdArr) {
		// Selects mailbox rows with the fixed RECIPIENT_TYPE and an OBJECT_GUID in objectIdArr.
		// Keys are OBJECT_GUID as stored, not lower-cased as in getWAADADSMRemoteUserDetails.
		// OBJECT_GUID is appended to the caller's columnList when missing.
		Hashtable<String, Properties> userDetails = new Hashtable<String, Properties>();
		try { 
			if(!columnList.contains("OBJECT_GUID")){
				columnList.add("OBJECT_GUID");
			}
			SelectQuery query =  new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
			for (int ind1 = 0; ind1 < columnList.size(); ind1++) {
				query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", (String) columnList.get(ind1)));
			}
			if(sortColumn != null){
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMMailBoxObjects", sortColumn), true));
			}
			Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"),"2147483648",0);	    
			crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"),objectIdArr,8));	    
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMMailBoxObjects");
				while(it.hasNext()) {
					Properties userData = new Properties();
					Row userRow = (Row) it.next();
					String objectId = (String) userRow.get("OBJECT_GUID");
					for (int ind2 = 0; ind2 < columnList.size(); ind2++) {
						String columnName = (String) columnList.get(ind2);
						if (userRow.get(columnName) != null) {
							userData.put(columnName, userRow.get(columnName));
						}
					}
					userDetails.put(objectId, userData);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userDetails;
	}
	/**
	 * Returns a list of properties with the name, object id, email address and group type of the matching groups.
	 * @param tenantId : O365 Tenant ID
	 * @param searchPattern : Search name. Pass null if there is no filter enabled
	 * @param startIndex : First entry in the page, -1 for no range
	 * @param numOfObjects : Number of entries in the page
	 * @param groupTypes : Recipient type details of the groups to include
	 * @return O365GroupsList : List of Properties.
	 */
	public static ArrayList getO365GroupsList(String tenantId, String searchPattern, int startIndex, int numOfObjects, String[] groupTypes, ADMPAuthObject authObject, Criteria M365DomainsFilterCrit, Long reportId) {
		ArrayList o365GroupList = new ArrayList();
		try {
			SelectQuery query =  new SelectQueryImpl(Table.getTable("O365Groups"));
			// The tenant name resolves to the WAAD domain id, and then to the account id stored in
			// O365Groups. The domain id is kept for the OU restriction below.
			Long waadDomainId=O365MgmtHandler.getWaadDomainId(tenantId);
			Long o365AccountId=O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			Criteria o365GroupCrit= new Criteria(Column.getColumn("O365Groups","O365_ACCOUNT_ID"),o365AccountId, 0) ;
			o365GroupCrit = o365GroupCrit.and(Column.getColumn("O365Groups","IS_DELETED"), true, 1);
			o365GroupCrit = o365GroupCrit.and(Column.getColumn("O365Groups","RECIPIENT_TYPE_DETAILS"),groupTypes,8) ; 
			if(M365DomainsFilterCrit != null) {
				o365GroupCrit = o365GroupCrit.and(M365DomainsFilterCrit);
			}
			if(searchPattern!=null) {
				o365GroupCrit= o365GroupCrit.and(Column.getColumn("O365Groups","DISPLAY_NAME"),searchPattern,2, false) ; 
			}
			// The report criterion from O365ReportRefreshListener is added only when it is
			// non-null. A null reportId path therefore leaves the other conditions unchanged.
			Criteria reportGenIdCriteria =  O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);
			if(reportGenIdCriteria != null) {
				o365GroupCrit = o365GroupCrit.and(reportGenIdCriteria);
			}
			query.setCriteria(o365GroupCrit);
			query.addSortColumn(new SortColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"), true));
			String []columns = {"GROUP_ID","DISPLAY_NAME","GROUP_TYPE","EMAIL_ADDRESS"};
			for(String column:columns) {
				query.addSelectColumn(Column.getColumn("O365Groups", column));
			}
			// A startIndex of -1 turns paging off. Otherwise Range returns numOfObjects rows
			// starting at startIndex, after the DISPLAY_NAME sort. getO365GroupsCount builds the
			// same filters without a range to give the total.
			if(startIndex!=-1) {
				query.setRange(new Range(startIndex, numOfObjects));
			}
			// A failure while adding the OU restriction or while fetching is caught here, and the
			// list is returned empty.
			try {
				// For a login restricted by OU for groups in this tenant, the restriction is added
				// to the query itself, so paging counts only visible groups.
				if(authObject.getApplyOURestriction(tenantId, "group")) {
					O365DelegationUtil.addOURestrictionToQuery(O365DelegationUtil.getAuthorizedOUList(authObject, tenantId), null,null, false, waadDomainId, query, "group", "O365Groups");
				}
				DataObject o365GroupDO = CommonUtil.getPersistence().get(query);
				Iterator iterator = o365GroupDO.getRows("O365Groups");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Properties properties = new Properties();
					properties.setProperty("NAME", (String) row.get("DISPLAY_NAME"));
					properties.setProperty("OBJECT_ID", (String) row.get("GROUP_ID"));
					// NAME and OBJECT_ID are always set, while EMAIL_ADDRESS and groupType are
					// added only when non-null, so callers must allow for those keys being
					// missing.
					String emailAddress = (String) row.get("EMAIL_ADDRESS");
					if(emailAddress != null) {
						properties.setProperty("EMAIL_ADDRESS", emailAddress);
					}
					String groupType = (String)row.get("GROUP_TYPE");
					if(groupType != null) {
						properties.setProperty("groupType", groupType);
					}
					o365GroupList.add(properties);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return o365GroupList;
	}

	/**
	 * Counts the groups getO365GroupsList would return without paging, using the same conditions,
	 * the same OU restriction and a count of GROUP_ID. The result is 0 when the count query
	 * throws.
	 */
	public static Integer getO365GroupsCount(String tenantId, String searchPattern, String[] groupTypes, ADMPAuthObject authObject, Criteria M365DomainsFilterCrit, Long reportId) {
		try {
			SelectQuery query =  new SelectQueryImpl(Table.getTable("O365Groups"));
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			Criteria o365GroupCrit= new Criteria(Column.getColumn("O365Groups","O365_ACCOUNT_ID"),o365AccountId, 0) ;
			o365GroupCrit = o365GroupCrit.and(Column.getColumn("O365Groups","IS_DELETED"), true, 1);
			o365GroupCrit = o365GroupCrit.and(Column.getColumn("O365Groups","RECIPIENT_TYPE_DETAILS"),groupTypes,8) ; 
			if(M365DomainsFilterCrit != null) {
				o365GroupCrit = o365GroupCrit.and(M365DomainsFilterCrit);
			}
			if(searchPattern!=null) {
				o365GroupCrit= o365GroupCrit.and(Column.getColumn("O365Groups","DISPLAY_NAME"),searchPattern,2, false) ; 
			}
			Criteria reportGenIdCriteria =  O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);
			if(reportGenIdCriteria != null) {
				o365GroupCrit = o365GroupCrit.and(reportGenIdCriteria);
			}
			query.setCriteria(o365GroupCrit);
			query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID").count());
			try {
				if(authObject.getApplyOURestriction(tenantId, "group")) {
					O365DelegationUtil.addOURestrictionToQuery(O365DelegationUtil.getAuthorizedOUList(authObject, tenantId), null,null, false, waadDomainId, query, "group", "O365Groups");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			int count = DBUtil.getCount(query);
			return count;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * This method returns Office 365 Distribution Group attribute values
	 * 
	 * @param objectId - Distribution Group ID
	 * @param o365TenantId - Office 365 Tenant Id
	 * @param attributeList - List of Attributes to be fetched
	 *  
	 * @return resultProp
	 */

	public static Properties getO365DistGroupProperties(String objectId, String o365TenantId, ArrayList<String> attributeList) {
		// Builds one PowerShell command per kind of attribute and runs each through
		// O365ExchOnlineCMDExecutor for the tenant. The values are gathered into resultProp, where
		// every value is a list. Attributes that name other objects are converted into object ids
		// with getO365ObjectIdFromIdentity, while the remaining ones keep their raw strings.
		Properties resultProp = new Properties();
		try {

			logg.log(Level.INFO, "--------------- Started getting o365 distribution group properties ---------------");
			logg.log(Level.FINE, "group object id: " +objectId);
			logg.log(Level.FINE, "group attribute list: " +attributeList);
			//Construct command for getting Distribution Group attribute Values			
			String attribStr = "";
			String cmdlet ="";
			Hashtable resultData = new Hashtable();
			ArrayList resultList = new ArrayList();
			ArrayList contactList = new ArrayList();
			ArrayList membersList = new ArrayList();
			ArrayList trusteesList = new ArrayList();
			ArrayList managedByList = new ArrayList();
			ArrayList moderatedByList = new ArrayList();
			ArrayList EmailAddressesList = new ArrayList();
			ArrayList GrantSendOnBehalfToList = new ArrayList();
			ArrayList BypassModerationFromSendersOrMembersList = new ArrayList();
			ArrayList AcceptMessagesOnlyFromSendersOrMembersList = new ArrayList();
			// Maps each command string to the output columns to read from it. Because commands are
			// keys, a repeated attribute reuses one entry, and the Hashtable's enumeration order
			// decides which command runs first.
			Hashtable<String,String[]> scriptList=new Hashtable<String,String[]>();
			for(String attribute : attributeList) {
				// Notes, Members and o365SendAs need cmdlets other than Get-DistributionGroup.
				// Members and o365SendAs are read through the Identity and Trustee output columns,
				// which the switch below sorts back into their lists.
				if(attribute.equals("Notes")) {
					scriptList.put("Get-Group -Identity " +CommonUtil.getPowerShellEscapedValue(objectId),new String[] {attribute});
				}else if(attribute.equals("Members")) {
					scriptList.put("Get-DistributionGroupMember -Identity " +CommonUtil.getPowerShellEscapedValue(objectId),new String[] {"Identity"});
				}else if(attribute.equals("o365SendAs")) {
					scriptList.put("Get-RecipientPermission -Identity " +CommonUtil.getPowerShellEscapedValue(objectId),new String[] {"Trustee"});
				}else if(attribute.equals("ManagedBy") || attribute.equals("AcceptMessagesOnlyFromSendersOrMembers") || attribute.equals("BypassModerationFromSendersOrMembers") || attribute.equals("ModeratedBy") || attribute.equals("GrantSendOnBehalfTo") || attribute.equals("EmailAddresses")) {
					// Multi-valued properties are expanded and rewrapped as one object per value,
					// with a property named after the attribute, so every value returns as its own
					// result row. Both the object id and the attribute name are escaped with
					// getPowerShellEscapedValue before they enter the script.
					String script="$objects = Get-DistributionGroup -Identity " +CommonUtil.getPowerShellEscapedValue(objectId)+ "| Select-Object -ExpandProperty " +CommonUtil.getPowerShellEscapedValue(attribute)+";";
					script += "$groupByObjects = $objects | ForEach-Object {[PSCustomObject]@{ " + CommonUtil.getPowerShellEscapedValue(attribute)+ " = $_ ;}};$groupByObjects";
					scriptList.put(script,new String[] {attribute});
				}else {
					// All other attributes are gathered into one comma-separated list, so they are
					// read with a single Get-DistributionGroup call.
					if(!attribStr.contains(attribute)) {
						if(attribStr.length() > 0) {
							attribStr += ",";
						}
						attribStr += attribute;
					}
				}
			}
			String commandStr = "";
			if(!attribStr.isEmpty()) {
				commandStr = "Get-DistributionGroup -Identity " +CommonUtil.getPowerShellEscapedValue(objectId);
				scriptList.put(commandStr,attribStr.split(","));
			}
			Enumeration<String> iterator=scriptList.keys();
			while(iterator.hasMoreElements()) {
				cmdlet=iterator.nextElement();
				String[] columns=scriptList.get(cmdlet);
				// Each command runs separately. A result with IS_ERROR true is skipped without a
				// message, and the remaining commands still run.
				resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommandList(cmdlet,o365TenantId,columns);
        		if(!(Boolean)resultData.get("IS_ERROR")) {
        			resultList = (ArrayList)resultData.get("RESULT_DATA");
        			// The lists are reset for every command, so values from an earlier command are
        			// not resolved a second time. The resolved lists are written into resultProp
        			// at the end of each command's pass.
        			membersList = new ArrayList();
        			trusteesList = new ArrayList();
        			managedByList = new ArrayList();
        			moderatedByList = new ArrayList();
        			EmailAddressesList = new ArrayList();
        			GrantSendOnBehalfToList = new ArrayList();
        			BypassModerationFromSendersOrMembersList = new ArrayList();
        			AcceptMessagesOnlyFromSendersOrMembersList = new ArrayList();
					for(Object result : resultList) {
						Hashtable data = (Hashtable) result;
						Enumeration resIterator = data.keys();
						while(resIterator.hasMoreElements()) {
							String attributeName = (String) resIterator.nextElement();
							String attributeValue = (String) data.get(attributeName);
							// Column names are matched case-insensitively. Unknown names are
							// stored as one-element lists, and a later row with the same name
							// replaces the earlier one.
							switch ((attributeName.toLowerCase())) {
							case "identity" : membersList.add(attributeValue);
												break;
							case "trustee" : trusteesList.add(attributeValue);
												break;
							case "managedby": managedByList.add(attributeValue);
												break;
							case "moderatedby": moderatedByList.add(attributeValue);
												break;
							case "bypassmoderationfromsendersormembers":BypassModerationFromSendersOrMembersList.add(attributeValue);
												break;
							case "acceptmessagesonlyfromsendersormembers":AcceptMessagesOnlyFromSendersOrMembersList.add(attributeValue);
												break;
							case "grantsendonbehalfto":GrantSendOnBehalfToList.add(attributeValue);
												break;
							case "emailaddresses":EmailAddressesList.add(attributeValue);
												break;
							default: ArrayList<String> attributeVal = new ArrayList<String>();
								attributeVal.add(attributeValue);
								resultProp.put(attributeName, attributeVal);
								break;
							}
						}
					}
					// EmailAddresses keeps its raw strings. Every other reference list is
					// converted to object ids, and its key is added only when at least one id was
					// found.
					if(!EmailAddressesList.isEmpty()) {
						resultProp.put("EmailAddresses", EmailAddressesList);
					}
					if(!GrantSendOnBehalfToList.isEmpty()) {
						contactList = getO365ObjectIdFromIdentity("GrantSendOnBehalfTo", GrantSendOnBehalfToList);
						if(!contactList.isEmpty()) {
							resultProp.put("GrantSendOnBehalfTo", contactList);
						}
					}
					if(!moderatedByList.isEmpty()) {
						contactList = getO365ObjectIdFromIdentity("ModeratedBy", moderatedByList);
						if(!contactList.isEmpty()) {
							resultProp.put("ModeratedBy", contactList);
						}
					}
					if(!BypassModerationFromSendersOrMembersList.isEmpty()) {
						contactList = getO365ObjectIdFromIdentity("BypassModerationFromSendersOrMembers", BypassModerationFromSendersOrMembersList);
						if(!contactList.isEmpty()) {
							resultProp.put("BypassModerationFromSendersOrMembers", contactList);
						}
					}
					if(!AcceptMessagesOnlyFromSendersOrMembersList.isEmpty()) {
						contactList = getO365ObjectIdFromIdentity("AcceptMessagesOnlyFromSendersOrMembers", AcceptMessagesOnlyFromSendersOrMembersList);
						if(!contactList.isEmpty()) {
							resultProp.put("AcceptMessagesOnlyFromSendersOrMembers", contactList);
						}
					}
					if(!managedByList.isEmpty()) {
						contactList = getO365ObjectIdFromIdentity("ManagedBy", managedByList);
						if(!contactList.isEmpty()) {
							resultProp.put("ManagedBy", contactList);
						}
					}
					if(!membersList.isEmpty()) {
						contactList = getO365ObjectIdFromIdentity("Members", membersList);
						if(!contactList.isEmpty()) {
							resultProp.put("Members", contactList);
						}
					}
					if(!trusteesList.isEmpty()) {
						// Trustees are resolved under the name o365SendAs, which makes
						// getO365ObjectIdFromIdentity also match users by USER_PRINCIPAL_NAME.
						contactList = getO365ObjectIdFromIdentity("o365SendAs", trusteesList);
						if(!contactList.isEmpty()) {
							resultProp.put("o365SendAs", contactList);
						}
					}

				}
			}
			logg.log(Level.FINE, "distribution group properties: " + resultProp);
			logg.log(Level.INFO, "--------------- Finished getting o365 distribution group properties ---------------");

		}catch(Exception e) {
			e.printStackTrace();
		}
		return resultProp;
	}

	/**
	 * Resolves identity strings to object ids by searching O365Users, then O365Groups, then
	 * O365Contacts, stopping early once every value is matched. valueList is the caller's list and
	 * is changed: matched values are removed from it. Ids come back in search order, users first.
	 */
	public static ArrayList<String> getO365ObjectIdFromIdentity(String attributeName, ArrayList<String> valueList) {
		ArrayList<String> objectIdList = new ArrayList<String>();
		try { 
			int iteration = 0;
			String[] tables = new String[] {"O365Users", "O365Groups", "O365Contacts"};
			String[] columns = new String[] {"OBJECT_ID", "GROUP_ID", "OBJECT_ID"};
			do {
				Criteria objectCriteria = new Criteria(Column.getColumn(tables[iteration], "IDENTITY"), valueList.toArray(), 8);
				SelectQuery objectQuery = new SelectQueryImpl(Table.getTable(tables[iteration]));
				objectQuery.addSelectColumn(Column.getColumn(tables[iteration], columns[iteration]));
				objectQuery.addSelectColumn(Column.getColumn(tables[iteration], "IDENTITY"));

				// Only for o365SendAs on the users table, USER_PRINCIPAL_NAME is matched and
				// selected as well as IDENTITY.
				boolean sendAsFlag = (attributeName.equals("o365SendAs") && tables[iteration].equals("O365Users")) ? true : false;
				if( sendAsFlag ) {
					objectCriteria = objectCriteria.or(new Criteria(Column.getColumn(tables[iteration], "USER_PRINCIPAL_NAME"), valueList.toArray(), 8));	
					objectQuery.addSelectColumn(Column.getColumn(tables[iteration], "USER_PRINCIPAL_NAME"));
				}

				objectQuery.setCriteria(objectCriteria);
				DataObject dObj = CommonUtil.getPersistence().get(objectQuery);
				if(dObj != null && !dObj.isEmpty()) {
					Iterator itr = dObj.getRows(tables[iteration]);
					while(itr.hasNext()) {
						Row row = (Row) itr.next();
						String objectId = (String) row.get(columns[iteration]);
						String identity = (String) row.get("IDENTITY");
						if(valueList.contains(identity)) {
							valueList.remove(identity);	
						}else if( sendAsFlag ){
							String upn = (String) row.get("USER_PRINCIPAL_NAME");	
							valueList.remove(upn);	
						}
						objectIdList.add(objectId);
					}
				}
				iteration += 1;
			}while(!valueList.isEmpty() && iteration <= 2);
			return objectIdList;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return objectIdList;
	}

	/**
	 * Dispatches by objectClass. Only "o365group", in any case, is handled, and every other class
	 * returns null. Note that tenantId moves to the second position in getO365DistGroupProperties.
	 */
	public static Properties getO365ObjectProperties(String tenantId, String objectId, ArrayList attributeList, String objectClass) {

		if(objectClass.equalsIgnoreCase("o365group")) {
			return getO365DistGroupProperties(objectId, tenantId, attributeList);
		}

		return null;
	}

	public static ArrayList<String> getWAADDomainList(String tenantId){
		return getWAADDomainList(tenantId, OFFICE_365_APPID);
	}
	/**
	 * Returns the verified cloud domain names configured for a tenant, matched on O365_TENANT, and
	 * one IAM app. The one-argument overload uses OFFICE_365_APPID. The list is empty when nothing
	 * matches or the query throws.
	 */
	public static ArrayList<String> getWAADDomainList(String tenantId, Integer iamAppId) {
		ArrayList<String> domainList = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			query.addJoin(new Join("ADSMWAADDomainConfiguration", "ADSMWAADDomainDetails", new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 1));
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), tenantId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), iamAppId, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMWAADDomainDetails", "IS_VERIFIED"),true, 0));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_NAME"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMWAADDomainDetails");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					domainList.add( (String)r.get("WAAD_DOMAIN_NAME"));

				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Refreshes the stored dial plans for a tenant. It reads the tenant's configuration row and
	 * uses its stored password and the installed module to fetch the plan list as JSON.
	 * addUMDialPlanInDO then merges that list into the same DataObject, which is written back in
	 * one update. The result starts true and becomes false only when something throws.
	 */
	public static boolean updateUMDialPlanDetails(String waadTenantId) {
		boolean updated = true;
		try {
			SelectQuery query =  new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			Criteria crit = new Criteria( Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"),waadTenantId,0);
			crit = crit.and( new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),OFFICE_365_APPID,0));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Row r;
			Iterator it = dataObj.getRows("ADSMWAADDomainConfiguration");
			// Only the first configuration row supplies the password.
			r = (Row) it.next();
			String tenantPass = (String) r.get("WAAD_TENANT_PASSWD");
			String installedModule = O365InfoCache.getInstance().getInstalledModule();
			String UMDialPlanListJson = getUMDialPlanListAsJsonString(waadTenantId, tenantPass, installedModule);
			JSONArray UMDialPlanArray = new JSONArray(UMDialPlanListJson);
			addUMDialPlanInDO(dataObj, UMDialPlanArray);
			CommonUtil.getPersistence().update(dataObj);

		}catch(Exception ex) {
			updated = false;
			ex.printStackTrace();
		}
		return updated;

	}

	/**
	 * Returns a JSON array of {Name, PhoneContext} entries for the tenant's stored dial plans.
	 * When none are stored, it returns one entry whose Name is the localized no-dial-policy text
	 * from rb and which has no PhoneContext. If the query throws first, the array comes back
	 * empty.
	 */
	public static JSONArray getUMDialPlanDetails(String waadTenantId, AdventNetResourceBundle rb) {
		JSONArray UMDialPlanList = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ExchUMDialPlan"));
			query.addJoin(new Join("O365ExchUMDialPlan","ADSMWAADDomainConfiguration",new String[] {"WAAD_DOMAIN_ID"},new String[] {"WAAD_DOMAIN_ID"},2));
			query.addSelectColumn(Column.getColumn("O365ExchUMDialPlan", "*"));
			Criteria crit = new Criteria( Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"),waadTenantId,0);
			crit = crit.and( new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),OFFICE_365_APPID,0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Row r;
			Iterator it = dataObj.getRows("O365ExchUMDialPlan");
			while(it.hasNext()) {
				JSONObject UMDialPlan = new JSONObject();
				r = (Row) it.next();
				UMDialPlan.put("Name", (String) r.get("NAME"));
				UMDialPlan.put("PhoneContext", (String) r.get("PHONE_CONTEXT"));
				UMDialPlanList.put(UMDialPlan);

			}
			if(UMDialPlanList.length() == 0 ) {
				JSONObject UMDialPlan = new JSONObject();
				UMDialPlan.put("Name",rb.getString("admp.management.usermanagement.createlync.no_dial_policy_found"));
				UMDialPlanList.put(UMDialPlan);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return UMDialPlanList;
	}

	/**
	 * Looks up the country name (column co) for a usage-location code (column c) among rows
	 * flagged IS_USAGE_LOCATION. The result is "-" when no row matches or the query throws.
	 * getCountryCode performs the reverse lookup.
	 */
	public static String getCountryName(String usageLocation) {
		String countryName = "-";
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true,0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			c = c.and(new Criteria(Column.getColumn("ADSMCountriesList", "c"), usageLocation,0));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("ADSMCountriesList");
				countryName = (String) r.get("co");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return countryName;
	}
	/**
	 * The reverse of getCountryName: the code in column c for a stored country name, or "-" when
	 * none matches.
	 */
	public static String getCountryCode(String countryName) {
		String countryCode = "-";
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true,0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			c = c.and(new Criteria(Column.getColumn("ADSMCountriesList", "co"), countryName,0));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("ADSMCountriesList");
				countryCode = (String) r.get("c");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return countryCode;
	}

	/**
	 * Lists every usage location sorted by country name, each as a Properties with countryName and
	 * countryValue.
	 */
	public static ArrayList<Properties> getUsageLocations() {
		ArrayList<Properties> usageLocDetails = new ArrayList<Properties>();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true,0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMCountriesList", "co"), true));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator itr = dataObject.getRows("ADSMCountriesList");
			while(itr.hasNext()) {
				Row r = (Row)itr.next();
				String countryName = (String) r.get("co");
				String countryValue = (String) r.get("c");
				Properties props = new Properties();
				props.put("countryName", countryName);
				props.put("countryValue", countryValue);
				usageLocDetails.add(props);

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return usageLocDetails;
	}

	/**
	 * Builds a code-to-name map of every usage location. A repeated code keeps the last row read.
	 */
	public static Hashtable<String, String> getUsageLocationVsCountryName(){
		Hashtable usageLocationVsCountryName = new Hashtable<String, String>();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true,0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObject.getRows("ADSMCountriesList");
			while(it.hasNext()) {
				Row r = (Row)it.next();
				String usageLocation = (String) r.get("c");
				String countryName = (String) r.get("co");
				usageLocationVsCountryName.put(usageLocation, countryName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usageLocationVsCountryName;
	}

	/**
	 * Intersects the AD domains linked to a WAAD account with the domains delegated to a login.
	 * The tenant column is chosen the same way getLinkedDomainNames matches it, WAAD_TENANT_ID for
	 * iamAppId 2 and O365_TENANT otherwise. The result follows the linked list's order, and names
	 * are compared case-sensitively through List.contains.
	 */
	public static ArrayList<String> getDelegatedLinkedDomainNames(Long waadDomainId, int iamAppId, Long loginId) {
		ArrayList<String> delegatedLinkedDomainNames = new ArrayList<String>();
		try {
			SelectQuery sq =  new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			sq.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMWAADDomainConfiguration");
				String waadTenantId = (String) r.get("O365_TENANT");
				if(iamAppId == 2) {
					waadTenantId = (String) r.get("WAAD_TENANT_ID");
				}
				ArrayList<String> o365LinkedDomainNames = getLinkedDomainNames(waadTenantId,iamAppId);
				ArrayList<String> hdtDelegatedDomains = HDTDomainHandler.getDomainNamesList(loginId);
				for(int i = 0; i < o365LinkedDomainNames.size(); i++) {
					String linkedDomainName = o365LinkedDomainNames.get(i);
					if(hdtDelegatedDomains.contains(linkedDomainName)) {
						delegatedLinkedDomainNames.add(linkedDomainName);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return delegatedLinkedDomainNames;
	}

	/**
	 * Returns the AD attribute mapped for one WAAD account and object class: ATTRIB_ID,
	 * TABLE_NAME, COLUMN_NAME and ATTRIB_LDAP_NAME from ADSMAttributeDetails, with
	 * WAAD_ATTRIB_NAME from the mapping. The map is empty when no mapping exists.
	 * getSourceAnchorDetailsForCache builds the same keys for every account at once.
	 */
	public static HashMap getImmutableIdDetails(Long waadDomainId, String objClass) {
		HashMap prop = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WAADADMapping"));
			query.addJoin(new Join("WAADADMapping", "ADSMAttributeDetails", new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, 2));
			query.addSelectColumn(Column.getColumn("WAADADMapping", "*"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			Criteria crit = new Criteria(Column.getColumn("WAADADMapping", "WAAD_DOMAIN_ID"), waadDomainId, 0);
			crit = crit.and(new Criteria(Column.getColumn("WAADADMapping", "AD_OBJECT_CLASS_NAME"), objClass, 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				// Only the first mapping row and the first attribute row are read. With one
				// mapping per account and class, the two belong together through the ATTRIB_ID
				// join.
				Row r = dataObj.getFirstRow("WAADADMapping");
				Row r2 = dataObj.getFirstRow("ADSMAttributeDetails");
				prop.put("WAAD_DOMAIN_ID", waadDomainId);
				prop.put("ATTRIB_ID", (Integer)r2.get("ATTRIB_ID"));
				prop.put("TABLE_NAME", (String)r2.get("TABLE_NAME"));
				prop.put("COLUMN_NAME", (String)r2.get("ATTRIB_COLUMN_NAME"));
				prop.put("ATTRIB_LDAP_NAME", (String)r2.get("ATTRIB_LDAP_NAME"));
				prop.put("WAAD_ATTRIB_NAME", (String)r.get("WAAD_ATTRIB_NAME"));

			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Finds the account linked to an AD domain with IAMAPP_ID 3. Its "user" mapping attribute id
	 * is read through getImmutableIdDetails, and that attribute's properties are returned from
	 * ReportAttributeHandler. With no link or any failure, the result is an empty Hashtable.
	 */
	public static Hashtable getADO365MappingKeyPropsFromDomainName(String adDomainName) {
		String key = "";
		Hashtable attributeProps = new Hashtable();
		try {
			Criteria criteria = new Criteria (Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), adDomainName, 0);
			criteria = criteria.and(new Criteria (Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), Integer.valueOf(3), 0));
			DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails", criteria);
			Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
			Row r = (Row)it.next();
			// Only the first link row is used when several accounts link the same domain.
			long accId = (Long)r.get("WAAD_DOMAIN_ID");
			HashMap immutableIdProps = getImmutableIdDetails(accId,"user");
			Integer keyAttribId = (Integer)immutableIdProps.get("ATTRIB_ID");
			attributeProps = ReportAttributeHandler.getInstance().getAttributeProps(String.valueOf(keyAttribId));
		}catch(Exception e) {
			e.printStackTrace();
		}
		return attributeProps;
	}

	/**
	 * Reads IS_DIR_SYNC_ENABLED from the domain's cached account properties. An empty Properties
	 * means no linked account and gives false. Nothing is caught here, so a cache failure reaches
	 * the caller.
	 */
	public static boolean isLinkedWithDirSyncEnabledAccount(String domainName) {
		Properties prop = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
		if(!prop.isEmpty()) {
			return (Boolean) prop.get("IS_DIR_SYNC_ENABLED");
		}
		return false;
	}

	/**
	 * Builds license details for a tenant, keyed by the lower-cased ACCOUNT_SKU_ID, "_" and the
	 * tenant id. Each value holds the unit counts, an isConsumed flag and the SKU's service plan
	 * names and plan ids.
	 */
	public static Hashtable getO365LicenseProps(String waadTenantId) {
		Hashtable licenseProps = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADAccountSKUDetails"));
			query.addJoin(new Join("ADSMWAADAccountSKUDetails", "ADSMWAADServicePlanDetails", new String[] {"UNIQUE_ID"}, new String[] {"ACCOUNT_SKU_UNIQUE_ID"}, 1));
			query.addJoin(new Join("ADSMWAADAccountSKUDetails", "ADSMWAADDomainConfiguration", new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 2));
			Criteria c = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), waadTenantId, 0);
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMWAADAccountSKUDetails");
				while(it.hasNext()) {
					Row row = (Row)it.next();
					String accSkuId = (String) row.get("ACCOUNT_SKU_ID");
					// Unit counts are stored as Long and narrowed to int.
					int consumedUnits = ((Long)row.get("CONSUMED_UNITS")).intValue();
					int warningUnits = ((Long)row.get("WARNING_UNITS")).intValue();
					int activeUnits = ((Long)row.get("ACTIVE_UNITS")).intValue();
					boolean isConsumed = false;
					// isConsumed is true when units are in use and the consumed count equals the
					// warning or the active count, or when both warning and active are zero. For
					// example, consumed 25, warning 0, active 25 gives true, while consumed 10,
					// warning 0, active 25 gives false. Consumed 0, warning 0, active 0 gives
					// true.
					if(consumedUnits != 0 && (consumedUnits == warningUnits || consumedUnits == activeUnits)) {
						isConsumed = true;
					}else if(warningUnits == 0 && activeUnits == 0) {
						isConsumed = true;
					}
					Properties props = new Properties();
					props.put("consumedUnits", consumedUnits);
					props.put("warningUnits", warningUnits);
					props.put("activeUnits", activeUnits);
					props.put("isConsumed", isConsumed);
					ArrayList servPlanList = new ArrayList();
					HashMap serviceNameVsServPlanId = new HashMap();
					// Service plans are matched to this SKU in memory through
					// ACCOUNT_SKU_UNIQUE_ID. containsTable guards the case where the joined plan
					// table brought no rows back.
					if(dataObj.containsTable("ADSMWAADServicePlanDetails")) {
						Criteria crit = new Criteria(Column.getColumn("ADSMWAADServicePlanDetails", "ACCOUNT_SKU_UNIQUE_ID"),(Long)row.get("UNIQUE_ID"), 0);
						Iterator it2 = dataObj.getRows("ADSMWAADServicePlanDetails",crit);
						while(it2.hasNext()) {
							Row row2 = (Row)it2.next();
							servPlanList.add((String)row2.get("SERVICE_NAME"));
							serviceNameVsServPlanId.put((String)row2.get("SERVICE_NAME"), (String)row2.get("SERVICE_PLAN_ID"));
						}
					}
					props.put("servicePlans", servPlanList);
					props.put("serviceNameVsPlanId", serviceNameVsServPlanId);
					licenseProps.put(accSkuId.toLowerCase()+"_"+waadTenantId, props);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return licenseProps;
	}

	/**
	 * Returns the distinct LICENSES values mapped to a user's OBJECT_ID, in first-seen order.
	 * Repeats are dropped with a linear contains check.
	 */
	public static ArrayList getExistingLicensesForUser(String objectId) {
		ArrayList licenseList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("o365userlicenseservicemapping"));
			Criteria criteria =  new Criteria( Column.getColumn("o365userlicenseservicemapping", "OBJECT_ID"),objectId,0);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("o365userlicenseservicemapping");
				while(it.hasNext()) {
					Row row = (Row)it.next();
					String license = (String)row.get("LICENSES");
					if(!licenseList.contains(license)) {
						licenseList.add(license);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return licenseList;
	}

	/**
	 * Returns IS_CUSTOM_ATTRIB of the first mapping row for the account and object class. It is
	 * false when no row exists or the query throws. updateO365ADLinkAttibute sets this flag to
	 * false for the user class.
	 */
	public static boolean isSourceAnchorCustomAttribute(Long waadDomainId, String objetClass) {
		boolean isCustomAttribute = false;
		try {
			Criteria crit = new Criteria (Column.getColumn("WAADADMapping", "WAAD_DOMAIN_ID"), waadDomainId,0);
			crit = crit.and(new Criteria(Column.getColumn("WAADADMapping", "AD_OBJECT_CLASS_NAME"),objetClass,0));
			DataObject dataObj = CommonUtil.getPersistence().get("WAADADMapping", crit);
			if(!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("WAADADMapping");
				isCustomAttribute = (boolean)row.get("IS_CUSTOM_ATTRIB");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isCustomAttribute;
	}


	/**
	 * Builds the cache entry for one tenant: O365_TENANT, WAAD_DOMAIN_ID, IS_DIR_SYNC_ENABLED and,
	 * when SKUs exist, SKU_DETAILS. SKU_DETAILS is a JSON array of SKUs, each with its service
	 * plans, and every IS_SELECTED starts as false. The Properties is empty when the tenant has no
	 * configuration.
	 */
	public static Properties getO365DetailsforCacheWithTenantId(String tenantId) {
		JSONArray accountSKUDetailsList = new JSONArray();
		Properties props = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			query.addJoin(new Join("ADSMWAADDomainConfiguration","ADSMWAADAccountSKUDetails",new String[] {"WAAD_DOMAIN_ID"},new String[] {"WAAD_DOMAIN_ID"},1));
			query.addJoin(new Join("ADSMWAADAccountSKUDetails","ADSMWAADServicePlanDetails",new String[] {"UNIQUE_ID"},new String[] {"ACCOUNT_SKU_UNIQUE_ID"},1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), OFFICE_365_APPID,0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), tenantId, 0));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("ADSMWAADAccountSKUDetails","UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADAccountSKUDetails","ACCOUNT_SKU_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails","UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails","SERVICE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails","TARGET_CLASS"));
			query.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails","ACCOUNT_SKU_UNIQUE_ID"));

			// The two sorts put SKUs and their plans in ascending UNIQUE_ID order.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMWAADAccountSKUDetails","UNIQUE_ID"),true));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMWAADServicePlanDetails","UNIQUE_ID"),true));

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				// One configuration row is expected per tenant and app, and getRow supplies the
				// first.
				Row r = dataObj.getRow("ADSMWAADDomainConfiguration");
				String account = (String) r.get("O365_TENANT");
				Long domainId =  (Long)r.get("WAAD_DOMAIN_ID");
				boolean isDirSyncEnable=(boolean)r.get("IS_DIR_SYNC_ENABLED");

				props.put("O365_TENANT",account);
				props.put("WAAD_DOMAIN_ID",domainId);
				props.put("IS_DIR_SYNC_ENABLED",isDirSyncEnable);

				if(dataObj.containsTable("ADSMWAADAccountSKUDetails")) {
					Iterator it1 = dataObj.getRows("ADSMWAADAccountSKUDetails");

					while(it1.hasNext()) {
						Row row = (Row)it1.next();
						JSONObject accountSKUDetails = new JSONObject();
						String accountSKUId = (String)row.get("ACCOUNT_SKU_ID");
						accountSKUDetails.put("ACCOUNT_SKU_ID",accountSKUId);

						// A SKU gets ServicePlans and IS_SELECTED only when the plan table is
						// present in the result. Otherwise its object holds just ACCOUNT_SKU_ID.
						if(dataObj.containsTable("ADSMWAADServicePlanDetails")) {
							Criteria crit = new Criteria(Column.getColumn("ADSMWAADServicePlanDetails", "ACCOUNT_SKU_UNIQUE_ID"),(Long)row.get("UNIQUE_ID"), 0);
							Iterator it2 = dataObj.getRows("ADSMWAADServicePlanDetails",crit);
							JSONArray servicePlanList = new JSONArray();
							while(it2.hasNext()) {
								Row row2 = (Row)it2.next();
								JSONObject servicePlanDet = new JSONObject();
								String serviceName = (String)row2.get("SERVICE_NAME");
								servicePlanDet.put("SERVICE_NAME", serviceName);
								servicePlanDet.put("TYPE", (String)row2.get("TARGET_CLASS"));
								servicePlanDet.put("IS_SELECTED", false);
								servicePlanList.put(servicePlanDet);
							}
							accountSKUDetails.put("ServicePlans", servicePlanList);
							accountSKUDetails.put("IS_SELECTED", false);
						}
						accountSKUDetailsList.put(accountSKUDetails);
					}
					props.put("SKU_DETAILS",accountSKUDetailsList);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return props;

	}
	
	/**
	 * Builds a map from WAAD domain id to a Properties holding IS_DIR_SYNC_ENABLED, plus one
	 * nested Properties per AD object class with the mapped attribute's details. It covers every
	 * mapping of every configured account. The keys match getImmutableIdDetails, but
	 * WAAD_ATTRIB_NAME is included only when non-empty.
	 */
	public static Hashtable getSourceAnchorDetailsForCache() {
		Hashtable domainIdVsSourceAnchorDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WAADADMapping"));
			query.addJoin(new Join("WAADADMapping", "ADSMAttributeDetails", new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, 2));
			query.addJoin(new Join("WAADADMapping", "ADSMWAADDomainConfiguration", new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 2));
			query.addSelectColumn(Column.getColumn("WAADADMapping", "*"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("WAADADMapping");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					Long waadDomainId = (Long) r.get("WAAD_DOMAIN_ID");
					Properties waadDomainProperties = (Properties) domainIdVsSourceAnchorDetails.get(waadDomainId);
					if(waadDomainProperties == null) {
						waadDomainProperties = new Properties();
						domainIdVsSourceAnchorDetails.put(waadDomainId, waadDomainProperties);
					}
					String objectClass = (String) r.get("AD_OBJECT_CLASS_NAME");
					Properties sourceAnchorDetails = (Properties) waadDomainProperties.get(objectClass);
					if(sourceAnchorDetails == null) {
						sourceAnchorDetails = new Properties();
						waadDomainProperties.put(objectClass, sourceAnchorDetails);
					}
					// The attribute and configuration rows are found inside the fetched DataObject
					// by id, because one such row can serve several mapping rows.
					int attribId = (Integer) r.get("ATTRIB_ID");
					Criteria crit = new Criteria (Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
					Criteria domainConfCrit = new Criteria (Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0);
					Row r2 = dataObj.getRow("ADSMAttributeDetails", crit);
					Row r3 = dataObj.getRow("ADSMWAADDomainConfiguration", domainConfCrit);
					// IS_DIR_SYNC_ENABLED is written again for each mapping of the domain. Every
					// write uses the same value, since all of them read the one configuration row
					// for that id.
					waadDomainProperties.put("IS_DIR_SYNC_ENABLED", (boolean) r3.get("IS_DIR_SYNC_ENABLED"));
					if(r2 != null) {
						sourceAnchorDetails.put("WAAD_DOMAIN_ID", waadDomainId);
						sourceAnchorDetails.put("ATTRIB_ID",(Integer) r2.get("ATTRIB_ID"));
						sourceAnchorDetails.put("TABLE_NAME",(String)r2.get("TABLE_NAME"));
						sourceAnchorDetails.put("COLUMN_NAME",(String)r2.get("ATTRIB_COLUMN_NAME"));
						sourceAnchorDetails.put("ATTRIB_LDAP_NAME",(String)r2.get("ATTRIB_LDAP_NAME"));
						String waadAttribName = (String)r.get("WAAD_ATTRIB_NAME");
						if(waadAttribName != null && waadAttribName.length() > 0) {
							sourceAnchorDetails.put("WAAD_ATTRIB_NAME",(String)r.get("WAAD_ATTRIB_NAME"));
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return domainIdVsSourceAnchorDetails;
	}
	
	/**
	 * Sets WAAD_TENANT_ID to tenantId on every row with this WAAD_DOMAIN_ID in the six user and
	 * group delegation tables, with one update per table that has rows. Tables without rows are
	 * left unwritten. An exception stops the remaining tables and is printed, but never reaches
	 * the caller.
	 */
	public static void updateDelegatedTenantIds(String tenantId, Long waadDomainId) {
		try {
			String[] delegationTables = {"ADMPUsersWAADAccountMapping", "ADMPUsersWAADAccDetailsMapping", "ADMPUsersWAADLicenseServiceMapping", "ADMPGroupWAADAccountMapping", 
						"ADMPGroupWAADAccDetailsMapping", "ADMPGroupWAADLicenseServiceMapping"};
			for(String table : delegationTables) {
				Criteria domainIdCrit = new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"),waadDomainId, 0);
				DataObject dataObj = CommonUtil.getPersistence().get(table, domainIdCrit);
				Iterator delegationRows = dataObj.getRows(table);
				if(delegationRows.hasNext()) {
					while(delegationRows.hasNext()) {
						Row row = (Row)delegationRows.next();
						row.set("WAAD_TENANT_ID", tenantId);
						dataObj.updateRow(row);
					}
					CommonUtil.getPersistence().update(dataObj);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * ACTIVE_DIRECTORY_APPID always comes first. OFFICE_365_APPID and GOOGLE_APPS_APPID follow
	 * only when their caches report at least one configured account. Exceptions from the caches
	 * are not caught here.
	 */
	public static ArrayList getConfiguredIamAppIds() {
		ArrayList configuredIamAppIds = new ArrayList();
		configuredIamAppIds.add(ACTIVE_DIRECTORY_APPID);
		ArrayList waadAccounts = O365InfoCache.getInstance().getConfiguredWaadAccounts();
		ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();
		if(waadAccounts.size() > 0) {
			configuredIamAppIds.add(OFFICE_365_APPID);
		}
		if(gSuiteAccounts.size() > 0) {
			configuredIamAppIds.add(GOOGLE_APPS_APPID);
		}
		return configuredIamAppIds;
	}
	
	/**
	 * Maps WAAD_TENANT_ID to WAAD_DOMAIN_ID for every configuration of one IAM app. The key is
	 * WAAD_TENANT_ID, unlike the tenant lookups above that match O365_TENANT for most apps.
	 */
	public static Hashtable getConfiguredIAMAppAccounts(int iamAppId) {
		Hashtable iamAppAccountVsDomainId = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),iamAppId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Properties props = new Properties();
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMWAADDomainConfiguration");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					String account = (String) r.get("WAAD_TENANT_ID");
					long domainId =  (Long)r.get("WAAD_DOMAIN_ID");
					iamAppAccountVsDomainId.put(account, domainId);
				}	
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return iamAppAccountVsDomainId;
	}
	
	/**
	 * Groups every link row, across all IAM apps, by WAAD_DOMAIN_ID into lists of AD domain names.
	 * The null Criteria fetches the whole table.
	 */
	public static Hashtable<Long,ArrayList> getLinkedADDomainDetails(){
		Hashtable<Long,ArrayList> domainIdVsLinkedADDomains = new Hashtable<Long,ArrayList>();
		try {
			DataObject waadDataObj = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails",(Criteria) null);
			Iterator linkedDomainRows = waadDataObj.getRows("ADSMWAADADDomainLinkDetails");
			while(linkedDomainRows.hasNext()) {
				Row linkedDomainRow = (Row)linkedDomainRows.next();
				Long waadDomainId = (Long) linkedDomainRow.get("WAAD_DOMAIN_ID");
				ArrayList linkedADDomains = (ArrayList) domainIdVsLinkedADDomains.get(waadDomainId);
				if(linkedADDomains == null) {
					linkedADDomains = new ArrayList();
					domainIdVsLinkedADDomains.put(waadDomainId,linkedADDomains);
				}
				String adDomain = (String)linkedDomainRow.get("AD_DOMAIN_NAME");
				linkedADDomains.add(adDomain);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return domainIdVsLinkedADDomains;
	}

	/**
	 * Returns the AD attributes linked to another app's class and attribute type, with PRIORITY as
	 * the sort. ADAttributeListArray holds SERVER_VALUE (ATTRIB_ID) and CLIENT_VALUE (LDAP name)
	 * pairs in the order the attribute rows are read. ADAttributeListHash maps the same ids to
	 * names without order. Both keys are present even when nothing matches.
	 */
	public static JSONObject getOtherAppADAttrLinks(String otherAppClassName, String attrType,Integer iamAppId) {
		JSONObject props = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("OtherAppsADLinkAttributes"));
			query.addJoin(new Join("OtherAppsADLinkAttributes","ADSMAttributeDetails",new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			Criteria crit = new Criteria (Column.getColumn("OtherAppsADLinkAttributes", "OTHER_APP_CLASS_NAME"), otherAppClassName, 0);
			crit = crit.and(new Criteria (Column.getColumn("OtherAppsADLinkAttributes", "ATTR_TYPE"), attrType, 0));
			crit = crit.and(new Criteria (Column.getColumn("OtherAppsADLinkAttributes", "IAMAPP_ID"), iamAppId, 0));
			query.setCriteria(crit);
			query.addSortColumn(new SortColumn(Column.getColumn("OtherAppsADLinkAttributes", "PRIORITY"), true));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			JSONArray propsArray = new JSONArray();
			HashMap propsHash = new HashMap();
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMAttributeDetails");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					JSONObject prop = new JSONObject();
					prop.put("SERVER_VALUE",(Integer)r.get("ATTRIB_ID"));
					prop.put("CLIENT_VALUE",(String)r.get("ATTRIB_LDAP_NAME"));
					propsArray.put(prop);
					propsHash.put((Integer)r.get("ATTRIB_ID"),(String)r.get("ATTRIB_LDAP_NAME"));
				}
			}
			props.put("ADAttributeListArray", propsArray);
			// org.json stores the HashMap as a nested JSON object, so the integer ids become
			// string keys in the serialized form.
			props.put("ADAttributeListHash", propsHash);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Picks one verified cloud domain linked to an AD domain. A name containing ".mail." wins,
	 * then the default domain, then the initial domain, and otherwise null is returned. Within a
	 * category the last row read wins. For example, corp.example (default), tenant.example
	 * (initial) and tenant.mail.example give tenant.mail.example, and without that last one
	 * corp.example.
	 */
	public static String getRoutingMailDomain(String adDomainName) {
		String initialDomain = null;
		String defaultDomain = null;
		String mailDomain = null;
		String returnDomain = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			query.addJoin(new Join("ADSMWAADDomainConfiguration", "ADSMWAADDomainDetails", new String[]{"WAAD_DOMAIN_ID"}, new String[]{"WAAD_DOMAIN_ID"}, 1));
			query.addJoin(new Join("ADSMWAADDomainConfiguration", "ADSMWAADADDomainLinkDetails", new String[]{"WAAD_DOMAIN_ID"}, new String[]{"WAAD_DOMAIN_ID"}, 1));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "IS_DEFAULT"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "IS_INITIAL"));
			query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "UNIQUE_ID"));
			Criteria crit = new Criteria (Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), OFFICE_365_APPID, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), adDomainName, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMWAADDomainDetails", "IS_VERIFIED"),true, 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMWAADDomainDetails");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					boolean isInitial = (boolean) r.get("IS_INITIAL");
					boolean isDefault = (boolean) r.get("IS_DEFAULT");
					String currDomain = (String) r.get("WAAD_DOMAIN_NAME");
					if(currDomain != null) {
						if(isInitial) {
							initialDomain = currDomain;
						}
						if(isDefault) {
							defaultDomain = currDomain;
						}
						if(currDomain.contains(".mail.")) {
							mailDomain = currDomain;
						}
					}
				}
			}
			if(mailDomain != null) {
				returnDomain = mailDomain;
			}else if(defaultDomain != null) {
				returnDomain = defaultDomain;
			}else if(initialDomain != null) {
				returnDomain = initialDomain;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return returnDomain;
	}

	/**
	 * Joins the columnName values of all rows whose critColumn value is in objectIdArr, separated
	 * by commas with no spaces. For example, rows "a@x" and "b@x" give "a@x,b@x". The result is ""
	 * when nothing matches or the query throws.
	 */
	public static String getValueAsString(String tableName, String columnName, String critColumn, String[] objectIdArr) {
		String uPN = "";
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(tableName, critColumn), objectIdArr, 8);
			if(criteria != null)
			{
				DataObject datobject = CommonUtil.getPersistence().get(tableName, criteria);
				int i=0;
				for(Iterator iterator = datobject.getRows(tableName); iterator.hasNext();)
				{
					Row r = (Row)iterator.next();
					if (i != 0){
						uPN += ","+(String)r.get(columnName);
					} else {
						uPN = (String)r.get(columnName);
						i=1; 
					}
				}
			}
		}catch (Exception e){ 
			e.printStackTrace();
		}
		return uPN ;
	}

	/**
	 * Maps each GROUP_ID found, as a string, to its DISPLAY_NAME. Ids with no O365Groups row are
	 * simply left out of the map.
	 */
	public static HashMap getM365GroupDisplayNamesForIds(HashSet groupIDs) {
		HashMap grpIDVsNameMap = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
			query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"));
			Criteria crit = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), groupIDs.toArray(), 8);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(dataObj != null && !dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("O365Groups");
				while(it.hasNext()) {
					Row row = (Row)it.next();
					grpIDVsNameMap.put(row.get("GROUP_ID").toString(), row.get("DISPLAY_NAME").toString());
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return grpIDVsNameMap;
	}
}
