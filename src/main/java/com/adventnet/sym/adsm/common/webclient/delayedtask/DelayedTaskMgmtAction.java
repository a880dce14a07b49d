/*
 * Serves the delayed-task grid as JSON over HTTP: one handler returns an empty grid shell
 * (columns, paging defaults, sort), a second fills rows from the client's "params" JSON, a third
 * exports those rows through a report class loaded by name, and a fourth applies an operation to
 * selected task ids. Every handler reads the login id from the session and passes it down, so
 * columns, views and criteria are resolved per user. All handlers go through the single shared
 * instance from getInstance and share no other state.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DelayedTaskMgmtAction
{
    
    /**
     * Marked volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile DelayedTaskMgmtAction instance = null;
    
    /**
     * Double-checked lazy creation: the second null check inside the lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static DelayedTaskMgmtAction getInstance()
    {
        if (instance == null ){
            synchronized(DelayedTaskMgmtAction.class){
                if(instance == null){
                    instance = new DelayedTaskMgmtAction();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns only the grid layout with zero rows; the rows themselves come from a later
     * showDelayedTaskListRows call.
     */
    public void showDelayedTaskList ( HttpServletRequest request, HttpServletResponse response ) 
    {
        try { 
            JSONObject responseObj = new JSONObject();
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
            
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            responseObj.put("resultList", new JSONArray());
            responseObj.put("cols", DelayedTaskUtil.getDelayedTaskColumns(rb, loginId));
            
            JSONObject jsonObj = new JSONObject();
            
            // Page sizes are read from the "ScheduleReports" module settings, and the default also
            // depends on the login; with a default range of 25 the first page spans indexes 1 to
            // 25.
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
            Integer range = NavigateRangeUtil.getDefaultRange("ScheduleReports", loginId);
            
            jsonObj.put("startIndex",1);
            jsonObj.put("toIndex",range);
            jsonObj.put("rangeList",new JSONArray( rangeList ));
            jsonObj.put("range",range);
            jsonObj.put("isMiniNav",false);
            jsonObj.put("totalCount",0);
            jsonObj.put("isNavigate",false);
            responseObj.put("pageNavigateData",jsonObj);
            //Sort Params
            responseObj.put("sortCol", "TASK_QUEUE_ID");
            // TASK_QUEUE_ID with sortingOrder true is the same default that exportReport falls
            // back to when the request omits sort values.
            responseObj.put("sortingOrder", true);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            // Failures are only printed; no error status is set, so the client may receive an
            // empty or partial body.
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the user's custom view of "BackgroundTaskDetails", falling back to the default view
     * when the user has none; that view's columns and the parsed "params" object decide which rows
     * and fields are returned.
     */
    public void showDelayedTaskListRows( HttpServletRequest request, HttpServletResponse response ){
        
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long cvId = ColumnConfiguration.getCVId("BackgroundTaskDetails",loginId);
            if( cvId==null ){
                cvId = ColumnConfiguration.getDefaultCvId("BackgroundTaskDetails");
            }
            
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
            
            // A "params" value that does not parse as a JSON object throws here and ends in the
            // catch below.
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            JSONObject responseObj = DelayedTaskUtil.getDelayedTaskList(reqParams, viewColumnList, loginId, rb);
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }
    
    //Export Handler
    public void exportReport(HttpServletRequest request,HttpServletResponse response){
        
        AuditTask listener = null;
        // These lookups run outside the try, so a failure here propagates to the caller instead of
        // being printed.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
        HttpSession session = request.getSession();
        Long loginId = ((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        
        try {
            
            Long cvId = ColumnConfiguration.getCVId("BackgroundTaskDetails",loginId);
            if( cvId==null ){
                cvId = ColumnConfiguration.getDefaultCvId("BackgroundTaskDetails");
            }
            
            ColumnConfiguration.getViewColumnList(cvId);
            
            JSONObject json = new JSONObject(request.getParameter("params"));
            
            JSONObject searchObj = json.getJSONObject("searchProp");
            // searchProp, delayedTaskQueueId, exportAs and filterValue are required, since
            // getJSONObject and getString throw when a key is absent; the queue id arrives as text
            // and must parse as a long.
            Long delayedTaskQueueId = Long.parseLong(json.getString("delayedTaskQueueId"));
            String format = json.getString("exportAs");
            String filterString = json.getString("filterValue");
            // sortingOrder must hold a JSON boolean, or the cast throws; when it is absent the
            // value becomes the string "true".
            String ascending = Boolean.toString(json.has("sortingOrder")?(Boolean)json.get("sortingOrder"):true);
            String sortColumn = json.has("sortCol")?(String)json.get("sortCol") : "TASK_QUEUE_ID";
            
            // Report 7010's row in ADSMReports names the export class, which is loaded by
            // reflection; it must implement AuditTask and have a no-argument constructor, and trim
            // removes whitespace stored around the name.
            DataObject obj = ReportHandler.getReportDetails(7010);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String) r.get("CLASS_NAME");
            
            Class classToInvoke = Class.forName( className.trim() );
            listener = (AuditTask) classToInvoke.newInstance();
            
            Criteria crit = DelayedTaskUtil.getCriteriaForReport( searchObj, filterString, delayedTaskQueueId, loginId );
            // The criteria limit the export to the chosen queue, search and filter for this login,
            // and the listener writes the exported file straight into the response.
            listener.exportReport(null, null, "FILES", format, null, loginId, -1L, -1L, response, request, ascending, sortColumn, crit, rb, null, null, null, false, null, null, json);
        
        } catch (Exception e) {
            
            e.printStackTrace();
        }
        
    }
    
    /**
     * Applies the requested operation to the selected delayed tasks
     * @param  request of updating delayed task status
     * @param  response of updating delayed task status
     */
    public void updateDelayedTaskStatus( HttpServletRequest request, HttpServletResponse response ){
        
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
            HttpSession session = request.getSession( );
            ArrayList<Long> selectedTaskList = new ArrayList<Long>();  
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            // optString yields an empty string when no operation is given, while a missing
            // selectedTaskIds array throws.
            String operation = reqParams.optString("operation");
            JSONArray selectedTaskIds = reqParams.getJSONArray("selectedTaskIds");
            selectedTaskList = (ArrayList) FcJSONUtility.JSONArrayToList(selectedTaskIds);
            
            JSONObject responseObj =  DelayedTaskUtil.updateDelayedTaskAction(selectedTaskList, operation, rb, loginId);

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
            
        }catch (Exception e){
            try {
                // sendError is attempted only while nothing has been committed, because calling it
                // on a committed response raises IllegalStateException.
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            e.printStackTrace();
        }
        
    }
}
