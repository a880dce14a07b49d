/*
 * Serves file-server folder listing and folder-permission requests, all reading the login id and
 * auth object that earlier request handling stored as the ADMP_SESSION_LOGIN_ID and
 * ADMP_AUTH_OBJECT attributes. The folder listing first asks RestAPIFSMHandler whether the login
 * may reach the server in folderPath. It then looks up the popup data model id in the user's popup
 * selection and pages through a PopupManager table model, turning each row into JSON. The group
 * lookup keeps group ACL entries on a folder whose fixed applies-to value, ACE type and exact
 * permission set match the request, and resolves their SIDs through UserMgmtUtil. Setting and
 * removing permissions give an action id to a RestAPIFSMHandler and commit only after its
 * authorization check passes.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.popup.AdvancedFilterObject;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupManager;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelection;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.PopupTabObject;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileServerMgmtAPIcall
{
    public static final Integer ALL_GROUPS = 1;
    public static final Integer GROUPS_WITH_SAME_PERMISSION = 2;
    
    /**
     * Builds FOLDER_COUNT, FOLDER_LIST and STATUS_MESSAGE; when access is denied it returns a
     * count of 0, an empty list and a localized message without querying folders.
     */
    public static JSONObject getFSMFolderList(HttpServletRequest request) throws Exception{
        // startIndex is 1-based and pages default to 25 rows, so with no parameters rows 1 to 25
        // are requested.
        int startIndex = 1;
        int range = 25;
        String domainName = "";
        String searchText = "";
        Integer popupId = 81;
        Integer objectTypeId = 81;
        Integer objViewModelId = 15;
        Integer popupDataModelId = 75;
        String folderPath = null;
        Boolean isRefresh = false;
        JSONObject resultJSON = new JSONObject();
        if (request.getParameter("startIndex") != null){
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that
            // propagates to the caller because only JSONException is caught below.
            startIndex = Integer.parseInt(request.getParameter("startIndex"));
        }
        if (request.getParameter("range") != null){
            range = Integer.parseInt(request.getParameter("range"));
        }
        if (request.getParameter("domainName") != null){
            domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
        }
        if (request.getParameter("searchText") != null) {
            searchText = request.getParameter("searchText");
        }
        if (request.getParameter("folderPath") != null) {
            folderPath = request.getParameter("folderPath");
        }
        if (request.getParameter("refresh") != null) {
            // new Boolean(String) yields true only for "true" in any letter case; any other value,
            // such as "yes", gives false.
            isRefresh = new Boolean(request.getParameter("refresh"));
        }
        ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
        Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
        HttpSession session = request.getSession();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        // folderPath may still be null here, since the parameter is optional.
        if(!RestAPIFSMHandler.isValidFileServer(folderPath, loginId)) {
            resultJSON.put("FOLDER_COUNT",0);
            resultJSON.put("FOLDER_LIST",new JSONArray());
            resultJSON.put("STATUS_MESSAGE", rb.getString("admp.admin.tp_integ.perm_mgmt.not_have_access_to_the_computer"));
            return resultJSON;
        }
        // Scans every tab and filter of the user's popup selection for data models matching the
        // object type and view model; the last match overwrites the id, and with no match the
        // default of 75 stays.
        PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection((long)popupId, loginId);
        Iterator tabIterator = popupSelection.getPopupTabs().iterator();
        while (tabIterator.hasNext()) {
            PopupTabObject tab = (PopupTabObject)tabIterator.next();
            Iterator afoIterator = tab.getAfoList().iterator();
            while (afoIterator.hasNext()) {
                AdvancedFilterObject afo = (AdvancedFilterObject)afoIterator.next();
                if (afo.getObjectTypeId() == objectTypeId) {
                    Iterator pdmIterator = afo.getPopupDataModelList().iterator();
                    while (pdmIterator.hasNext()) {
                        PopupDataModel pdm = (PopupDataModel)pdmIterator.next();
                        if (pdm.getViewModelId() == objViewModelId) {
                            popupDataModelId = pdm.getPopupDataModelId().intValue();
                        }
                    }
                }
            }
        }
        // Get FSM content
        try{
            JSONObject reqParams = new JSONObject();
            reqParams.put("popupId", popupId);
            reqParams.put("objectTypeId", objectTypeId);
            reqParams.put("viewModelId", objViewModelId);
            reqParams.put("popupDataModelId", popupDataModelId);
            reqParams.put("authObject", authObject);
            reqParams.put("domainName", domainName);
            reqParams.put("searchText", searchText);
            reqParams.put("start", startIndex);
            // end is inclusive: startIndex 26 with range 25 gives end 50, so rows 26 to 50 are
            // asked for.
            reqParams.put("end", (int)(startIndex+range-1));
            reqParams.put("range", range);
            reqParams.put("refresh", isRefresh);
            reqParams.put("exchType", 2003);
            JSONObject inputParams = new JSONObject();
            inputParams.put("isWorkFlowMode", true).put("isAPICall", true);
            reqParams.put("inputParams", inputParams);
            // An empty folderPath is treated like a missing one, and no folderPath key is sent.
            if(folderPath!=null && !folderPath.equals("")){
                reqParams.put("folderPath", folderPath);
            }
            PopupReqParams popupReqParams = new PopupReqParams(reqParams);
            popupReqParams.setLoginId(loginId);
            popupReqParams.setSessionId(session.getId());
            popupReqParams.setRb(rb);
            PopupTableDataModel iDataModel = (PopupTableDataModel)PopupManager.getDataModel(popupReqParams);
            // FOLDER_COUNT is the total across all pages, while the loop below emits only the rows
            // of the current page.
            resultJSON.put("FOLDER_COUNT",iDataModel.getTotalResultCount());
            JSONArray folderArray = new JSONArray();
            if(iDataModel.getTotalResultCount() > 0) {
                for (int j = 0; j < iDataModel.getTableData().size(); j++) {
                    JSONObject folderDetails = new JSONObject();
                    // Columns 0, 2 and 3 of each row hold path, type and name; column 1 is not
                    // copied.
                    folderDetails.put("FOLDER_PATH", (String)iDataModel.getValueAt(j, 0));
                    folderDetails.put("FOLDER_TYPE", (String)iDataModel.getValueAt(j, 2));
                    folderDetails.put("FOLDER_NAME", (String)iDataModel.getValueAt(j, 3));
                    folderArray.put(folderDetails);
                }
            }
            resultJSON.put("FOLDER_LIST", folderArray);
            resultJSON.put("STATUS_MESSAGE", "SUCCESS");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return resultJSON;
    }
    
    /**
     * Returns GROUP_COUNT and GROUP_LIST, the latter keyed by the keys of the resolved properties
     * table; permissions is a JSON array of integers, and when it is absent the list stays empty,
     * so only ACL entries with no permission values can match.
     */
    public static JSONObject getGroupsWithSamePermission(HttpServletRequest request) throws Exception{
        JSONObject resultJSON = new JSONObject();
        String folderPath = request.getParameter("folderPath");
        String folderType = request.getParameter("folderType");
        // Fixed filters: only entries whose appliesToVal is 3 and aceTypeVal is 0 are kept.
        Long appliesToVal = 3L;
        Long aceTypeVal = 0L;
        ArrayList<Long> permissionVals = new ArrayList<Long>();
        if (request.getParameter("permissions") != null) {
            JSONArray permissionValJSON = new JSONArray(request.getParameter("permissions"));
            for(int i=0; i<permissionValJSON.length(); i++){
                permissionVals.add(new Long(permissionValJSON.getInt(i)));
            }
        }
        Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        ArrayList<String> sidList = new ArrayList<String>();
        ArrayList<Properties> permProps = FileServerMgmtUtil.getFolderPermissions(authObject, folderPath, loginId, rb, false, folderType, false, false);
        for(Properties permProp : permProps){
            String pObjectType = (String)permProp.get("objectType");
            Long pAppilesToVal = (Long)permProp.get("appliesToVal");
            Long pAceTypeVal = (Long)permProp.get("aceTypeVal");
            ArrayList<Long> pPermissionVals = (ArrayList<Long>)permProp.get("permissionVals");
            // Order-insensitive match: sizes must agree and each of the entry's values must appear
            // in the request, so a requested [1, 4] matches an entry holding [4, 1] but not one
            // holding [1].
            Boolean samePermission = (pPermissionVals.size() == permissionVals.size());
            if(samePermission){
                for(Long permVal : pPermissionVals){
                    if(!permissionVals.contains(permVal)){
                        samePermission = false;
                        break;
                    }
                }
            }
            // A null objectType skips the entry; the type comparison ignores case, so "Group" also
            // counts.
            if(pObjectType!=null && pObjectType.equalsIgnoreCase("group") && pAppilesToVal.equals(appliesToVal) && pAceTypeVal.equals(aceTypeVal) && samePermission){
                String sid = (String)permProp.get("sid");
                sidList.add(sid);
            }
        }
        Hashtable<String, Properties> sidProps = UserMgmtUtil.getObjectPropsFromSIDList(authObject, sidList, authObject.getDomainOUsMap());
        JSONObject groupList = new JSONObject();
        for(String sid : sidProps.keySet()){
            groupList.put(sid, FcJSONUtility.propertiesToJSONObject(sidProps.get(sid)));
        }
        // The count comes from the resolved table, so it equals the number of GROUP_LIST keys.
        resultJSON.put("GROUP_COUNT",sidProps.size());
        resultJSON.put("GROUP_LIST",groupList);
        return resultJSON;
    }
	
	/**
	 * Action id 1909 selects the set operation; when checkAuthorization fails, fillResultFormat
	 * builds the reply and nothing is committed.
	 */
	public static JSONArray setFolderPermissions(HttpServletRequest request) throws Exception {
        JSONArray jsonArray = new JSONArray();
        RestAPIFSMHandler fsmHandler = new RestAPIFSMHandler(request);
        fsmHandler.setActionId(1909L);
        if (!fsmHandler.checkAuthorization()) {
            fsmHandler.fillResultFormat();
            jsonArray = fsmHandler.getFormattedResult();
            return jsonArray;
        }
        fsmHandler.commitAPIRequest();
        jsonArray = fsmHandler.getFormattedResult();
        return jsonArray;
    }

    /**
     * Same sequence as setFolderPermissions with action id 1910; the reply is the handler's
     * formatted result in both branches.
     */
    public static JSONArray removeFolderPermissions(HttpServletRequest request) throws Exception {
        JSONArray jsonArray = new JSONArray();
        RestAPIFSMHandler fsmHandler = new RestAPIFSMHandler(request);
        fsmHandler.setActionId(1910L);
        if (!fsmHandler.checkAuthorization()) {
            fsmHandler.fillResultFormat();
            jsonArray = fsmHandler.getFormattedResult();
            return jsonArray;
        }
        fsmHandler.commitAPIRequest();
        jsonArray = fsmHandler.getFormattedResult();
        return jsonArray;
    }
}
