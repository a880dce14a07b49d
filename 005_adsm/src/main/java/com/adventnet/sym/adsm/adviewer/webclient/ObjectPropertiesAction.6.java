package com.adventnet.sym.adsm.adviewer.webclient;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADClientUtil;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportESUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction{

    static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Gathers the properties and tab data of a directory object and writes them as JSON,
     * or runs the export when methodToCall is "export".
     */
    public void getObjectProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj=new JSONObject();
        try
        {
            HttpSession session=request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject paramsObject = new JSONObject(request.getParameter("params"));

            String domainName=(String)paramsObject.get("domainName");
            
            String guid= paramsObject.has("guid")? (String)paramsObject.get("guid") : null;
            String objectClass= paramsObject.has("objectClass")? (String)paramsObject.get("objectClass") : "";

            String objectName = paramsObject.has("objectName")? (String)paramsObject.get("objectName") : null;

            if(domainName == null) {
            	Properties selectedDomain= HDTDomainHandler.getSelectedDomain(loginId);
            	domainName = selectedDomain.getProperty("DOMAIN_NAME");
            }

			// Containers are stored under the organizationalUnit class, so lookups map "container"
			// to it while objectClass keeps the caller's value for the response and the checks
			// below.
			String objClass = objectClass.equalsIgnoreCase("container") ? "organizationalUnit" : objectClass;
			Row r=DirectoryObjectAPI.getInstance().getObject(guid, objClass);
			
			String nodeClicked = "";
			if (r != null) {
				nodeClicked = (String)r.get("DISTINGUISHED_NAME");
				String columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "name");
				// A name from the stored row overrides any objectName the client sent; the cn
				// column is used only when neither the row nor the client gave a name.
				if(columnName != null && r.get(columnName) != null) {
					objectName = (String)r.get(columnName);
				}
				if(objectName == null) {
					columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "cn");
					objectName = (String)r.get(columnName);	
			}
			}
			else {
				ArrayList attribList = new ArrayList();
				attribList.add("distinguishedName");
				// When no stored row exists, the distinguished name is looked up live in the
				// directory by the GUID without its braces. With "{abc-123}" the lookup gets
				// "abc-123"; a guid with no braces, or a null guid, throws here and lands in the
				// outer catch, so nothing is written.
				String guidStr = guid.substring(guid.indexOf("{")+1,guid.lastIndexOf("}"));
				Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, guidStr, attribList);
				ArrayList list = (ArrayList)prop.get("distinguishedName");
				nodeClicked = (String) list.get(0);
			}
			
			boolean isOu = false;
			if(objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("organizationalUnit")) {
				isOu = true;
			}
			
			// Entitlement requests are checked against the entitlements tab, others against AD Explorer access to the object
			Boolean isEntitlement = paramsObject.has("isEntitlement") ? (Boolean)paramsObject.get("isEntitlement") : false;
			// Entitlement requests need the entitlements tab right for the domain; all others need
			// AD Explorer rights on this exact object, with OU-scoped checking for containers and
			// OUs. An unauthorized call gets only isAuthorized=false.
			if ((isEntitlement && ClientAuthorizationUtil.isAuthorized(request, domainName, ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID)) || (!isEntitlement && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID,	authObject,isOu))) {
            try
            {
            	JSONObject tablePropsData = new JSONObject();
            	JSONObject tablePropObj = null;

            	boolean hasEntitlements = ACCUtil.isACCLicensed();

            	String method = paramsObject.has("methodToCall") ? (String)paramsObject.get("methodToCall") : null;

                String selectedObjectTab = paramsObject.has("selectedObjectTab") ? (String)paramsObject.get("selectedObjectTab") : null;
                tablePropsData = paramsObject.has("tablePropsData") ? (JSONObject)paramsObject.get("tablePropsData") : new JSONObject();

                boolean hasGAppsConfigured=false;
				boolean isLapsSettingsConfigured = false;
                if(objectClass.equalsIgnoreCase("User")) {
                	hasGAppsConfigured=GAppsAdminConfiguration.getGAppsConfigData(domainName,CommonUtil.ADMIN_LOGIN_ID) != null;
                }
                if(objectClass.equalsIgnoreCase("Computer")){
					isLapsSettingsConfigured= HelpdeskUtil.isSettingsEnabledForHDT(loginId,"LAPS_SETTINGS");
				}
                
                // An export writes its own response through exportADExplorerData; none of the JSON
                // below is sent on this path, and export errors are only printed.
                if(method!=null && method.equalsIgnoreCase("export"))
                {
                	try {
                		String reportType = paramsObject.has("reportType") ? (String)paramsObject.get("reportType") : null;
                		exportADExplorerData(request,response,domainName,loginId,reportType,guid,objectClass,objectName,nodeClicked,tablePropsData,hasGAppsConfigured,hasEntitlements,isLapsSettingsConfigured);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                }
                else
                {
                	// Without a non-empty guid nothing is written at all, so the client receives
                	// an empty response body.
                	if(guid!=null && !guid.equalsIgnoreCase("") && objectClass != null) {
						
						if(objectClass.equalsIgnoreCase("user")){
							// A user object also reports whether it maps to a Microsoft 365
							// object, whatever tab is selected. The != "" test compares
							// references, so only a null id or the interned empty literal counts
							// as absent; a blank string built elsewhere still reads as a match.
							String o365ObjectId = O365CommandExecutor.getObjectId(domainName,guid,loginId);
							if (o365ObjectId != null && o365ObjectId != "")
								responseObj.put("isM365User", true);
							else
								responseObj.put("isM365User", false);
						}

                		// This takes up to the first closing brace, while the lookup above takes
                		// up to the last one; both give the same text only when the guid holds one
                		// pair of braces.
                		String guidStr = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
                		// selectedObjectTab has no default, so a request without it throws here;
                		// the inner catch prints it and no response is written.
                		if(selectedObjectTab.equalsIgnoreCase("activeDirectory")){
                			
                			ArrayList objectPropList=fillObjectProperties(request, objectClass, guid, domainName, loginId,hasGAppsConfigured, selectedObjectTab,isLapsSettingsConfigured,objectName,rb);
                			responseObj.put("objectPropList", objectPropList);
                			
                		} else if(selectedObjectTab.equalsIgnoreCase("o365")){ 	

							boolean o365Disabled = true;
							// The o365 tab loads properties only when Office 365 is configured for
							// the domain and the user maps to an object there; otherwise an empty
							// list is sent along with the o365Disabled flag.
							if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
								o365Disabled = false;
							}
							responseObj.put("o365Disabled",o365Disabled);

				    		ArrayList objectPropList = new ArrayList();
							if(!o365Disabled) {
								String o365ObjectId = O365CommandExecutor.getObjectId(domainName,guid,loginId);
								if(o365ObjectId != null && o365ObjectId != "") {
									objectPropList=fillObjectProperties(request, "o365User", o365ObjectId, domainName, loginId, hasGAppsConfigured, selectedObjectTab,isLapsSettingsConfigured,objectName,rb);
						    }
								}
							responseObj.put("objectPropList", objectPropList);
						} else if(selectedObjectTab.equalsIgnoreCase("acls")){ 

							// The cache is refreshed only when the tree node itself was clicked,
							// so paging or sorting within the ACL tab reuses the cached object
							// data.
							boolean isNodeClicked = paramsObject.has("isNodeClicked") ? (Boolean)paramsObject.get("isNodeClicked") : false;
							if(isNodeClicked) {
								setObjectPropertiesToCache(objectClass,domainName,loginId,guidStr,request,guid,nodeClicked);
							}
							tablePropObj = new JSONObject();
							if(tablePropsData.has("acls"))
								tablePropObj = (JSONObject)tablePropsData.get("acls");
							getAcls(request, "ADSMADExplorerACLs", domainName,guid,nodeClicked,tablePropObj);
							// getAcls hands its result back through the request attribute "list"
							// rather than a return value.
							ArrayList aclDetailsList = (ArrayList)request.getAttribute("list");
							responseObj.put("tableDataList",aclDetailsList);

						} else if(selectedObjectTab.equalsIgnoreCase("Objects")) {	

							tablePropObj = new JSONObject();
							if(tablePropsData.has("Objects"))
								tablePropObj = (JSONObject)tablePropsData.get("Objects");

							Properties prop = getObjectOUsProp(tablePropObj,guid,domainName,loginId,authObject,false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
						}
						else if(hasEntitlements && selectedObjectTab.equalsIgnoreCase("permission") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
							
							tablePropObj = new JSONObject();
							if(tablePropsData.has("permission"))
								tablePropObj = (JSONObject)tablePropsData.get("permission");
							// Entitlement reports run under the admin login id, so what the caller
							// may see is decided only by the object checks above.
							Properties prop = ReportESUtil.getFolderReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tablePropObj,false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
							responseObj.put("generatedTime",prop.get("generatedTime"));
							responseObj.put("keyVsHierarchyValue",prop.get("keyVsHierarchyValue"));
							responseObj.put("scrollProps",prop.get("scrollProps"));
						}
						else if(hasEntitlements && selectedObjectTab.equalsIgnoreCase("securityacls") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
							
							tablePropObj = new JSONObject();
							if(tablePropsData.has("securityacls"))
								tablePropObj = (JSONObject)tablePropsData.get("securityacls");
							Properties prop = ReportESUtil.getSecurityACLsReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tablePropObj,false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
							responseObj.put("generatedTime",prop.get("generatedTime"));
							responseObj.put("keyVsHierarchyValue",prop.get("keyVsHierarchyValue"));
							responseObj.put("scrollProps",prop.get("scrollProps"));
																				responseObj.put("hierarchyKeyCol", "TRUSTEE_OBJECT_GUID");
			
						}
						else if (hasEntitlements && selectedObjectTab.equalsIgnoreCase("groupMemberShip") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
							
							// Unlike the other tabs, tablePropObj stays null here when the client
							// sends no groupMemberShip settings.
							if (tablePropsData.has("groupMemberShip"))
								tablePropObj = (JSONObject) tablePropsData.get("groupMemberShip");
							
							Properties prop = fillGroupMemberShipData(tablePropObj, guid, loginId, domainName, false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
							responseObj.put("generatedTime",prop.get("generatedTime"));
							responseObj.put("keyVsHierarchyValue",prop.get("keyVsHierarchyValue"));
						}
						else if (hasEntitlements && selectedObjectTab.equalsIgnoreCase("m365Entitlements") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {	
											
							tablePropObj = new JSONObject();
							if(tablePropsData.has("m365Entitlements"))
								tablePropObj = (JSONObject)tablePropsData.get("m365Entitlements");

							Boolean refresh = paramsObject.has("refresh")?paramsObject.getBoolean("refresh"):false;
							
							String o365ObjectId = O365CommandExecutor.getObjectId(domainName,guid,loginId);
							if(o365ObjectId != null && o365ObjectId != "") {

								boolean o365Disabled = true;
								if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
									o365Disabled = false;
								}
								responseObj.put("o365Disabled",o365Disabled);

								if(!o365Disabled){
									
									ArrayList memberOfTableData = getO365MemberOfTableData(o365ObjectId,tablePropObj,false,refresh,domainName);
									responseObj.put("tableDataList",memberOfTableData);

									// The total is counted by fetching the member list a second
									// time with the boolean flag set to true, then taking its
									// size, so every request makes two calls.
									responseObj.put("totalCount",getO365MemberOfTableData(o365ObjectId,tablePropObj,true,refresh,domainName).size());

									ArrayList objectPropList=fillObjectProperties(request, "o365User", o365ObjectId, domainName, loginId,hasGAppsConfigured, selectedObjectTab,isLapsSettingsConfigured,objectName,rb);
									responseObj.put("objectPropList", objectPropList);

									if(tablePropObj.has("searchText"))
										responseObj.put("searchText", tablePropObj.getString("searchText"));
								}
						}
						}
						responseObj.put("icon", ADClientUtil.getIcon(objectClass));
						responseObj.put("objectName", objectName);
						responseObj.put("guid", guid);
						responseObj.put("domainName", domainName);
						responseObj.put("objectClass", objectClass);

						responseObj.put("selectedObjectTab", selectedObjectTab);
						responseObj.put("nodeClicked",nodeClicked);
						// Fields from here on go out for every non-export tab, including tabs
						// whose rights check failed above.
						reportLogger.log(Level.INFO, "********ObjectPropertiesAction*********");
						// This match is case-sensitive unlike the other class checks, so "User"
						// gets no delete or modify flags.
						if(objectClass.equals("user")){
						
							boolean deleteProp = DeprovisionUtil.checkDeleteProp(domainName);
							Boolean isDemo = CommonUtil.isDemo();
							Boolean isFirstDelete=false;
							// IS_FIRST_DELETE is read only for callers who pass the 5000
							// authorization check; everyone else gets false.
							if(ClientUtil.checkAuthorization(request, 5000L))
								isFirstDelete = AdminUtil.getRefValue("IS_FIRST_DELETE");
							responseObj.put("isDemo", isDemo);
							responseObj.put("deleteProp", deleteProp);
							responseObj.put("isFirstDelete", isFirstDelete);
							responseObj.put("isAuthorizedForModifyUser", ClientUtil.checkAuthorization(request, domainName, DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID.longValue()));
							responseObj.put("isAuthorizedForDeleteUser", ClientUtil.checkAuthorization(request, domainName, DelegationUtil.DELETE_SINGLE_USER_ACTION_ID.longValue()));
						}
						else if(objectClass.equalsIgnoreCase("computer")){
							responseObj.put("isAuthorizedForModifyComputer", ClientUtil.checkAuthorization(request, domainName, DelegationUtil.MODIFY_COMPUTER_ACTION_ID.longValue()));
						}

						if (selectedObjectTab.equalsIgnoreCase("history") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.HISTORY_TAB_ACTION_ID, authObject,false)) {
							JSONArray filterList = new JSONArray();
							
							// The keys 1 to 3 are the history filter choices the client sends
							// back: all, certification and change history.
							filterList.put(new JSONObject().put("1",rb.getString("admp.adexplorer.history.option.all_history")));
							filterList.put(new JSONObject().put("2",rb.getString("admp.adexplorer.history.option.certification_history")));
							filterList.put(new JSONObject().put("3",rb.getString("admp.adexplorer.history.option.change_history")));
							
							responseObj.put("filterList",filterList);
							
							fillAuditObjectProperties(guid,loginId,rb,responseObj,domainName);
						}

						responseObj.put("isAuthorizedForSecurityDelegation",  ClientUtil.checkAuthorization(request, domainName, 1806L));

						ClientUtil.writeJSONResponse(response,responseObj);
					}
            	}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
		else {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
