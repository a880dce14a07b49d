/*
 * Builds the changes to one user's Exchange delivery restrictions and writes them in a single
 * ADHandlerForMgmt.modifyUser call. The changes cover sending and receiving message size limits,
 * the allowed and rejected senders, and whether senders must be authenticated, all read from the
 * layout form values in layoutProps. Each change becomes a Properties entry in setAttributeList
 * holding the LDAP attribute name, the value, a value count, a handler type and sometimes a
 * control code. Every action is checked against its own delegation permission for the user's DN. A
 * denied action is skipped while the others go ahead, and its name is gathered in authErrorMsg,
 * which is appended to the message that is returned and audited.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class DeliveryRestrictionsListener extends ModifyUserListener {

    /**
     * Sets inherited settings: cks gets one entry, the report id becomes 1008, and the bulk-layout
     * flag is set.
     */
    public DeliveryRestrictionsListener()
    {
        cks = new String[]{"fromAuthenticated"};
        reportId = new Integer(1008);
        isLayoutBulkMgmt=true;
    }

    /**
     * Reads the "userValues" array from props and splits it with ClientUtil.getUserGroupList into
     * a "users" list and a "groups" list. It then appends one entry for users under userLdapName
     * and one for groups under groupLdapName, so list gains zero, one or two entries depending on
     * which kinds getProps accepts.
     */
    private void setProps(ArrayList list, BeanMap props, String userLdapName, String groupLdapName){
        String[] users = (String[])props.get("userValues");
        Hashtable hash = ClientUtil.getUserGroupList(users);
        ArrayList userList = (ArrayList)hash.get("users");
        ArrayList groupList = (ArrayList)hash.get("groups");

        Properties p1 = getProps(userList, userLdapName);
        Properties p2 = getProps(groupList, groupLdapName);
        if(p1!=null){
            list.add(p1);
        }
        if(p2!=null){
            list.add(p2);
        }
    }

    /**
     * Returns null for a null or empty list or a null attribute name, so the caller can skip that
     * kind. One value is stored as the element itself, and several are stored as the whole list.
     * For example, ["a"] gives value "a" with count 1, while ["a","b","c"] gives the list with
     * count 3; both get handler type 1 and control code 3.
     */
    private Properties getProps(ArrayList list, String ldapName){
        if((list == null) || (list.size() == 0) || (ldapName == null)){ 
            return null;
        }
        int count = list.size();
        Properties p = new Properties();
        p.put("ATTRIB_VALUE_COUNT", new Long(count));
        p.put("DATA_HANDLER_TYPE", new Long(1));
        p.put("DW_CONTROL_CODE", new Long(3));
        if(count == 1){
            p.put("ATTRIB_VALUE", list.get(0));
        }
        else{
            p.put("ATTRIB_VALUE", list);
        }
        p.put("ATTRIB_LDAP_NAME", ldapName);
        return p;
    }

    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		// Without permission 1022 in this domain, the method returns the denial text before it
		// reads or builds anything.
		if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] {
				1022 })) {
			return rb.getString("client.DomainAction.access_is_denied");
		}

		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		try {
			// The DN read here is what every per-action check below tests against the delegated OU
			// map, and it is also the target passed to ADHandlerForMgmt.modifyUser.
			String sid = getValue(result, 1144);
			String dn = getValue(result, 1004);
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();

			// This order fixes both the order of the entries sent and the order in which denied
			// action names appear in authErrorMsg.
			String selectedAttributes[] = new String[] { "submissionContLength", "delivContLength", "authOrig", "unauthOrig", "msExchRequireAuthToSendTo" };
			ArrayList setAttributeList = new ArrayList();

			for(int j = 0; j < selectedAttributes.length; j++) {
				if(selectedAttributes[j].equals("submissionContLength") || selectedAttributes[j].equals("delivContLength")) {
                    // A missing layout value means the field was not submitted, so it is skipped
                    // before any permission check and adds no denial text.
                    if(layoutProps.get(selectedAttributes[j]) == null){
                        continue;
                    }
                    if(selectedAttributes[j].equals("submissionContLength")){
                        // The action needs both permission 1240 in the domain and the DN lying
                        // inside the OUs delegated for that action. On failure its name is added
                        // to authErrorMsg, with ", " between names, and only this attribute is
                        // skipped.
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1240L, authObject);
                        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, 1240) || !(HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))){
                            if(!authErrorMsg.toString().isEmpty()){
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sending_msg_size"));
                            continue;
                        }
                    } else if(selectedAttributes[j].equals("delivContLength")){
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1241L, authObject);
                        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, 1241) || !(HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))){
                            if(!authErrorMsg.toString().isEmpty()){
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.receiving_msg_size"));
                            continue;
                        }
                    }
					// A size limit is one single-valued entry with handler type 3. An empty string
					// also gets control code 1, so "" gives value "" with code 1, while "2048"
					// gives value "2048" with no control code.
					Properties p = new Properties();
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("DATA_HANDLER_TYPE", new Long(3));
					p.put("ATTRIB_LDAP_NAME", selectedAttributes[j]);
					String sendDefaultLimit = (String)layoutProps.get(selectedAttributes[j]);
					if(sendDefaultLimit.equals("")){
						p.put("DW_CONTROL_CODE", new Long(1));
					}
					p.put("ATTRIB_VALUE", sendDefaultLimit);
					setAttributeList.add(p);
				} else if(selectedAttributes[j].equals("authOrig") || selectedAttributes[j].equals("unauthOrig")) {
                    if(layoutProps.get(selectedAttributes[j]) == null) {
					    continue;
				    }
                    // Both sender lists use permission 1242, as msExchRequireAuthToSendTo does
                    // below. A user without it therefore gets the same restrictions name appended
                    // once for each of these three fields that was submitted.
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1242L, authObject);
                    if (ClientUtil.checkAuthorization(domainVsIds, domainName, 1242) && (HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))) {               
                        // Users come from the field's own key, and groups come from
                        // dLMemSubmitPerms for authOrig or from dLMemRejectPerms for unauthOrig.
                        ArrayList restrictedUsersList = (ArrayList)layoutProps.get(selectedAttributes[j]);
                        ArrayList restrictedGroupsList = new ArrayList();
                        if(selectedAttributes[j].equals("authOrig")){
                            restrictedGroupsList = (ArrayList)layoutProps.get("dLMemSubmitPerms");
                        } else {
                            restrictedGroupsList = (ArrayList)layoutProps.get("dLMemRejectPerms");
                        }
                        // For each field, the group entry is added first and the user entry
                        // second, so each submitted field adds exactly two entries.
                        Properties p1 = new Properties();
                        p1.put("DATA_HANDLER_TYPE", new Long(1));
                        if(selectedAttributes[j].equals("authOrig")){
                            p1.put("ATTRIB_LDAP_NAME", "dlMemSubmitPerms");
                        } else {
                            p1.put("ATTRIB_LDAP_NAME", "dlMemRejectPerms");
                        }
                        // An empty list clears its attribute, so removing every group or every
                        // user clears the group or the user attribute.
                        if(restrictedGroupsList.isEmpty()){
                            p1.put("ATTRIB_VALUE", "");
                            p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                            p1.put("DW_CONTROL_CODE", new Long(1));
                            setAttributeList.add(p1);
                        } else {
                            // For example, groups ["G1","G2"] give the list as value with count 2
                            // and control code 3, while groups ["G1"] give the plain string "G1"
                            // with count 1 and code 3.
                            if(restrictedGroupsList.size() == 1){
                                p1.put("ATTRIB_VALUE", (String)restrictedGroupsList.get(0));
                                p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                                p1.put("DW_CONTROL_CODE", new Long(3));
                            } else {
                                p1.put("ATTRIB_VALUE", restrictedGroupsList);
                                p1.put("ATTRIB_VALUE_COUNT", restrictedGroupsList.size());
                                p1.put("DW_CONTROL_CODE", new Long(3));
                            }
                            setAttributeList.add(p1);
                        }
                        // The users entry is built the same way as the groups entry; for example,
                        // users [] give value "" with count 1 and control code 1.
                        Properties p2 = new Properties();
                        p2.put("DATA_HANDLER_TYPE", new Long(1));
                        p2.put("ATTRIB_LDAP_NAME", selectedAttributes[j]);
                        if(restrictedUsersList.isEmpty()){
                            p2.put("ATTRIB_VALUE", "");
                            p2.put("ATTRIB_VALUE_COUNT", new Long(1));
                            p2.put("DW_CONTROL_CODE", new Long(1));
                            setAttributeList.add(p2);
                        } else {
                            if(restrictedUsersList.size() == 1){
                                p2.put("ATTRIB_VALUE", (String)restrictedUsersList.get(0));
                                p2.put("ATTRIB_VALUE_COUNT", new Long(1));
                                p2.put("DW_CONTROL_CODE", new Long(3));
                            } else {
                                p2.put("ATTRIB_VALUE", restrictedUsersList);
                                p2.put("ATTRIB_VALUE_COUNT", restrictedUsersList.size());
                                p2.put("DW_CONTROL_CODE", new Long(3));
                            }
                            setAttributeList.add(p2);
                        }
				    } else {
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.msg_restrictions"));
				    }
			    } else if(selectedAttributes[j].equals("msExchRequireAuthToSendTo")) {
                    if(layoutProps.get(selectedAttributes[j]) == null) {
                        continue;
                    }
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1242L, authObject);

                    if (ClientUtil.checkAuthorization(domainVsIds, domainName, 1242) && (HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))) {
                        String requireAuthValue = (String)layoutProps.get(selectedAttributes[j]);
                        // Only "1" turns the requirement on. Any other value, such as "0" or "",
                        // writes "FALSE", and neither branch sets a control code.
                        if(requireAuthValue.equals("1")){
                            Properties p = new Properties();
                            p.put("DATA_HANDLER_TYPE", new Long(3));
                            p.put("ATTRIB_VALUE", "TRUE");
                            p.put("ATTRIB_VALUE_COUNT", new Long(1));
                            p.put("ATTRIB_LDAP_NAME", "msExchRequireAuthToSendTo");
                            setAttributeList.add(p);
				        } else {
                            Properties p = new Properties();
                            p.put("DATA_HANDLER_TYPE", new Long(3));
                            p.put("ATTRIB_VALUE", "FALSE");
                            p.put("ATTRIB_VALUE_COUNT", new Long(1));
                            p.put("ATTRIB_LDAP_NAME", "msExchRequireAuthToSendTo");
                            setAttributeList.add(p);
                        }
                    } else {
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.msg_restrictions"));
                    }
                }
            }

            logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+
                    " ATTRIBUTELIST : "+setAttributeList);
            try {
				// The write happens only when at least one entry was built. If every submitted
				// field was denied, or none was submitted, the message starts with the
				// unable-to-modify text and the denied names are appended below.
				if (setAttributeList.size() != 0) {
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList() ,attributeList, null);
					if (message.length() == 0) {
						message.append(rb.getString("groupmanagement.messages.successfully_modified"));
					} else {
						message.insert(0, rb.getString("groupmanagement.messages.successfully_modified_error") + " : ");
					}
				} else {
					message.insert(0, rb.getString("usermanagement.messages.unable_modify_user") + " : ");
				}
			} catch (LocalizedException le) {
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + le.getMessage(rb));
			} catch(Exception e) {
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + e.getMessage());
			}

            // Denied names are added after either the success or the failure text, as one argument
            // to the not-authorized template. For example, both size actions denied gives
            // "<sending size>, <receiving size>".
            if (!authErrorMsg.toString().isEmpty()) {
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
			}

			// The audit runs whether or not anything was written. It records the entries and the
			// final message under the object id taken from audit_info.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.deliv_restrics.mgmtname.exchange_delivery_restrictions"),
							getValue(result,1010),
							domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);

			if (message.length() == 0) {
				message.append(rb.getString("groupmanagement.messages.successfully_modified"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return message.toString();
	}

}
