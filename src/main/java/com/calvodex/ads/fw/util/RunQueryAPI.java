/*
 * Handles the run-query and diagnostics requests. Each handler reads request parameters or session
 * attributes and hands the work to RunQueryHandler. It then either stores JSON in request
 * attributes for the page view or writes JSON straight to the response. Handlers that write the
 * response return null, while unspecified returns "page" and createThreadDump returns "test". Heap
 * dump, thread dump and log download check isSuperAdmin first and turn a failed check into a
 * localized error.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class RunQueryAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private static volatile com.calvodex.ads.fw.util.RunQueryAPI instance = null;	
    private RunQueryAPI(){  		  		
    }


    public static com.calvodex.ads.fw.util.RunQueryAPI getInstance(){
        // The field is volatile, so this double-checked locking publishes a fully built instance;
        // the second null check inside the lock stops two threads that both passed the first check
        // from creating two instances.
        if(instance==null){
            synchronized(RunQueryAPI.class){
                if(instance==null){
                    instance= new com.calvodex.ads.fw.util.RunQueryAPI();  		
                }
            }
        }
        return instance;
    }
    /**
     * These lists separate statements that return rows from those that return an update count. A
     * validated SQL_TASK outside both lists is neither executed nor reported.
     */
    public static String[] eQTasks = { "SELECT","DESC","SHOW"};
    public static String[] eUTasks = { "INSERT","CREATE","DELETE","DROP","UPDATE","ALTER"};
    public static String runQueryConfig="ENABLE_RUN_QUERY";
    public static String authConfig="ALLOW_ALL_USERS";
    public static String enabledTasks="SQL_TASKS";

    public String unspecified(HttpServletRequest request, HttpServletResponse response ){
        try{
            // The query runs only when EXECUTE is present; otherwise only CONFIG is prepared. A
            // missing QUERY parameter makes trim throw, and the outer catch swallows it, so no
            // CONFIG attribute is set.
            if (request.getParameter("EXECUTE")!=null ){
                String sqlQuery = request.getParameter("QUERY").trim();
                logger.log(Level.INFO, "Inside RunQuery() - SQL Query is "+sqlQuery);
                JSONObject result = new JSONObject();
                result.put("QUERY", sqlQuery);
                try{
                    RunQueryHandler.validateQuery(sqlQuery, result, request);
                    // SQL_TASK is read from what validateQuery put into result; if it is absent,
                    // optString gives an empty string, which matches neither list. Locale.ENGLISH
                    // keeps upper-casing independent of the server locale.
                    String sqlTask = result.optString("SQL_TASK").toUpperCase(Locale.ENGLISH);
                    if (Arrays.asList(eQTasks).contains(sqlTask)){
                        result.put("ROWS",RunQueryHandler.executeQuery(sqlQuery, request));
                    }
                    else if(Arrays.asList(eUTasks).contains(sqlTask)){
                        int rowsAffected=RunQueryHandler.executeUpdate(sqlQuery);
                        result.put("ROWS_AFFECTED",rowsAffected);
                    }
                }
                catch(Exception e){		
                    // Validation and execution errors go into the result instead of being thrown,
                    // so the page still receives RESULT.
                    result.put("ERROR_MESSAGE", e.getMessage());
                }
                request.setAttribute("RESULT", result);
            }
            JSONObject config = new JSONObject();
            // The value starts as true, so when getAuthConstraint returns true the per-user check
            // is skipped and AUTHCONSTRAINT reports true.
            Boolean isSuperAdmin = true;
            config.put("CONFIGENABLED", RunQueryHandler.getQueryConfig());
            if (!RunQueryHandler.getAuthConstraint()) {
                isSuperAdmin = RunQueryHandler.isSuperAdmin(request);
            }
            config.put("AUTHCONSTRAINT", isSuperAdmin);
            request.setAttribute("CONFIG", config);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "page";
    }




    public String executeRunQuery(HttpServletRequest request, HttpServletResponse response) throws Exception { 
        JSONObject result = null;
        // Unlike unspecified, this leaves validation and execution entirely to
        // executeQueryHandler, and any exception, including one from a missing QUERY parameter,
        // propagates to the caller.
        String sqlQuery = request.getParameter("QUERY").trim();
        result = RunQueryHandler.executeQueryHandler(sqlQuery, request);
        CommonUtil.setResponseJSON(response, result.toString()); 
        return null;
    }


    public String getMachineDetails(HttpServletRequest request,HttpServletResponse response){
        JSONObject ret = new JSONObject();
        boolean isSuperAdmin=false;
        try {
            isSuperAdmin = RunQueryHandler.isSuperAdmin(request);
            ADSResourceBundle rb	 = I18N.getInstance().getBundle(request);
            JSONArray machineDetails=RunQueryHandler.getMachineDetails(rb);
            JSONArray buildDetails=RunQueryHandler.getBuildDetails(rb);
            JSONArray rows = new JSONArray();

            // Machine rows come first and build rows follow, in one array; if anything fails
            // before the final puts, an empty object is sent.
            for (int i =0;i < machineDetails.length();i++) {
                rows.put(machineDetails.getJSONObject(i));
            }

            for (int j =0; j < buildDetails.length(); j++) {
                rows.put(buildDetails.getJSONObject(j));
            }

            ret.put("rows",rows);
            ret.put("isSuperAdmin",isSuperAdmin);

        } catch (Exception e) {
            logger.log(Level.INFO,""+e);
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, ret.toString());
        return null;
    }

    public String createHeapDump(HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject ret = null;
        ADSResourceBundle rb	 = I18N.getInstance().getBundle(request);
        boolean isSuperAdmin=false;
        try {
            isSuperAdmin = RunQueryHandler.isSuperAdmin(request);
            if (isSuperAdmin) {
                ret=RunQueryHandler.heapDumpHandler(request);
            } else {
                // A non-admin caller is handled the same way as a handler failure: the catch below
                // returns the localized message as ERROR_MESSAGE. The bundle lookup sits outside
                // the try, so a failure there propagates.
                throw new Exception(rb.getString("ads.common.admin_privil"));
            }



        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage());
            ret = new JSONObject();
            ret.put("ERROR_MESSAGE", e.getMessage());
        }

        CommonUtil.setResponseJSON(response, ret.toString());

        return null;
    }

    public String createThreadDump(HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject ret = null;
        ADSResourceBundle rb	 = I18N.getInstance().getBundle(request);
        boolean isSuperAdmin=false;
        try {
            isSuperAdmin = RunQueryHandler.isSuperAdmin(request);
            if (isSuperAdmin) {
                ret=RunQueryHandler.threadDumpHandler(request);
            } else {
                throw new Exception(rb.getString("ads.common.admin_privil"));
            }

        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage());
            ret = new JSONObject();
            ret.put("ERROR_MESSAGE", e.getMessage());
        }


        CommonUtil.setResponseJSON(response, ret.toString());
        return "test";
    }

    public String getLog(HttpServletRequest request,HttpServletResponse response) throws Exception {

        // The file name and type come from session attributes set elsewhere, not from request
        // parameters.
        String fName = (String)(request.getSession().getAttribute("logFile"));
        String type = (String)(request.getSession().getAttribute("logType"));
        ADSResourceBundle rb	 = I18N.getInstance().getBundle(request);
        boolean isSuperAdmin=false;
        try {
            isSuperAdmin = RunQueryHandler.isSuperAdmin(request);
            if (isSuperAdmin) {
                RunQueryHandler.downloadLogFile(fName, type, response);
            } else {
                throw new Exception(rb.getString("ads.common.admin_privil"));
            }

        } catch (Exception e) {
            // Failures here, including a failed privilege check, are only logged, and nothing is
            // written to the response.
            logger.log(Level.INFO,"Error "+e);
        }


        return null;


    }

    public String getRunQueryStatus(HttpServletRequest request,HttpServletResponse response) throws JSONException {

        JSONObject js=new JSONObject();
        boolean status = RunQueryHandler.getInstance().isRunQueryEnabled(request,response);
        js.put("status", status);
        CommonUtil.setResponseJSON(response, js.toString());
        return null;
    }

}
