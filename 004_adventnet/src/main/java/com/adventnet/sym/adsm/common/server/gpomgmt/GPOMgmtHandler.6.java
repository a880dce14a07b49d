package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtHandler {
	
	protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());
	
	private static Object syncObj = new Object();	
	
	public static void updateWMIFilters(String domainName, Long loginId){
		try{
			DataObject newDobj = null;
			ArrayList wmiFilters = ADHandlerGPO.getWMIFilters(loginId, domainName);
			// The delete is synchronized, but the reads and the insert below are not, so two calls
			// for the same domain can still overlap.
			synchronized(syncObj){
				Criteria criteria =new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0);
				CommonUtil.getPersistence().delete(criteria);
			}
			for (Object obj : wmiFilters) {
				Properties wmiFilterProps = (Properties)obj;
				String wmiID = (String)wmiFilterProps.getProperty("wmiID");
				Row r = new Row("ADSMWMIFilters");
				
				r.set("OBJECT_GUID", wmiID);
				r.set("WMI_NAME",wmiFilterProps.getProperty("wmiName"));
				r.set("DISTINGUISHED_NAME", wmiFilterProps.getProperty("distinguishedName"));
				
				r.set("DOMAIN_NAME", domainName);
				// The data object is created only when there is at least one filter, so an empty
				// AD result leaves the domain with no rows.
				if(newDobj == null)
				{
					newDobj = CommonUtil.getPersistence().constructDataObject();
				}	
				newDobj.addRow(r);
			}
			// The new rows are only added when the table holds nothing for this domain after the
			// delete. If another thread has already filled it, this call adds nothing.
			DataObject existingDO = CommonUtil.getPersistence().get("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0));
			
			if(existingDO.isEmpty())
			{
				if(newDobj!=null){
					CommonUtil.getPersistence().add(newDobj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void updateWmiFilters(ArrayList<String> domainList, Long loginId){
		try {
			for(int i=0; i<domainList.size(); i++){
				String domainName = domainList.get(i);
				updateWMIFilters(domainName, loginId);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void getResolvedWmiFilters(ArrayList domainList, long loginId){
		try{
			SelectQuery subSq = new SelectQueryImpl(Table.getTable("ADSMWMIFilters"));
			subSq.addSelectColumn(Column.getColumn("ADSMWMIFilters", "OBJECT_GUID"));
			DerivedColumn derivedColumn = new DerivedColumn("OBJECT_GUID",subSq);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "WMI_ID").count());
			// The query counts GPO WMI_ID values that are not in the cached filter GUIDs, limited
			// to the given domains. Any such mismatch triggers a full refresh of every listed
			// domain.
			Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "WMI_ID"),derivedColumn,9);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"),domainList.toArray(),8));
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"),Integer.valueOf(1),0));
			sq.setCriteria(crit);
			Integer count = DBUtil.getCount(sq);
			if(count != 0){
				updateWmiFilters(domainList, loginId);
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static JSONObject getSecurityFilterDetails(ArrayList objectsList, String domainName, ADMPAuthObject authObject, Long loginId, JSONArray objectDetailsList){
		JSONObject securityFilterDetails = new JSONObject();
		try{
			JSONArray resultObjects = new JSONArray();
			// The set removes duplicate object maps, so an object that appears twice is returned
			// only once.
			HashSet uniqueSet = new HashSet(objectDetailsList.toList());
			JSONObject sidVsSam = new JSONObject();
			JSONObject popupDetails = new JSONObject();
			if(objectsList.size()>0){
				
				ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
				
				Iterator itr = uniqueSet.iterator();
				HashMap props = null;
				HashMap delegatedOUsForSF = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1822L, authObject);			
				String dn = null;
				String sidString = null;
				String samAccountName = null;
				ArrayList excludedArr = ADHandler.getObjectList("EXCLUDE",loginId);
				ArrayList includedArr = ADHandler.getObjectList("INCLUDE",loginId);
				boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				while(itr.hasNext()){
					props = (HashMap) itr.next();
					samAccountName = (String)props.get("samAccountName");
					sidString = (String)props.get("sidString");
					
					// The sidString has the form "<type>_<SID>", so substring(2) removes the type
					// code before comparing it with objectsList. A sidString shorter than two
					// characters throws, and the catch below then returns an empty result.
					if(objectsList.contains(samAccountName) || objectsList.contains(sidString.substring(2))){
						dn = (String)props.get("distinguishedName");
						String ouName = StrUtil.getContainerDNFromDN(dn);
						// An object is skipped when it is excluded, when OU delegation is on and
						// its container is not delegated, or when its OU is not authorized. The &&
						// binds tighter than ||, so the include-list override only applies to the
						// delegation and OU checks, not to the exclude list.
						if(excludedArr.contains(dn) || (isOUDelegation && !HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForSF, true) || !HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)) && !(!includedArr.isEmpty() && includedArr.contains(dn))){ 
							continue;
						}
						sidVsSam.put(sidString, samAccountName);
						resultObjects.put(props);
					}
				}
				
			}
			JSONArray filterValues = new JSONArray();
			JSONObject filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.all");
			filterValue.put("value", "");
			filterValues.put(filterValue);
			
			filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.users");
			filterValue.put("value", "users");
			filterValues.put(filterValue);
			
			filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.groups");
			filterValue.put("value", "groups");
			filterValues.put(filterValue);
			
			filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.computers");
			filterValue.put("value", "computers");
			filterValues.put(filterValue);

			
			popupDetails.put("popupId", 315);
			popupDetails.put("objectType", 270);
			popupDetails.put("filterValues", filterValues);
			popupDetails.put("domainName", domainName);
			popupDetails.put("selectedList", sidVsSam);
			securityFilterDetails.put("objectsList", resultObjects);
			securityFilterDetails.put("popupDetails", popupDetails);
		}catch(Exception e){
			e.printStackTrace();
		}
		return securityFilterDetails;
	}
	
	public static HashMap getSamFromSid(ArrayList sids, Properties domainDetails){
		HashMap<String,String> sidVsSam = new HashMap<String,String>();
		JSONArray jsonArray = getObjectDetailsFromSam(sids, domainDetails, false);
		for (Object obj : jsonArray) {
			JSONObject prop = (JSONObject)obj;
			sidVsSam.put(prop.getString("sidString"), prop.getString("samAccountName"));
		}
		return sidVsSam;
	}
	
	public static JSONArray getObjectDetailsFromSam(ArrayList samList, Properties domainDetails, boolean appendObjectType) {
		ArrayList list = new ArrayList();
		JSONArray objectPropsList = new JSONArray();
		/**
		 *  Fetch Object SIDs from AD
		 *  List of SAM and corresponding object SIDs + other details
		 */
		List wellKnownPrincipals = Arrays
				.asList(new String[] { "enterprise domain controllers",
						"authenticated users", "system", "everyone",
						"creator owner", "creator group", "network", "batch",
						"interactive", "service", "anonymous logon", "dialup",
						"proxy", "restricted", "terminal server user",
						"local service", "network service", "this organization",
						"remote interactive logon", "console logon",
						"owner rights", "iusr", "schannel authentication",
						"digest authentication", "ntlm authentication",
						"other organization",
						"key property attestation",
						"authentication authority asserted identity",
						"fresh public key identity", "key trust identity",
						"key property multi-factor authentication", "self",
						"service asserted identity" });

		List wellKnownPrincipalsSID = Arrays
				.asList(new String[] { "S-1-5-9", "S-1-5-11", "S-1-5-18",
						"S-1-1-0", "S-1-3-0", "S-1-3-1", "S-1-5-2", "S-1-5-3",
						"S-1-5-4", "S-1-5-6", "S-1-5-7", "S-1-5-1", "S-1-5-8",
						"S-1-5-12", "S-1-5-13", "S-1-5-19", "S-1-5-20",
						"S-1-5-15", "S-1-5-14", "S-1-2-1", "S-1-3-4",
						"S-1-5-17", "S-1-5-64-14", "S-1-5-64-21",
						"S-1-5-64-10", "S-1-5-1000", "S-1-18-6", "S-1-18-1",
						"S-1-18-3", "S-1-18-4", "S-1-18-5", "S-1-5-10",
						"S-1-18-2" });

		ArrayList attributeList = new ArrayList(4);
		attributeList.add("objectClass");
		attributeList.add("objectCategory");
		attributeList.add("objectSid");
		attributeList.add("samAccountName");
		attributeList.add("distinguishedName");
		String searchString = "";
		Iterator itr = samList.iterator();
		String samOrSid;
		int count = 0;
		while (itr.hasNext()) {
			samOrSid = (String) itr.next();
			// Well-known principals are answered locally and never searched in AD. A name is
			// matched in lower case, while a SID must match exactly.
			if (wellKnownPrincipals.contains(samOrSid.toLowerCase())
					|| wellKnownPrincipalsSID.contains(samOrSid)) {
				String sidString = null;
				String samAccountName = null;
				JSONObject objectProps = new JSONObject();
				if (wellKnownPrincipals.contains(samOrSid.toLowerCase())) {
					// The two well-known lists are parallel, so the same index links a name to its
					// SID: "everyone" sits at index 3 and pairs with "S-1-1-0". Adding to one list
					// without adding to the other at the same position breaks this lookup.
					sidString = (String) wellKnownPrincipalsSID
							.get(wellKnownPrincipals.indexOf(samOrSid
									.toLowerCase()));
					samAccountName = samOrSid;
				}
				else {
					samAccountName = (String) wellKnownPrincipals
							.get(wellKnownPrincipalsSID.indexOf(samOrSid));
					sidString = samOrSid;
				}
				objectProps.put("samAccountName", samAccountName);
				if (appendObjectType)
					objectProps.put("sidString", "2_" + sidString);
				else
					objectProps.put("sidString", sidString);
				objectProps.put("objectType", "group");
				objectProps.put("iconClass", "icn-gpo-group");
				objectProps.put("distinguishedName",
						"CN=" + samAccountName
								+ ",CN=WellKnown Security Principals,CN=Configuration,"
								+ domainDetails
										.getProperty("DEFAULT_NAMING_CONTEXT"));
				objectPropsList.put(objectProps);
			}
			else {
				String filterValue = escapeLDAPFilterValue(samOrSid);
				searchString += "(samAccountName=" + filterValue + ")(objectSid="
						+ filterValue + ")";
				++count;
				// Names and SIDs are sent to AD ten at a time: every value adds both a
				// samAccountName and an objectSid term, so one batch holds twenty terms wrapped in
				// a single "(|...)". The batch is also flushed when the iterator runs out.
				if ((count == 10) || !itr.hasNext()) {
					searchString = "(|" + searchString + ")";
					list.addAll(ADHandler.getObjectsWithOutListener(
							domainDetails, domainDetails
									.getProperty("DEFAULT_NAMING_CONTEXT"),
							attributeList, searchString));
					searchString = "";
					count = 0;
				}
			}
		}
		// This catches a partial batch left over when the last list entry was a well-known
		// principal, since the flush check above only runs for entries that go to AD.
		if (!searchString.isEmpty()) {
			searchString = "(|" + searchString + ")";
			list.addAll(ADHandler.getObjectsWithOutListener(domainDetails,
					domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),
					attributeList, searchString));
		}
		/**
		 * Processing search result
		 */
		int size = list.size();
		for (int i = 0; i < size; i++) {
			JSONObject objectProps = new JSONObject();
			Properties p = (Properties) list.get(i);
			String objectClass = StrUtil.getString(p, "objectClass");
			String objectCategory = StrUtil.getString(p, "objectCategory");
			String objectSID = StrUtil.getString(p, "objectSid");
			String samAccountName = StrUtil.getString(p, "samAccountName");
			objectProps.put("samAccountName", samAccountName);
			objectProps.put("distinguishedName",
					StrUtil.getString(p, "distinguishedName"));
			String objectTypeAppended = null;
			// A user must match both checks, objectClass containing "user" and objectCategory
			// containing "person". Computers also carry the user class, so testing objectClass
			// alone would list them as users.
			if (objectClass.toLowerCase().contains("user")
					&& objectCategory.toLowerCase().contains("person")) {
				objectProps.put("objectType", "user");
				objectTypeAppended = "1_" + objectSID;
				objectProps.put("iconClass", "icn-user");
			}
			else if (objectCategory.toLowerCase().contains("group")) {
				objectProps.put("objectType", "group");
				objectTypeAppended = "2_" + objectSID;
				objectProps.put("iconClass", "icn-gpo-group");
			}
			else if (objectCategory.toLowerCase().contains("computer")) {
				objectProps.put("objectType", "computer");
				objectTypeAppended = "3_" + objectSID;
				objectProps.put("iconClass", "icn-mon-comm");
			}
			else {
				logger.log(Level.INFO,
						"Object details fetched from AD for samAccountName :: "
								+ samAccountName
								+ " is not a user, group or computer. Properties :: "
								+ p);
			}
			if (appendObjectType) {
				objectProps.put("sidString", objectTypeAppended);
			}
			else {
				objectProps.put("sidString", objectSID);
			}
			objectPropsList.put(objectProps);
		}
		return objectPropsList;
	} 

	private static String escapeLDAPFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each LDAP filter metacharacter becomes a backslash plus its two hex digits, so "a*b"
			// turns into "a\2ab" and a user-supplied name cannot widen or break the OR filter
			// built from it.
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static Properties setObjectPermissions(ArrayList trusteesList, JSONObject params, Long loginId, String domainName, AdventNetResourceBundle rb) throws Exception {
		Properties nativeDOResult = null;
		// An empty trustee list makes no call and returns null, not an empty Properties.
		if(trusteesList.size()>0){
			try {
				nativeDOResult = ADHandlerGPO.setObjectPermissions(params.getString("gpoDN"),trusteesList,domainName, loginId);
			} catch (LocalizedException ex) {
				ex.printStackTrace();
				nativeDOResult = new Properties();
				if(ex.getErrorMsgList() != null)
				{
					// When error details are present, their localized message is preferred, and
					// the exception's own message is used only when that text is empty.
					String err = ex.getMsgFromDetails(rb).isEmpty() ? ex.getMessage(rb) : ex.getMsgFromDetails(rb);

					nativeDOResult.put("NativeErrorMsg", err);
					nativeDOResult.put("msgType", "Error");
				}
				else
				{
					nativeDOResult.put("NativeErrorMsg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
					nativeDOResult.put("msgType", "Error");
				}
			}
		}
		return nativeDOResult;
	}

	public static Hashtable getAuthorizedResults(ArrayList objectsList , HashMap samVsSid,  JSONObject sidVsActualSam, ArrayList addedList, JSONObject newList, DataObject sidDO, String sidTableName, JSONObject sidVsDN, AdventNetResourceBundle rb, String domainName, ADMPAuthObject authObject, Long loginId, Boolean isDeny, ArrayList<String> resolvedSids) throws Exception{
		Hashtable authorizedResult = new Hashtable();
		boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		HashMap delegatedOUsForSF = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1822L, authObject);
		ArrayList unAuthorizedObjects = new ArrayList();
		ArrayList authorizedList = new ArrayList();
		Iterator itr = objectsList.iterator();
		while(itr.hasNext()){
			Properties tempProps = (Properties)itr.next();
			String sam = (String)tempProps.getProperty("TARGET_NAME");
			String sidWithObjectType = null;
			String actualSid = null;
			// For deny entries TARGET_SID is already the plain SID. If a resolved "DOMAIN\name"
			// matches the SAM name, ignoring case, it replaces TARGET_NAME.
			if (isDeny) {
				sidWithObjectType = (String)tempProps.getProperty("TARGET_SID");
				actualSid = sidWithObjectType;
				for (int i=0; i<resolvedSids.size(); i++) {
					String resSid  = resolvedSids.get(i);
					if(resSid.substring(resSid.indexOf("\\")+1).equalsIgnoreCase(sam)){
						tempProps.put("TARGET_NAME", resSid);
						tempProps.put("IS_RESOLVED", "true");
						break;
					}
				}
			}
			else {
				sidWithObjectType = (String)samVsSid.get(sam);
				// For non-deny entries the map value carries the type prefix, so substring(2)
				// gives the plain SID. A SAM name missing from samVsSid throws a
				// NullPointerException.
				actualSid = sidWithObjectType.substring(2);
			}
			// Needed only in case of unresolved SIDs
			if(sam.equalsIgnoreCase(actualSid)){
				sam = (String)sidVsActualSam.get(actualSid);
				tempProps.put("TARGET_NAME", sam);
				samVsSid.remove(actualSid);
				samVsSid.put(sam, sidWithObjectType);
				addedList.add(tempProps);
				newList.put(sidWithObjectType, sam);
			}

			// Authorization check
			Row row = sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName,"SID_STRING"),actualSid,0));
			String dn = null;
			if (row != null) {
				dn = (String)row.get("DN_STRING");
			} else {
				// fallback to AD resolved SIDs for unresolved
				if(sidVsDN.has(actualSid)) {
					dn = sidVsDN.getString(actualSid);
				} else {
					tempProps.put("RESULT", rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
					unAuthorizedObjects.add(tempProps);
					continue;
				}
			}

			String ouName = StrUtil.getContainerDNFromDN(dn);
			boolean isAuthorized = true;
			// Only one rule is applied: delegated OUs when OU delegation is on, otherwise the
			// per-login OU check.
			if(isOUBasedDelegation){
				if(!HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForSF, true)){
					isAuthorized = false;
				}
			} else {
				if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)){
					isAuthorized = false;
				}
			}
			if(isAuthorized) {
				authorizedList.add(tempProps);
			} else {
				tempProps.put("RESULT", rb.getString("client.reports.ReportMgmtHandler.access_denied"));
				unAuthorizedObjects.add(tempProps);
			}
		}
		authorizedResult.put("authorizedList", authorizedList);
		authorizedResult.put("unAuthorizedObjects", unAuthorizedObjects);
		return authorizedResult;
	}

}
