package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerInputsUtil
{

    /**
     * Builds one page of audit report schedulers as {"schedulers": [...], "count": n}; any
     * exception is printed and whatever was put so far is returned, possibly an empty object.
     */
    public static JSONObject getAuditReportSchedulers(Long userId, String searchText, int start, int range, AdventNetResourceBundle rb ) {
        JSONObject jsonObj = new JSONObject();
        try
        {
            String tableName = "ADSMAuditScheduler";
            SelectQuery cquery = new SelectQueryImpl(Table.getTable(tableName));

            Column userCol = new Column(tableName, "LOGIN_ID");
            Criteria cri = null;

            // login id 1 sees every scheduler; others see their own and the ones shared with them
            if( userId == 1L) {
                cri = new Criteria(userCol, null, 1);
            }
            else{
                cri = new Criteria(userCol, userId, 0);
                ArrayList sharedUserList = SchedulerUtil.getSharedScheduleList(userId);
                Long[] userarray = new Long[sharedUserList.size()];
                userarray = (Long[]) sharedUserList.toArray(userarray);
                // Shared schedulers are matched by SCHEDULE_ID, not by owner, and ORed with the
                // user's own rows.
                cri = cri.or(new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"),  userarray, 8));
            }

             // The name filter is ANDed onto the whole visibility criteria, so it narrows both a
             // user's own and the shared schedulers.
             cri = cri.and(new Criteria(Column.getColumn(tableName, "SCHEDULER_NAME"),  searchText, 2));

            cquery.addSelectColumn(Column.getColumn(null, "*"));
            cquery.setCriteria(cri);
            // Paging is applied in the query, so start and range select rows after sorting by
            // SCHEDULE_ID descending.
            cquery.setRange(new Range(start, range));
            cquery.addSortColumn(new SortColumn(tableName, "SCHEDULE_ID", false));

            JSONArray schedulerArr = new JSONArray();
            ArrayList scheduleIds = new ArrayList();
            final DataObject dataObj = CommonUtil.getPersistence().get(cquery);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows(tableName);
                while(it.hasNext())
                    {
                    Row row = (Row) it.next();
                    JSONObject obj = new JSONObject();

                    scheduleIds.add((Long) row.get("SCHEDULE_ID"));
                    obj.put("uniqueId", (Long) row.get("SCHEDULE_ID"));
                    obj.put("SCHEDULE_ID", (Object) row.get("SCHEDULE_ID"));
                    obj.put("DESCRIPTION", (Object) row.get("DESCRIPTION")); 
                    
                    obj.put("SCHEDULER_NAME", (String) row.get("SCHEDULER_NAME"));
                    obj.put("TIME", getTimeStringFromJson(row.get("TIME").toString(), rb));
                    ArrayList<String> mailIdsArr = MailServerUtil.getMailIds((Long) row.get("SCHEDULE_ID"));
                    // Mail ids are joined with ", "; an empty id list leaves the string empty.
                    String emailIds = "";
                    for (int j = 0; j < mailIdsArr.size(); j++) {
                        if (!emailIds.equals("")) {
                            emailIds += ", ";
                        }
                        emailIds += mailIdsArr.get(j);
                    }
                    JSONObject emailObj = new JSONObject();
                    emailObj.put("isMoreExists", false);
                    emailObj.put("values", new JSONArray(mailIdsArr));
                    // The display string is cut to its first 99 characters when longer than 100;
                    // the full list stays in "values" and isMoreExists tells the client there is
                    // more.
                    if (emailIds.length() > 100) {
                        emailObj.put("isMoreExists", true);
                        emailIds = emailIds.substring(0, (100 - 1));
                    }
                    emailObj.put("valueStr", emailIds);

                    obj.put("NOTIFICATION_EMAIL_ADDRESS", emailObj);

                    // Only the disabled status key turns IS_ENABLED off; any other status,
                    // including unknown ones, counts as enabled.
                    String status = SchedulerUtil.getStatus(row.get("SCHEDULER_NAME").toString());
                    if(status.equalsIgnoreCase("server.util.SchedulerUtil.Disabled")){
                        obj.put("IS_ENABLED", false);
                    }else{
                        obj.put("IS_ENABLED", true);
                    }
                    schedulerArr.put(obj);
                }
            }
            // Execution statuses are fetched in one query for all schedule ids on this page
            // instead of one query per row.
            ArrayList schedulerDetailsList = getScheduledAuditReportDetails(scheduleIds, rb);
            for(int i=0; i<schedulerArr.length(); i++){
                JSONObject obj = (JSONObject)schedulerArr.get(i); 
                String scheduleName = obj.getString("SCHEDULER_NAME");
                String status = "";
                // Matching is by name, ignoring case, and the loop does not break, so when several
                // audit rows share a name the last one read wins.
                for(int j=0;j<schedulerDetailsList.size(); j++){
                    Hashtable schedulerDetails = (Hashtable)schedulerDetailsList.get(j);
                    String name = (String)schedulerDetails.get("scheduleName");
                    if(name.equalsIgnoreCase(scheduleName))
                        status = (String)schedulerDetails.get("schedulerStatus");
                }
                // A scheduler with no audit row, or a null status, is shown as yet to be executed.
                if(status == null || status.equals(""))
                    status = rb.getString("admp.deleg.hdt_deleg.hdt_reports.statmsg_yet_to_be_executed");  
                obj.put("STATUS", status);
            }
            jsonObj.put("schedulers", schedulerArr);
            // The count uses the same criteria without the range, so it is the total across all
            // pages, not the size of this page.
            jsonObj.put("count", DBUtil.getCount(cri, tableName, "SCHEDULE_ID"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }
    
    /**
     * Returns one Hashtable per Schedule_Audit row with keys scheduleName and schedulerStatus; on
     * any exception the rows gathered so far are returned.
     */
    public static ArrayList getScheduledAuditReportDetails(ArrayList scheduleIdList, AdventNetResourceBundle rb){
        ArrayList scheduledReportDetails = new ArrayList();
        try{
            Long scheduleID[] = new Long[scheduleIdList.size()];
            for(int i=0; i<scheduleIdList.size(); i++){
                scheduleID[i] = (Long)scheduleIdList.get(i);
            }
             SelectQuery sq = new SelectQueryImpl(new Table("Schedule_Audit"));
             Column column = Column.getColumn("Schedule_Audit", "SCHEDULE_ID");
             sq.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"));
             sq.addSelectColumn(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"));
             sq.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID"));
             // The ids from the list become an array for the IN-style criteria; each element must
             // be a Long or the cast throws.
             Criteria criteria = new Criteria(column, scheduleID, 8);
             sq.setCriteria(criteria);
             DataObject datobject = CommonUtil.getPersistence().get(sq);
             Iterator iterator = datobject.getRows("Schedule_Audit");
             while(iterator.hasNext()){ 
                Hashtable scheduleDetails = new Hashtable();
                Row r = (Row) iterator.next();
                scheduleDetails.put("scheduleName", (String) r.get("SCHEDULE_NAME"));
                // Any status other than success or processing, ignoring case, is reported as
                // failure; a null TASK_EXECUTION_STATUS throws and ends the loop.
                String status = rb.getString("admp.reports.sche_reports.common.text.failure");
                if(((String)r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success"))
                    status = rb.getString("admp.reports.sche_reports.common.text.success");
                else if(((String)r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing"))
                    status = rb.getString("admp.reports.sche_reports.common.text.processing");
                scheduleDetails.put("schedulerStatus", status);
                scheduledReportDetails.add(scheduleDetails);
             }     
            
        }catch(Exception ex){ex.printStackTrace();}
        return scheduledReportDetails;
    }
}
