/*
 * Applies a workflow request's modify-user task. commitReqMonitorFollowRequestTask reads the
 * labeled options of the request's inputs and turns the semicolon-separated attribute lists into
 * attribute lists. It hands these, with the users of the task's user-creation id, to a
 * CSVUserListener. initListener builds that listener by reflection from the class named for the
 * current report id, so reportId must be set before it is called. After starting modifyUser, the
 * method polls the listener until it reports completion and then sets the inherited isCompleted
 * flag; an exception instead records a failed result through updateResult.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * Used to update users.
 *  
 */
public class CommitUserModification extends WorkFlowCommitListener {

    /**
     * Dummy constructor
     */
    public CommitUserModification() {
    }

    /**
     * Every option of every input is checked against six labels, case-insensitively. When a label
     * repeats, the last option read wins, and an unseen label keeps its default: empty lists, and
     * "true" for both advanced options. Example: validSelected="a;b" followed later by
     * validSelected="c" leaves toBeUpdateAttributeList as "c".
     */
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        // Expects the "MultipleInputs" entry to be present; a missing key gives a null list and
        // the isEmpty check below throws, which the catch records as an error.
        ArrayList<AdmpInput> inputsDetails = (ArrayList)inputDetails.get("MultipleInputs");
        Long userCreationId = WFRequestUtil.getUserCreationId(reqMonitorTaskId);
        ADMPAuthObject authObject = new ADMPAuthObject(loginId);
        // Set before initListener runs, because that method looks up the listener class name from
        // this report id.
        this.reportId = ReportsUtil.MODIFY_USER_ATTRIBUTES;
        this.domainName = WFRequestUtil.getWFRequestDomainName(requestId);
        String totalAttributeList = "";
        String toBeUpdateAttributeList = "";
        String toBeFormADSearchAttributeList = "";
        String customAttributeString = "";
        String isAppendValue = "true";
        String isClearValue = "true";
        try{
            // An empty input list skips all work, so neither isCompleted nor any result is set.
            if(!inputsDetails.isEmpty() ){
                for(AdmpInput admpInput : inputsDetails){
                    String layoutId = admpInput.getName();
                    ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                    Boolean isMultiple = admpInput.getIsMultiple(); 
                    for(FcOption fcoption : multiInputDetailsList){
                    	if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
                    		toBeUpdateAttributeList = fcoption.getValue();
                    	}else if(fcoption.getLabel().equalsIgnoreCase("totalAttributes")){
                    		totalAttributeList = fcoption.getValue();
                    	}else if(fcoption.getLabel().equalsIgnoreCase("validSelectedValues")){
                    		toBeFormADSearchAttributeList = fcoption.getValue();
                    	}else if (fcoption.getLabel().equalsIgnoreCase("customAttributes")) {
                            customAttributeString = fcoption.getValue();
                        }else if(fcoption.getLabel().equalsIgnoreCase("isAppendMultiValue")){
                        	isAppendValue = fcoption.getValue();
                        }else if(fcoption.getLabel().equalsIgnoreCase("isClearEmptyValue")){
                        	isClearValue = fcoption.getValue();
                        }
                    }             
                }

                out.log(Level.INFO, "ModifyUser by CSV Import action input details : "+
                                    "totalAttributeList : "+totalAttributeList+
                                    " toBeUpdateAttributeList : "+toBeUpdateAttributeList+
                                    " toBeFormADSearchAttributeList : "+toBeFormADSearchAttributeList+
                                    " domainName :: "+domainName);
                // String.split drops trailing empty strings but turns an empty string into one
                // empty element. For example, "x;y;" gives [x, y] and "" gives [""].
                String[] attributeList          = totalAttributeList.split(";");
                // The property tables for all total attributes are looked up by ATTRIB_ID. Both
                // the update list and the search-value list below are resolved against these
                // tables.
                ArrayList<Hashtable> totalAttributeProps = ReportAttributesUtil.getAttributeProps(attributeList, "ATTRIB_ID", null);
                out.log(Level.INFO, "totalAttributeProps :: "+totalAttributeProps);
                String[] customAttributeArray   = customAttributeString.split(";");
                String[] toBeUpdateAttributeArray  = toBeUpdateAttributeList.split(";");
                String[] toBeFormSearchAttribArray = toBeFormADSearchAttributeList.split(";");
                
                ArrayList<String> validSelectedAttribList = ReportAttributesUtil.getAttributeProps(totalAttributeProps, toBeUpdateAttributeArray);
                ArrayList<String> validSelectedValuesAttribList = ReportAttributesUtil.getAttributeProps(totalAttributeProps, toBeFormSearchAttribArray);
                // Custom attribute names are appended as given, without the lookup applied to the
                // other selected attributes.
                for (String customAttribName : customAttributeArray) {
                    validSelectedAttribList.add(customAttribName);
                }
                String[] validSelected       = validSelectedAttribList.toArray( new String[validSelectedAttribList.size()] );
                String[] validSelectedValues = validSelectedValuesAttribList.toArray( new String[validSelectedValuesAttribList.size()] );
                
                String keyLdapName = RequestExecutionFlow.getKeyLdapName(totalAttributeProps);
                
                Hashtable domainVsIds = authObject.getDomainActionMap();
                Long[] ids            = authObject.getActionArray();
                // Null comes back when the listener class cannot be loaded or built; the init call
                // below then throws, and the catch records a failure.
                CSVUserListener listener  = initListener(loginId, ids, domainVsIds, new ArrayList());
                ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationId, totalAttributeProps, -1, -1, null, this.reportId);
                Hashtable domainVsOuMap = new Hashtable();
                listener.init(this.reportId, userCreationId, this.domainName, userDetailsList, keyLdapName, requestId, null, reqMonitorTaskId);
                Hashtable temp          = null;
                // With OU-based delegation on, the OU map stays empty unless three things hold:
                // the login has an action-to-OU map, the workflow type is 1, and automation
                // execution is enabled for the request. In that case the OUs stored under the
                // automation action id are used. With delegation off, the login's domain-to-OU map
                // applies.
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    Hashtable actionDomainOUsMap = authObject.getActionDomainOUsMap();
                    Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
                    if (actionDomainOUsMap != null && requestMode.equals(1L) && AutomationUtil.isAutomationExecutionEnabled(requestId)) {
                        domainVsOuMap = (Hashtable) actionDomainOUsMap.get(AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
                    }
                } else {
                    domainVsOuMap = authObject.getDomainOUsMap();            
                }
                listener.setAuthorizedDomainOUHash(domainVsOuMap);
                listener.setValidSelected(validSelected);
                listener.setAdvancedOptions(isAppendValue, isClearValue);
                listener.setMode("admp.common.text.workflow");
                listener.setAuthObject(authObject);
                // setValidSelectedValues is called only when at least one search value resolved.
                if (validSelectedValues.length!= 0) {
                    listener.setValidSelectedValues(validSelectedValues);
                }
                listener.rb = rb;
                // The host id is the operating-system account the JVM runs under, read from the
                // standard user.name property.
                String hostIdInfo = System.getProperty("user.name");
                listener.setHostId(hostIdInfo);
                listener.modifyUser();
                // Polls every 100 ms with no time limit, so this method returns only after the
                // listener reports completion or an exception ends the wait.
                while(!listener.isCompleted()) {
                    Thread.sleep(100);
                }
                // Set once the listener completes; the catch below sets it when an exception
                // comes first.
                this.isCompleted = true;
                out.log(Level.INFO, "ModifyUsr by csv import action completed for the usercreationId "+userCreationId);
            }  
        } catch(Exception ex) {
            ex.printStackTrace();
            // The failure is recorded with null details, and the completion flag is still set, so
            // it is set on both paths.
            updateResult(null, null, true);
            this.isCompleted = true;
        }

    }

    /**
     * Builds the listener by reflection. The class name defaults to CSVUserListener; when reportId
     * is set, it comes instead from the trimmed CLASS_NAME of the report's ADSMReports row. The
     * constructor is matched on the runtime classes of the four arguments, so the class needs a
     * public constructor taking exactly those types and must be a CSVUserListener. Any failure is
     * printed and null is returned.
     */
    public CSVUserListener initListener(Long loginId, Long[] ids, Hashtable domainVsIds, ArrayList groupList)
    {
        CSVUserListener listener = null;
        try {
            String className = "com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener";
            if(this.reportId != null){
                DataObject obj = ReportHandler.getReportDetails(this.reportId);
                Row r = obj.getFirstRow("ADSMReports");
                className = (String)r.get("CLASS_NAME");
            }
            Class classToInvoke = Class.forName(className.trim());
            Class[] args = new Class[]{loginId.getClass(), ids.getClass(), domainVsIds.getClass(), groupList.getClass()};
            Object[] objs = new Object[]{loginId, ids, domainVsIds, groupList};
            Constructor ct = classToInvoke.getConstructor(args);
            
            listener = (CSVUserListener) ct.newInstance(objs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return listener;
    }
}
