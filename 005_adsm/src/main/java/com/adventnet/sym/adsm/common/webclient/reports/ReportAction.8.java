package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAction extends DispatchAction {

    /**
     * To get the security groups an object is a member of
     *
     * @param request
     * @param response
     */
    public void getMemberOf(HttpServletRequest request, HttpServletResponse
            response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            if (ClientAuthorizationUtil.isAuthorized(request, 3729L)) {
                HttpSession session = request.getSession();
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String domainName = request.getParameter("domainName");
                String tableName = request.getParameter("tableName");
                String colName = request.getParameter("colName");
                String value = request.getParameter("value");
                DataObject dataObj = CommonUtil.getPersistence().get(tableName,new Criteria(Column.getColumn(tableName,colName),value,0));
                if(!dataObj.isEmpty()){
                    Row r = dataObj.getFirstRow(tableName);
                    String objectGUID = (String)r.get("OBJECT_GUID");
                    ArrayList attribList = new ArrayList();
                    attribList.add("memberOf");
                    attribList.add("primaryGroupID");
                    Properties prop = FcExecuteFormFlow.getObjectProperties(objectGUID,domainName,loginId,attribList);
                    Criteria primGrpCrit = null;
                    ArrayList primGrpLst = (ArrayList)prop.get("primaryGroupID");
                    if(primGrpLst != null && primGrpLst.size()>0){
                        String sidEnd = "-"+primGrpLst.get(0);
                        primGrpCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"),sidEnd, 11);
                    }
                    ArrayList memList = (ArrayList)prop.get("memberOf");
                    if((memList != null && memList.size()>0) || primGrpCrit!=null){
                        Criteria crit = null;
                        if(memList != null && memList.size()>0){
                            crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"),memList.toArray(new String[memList.size()]),8);
                       }
                        if(primGrpCrit!=null){
                            if(crit == null){
                                crit = primGrpCrit;
                            }
                            else if(crit!=null){
                                crit = crit.or(primGrpCrit);
                            }
                        }
                        Criteria domainCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),domainName,0);
                        crit = crit.and(domainCrit);
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
                        sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","UNIQUE_ID"));
                        sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"));
                        sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"));
                        sq.setCriteria(crit);
                        DataObject dataObject = CommonUtil.getPersistence().get(sq);
                        Iterator iter = dataObject.getRows("ADSMGroupGeneralDetails");
                        JSONObject selList = new JSONObject();
                        while(iter.hasNext()){
                           Row row = (Row) iter.next();
                           selList.put((String)row.get("SID_STRING"),(String)row.get("GROUP_NAME"));
                        }
                        if(selList.length()>0){
                           responseObj.put("selectedList", selList);
                        }
                    }
                    response.setContentType("application/json");
                    PrintWriter out = response.getWriter();
                    out.println( responseObj.toString());
                    out.flush();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * To fetch and display the share and ntfs permissions
     *
     * @param request
     * @param response
     */
    public void showPermissions(HttpServletRequest request, HttpServletResponse
            response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
            String domainName = request.getParameter("domainName");
            ArrayList inputs = TableUtil.getInputDNs(reqParamsJSON,loginId,domainName);
            String folderName = null;
            String folderLocation = null;
            String genId = null;
            String columnName = "ACE_TYPE";
            if(request.getParameter("columnName") != null){
                columnName = request.getParameter("columnName");
            }
            if(request.getParameter("folderName") != null){
                folderName = request.getParameter("folderName");
            }
            if(request.getParameter("folderLocation") != null) {
                folderLocation = request.getParameter("folderLocation");
            }
            if(request.getParameter("genId") != null){
                genId = request.getParameter("genId");
            }
            String ascending = "true";
            if(request.getParameter("ascending") != null){
                ascending = request.getParameter("ascending");
            }
            String[] keyProps = { "FOLDER_LOCATION", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "SESSION_ID", "INHERITED_ACE", "TRUSTEE_SID"};
            ArrayList shareList = null;
            ArrayList  folderList = null;
            if(reportId.intValue() == 951)
            {
                shareList = ReportResultUtil.getSharePermissions(folderLocation,genId,"share",rb);
                folderList = ReportResultUtil.getSharePermissions(folderLocation,genId,"ntfs",rb);
            }
            else
            {
                    shareList = ADViewerUtil.getACLSForSession("ADSMShareACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);
                    folderList =ADViewerUtil.getACLSForSession("ADSMFolderACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);


            }
                if(shareList!=null && shareList.size()>0){
                  System.out.println("Acl list is Not Empty");
                }
                else
                {
                  System.out.println("Acl list is Empty");
                  ArrayList aclsList = new ArrayList();
                  aclsList = ADHandler.getSharePermissions(domainName,loginId,folderLocation);
                  if(!aclsList.isEmpty())
                   {
                         for(int i=0;i<aclsList.size();i++){
                        Properties props = ((Properties)aclsList.get(i));
                        Properties values  = new Properties();
                        values.put("SESSION_ID", session.getId());
                        values.put("FOLDER_LOCATION", folderLocation);
                        values.put("ACE_TYPE", rb.getString((String)props.get("aceType")));
                        values.put("SECURITY_PRINCIPAL", props.get("trustee"));
                        values.put("INHERITED_ACE",rb.getString((String)props.get("inheritedAce")));      
                        values.put("TRUSTEE_SID",props.get("sid"));
                        Object object = props.get("permission") ;
                        values.put("PERMISSION", ReportResultUtil.splitPermissions(object,rb));
                        values.put("APPLIES_TO", rb.getString((String)props.get("appliesTo")));
                        ADViewerUtil.addACLS("ADSMShareACLs", keyProps, values);
                          }

                    }

                   shareList = ADViewerUtil.getACLSForSession("ADSMShareACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);
                }

                if(folderList!= null && folderList.size()>0){
                  System.out.println("Acl list is Not Empty");
                }
                else
                {
                 ArrayList aclsList = new ArrayList();
                 aclsList = ADHandler.getFolderPermissions(domainName,loginId,folderLocation);
                 if(!aclsList.isEmpty())
                   {
                         for(int i=0;i<aclsList.size();i++){
                        Properties props = ((Properties)aclsList.get(i));
                        Properties values  = new Properties();
                        values.put("SESSION_ID", session.getId());
                        values.put("FOLDER_LOCATION", folderLocation);
                        values.put("ACE_TYPE", rb.getString((String)props.get("aceType")));
                        values.put("SECURITY_PRINCIPAL", props.get("trustee"));
                        values.put("INHERITED_ACE",rb.getString((String)props.get("inheritedAce")));
                        values.put("TRUSTEE_SID", props.get("sid"));
                        Object object = props.get("permission") ;
                        values.put("PERMISSION", ReportResultUtil.splitPermissions(object,rb));
                        values.put("APPLIES_TO", rb.getString((String)props.get("appliesTo")));
                        ADViewerUtil.addACLS("ADSMFolderACLs", keyProps, values);
                          }

                    }
                      folderList =ADViewerUtil.getACLSForSession("ADSMFolderACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);

                 }

            if(shareList != null && shareList.size() >0 )  {
                if(inputs != null) {
                    String tdClass = "blacktxt";
                    for( int i =0; i< shareList.size();i++) {
                        Properties prop = (Properties)shareList.get(i) ;
                        tdClass = "blacktxt";
                        if(inputs.contains((String)prop.get("SECURITY_PRINCIPAL"))){
                            tdClass = "blacktxtbold";
                        }
                        prop.put("tdClass", tdClass);
                    }
                }
            }
            else {
                System.out.println("Acl list is Empty");
            }
            if(folderList!= null && folderList.size()>0) {
                if(inputs != null) {
                    String tdClass = "blacktxt";
                    for( int i =0; i< folderList.size();i++) {
                        Properties prop = (Properties)folderList.get(i) ;
                        tdClass = "blacktxt";
                        if(inputs.contains((String)prop.get("SECURITY_PRINCIPAL"))){
                            tdClass = "blacktxtbold";
                        }
                        prop.put("tdClass", tdClass);
                    }
                }
            }
            else {
                System.out.println("Acl list is Empty");
            }
            String[] shareColumnHeaders = {rb.getString("reports.share_permissions.type"),rb.getString("reports.share_permissions.security_principal"),rb.getString("reports.share_permissions.permission"),rb.getString("reports.share_permissions.applies_to")};
            String[] folderColumnHeaders = {rb.getString("reports.folder_acls.type"),rb.getString("reports.folder_acls.security_principal"),rb.getString("reports.folder_acls.permission"),rb.getString("reports.folder_acls.applies_to"),rb.getString("reports.folder_acls.is_inherited")};
            responseObj.put("shareList", FcJSONUtility.listToJSONArray(shareList));
            responseObj.put("folderList", FcJSONUtility.listToJSONArray(folderList));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println( responseObj.toString());
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * to get filters by users for advanced filter
     *
     * @param request
     * @param response
     */
    public void advancedFilter(HttpServletRequest request, HttpServletResponse response) throws  Exception {
        ArrayList usersList = new ArrayList();
        ArrayList usersDN = new ArrayList();
        ArrayList checkedDN = new ArrayList();
        String dnValueJson = request.getParameter("dnValueJson");
        JSONObject dnToFullName = new JSONObject();
        JSONObject finalDNToFullName = new JSONObject();
        JSONObject responseObj = new JSONObject();
        try{

            if(dnValueJson != null) {
                JSONObject dnAndNameJson = new JSONObject(dnValueJson);
                String domainName = request.getParameter("selectedDomainName");
                HttpSession session  = request.getSession();
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String objectClasses = request.getParameter("objectClasses");
                String chNames = request.getParameter("chNames");
                int startIndex = Integer.parseInt(request.getParameter("startIndex")) - 1;    // -1 because in Js for pagination starIndex start with 1
                if(startIndex == -1) {
                    startIndex = 0;
                }
                int range = Integer.parseInt(request.getParameter("range"));
                String searchText = request.getParameter("searchText");
                if((objectClasses != null) && (chNames != null) ) {
                    StringTokenizer objClassSt = new StringTokenizer(objectClasses,",");
                    StringTokenizer chNamesSt = new StringTokenizer(chNames,",");
                    while(objClassSt.hasMoreTokens()) {
                        ArrayList objectList = new ArrayList();
                        ArrayList unSelectedObjectList = new ArrayList();
                        Hashtable objectDetailsList = new Hashtable();
                        ArrayList objectDN =  new ArrayList();
                        ArrayList objectName = new ArrayList();
                        String objectClass = objClassSt.nextToken();
                        String chName = chNamesSt.nextToken();
                        JSONObject dnList = (JSONObject)dnAndNameJson.get(chName+"_selectedObjects");
                        JSONObject unSelectedDnList = (JSONObject)dnAndNameJson.get(chName+"_unSelectedObjects");
                        for(Iterator it = dnList.keys(); it.hasNext();) {
                            String guid = (String)it.next();
                            String fullName =  (String)dnList.get(guid);
                            checkedDN.add(guid);
                            if(objectClass.equalsIgnoreCase("organizationalUnit")) {
                                guid = OUUtil.getOUDNFromGUID(guid);
                            }
                            if(guid != null && !guid.equalsIgnoreCase("null"))
                            {
                                objectList.add(guid); // selected object
                            }
                            else{
                                 if(DomainUtil.getDomainNamefromDN(fullName).equalsIgnoreCase(domainName)){
                                     objectList.add(fullName); // selected Object
                                 }
                            }
                        }
                        for(Iterator it1 = unSelectedDnList.keys(); it1.hasNext();) {
                            String guid = (String)it1.next();
                            String fullName =  (String)unSelectedDnList.get(guid);
                            checkedDN.add(guid);
                            if(objectClass.equalsIgnoreCase("organizationalUnit")) {
                                guid = OUUtil.getOUDNFromGUID(guid);
                            }
                            if(guid != null && !guid.equalsIgnoreCase("null"))
                            {
                                unSelectedObjectList.add(guid);   // unselected Object
                            }
                            else {
                                if(DomainUtil.getDomainNamefromDN(fullName).equalsIgnoreCase(domainName)){
                                    unSelectedObjectList.add(fullName);  // unselected Object
                                }
                            }
                        }

                        if(objectClass.equalsIgnoreCase("User")) {
                            objectDetailsList = UserHandler.getUserDNFromGuid(objectList);
                        }
                        else if( objectClass.equalsIgnoreCase("organizationalUnit")){
                            Boolean isExcludeChildOU = Boolean.valueOf(request.getParameter("isExcludeChildOU"));
                            objectDetailsList = OUHandler.getChildObjects("User",objectList,unSelectedObjectList,isExcludeChildOU);
                        }
                        else if( objectClass.equalsIgnoreCase("group")){
                            objectDetailsList = GroupHandler.getChildObjects("User",objectList,domainName,loginId);
                        }
                        if(!objectDetailsList.isEmpty()) {
                            objectDN = (ArrayList)objectDetailsList.get("DISTINGUISHED_NAME");
                            objectName = (ArrayList) objectDetailsList.get("FULL_NAME");
                            for(int i = 0; i < objectDN.size(); i++ ) {
                                if(!usersDN.contains(objectDN.get(i))){
                                    usersDN.add(objectDN.get(i));
                                    usersList.add(objectName.get(i));
                                }
                            }
                        }
                    }
                }
                List subDNList = new ArrayList();
                List subNameList = new ArrayList();
                for(int i = 0; i< usersDN.size() ; i++) {
                    if(searchText != null && !searchText.equals("") ) {
                        if(((String)usersList.get(i)).contains(searchText)) {
                            subDNList.add(usersDN.get(i));
                            subNameList.add(usersList.get(i));
                        }
                    }
                    else {
                        subDNList.add(usersDN.get(i));
                        subNameList.add(usersList.get(i));
                    }
                }

                responseObj.put("searchResultCount",subDNList.size());
                range = Math.min(range, subNameList.size() - startIndex);  // number of records display in a page
                subDNList = subDNList.subList(startIndex, startIndex+range);   // sub list of users to display that page
                subNameList = subNameList.subList(startIndex, startIndex+range);  // sublist of full names to display that page
                for(int i= 0; i< subDNList.size(); i++){
                    dnToFullName.put((String)subDNList.get(i),subNameList.get(i)); // sublist to preview on that page
                }
                for(int i= 0; i < usersDN.size() ; i++){  // whole list of data to be loaded
                    finalDNToFullName.put((String)usersDN.get(i),usersList.get(i));
                }
            }
            responseObj.put("selectedList", dnToFullName);
            responseObj.put("finalListToBeLoadedInReport", finalDNToFullName);
            responseObj.put("selectedCount", usersList.size());
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println( responseObj.toString());
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public void getSummaryFilterCount(HttpServletRequest request, HttpServletResponse
            response) throws Exception {
    	try {
    		HttpSession session = request.getSession();
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		String params = request.getParameter("params");
    		JSONObject jsonObject = params != null ? new JSONObject(params) : new JSONObject();
    		jsonObject.put("reportId", request.getParameter("reportId"));
    		jsonObject.put("generationId", request.getParameter("generationId"));
    		jsonObject.put("loginId", loginId);	
    		String viewIdStr = request.getParameter("viewId");
    		if(viewIdStr != null)
    		{
    			jsonObject.put("viewId", Long.valueOf(viewIdStr));
    		}
    		JSONArray filtersCount = ReportESUtil.getSummaryDashBoardDetails(jsonObject, rb);
    		
    		JSONObject responseObj = new JSONObject();

    		responseObj.put("filtersCount", filtersCount);

    		response.getWriter().write(responseObj.toString());
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	
    }
    
    
    public void  getRefineResultFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	Integer reportId = Integer.parseInt(request.getParameter("reportId"));
	JSONObject filterObj = ReportInputUtil.getRefineReultFilter(reportId);
	
	response.setContentType("application/json");
	response.getWriter().write(filterObj.toString());
    }
    
    public void triggerReplication(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		Long generationId = Long.parseLong(request.getParameter("generationId"));
		String domainName = (String) ListenerUtil.getDomainList(generationId).get(0);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONArray selectedList = new JSONArray(request.getParameter("selectedList"));
		
		JSONObject responseObj = ReplicationUtil.triggerReplication(selectedList, domainName, reportId, loginId, rb);
		response.setContentType("application/json");		
		PrintWriter writer   = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}

    public void doReplMgmtAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        
        Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        Long generationId = Long.parseLong(request.getParameter("generationId"));
        String domainName = (String) ListenerUtil.getDomainList(generationId).get(0);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject mgmtParams = new JSONObject(request.getParameter("mgmtParams"));
       
        JSONObject responseObj = ReplicationUtil.doReplMgmtActions(mgmtParams, domainName, reportId, loginId, rb);
        response.setContentType("application/json");        
        PrintWriter writer   = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }

}
