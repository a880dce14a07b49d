/*
 * Applies one custom-attribute change to one computer and returns a localized status string.
 * modifyUser first checks that the technician holds the custom-attribute action. It then checks
 * the attribute's own MODIFY_ID action, or the additional-custom-attribute action when the
 * attribute has no stored details, against the computer's DN. Next it builds one Properties entry
 * through getCustomAttributePropeties, refuses it if FcLayoutUtil reports it as sensitive, and
 * passes it to ADHandlerForMgmt.modifyUser. The same attribute list is then prepared for the
 * technician audit and recorded with the final message. The access-denied and sensitive-attribute
 * returns leave before that audit.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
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

/**
 * Listener for the modify-computers-custom-attributes report; domainVsIds, authObject, rb and
 * logger are inherited and supply the delegation data, resource strings and logging used below.
 */
public class ModifyComputersCustomAttributesListener extends ModifyComputerListener {

	public ModifyComputersCustomAttributesListener() {
		this.reportId = new Integer(ReportsUtil.MODIFY_COMPUTERS_CUSTOM_ATTRIBUTE_REPORT_ID);
	}

	/**
	 * For Modify Computers Custom Attributes
	 *
	 * @param result contains the selected list of Computer.
	 * @return the status message.
	 */
	@Override
	public String modifyUser(final Hashtable result,final java.util.ArrayList attributeList, final ReportBean bean, final String domainName, final Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		
	// Gate on the custom-attribute action: without it the method returns before reading the form,
	// so nothing is modified or audited.
	if(!ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[] {DelegationUtil.MODIFY_COMPUTERS_CUSTOM_ATTRIBUTE_ACTION_ID.longValue()})){
            return this.rb.getString("admp.mgmt.common.statmsg.access_denied");
        }

