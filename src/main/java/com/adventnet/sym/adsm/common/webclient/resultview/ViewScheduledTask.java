/*
 * Builds the rows and counts for a scheduled-task result view: initDataSource picks the user's
 * custom view and queries the scheduler table with a sort order, share filters, ownership criteria
 * and a paged range. It then turns each fetched row into a map of header COLUMN_ID to rendered
 * HTML or value maps, and runs a second count query with the same criteria. The getters only
 * return instance state that initDataSource and setDetails fill, so initDataSource must run before
 * the view reads tableData, details, the column list or the total.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.common.webclient.util.URLUtil;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class ViewScheduledTask implements DataSource, TableDataSource
{
    /**
     * One HashMap per fetched row, keyed by header COLUMN_ID. initDataSource only appends and
     * nothing clears it, so calling init twice on one instance adds a second page of rows after
     * the first.
     */
    private List tableData = new ArrayList();
    /**
     * Header columns of the chosen custom view, replaced as a whole by setTotalColumnList during
     * init.
     */
    private ArrayList totalColumnList = new ArrayList();
    /**
     * Number of schedules matching the criteria across all pages, not just the fetched range. It
     * stays 0 if init fails before the count query.
     */
    private Long totalResultCount = 0L;
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * View-level display flags written by setDetails and returned by getDetails.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    /**
     * Holds the request's filter id once initDataSource has run.
     */
    private int uniqueId;

    public List getTableData()
    {
        return this.tableData;
    }

    public Long getTotalResultCount()
    {
        return this.totalResultCount;
    }

    public Hashtable getMulitpleValuesSids()
    {
        return this.multipleValueSids;
    }

    public ArrayList getColumnList()
    {
        return this.totalColumnList;
    }

    public int getUniqueId()
    {
        return this.uniqueId;
    }

    /**
     * Writes the same two fixed mappings on every call before returning the map, so repeated calls
     * leave it at these two keys unless a caller adds more through the returned reference.
     */
    public HashMap getUniqueColIdentityMap()
    {
        this.uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        this.uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return this.uniqueColumnIdentityMap;
    }

    public Hashtable getDetails()
    {
        return this.details;
    }

    /**
     * Fills this data source for one page. It resolves the view and columns, builds a filtered and
     * sorted query over the scheduler table, and renders each header column of each row, some
     * through per-row lookups or transformer classes. Last, it counts all matches for paging.
     * Exceptions are swallowed, leaving partially filled state.
     */
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject,
            boolean isForExport, boolean isForScheduler)
    {
        DataSet dataSet = null;
        // The connection and data set are both released in the finally block, including when an
        // early failure leaves them null.
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            Long loginId = reqParams.getLoginId();

            ArrayList<HashMap> headerColumnList = new ArrayList<>();
            String moduleName = RVUtil.getCustomViewModuleName(reqParams.getRvId());
            // The user's own view for this module takes precedence, and the module's default view
            // is used only when the user has none.
            Long cvId = ColumnConfiguration.getCVId(moduleName,loginId); 
            if(cvId==null)
            {
                cvId = ColumnConfiguration.getDefaultCvId(moduleName);               
            }
            logger.log(Level.FINE,"CV ID for the rvid "+reqParams.getRvId()+" is "+cvId);
            // Runs before any query, so a failure in the menu lookup aborts the whole method
            // through the catch block, with tableData left empty.
            setDetails(dataObject,reqParams);
                   
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);  
            setTotalColumnList(headerColumnList);
            setUniqueId(reqParams.getFilterId());             
          
            // The total column list decides what is selected, while headerColumnList above decides
            // what is rendered per row.
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);           
            // Default base table, overwritten by the TABLE_NAME of every selectable column, so the
            // last such column decides which table the query and sort run against.
            String baseTableName ="ADSMScheduler" ;
            List selectColumns = new ArrayList();
            for(int index = 0 ; index < totalColumnList.size() ; index++)
            {
                HashMap details = (HashMap)totalColumnList.get(index);
                String columnName = (String)details.get("COLUMN_NAME");
                // These three columns are not selected from the table: domains and mail ids are
                // looked up per schedule while rendering, and LOGIN_ID is added separately further
                // down.
                if(!(columnName.equalsIgnoreCase("DOMAIN_NAME") || columnName.equalsIgnoreCase("EMAIL_Address") || columnName.equalsIgnoreCase("LOGIN_ID")))
                {
                    String tableName = (String)details.get("TABLE_NAME");
                    baseTableName =  tableName;
                    selectColumns.add(Column.getColumn(tableName, columnName));
                }
            }
            SelectQuery query =  new SelectQueryImpl(Table.getTable(baseTableName)); 
            
            //set sort col
            if(moduleName.equalsIgnoreCase("VIEWADVSCHEDULER"))
            {
                query.addSortColumn(new SortColumn(baseTableName, "CREATED_TIME", false));
            }               
            else if(reqParams.getSortAttribId() != 10001)
            {
            String sortColumnName= ColumnConfiguration.getColumnName(reqParams.getSortAttribId());               
                query.addSortColumn(new SortColumn(baseTableName, sortColumnName, reqParams.isSortOrder()));
            }         
            else
            {          
                query.addSortColumn(new SortColumn(baseTableName, "SCHEDULE_ID", true));
                
            }
                                           
            // Always selected because the ACTION and RUN_NOW cells read SCHEDULER_NAME even when
            // the view configuration omits it.
            selectColumns.add(Column.getColumn(baseTableName, "SCHEDULER_NAME"));  //For actions               
            query.addSelectColumns(selectColumns);
                        
            // Holds the optional share filter. Each filter carrying a Share key replaces the
            // previous value, so with several such filters only the last one applies; an
            // unrecognised Share value leaves the earlier one.
            Criteria criteria=null;    
            ArrayList outputFilters= reqParams.getOutputFilters();
            for(int index = 0 ; index < outputFilters.size() ; index++)
            {
                JSONObject json = (JSONObject)outputFilters.get(index);
                if (json.has("Share")) {  
                    if(json.getString("Share").equalsIgnoreCase("Created By me"))
                    {
                        criteria = new Criteria(Column.getColumn(baseTableName, "LOGIN_ID"), loginId, 0);                                              
                    }
                    else if(json.getString("Share").equalsIgnoreCase("Shared By me"))
                    {
                        // The shared-by-me schedule ids are copied into a Long array because the
                        // criterion takes an array of values for the SCHEDULE_ID match.
                        ArrayList sharedByMeSheduleList = SchedulerUtil.getSharedByMeScheduleList(loginId);
                        Long [] sharedByMeSheduleArray = new Long[sharedByMeSheduleList.size()];
                        sharedByMeSheduleArray = (Long[]) sharedByMeSheduleList.toArray(sharedByMeSheduleArray);
                        criteria = new Criteria(Column.getColumn(baseTableName, "SCHEDULE_ID"),sharedByMeSheduleArray,8);
                    }
                    else if(json.getString("Share").equalsIgnoreCase("Shared For me"))
                    {
                        ArrayList sharedForMeSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                        Long [] sharedForMeSheduleArray = new Long[sharedForMeSheduleList.size()];
                        sharedForMeSheduleArray = (Long[]) sharedForMeSheduleList.toArray(sharedForMeSheduleArray);
                        criteria = new Criteria(Column.getColumn(baseTableName, "SCHEDULE_ID"),sharedForMeSheduleArray,8);
                    }
                } 
            }           
            // LOGIN_ID is selected explicitly because the ACTION and SCHEDULER_NAME cells compare
            // it with the current login to decide edit rights.
            Column col = Column.getColumn(baseTableName, "LOGIN_ID");  
            query.addSelectColumn(col);
             //Criteria for AUTOMATION /SCHEDULER ids   
            ArrayList sharedSheduleList = new ArrayList();                         
             Criteria loginIdCriteria = null;
            // Login id 1 gets a single criterion on LOGIN_ID with a null value. Every other user
            // is limited to schedules whose LOGIN_ID is theirs, or whose SCHEDULE_ID is in the
            // list shared with them.
            if (loginId == 1)
            {
                loginIdCriteria = new Criteria(col, null, 1);
            }
            else
            {
                loginIdCriteria = new Criteria(col, loginId, 0);
                sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
               
                Long [] sharedSheduleArray = new Long[sharedSheduleList.size()];
                sharedSheduleArray = (Long[]) sharedSheduleList.toArray(sharedSheduleArray);
                loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn(baseTableName, "SCHEDULE_ID"),sharedSheduleArray,8));
            }
             // The share filter is ANDed with the ownership criterion, so a share choice can only
             // narrow the set of schedules the user may already see.
             if (criteria != null) 
            {
                criteria = criteria.and(loginIdCriteria);
            }
             else
            {
                criteria = loginIdCriteria;
            }
            query.setCriteria(criteria);
            // Owners are fetched with the same criteria as the page query, so every displayed
            // schedule id has an entry for the LOGIN_ID cell.
            Hashtable schedulerIdVsOwnersMap =  SchedulerUtil.getSchedulerOwners(baseTableName,"LOGIN_ID",criteria);        
            // Example: fromIndex 26 with range 25 fetches one page of up to 25 rows. The count
            // query below has no range, so the total covers every match.
            Range range = new Range(reqParams.getFromIndex(), reqParams.getRange());
            query.setRange(range);       
            dataSet = relationalAPI.executeQuery(query, connection);
            //get data to display
            HashMap rowData = null;
            while(dataSet.next())
            {
                rowData = new HashMap();
                HashMap inputValues = null;              
            // Each header column produces exactly one entry in rowData. Columns without a special
            // case below fall to the generic branch at the end.
            for(int index = 0 ; index < headerColumnList.size() ; index++)
                {
                    inputValues = new HashMap();
                    HashMap details = headerColumnList.get(index);
                    Integer columnId = (Integer)details.get("COLUMN_ID");
                    String columnName =  (String)details.get("COLUMN_NAME");
                    String transformerClassName = (String)details.get("TRANSFORMER_CLASS");
                    String transformerClass  =  (String)details.get("");
                    // For EmailAddress
                    ArrayList mailIdList = null;
                    ArrayList domains = new ArrayList();
                 // To Check the Special columns [START - ADMP Schedules]
                        if(columnName.equalsIgnoreCase("ACTION"))
                        {
                            // ACTION cell: the transformer gets the schedule id as its value, plus
                            // an inputValues map with owner, status, edit flag and view ids for
                            // building action links.
                            Long schedulerId =(Long)dataSet.getValue("SCHEDULE_ID"); 
                            Long createdBy =(Long)dataSet.getValue("LOGIN_ID"); 
                            String modifyScheduler = "false";
                            // Only the admin login or the schedule's creator may modify it. The
                            // flag is passed as the string "true" or "false", not a Boolean.
                            if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy))
                            {
                                modifyScheduler = "true";
                            }
                             // To update the scheduler status,id,cvid,moduleName,rvid
                            inputValues.put("schedulerOwner",createdBy);
                            inputValues.put("modifyScheduler",modifyScheduler);
                            inputValues.put("SchedulerName", dataSet.getValue("SCHEDULER_NAME"));
                            inputValues.put("Status", SchedulerUtil.getSchedulerStatusUsingId(schedulerId));
                            inputValues.put("cvId", cvId);
                            inputValues.put("moduleName", moduleName);
                            inputValues.put("rvId", reqParams.getRvId());
                            inputValues.put("CREATED_BY", createdBy);
                           
                            // The transformer class is loaded by name from the column
                            // configuration for every row, so an empty or wrong TRANSFORMER_CLASS
                            // throws and ends the whole method via the catch block.
                            Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()) .newInstance();                    
                            Object columnValue = uiTransformer.renderCell(rb, columnName,schedulerId, details,  inputValues, false);
                            int rvId = reqParams.getRvId();
                            // For rvId 12 or 22 the cell is a map carrying the rendered value plus
                            // ids and name, with schedulerId also stored as automationId. Every
                            // other view stores only the rendered string.
                            if(rvId == 12 || rvId == 22) {
                              HashMap map = new HashMap();
                              map.put("value", columnValue.toString());
                              map.put("schedulerId", schedulerId);
                              map.put("automationId",schedulerId);
                              map.put("rvId", rvId);
                              map.put("schedulerName", dataSet.getValue("SCHEDULER_NAME"));
                              rowData.put(columnId, map);
                            } else {
                            rowData.put(columnId, columnValue.toString());
                            }
                        }
                        else if(columnName.equalsIgnoreCase("EMAIL_Address")) 
                        {
                            // Mail ids are first looked up by SCHEDULE_ID. For the advanced
                            // scheduler module that result is replaced by a lookup on
                            // ADMP_SCHEDULE_ID, so that column must be in the result set there.
                            mailIdList = MailServerUtil.getMailIds((Long)dataSet.getValue("SCHEDULE_ID"));                      
                            // To store mailid's in Admp [ADMP]
                            if(moduleName.equalsIgnoreCase("VIEWADVSCHEDULER"))
                            {
                            mailIdList = AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long)dataSet.getValue("ADMP_SCHEDULE_ID"));   
                            }
                            Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()) .newInstance();
                            Object columnValue = uiTransformer.renderCell(rb, columnName,mailIdList, details, inputValues, false);
                            rowData.put(columnId, columnValue.toString());

                        }
                        else if(columnName.equalsIgnoreCase("DOMAIN_NAME"))
                        {
                        
                            // Domains come from the schedule id, except in the advanced scheduler
                            // module, where they are replaced by the domains saved under the row's
                            // CVC_DATA_ID.
                            domains = SchedulerUtil.getSchedulerDomains((Long)dataSet.getValue("SCHEDULE_ID"));
                            // To store domain names of local and partner domain in Admp [ADMP advanced scheduler]
                            if(moduleName.equalsIgnoreCase("VIEWADVSCHEDULER"))
                            {
                                domains = CVCDataUtil.getCVCSelectedDomain((Long)dataSet.getValue("CVC_DATA_ID"));
                            }
                            Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()) .newInstance();
                            Object columnValue = uiTransformer.renderCell(rb, columnName,domains, details, inputValues, false);
                            rowData.put(columnId, columnValue.toString());
                           
                        }
                        else if(columnName.equalsIgnoreCase("TIME"))
                        {
                            // The TIME column holds a resource key. It is resolved through the
                            // bundle and then turned into readable text by getTimeStringFromJson.
                            String time = rb.getString((String)dataSet.getValue(columnName));
                            time = SchedulerInputsUtil.getTimeStringFromJson(time,rb);
                            // Example: a 45-character time string shows its first 30 characters
                            // followed by "...", with the full escaped text in alt and title.
                            // Strings of 30 characters or fewer are shown whole.
                            int timeLen = time.length();
                            String dotString = "";
                            if(timeLen > 30 ){
                                timeLen = 30;
                                dotString = "...";
                            }
                           String escapedTime = ClientUtil.htmlEscape(time);
                           StringBuilder htmlString = new StringBuilder(); 
                           htmlString.append("<span class=\"blacktxt\"" + " " +
                                  "alt=\"" + escapedTime + " \"" + "title=\"" + escapedTime + "\">"
                                  + ClientUtil.htmlEscape(time.substring(0,timeLen)) + dotString + "</span>");
                           rowData.put(columnId,htmlString.toString());   
                           
                        }else if(columnName.equalsIgnoreCase("RUN_NOW"))
                        {
                           StringBuilder htmlString = new StringBuilder();                            
                           String schedulerName = (String)dataSet.getValue("SCHEDULER_NAME");
                           String escapedName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(schedulerName));
                           Long schedulerId =(Long)dataSet.getValue("SCHEDULE_ID");
                           
                           // get Run Now Obejct 
                           SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance(); 
                           // Run-now state is looked up per login and schedule, so two users
                           // running the same schedule each see their own storage path and status.
                           String reportDir = runNowObj.getSchedulerStoragePath(loginId, schedulerId); 
                           String scheduleCurrStat = runNowObj.getSchedulerStatus(loginId, schedulerId);                          

                           String loadingDivDisplay = "display:none;";
                           // The loader spinner is shown only while the status is PROCESSING; any
                           // other status hides it.
                           if(scheduleCurrStat.equalsIgnoreCase("PROCESSING")) {
                              loadingDivDisplay = "display:block;";
                          }

                          String statusMessage = "";
                          String href = "";
                          String displayStyle = "display:none;";
                          Boolean isExternalPath = Boolean.FALSE;
                           // The success text and download link are shown only when a storage path
                           // exists; otherwise both stay hidden, with an empty href.
                           if(reportDir != null && !reportDir.equals("")) {

                                   //Get Server Relative Path          
                                   String[] pathArray = reportDir.split("audit-data");
                                   String schedulerZipFileName = "admp-reports.zip";
                                   if(pathArray.length > 1) {
                                   reportDir = "audit-data" + pathArray[pathArray.length-1] + File.separator + schedulerZipFileName;
                                   reportDir = reportDir.replace("\\", "/");
                                   URI uri = new URI(null, null, reportDir, null, null);
                                   reportDir = uri.toString();
                                   reportDir = "javascript:SchedulerRunNowHandler.download('"+reportDir+"')";                             
                                   } else {
                                   reportDir = "file:///" + pathArray[pathArray.length-1] + File.separator + schedulerZipFileName;
                                   reportDir = URLUtil.getURLEncodedPath(reportDir);
                                   isExternalPath = Boolean.TRUE;
                                   }

                                   statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
                                   href = reportDir;                                   
                                   displayStyle = "";
                           }
                           
                           // The run-now link, status span, download link and loader div share ids
                           // suffixed with the schedule id, so client script can toggle them after
                           // a run. The name is script-escaped and then HTML-escaped because it
                           // sits in a JavaScript string inside an attribute.
                           htmlString.append( "<a class='greenlinktxt' href=\"javascript:SchedulerRunNowHandler.runNowScheduler('"+schedulerId+"','"+escapedName+"')\">" +
                                                    rb.getString("admp.reports.schedule_reports.scheduler.run_now") +
                                              "</a> &nbsp; <span id=\"stat_"+schedulerId+"\" style='"+displayStyle+"'>" + statusMessage +
                                              "</span>&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\" target=\"_blank\" href=\"" + href + "\" id=\"link_"+schedulerId+"\" style='"+displayStyle+"'>" +
                                                    rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details") + "</a>" +
                                              "<div class='flRight' style='width:30;"+loadingDivDisplay+"' id=\"loadingDiv_"+schedulerId+"\">" +
                                                     " <img src='/emberapp/assets/images/loader-16.gif' />" +
                                              "</div>"
                                    );
                       rowData.put(columnId,htmlString.toString());
                       
                    }
                    
                        else if(columnName.equalsIgnoreCase("LOGIN_ID"))
                        {
                            // The LOGIN_ID cell shows the owner prepared earlier in
                            // schedulerIdVsOwnersMap rather than the raw column value, and it is
                            // null if the map has no entry for this schedule.
                            Long schedulerId =(Long)dataSet.getValue("SCHEDULE_ID");
                            rowData.put(columnId, schedulerIdVsOwnersMap.get(schedulerId));
                        }
                        else if(columnName.equalsIgnoreCase("SCHEDULER_NAME")) 
                        {
                            
                             Long schedulerId = (Long)dataSet.getValue("SCHEDULE_ID"); 
                            Long createdBy =(Long)dataSet.getValue("LOGIN_ID"); 
                            String modifyScheduler = "false";
                            String style="cursor:not-allowed";
                            if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy))
                            {
                                modifyScheduler = "true";
                                style="cursor:pointer";
                            }
                         
                            // The stored scheduler name is used as a resource key, so both
                            // built-in keys and plain names pass through rb.getString.
                            String name =(String)dataSet.getValue(columnName);
                            ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString(name)));
                            StringBuilder sb = new StringBuilder();
         
                            // The three built-in scheduler names are written without HTML escaping
                            // and with an extra empty cell. Every other name is HTML-escaped in a
                            // single-cell table.
                            if(name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")||name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") || name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports")) 
                            {
                                                             sb.append( "<table width=\"100%\" height=\"25px\">");
                                sb.append("<tr>");
                                sb.append( "<td width=\"90%\">");
                                sb.append("<div class=\"blacktxt\">"+rb.getString(name)+"</div>");
                                sb.append("</td>");
                                sb.append( "<td>");
                                sb.append("</td>");
                                sb.append( "</tr>");
                                sb.append( "</table>");
                            }
                            else
                            {
                            sb.append( "<table width=\"100%\" height=\"25px\">");
                            sb.append("<tr>");
                            sb.append( "<td width=\"90%\">");
                            sb.append("<div class=\"blacktxt\">"+ClientUtil.htmlEscape(rb.getString(name))+"</div>");
                            sb.append("</td>");
                                sb.append("</tr>");
                                sb.append( "</table>");
                            }
                                               rowData.put(columnId,sb.toString());
                        }
                    // To Check the Special columns [END - ADMP Schedules]    
                    else
                    { 
                        // Generic cell: the column value is cast to String, resolved as a resource
                        // key and HTML-escaped. A non-String column value throws
                        // ClassCastException and ends the method through the catch block.
                        rowData.put(columnId,(ClientUtil.htmlEscape(rb.getString((String)dataSet.getValue(columnName)))));
                    }  
                }
                // Added only after every header column is rendered, so a failure in any cell drops
                // that row and every row after it.
                tableData.add(rowData);            
            }            
            // A fresh query on the same base table and criteria, without sort or range, counts
            // every visible schedule for paging.
            query =  new SelectQueryImpl(Table.getTable(baseTableName));            
            query.addSelectColumn(Column.getColumn(baseTableName, "SCHEDULE_ID").count());   
            query.setCriteria(criteria);
            // The count is narrowed to int before being stored as a Long.
            setTotalResultCount((long) DBUtil.getCount(query).intValue());
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public void setTotalResultCount(Long totalResultCount)
    {
        this.totalResultCount = totalResultCount;
    }

    public void setTotalColumnList(ArrayList columnList)
    {
        this.totalColumnList = columnList;
    }


    public void setUniqueId(int uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * Finds the menu mapping row for the request's filter id, loads that menu's details by
     * RV_MENU_ID and copies its display flags into details. IS_ACTION_COLUMN and POPUP_TYPE_ID are
     * added only when the details load, while RELATIONALTYPE false is always added. Exceptions
     * propagate to initDataSource.
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams)  throws Exception {
        
        Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE,RVCConstants.FILTER_ID), reqParams.getFilterId(), 0));
        DataObject dataObj = CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE,RVCConstants.RV_MENU_ID), (Integer)viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), 0)); 
        if(dataObj !=null){
            Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            
            details.put("SHOW_IMAGE", (Boolean)viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
          
            details.put("SHOW_SEARCH", (Boolean)viewToObjectTypeMapping.get("SHOW_SEARCH"));
            
            // IS_SELECTABLE is unboxed to a primitive int and reboxed, so a null value in that
            // column throws NullPointerException here.
            details.put("SELECTABLE", (int)(Integer)viewToObjectTypeMapping.get("IS_SELECTABLE"));
            
            details.put("IS_ACTION_COLUMN", true);
            details.put("COLUMN_CUSTOM_ENABLE", (Boolean)viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
            details.put("POPUP_TYPE_ID", 62L);
            
        }
        details.put("RELATIONALTYPE", false);
        
    }
        

    }
