package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the per-technician or per-group delegation of cloud app accounts, domains and
 * licenses. Each method switches between the user tables keyed by LOGIN_ID and the group tables
 * keyed by GROUP_ID. Failures are printed and swallowed, so callers receive whatever was built
 * before the error.
 */
public class HelpdeskUtil implements FcLayoutConstants{

	private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

		
	/**
	 * Delegates one tenant of an IAM app to a technician or group, covering all of its domains
	 * and, for Office 365 with delegateAllLicenses, all of its licenses with all services. One set
	 * of rows is written per entry of typesOfDataToBeUpdated, and all rows are stored in one
	 * update call.
	 */
	public static void delegateIamAppAccountToTech(Long loginId, String tenantId, Long waadDomainId, int iamAppId, boolean delegateAllLicenses, String techType, Hashtable waadDomainIdVsAccSkuIds, int[] typesOfDataToBeUpdated) {
		try {
			String accountMappingTable =  "ADMPUsersWAADAccountMapping";
			String accountDetailsMappingTable =  "ADMPUsersWAADAccDetailsMapping";
			String accountLicenseMappingTable =  "ADMPUsersWAADLicenseServiceMapping";
			String techUniqueColumn =  "LOGIN_ID";
			boolean isGroup = false;
			if(techType.equalsIgnoreCase("Group")) {
				isGroup = true;
				accountMappingTable =  "ADMPGroupWAADAccountMapping";
				accountDetailsMappingTable =  "ADMPGroupWAADAccDetailsMapping";
				accountLicenseMappingTable =  "ADMPGroupWAADLicenseServiceMapping";
				techUniqueColumn =  "GROUP_ID";
				// Group mappings have no TYPE_OF_DATA column, so the loops below must run exactly
				// once for a group. Any types passed in by the caller are replaced with a single
				// entry.
				typesOfDataToBeUpdated = new int[]{DelegationUtil.USER_DATA};
			}
			// This checks only for an existing "All Accounts" row for this technician. Rows for
			// specific tenants do not stop the inserts below, so calling this twice for the same
			// tenant adds the same rows again.
			Criteria crit = new Criteria(Column.getColumn(accountMappingTable, "WAAD_TENANT_ID"),"All Accounts",0);
			crit= crit.and( new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn),loginId,0));
			DataObject toBeUpdated = CommonUtil.getPersistence().constructDataObject();
			DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, crit);
			// Nothing is written when "All Accounts" is already delegated
			if(obj.isEmpty())
			{
				Row waadAccountRow = null;
				for(int typeOfData: typesOfDataToBeUpdated) {
					waadAccountRow = new Row(accountMappingTable);
					waadAccountRow.set(techUniqueColumn, loginId);
					waadAccountRow.set("WAAD_TENANT_ID", tenantId);
					waadAccountRow.set("WAAD_DOMAIN_ID", waadDomainId);
					waadAccountRow.set("IAM_APP_ID", iamAppId);
					if(!isGroup){
						waadAccountRow.set("TYPE_OF_DATA", typeOfData);
					}
					toBeUpdated.addRow(waadAccountRow);			
				}
				Row waadAccountDetailsRow = null;
				for(int typeOfData : typesOfDataToBeUpdated) {
					waadAccountDetailsRow = new Row(accountDetailsMappingTable);
					waadAccountDetailsRow.set(techUniqueColumn,loginId);
					waadAccountDetailsRow.set("WAAD_TENANT_ID",tenantId);
					waadAccountDetailsRow.set("WAAD_DOMAIN_ID",waadDomainId);
					waadAccountDetailsRow.set("WAAD_DOMAINS","All Domains");
					waadAccountDetailsRow.set("APPLY_OU_RESTRICTION",false);
					if(!isGroup){
						waadAccountDetailsRow.set("TYPE_OF_DATA",typeOfData);
					}
					toBeUpdated.addRow(waadAccountDetailsRow);
				}
				if( iamAppId == OFFICE_365_APPID.intValue()) {
					if(delegateAllLicenses) {
						//Configuring default values for services
						ArrayList  skuIds = new ArrayList();
						// Caller-supplied SKU ids take precedence. Otherwise they are read from
						// the tenant's cached SKU_DETAILS, and a missing list leads to no license
						// rows at all.
						if(waadDomainIdVsAccSkuIds !=null && waadDomainIdVsAccSkuIds.containsKey(waadDomainId)) {
							skuIds = (ArrayList)waadDomainIdVsAccSkuIds.get(waadDomainId);
						}else{
							Properties waadAccountProps  =  DomainInfoCache.getInstance().getWAADDomainProperties(tenantId);
							JSONArray waadAccSkuDetailsList = (JSONArray)waadAccountProps.get("SKU_DETAILS");
							if(waadAccSkuDetailsList ==null) {
								logger.log(Level.INFO, "license details missing! account might have expired");
								waadAccSkuDetailsList = new JSONArray();
							}	
							for(int j=0;j<waadAccSkuDetailsList.length();j++){
								JSONObject accountSkuDetails = (JSONObject)waadAccSkuDetailsList.get(j);
								String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");
								skuIds.add(accountSkuId);
							}
						}						
						for(String accountSkuId: (ArrayList<String>)skuIds) {
							Row waadAccountLicenseRow = null;
							for(int typeOfData : typesOfDataToBeUpdated) {
								waadAccountLicenseRow = new Row(accountLicenseMappingTable);
								waadAccountLicenseRow.set(techUniqueColumn,loginId);
								waadAccountLicenseRow.set("WAAD_TENANT_ID",tenantId);
								waadAccountLicenseRow.set("WAAD_DOMAIN_ID",waadDomainId);
								waadAccountLicenseRow.set("WAAD_ACC_SKU_ID",accountSkuId);
								waadAccountLicenseRow.set("SERVICES","All Services");
								if(!isGroup){
									waadAccountLicenseRow.set("TYPE_OF_DATA",typeOfData);
								}
								toBeUpdated.addRow(waadAccountLicenseRow);
							}
						}
					}
				}
				CommonUtil.getPersistence().update(toBeUpdated);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * Returns the tenant ids delegated to one technician or group for a single app and data type.
	 * An "All Accounts" row expands to every configured account of that app and ends the scan, so
	 * rows after it are not added. For an app other than Office 365 or G Suite, it ends the scan
	 * without adding anything.
	 */
	public static ArrayList getDelegatedIamAppAccounts(int iamAppId, int typeOfData, Long loginId, String objectType) {
		ArrayList domainList = new ArrayList();

		try {
			String accountMappingTable = "ADMPUsersWAADAccountMapping";
			String techUniqueColumn = "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountMappingTable = "ADMPGroupWAADAccountMapping";
				techUniqueColumn = "GROUP_ID";
			}
			Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn), loginId, 0);
			if(!objectType.equalsIgnoreCase("Group")) {
				criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
			}
			criteria= criteria.and( new Criteria(Column.getColumn(accountMappingTable, "IAM_APP_ID"),iamAppId,0));

			DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, criteria);
			Iterator accountMappingRows = obj.getRows(accountMappingTable);
			while (accountMappingRows.hasNext()) {
				Row row = (Row)accountMappingRows.next();
				String domainName = (String)row.get("WAAD_TENANT_ID");

				if(domainName.equalsIgnoreCase("All Accounts"))
				{
					if(iamAppId == OFFICE_365_APPID.intValue())
					{
						domainList.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
						break;
					}
					else if(iamAppId == GOOGLE_APPS_APPID.intValue())
					{
						domainList.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
					}
					break;
				}
				else
				{
					domainList.add(domainName);
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return domainList;
	}
	
	/**
	 * Maps each id to its delegated tenant ids, limited to RESULT_DATA rows for users. An iamAppId
	 * of 0 or less means rows of every app are included. Ids with no mapping rows are absent from
	 * the result.
	 */
	public static Hashtable getDelegatedIamAppAccounts(Long[] loginIds, String objectType, int iamAppId) {
		Hashtable loginIdVsDelegatedAccounts = new Hashtable();

		try {
			String accountMappingTable = "ADMPUsersWAADAccountMapping";
			String techUniqueColumn = "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountMappingTable = "ADMPGroupWAADAccountMapping";
				techUniqueColumn = "GROUP_ID";
			}
			Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn), loginIds, 8);
			if(!objectType.equalsIgnoreCase("Group")) {
				criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}
			if(iamAppId > 0){
				criteria= criteria.and( new Criteria(Column.getColumn(accountMappingTable, "IAM_APP_ID"),iamAppId,0));
			}
			DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, criteria);
			Iterator accountMappingRows = obj.getRows(accountMappingTable);
			while (accountMappingRows.hasNext()) {
				Row row = (Row)accountMappingRows.next();
				long loginId = (Long)row.get(techUniqueColumn);
				// Keys are auto-boxed Long values, so lookups must also use long or Long values to
				// match.
				ArrayList domainList = (ArrayList)loginIdVsDelegatedAccounts.get(loginId);
				if(domainList == null) {
					domainList = new ArrayList();
					loginIdVsDelegatedAccounts.put(loginId,domainList);
				}
				String domainName = (String)row.get("WAAD_TENANT_ID");

				if(domainName.equalsIgnoreCase("All Accounts"))
				{
					// The incoming iamAppId is overwritten here, so rows after an "All Accounts"
					// row are matched against that row's app id. This only matters when the caller
					// passed 0 to mean every app.
					iamAppId = (Integer)row.get("IAM_APP_ID");
					if(iamAppId == OFFICE_365_APPID.intValue())
					{
						domainList.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
					}
					else if(iamAppId == GOOGLE_APPS_APPID.intValue())
					{
						domainList.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
					}
				}
				else
				{
					domainList.add(domainName);
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return loginIdVsDelegatedAccounts;
	}	
	

	/**
	 * Builds, for each id and each delegated Office 365 account, a list of license entries whose
	 * ACCOUNT_SKU_ID is replaced by its display name. License rows are fetched once and then
	 * filtered in memory for each id and domain.
	 */
	public static Hashtable getDelegatedO365LicensesForHDT(Long[] loginIds, String objectType,AdventNetResourceBundle rb) {
		Hashtable returnHash =  new Hashtable();
		try{
			String accountLicenseMappingTable =  "ADMPUsersWAADLicenseServiceMapping";
			String techUniqueColumn =  "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountLicenseMappingTable = "ADMPGroupWAADLicenseServiceMapping";
				techUniqueColumn =  "GROUP_ID";

			}
			Criteria LicenseCriteria = new Criteria(Column.getColumn(accountLicenseMappingTable, techUniqueColumn), loginIds, 8);
			if(!objectType.equalsIgnoreCase("Group")) {
				LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}

			DataObject LicenseServiceDataObj  = CommonUtil.getPersistence().get(accountLicenseMappingTable,LicenseCriteria);

			//retrieving the delegated accounts for the given login ids
			Hashtable loginIdVsDelegatedAccounts =getDelegatedIamAppAccounts(loginIds, objectType, OFFICE_365_APPID.intValue());
			Hashtable skuIdsVsFriendlyNames =  new Hashtable();
			Hashtable accountVsSkuIds = new Hashtable();
			ArrayList waadAccounts  = O365InfoCache.getInstance().getConfiguredWaadAccounts();
			// Accounts without SKU_DETAILS are skipped. Their summary entry then finds no SKU list
			// and leaves the account with an empty license list.
			for(String waadAccount : (ArrayList<String>)waadAccounts){
				Properties waadAccountProps =  DomainInfoCache.getInstance().getWAADDomainProperties(waadAccount);
				JSONArray waadAccSkuDetailsList = (JSONArray)waadAccountProps.get("SKU_DETAILS");
				if(waadAccSkuDetailsList ==null){
					logger.log(Level.INFO, "license details missing! account might have expired");
					continue;
				}
				ArrayList allSkuIdList  = new ArrayList();
				for(int j=0;j<waadAccSkuDetailsList.length();j++)
				{
					JSONObject accountSkuDetails = (JSONObject)waadAccSkuDetailsList.get(j);
					String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");					

					if(!skuIdsVsFriendlyNames.containsKey(accountSkuId)) {
						skuIdsVsFriendlyNames.put(accountSkuId,rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(accountSkuId)));	
					}
					allSkuIdList.add(accountSkuId);
				}
				accountVsSkuIds.put(waadAccount,allSkuIdList);				
			}
			Enumeration loginIdsEnum = loginIdVsDelegatedAccounts.keys();
			while(loginIdsEnum.hasMoreElements()){
				long loginId = (Long)loginIdsEnum.nextElement();
				ArrayList delegatedAccounts = (ArrayList)loginIdVsDelegatedAccounts.get(loginId);
				Hashtable accountVsValue = new Hashtable();
				for(String account : (ArrayList<String>)delegatedAccounts){
					ArrayList skuIds  = new ArrayList();
					ArrayList domainList = new ArrayList();
					long waadDomainId = O365MgmtHandler.getWaadDomainId(account);
					Criteria licenseCritForLoginId = new Criteria(Column.getColumn(accountLicenseMappingTable,techUniqueColumn),Long.valueOf(loginId),0);
					licenseCritForLoginId= licenseCritForLoginId.and( new Criteria(Column.getColumn(accountLicenseMappingTable,"WAAD_DOMAIN_ID"),Long.valueOf(waadDomainId),0));		
					Iterator licenseIt = LicenseServiceDataObj.getRows(accountLicenseMappingTable,licenseCritForLoginId);  			
					// With no license rows for this technician and account, every license counts
					// as delegated. A single summary entry carries the first SKU id and the total
					// count instead of listing each SKU.
					if(!licenseIt.hasNext()) {
						ArrayList<String> skuIdsList = (ArrayList)accountVsSkuIds.get(account);
						if(skuIdsList !=null && !skuIdsList.isEmpty()) {
							JSONObject skuIdDets = new JSONObject();
							skuIdDets.put("ACCOUNT_SKU_ID",skuIdsList.get(0));
							skuIdDets.put("ALL_LICENSES_SELECTED",rb.getString("admp.mgmt.fc_layout.common.all_Licenses"));
							skuIdDets.put("TOTAL_SKU_IDS",skuIdsList.size());
							skuIds.add(skuIdDets);
						}
					}else{
						while(licenseIt.hasNext()){
							Row licenseRow=(Row)licenseIt.next();
							JSONObject skuIdDets = new JSONObject();
							String servicesString = (String)licenseRow.get("SERVICES");
							// "All Services" is shown as a one-element bracketed label. Otherwise
							// SERVICES holds a JSON array text, and an empty array drops the
							// license from the result.
							if(servicesString.equalsIgnoreCase("All Services")){
								skuIdDets.put("ACCOUNT_SKU_ID",(String)licenseRow.get("WAAD_ACC_SKU_ID"));
								skuIdDets.put("SERVICES", "["+rb.getString("admp.mgmt.fc_layout.common.all_services")+"]");
								skuIds.add(skuIdDets);
							}
							else{
								JSONArray servicesArray =  new JSONArray(servicesString);
								if(servicesArray.length()>0){
									skuIdDets.put("ACCOUNT_SKU_ID",(String)licenseRow.get("WAAD_ACC_SKU_ID"));
									skuIdDets.put("SERVICES", servicesString);
									skuIds.add(skuIdDets);
								}
							}  	
						}					
					}
					for(JSONObject skuIdDets: (ArrayList<JSONObject>)skuIds){
						String skuId = skuIdDets.getString("ACCOUNT_SKU_ID");
						// When no display name is cached for the full SKU id and it contains a
						// colon, only the part after the first colon is looked up. For example,
						// "tenant:SKU" is looked up as "SKU". The display value then becomes null
						// if that part is also unknown.
						if(skuIdsVsFriendlyNames.get(skuId) == null && skuId.contains(":")) {
							String[] splitStr = skuId.split(":");
							skuId = splitStr[1];
						} 
						skuIdDets.put("ACCOUNT_SKU_ID", skuIdsVsFriendlyNames.get(skuId));
					}
					accountVsValue.put(account,skuIds);	
				}									
				returnHash.put(loginId,accountVsValue);	
			}												
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return returnHash;		
	}
	
	/**
	 * Maps each id to its delegated accounts of any app and, for each account, to the list of
	 * delegated domains. "All" is expanded to the account's cached domain list.
	 */
	public static Hashtable getDelegatedWaadDomainsForHDT(Long[] loginIds, String objectType,AdventNetResourceBundle rb) {
		Hashtable loginIdVsValues =  new Hashtable();
		try{
			String accountDetailsMappingTable =  "ADMPUsersWAADAccDetailsMapping";
			String techUniqueColumn =  "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountDetailsMappingTable =  "ADMPGroupWAADAccDetailsMapping";
				techUniqueColumn =  "GROUP_ID";

			}
			Criteria criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginIds, 8);

			// This compares against "User" while the other methods test for "Group". An objectType
			// that is neither gets user tables without the TYPE_OF_DATA filter.
			if(objectType.equalsIgnoreCase("User")) {
				criteria = criteria.and(new Criteria(Column.getColumn(accountDetailsMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(accountDetailsMappingTable,criteria);
			Hashtable loginIdVsDelegatedAccounts =getDelegatedIamAppAccounts(loginIds, objectType, 0);
			Enumeration loginIdsEnum  = loginIdVsDelegatedAccounts.keys();
			ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();
			while(loginIdsEnum.hasMoreElements()){  			 		  		    
				long loginId = (Long)loginIdsEnum.nextElement();
				ArrayList delegatedAccounts = (ArrayList)loginIdVsDelegatedAccounts.get(loginId);
				Hashtable accountVsValue = new Hashtable();
				for(String account : (ArrayList<String>)delegatedAccounts){  					
					boolean isGSuiteAccount  = gSuiteAccounts.contains(account);  					
					ArrayList delegatedDomains  = new ArrayList();	  					
					Criteria crit = new Criteria(Column.getColumn(accountDetailsMappingTable, "WAAD_TENANT_ID"),account,0);
					crit= crit.and( new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn),Long.valueOf(loginId),0));
					Row rowWaadFilter = dataObject.getRow(accountDetailsMappingTable,crit); 	
					// No row or "All Domains" means every domain of the account is delegated
					boolean allAccountsSelected = rowWaadFilter == null;
					if(!allAccountsSelected) {  	
						String domainsString = (String)rowWaadFilter.get("WAAD_DOMAINS");
						if(domainsString.equalsIgnoreCase("All Domains")) {
							allAccountsSelected = true;
						}else{
							JSONArray waadDomains  =  new JSONArray(domainsString);
							for(int i=0;i<waadDomains.length();i++)
							{
								delegatedDomains.add(waadDomains.getString(i));
							}							
						}
					}  	
					if(allAccountsSelected){
						Properties waadAccountProps = null;
						if(isGSuiteAccount){
							waadAccountProps = (Properties) DomainInfoCache.getInstance().getGSuiteDetails(account);  						
							// A G Suite account with no cached domain list shows a single
							// localized "all domains" label instead.
							if(waadAccountProps.get("WAAD_DOMAINS") ==null){
								delegatedDomains.add(rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains"));  							
							}else{
								delegatedDomains.addAll((ArrayList)waadAccountProps.get("WAAD_DOMAINS"));  							
							}  						
						}else {
							waadAccountProps =  DomainInfoCache.getInstance().getWAADDomainProperties(account);  						
							delegatedDomains.addAll((ArrayList)waadAccountProps.get("WAAD_DOMAINS"));
						}
					}  										  					
					accountVsValue.put(account,delegatedDomains);  					
				}
				loginIdVsValues.put(loginId,accountVsValue);  	  				 			
			} 						
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return loginIdVsValues;		
	}
	
}
