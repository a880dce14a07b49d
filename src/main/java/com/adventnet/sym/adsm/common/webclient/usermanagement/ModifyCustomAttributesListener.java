/*
 * Applies one custom attribute edit to a directory user and records it in the technician audit.
 * modifyUser first checks the domain-level permission. It then checks the attribute's own modify
 * permission together with the delegated OU scope for the user's DN, and uses a fixed action id
 * when the attribute has no stored details. Next it builds one Properties entry holding the LDAP
 * name, the converted value, a value count and a handler type chosen by the attribute's declared
 * data type, and passes it to ADHandlerForMgmt.modifyUser. The same entry, after normalizing, goes
 * to the audit call, and a localized status message is returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ModifyCustomAttributesListener extends ModifyUserListener{
		/**
		 * The constructor only sets the inherited reportId; all behavior is in modifyUser.
		 */
		public ModifyCustomAttributesListener() {
			reportId = new Integer(1025);
		}
		/**
		 * Returns the access-denied text early when the domain check fails. Otherwise it returns
		 * the success text or a formatted failure text built from the caught exception; an
		 * exception thrown by auditing is printed and the message built so far is returned.
		 */
		public String modifyUser( Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId,Hashtable audit_info,DataObject auditDataObj) {
			if((!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[] {1044L}))){
		    	return rb.getString("admp.mgmt.common.statmsg.access_denied");
			}
				StringBuffer message = new StringBuffer();
				try {
					if(ClientUtil.checkAuthorization(domainVsIds,domainName,1044L)){
					logger.log(Level.INFO,"Calling Modify User in the ModifyCustomAtrributesListener");					
					ArrayList setAttributeList = new ArrayList();
					try	{
						String sid = getValue(result,1144);
						String dn = getValue(result,1004);
						
						// Form values come from the bean's props map: LDAP_VALUE serves CHAR,
						// INTEGER and BIGINT, while BOOLEAN and the date types read their own keys
						// below.
						BeanMap props = (BeanMap) bean.get("props");
						String displayName = (String)props.get("DISPLAY_NAME");
						String LDAPName = (String)props.get("LDAP_NAME");
						String dataType = (String)props.get("DATA_TYPE");
						String value = (String)props.get("LDAP_VALUE");
						Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",LDAPName);
						// An attribute with stored details is authorized by its own MODIFY_ID;
						// both the action permission and the DN's membership in the delegated OU
						// map must pass.
						if( !attributesdetails.isEmpty() )
						{
							Long authActionId = (Long)attributesdetails.get("MODIFY_ID");
							HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName , authActionId , authObject);
							if( !ClientUtil.checkAuthorization(domainVsIds,domainName,authActionId.longValue()) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) )
							{
								return rb.getString("admp.mgmt.common.statmsg.access_denied");
							}
						}
						else
						{
							// Attributes without stored details are checked against the fixed
							// action id 1602 instead, with the same two conditions.
							HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName , 1602L , authObject);
							if( !ClientUtil.checkAuthorization(domainVsIds,domainName,1602L) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) )
							{
								return rb.getString("admp.mgmt.common.statmsg.access_denied");
							}
						}
						// ATTRIB_VALUE_COUNT starts at 1 and only changes for a multivalue list
						// with more than one entry.
						Properties p = new Properties();
						p.put("ATTRIB_LDAP_NAME",LDAPName);
						p.put("ATTRIB_VALUE",value); 
						p.put("ATTRIB_VALUE_COUNT",new Long(1));
						if(dataType.equals("CHAR")){ 
							p.put("DATA_HANDLER_TYPE",new Long(3));
						}
						else if(dataType.equals("INTEGER")){
							 p.put("DATA_HANDLER_TYPE",new Long(7));
						}
						else if(dataType.equals("BOOLEAN")){
							p.put("DATA_HANDLER_TYPE",new Long(6));
							// LDAP_VALUE_BOOL maps "1" to TRUE, "0" to FALSE and "-1" to an empty
							// string, which then triggers control code 1 below; any other string
							// passes through unchanged.
							value = (String)props.get("LDAP_VALUE_BOOL");
							if(value.equals("1")){	
								value = "TRUE";
							}
							else if (value.equals("0")){
								value = "FALSE";
							}
							else if (value.equals("-1")){	
							value = "";	
							}
							p.put("ATTRIB_VALUE",value);
						}
						else if(dataType.equals("BIGINT")){
							p.put("DATA_HANDLER_TYPE",new Long(10));
							// An empty BIGINT value is stored as 0L rather than parsed; a
							// non-numeric value makes Long.parseLong throw, which is reported
							// through the generic catch.
							if(value.length()==0){
								 p.put("ATTRIB_VALUE",0L);
							}
							else{
								 p.put("ATTRIB_VALUE",Long.parseLong(value));
							}
						}
						else if(dataType.equals("DATETIME")){
							// DATETIME and UTCTIME both convert the date string with
							// DateTimeUtil.getFileTimeFromDate and differ only in handler type.
							value = (String)props.get("LDAP_DATE_VALUE");
							p.put("DATA_HANDLER_TYPE",new Long(10));						
							if(value.length()==0){
								p.put("ATTRIB_VALUE",0L);
							}else{
								p.put("ATTRIB_VALUE",DateTimeUtil.getFileTimeFromDate(value));
							}
							
						}else if(dataType.equals("UTCTIME")){
							value = (String)props.get("LDAP_DATE_VALUE");
							p.put("DATA_HANDLER_TYPE",new Long(9));						
							if(value.length()==0){
								p.put("ATTRIB_VALUE",0L);
							}else{
								p.put("ATTRIB_VALUE",DateTimeUtil.getFileTimeFromDate(value));
							}
							
						}else if(dataType.equalsIgnoreCase("MULTIVALUE")){
							// appendValues equal to "true" in any case selects control code 3,
							// otherwise 2; the empty-list branch below overrides this with 1.
							String isAppendMultiValue = props.get("appendValues").toString();
							if(isAppendMultiValue.equalsIgnoreCase("true")){
								p.put("DW_CONTROL_CODE", (long)3);
							}else{
								p.put("DW_CONTROL_CODE", (long)2);
							}
							p.put("DATA_HANDLER_TYPE", new Long(3));
							String[] ldapMultiValue =(String[])(String[])props.get("ldapMultiValue");
							ArrayList values = new ArrayList(Arrays.asList(ldapMultiValue));
							// With two or more entries each is trimmed and the list itself becomes
							// the value, with count set to its size; for example [" a", "b "]
							// gives ["a", "b"] and count 2. A single non-empty entry is stored
							// untrimmed with count 1.
							if(values!= null && values.size() > 1){
								ArrayList newValues =new ArrayList();
								for(Object string :values){
									newValues.add(string.toString().trim());
								}
								p.put("ATTRIB_VALUE",newValues); 
								p.put("ATTRIB_VALUE_COUNT",new Long(newValues.size()));
							}else if(values!= null && values.size() == 1 && values.get(0).toString().length() != 0){
								p.put("ATTRIB_VALUE",values.get(0));
							}else{
								p.put("ATTRIB_VALUE","");
								p.put("DW_CONTROL_CODE", (long)1);
							}
						}
						// For non-multivalue types an empty string gets control code 1; for BIGINT
						// and the date types this tests the raw string while ATTRIB_VALUE already
						// holds 0L.
						if(value.equals("")&& !dataType.equalsIgnoreCase("MULTIVALUE")){ 
							p.put("DW_CONTROL_CODE",new Long(1));	
						} 							
						setAttributeList.add(p);					
						ModifyUserListener listener = (ModifyUserListener)bean.getListener();
						logger.log(Level.INFO,"Starts Modifying -> Sid: "+sid+"setList: "+ setAttributeList+"attrList: "+ attributeList);
						// Passes an empty list in the second list position and the caller's
						// attributeList unchanged.
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList,new ArrayList(),attributeList,null);						
						message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
						
					}
					catch( LocalizedException le ){
						// LocalizedException text is localized through rb; other exceptions supply
						// their raw message.
						message =new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
					}
					catch(Exception e){
						message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e.getMessage()));
					}
					// Runs after success or failure so the audit sees a flattened entry: count
					// forced to 1 and, where control code 1 is set, value blanked. A three-element
					// multivalue list is still audited as the list but with count 1.
					for(int i=0 ;i< setAttributeList.size(); i++){
						((Hashtable)setAttributeList.get(i)).put("ATTRIB_VALUE_COUNT",(long)1);
						if(((Hashtable)setAttributeList.get(i)).get("DW_CONTROL_CODE") != null && ((Hashtable)setAttributeList.get(i)).get("DW_CONTROL_CODE").equals(1l)){
							((Hashtable)setAttributeList.get(i)).put("ATTRIB_VALUE","");
						}
					}
					// The audit is recorded on both outcomes, carrying the status text and the
					// object_id from audit_info.
					TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.custom_attribs.mgmtname.custom_attribs"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);					
				}
			  }
				catch (Exception e) { e.printStackTrace(); }
				logger.log(Level.INFO,"Returned Message is "+message.toString());
				return message.toString();
	 }
}
