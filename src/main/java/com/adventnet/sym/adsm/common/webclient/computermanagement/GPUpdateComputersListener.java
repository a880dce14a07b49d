/*
 * Serves the report that forces a Group Policy update on computers. It configures the report's
 * tables, sort column and handler, advertises CSV input, refreshes a domain's computer list on
 * request, and turns a submitted selection into the input GPUpdateMgmtListener expects.
 * performMgmtAction creates a new GPUpdateMgmtListener on every call and returns its JSON, so that
 * listener's per-run fields start fresh each time.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.sym.adsm.common.server.refresh.RefreshHandler;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyMgmtUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPUpdateComputersListener extends AutoReplyListener{
    
    private int licensedCount;  
    
    private String noOfObjects;
    
    public GPUpdateComputersListener() {
        reportId = 6058;
        baseTableName = "ADSMComputerGeneralDetails";
        joinTableName = "ADSMModifyComputerResult";
        joinGeneralTable = "";
        sortColumnName = "COMPUTER_NAME";
        handler = ComputerUserHandler.getInstance();
        rvc_id = 20;
        // The NumberOfObjects license property falls back to "100" when absent. "unlimited" skips
        // parsing, so licensedCount stays 0, and any other non-numeric value makes the constructor
        // throw NumberFormatException.
        noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
        if (noOfObjects == null) {
            noOfObjects = "100";
        }
        if (!noOfObjects.equalsIgnoreCase("unlimited")) {
            licensedCount = Integer.parseInt(noOfObjects);
        }
        init();
    }
    
    @Override
    public void refreshObjects(JSONObject params, HttpServletRequest request) {

        try {
            HttpSession session = request.getSession();

            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = params.getString("domainName");


            // The refresh is issued under CommonUtil.ADMIN_LOGIN_ID rather than the session's
            // login, and "*" covers every computer of the domain.
            RefreshListener rl = new RefreshListener(CommonUtil.ADMIN_LOGIN_ID,domainName, "computer", rb);
            rl.refresh("*");
            // The identifier built from AllComputersListener and the domain is written back into
            // params so the caller can use it to check when the refresh finishes. If an earlier
            // step throws, params is left without it.
            params.put("CHECK_FOR_COMPLETION", RefreshHandler.identifierBuilder(new String[]{"AllComputersListener", domainName}));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void fillReportOptions(JSONObject jsonobject) throws Exception{
        //DONT call super method here, as we dont want to show all properties, only properties from this REPORT should be used for any handling here
        jsonobject.put("isCSVsupported", true);
        // Only these two options are set, so the JSON carries CSV support and its help link and
        // nothing inherited from the parent class.
        jsonobject.put("cSVHelpLink", "/help/gpo-management/force-group-policy-update.html#sample-csv");
    }

    @Override
    public org.json.JSONObject performMgmtAction(org.json.JSONObject params, javax.servlet.http.HttpServletRequest request) {
    
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            //Modify Params now
            JSONObject inputParams = new JSONObject();
            inputParams.put("domainName", params.get("domainName"));
            // A new generation id is drawn for each submission; GPUpdateMgmtListener registers its
            // status updater under it and returns it so the client can follow the run.
            inputParams.put("generationId", AutoReplyMgmtUtil.getNewGenerationId(reportId, loginId));
            inputParams.put("reportId", reportId);
            // CSV submissions pass selectedIds and the upload's header array, which serves as both
            // the display attributes and the header. Otherwise the selection comes from
            // selectedObjs.selectedSids and the visible columns become the display attributes. A
            // missing key makes getJSON* throw, which ends in the empty JSONObject below.
            if(params.optBoolean("isCSV", false)){
                inputParams.put("isCSV", true);
                inputParams.put("userCreationID", params.get("userCreationID"));
                inputParams.put("selectedUsers", params.getJSONArray("selectedIds"));
                inputParams.put("displayAttributes", params.getJSONArray("headerJsonArray"));
                inputParams.put("headerJsonArray", params.getJSONArray("headerJsonArray"));
            }else{
                inputParams.put("selectedUsers", params.getJSONObject("selectedObjs").getJSONArray("selectedSids"));
                JSONArray columns = params.getJSONArray("columns");
                inputParams.put("displayAttributes", columns);
            }
            GPUpdateMgmtListener listener = new GPUpdateMgmtListener();
            return listener.performMgmtAction(inputParams, request);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return new JSONObject();
    }
    
}
