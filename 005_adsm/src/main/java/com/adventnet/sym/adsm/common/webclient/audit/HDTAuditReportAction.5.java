package com.adventnet.sym.adsm.common.webclient.audit;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditReportAction extends DispatchAction {
    
    static AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle();
    public static final Integer[] htmlNoEscapeListIds = {11149};
   /**
    * Loads audit rows from archived tables for the selected technicians and date range. It mounts
    * or unmounts archives as the request needs and writes columns, rows, count and mounted
    * archives as JSON. Data is processed only when the user holds the view-archive permission, but
    * a response is always written.
    */
   public void viewArchivedAudits(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale=request.getLocale();

        // rb is a shared static field, so each request replaces the bundle that concurrent
        // requests also read.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject auditObj = new JSONObject();
        boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_VIEW_ARCHIVE_ID);
        auditObj.put("isAuthorized",isAuthorized);
        String statusMessage="";
        String status="success";
        if(isAuthorized){
            try {
                int count = 0;
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONArray resultList = new JSONArray();
                String archiveName = null ;
                String restoreWFString =null;
                boolean restoreWFTables = false;
                String restoreOrchString =null;
                boolean restoreOrchTables = false;
                if(params.has("archiveName")){
                    archiveName = params.getString("archiveName");
                }
                if(params.has("restoreWFTables")){
                    restoreWFString = params.get("restoreWFTables").toString();
                }
                // The flag is accepted whether it arrives as a boolean or a string, compared
                // case-insensitively. Anything other than "true" leaves it false.
                if(restoreWFString!=null && restoreWFString.equalsIgnoreCase("true")){
                    restoreWFTables = true;
                }
                if(params.has("restoreOrchTables")){
                    restoreOrchString = params.get("restoreOrchTables").toString();
                }
                if(restoreOrchString!=null && restoreOrchString.equalsIgnoreCase("true")){
                    restoreOrchTables = true;
                }
                ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(7003), loginId);
                JSONArray auditCols = new JSONArray();
                int startIndex = params.getInt("startIndex");
                int range = params.getInt("range");
                String sortColumn = params.getString("sortCol");
                Boolean sortingOrder = params.getBoolean("sortingOrder");
                JSONObject selectedDateRange = params.getJSONObject("selectedDateRange");
                Long startTime = 0l;
                Long endTime = 0l;
                String startDate = selectedDateRange.get("startDate").toString();
                String endDate = selectedDateRange.get("endDate").toString();
                

                // Without a date criteria id, the range runs from the parsed start date to now.
                if(selectedDateRange.has("dateCriteriaId")){
                    Integer dateCriteriaId = selectedDateRange.getInt("dateCriteriaId");
                    // Criteria 45 leaves startTime at 0, so the range covers everything up to now.
                    if (dateCriteriaId.equals(45)) {
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        endTime = cal.getTimeInMillis();
                    } else if (Arrays.asList(DateTimeUtil.criteriaOfTime).contains(dateCriteriaId)) {
                        startTime = Long.parseLong(startDate);
                        endTime = Long.parseLong(endDate);
                    } else {
                        // Dates arrive as "dd-MMM-yyyy" with English month names, for example
                        // "05-Mar-2021". Parsing is fixed to Locale.US so it does not depend on
                        // the server locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                        
                        // Criteria 40 ends at 23:59:59.000 of the chosen end day in the server's
                        // default time zone. For example, "05-Mar-2021" becomes that day at
                        // 23:59:59. Other criteria end at the current moment.
                        if(dateCriteriaId.equals(40)) {
                        // end of the selected end day
                        java.util.Calendar calendar=java.util.Calendar.getInstance();
                        java.util.Date days    = sdf.parse(endDate);
                        java.util.Calendar endoftheDay = (java.util.Calendar)calendar.clone();
                        endoftheDay.setTime(days);
                        endoftheDay.set(endoftheDay.get(java.util.Calendar.YEAR),endoftheDay.get(java.util.Calendar.MONTH),endoftheDay.get(java.util.Calendar.DATE),23,59,59); 
                        endoftheDay.set(java.util.Calendar.MILLISECOND, 0);                        
                        endTime=endoftheDay.getTimeInMillis();
                        }else  {
                            java.util.Calendar cal = java.util.Calendar.getInstance();
                            endTime = cal.getTimeInMillis();
                        }
                        startTime = sdf.parse(startDate).getTime();
                    }
                } else {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                    startTime = sdf.parse(startDate).getTime();
                    endTime = cal.getTimeInMillis();
                }

                Criteria crit = null;
                JSONArray selectedTechnicians = params.getJSONArray("selectedTechnicians");
                HelpdeskUtil.updateTechIdsInGroups(selectedTechnicians);
                Long[] hdtArray = FcJSONUtility.getLongArray(selectedTechnicians);
                // A null technician array is replaced with an empty one so later queries never
                // receive null.
                if (hdtArray == null) {
                    hdtArray = new Long[]{};
                }

                DataObject mountedArchiveDO = MetaTableHandler.getMountedArchiveDO();
                boolean loadArchive = false;
                Hashtable archiveList = getMountedArchiveDetails(mountedArchiveDO);
                // unMountList starts as every archive currently mounted; each requested archive
                // found among them is removed, so what remains are mounted archives the request
                // did not ask for.
                ArrayList unMountList = (ArrayList)((ArrayList) new ArrayList(archiveList.keySet())).clone();
                ArrayList toMountList = new ArrayList();
                String archiveIdList="";
                if(archiveName!=null){
                    // archiveName may list several archives separated by ";". Matching against
                    // mounted names ignores case.
                    String[] archiveNameList = archiveName.split(";");
                    for(String archive : archiveNameList){
                        boolean isPresent = false;
                        Hashtable temp = MetaTableHandler.getArchiveDetails(archive);
                        Long archiveId = (Long)temp.get("ARCHIVE_ID");
                        // Each id is followed by ";", so "12;15;" is built here and the trailing
                        // separator is removed before it is set on the request.
                        archiveIdList = archiveIdList + temp.get("ARCHIVE_ID") +";";
                        Iterator itr = archiveList.keySet().iterator();
                        while(itr.hasNext()){
                            String key = (String)itr.next();
                            if(archive.equalsIgnoreCase(key)){
                                isPresent = true;
                                unMountList.remove(key);
                                break;
                            }
                        }
                        if(!isPresent){
                            Boolean isMounted = (Boolean)temp.get("IS_MOUNTED");
                            // Only archives that are neither among the mounted details nor flagged
                            // IS_MOUNTED trigger a load. A requested archive already marked
                            // mounted is not queued here.
                            if(!isMounted){
                                loadArchive = true;
                                toMountList.add(archive);
                            }
                        }
                    }
                }
                boolean unMountAll = false;
                // If any mounted archive was not requested, every requested archive that is
                // already mounted is also queued for mounting, and all archives are unmounted and
                // reloaded together. With mounted {A,B} and a request for "A", A is queued again
                // and unMountAll is true.
                if(!unMountList.isEmpty() && archiveName != null){
                    ArrayList temp = new ArrayList(archiveList.keySet());
                    temp.removeAll(unMountList);
                    toMountList.addAll(temp);
                    unMountAll = true;
                }
                // Every archive table name below is suffixed with this value. When it is null, no
                // count, rows or action list are fetched and the response reports a count of zero.
                Long archiveTime = MetaTableHandler.getCommonTableTime(archiveName);
                
                if(params.has("isNavigate") && params.getBoolean("isNavigate")){
                    NavigateRangeUtil.setDefaultRange("AuditReport", range, loginId);
                }
                if(archiveTime != null){
                    String auditObjsTable = "ADSMAuditObjs"+"_"+archiveTime;
                    ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                    ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
                    // Rows are limited to objects in the domains the logged-in user is authorized
                    // for. The O365 tenant ids are added below as an alternative match.
                    crit = new Criteria( Column.getColumn( auditObjsTable, "OBJECT_DOMAIN"), authorizedDomainNamesList.toArray(), 8);
                    ArrayList<String> o365WaadTenatIdList = O365MgmtHandler.getO365WaadTenantIdList(((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT")));
                    o365WaadTenatIdList.addAll(O365MgmtHandler.getO365TenantList(((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"))));
                    
                    if(o365WaadTenatIdList!= null && o365WaadTenatIdList.size()>0){
                        // The tenant criteria is ORed with the domain criteria, so a row matching
                        // either a domain or a tenant id passes.
                        crit= crit.or(crit = new Criteria(Column.getColumn( auditObjsTable,"OBJECT_DOMAIN"), o365WaadTenatIdList.toArray(), 8));
                    }
                    
                    
                    statusMessage = rb.getString("admp.deleg.hdt_deleg.hdt_reports.restore_archive_message");
                    // A mount change reloads the archives, with the workflow and orchestration
                    // flags passed along. Otherwise only one of the workflow or orchestration
                    // restores runs, workflow first. If neither is needed, the message is cleared,
                    // so no archive status is sent.
                    if(loadArchive || unMountAll){
                        MetaTableHandler.unZipAndLoadArchives(archiveTime,toMountList,unMountAll,restoreWFTables,restoreOrchTables);
                    }else{
                        if(restoreWFTables &&  MetaTableHandler.isWFInsertNeeded(archiveTime)){
                            MetaTableHandler.loadArchivedRequests(archiveTime);
                        }else if(restoreOrchTables &&  MetaTableHandler.isOrchInsertNeeded(archiveTime)){
                            MetaTableHandler.loadArchivedOrchResults(archiveTime);
                        }else{
                            statusMessage = "";
                        }
                    }
                }
                if (params.has("searchProp")) {
                    JSONObject searchObj = params.getJSONObject("searchProp");
                    for (int index = 0; index < attributeList.size(); index++) {
                        Properties obj = (Properties) attributeList.get(index);
                        String colName = (String) obj.get("ATTRIB_COLUMN_NAME");
                        // archiveTime may be null here, which yields a table name ending in
                        // "_null".
                        String tableName = (String) obj.get("TABLE_NAME")+"_"+archiveTime;
                        if (searchObj.has(colName)) {
                            String value = searchObj.getString(colName);
                            if (value != null && value.length() > 0) {
                                // Search criteria are ANDed onto the domain and tenant criteria.
                                // If there is no archive time, crit is still null here and the
                                // first search term starts it. Values are wrapped in "*" so they
                                // match anywhere in the column.
                                if (crit == null) {
                                    crit = new Criteria(Column.getColumn(tableName, colName), "*"+value + "*", 2);
                                } else {
                                    crit = crit.and(new Criteria(Column.getColumn(tableName, colName), "*"+value + "*", 2));
                                }
                            }
                        }
                    }
                }

                if(archiveTime != null){
                    count = getCount(hdtArray, startTime, endTime,crit,true,archiveTime);
                }
                if (count != 0 && count > 0) {
                    // If the requested page starts beyond the result count, it falls back to the
                    // first row.
                    startIndex = (count < startIndex) ? 1 : startIndex;
                    resultList = getRows(hdtArray, startTime.longValue(), endTime.longValue(), attributeList, startIndex, range, sortingOrder.booleanValue(), sortColumn,crit,true,archiveTime,loginId);
                }
                Hashtable<String, ArrayList> actionList = null;
                if(archiveTime != null){
                    actionList = getActionList(hdtArray, startTime,endTime, attributeList, startIndex, range, sortingOrder, sortColumn,crit,true,archiveTime,rb);
                }
                JSONObject detailsColObj = new JSONObject();
                for (int index = 0; index < attributeList.size(); index++) {
                    Properties prop = (Properties) attributeList.get(index);
                    Integer attribId = (Integer) prop.get("ATTRIB_ID");
                    JSONObject colObj = new JSONObject();
                    colObj.put("columnName", prop.get("ATTRIB_COLUMN_NAME"));
                    // Attribute 11150 is not listed as a normal column. It becomes a trailing,
                    // unsortable action-link column, appended after the last attribute is
                    // processed.
                    if (attribId.intValue() != 11150) {
                            colObj.put("columnDispName", rb.getString((String) prop.get("ATTRIB_DISP_NAME")));
                            colObj.put("IS_SORT", prop.get("IS_SORT"));
                            if (((String)prop.get("SHOW_SEARCH")).equalsIgnoreCase("true")) {
                            colObj.put("SHOW_SEARCH", true);
                            }else{
                            colObj.put("SHOW_SEARCH", false);
                            }
                        // Search dropdowns for these columns are filled from the action list. That
                        // list exists only when an archive time was found.
                        if(actionList != null){
                            if(attribId.intValue() == 11152){
                                colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("categoryList")));
                            }else if(attribId.intValue() == 11145){
                                colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("nameList")));
                            }else if(attribId.intValue() == 11154){
                                colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("moduleList")));
                            }else if(attribId.intValue() == 11149){             
                                colObj.put("EXCLUDE_ESCAPE_HANDLE",true);
                            }
                        }
                        // The status column always offers a fixed success and failure choice,
                        // independent of any archive.
                        if(attribId.intValue() == 11153){
                            ArrayList labelsList = new ArrayList(Arrays.asList(new String[]{"admp.support.supportpage.success","admp.support.supportpage.failure"}));
                            ArrayList valuesList = new ArrayList(Arrays.asList(new Long[]{Long.valueOf(HDTAuditUtil.SUCCESS),Long.valueOf(HDTAuditUtil.FAILURE)}));
                            colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(labelsList,valuesList));
                        }
                        colObj.put("colWidth", "220px");
                        auditCols.put(colObj);
                    }
                    else {
                        detailsColObj.put("columnName", prop.get("ATTRIB_COLUMN_NAME"));
                        detailsColObj.put("columnDispName", "");
                        detailsColObj.put("IS_SORT", false);
                        detailsColObj.put("SHOW_SEARCH", false);
                        detailsColObj.put("isActionLink", true);
                        detailsColObj.put("colWidth", "100px");
                    }
                    if (index == (attributeList.size() - 1)) {
                        if(!detailsColObj.isEmpty()){
                            auditCols.put(detailsColObj);
                        }
                    }
                }
                auditObj.put("auditCols", auditCols);

                auditObj.put("count", count);
                auditObj.put("auditData", resultList);
                
                JSONObject mountedArchiveObj = new JSONObject();
                // This check is always true because the object was just created. The mounted
                // archives are re-read after any mount or unmount above, so the client sees the
                // current set, keyed by archive id.
                if(mountedArchiveObj.length() == 0){
                    mountedArchiveDO = MetaTableHandler.getMountedArchiveDO();
                    archiveList = getMountedArchiveDetails(mountedArchiveDO);
                    Iterator itr = archiveList.keySet().iterator();
                    while(itr.hasNext()){
                        String key = (String)itr.next();
                        Hashtable archiveDetails = (Hashtable)archiveList.get(key);
                        Long archiveId = (Long)archiveDetails.get("ARCHIVE_ID");
                        mountedArchiveObj.put(archiveId.toString(),key);
                    }
                }
                auditObj.put("archiveName",mountedArchiveObj);
                request.setAttribute("archiveTime", archiveTime);
                if(archiveIdList!=null && !archiveIdList.isEmpty()){
                    archiveIdList = archiveIdList.substring(0, archiveIdList.length() - 1);
                    request.setAttribute("archiveId", archiveIdList);
                }
                request.setAttribute("resultList", resultList);
                request.setAttribute("recordsCount", count);
                // These attribute ids are rendered without HTML escaping. This matches the
                // EXCLUDE_ESCAPE_HANDLE flag set on those columns.
                request.setAttribute("htmlNoEscapeListIds", htmlNoEscapeListIds);
            } catch (Exception e) {
                e.printStackTrace();
                request.setAttribute("errorMessage", rb.getString("admp.deleg.hdt_deleg.hdt_reports.text.error_occurred_importing_archive_file_file_not_exist_or_access_denied"));
                statusMessage = rb.getString("admp.deleg.hdt_deleg.hdt_reports.text.error_occurred_importing_archive_file_file_not_exist_or_access_denied");
                status = "error";
            }
        }
        try {
            // The archive status fields are sent only when a message was set: a restore that ran,
            // or an error.
            if (!statusMessage.isEmpty()) {
                auditObj.put("archiveStatus", status);
                auditObj.put("archiveStatusMessage", statusMessage);
            }
            ClientUtil.writeJSONResponse(response, auditObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes whether the workflow request given by the requestId parameter is available.
     */
    public void isRequestAvailable(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resObj = new JSONObject();
        boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID);
        resObj.put("isAuthorized",isAuthorized);
        Locale locale=request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            if (isAuthorized) {
                String reqIdStr = request.getParameter("requestId");
                // A missing or non-numeric requestId throws before availability is checked. The
                // exception is caught and no response is written.
                Long requestId = Long.parseLong(reqIdStr);
                boolean isAvailable = WorkFlowUtil.isRequestAvailable(requestId);
                resObj.put("isAvailable", isAvailable);
            }
            ClientUtil.writeJSONResponse(response, resObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
