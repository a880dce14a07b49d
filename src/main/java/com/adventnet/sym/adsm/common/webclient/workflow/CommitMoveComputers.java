/*
 * Commits a workflow request that moves one computer object into another container. The
 * destination comes from the request inputs, and ADHandlerForMgmt.moveObject performs the move.
 * The outcome text is stored through updateResult and written to the technician audit together
 * with the source and destination containers. The final message is returned for success and error
 * alike.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

public class CommitMoveComputers extends WorkFlowCommitListener{

    public CommitMoveComputers(){
        // Ties this listener to the move-computer report through the inherited reportId field.
        reportId = ReportsUtil.MOVE_COMPUTER_MGMT_REPORT_ID.intValue();
    }

    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        
        StringBuffer message=new StringBuffer();
        // Starts as an error and is cleared only after moveObject returns, so an exception or an
        // empty input list leaves the result flagged as failed.
        Boolean errorOccured=true;
        String OBJECT_GUID = "";
        // Read outside the try because the catch blocks, updateResult and the audit all use
        // domainName and dn.
        domainName=(String)result.get(3016);
        String dn=(String)result.get(3020);
        String destinationDN = "";
        try {
            String sid = (String) result.get(3018);
            OBJECT_GUID = (String) result.get(3017);
            ArrayList <AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
            // An empty input list skips the move and reports the no-inputs alert instead.
            if(!inputsDetails.isEmpty()){
                // Container may arrive as an option labelled Container inside a multi-valued
                // input, matched case-insensitively, or as a single input whose name equals
                // Container exactly. The last match wins, and with no match an empty destinationDN
                // is passed to moveObject.
                for (AdmpInput admpInput : inputsDetails) {
                    if(admpInput.getIsMultiple()){
                        for(FcOption fcOption : admpInput.getMultipleInput()){
                            if(fcOption.getLabel().equalsIgnoreCase("Container")){
                                destinationDN = fcOption.getValue();
                            }
                        }
                    }else{
                        if(admpInput.getName().equals("Container")){
                            destinationDN = admpInput.getValue();
                        }
                    }
                }
                ADHandlerForMgmt.moveObject(domainName, loginId, dn, destinationDN);
                // message is still empty on this path, so the plain success text is used.
                if (message.length() == 0) {
                    message.append("" + rb.getString("admp.workflow.commitrequest.statmsg.success_modified"));
                } else {
                    message.insert(0,rb.getString("admp.workflow.commitrequest.statmsg.modified_but_error"));
                }

                errorOccured = false;
                out.log(Level.INFO, "Commit Move Computers guid " + OBJECT_GUID + " dn " + dn + " destinationDN " + destinationDN);
            }else{
                message = new StringBuffer(rb.getString("admp.workflow.commitrequest.alert.No_inputs_mentioned"));
            }
        }
        catch(LocalizedException le){
            le.printStackTrace();
            // Localized failures are rendered through the resource bundle, while other exceptions
            // append their raw message.
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error") +le.getMessage(rb));
        }
        catch(Exception e){
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error") +e.getMessage());
        }
        // Runs for every outcome; OBJECT_GUID is still empty if the failure came before it was
        // read from result.
        updateResult(OBJECT_GUID,message.toString(),errorOccured);
        // The audit shows the computer's former parent container, derived from its DN, as the
        // source.
        String sourceDN =   StrUtil.getContainerDNFromDN(dn);
        TechAuditAPI.getInstance().auditMoveComputer(loginId, rb.getString("admp.mgmt.comp_mgmt.move_comps.mgmtname.move_comps"),
                                                     getValue(result, 3001), domainName,
                                                     sourceDN, destinationDN,
                                                     message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        return  message.toString();
    }

}
