/*
 * Reports how many workflow requests are waiting on the logged-in user, per role, for a dashboard
 * widget. getDataModel reads the login id and auth object from the session and fetches the user's
 * summary. It adds each role's count only when the user holds that role and the default workflow
 * includes the matching element id. generate then wraps the result for the client or returns it
 * unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPWorkflowSummaryDataProvider implements ComponentDataProvider,ComponentGenerator {
    
    /**
     * Set true once getDataModel completes without an exception; nothing here resets it to false.
     */
    private boolean isDataAvailable=false;
    
    public ADMPWorkflowSummaryDataProvider() {
    }
    
    @Override
    public boolean isDataAvailable() {
        return this.isDataAvailable;
    }
    
    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = new JSONObject();
        
        try{
            HttpSession session = request.getSession();
            
            // Both session attributes are expected to be present; a missing auth object throws,
            // and the catch returns an empty model.
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable summaryList = WorkFlow.getSummaryList(loginId);
            ArrayList availableWFelementsList= WorkFlowUtil.getAllWFelements(WorkFlowUtil.DEFAULT_WORKFLOW_ID);
            Properties assignedRequest =  (Properties)summaryList.get("AssignedRequest");
            JSONObject data = new JSONObject();
            // Sums only the counts added below; for example, a reviewer with 3 pending and an
            // approver with 2 pending gives 5.
            int totalCount = 0;
            if(authObject.isReviewer() && availableWFelementsList.contains(Integer.valueOf(2))) {
                data.put("reviewalCount",assignedRequest.get("reviewalCount"));
                totalCount += (Integer)assignedRequest.get("reviewalCount");
            }
            if(authObject.isApprover()  && availableWFelementsList.contains(Integer.valueOf(3))) {
                data.put("approvalCount",assignedRequest.get("approvalCount"));
                totalCount += (Integer)assignedRequest.get("approvalCount");
            }
            if(authObject.isCommitter()  && availableWFelementsList.contains(Integer.valueOf(4))) {
                data.put("executorCount",assignedRequest.get("executorCount"));
                totalCount += (Integer)assignedRequest.get("executorCount");
            }
            data.put("totalCount",totalCount);
            // Tells the client whether user-defined workflows exist, separately from the counts.
            data.put("isWorkflowConfigured",AdminUtil.getRefValue("HAS_USER_DEFINED_WORKFLOWS"));
            dataModel.put("DATA",data);
            dataModel.put("IS_EMBER",params.optBoolean("IS_EMBER",false));
            this.isDataAvailable=true;
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return dataModel;
    }
    
    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle ... rb) throws Exception {
        // The wrapped form carries only the DATA object, so the IS_EMBER flag and any other keys
        // of the model are dropped.
        if(dataModel.optBoolean("IS_EMBER",false)) {
            JSONObject componentDetails = new JSONObject();
            componentDetails.put("NAME", "workflow-summary");
            componentDetails.put("CONTAINER_CLASS", "fwp-null");
            componentDetails.put("responseType", "JSON");
            componentDetails.put("DATA",dataModel.get("DATA"));
            return componentDetails;
        }
        dataModel.remove("IS_EMBER");
        return dataModel;
    }
}
