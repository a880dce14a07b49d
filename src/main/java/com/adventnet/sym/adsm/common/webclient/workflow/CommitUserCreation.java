/*
 * Commits a workflow step that creates or modifies objects in bulk. It loads the stored creation
 * details, builds the bulk listener class named by the chosen template category and sets it up for
 * workflow mode. It then runs the bulk action, polls until the listener finishes and records the
 * listener's result. Both overridden entry points, and the four-argument overload, funnel into the
 * five-argument commitRequest, which owns all of that logic.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.behaviour.WorkflowBehaviour;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkComputerCreationListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkUserCreationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class CommitUserCreation extends WorkFlowCommitListener{

    @Override
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails,
            AdventNetResourceBundle rb) {
        // The task variant reads creation details by task id and adds reqTaskId, so the listener
        // is bound to this task; requestId is still passed through.
        HashMap resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(reqMonitorTaskId);
        System.out.println("commitReqMonitorFollowRequestTask   resultMap "+resultMap);
        resultMap.put("reqTaskId", reqMonitorTaskId);
        commitRequest(resultMap, loginId, inputDetails, rb, requestId);
    }
    
    @Override
    public void commitRequest(Long requestId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        // Request-level commits fetch details by request id. reqTaskId is absent, so the listener
        // receives a null task id.
        HashMap resultMap = WorkFlowCommit.getRequestUserCreationDetails(requestId);
        System.out.println("commitRequest   resultMap "+resultMap);
        commitRequest(resultMap, loginId, inputDetails, rb, requestId);
    }

    public void commitRequest(HashMap resultMap,Long loginId,HashMap inputDetails ,AdventNetResourceBundle rb) {
        // With a null request id, the workflow type, request id and automation source label are
        // never set on the listener.
        commitRequest(resultMap, loginId, inputDetails, rb, null);
    }
    
    public void commitRequest(HashMap resultMap,Long loginId,HashMap inputDetails ,AdventNetResourceBundle rb,Long requestId) {
        try {
            // With no USER_CREATION_ID there is nothing to create, so the result is recorded and
            // completion is set at once.
            Long objectCreationId = (Long) resultMap.get("USER_CREATION_ID");
            if(objectCreationId == null) {
                updateResult(null, null, true);
                setCompleted(true);
                return;
            }
            Long templateCategoryId = null;
            ArrayList<AdmpInput> multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
            // The last input named templateCategoryId wins. If there is none, templateCategoryId
            // stays null.
            for (AdmpInput admpInput : multipleInputs) {
                if(admpInput.getName().equalsIgnoreCase("templateCategoryId") == false){
                    continue;
                }
                templateCategoryId = new Long(admpInput.getValue());
            }
            Properties properties = FcLayoutViewHandler.getObjectCreationIdDetails(objectCreationId);
            IMgmtListener iMgmtListener = null;
            Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
            String commonContainerName = (String) properties.get("CONTAINER_NAME");
            // The listener class is chosen per template category from BULK_LISTENER_CLASS_NAME and
            // created by reflection through its no-argument constructor.
            Class listenerClass = Class.forName((String) prop.get("BULK_LISTENER_CLASS_NAME"));
            iMgmtListener = (IMgmtListener) listenerClass.newInstance();
            iMgmtListener.setWorkFlowRequestId(requestId);
            iMgmtListener.setReqTaskId((Long)resultMap.get("reqTaskId"));
            // Action id 21 and the create-computers action switch the matching listener subtype
            // into workflow mode. A listener of another type throws ClassCastException, which the
            // catch below handles.
            if(((Long)inputDetails.get("REQUEST_ACTION")).equals(21L)){
                FcBulkUserCreationListener fcBulkUserCreationListener = (FcBulkUserCreationListener)iMgmtListener;
                fcBulkUserCreationListener.setIsSUCWorkflowMode(true);
            }else if(((Long) inputDetails.get("REQUEST_ACTION")).equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)){
                FcBulkComputerCreationListener fcBulkComputerCreationListener = (FcBulkComputerCreationListener)iMgmtListener;
                fcBulkComputerCreationListener.setIsSUCWorkflowMode(true);
            }
            iMgmtListener.setWorkflowExcution(true);
            if(requestId != null){
                Long workFlowType = WorkFlowUtil.getWorkFlowType(requestId);
                iMgmtListener.setWorkFlowType(workFlowType);
                iMgmtListener.setRequestId(requestId);
                if(workFlowType.equals(1L)){
                    HashMap automationDetails = AutomationUtil.getAutomationDetails(requestId, true);//get automation details for workflow type automation alone
                    String automationName = (String) automationDetails.get("automationName");
                    iMgmtListener.setSourceAction(rb.getString("admp.auto.automation.heading.automation")+" : "+automationName);
                }
            }
            iMgmtListener.setBehaviourObject(new WorkflowBehaviour());
            out.log(Level.INFO, "Going to commit the user by "+loginId+" User Details : ContainerName "+commonContainerName+" objectCreatioNId "+objectCreationId +" domainNAME "+(String) properties.get("DOMAIN_NAME")+" templateCategryId "+templateCategoryId);
            FcIamApps fcIamApps = new FcIamApps(templateCategoryId, null, rb);
            iMgmtListener.setAuthObject(new ADMPAuthObject(loginId));

            Long wfActionId = Long.valueOf(inputDetails.get("REQUEST_ACTION").toString());
            // The CSV modification action also passes the raw inputs. User and group modification
            // categories pass LAYOUT_ID, and every other category uses the overload without a
            // layout.
            if (wfActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                iMgmtListener.doBulkActionForWorkFlowWithCSV(rb, commonContainerName, templateCategoryId, objectCreationId, (String) properties.get("DOMAIN_NAME"), fcIamApps, loginId, (Long) properties.get("LAYOUT_ID"), multipleInputs);
            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 ||
                    templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 ) {
                iMgmtListener.doBulkActionForWorkFlow(rb, commonContainerName, templateCategoryId, objectCreationId, (String) properties.get("DOMAIN_NAME"), fcIamApps, loginId, (Long) properties.get("LAYOUT_ID"));
            } else {
                iMgmtListener.doBulkActionForWorkFlow(rb, commonContainerName, templateCategoryId, objectCreationId, (String) properties.get("DOMAIN_NAME"), fcIamApps, loginId);
            }
            // wait until the listener has finished the bulk action
            while (true) {
                // The loop has no timeout, so this thread stays here until getIsCompleted returns
                // true.
                if (iMgmtListener.getIsCompleted()) {
                    break;
                }
                Thread.sleep(100);
            }
            // The listener's own result is recorded only after it reports completion.
            updateResult(null, null, iMgmtListener.getMgmtResult());
            this.isCompleted = true;
        } catch (Exception e) {
            // Any failure records the same result as the missing-id case and still marks this
            // commit complete.
            e.printStackTrace();
            updateResult(null, null, true);
            setCompleted(true);
        }
    }

}
