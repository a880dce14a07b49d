/*
 * Enables or disables one computer account by editing its userAccountControl attribute. The
 * overload taking AdmpInput maps the chosen management id to the layout property
 * accountEnableDisable, with "2" for disable and "1" for enable. The ReportBean overload takes
 * that property straight from the layout, and both reach a private modifyUser. That method checks
 * permission 1036 for the domain and checks the computer's DN against the delegated OUs, builds
 * one attribute change, sends it through ADHandlerForMgmt.modifyUser and audits it. Each outcome
 * comes back as a localized message rather than an exception.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class EnableDisableComputers extends ModifyComputerListener {

    public EnableDisableComputers(){
       reportId = new Integer(2004);
       isLayoutBulkMgmt = true;
    }

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, AdmpInput admpInput, NativeListener listener, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        Properties props = new Properties();
        Long mgmtID = Long.parseLong(admpInput.getValue());
        // If the id matches neither constant, props stays empty, so no attribute change is built
        // and the unable-to-modify text is returned after auditing.
        if(mgmtID.equals(RVCConstants.RV_MGMT_DISABLECOMPUTER_ID))
            props.put("accountEnableDisable", "2");
        else if(mgmtID.equals(RVCConstants.RV_MGMT_ENABLECOMPUTER_ID))
            props.put("accountEnableDisable", "1");

        return modifyUser(result, attributeList, props, listener, domainName, loginId, audit_info, auditDataObj);
    }

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        // The bean's listener is cast to ModifyUserListener; a listener of another type raises
        // ClassCastException here, before any authorization check.
        ModifyUserListener listener = (ModifyUserListener) bean.getListener();
        return modifyUser(result, attributeList, layoutProps, listener, domainName, loginId, audit_info, auditDataObj);
    }

    private String modifyUser(Hashtable result, ArrayList attributeList, Properties layoutProps, NativeListener listener, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1036L})){
            return rb.getString("client.computermanagement.EnableDisableComputers.access_is_denied");
        }
        StringBuffer message = new StringBuffer();
        String accountStatus = ""; // used in auditing
///////////////////// enable/disable the computers /////////////////////////////////////////////////
        try{
            String sid = getValue(result, 3018);
            String dn = getValue(result, 3020);
            // Beyond the domain-wide check, the DN must lie within the OUs delegated to authObject
            // for action 1036 and outside their exclusions; a refused computer returns without
            // being audited.
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1036L,authObject);
            if(!HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
                return rb.getString("client.computermanagement.EnableDisableComputers.access_is_denied");

            ArrayList modifyAttributeList = new ArrayList();

            Hashtable logProps = new Hashtable();
            logProps.put(rb.getString("client.computermanagement.domainName"),domainName);
            logProps.put(rb.getString("client.computermanagement.computerName"),getValue(result, 3001));

            if(ClientUtil.checkAuthorization(domainVsIds,domainName,1036L) && layoutProps.get("accountEnableDisable") != null){
                String accountEnableDisable = (String) layoutProps.get("accountEnableDisable");
                logProps.put(rb.getString("client.computermanagement.EnableDisableComputers.Account"),accountEnableDisable);
                // These two values become ATTRIB_VALUE and ATTRIB_AND_VALUE of the change, so
                // enabling sends 0 together with an AND mask that lacks bit 2.
                int userAccountControl = 0;
                int andUserAccountControl = 268435455;

                if(accountEnableDisable.equals("1")){
                    // 268435455 is 0xFFFFFFF, and ANDing with 0xffffffd gives 0xFFFFFFD, which
                    // clears only bit 2. For example, an old value of 4098 (0x1002) becomes 4096
                    // (0x1000).
                    andUserAccountControl = (andUserAccountControl & 0xffffffd);
                    accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
                }else{
                    // Disabling sets ATTRIB_VALUE to 2, the ACCOUNTDISABLE flag of Active
                    // Directory's userAccountControl, while the AND mask keeps its full value
                    // 268435455.
                    userAccountControl = (userAccountControl|2);
                    accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
                }

                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE",new Long(7L));
                p.put("ATTRIB_VALUE_COUNT",new Long(1L));
                p.put("ATTRIB_LDAP_NAME","userAccountControl");
                p.put("ATTRIB_VALUE",String.valueOf(userAccountControl));
                p.put("ATTRIB_AND_VALUE",String.valueOf(andUserAccountControl));

                modifyAttributeList.add(p);
            }

            logger.log(Level.INFO, "MODIFY Computer, DOMAIN :  "+ domainName + " SID : "+ sid +" Modify List :  " + modifyAttributeList);
            try{
              // An empty list means no valid enable or disable choice arrived, so the directory is
              // not touched and the failure text is placed at the front of the message.
              if(modifyAttributeList.size() != 0){
                ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,new ArrayList(),modifyAttributeList,attributeList,null);
                if(message.length()== 0){
                    message.append(rb.getString("client.computermanagement.EnableDisableComputers.successfully_modified"));
                }else{
                    message.insert(0,rb.getString("client.computermanagement.EnableDisableComputers.successfully_modified_error"));
                }
              }else{
                message.insert(0,rb.getString("client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer_error"));
              }
            }catch(LocalizedException le){
                message = new StringBuffer(rb.getString("client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer")+" "+le.getMessage(rb));
            }catch(Exception e){
                message = new StringBuffer(rb.getString("client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer")+" "+e.getMessage());
            }
            // After the directory call, the same Properties object is rewritten for the audit
            // only. The attribute name becomes ComputerAccountStatus and the value becomes the
            // localized enabled or disabled text instead of the numeric flag. accountStatus is
            // non-empty only when that entry was added, so get(0) exists, and doing this before
            // the call would send the wrong attribute.
            if(!accountStatus.equals("")){
                Properties p = (Properties) modifyAttributeList.get(0);
                p.put("ATTRIB_LDAP_NAME","ComputerAccountStatus");
                p.put("ATTRIB_VALUE",accountStatus);
            }
            // Auditing happens whether the change succeeded or failed, using the final message and
            // the object_id from audit_info. Any exception here is printed and the message is
            // still returned.
            TechAuditAPI.getInstance().auditComputerModification(loginId,rb.getString("admp.mgmt.comp_mgmt.enab_dis_comps.mgmtname.enab_dis_comps"),getValue(result, 3001),domainName,new ArrayList(),modifyAttributeList,new ArrayList(),message.toString(),(Long) audit_info.get("object_id"),auditDataObj,rb);
        }catch(Exception e){
            e.printStackTrace();
        }
        return message.toString();
    }

}
