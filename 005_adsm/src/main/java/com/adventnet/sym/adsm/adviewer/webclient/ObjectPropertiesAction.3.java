package com.adventnet.sym.adsm.adviewer.webclient;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportESUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts DispatchAction: each request is routed to the public method named by its dispatch
 * parameter; the private helpers below fill caller-owned lists and maps in place.
 */
public class ObjectPropertiesAction extends DispatchAction {
	static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	
	/*------------------------------------------------------------------------------------------------
	*Function name 		 : 	fillWindowsLapsDetailsIfPresent
	*Arguments		  	 :	resultData-json object to fill the windows laps details
	 * domainName - Domain name to which the object belongs to, loginId -Current user login id, 
	 * objectName - object name, includePwdDetails - to check whether to fetch password or not
	*Functionality	 	 :   to get the windows laps details of computer 
	**------------------------------------------------------------------------------------------------*/
	private void fillWindowsLapsDetailsIfPresent(JSONObject resultData,String domainName,Long loginId,String objectName, boolean includePwdDetails){
		try {
			String windowsLapsResult = "";
			if (objectName != null && !objectName.isEmpty()) {
				PowerShellCommand powerShellCommand = new PowerShellCommand("Get-LapsADPassword");
				powerShellCommand.addParameter("Identity", objectName);
				powerShellCommand.addParameter("AsPlainText");
				// The LAPS cmdlet runs inside Invoke-Command on the remote session $session, so
				// the LAPS module is imported within the script block before the call.
				String remotePowershellWrapper = "Invoke-Command -Session $session -ScriptBlock {ipmo LAPS;";
				remotePowershellWrapper += powerShellCommand.toString();
				remotePowershellWrapper += "};";
				// Only these output properties are kept from the PowerShell result; the JSON keys
				// read below must appear in this list.
				ArrayList neededValuesFromPowerShell = new ArrayList();
				neededValuesFromPowerShell.add("Password");
				neededValuesFromPowerShell.add("ExpirationTimestamp");
				neededValuesFromPowerShell.add("PasswordUpdateTime");
				neededValuesFromPowerShell.add("Account");
				neededValuesFromPowerShell.add("Source");
				windowsLapsResult = ADHandler.executeRemoteCmd(domainName, loginId, remotePowershellWrapper, neededValuesFromPowerShell);
				// An empty string or "[]" means the remote command found no LAPS entry for the
				// object, and resultData is left untouched.
				if(windowsLapsResult != null && !windowsLapsResult.equals("") && !windowsLapsResult.equals("[]")){
					String lapsPwdValue = "";
					String lapsExpirationTime = "";
					String passwordUpdatedTime = "";
					Boolean isDSRMPassword=false;
					String accountName="";
					if(!windowsLapsResult.isEmpty()){
						JSONArray domainDetailsArray = new JSONArray(windowsLapsResult);
						// Only the first element of the returned array is read; further entries
						// are dropped.
						JSONObject lapsDetails = domainDetailsArray.optJSONObject(0);
						// Entries whose Source is LegacyLapsCleartextPassword are ignored here, so
						// isWindowsLapsPresent stays unset and nothing else is filled for them.
						if(!lapsDetails.optString("Source").equalsIgnoreCase("LegacyLapsCleartextPassword")){
							resultData.put("isWindowsLapsPresent", true);
							lapsPwdValue = lapsDetails.optString("Password", "");
							lapsExpirationTime = lapsDetails.optString("ExpirationTimestamp");
							passwordUpdatedTime = lapsDetails.optString("PasswordUpdateTime");
							accountName = lapsDetails.optString("Account");
							isDSRMPassword = lapsDetails.optString("Source").equalsIgnoreCase("EncryptedDSRMPassword");
							resultData.put("isDSRMPassword",isDSRMPassword);
							// A DSRM password is stored under keys 3054/3050, any other source
							// under 3055/3051, so the two account and password pairs never share a
							// key.
							if(isDSRMPassword){
								resultData.put("3054",accountName);
								// The password value is written only when includePwdDetails is
								// true; account, expiry and update times are written either way.
								if(includePwdDetails){
									resultData.put("3050",lapsPwdValue);
								}
							}else{
								resultData.put("3055",accountName);
								if(includePwdDetails){
									resultData.put("3051",lapsPwdValue);
								}
							}
							resultData.put("3052",lapsExpirationTime);
							resultData.put("3053",passwordUpdatedTime);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to o365MemberOfList and o365MemberOfAttributes 
	 * Functionality: used to get data for o365 entitlemnts tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getM365EntitlementsData(ArrayList o365MemberOfList, ArrayList o365MemberOfAttributes,
			ArrayList mainHeading, Properties subHeading, Hashtable columnHash, String domainName, String guid,
			Long loginId, JSONObject resultData, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured) {

		try {
			String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid,loginId);		
			// This compares references with !=, so only the literal "" object is caught here; a
			// different empty string still gets through.
			if (o365ObjectId != null && o365ObjectId != "") {
				o365MemberOfList.addAll(getO365MemberOfTableData(o365ObjectId, new JSONObject(), false, false, domainName));
				// Headings, sub-headings and columns are added to the caller's collections only
				// when at least one membership row exists.
				if (o365MemberOfList != null && o365MemberOfList.size() > 0) {
					// attribute ids left out of the entitlements table
					ArrayList skippedAttribList = new ArrayList<>(Arrays.asList(17001, 17004,
																17005, 17009, 17011,
																17017, 17350, 17017,
																17348, 17351,
																17352, 17353,
																17354, 17355,
																17356));
							o365MemberOfAttributes.addAll(getColumnList(skippedAttribList,"o365User"));

							ArrayList o365MainHeading = getMainHeadingData("o365User","m365Entitlements",hasGAppsConfigured,isLapsSettingsConfigured,false);
							Properties o365SubHeading = getSubHeadingData(o365MainHeading,"o365User",hasGAppsConfigured,isLapsSettingsConfigured,false);
							Hashtable O365Hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("o365User");		
							// Fills resultData with the o365User properties for the M365 object
							// id, not the AD guid.
							getObjectPropertiesFromDB(O365Hash, o365MainHeading, o365SubHeading , "o365User", o365ObjectId,resultData,domainName);				
							mainHeading.addAll(o365MainHeading);
					        subHeading.putAll(o365SubHeading);	        
					        columnHash.putAll(O365Hash);
					        
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to groupMemList and groupMemAttributes 
	 * Functionality: used to get data for group membership tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getGroupMembershipData(ArrayList groupMemList, ArrayList groupMemAttributes,Hashtable multipleValuesSids,Hashtable<String,ArrayList<ArrayList<String>>> groupkeyVsHierarchyValue,JSONObject tablePropsData,String guid,String domainName, Long loginId, ArrayList mainHeadingList) {
		JSONObject tableProp = new JSONObject();
		try {
			if(tablePropsData.has("groupMemberShip")){
				tableProp = (JSONObject) tablePropsData.get("groupMemberShip");
			}
			// Without a "groupMemberShip" entry in tablePropsData an empty JSONObject is passed,
			// so default table settings apply.
			Properties prop = fillGroupMemberShipData(tableProp,guid,loginId,domainName,true);
			// The tab heading and row data are added only when rows exist, but the column
			// attributes below are always added.
			if(prop.containsKey("list") && ((ArrayList)prop.get("list")).size() > 0){
				mainHeadingList.add("admp.common.attrib_disp_name.group_selection");
				groupMemList.addAll((ArrayList)prop.get("list"));
				multipleValuesSids.putAll((Hashtable)prop.get("multipleValuesSids"));
				groupkeyVsHierarchyValue.putAll((Hashtable)prop.get("keyVsHierarchyValue"));
			}
			Hashtable groupMemHash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("groupMemberShip");
			Enumeration e = groupMemHash.keys();
	        while(e.hasMoreElements()){
	          Integer key = (Integer)e.nextElement();
	          groupMemAttributes.addAll((ArrayList)groupMemHash.get(key));
	        }
	        //Adding Access Hierarchy attribute Value to the table
	        Properties accessHirarchyProp =new Properties();
	        // A synthetic column with id 1 is appended last so each row can show its access
	        // hierarchy, keyed through groupkeyVsHierarchyValue.
	        accessHirarchyProp.put("ATTRIB_ID",1);
	        accessHirarchyProp.put("ATTRIB_COLUMN_NAME","ACCESS_HIERARCHY");
	        accessHirarchyProp.put("ATTRIB_DISP_NAME","admp.adexplorer.fsm.heading.access_hierarchy");
	        groupMemAttributes.add(accessHirarchyProp);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to fsmPermissionList and fsmAttributes 
	 * Functionality: used to get data for ntfs permission tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getNTFSPermissionData(ArrayList fsmAttributes, ArrayList fsmPermissionList,Hashtable<String,ArrayList<String>> keyVsHierarchyValue,ArrayList mainHeadingList,JSONObject tablePropsData,String guid,String domainName,  AdventNetResourceBundle rb) {
		JSONObject tableProp = new JSONObject();
		try {
			if(tablePropsData.has("permission")){
				tableProp = (JSONObject) tablePropsData.get("permission");
			}
			// The folder permission lookup runs with CommonUtil.ADMIN_LOGIN_ID rather than the
			// caller's login.
			Properties prop = ReportESUtil.getFolderReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tableProp,true);
			if(prop.containsKey("list") && ((ArrayList)prop.get("list")).size() > 0){
				mainHeadingList.add("admp.mgmt.category.file_server_management");
				fsmPermissionList.addAll((ArrayList)prop.get("list"));
			if(prop.containsKey("keyVsHierarchyValue")){
				keyVsHierarchyValue.putAll((Hashtable)prop.get("keyVsHierarchyValue"));
				}
			}
			Hashtable fsmAttributeHash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("fileServerPermission");
			ArrayList list = new ArrayList();
	        Enumeration e = fsmAttributeHash.keys();
	        while(e.hasMoreElements()){
	          Integer key = (Integer)e.nextElement();
	          list.addAll((ArrayList)fsmAttributeHash.get(key));
	        }
	        // Called before getAttributes so that the PATH replacement runs on the list that is
	        // already filtered.
	        ReportAttributeHandler.skipFSMAttribLists(list);
			// The INPUT_DN column is replaced with PATH in the attribute list, as the call
			// arguments indicate.
			list = getAttributes(list,"INPUT_DN","PATH");
	        //Adding Access Hierarchy attribute Value to the table
	        Properties accessHirarchyProp =new Properties();
	        accessHirarchyProp.put("ATTRIB_ID",1);
	        accessHirarchyProp.put("ATTRIB_COLUMN_NAME","ACCESS_HIERARCHY");
	        accessHirarchyProp.put("ATTRIB_DISP_NAME","admp.adexplorer.fsm.heading.access_hierarchy");
	        list.add(accessHirarchyProp);
	        fsmAttributes.addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to securityAclsList and securityAclsAttributes 
	 * Functionality: used to get data for security acls tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getSecurityAclsData(ArrayList securityAclsAttributes, ArrayList securityAclsList,Hashtable<String,ArrayList<String>> keyVsHierarchyValue,ArrayList mainHeadingList,JSONObject tablePropsData,String guid,String domainName,  AdventNetResourceBundle rb) {
		JSONObject tableProp = new JSONObject();
		try {
			if(tablePropsData.has("securityacls")){
				tableProp = (JSONObject) tablePropsData.get("securityacls");
			}
			// The security ACL lookup also runs with CommonUtil.ADMIN_LOGIN_ID.
			Properties prop = ReportESUtil.getSecurityACLsReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tableProp,true);
			if(prop.containsKey("list") && ((ArrayList)prop.get("list")).size() > 0){
				mainHeadingList.add("admp.ad_explorer.view_props.common.heading.ad_object_permission");
				securityAclsList.addAll((ArrayList)prop.get("list"));
				if(prop.containsKey("keyVsHierarchyValue")){
					keyVsHierarchyValue.putAll((Hashtable)prop.get("keyVsHierarchyValue"));
					}
			}
			Hashtable securityAclsAttributeHash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("securityacls");
			ArrayList list = new ArrayList();
	        Enumeration e = securityAclsAttributeHash.keys();
	        while(e.hasMoreElements()){
	          Integer key = (Integer)e.nextElement();
	          list.addAll((ArrayList)securityAclsAttributeHash.get(key));
	        }
	        // The same INPUT_DN to PATH column swap as the NTFS permission tab.
	        list = getAttributes(list,"INPUT_DN","PATH");
	        //Adding Access Hierarchy attribute Value to the table
	        Properties accessHirarchyProp =new Properties();
	        accessHirarchyProp.put("ATTRIB_ID",1);
	        accessHirarchyProp.put("ATTRIB_COLUMN_NAME","ACCESS_HIERARCHY");
	        accessHirarchyProp.put("ATTRIB_DISP_NAME","admp.adexplorer.fsm.heading.access_hierarchy");
	        list.add(accessHirarchyProp);
	        securityAclsAttributes.addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to objectOUsDetailsList and oUsAttributes 
	 * Functionality: used to get data for ou's tab in the object properties page.
	 *** ------------------------------------------------------------------------------------------------
	 */
	private void getOUObjectData(ArrayList objectOUsDetailsList, ArrayList<Properties> oUsAttributes, ArrayList mainHeading,
			String guid, String domainName, Long loginId, ADMPAuthObject authObject,boolean isExport,JSONObject tablePropsData) {
		JSONObject tableProp = new JSONObject() ;
		try {
			ArrayList<Integer> attribIds = new ArrayList<Integer>();	
			attribIds.add(8001);		
			attribIds.add(8008);		
			attribIds.add(8005);		
			attribIds.add(8006);		
			ArrayList attribList = ReportAttributeHandler.getInstance().getAttributeProps(attribIds);
			// move the last attribute to the second column
			attribList.add(1, attribList.get(attribIds.size()-1));
			// After the insert at index 1 the moved entry's old copy sits one place further right,
			// at index 4 (attribIds.size()), so that index is the one removed.
			attribList.remove(attribIds.size());	
			// The NAME column is replaced with COMMON_NAME.
			attribList = getAttributes(attribList,"NAME","COMMON_NAME");
			if(tablePropsData.has("Objects")){
				tableProp = (JSONObject) tablePropsData.get("Objects");
			}
			Properties prop = getObjectOUsProp(tableProp, guid, domainName, loginId, authObject, isExport);

			// Columns and heading are added only when the OU holds at least one listed object.
			if (null != prop.get("list") && ((ArrayList) prop.get("list")).size() > 0) {
				objectOUsDetailsList.addAll((ArrayList) prop.get("list"));
				oUsAttributes.addAll(attribList);		        
				mainHeading.add("admp.ad_explorer.ou_objects.heading.details");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Overload that passes empty table properties.
	 */
	private void getAcls(HttpServletRequest request,String tableName,String domainName,String guid,String nodeClicked){
		getAcls(request, tableName, domainName, guid, nodeClicked, new JSONObject());
	}
	
	private void getM365Data(Hashtable columnHash, ArrayList categoryList, Properties subCategoryLists,
    		String domainName, String objectGuid, Long loginId, JSONObject resultData, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured) {
    	try {
    	String o365ObjectId = O365CommandExecutor.getObjectId(domainName, objectGuid,loginId);		
		if (o365ObjectId != null && o365ObjectId != "") {			
			ArrayList o365MainHeading = getMainHeadingData("o365User","o365",hasGAppsConfigured,isLapsSettingsConfigured,false);
			Properties o365SubHeading = getSubHeadingData(o365MainHeading,"o365User",hasGAppsConfigured,isLapsSettingsConfigured,false);
			Hashtable O365Hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("o365User");		
			// Unlike getM365EntitlementsData, the properties are written into the caller's
			// category lists before the o365 headings are appended.
			getObjectPropertiesFromDB(O365Hash, categoryList, subCategoryLists, "o365User", o365ObjectId,resultData,domainName);
			categoryList.addAll(o365MainHeading);
	        subCategoryLists.putAll(o365SubHeading);	        
	        columnHash.putAll(O365Hash);
	        
		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	//below is used to get data during export operation 

	public  ArrayList getDataForExport(String mainHeadingValue,String subHeadingValue,Properties objectProp,Long loginId) {
		String acc;
		int i =0;
		String val;
		ArrayList list = new ArrayList();
		ArrayList <String> row;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		if(mainHeadingValue.equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.object_details") && subHeadingValue.equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.general")) {
			row=new ArrayList();
			i=0;
 		   	// Throws NullPointerException if objectProp has no "Object" entry.
 		   	Properties Object = (Properties)objectProp.get("Object");	
 		   	
 		 
			acc=(String)Object.get("FQDN");
 		  	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.fully_qualified_name"));
 		   	
 		   	if(acc != null && !acc.isEmpty()) {
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	acc=(String)Object.get("whenCreated");
 		   	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.object_created"));		   		
 		   	if(acc != null && !acc.isEmpty()) {   	
						// whenCreated is held as a Windows file-time string; a non-numeric value
						// throws NumberFormatException.
						acc = DateTimeUtil.getDateFromFileTime(Long.parseLong(acc),loginId);
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	acc=(String)Object.get("whenChanged");
 		   	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.object_modified"));		   		
 		    if(acc != null && !acc.isEmpty()) {
						acc = DateTimeUtil.getDateFromFileTime(Long.parseLong(acc),loginId);
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	// toString() runs before the null check, so a missing objectClass throws here; the
 		   	// null test below cannot catch it.
 		   	acc=Object.get("objectClass").toString();
 		  	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.object_class"));
			if(acc != null && !acc.isEmpty()) {
				ArrayList arr=(ArrayList)Object.get("objectClass");
				// The last objectClass entry is shown, the most specific class in AD's ordering,
				// for example "computer" after "top, person, organizationalPerson, user".
				val=(String)arr.get(arr.size()-1);
				row.add(val);
			} else {
				row.add(rb.getString("admp.common.text.not_applicable"));
			}
			list.add(row);row=new ArrayList();i++;
			acc=(String)Object.get("uSNCreated");
			row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.usn_created"));		   		
			if(acc != null && !acc.isEmpty()) {
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	acc=(String)Object.get("uSNChanged");
 		   	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.usn_changed"));		   		
 		   	if(acc != null && !acc.isEmpty()) {
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();
		}
		return list;
	}
	/**
	 * Reads the object from AD, converts its date and group fields for display, and stores the
	 * result under the current session id.
	 */
	public void setObjectPropertiesToCache(String objectClass, String domainName, Long loginId, String guidStr,HttpServletRequest request,String guid,String nodeClicked)  {
		reportLogger.log(Level.INFO,"The objectclass : "+objectClass+" - for the domain : "+domainName);
		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale()); 
		Properties p = getObjectPropertiesFromAD(domainName, loginId, objectClass, guidStr);
		if(objectClass.equalsIgnoreCase("computer")) {
			Properties p1 = (Properties)p.get("General");
			ArrayList bitlokcerInfo = getBitlockerInfo((String)p1.get("name"), domainName);
			p.put("bitlockerDetails", bitlokcerInfo);
			// Without recovery entries, the BitLocker status check result is stored under
			// "status".
			if(bitlokcerInfo.size() == 0) { //No BitLocker Info available, Lets check the status to find out bitlocker
				p.put("status", checkStatus((String)p1.get("name"), domainName,rb));
			}
		}
		// "Object" is removed and put back only after a date is converted; if it has neither
		// whenCreated nor whenChanged it is not restored to p.
		Properties p1 = (Properties)p.remove("Object");
		if(p1 != null) {
			String dateCreated =  (String)p1.remove("whenCreated");
			if(dateCreated != null) {		
				p1.setProperty("whenCreated", DateTimeUtil.getDateFromFileTime(new Long(dateCreated),loginId));
				p.put("Object", p1);
			}
			String dateModified =  (String)p1.remove("whenChanged");
			if(dateModified != null) {			
				p1.setProperty("whenChanged", DateTimeUtil.getDateFromFileTime(new Long(dateModified),loginId));
				p.put("Object", p1);
			}
			if(objectClass.equalsIgnoreCase("group")) {
				Properties genProp =  (Properties)p.remove("General");
				if(genProp != null) {
					String groupScope = (String)genProp.remove("groupType");
					if(groupScope != null) {
						// The raw groupType value is mapped to a resource key and then localised;
						// if groupType is absent, "General" is not put back.
						genProp.setProperty("groupScope", rb.getString(getGroupScope(groupScope)));
						p.put("General", genProp);
					}
				}
			}
			// Caching happens only when p had an "Object" entry; otherwise the session cache is
			// not updated.
			DomainInfoCache.getInstance().setObjectProperties(request.getSession().getId(),p);
		}
		
	}
	
}
