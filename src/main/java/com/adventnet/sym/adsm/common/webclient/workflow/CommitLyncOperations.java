/*
 * Commits an approved workflow request that either clears or enables a user's msRTCSIP
 * communication settings in the directory. The request action code chooses the branch. Each branch
 * finds a domain controller for the user's container, builds the SIP address from a format
 * template and the user's attribute map, and picks a home server: from the user's pool when
 * removing, or from the request inputs when enabling. ADHandlerForMgmt.modifyLyncUser makes the
 * change, and only an empty error string leads to refreshing the stored user properties. The
 * attribute property sets built along the way go to the technician audit, which runs whatever the
 * outcome.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class CommitLyncOperations extends WorkFlowCommitListener {

    /**
     * Request action codes matched against REQUEST_ACTION: the first selects removal, the second
     * enabling. Any other code leaves the server and SIP value null, so the commit ends on the
     * no-servers error key.
     */
    private Long deleteLync = 56l;
    private Long enableLync = 57l;

    public CommitLyncOperations(){
        // Ties this listener to the enable/disable report through the inherited reportId field.
        reportId = ReportsUtil.ENABLE_DISABLE_LYNC_USER_REPORT_ID.intValue();
    }

    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message=new StringBuffer();
        String error = "";
        try{
            // Stored in the inherited domainName field rather than a local, while the other values
            // are read from the result map by numeric key.
            domainName=(String)result.get(1143);
            String dn=getValue(result,1004);
            String  sid  = getValue(result,1144);
            String distinguishedName =getValue(result, 1005);
            Long actionToPerform=(Long)requestActionDetails.get("REQUEST_ACTION");
            String objectId=(String)result.get("OBJECT_GUID");
            String operation = null;
            String lyncServer = null;
            String sipValue = null;
            String nativeDCFQDN = null;
            // Default template, passed to FormatClientUtil.getFormatValue with a Hashtable copy of
            // the result map; the enable branch may replace it with the request's sipFormat
            // option.
            String sipFormat = "sip:%mail%";
            String task = "";
            ArrayList setAttributeList = new ArrayList();
            // Three property sets describe the written attributes by LDAP and column name. Each
            // gets its ATTRIB_VALUE in the chosen branch, and all of them end up in
            // setAttributeList for the audit.
            Properties p = new Properties();
            p.put("ATTRIB_VALUE_COUNT",new Long(1));
            p.put("ATTRIB_COLUMN_NAME","LCS_ENABLED");
            p.put("DW_CONTROL_CODE", new Long(2));
            p.put("ATTRIB_LDAP_NAME", "msRTCSIP-UserEnabled");
            p.put("DATA_HANDLER_TYPE",new Long(3));
            Properties sipProp = new Properties();
            sipProp.put("ATTRIB_VALUE_COUNT",new Long(1));
            sipProp.put("DW_CONTROL_CODE", new Long(2));
            sipProp.put("ATTRIB_COLUMN_NAME","LCS_SIP_URI");
            sipProp.put("ATTRIB_LDAP_NAME", "msRTCSIP-PrimaryUserAddress");
            sipProp.put("DATA_HANDLER_TYPE",new Long(3));
            Properties serverProp = new Properties();
            serverProp.put("ATTRIB_VALUE_COUNT",new Long(1));
            serverProp.put("DW_CONTROL_CODE", new Long(2));
            serverProp.put("ATTRIB_COLUMN_NAME","LCS_SERVER");
            serverProp.put("ATTRIB_LDAP_NAME","msRTCSIP-PrimaryHomeServer");
            serverProp.put("DATA_HANDLER_TYPE",new Long(3));
            if(actionToPerform.equals(deleteLync)){
                operation = "Delete";
                task = "admp.deleg.hdt_deleg.cre_role.action_name.delete_lync";
                // The domain controller is chosen for the user's parent container, which
                // StrUtil.getContainerDNFromDN derives from the DN.
                nativeDCFQDN = getOUBasedDcFqdn(StrUtil.getContainerDNFromDN(dn),loginId, domainName);
                Hashtable resultHash = new Hashtable();
                resultHash.putAll(result);
                sipValue = FormatClientUtil.getFormatValue(sipFormat, resultHash,domainName,"");
                // For removal every audited attribute is recorded as "-". The SIP value is still
                // computed because modifyLyncUser is only called when it is non-null.
                p.put("ATTRIB_VALUE", "-");
                setAttributeList.add(p);
                sipProp.put("ATTRIB_VALUE", "-");
                setAttributeList.add(sipProp);
                serverProp.put("ATTRIB_VALUE", "-");
                setAttributeList.add(serverProp);
                String poolName = UserHandler.getPoolName(objectId);
                // A missing pool or the "-" placeholder leaves lyncServer null, which later routes
                // to the no-servers error instead of calling modifyLyncUser.
                if(poolName!=null && !poolName.equals("-")){
                    lyncServer = LCSServerHandler.getLCSServer(poolName);
                }
            }else if(actionToPerform.equals(enableLync)){
                operation = "Enable";
                task = "admp.deleg.hdt_deleg.cre_role.action_name.enable_lync";
                nativeDCFQDN = getOUBasedDcFqdn(StrUtil.getContainerDNFromDN(dn),loginId, domainName);
                // Only multi-valued AdmpInput groups are scanned, and FcOption labels are matched
                // case-insensitively, so a later matching option overrides an earlier one.
                ArrayList <AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
                if(!inputsDetails.isEmpty()){
                    setAttributeList = new ArrayList();
                    for(AdmpInput admpInput : inputsDetails){
                        if(admpInput.getIsMultiple()){
                            ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                            for(FcOption fcOption: inputsList){
                                if(fcOption.getLabel().equalsIgnoreCase("lyncServer")){
                                    lyncServer = fcOption.getValue();
                                }
                                if(fcOption.getLabel().equalsIgnoreCase("sipFormat")){
                                    sipFormat = fcOption.getValue();
                                }
                            }
                        }
                    }
                }
                // Unlike removal, enabling records real values: TRUE, the SIP address built from
                // the possibly overridden template, and the chosen server.
                p.put("ATTRIB_VALUE", "TRUE");
                setAttributeList.add(p);
                Hashtable resultHash = new Hashtable();
                resultHash.putAll(result);
                sipValue = FormatClientUtil.getFormatValue(sipFormat, resultHash,domainName,"");
                sipProp.put("ATTRIB_VALUE", sipValue);
                setAttributeList.add(sipProp);
                serverProp.put("ATTRIB_VALUE", lyncServer);
                setAttributeList.add(serverProp);
                // For servers accepted by LCSServerHandler.isOcsServer, msRTCSIP-OptionFlags is
                // also written and audited, and its name is added to the inherited attributeList
                // that is later passed to updateUserProperties.
                if(LCSServerHandler.isOcsServer(lyncServer)){
                    Properties ocsProp = new Properties();
                    ocsProp.put("ATTRIB_VALUE_COUNT",new Long(1));
                    ocsProp.put("DW_CONTROL_CODE", new Long(2));
                    ocsProp.put("ATTRIB_COLUMN_NAME","LCS_OPTION_FLAG");
                    ocsProp.put("ATTRIB_LDAP_NAME", "msRTCSIP-OptionFlags");
                    ocsProp.put("DATA_HANDLER_TYPE",new Long(7));
                    ocsProp.put("ATTRIB_VALUE",new String("256"));
                    setAttributeList.add(ocsProp);
                    attributeList.add("msRTCSIP-OptionFlags");
                }
            }
            try {
                Clock.systemDefaultZone();
                // All three values are required; if any is null, the step records the no-servers
                // error key instead of contacting the directory.
                if(distinguishedName !=null && lyncServer!=null && sipValue!=null){
                    error = ADHandlerForMgmt.modifyLyncUser(distinguishedName, lyncServer, sipValue, domainName, loginId,nativeDCFQDN,operation,"");
                }else{
                    error = "admp.mgmt.user_mgmt.cre_template.text_no_lync_servers_found";
                }
                // An empty string from modifyLyncUser signals success; only then are the stored
                // user properties reloaded for the names in attributeList and the success text
                // appended.
                if(error.equals("")){
                    ADHandlerForMgmt.updateUserProperties(domainName, loginId, sid, dn, attributeList, this);
                    message.append(rb.getString("admp.mgmt.common.text.successfully_modified"));
                }
                // On failure the message joins a localized prefix with the localized text for the
                // returned error key, and updateResult marks this object as failed.
                if(!error.equals("")){
                    message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user"));
                    message.append(". ");
                    message.append(rb.getString(error));
                    updateResult(objectId,rb.getString(message.toString()),true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the change or the refresh is logged and reported as an error
                // with whatever message text was built so far, which may be empty.
                updateResult(objectId,message.toString(),true);
            }
            // The audit runs after both outcomes, using the localized task key of the chosen
            // branch, the HTML-escaped value read by key 1010, and the attribute property list.
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString(task), EscapeUtil.escSplCharsAsHTML(getValue(result,1010)),
                                                             domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
        }catch(Exception ex){
            ex.printStackTrace();
            // objectId is scoped inside the try, so a failure here is reported with an empty
            // object id.
            updateResult("",message.toString(),true);
        }
        return  message.toString();
    }

}
