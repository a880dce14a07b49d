package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.hierynomus.smbj.share.DiskEntry;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerInputsUtil {

    /**
     * Report ids that count as O365 schedules. Rows for these reports get an o365NotAllowed
     * message key.
     */
    public static Long[] O365_SCH_REPORT_ID = {43L, 44L, 45L, 46L, 47L, 48L, 49L, 50L, 53L, 62L, 63L, 64L, 65L};

    /**
     * Builds the advanced scheduler listing, including filtering, searching, and the
     * per-row report and file details.
     */
    public static JSONObject getAdvSchedulerList(final HttpServletRequest request,final JSONObject reqParams,ArrayList viewColumnList,final Long loginId,final AdventNetResourceBundle rb){
        final JSONObject responseObj =new JSONObject();
        try{
            final Integer startIndex = reqParams.getInt("startIndex");
            final Integer range = reqParams.getInt("range");
            // When paging, the requested range is saved as this user's default page size for this
            // list.
            final boolean isNavigate = (Boolean) reqParams.get("isNavigate");
            if(isNavigate){
                NavigateRangeUtil.setDefaultRange("AdvScheduleReports",reqParams.getInt("range"),loginId);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
            final SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
            // Defaults: sort by CREATED_TIME, descending. SCHEDULE_TIME lives in TASK_INPUT, so
            // that sort works only when the SCHEDULE_TIME view column adds the join.
            final Boolean ascending = reqParams.has("sortingOrder")?(Boolean)reqParams.get("sortingOrder"):false;
            final String sortColumn = reqParams.has("sortCol")?(String)reqParams.get("sortCol"):"CREATED_TIME";
            if(sortColumn.equalsIgnoreCase("SCHEDULE_TIME")){
                query.addSortColumn(new SortColumn(Column.getColumn("TASK_INPUT",sortColumn),ascending));
            }
            else{
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMAdvancedScheduler",sortColumn),ascending));
            }
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","ADMP_SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","SCHEDULER_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","REPORT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","CVC_DATA_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","ATTACHMENT_TYPE"));;
            for(int i=0;i<viewColumnList.size();i++){
                final HashMap details = (HashMap)viewColumnList.get(i);
                final String columnName = (String)details.get("COLUMN_NAME");  
                // These view columns are not plain ADSMAdvancedScheduler columns. They are filled
                // per row further down, from lookups or from the TASK_INPUT join.
                if(!(columnName.equalsIgnoreCase("DOMAIN_NAME"))&&!(columnName.equalsIgnoreCase("EMAIL_Address"))&&!(columnName.equalsIgnoreCase("LOGIN_ID"))&&!(columnName.equalsIgnoreCase("SCHEDULE_TIME"))){
                    query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", columnName));
                }
                if(columnName.equalsIgnoreCase("SCHEDULE_TIME")){
                    query.addJoin(new Join("ADSMAdvancedScheduler","TASK_INPUT",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
                    query.addSelectColumn(Column.getColumn("TASK_INPUT","SCHEDULE_TIME"));
                }
            }
            query.setRange(new Range(startIndex,range));
            Criteria criteria =null;
            String filterVal = reqParams.get("filterValue").toString();
            if(filterVal.equalsIgnoreCase("Created By me")){
                criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginId,0);
            }else if(filterVal.equalsIgnoreCase("Shared By me")){
                ArrayList sharedByMeSheduleList = SchedulerUtil.getSharedByMeScheduleList(loginId);
                Long[] sharedByMeSheduleArray = new Long [sharedByMeSheduleList.size()];
                sharedByMeSheduleArray = (Long[])(Long[])sharedByMeSheduleList.toArray(sharedByMeSheduleArray);
                // Comparison 8 is used with arrays of ids, here to match any of the listed
                // schedule ids.
                criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"),sharedByMeSheduleArray,8);
            }else if(filterVal.equalsIgnoreCase("Shared For me")){
                ArrayList sharedForMeSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                Long[] sharedForMeSheduleArray = new Long [sharedForMeSheduleList.size()];
                sharedForMeSheduleArray = (Long[])(Long[])sharedForMeSheduleList.toArray(sharedForMeSheduleArray);
                criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"),sharedForMeSheduleArray,8);
            }else if(filterVal.equalsIgnoreCase("Enabled")){
                // Enabled and Disabled filter on ADMIN_STATUS equal, or not equal, to 3. Both need
                // the Scheduled_Task join.
                criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"),3,0);
                query.addJoin(new Join("ADSMAdvancedScheduler","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            }else if(filterVal.equalsIgnoreCase("Disabled")){
                criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"),3,1);
                query.addJoin(new Join("ADSMAdvancedScheduler","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            }
            
            // Login id 1 sees every scheduler. Criteria comparison 1 against null reads as
            // LOGIN_ID not null. Any other user sees only the schedulers they created, plus those
            // shared with them.
            Criteria loginIdCriteria = null;
            if(loginId == 1){
                loginIdCriteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),null,1);
            }
            else{
                loginIdCriteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginId,0);
                ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                Long[] sharedSheduleArray = new Long [sharedSheduleList.size()];
                sharedSheduleArray = (Long[])(Long[])sharedSheduleList.toArray(sharedSheduleArray);
                loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"),sharedSheduleArray,8));
            }
            if(criteria != null ){
                criteria = criteria.and(loginIdCriteria);
            }else{
                criteria = loginIdCriteria;
            }
            query.setCriteria(criteria);

            // Owner lookup: for the Enabled and Disabled filters only the ownership criteria is
            // used, because the owner query does not carry the Scheduled_Task join that the
            // ADMIN_STATUS condition needs.
            Criteria crit = null;
            if(filterVal.equalsIgnoreCase("Disabled") || filterVal.equalsIgnoreCase("Enabled")){
            crit = loginIdCriteria;
            }
            else{
                crit = criteria;
            }
            final Hashtable schedulerIdVsOwnersMap = SchedulerUtil.getSchedulerOwners("ADSMAdvancedScheduler","LOGIN_ID",crit);
            Criteria searchcrit = null;
            if(reqParams.has("searchProp")){
                JSONObject searchObj = reqParams.getJSONObject("searchProp");
                if(searchObj.has("DOMAIN_NAME")){
                    String value = searchObj.getString("DOMAIN_NAME");
                    // "All Domains" and an empty value add no domain condition. The
                    // CVCDomainSelectData join is still added.
                    if(!value.equals("All Domains")&&!value.equals("")){
                        String domainDN = DomainUtil.getDefaultNamingContext(value);
                        // A domain matches either through the scheduler's CVC domain selection, by
                        // naming context, or through the report's domain mapping, by name.
                        searchcrit = new Criteria(Column.getColumn("CVCDomainSelectData","DEFAULT_NAMING_CONTEXT"),domainDN,0);
                        searchcrit = searchcrit.or(new Criteria(Column.getColumn("ADSMCRDomainMapping","DOMAIN_NAME"),value,0));
                        query.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("ADSMCRDomainMapping"), new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
                        countQuery.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("ADSMCRDomainMapping"), new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
                    }
                    query.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("CVCDomainSelectData"), new String[]{"CVC_DATA_ID"},new String[]{"CVC_DATA_ID"}, 1));
                    countQuery.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("CVCDomainSelectData"), new String[]{"CVC_DATA_ID"},new String[]{"CVC_DATA_ID"}, 1));
                }
                if(searchObj.has("SCHEDULER_NAME")){
                    String value = searchObj.getString("SCHEDULER_NAME");
                    if(value!=null && value.length()>0){
                        if(searchcrit==null){
                            searchcrit = new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULER_NAME"),"*"+value+"*",2);
                        }
                        else{
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULER_NAME"),"*"+value+"*",2));
                        }
                    }
                }
                if(searchObj.has("LOGIN_ID")){
                    String value = searchObj.getString("LOGIN_ID");
                    // LOGIN_ID search values arrive as a JSON array of numeric strings. A value
                    // that is not numeric throws and ends the whole listing.
                    JSONArray loginIdArray = new JSONArray(value);
                    Long[] loginIDArray = new Long[loginIdArray.length()];
                    for(int i=0;i<loginIdArray.length();i++){
                        loginIDArray[i]=Long.parseLong((String)loginIdArray.get(i));
                    }
                    if(searchcrit==null){
                        searchcrit = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginIDArray,8);
                    }
                    else{
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginIDArray,8));
                    }
                }
                if(searchObj.has("EMAIL_Address")){
                    String value = searchObj.getString("EMAIL_Address");
                    if(searchcrit==null){
                        searchcrit = new Criteria(Column.getColumn("AdvancedSchedulerNotifyIds","MAIL_ID"),"*"+value+"*",2);
                    }
                    else{
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("AdvancedSchedulerNotifyIds","MAIL_ID"),"*"+value+"*",2));
                    }
                    query.addJoin(new Join("ADSMAdvancedScheduler","AdvancedSchedulerNotifyIds",new String[]{"ADMP_SCHEDULE_ID"},new String[]{"ADMP_SCHEDULE_ID"},2));
                }
                for(int index=0;index<viewColumnList.size();index++){
                    final HashMap prop=(HashMap)viewColumnList.get(index);
                    final String colName = (String)prop.get("COLUMN_NAME");
                    final String tableName = (String)prop.get("TABLE_NAME");
                    if(searchObj.has(colName) && !colName.equals("DOMAIN_NAME") && !colName.equals("LOGIN_ID") && !colName.equals("EMAIL_Address")){
                        String value = searchObj.getString(colName);
                        if(value!=null && value.length()>0){
                            if(searchcrit==null){
                                searchcrit = new Criteria(Column.getColumn(tableName,colName),"*"+value+"*",2);
                            }
                            else{
                                searchcrit = searchcrit.and(new Criteria(Column.getColumn(tableName,colName),"*"+value+"*",2));
                            }
                        }
                    }

                }
            }
            
            // Search terms are ANDed onto the combined filter and ownership criteria. When no
            // search term was given, searchcrit is still null at this point.
            if(criteria!= null){
                criteria = criteria.and(searchcrit);
            }

            query.setCriteria(criteria);
            DataSet dataSet=null;
            Connection connection=null;
            final JSONArray resultLists = new JSONArray();
            try{
                SchedulerRunNowObject runNowObj  = SchedulerRunNowObject.getInstance();
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query,connection);
                while (dataSet.next())
                {
                    final JSONObject rowObj = new JSONObject();   
                    final Long schedulerId = (Long)dataSet.getValue("SCHEDULE_ID");
                    String attachmentType=(String)dataSet.getValue("ATTACHMENT_TYPE");
                    Long createdBy = (Long)dataSet.getValue("LOGIN_ID");
                    rowObj.put("createdBy",createdBy);
                    String modifyScheduler="false";
                    // Only the admin login or the creator may modify a row. Everyone else loses
                    // delete, enable/disable and share. Edit is kept only if the HDT check allows
                    // it.
                    if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy)){
                        modifyScheduler="true";
                    }
                    final String status = SchedulerUtil.getSchedulerStatus((String)dataSet.getValue("SCHEDULER_NAME").toString());    
                    if(status.equalsIgnoreCase("DEACTIVATED")) {
                        rowObj.put("IS_ENABLED" , false);
                    }
                    else {
                        rowObj.put("IS_ENABLED" , true);
                    }
                    if(modifyScheduler.equals("false")){
                        if(!(SchedulerUtil.isSchedulerEditableForHDT(schedulerId,loginId))){
                            rowObj.put("editNotAllowed",true);
                        }
                        rowObj.put("deleteNotAllowed",true);
                        rowObj.put("enabledisableNotAllowed",true);
                        rowObj.put("shareNotAllowed",true);
                    }
                    
                    // REPORT_ID is read as an Integer and widened to Long, so
                    // Arrays.asList(...).contains matches the Long ids above.
                    Long reportId = Long.valueOf((Integer)dataSet.getValue("REPORT_ID"));
                    
                    Boolean isO365Schedule = Arrays.asList(O365_SCH_REPORT_ID).contains(reportId);
                    if(isO365Schedule){
                        rowObj.put("o365NotAllowed", "admp.reports.sche_reports.statmsg.error_o365_migrated");
                        // Users authorized for the OMP report action get a different migration
                        // message key.
                        if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.OMP_REPORT_ACTION_ID)){
                            rowObj.put("o365NotAllowed", "admp.reports.sche_reports.statmsg.error_migrated");
                        }
                    }


                    final String name = (String)dataSet.getValue("SCHEDULER_NAME");
                    rowObj.put("SCHEDULER_NAME",name);
                    rowObj.put("SCHEDULE_ID",schedulerId);
                    rowObj.put("uniqueId",schedulerId);
                    rowObj.put("attachementType", attachmentType);
                    for(int i=0;i<viewColumnList.size();i++){
                        final HashMap details = (HashMap)viewColumnList.get(i);
                        final String columnName = (String)details.get("COLUMN_NAME");  
                        if(columnName.equals("EMAIL_Address")){
                            ArrayList mailIdList = AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long)dataSet.getValue("ADMP_SCHEDULE_ID"),false);
                            if(mailIdList.size() >0 ){
                                rowObj.put(columnName,mailIdList.toString());
                            }
                            else{
                                rowObj.put(columnName,"");
                            }
                        }
                        else if(columnName.equals("DOMAIN_NAME")){
                            ArrayList domains = new ArrayList();
                            Long cvcDataId = (Long)dataSet.getValue("CVC_DATA_ID");
                            // A CVC_DATA_ID of 0 means no CVC selection, so the report's own
                            // domain list is used.
                            if(!cvcDataId.equals(Long.valueOf(0))){
                                domains = CVCDataUtil.getCVCSelectedDomain(cvcDataId);
                            }
                            else{
                                domains = CustomReportUtil.getDomainList((Integer)dataSet.getValue("REPORT_ID"));
                            }
                            final JSONObject colDetails = new JSONObject();
                            String str = "";
                            for(int ind=0;ind<domains.size();ind++){
                                if(str.equals("")){
                                    str=(String)domains.get(ind);
                                }
                                else{
                                    str=str+", "+(String)domains.get(ind);
                                }
                            }
                            colDetails.put("valueStr",str);
                            colDetails.put("isMoreExists",false);
                            rowObj.put(columnName, colDetails);
                        }
                        else if(columnName.equalsIgnoreCase("TIME")){
                            String time = rb.getString(((String)dataSet.getValue(columnName)));
                            time = getTimeStringFromJson(time,rb);
                            rowObj.put(columnName,time);
                        }
                        else if(columnName.equalsIgnoreCase("LOGIN_ID")){
                            rowObj.put(columnName,schedulerIdVsOwnersMap.get(schedulerId));
                        }
                        else if(columnName.equalsIgnoreCase("DESCRIPTION")){
                            rowObj.put(columnName,rb.getString(((String) dataSet.getValue(columnName))));
                        }
                        else if(columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME")){
                            String timeValue = "-";
                            if (dataSet.getValue(columnName) != null) {
                                Long systemTime = ((Long) dataSet.getValue(columnName));
                                timeValue = DateTimeUtil.formatDate(systemTime, loginId);
                            }
                            rowObj.put(columnName,timeValue);
                        }
                        else if(columnName.equalsIgnoreCase("SCHEDULE_TIME")){
                            if (dataSet.getValue(columnName) != null) {
                                String datetime = dataSet.getValue(columnName).toString();
                                // SCHEDULE_TIME text is split on whitespace into date and time.
                                // Only hh:mm is kept, for example "2:30" from "...14:30:00.0"
                                // becomes "14:30".
                                String date = datetime.split("\\s+")[0];
                                String time = datetime.split("\\s+")[1].substring(0, 5);
                                rowObj.put(columnName,MessageFormat.format(rb.getString("admp.reports.schedule_reports.scheduler.text.at"),date,time));
                            }
                            else{
                                rowObj.put(columnName,"-");
                            }
                        }
                    }
                    
                    
                    String reportDir = runNowObj.getSchedulerStoragePath(loginId,schedulerId);
                    Long uniqueId = runNowObj.getUniqueId(loginId,schedulerId) ;
                    String scheduleCurrStat = runNowObj.getSchedulerStatus(loginId,schedulerId); 
                    String loadingDivDisplay="display:none;";
                    // A scheduler still PROCESSING shows the loading spinner.
                    if(scheduleCurrStat.equalsIgnoreCase("PROCESSING")) {
                        loadingDivDisplay="display:block;";
                    }
                    String statusMessage = "";
                    String href = "";
                    String displayStyle = "display:none;";
                    String defaultPath= System.getProperty("server.dir")+ File.separator+"audit-data";
                    File file = new File(defaultPath);
                    String serverAbsolutePath = file.getAbsolutePath();
                    JSONArray reportFilesDetails = new JSONArray();
                    boolean reportAvailable=false;
                    boolean dontCreateExtraFolder = AdvancedSchedulerUtil.getDontCreateExtraFolder(schedulerId);
                    String schedulerZipFileName="";
                    
                    statusMessage=rb.getString("admp.reports.sche_reports.common.text.success");
                    final ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF","HTML","XLSX","CSV","CSVDE"));
                    String location = "";
                    // UNC report paths are read over SMB. All other non-empty paths are treated as
                    // local files in the branch below.
                    if(!reportDir.equals("") && reportDir != null && SmbjUtil.isValidUNCPath(reportDir,true)){ 
                    	try{
                            URI uri = new URI(null, null, reportDir, null, null);
                            reportDir = uri.toString();
                            DiskEntry diskEntry=null;
                            DiskEntry smbzipFile=null;
                            // With the extra folder, reportDir is a folder holding the reports and
                            // the admp-reports.zip. If the URI-encoded path is not found, the
                            // lookup is retried with the decoded path.
                            if(!dontCreateExtraFolder) {
                                schedulerZipFileName = "admp-reports.zip";
                                diskEntry = (DiskEntry) SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                smbzipFile = (DiskEntry)SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"),schedulerZipFileName,false,false);
                                if(diskEntry == null ) {
                                    reportDir = URLDecoder.decode(reportDir,"UTF-8");
                                    diskEntry = (DiskEntry) SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                }
                            }
                            else {
                                // Without the extra folder, reportDir is a list of files joined by
                                // FILE_LIST_SEPARATOR. The separator is escaped with a backslash
                                // because split takes a regex. A first entry that is not a .zip
                                // means individual report files; otherwise only the zip is
                                // offered.
                                String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);  
                                if(fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
                                    if(SmbjUtil.isDirectory(fileList[0],null)) {
                                        reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0],types);
                                        
                                        if(!reportFilesDetails.isEmpty()) {
                                            String fullFilePath = reportFilesDetails.getJSONObject(0).getString("Link");
                                            diskEntry = (DiskEntry) SmbjUtil.getSmbJFile(fileList[0],fullFilePath,false,false);
                                        }
                                        else {
                                            diskEntry = null;
                                        }
                                        
                                    }
                                    else {
                                        // The first entry is a file, so its parent folder is taken
                                        // from the text before the last backslash, as in a UNC
                                        // path.
                                        String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
                                        reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath,types);
                                        if(!reportFilesDetails.isEmpty()) {
                                            diskEntry = (DiskEntry) SmbjUtil.getSmbJFile(fileList[0],"",false,false);
                                        }
                                        else {
                                            diskEntry = null;
                                        }
                                    }
                                    reportAvailable = true;
                                }
                                else {
                                    smbzipFile = (DiskEntry)SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"), "",false,false);
                                    
                                }
                            }
                            if(diskEntry != null && !dontCreateExtraFolder ) {
                            	reportFilesDetails = SmbjUtil.getSmbFilesInFolder(diskEntry.getUncPath(), types); 
                            	if(reportFilesDetails.length() >= 1)
                            	{
                                    reportAvailable = true;
                            	}
                            }
                            if (smbzipFile != null ) 
                            {
                                String zipLink = smbzipFile.getUncPath();
                                zipLink = zipLink.replace("\\","/");
                                href = "javascript:safeDownloadAttachment('"+zipLink+"')";
                                displayStyle  =  "";
                            }
                            // With the extra folder, diskEntry is dereferenced here without a null
                            // check. If it is null, the catch below prints the message and the row
                            // keeps its defaults.
                            String cannonialPath = "";
                            if(!dontCreateExtraFolder) {
                                cannonialPath = diskEntry.getUncPath();
                            }
                            else if(diskEntry != null){
                                String parentPath  = diskEntry.getUncPath();
                                cannonialPath = parentPath.substring(0,parentPath.lastIndexOf("\\"));
                            }
                            // A trailing backslash is added so the client can append file names
                            // straight onto Loc.
                            if(!cannonialPath.isEmpty() && !cannonialPath.endsWith("\\")) {
                                cannonialPath=cannonialPath+"\\";
                            }
                            if(diskEntry != null) {diskEntry.close();}
                            if(smbzipFile != null) {smbzipFile.close();}
                            location = cannonialPath;
                        } catch(Exception e){
                    		// Any SMB failure is only printed. The row is still added, with the
                    		// values set so far.
                    		System.out.println(e.getMessage());
                    	}
                    }
                    else if(!reportDir.equals("") && reportDir != null)
                    {
                        if(!dontCreateExtraFolder) { 
                            // Local paths under server.dir/audit-data become relative
                            // "audit-data/..." paths with forward slashes. These are later
                            // resolved against product.home. Other paths keep their full form,
                            // with backslashes doubled.
                            String pathArray[] = reportDir.split("audit-data") ;
                            schedulerZipFileName="admp-reports.zip";
                            if( pathArray.length > 1 && reportDir.startsWith(serverAbsolutePath) ){
                                reportDir="audit-data"+pathArray[pathArray.length-1]+File.separator;
                                reportDir = reportDir.replace("\\","/");
                            }
                            else{
                                reportDir = reportDir+File.separator ;
                                reportDir = reportDir.replace("\\","\\\\");
                            }
                        }
                        else {
                            reportDir = reportDir.replace("\\","\\\\");
                        }
                        // The path is URI-encoded for use inside the javascript href. A ';' is
                        // encoded again as %3B, since the URI constructor leaves it as is.
                        URI uri = new URI(null, null, reportDir, null, null);
                        reportDir = uri.toString();
                        reportDir=reportDir.replace(";","%3B");
                        File zipFile = null;
                        if(reportDir!=null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder)
                        {
                            file=new File(System.getProperty("product.home")+File.separator+reportDir);
                            zipFile=new File(System.getProperty("product.home")+File.separator+reportDir+schedulerZipFileName); 
                        }
                        else if(reportDir!=null){
                            if(!dontCreateExtraFolder) { 
                                file=new File(reportDir);
                                zipFile=new File(URLDecoder.decode(reportDir, "UTF-8")+schedulerZipFileName);
                                // If the encoded path does not exist on disk, the decoded path is
                                // used instead.
                                if(!file.exists()){
                                reportDir=URLDecoder.decode(reportDir,"UTF-8");
                                file=new File(reportDir);
                                }
                            }
                            else {
                                String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
                                // Without the extra folder, file is set to the parent of the first
                                // listed file. Loc falls back to this value when no SMB location
                                // was set.
                                file=new File(fileList[0]).getParentFile();
                                if(fileList.length >= 1 && !fileList[0].endsWith("zip") ) {
                                    reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir, "UTF-8"),types);
                                    reportAvailable = true;
                                }
                                else {
                                    zipFile=new File(URLDecoder.decode(reportDir, "UTF-8")+schedulerZipFileName);
                                }
                            }
                        }
                        if(file != null && file.exists() && !dontCreateExtraFolder){
                            reportFilesDetails = getFilesInFolder(file.toString(),types);
                            reportAvailable = true;
                        }
                        if(zipFile!=null && zipFile.exists()){
                            href = "javascript:safeDownloadAttachment('"+reportDir+schedulerZipFileName+"')";
                            displayStyle = "";
                        }
                    }
                    String runNowHtml= "&nbsp;<span id='stat_"+schedulerId+"' style='"+displayStyle+"'>"+statusMessage+"</span>&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\"";
                    runNowHtml = runNowHtml+" href=\""+href+"\" id=\"link_"+schedulerId+"\" style='"+displayStyle+"'>"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details")+"</a><span class='flRight admp-mr-5' style='width:30;"+loadingDivDisplay+"' id=\"loadingDiv_"+schedulerId+"\"> <img src='/emberapp/assets/images/loader-16.gif' /></span>";
                    rowObj.put("isRunNowHtml",runNowHtml);

                    // Loc and FILES are always present in the row. Loc is empty unless report
                    // files were found.
                    if(reportAvailable && reportFilesDetails.length() > 0){
                        if(!location.isEmpty()) {
                            rowObj.put("Loc", location.replace("\\", "/"));
                        }
                        else {
                            // When there is no SMB location, the local folder is used with a
                            // trailing separator and forward slashes.
                            rowObj.put("Loc", (file.toString() + File.separator).replace("\\", "/"));
                        }
                        rowObj.put("FILES",reportFilesDetails);
                    }
                    else {
                        rowObj.put("Loc", "");
                        rowObj.put("FILES", reportFilesDetails);
                    }
                    rowObj.put("ID","uniqueId_"+uniqueId);
                    resultLists.put(rowObj);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            responseObj.put("resultLists",resultLists);

            countQuery.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID").count());
            // The count query reuses the final criteria, including the search terms, so the total
            // matches the filtered rows. Its joins are added by hand, though: only the domain
            // joins are mirrored here, not the notify-id, TASK_INPUT or Scheduled_Task joins that
            // the main query has.
            countQuery.setCriteria(criteria);
            responseObj.put("counts",DBUtil.getCount(countQuery));
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return responseObj;
    }
    
    
    }