    	StringBuffer message = new StringBuffer();
        try {
            if (ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.MODIFY_COMPUTERS_CUSTOM_ATTRIBUTE_ACTION_ID.longValue())) {
            	logger.log(Level.INFO, "Calling Modify Computers Custom Attributes in the ModifyComputersCustomAtrributesListener");
                // Declared outside the inner try so the audit below still sees any entry already
                // added when a later step throws.
                ArrayList setAttributeList = new ArrayList();
                try {
                    // The SID and DN are read from the selected row in result; the DN is used for
                    // the OU-scope checks and both are passed to the AD modification.
                    String sid = this.getValue(result, 3018);
                    String dn = this.getValue(result, 3020);
                    // props holds the submitted form values; besides the keys read here,
                    // getCustomAttributePropeties reads type-specific keys such as
                    // LDAP_VALUE_BOOL, LDAP_DATE_VALUE, appendValues and ldapMultiValue.
                    BeanMap props = (BeanMap) bean.get("props");
                    String displayName = (String) props.get("DISPLAY_NAME");
                    String LDAPName = (String) props.get("LDAP_NAME");
                    String dataType = (String) props.get("DATA_TYPE");
                    String value = (String) props.get("LDAP_VALUE");
                    // A non-empty result means the attribute has its own stored details, so its
                    // MODIFY_ID action is checked; an empty result falls back to the generic
                    // additional-custom-attribute action.
                    Hashtable attributesDetails = ComputerUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",LDAPName); 
                    if(!attributesDetails.isEmpty()){
                        Long authActionId = (Long) attributesDetails.get("MODIFY_ID");
                        // An attribute that has details but no MODIFY_ID cannot be matched to any
                        // delegated action, so it is refused.
                        if(authActionId==null){
                            return this.rb.getString("admp.mgmt.common.statmsg.access_denied");
                        }
                        // The technician must hold the action and the computer's DN must lie
                        // inside the OU scope delegated for that action; failing either check
                        // returns access denied.
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,authActionId,authObject);
                        if((!ClientUtil.checkAuthorization(domainVsIds, domainName, authActionId.longValue())) || (!HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))) {
                            return this.rb.getString("admp.mgmt.common.statmsg.access_denied");
                        }
                    } else {
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,DelegationUtil.MODIFY_COMPUTERS_ADDITIONAL_CUSTOM_ATTRIBUTE,authObject);
                        if((!ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.MODIFY_COMPUTERS_ADDITIONAL_CUSTOM_ATTRIBUTE.longValue())) || (!HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))) {
                            return this.rb.getString("admp.mgmt.common.statmsg.access_denied");                        
                        }
                    }
                    Properties p = getCustomAttributePropeties(props, LDAPName, value, dataType);
                    setAttributeList.add(p);

                    ModifyComputerListener listener = (ModifyComputerListener) bean.getListener();
                    logger.log(Level.INFO, "Starts Modifying -> Sid: " + sid + "setList: " + setAttributeList + "attrList: " + attributeList);
                    // Any name that FcLayoutUtil returns stops the whole change before AD is
                    // touched, and the message lists those names joined by commas, e.g. "a,b".
                    ArrayList<String> removedAttribute = FcLayoutUtil.removeSensitiveAttributes(setAttributeList);
                    if(!removedAttribute.isEmpty()) {
                        return MessageFormat.format(rb.getString("admp.computer.modification.sensitve.custom.attributes"),String.join(",", removedAttribute));
                    }
                    // Only set entries are supplied, with the second list empty; attributeList and
                    // the bean's listener are passed through unchanged.
                    ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn,setAttributeList, new ArrayList(), attributeList, listener);
                    // Adds one object to the usage count of the custom-attributes feature, and
                    // only after the AD call returned without throwing.
                    ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.common.mgmtname.custom_attributes", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
                    message.append(this.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                } catch (LocalizedException le) {
                    // On failure the message is replaced, not appended, so the caller and the
                    // audit see only the error text.
                    message = new StringBuffer(MessageFormat.format(this.rb.getString("admp.mgmt.comp_mgmt.common.statmsg.unable_to_modify_computer_error"),le.getMessage(this.rb)));//$NON-NLS-1$
                } catch (Exception e) {
                    message = new StringBuffer(MessageFormat.format(this.rb.getString("admp.mgmt.comp_mgmt.common.statmsg.unable_to_modify_computer_error"), e.getMessage()));//$NON-NLS-1$
                }
                // for the audit, reset the value count to 1 and blank out the values of removed attributes
                for(int kk = 0; kk < setAttributeList.size(); kk++)
                {
                	((Hashtable)setAttributeList.get(kk)).put("ATTRIB_VALUE_COUNT", 1L);
                	// Control code 1 is what getCustomAttributePropeties sets for an emptied
                	// value, so for BIGINT or date entries the stored 0L is audited as an empty
                	// string; a multi-value entry stored with count 3 is audited with count 1.
                	if(((Hashtable)setAttributeList.get(kk)).get("DW_CONTROL_CODE") != null && ((Hashtable)setAttributeList.get(kk)).get("DW_CONTROL_CODE").equals(1L))
                	{
                		((Hashtable)setAttributeList.get(kk)).put("ATTRIB_VALUE", "");
                	}
                }
                

                // The audit takes the computer name from result, the prepared set list and the
                // final success or error message.
                TechAuditAPI.getInstance().auditComputerModification(loginId,this.rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.custom_attributes"), 
            	                                                     this.getValue(result, 3001),domainName, setAttributeList,new ArrayList(), new ArrayList(),
            	                                          message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);  
            }
        } catch (Exception e) {
            // Exceptions outside the inner try are only printed, and the message built so far is
            // still returned.
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Returned Message is " + message.toString());
        return message.toString();

    }

	/**
	 * Builds one attribute entry from the form, choosing DATA_HANDLER_TYPE by dataType; an
	 * unmatched dataType keeps the raw LDAP_VALUE and sets no handler type. dataType and the value
	 * key read for that type must be non-null, otherwise the exception raised here is caught in
	 * modifyUser and reported as an error message.
	 */
	private Properties getCustomAttributePropeties(BeanMap props, String LDAPName, String value, String dataType) {
		Properties p = new Properties();
		p.put("ATTRIB_LDAP_NAME", LDAPName);
		p.put("ATTRIB_VALUE", value);
		p.put("ATTRIB_VALUE_COUNT", new Long(1));
		if (dataType.equals("CHAR")) {
		    p.put("DATA_HANDLER_TYPE", new Long(3));
		} else if (dataType.equals("INTEGER")) {
		    p.put("DATA_HANDLER_TYPE", new Long(7));
		} else if (dataType.equals("BOOLEAN")) {
		    p.put("DATA_HANDLER_TYPE", new Long(6));
		    // Booleans are read as a tri-state from LDAP_VALUE_BOOL: "1" becomes TRUE, "0" FALSE
		    // and "-1" an empty string, which the final check turns into control code 1; any other
		    // string is stored unchanged.
		    value = (String) props.get("LDAP_VALUE_BOOL");
		    if (value.equals("1")) {
		        value = "TRUE";
		    }
		    else if (value.equals("0")) {
		        value = "FALSE";
		    }
		    else if (value.equals("-1")) {
		        value = "";
		    }
		    p.put("ATTRIB_VALUE", value);
		} else if (dataType.equals("BIGINT")) {
		    p.put("DATA_HANDLER_TYPE", new Long(10));
		    // An empty BIGINT is stored as 0L while value stays empty, so the final check still
		    // adds control code 1; "42" is stored as the Long 42, and non-numeric text throws
		    // NumberFormatException.
		    if ( value.length() == 0) {
		        p.put("ATTRIB_VALUE", 0L);
		    }
		    else {
		        p.put("ATTRIB_VALUE", Long.parseLong(value));
		    }
		} else if (dataType.equals("DATETIME")) {
		    // Date types read LDAP_DATE_VALUE instead of LDAP_VALUE and convert it with
		    // DateTimeUtil.getFileTimeFromDate; DATETIME uses handler type 10, UTCTIME uses 9, and
		    // both store 0L for an empty date.
		    value = (String) props.get("LDAP_DATE_VALUE");
		    p.put("DATA_HANDLER_TYPE", new Long(10));
		    if (value.length() == 0) {
		        p.put("ATTRIB_VALUE", 0L);
		    }
		    else {
		        p.put("ATTRIB_VALUE", DateTimeUtil.getFileTimeFromDate(value));
		    }
		} else if (dataType.equals("UTCTIME")) {
		    value = (String) props.get("LDAP_DATE_VALUE");
		    p.put("DATA_HANDLER_TYPE", new Long(9));
		    if (value.length() == 0) {
		        p.put("ATTRIB_VALUE", 0L);
		    }
		    else {
		        p.put("ATTRIB_VALUE", DateTimeUtil.getFileTimeFromDate(value));
		    }
		} else if(dataType.equalsIgnoreCase("MULTIVALUE")) {
		    // appendValues must be present; "true" in any letter case selects append, and any
		    // other text selects replace.
		    boolean isAppendMultiValue = props.get("appendValues").toString().equalsIgnoreCase("true");
		    if(isAppendMultiValue){
		        p.put("DW_CONTROL_CODE",3L);//GC_APPEND_ATTRIBUTE_VALUE
		    }else{
		        p.put("DW_CONTROL_CODE",2L);//GC_REPLACE_ATTRIBUTE_VALUE
		    }
		    p.put("DATA_HANDLER_TYPE", new Long(3));//String
		    String[] ldapMultiValue = (String[]) (String []) props.get("ldapMultiValue");
		    ArrayList values = new ArrayList(Arrays.asList(ldapMultiValue));
		    // With two or more entries each one is trimmed and stored as a list, and the count
		    // becomes the list size: [" a", "b "] gives ["a", "b"] with count 2.
		    if(values!=null && values.size()>1)
		    {
		        ArrayList<String> list = new ArrayList();		        
		        for (Object string : values) {
		            list.add(string.toString().trim());
		        }
		        p.put("ATTRIB_VALUE",(Object) list);
		        p.put("ATTRIB_VALUE_COUNT", new Long(list.size()));     
		    } else if(values!=null && values.size()==1 && values.get(0).toString().length()!=0){      
		        p.put("ATTRIB_VALUE", (values.get(0)));  
		    }
		    else //when all the textbox is made empty, to remove attribute
		    {
		    	p.put("ATTRIB_VALUE","");  
		    	p.put("DW_CONTROL_CODE", 1L);
		    }
		}
		// value was reassigned for boolean and date types, so this check uses the value actually
		// read for that type; multi-value entries are skipped because their own branch has already
		// handled emptiness.
		if(value.equals("") && !dataType.equalsIgnoreCase("MULTIVALUE")){
		    p.put("DW_CONTROL_CODE", new Long(1));
		}
		// For string and character attributes the data handler type is by
		// default 3...
		// for integer its 7 and for booleans its 6.., for long its 10
		return p;
	}

}
