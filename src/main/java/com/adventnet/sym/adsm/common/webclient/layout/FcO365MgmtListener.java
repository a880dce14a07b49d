/*
 * Turns the submitted form fields for an Office 365 object into parameter records for a native
 * layer, plus audit rows. getProperties handles each attribute name once. For multivalue
 * attributes it diffs the submitted values against the current-value lists held in fields, using
 * getAddRemovePropForO365. The audit methods then read the same shared addValuesList and
 * removeValuesList, so an audit call must come right after the diff for the same attribute. Email
 * addresses are checked against the domain lists in o365ConfigProp, and a configured but
 * unauthorized domain stops processing. The remaining lifecycle hooks are no-ops or return fixed
 * values.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class FcO365MgmtListener extends FcMgmtListener
{
    /**
     * Records for the native layer, appended in field order. Each holds PARAMETER and then either
     * VALUE or ADD/REMOVE lists.
     */
    ArrayList	attribListToNative = new ArrayList();
    /**
     * Attribute names already handled; a later field repeating a name is skipped. Nothing in this
     * class clears it, so names seen in an earlier getProperties call are also skipped on the same
     * instance.
     */
    ArrayList	attributeList	  = new ArrayList();
    /**
     * Audit rows: either the attribute's getHashTableForNative result, or a Properties built by
     * the audit methods with ATTRIB_LDAP_NAME and ATTRIB_VALUE.
     */
    ArrayList	propList		   = new ArrayList();
    /**
     * Current values of each multivalue attribute, diffed against the submitted list. While one is
     * empty, every submitted value counts as an addition and nothing as a removal.
     */
    ArrayList	sendAsList		 = new ArrayList();
    ArrayList	emailAddressList	 = new ArrayList();
    ArrayList	membersList		 = new ArrayList();
    ArrayList	sendOnBehalfList	= new ArrayList();
    /**
     * Overwritten by the submitted list as a whole; this attribute is sent as VALUE with no diff.
     */
    ArrayList	byPassModerationList = new ArrayList();
    ArrayList	managedByList		= new ArrayList();	
    ArrayList	acceptMessagesFromList   = new ArrayList();	
    ArrayList	moderatedByList		  = new ArrayList();
    /**
     * Scratch results for the attribute being processed, reassigned to fresh lists per attribute
     * in getProperties.
     */
    ArrayList   addValuesList		 = new ArrayList();
    ArrayList   removeValuesList	 = new ArrayList();
    /**
     * Expects list values under configuredDomains and authorizedDomains. getProperties compares
     * them with lowercased suffixes using contains, so convertO365DomainsListToLowerCase must run
     * first for mixed-case entries to match.
     */
    protected Properties o365ConfigProp = new Properties();
    protected boolean isAuthorized = true;
    protected String unAuthorizedDomainName = "";
    String[] attributes         = new String[] {"o365SendAs", "Members","GrantSendOnBehalfTo","ManagedBy","AcceptMessagesOnlyFromSendersOrMembers","ModeratedBy"};
	/**
	 * Returned as is by getNativeStatusProps; nothing in this class adds to it.
	 */
	Properties 	nativeStatusProperties = new Properties();

    public void getProperties(FcFormDataContainer dataContainer)
    {
        Enumeration   e = dataContainer.elements();
        while(e.hasMoreElements())    {
            FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
            ArrayList     fcAttributeList = fcLayoutField.getFcAttributeList();
            for(FcAttributes fcAttribute : ( ArrayList<FcAttributes> )fcAttributeList )
            {
                String  attributeName = fcAttribute.getAttribLdapName();
                Object  attribValue   = fcAttribute.getAttribValue();
                Long    dataType      = fcAttribute.getDataHandlerType();
                Properties attribProp = new Properties();
                attribProp.put("PARAMETER", attributeName);
                // Assigning new lists, rather than clearing the old ones, keeps the lists already
                // stored under ADD/REMOVE in earlier records intact. It also means the diff and
                // audit below see only this attribute's values.
                addValuesList   = new ArrayList();
                removeValuesList   = new ArrayList();
                // A null value is skipped without being recorded, so a later field with the same
                // name and a value is still processed.
                if(attribValue != null && !attributeList.contains(attributeName))
				{
                    if ("o365SendAs".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
                    	attribListToNative.add(getAddRemovePropForO365 (sendAsList, list, attributeName));
						// Must follow the diff call, because it reads the addValuesList and
						// removeValuesList just filled for this attribute.
						auditO365MultiValueAttrib (attributeName);
					} else if ("Members".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						attribListToNative.add(getAddRemovePropForO365 (membersList, list, attributeName));
						auditO365MultiValueAttrib (attributeName);
					} else if ("GrantSendOnBehalfTo".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						attribListToNative.add(getAddRemovePropForO365 (sendOnBehalfList, list, attributeName));
						auditO365MultiValueAttrib (attributeName);
					} else if ("ManagedBy".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						attribListToNative.add(getAddRemovePropForO365 (managedByList, list, attributeName));	
						auditO365MultiValueAttrib (attributeName);	
					} else if ("AcceptMessagesOnlyFromSendersOrMembers".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						attribListToNative.add(getAddRemovePropForO365 (acceptMessagesFromList, list, attributeName));
						auditO365MultiValueAttrib (attributeName);
					} else if ("ModeratedBy".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						attribListToNative.add(getAddRemovePropForO365 (moderatedByList, list, attributeName));	
						auditO365MultiValueAttrib (attributeName);	
					} else if ("BypassModerationFromSendersOrMembers".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						byPassModerationList = list;
						attribProp.put("VALUE", byPassModerationList);
						attribListToNative.add(attribProp);
						// The audit row here is the attribute's own native hashtable, not the
						// added/removed summary built for the other multivalue attributes.
						propList.add(fcAttribute.getHashTableForNative());
					} else if ("EmailAddresses".equalsIgnoreCase(attributeName)) {
						ArrayList<String> list = (ArrayList<String>) attribValue;
						Properties props = getAddRemovePropForO365 (emailAddressList, list, attributeName);
						ArrayList configuredO365Domains = (ArrayList)o365ConfigProp.get("configuredDomains");
						ArrayList authorizedO365Domains = (ArrayList)o365ConfigProp.get("authorizedDomains");
						// Both directions are checked: pass 0 scans added addresses, pass 1 scans
						// removed ones.
						ArrayList emailAddresses = addValuesList;
						for (int i = 0; i < 2; i++) {
							if (i == 1) {
								emailAddresses = removeValuesList;
							}
							for (String email :(ArrayList<String>) emailAddresses) {
								String upnSuffix = email.substring(email.indexOf("@")+1).toLowerCase();
								// Domains outside the configured list pass. On a match, the early
								// return leaves this and all later attributes out of
								// attribListToNative and attributeList.
								if(configuredO365Domains.contains(upnSuffix) && !authorizedO365Domains.contains(upnSuffix)){
									isAuthorized = false;
									unAuthorizedDomainName= upnSuffix;
									return;
								}
							}
						}
						attribListToNative.add(props);
						auditO365MultiValueAttrib (attributeName);	
					} else if(dataType.equals(6L)) {
                    	attribProp.put("VALUE", "B:$"+attribValue);
                    	attribListToNative.add(attribProp);
                    	propList.add(fcAttribute.getHashTableForNative());
                    } else if("DisplayName".equalsIgnoreCase(attributeName)) {
						// Trimmed before prefixing, so padded input like "  Sales " is sent as
						// "S:Sales".
						attribProp.put("VALUE", "S:"+((String)attribValue).trim());
						attribListToNative.add(attribProp);
						propList.add(fcAttribute.getHashTableForNative());
					} else if ("primarySmtpAddress".equalsIgnoreCase(attributeName)) {
						ArrayList configuredO365Domains = (ArrayList)o365ConfigProp.get("configuredDomains");
						ArrayList authorizedO365Domains = (ArrayList)o365ConfigProp.get("authorizedDomains");
						String email = (String) attribValue;
						// Same suffix rule and domain check as for EmailAddresses, applied to the
						// single submitted address.
						String upnSuffix = email.substring(email.indexOf("@")+1).toLowerCase();
						if(configuredO365Domains.contains(upnSuffix) && !authorizedO365Domains.contains(upnSuffix)){
							isAuthorized = false;
							unAuthorizedDomainName= upnSuffix;
							return;
						}
						attribProp.put("VALUE", "S:"+attribValue);
						attribListToNative.add(attribProp);
						propList.add(fcAttribute.getHashTableForNative());
					} else {
						attribProp.put("VALUE", "S:"+attribValue);
						attribListToNative.add(attribProp);
						propList.add(fcAttribute.getHashTableForNative());
					}
                    // Only reached when the branch finished without the unauthorized-domain
                    // return.
                    attributeList.add(attributeName);
                }
            }
        }
    }
    /**
     * Replaces both lists with lowercased copies, for example ["Example.ORG"] becomes
     * ["example.org"]. A missing key is stored as an empty list, so the later contains lookups in
     * getProperties have a list to read.
     */
    protected void convertO365DomainsListToLowerCase () {
    	ArrayList configuredO365Domains = (ArrayList)o365ConfigProp.get("configuredDomains");
		ArrayList authorizedO365Domains = (ArrayList)o365ConfigProp.get("authorizedDomains");
		ArrayList newConfiguredO365Domains = new ArrayList();
		ArrayList newAuthorizedO365Domains = new ArrayList();
		if (configuredO365Domains != null) {
			for (String o365Domain : (ArrayList<String>)configuredO365Domains) {
				newConfiguredO365Domains.add(o365Domain.toLowerCase());
			}
		}
		if (authorizedO365Domains != null){
			for (String o365Domain : (ArrayList<String>) authorizedO365Domains) {
				newAuthorizedO365Domains.add(o365Domain.toLowerCase());
			}
		}
		o365ConfigProp.put("configuredDomains", newConfiguredO365Domains);
		o365ConfigProp.put("authorizedDomains", newAuthorizedO365Domains);
	}
	/**
	 * ADD gets the submitted values not in the current list; REMOVE gets the current values not
	 * submitted; duplicates are skipped. For example, current [a,b] and submitted [b,c] give ADD
	 * [c] and REMOVE [a]. Results are appended to the shared fields, and the returned Properties
	 * holds those same list objects.
	 */
	public Properties getAddRemovePropForO365 (ArrayList<String> o365ValuesList, ArrayList<String> attribValueList, String attributeName) {
    	for (String value : attribValueList) {
    		if (!o365ValuesList.contains(value) && !addValuesList.contains(value)) {
    			addValuesList.add(value);
    		}
		}
		String removeValueString = "";
		for (String value : o365ValuesList) {
			if (!attribValueList.contains(value) && !removeValuesList.contains(value)) {
				removeValuesList.add(value);
    		}
    	}
		Properties attribProp = new Properties();
		attribProp.put("PARAMETER", attributeName);
    	attribProp.put("ADD", addValuesList);
    	attribProp.put("REMOVE", removeValuesList);
        return attribProp;
	}
	//Used for o365 attributes (values saved -> ObjectId )
	//These objectId has to be converted into display name for showing the audit
	public void auditO365MultiValueAttribWithObjId (String attributeName) {
		ArrayList modifiedVals = new ArrayList();
		//Continue adding if add values are present
		if(addValuesList != null && addValuesList.size() > 0) {
			modifiedVals.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B><br/>");
			//Get display names from db
			String[] tableArray = {"O365Users","O365Groups","O365Contacts"};
			String[] requiredColumns = {"DISPLAY_NAME"};
			String criteriaColumn = "OBJECT_ID";
			// The ID lookup spans users, groups and contacts, so one call resolves mixed member
			// types. The names shown are whatever rows come back, not the IDs themselves.
			ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, addValuesList, true);
			//Loop thro db values and add display names
			for(int i=0;i<dbValuesList.size(); i++) {
				Properties dbValueProp = (Properties)dbValuesList.get(i);
				modifiedVals.add(dbValueProp.getProperty("DISPLAY_NAME"));
			}
		}
		//Continue adding if remove values are present
		if (removeValuesList != null && !removeValuesList.isEmpty()) {
			// The <BR/> separator is added only when an added section comes before the removed
			// heading.
			String removedHeading = (modifiedVals.isEmpty() ? "" : "<BR/>") + "<B>"+rb.getString("admp.audit.display_text.removed")+"</B><br/>";
			modifiedVals.add(removedHeading);
			String[] tableArray = {"O365Users","O365Groups","O365Contacts"};
			String[] requiredColumns = {"DISPLAY_NAME"};
			String criteriaColumn = "OBJECT_ID";
			ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, removeValuesList, true);
			//Loop thro db values and add display names
			for(int i=0;i<dbValuesList.size(); i++) {
				Properties dbValueProp = (Properties)dbValuesList.get(i);
				modifiedVals.add(dbValueProp.getProperty("DISPLAY_NAME"));
			}
		}
		//Continue adding if any Values are present
		if(!modifiedVals.isEmpty()) {
			Properties props = new Properties();
			props.put("ATTRIB_LDAP_NAME",attributeName);
			props.put("ATTRIB_VALUE_COUNT", 2L);
			props.put("ATTRIB_VALUE", modifiedVals);
			propList.add(props);
		}
	}
	// Any multivalue Attribute activity audit logs
	public void auditO365MultiValueAttrib (String attributeName) {
		ArrayList modifiedVals = new ArrayList();
		//Continue adding if add values are present
		if(addValuesList != null && addValuesList.size() > 0) {
			modifiedVals.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B><br/>");
			modifiedVals.addAll(addValuesList);
		}
		//Continue adding if remove values are present
		if (removeValuesList != null && !removeValuesList.isEmpty()) {
			String removedHeading = (modifiedVals.isEmpty() ? "" : "<BR/>") + "<B>"+rb.getString("admp.audit.display_text.removed")+"</B><br/>";
			modifiedVals.add(removedHeading);
			modifiedVals.addAll(removeValuesList);
		}
		//Continue adding if any Values are present
		if(!modifiedVals.isEmpty()) {
			Properties props = new Properties();
			props.put("ATTRIB_LDAP_NAME",attributeName);
			props.put("ATTRIB_VALUE_COUNT", 2L);
			props.put("ATTRIB_VALUE", modifiedVals);
			propList.add(props);
		}
	}
    /**
     * Ignores executeLayoutForm and delegates to the eight-argument form, which does nothing here.
     */
    public void doAction( Long creationId,String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData , FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm )
    {
        doAction( creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }
    
    public void doAction( Long creationId,String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData , FcIamApps fcIamApps, Long loginId )
    {
        // Nothing
    }

    public Properties getNativeStatusProps()
    {
		return nativeStatusProperties;
    }

    /**
     * This and the other status and message hooks keep no state: the setters discard their
     * arguments and the getters return fixed values.
     */
    public void setSingleUserErrorMessage(String appsResult)
    {
    }

    public boolean getIsBulkMgmt()
    {
		return false;
    }

    public void setRusMessage(String rusMessage)
    {
    }

    public String getRusMessage()
    {
		return null;
    }

    public void setIsCreationSuccess()
    {
    }

    public boolean getIsCreationSuccess()
    {
		return false;
    }
    
    public void setStatusMsgForResponse(HttpServletRequest request)
    {
    	return;
    }
	
	public void setFieldValueList(Properties fieldValue)
	{
		return;
	}
	public void reInit()
	{
	}

	public void setIsAuthorizedDomain(boolean isAuthorizedDomain)
    {
    	return;
    }
    public boolean getIsAuthorizedDomain()
    {
    	// Returns true whatever isAuthorized holds, since the setter above discards its argument.
    	return true;
   	}
}
