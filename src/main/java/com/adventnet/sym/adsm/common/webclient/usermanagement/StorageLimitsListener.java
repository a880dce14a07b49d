/*
 * Turns bulk-form values for mailbox storage limits and deleted-item retention into
 * attribute-change Properties, applies them to one directory user and writes an audit entry.
 * modifyUser first checks a domain-level permission. It then handles two form keys, each behind
 * its own action permission and a check that the user's DN lies inside the delegated OUs. An
 * authorized key adds entries to setAttributeList; a denied key adds a localized action name to
 * authErrorMsg. The collected list goes to ADHandlerForMgmt.modifyUser in one call, and the
 * returned text joins the outcome with any not-authorized actions.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class StorageLimitsListener extends ModifyUserListener
{
	public StorageLimitsListener()
	{
		this.reportId = new Integer(1010);
		this.cks = new String[]{
			"defaultStorageLimits",
			"warningOption",
			"prohibitSendOption",
			"prohibitSendAndRecvOption",
			"defaultDeletedItemRetention",
			"dontPermanentlyDelete"
		};
		this.isLayoutBulkMgmt = true;
		return;
	}
	
	/**
	 * Returns a localized status string; an unexpected exception inside the outer try is only
	 * printed, and the message built so far (possibly empty) is returned without an audit entry.
	 */
	public String modifyUser(Hashtable  result, ArrayList attributeList , ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
	{
		ModifyUserListener listener = null;
		// Domain-level gate on action 1024: on denial it returns at once, before any attribute is
		// read, changed or audited.
		if(! ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[]{1024L})){
					return rb.getString("client.DomainAction.access_is_denied");
		}
		
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		try { 
			// sid and dn come from the report row by column id; dn is what the OU-scoped checks
			// below test, and both go to the update call.
			String sid = getValue(result, 1144);
			String dn = getValue(result, 1004);
			listener = (ModifyUserListener)bean.getListener();
			
			ArrayList setAttributeList = new ArrayList();
			HashMap ouAndExcludeMapForAction = null;

			// The loop body tests each name in turn, so processing order follows this array:
			// deletedItemFlags entries and its denial text come before the storage-limit ones.
			String[] selectedAttributes = {"deletedItemFlags", "mDBUseDefaults"};
			String warningOption = null;
			String prohibitSendOption = null;
			String prohibitSendAndRecvOption = null;
			for(int j=0;j<selectedAttributes.length;j++)
			{
				if(selectedAttributes[j].equals("mDBUseDefaults") && layoutProps.get(selectedAttributes[j]) != null){
					
					// Authorization needs both the domain permission for action 1246 and the DN
					// falling inside the delegated OU map, excluding its excluded entries.
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1246L, authObject);
		
					if((ClientUtil.checkAuthorization(this.domainVsIds, domainName,1246L)) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
		
						String defaultStorageLimits = (String)layoutProps.get(selectedAttributes[j]);
						
						Properties p = new Properties();
						p.put("ATTRIB_VALUE_COUNT",new Long(1L));
						p.put("DATA_HANDLER_TYPE",new Long(3L));
						p.put("ATTRIB_LDAP_NAME", "mdbusedefaults");
						// The flag is sent upper-cased, e.g. "true" becomes "TRUE".
						p.put("ATTRIB_VALUE", defaultStorageLimits.toString().toUpperCase());
						setAttributeList.add(p);
			
						// The three quota values are read only when mDBUseDefaults is present and
						// authorized; each becomes its own entry only if its key is present in the
						// form.
						warningOption = (String)layoutProps.get("mDBStorageQuota");
						prohibitSendOption = (String)layoutProps.get("mDBOverQuotaLimit");
						prohibitSendAndRecvOption = (String)layoutProps.get("mDBOverHardQuotaLimit");
						
						if(warningOption != null){
							Properties p1 = new Properties();
							p1.put("ATTRIB_VALUE_COUNT",new Long(1L));
							p1.put("DATA_HANDLER_TYPE",new Long(7L));
							p1.put("ATTRIB_LDAP_NAME", "mdbStorageQuota");
							// A non-empty value is parsed as a long, so "0500" is sent as "500". A
							// non-numeric value throws NumberFormatException, which reaches the
							// outer catch: no update, no audit, empty return. An empty value is
							// sent as "" with DW_CONTROL_CODE 1.
							if (!warningOption.equals("")) {
								Long value = new Long(warningOption);
								p1.put("ATTRIB_VALUE", value.toString());
							}
							else {
								p1.put("DW_CONTROL_CODE", new Long(1L));
								p1.put("ATTRIB_VALUE", "");
							}
							setAttributeList.add(p1);
						}				
		
						if(prohibitSendOption != null){
							Properties p1 = new Properties();
							p1.put("ATTRIB_VALUE_COUNT",new Long(1L));
							p1.put("DATA_HANDLER_TYPE",new Long(7L));
							p1.put("ATTRIB_LDAP_NAME", "mdbOverQuotaLimit");
							if (!prohibitSendOption.equals("")) {
								Long value = new Long(prohibitSendOption);
								p1.put("ATTRIB_VALUE", value.toString());
							}
							else {
								p1.put("DW_CONTROL_CODE", new Long(1L));
								p1.put("ATTRIB_VALUE", "");
							}
							setAttributeList.add(p1);
						}				
		
						if(prohibitSendAndRecvOption != null){
							Properties p1 = new Properties();
							p1.put("ATTRIB_VALUE_COUNT",new Long(1L));
							p1.put("DATA_HANDLER_TYPE",new Long(7L));
							p1.put("ATTRIB_LDAP_NAME", "mdbOverHardQuotaLimit");
							if (!prohibitSendAndRecvOption.equals("")) {
								Long value = new Long(prohibitSendAndRecvOption);
								p1.put("ATTRIB_VALUE", value.toString());
							}
							else {
								p1.put("DW_CONTROL_CODE", new Long(1L));
								p1.put("ATTRIB_VALUE", "");
							}
							setAttributeList.add(p1);
						}		
					}else{
						// Denied action names are joined with ", " so they fit one not-authorized
						// message.
						if( ! authErrorMsg.toString().isEmpty())
							authErrorMsg.append(", ");
						// The storage-limits name is reported only when deletedItemFlags is absent
						// from the form.
						if(layoutProps.get("deletedItemFlags")==null)
							authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.storage_limits"));
					}
				}
				if(selectedAttributes[j].equals("deletedItemFlags") &&  layoutProps.get(selectedAttributes[j]) != null){
					
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1247L, authObject);
					if((ClientUtil.checkAuthorization(this.domainVsIds,domainName,1247L)) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
					
						String defaultDeletedItemRetention = (String)layoutProps.get(selectedAttributes[j]);
						// Retention "0" sends both deletedItemFlags and garbageCollPeriod as "3",
						// each with DW_CONTROL_CODE 1, ignoring any garbageCollPeriod in the form.
						if(defaultDeletedItemRetention.equals("0")){
							Properties p = new Properties();
							p.put("ATTRIB_VALUE_COUNT",new Long(1L));
							p.put("DATA_HANDLER_TYPE",new Long(3L));
							p.put("ATTRIB_LDAP_NAME", "deletedItemFlags");
							p.put("ATTRIB_VALUE", "3");
							p.put("DW_CONTROL_CODE", new Long(1L));
	
							Properties p1 = new Properties();
							p1.put("ATTRIB_VALUE_COUNT",new Long(1L));
							p1.put("DATA_HANDLER_TYPE",new Long(3L));
							p1.put("ATTRIB_LDAP_NAME", "garbageCollPeriod");
							p1.put("ATTRIB_VALUE", "3");
							p1.put("DW_CONTROL_CODE", new Long(1L));
							
							setAttributeList.add(p);
							setAttributeList.add(p1);
						}else{
							Properties p = new Properties();  
							p.put("ATTRIB_VALUE_COUNT",new Long(1L));
							p.put("DATA_HANDLER_TYPE",new Long(3L));
							p.put("ATTRIB_LDAP_NAME","deletedItemFlags");
							// Other retention choices map "3" to "3" and every other value, e.g.
							// "1", to "5"; garbageCollPeriod is forwarded as given, and only when
							// present, ahead of the flags entry.
							if(defaultDeletedItemRetention.equals("3")){
								p.put("ATTRIB_VALUE", "3");
							}
							else
								p.put("ATTRIB_VALUE", "5");
							
							if(layoutProps.get("garbageCollPeriod")!=null)
							{
								String garbageCollPeriod = (String)layoutProps.get("garbageCollPeriod");
								Properties p1 = new Properties();
								p1.put("ATTRIB_VALUE_COUNT",new Long(1L));
								p1.put("DATA_HANDLER_TYPE",new Long(3L));
								p1.put("ATTRIB_LDAP_NAME", "garbageCollPeriod");
								p1.put("ATTRIB_VALUE", garbageCollPeriod);
								setAttributeList.add(p1);
							}
							setAttributeList.add(p);
						}
					}else{
						if( ! authErrorMsg.toString().isEmpty())
							authErrorMsg.append(", ");
						authErrorMsg.append( rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.del_item_retention") );
					}	
				}
			}
			logger.log(Level.INFO,"MODIFY USER, DOMAIN :  " + domainName + " SID : " + sid+ " ATTRIBUTELIST : " +setAttributeList);
			try{
				// An empty list means no key was both present and authorized, so no update is
				// attempted and the message starts with the unable-to-modify text.
				if(setAttributeList.size() != 0){				
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);										
					if(message.length() == 0)
						message.append(rb.getString ("groupmanagement.messages.successfully_modified"));
					else
						message.insert(0, rb.getString ("groupmanagement.messages.successfully_modified_error") + " : ");
				}else{
					message.insert(0, rb.getString("usermanagement.messages.unable_modify_user") + " : ");
				}			
			}catch(LocalizedException le){
				// A failure replaces the whole message, so the success text is dropped; the denial
				// list is still appended below.
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+le.getMessage(rb));
			}catch(Exception e){ 
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+e.getMessage());
			}
			if( !authErrorMsg.toString().isEmpty()){
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"),authErrorMsg.toString()) );
			}
			// Fallback for a run with an empty message at this point; the audit call that follows
			// records setAttributeList with this final text.
			if(message.length() == 0){
				message.append( rb.getString ("groupmanagement.messages.successfully_modified"));
			}
			/** Setting Audit Trail ***/
			TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString ("admp.mgmt.user_mgmt.storage_limits.mgmtname.exch_storage_limits"), getValue(result,1010), domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
		}catch(Exception e){
			// Only printed; the caller gets whatever message was built before the exception.
			e.printStackTrace();
		}
		return message.toString();
	}
	
}
