/*
 * Grants or denies a mailbox permission to one chosen account on the mailbox of the block's target
 * object, as an orchestration block. execute needs an ExchangeServer entry with homeMDB in
 * actionProps. It maps the permission and applies-to keys to an access mask and inheritance flag
 * from two lookup tables, and resolves the chosen account, or the %manager% placeholder through
 * getManager, to a SID. It records the choice in the audits, then applies the right through
 * ADHandler, using the plain call or the Exchange 2007 variant depending on the mail server.
 * windUp(status) ends every path.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMSetMailBoxRightsHandler extends ADMPIMBlockAction {

    public void execute(HashMap input, Properties status) {
        try {
            init(input, status, this.getClass().getName());
            reportID = ReportsUtil.SET_MAILBOX_RIGHTS;
            macroParser.getAuditObjId();
            Properties exchangeServerProp = (Properties)actionProps.get("ExchangeServer");
            // A missing ExchangeServer entry throws a LocalizedException, so the handler below
            // puts its message into executionStatusMsg and nothing is changed.
            if(exchangeServerProp == null) {
                throw new LocalizedException("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
            }
            String homeMDB = (String) exchangeServerProp.get("homeMDB");
            // Without homeMDB the block only reports the no-mailbox key.
            if (homeMDB != null) {
                String mailServer = DeleteUtil.getMailServer(this.domainName, homeMDB);
                // The Exchange 2007 check decides which ADHandler call is used below, and the mail
                // server name is needed again for the server details in that branch.
                boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
                ArrayList mbrRights = new ArrayList();
                Properties prop = new Properties();
                prop.put(UserPermissionsUtil.ACE_TYPE, Long.parseLong((String) input.get("type")));
                // A type of "0" maps to the allow label and any other number to deny; a missing or
                // non-numeric type throws NumberFormatException, which ends in the generic error
                // key.
                String aceType = Long.parseLong((String) input.get("type")) == 0L ? rb.getString("admp.native.reports.ntfs_reports.permissions.accesstype_allow") : rb.getString("admp.native.reports.ntfs_reports.permissions.accesstype_deny");
                prop.put(UserPermissionsUtil.ACE_TYPE_STRING, aceType);
                String permission = (String) input.get("permission");
                String applies = (String) input.get("applies");
                String permissionType = "mailBox";
                // The access mask is looked up by object type mailBox and the permission's
                // resource key. Only the first matching row is used, and with no match prop
                // carries no ACCESS_MASK at all.
                Criteria criteria = new Criteria(new Column(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), permissionType, 0);
                criteria = criteria.and(new Criteria(new Column(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.ACCESS_MASK_STRING), permission, 0));
                SelectQuery query = new SelectQueryImpl(new Table(UserPermissionsUtil.ACCESS_MASK_TABLE));
                query.setCriteria(criteria);
                query.addSelectColumn(new Column(UserPermissionsUtil.ACCESS_MASK_TABLE, "*"));
                DataObject accessMask = CommonUtil.getPersistence().get(query);
                if (accessMask != null && !accessMask.isEmpty()) {
            
                    Row row = accessMask.getFirstRow(UserPermissionsUtil.ACCESS_MASK_TABLE);
                    Long accessMaskValue = (Long)row.get(UserPermissionsUtil.ACCESS_MASK);
                    prop.put(UserPermissionsUtil.ACCESS_MASK, accessMaskValue);
                    prop.put(UserPermissionsUtil.ACCESS_MASK_STRING, (rb.getString(permission)));
                }
                // The same lookup finds the inheritance flag, keyed by the applies-to resource
                // key; with no match prop gets no INHERIT_TYPE_FLAG.
                criteria = new Criteria(new Column(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), permissionType, 0);
                criteria = criteria.and(new Criteria(new Column(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.APPLIES_TO_STRING), applies, 0));
                query = new SelectQueryImpl(new Table(UserPermissionsUtil.INHERIT_FLAG_TABLE));
                query.setCriteria(criteria);
                query.addSelectColumn(new Column(UserPermissionsUtil.INHERIT_FLAG_TABLE, "*"));
                accessMask = CommonUtil.getPersistence().get(query);
                if (accessMask != null && !accessMask.isEmpty()) {
            
                    Row row = accessMask.getFirstRow(UserPermissionsUtil.INHERIT_FLAG_TABLE);
                    Long accessMaskValue = (Long)row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG);
                    prop.put(UserPermissionsUtil.INHERIT_TYPE_FLAG, accessMaskValue);
                    prop.put(UserPermissionsUtil.APPLIES_TO_STRING, (rb.getString(applies)));
                }
                // mail_box_user is a JSON string whose selectedList object is keyed by
                // distinguished name. Only the first key its iterator returns is used, and an
                // empty selectedList throws NoSuchElementException.
                JSONObject user = new JSONObject((String) input.get("mail_box_user"));
                String distinguishedName = user.getJSONObject("selectedList").keys().next();
                // This local domainName shadows the field of the same name from here on, so the
                // SID lookup and the setMailBoxRights calls use the domain selected in the JSON,
                // while the mail server was found with this.domainName.
                String domainName = (String) user.get("selectedDomain");
                
                // Resolve macro placeholders such as %manager% to the actual DN
                if (distinguishedName.startsWith("%") && distinguishedName.endsWith("%")) {
                    // Only %manager% is resolved; any other %...% value stays as written and goes
                    // to the SID lookup unchanged.
                    switch(distinguishedName) {
                        case "%manager%" : 
                            distinguishedName = getManager();
                            // A value of "-" is handled like a missing manager and stops the block
                            // with the localized no-value message.
                            if(distinguishedName == null || distinguishedName.equalsIgnoreCase("-")) {
                                throw new LocalizedException(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.no_match_value_for_attributes_data"), "manager"));
                            }
                            break;
                        default:
                            break;
                    }
                }

                String sidString = UserMgmtUtil.getSIDFromDN(domainName, distinguishedName);

                prop.put("OBJECT_NAME", distinguishedName);
                prop.put("DN", sidString);
                prop.put("SID", sidString);
                // mbrRights holds exactly this one entry.
                mbrRights.add(prop);
                
                blockAuditProps.put("reports.folder_acls.permission", rb.getString(permission));
                blockAuditProps.put("reports.folder_acls.applies_to", rb.getString(applies));
                blockAuditProps.put("reports.list_permissions.type", aceType);
                blockAuditProps.put("admp.orchestration.action.set_permission", distinguishedName);
                
                // The same four values go into auditAttributesList as label and value pairs, in
                // the order permission, applies to, type, account.
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("reports.folder_acls.permission"));
                auditProp.put("ATTRIB_VALUE", rb.getString(permission));
                auditAttributesList.add(auditProp);
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("reports.folder_acls.applies_to"));
                auditProp.put("ATTRIB_VALUE", rb.getString(applies));
                auditAttributesList.add(auditProp);
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("reports.list_permissions.type"));
                auditProp.put("ATTRIB_VALUE", rb.getString(aceType));
                auditAttributesList.add(auditProp);
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.orchestration.action.set_permission"));
                auditProp.put("ATTRIB_VALUE", distinguishedName);
                auditAttributesList.add(auditProp);
                
                
                // The plain call's result is not kept, so executionStatusMsg keeps whatever value
                // it held before; the 2007 call returns a resource key that is localized into the
                // message.
                if (!usePowershell) {
                    ADHandler.setMailBoxRights(domainName, executedBy, mbrRights, dn);
                } else {
                    Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
                    String statMessage = ADHandler.setMailBoxRights2007(domainName, executedBy, mbrRights, dn, exchangeServerDetails);
                    executionStatusMsg = rb.getString(statMessage);
                }
                // An empty message counts as success and is replaced by the modified-successfully
                // key; any other text is reported as the outcome.
                if (!(executionStatusMsg.length() != 0)) {
                    executionStatus = 2;
                    executionStatusMsg = "groupmanagement.messages.successfully_modified";
                }
            } else {
                executionStatusMsg = "admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox";
            }
        } catch(LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch(Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(status);
    }
    
    /**
     * Asks macroParser to fill the manager macro for the current object, then reads the value from
     * the details stored under sAMAccountName. Any failure, including no entry for that account,
     * becomes a LocalizedException with the no-value message, so callers see one error for every
     * cause.
     */
    public String getManager() throws Exception {
        try {
            String distinguishedName = null;
            Macro manager = new Macro("manager");
            ArrayList<Macro> macroList = new ArrayList<Macro>();
            macroList.add(manager);
            macroParser.fillObjPropforMacros(macroList, false);
            Hashtable userDetails = macroParser.getNameVsDetails();
            userDetails = (Hashtable) userDetails.get(sAMAccountName);
            distinguishedName = (String)userDetails.get("manager");
            return distinguishedName;
        } catch(Exception e) {
            throw new LocalizedException(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.no_match_value_for_attributes_data"), "manager"));
        }
    }
}
