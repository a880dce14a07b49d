/*
 * Deletes one organizational unit per modifyUser call, reusing the ModifyOUListener bulk flow with
 * its own report id and result table. modifyUser first checks the caller's permission for the
 * domain, then reads the domain's deletion policy map. When the policy asks for the
 * prevent-deletion check and ADHandler reports the OU as protected, the listener either clears
 * that protection through updatePreventDeletion or refuses the delete with a message. An
 * unprotected OU is removed from the directory and the database, and the resulting message is
 * passed to one audit call and returned. updatePreventDeletion looks up a matching deny entry in
 * the OU's ACL and hands it to ADHandler.delegateTemplate with the given operation.
 */
package com.adventnet.sym.adsm.common.webclient.oumanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class DeleteOUListener extends ModifyOUListener {

    public DeleteOUListener() {
        super();
        
        // Assigned after super(), so these values take precedence over any the parent constructor
        // set.
        reportId = new Integer(9006);
        tableName = new String("ADSMModifyOUResult");
    }

    public String modifyUser(Hashtable h, ArrayList userValuesList,
                             ReportBean bean, String domain, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message = new StringBuffer();
        JSONObject auditDetails = new JSONObject();
        // Without permission 51027 for this domain in domainVsIds, an access-denied text is
        // returned and neither deletion nor auditing happens.
        if (!ClientUtil.checkAuthorization(domainVsIds, domain, new long[]{51027L})) {
            return rb.getString("admp.mgmt.contact_mgmt.delete_contacts.access_denied");
        }
        try {
            
            logger.log(Level.INFO,
                       "Calling Modify User in the DeleteContactsListener");
            try {
                boolean isprotected=false;
                boolean overridePreventAccDeletionAudit=false;
                // Attribute 8003 is the same id ModifyOUListener stores in dnAttribId, which
                // addDNProps pairs with the DISTINGUISHED_NAME column.
                String dn = getValue(h, 8003);
                   String guid = getValue(h,new Integer(8007));
                // Keeps only the text between the first '{' and the first '}'; the result is used
                // only in the log line below, and a value without '}' throws, which the inner
                // catch turns into an unable-to-delete message.
                guid = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
                ModifyUserListener listener = (ModifyUserListener)bean.getListener();
                HashMap<String,String> policyMap=DeprovisionUtil.getOUDeletePolicyMap(domain);
                // A missing policy value or "-1" skips the protection check entirely, so the OU is
                // deleted without reading its ACEs; any other value triggers the check.
                if(policyMap.get("override_prevent_accidental_deletion_ou")!= null && !policyMap.get("override_prevent_accidental_deletion_ou").equals("-1")){
                    isprotected=ADHandler.getACEsFromDN(domain, loginId, dn, "preventDeletion", "");
                    // Boolean.valueOf is true only for the text "true" in any case, so a value
                    // such as "false" or "1" leaves a protected OU in place and appends the
                    // refusal message.
                    if(isprotected && Boolean.valueOf(policyMap.get("override_prevent_accidental_deletion_ou"))){
                        logger.log(Level.INFO, "override_prevent_accidental_deletion_ou policy is enabled. So Uncheck PreventDeletion in AD");
                        updatePreventDeletion(domain, loginId, dn, "delete");
                        isprotected=false;
                        overridePreventAccDeletionAudit=true;
                    }else if(isprotected){
                        message.append(rb.getString("admp.mgmt.contact_mgmt.delete_contacts.delete_preventdeletion_ou"));
                        logger.log(Level.INFO, "Cannot delete this OU as it is protected against accidental deletion.");
                    }
                }
                // Reached when the check was skipped, found no protection, or the override cleared
                // it.
                if(!isprotected){
                logger.log(Level.INFO, "Starts deleting the OU ," + "guid: " + guid + "dn: "+dn);
                ADHandler.deleteContact(domain, loginId, dn);
                    // delete the OU in the database as well
                UserHandler.deleteOU(dn);
                    message.append(rb.getString("ous.message.successfully_deleted_ou")); // successfully deleted
                }
                
                // Audit details are filled on both the deleted and the refused path.
                auditDetails.putOpt("auditInfo", audit_info);
                auditDetails.put("objectDN", dn);
                auditDetails.put("auditDataObject", auditDataObj);	 //used for recording audit info
                // overrideDeletionFlag carries the policy value only when protection was cleared
                // by the override.
                if(overridePreventAccDeletionAudit){
                    auditDetails.put("overrideDeletionFlag", policyMap.get("override_prevent_accidental_deletion_ou"));
                }
            } catch (LocalizedException le) {
                le.printStackTrace();
                message =
                        new StringBuffer(rb.getString("ous.message.unable_deleted_ou") +
                                         ". " + le.getMessage(rb)); // Unable to delete. Reason is
            } catch (Exception e) {
                message =
                        new StringBuffer(rb.getString("ous.message.unable_deleted_ou") +
                                             ". " + e.getMessage()); // Unable to delete.
            }
            // The audit runs on success, refusal and failure alike, recording message as the
            // outcome; the DN is read again here because dn is scoped to the inner try.
            TechAuditAPI.getInstance().auditDeleteObject(loginId,rb.getString("admp.mgmt.heading.ou_mgmt"),
                                                          rb.getString("jsp.UserManagement.UserAdmin.delete_ou") ,
                                                          getValue(h, 8003),
                                                          domain,message.toString(),rb,auditDetails);
        } catch (Exception e) {
            // Failures of the audit call are only printed; the message built above is still
            // returned.
            e.printStackTrace();
        }
        logger.log(Level.INFO,"Returned Message is "  + message.toString());
        return message.toString();
    }

    /**
     * Properties for reading the object GUID from the result set.
     * @return Properties props for SID
     */
    public Properties getSIDProps() {
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(8007));
        sidProps.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
        sidProps.put("TABLE_NAME", baseTableName);
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }
    
    /**
     * Reads the ACL of ouDN, and for the first deny entry whose trustee is S-1-1-0 and whose mask
     * holds every bit of 65600, passes a rebuilt deny ACE to ADHandler.delegateTemplate and stops.
     * Any failure is printed here and not passed on, so modifyUser still goes on to delete.
     */
    public void updatePreventDeletion(String domainName, Long loginId, String ouDN, String operation) throws Exception{
        ArrayList everyOneTrusteeList = new ArrayList();
        ArrayList everyoneDeleteAceList = new ArrayList();
        // The trustee list holds the same SID the loop matches, so delegateTemplate is given only
        // that trustee.
        everyOneTrusteeList.add("S-1-1-0");
        try{
        Properties aclProp=ADHandler.getACLsFromDNWithoutLookup(this.domainName,this.loginId,ouDN);
        if(aclProp!=null){
            ArrayList aceList=(ArrayList)aclProp.get("acls");
            // A null ACL result, a missing acls list or an empty list leaves the OU unchanged.
            if(aceList!=null && !aceList.isEmpty()){
                for(int index=0;index<aceList.size();index++){
                    Properties aceProps=(Properties)aceList.get(index);
                    if(aceProps!=null){
                        String trusteeSid=(String)aceProps.get("sid");//trustee sid
                        String aceType=(String)aceProps.get("aceType");
                        // Long.valueOf throws on a missing or non-numeric mask, and the outer
                        // catch then ends the scan.
                        long accessMask=Long.valueOf((String)aceProps.get("accessMask"));
                        String appliesToStr=(String)aceProps.get("appliesTo");
                        long accidentalDeletionAccessMask=65600;
                        // Bit test: a mask of 65600, or any mask containing all of its bits,
                        // matches, while a mask lacking any of those bits is skipped.
                        if(aceType.equalsIgnoreCase("admp.common.native.permissions.accesstype_deny")
                            && trusteeSid.equalsIgnoreCase("S-1-1-0") && (accessMask & accidentalDeletionAccessMask) == accidentalDeletionAccessMask){
                            // The ACE keeps the entry's original mask and appliesTo scope;
                            // operation is passed through unchanged, "delete" when called from
                            // modifyUser.
                            everyoneDeleteAceList.add(UserMgmtUtil.GetACE(accessMask, "", "deny", appliesToStr,operation )); //ACE to be removed
                            ADHandler.delegateTemplate(domainName,loginId,everyoneDeleteAceList, everyOneTrusteeList, ouDN);
                            // Only the first matching entry is handled; later entries are not
                            // examined.
                            return;
                        }
                    }
                }
            }
        }
    } catch (Exception exception) {
        exception.printStackTrace();
    }
}
    /**
     * Returns null where ModifyOUListener returns category 1068.
     */
    @Override
    public Long getCategoryId() {
        return null;
    }
    
    /**
     * Returns null instead of the parent's filtered list of management actions.
     */
    @Override
    public ArrayList getMgmtActions(ArrayList actions) {
        return null;
    }
}
