/*
 * Creates a dynamic distribution group in a directory domain from submitted form data, then
 * reports the outcome to the web response, the audit trail and notifications. doAction stores the
 * request context and runs createGroup. createGroup fills the inherited native-property holder
 * through FcDLGroupMgmtHandler, checks the license, and then takes one of two paths chosen by the
 * EXCH_TYPE of the Exchange server details: a dedicated creation call followed by filter, hide and
 * send-as updates, or addDLGroup with an LDAP filter from getFilterQuery followed by a modify
 * pass. Each step records its result in nativeStatusProps, and a CREATION_STATUS of SEVERE stops
 * the later steps. setStatusMsgForResponse and setIsCreationSuccess read the fields createGroup
 * leaves behind, so they are meaningful only after it has run.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcDLGroupMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

public class FcDLGroupCreationListener extends FcADMgmtListener {
	
	/**
	 * Form values copied out of the native properties by createGroup; getFilterQuery and
	 * setStatusMsgForResponse read them later, so they hold per-request state for this listener
	 * instance.
	 */
	String groupName = null;
	String groupType = null;
	String ouName = null;
	/**
	 * Recipient-type selection taken from msExchQueryFilterMetadata; getFilterQuery matches it by
	 * substring, for example "MailboxUsers,MailContacts".
	 */
	String includedRecipients = null;
	String queryFilter = null;
	String ldapQueryFilter = null;
	ArrayList groupList = null;
	ArrayList membersList = null;

	/**
	 * Outcome of the creation: CREATION_STATUS (SUCCESS, WARNING or SEVERE), CREATION_MESSAGE (an
	 * ArrayList of Hashtables stored with put, so it must be read with get because getProperty
	 * returns null for non-String values), STATUS_MESSAGE, CREATION_IMAGE and
	 * CREATION_MESSAGE_STYLE.
	 */
	Properties nativeStatusProps = new Properties();
	Hashtable auditLogProps = new Hashtable();

	/**
	 * Overload that ignores executeLayoutForm and delegates to the eight-argument form.
	 */
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, 
			FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm)
	{
		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
	}

	/**
	 * Saves the request context into inherited fields before createGroup runs, because createGroup
	 * and its helpers read those fields rather than parameters; adData is not stored.
	 */
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, 
			FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId)
	{
		this.creationId = creationId;
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
		this.objectType = "group";
		createGroup();
	}

	/**
	 * Runs the whole creation and never throws: any exception is caught and turned into a SEVERE
	 * status with the exception message.
	 */
	public void createGroup()
	{
		try
		{
			mgmtLog.log(Level.INFO, " FcDLGroupCreation Started ");
			this.setSourceAction("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_creation");

			// These handler calls run in this order to map the submitted fields to tables,
			// attributes, actions, components and values; addAttributeToNativeProps then reads the
			// mapped values, so it has to come after them.
			FcDLGroupMgmtHandler.getInstance().updateFieldsTableName(this.fromClientData);
			FcDLGroupMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
			FcDLGroupMgmtHandler.getInstance().updateFieldsAttributes(this.fromClientData);
			FcDLGroupMgmtHandler.getInstance().updateFieldsActionId(this.fromClientData);
			FcDLGroupMgmtHandler.getInstance().updateDefaultComponentId(this.fromClientData);
			FcDLGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(this.fromClientData);
			this.addAttributeToNativeProps(this.fromClientData);

			// props holds single values keyed by LDAP name, while groupList holds the groups the
			// new group should join.
			Properties props = this.fcNativeProperties.getProps();
			groupName = props.getProperty("name");
			ouName = props.getProperty("OUName");
			groupList = this.fcNativeProperties.getGroupList();
			
			if(props.getProperty("msExchQueryFilterMetadata") != null)
			{
				includedRecipients = props.getProperty("msExchQueryFilterMetadata");
			}
			if(props.getProperty("msExchQueryFilter") != null)
			{
				queryFilter = props.getProperty("msExchQueryFilter");
			}
			if(props.getProperty("msExchDynamicDLFilter") != null)
			{
				ldapQueryFilter = props.getProperty("msExchDynamicDLFilter");
			}

			// Group name escaped with the user-name escape set; this form builds the distinguished
			// name used for the later attribute and filter calls.
			String escapedGroupName = CommonUtil.escapeString(groupName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);

			String adminGroup = null;
			String mailAlias = null;
			boolean isMailEnabled = false;
			Boolean isPowerShellEnabled = false;
			if(props.get("adminGroup") != null || props.get("adminGroup") != "")
			{
				adminGroup = props.getProperty("adminGroup");
			}
			if(props.get("mailAlias") != null)
			{
				mailAlias = props.getProperty("mailAlias");
			}
			// Mail is treated as enabled only when both adminGroup and mailAlias were present in
			// the form.
			if(adminGroup != null && mailAlias != null)
			{
				isMailEnabled = true;
				isPowerShellEnabled = ExchangeUtil.checkExchangeGroup2007(adminGroup);
			}
			
			// When the license limit is reached, the method returns early with a WARNING and no
			// directory change is made.
			boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("groupMgmt");
			if(isLicenseExceeded)
			{
			    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
			    nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
			    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
				return;
			}
			
			// Unless policies are excluded, each proxyAddresses entry is tagged with control code
			// 3 before it is written.
			if(!msExchPoliciesExcluded)
			{
				ArrayList<Hashtable> propList =  fcNativeProperties.getPropList(); 
				int propCount = propList.size();
				for(int ind1=0;ind1 < propCount ;ind1++)
				{
					String ldapName = (String)propList.get(ind1).get("ATTRIB_LDAP_NAME");
					if(ldapName.equalsIgnoreCase("proxyAddresses") )
					{
						Hashtable proxyAddr = propList.get(ind1);
						proxyAddr.put("DW_CONTROL_CODE", Integer.valueOf(3));
					}
				}
			}
			
			
			mgmtLog.log(Level.INFO, " Group Creation : domainName " + domainName );
			mgmtLog.log(Level.INFO, " LoginId  " + loginId );
			mgmtLog.log(Level.INFO, " OU Name :" + ouName );
			mgmtLog.log(Level.INFO, " User Name :" + groupName );
			mgmtLog.log(Level.INFO, " IncludedRecipients :" + includedRecipients );
			mgmtLog.log(Level.INFO, " RecipientFilter :" + queryFilter );
			mgmtLog.log(Level.INFO, " getPropsList " + this.fcNativeProperties.getPropList() );
			mgmtLog.log(Level.INFO, " nonExchPropList " + this.fcNativeProperties.getNonExchAttributeList() );
			mgmtLog.log(Level.INFO, " modifyList " + this.fcNativeProperties.getModifyList() );
			mgmtLog.log(Level.INFO, " GroupsList " + groupList );

			// EXCH_TYPE from these server details chooses the creation path below; the same
			// details are passed to every later Exchange call.
			Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
			Integer exchType = (Integer) exchangeServerDetails.get("EXCH_TYPE");
			mgmtLog.log(Level.INFO, " exchangeServerDetails "+exchangeServerDetails);

			// Builds a canonical path from the OU DN, the container flow plus "/" plus the OU's
			// own name, which is the form the dedicated creation call expects.
			String canonicalOUName = StrUtil.getContainerFlowFromDN(ouName)+"/"+StrUtil.getNameFromDN(ouName);
			mgmtLog.log(Level.INFO, " canonicalOUName "+canonicalOUName);
			System.out.println("getFilterQuery(): "+getFilterQuery());

			// Path for every EXCH_TYPE other than 2003: the server creates the group from the
			// alias and recipient selection, and the remaining attributes are applied afterwards.
			if(exchType != 2003)
			{
				// The msExchQueryFilterMetadata entry is removed because the selection was already
				// passed to the creation call; the loop stops at the first match, so a second
				// entry would stay in the list.
				ArrayList<Hashtable> propList =  this.fcNativeProperties.getPropList();
				int propCount = propList.size();
				for(int ind1=0;ind1 < propCount ;ind1++)
				{
					String ldapName = (String)propList.get(ind1).get("ATTRIB_LDAP_NAME");
					if(ldapName.equalsIgnoreCase("msExchQueryFilterMetadata") )
					{
						propList.remove(ind1);
						break;
					}
				}
				mgmtLog.log(Level.INFO, " getPropsList " + propList);
				
				// Returns an empty string on success; otherwise the returned text is a resource
				// key that is looked up for the error message.
				String info = ADHandler.createDynamicDistributionGroup2007(domainName, loginId, groupName, mailAlias, includedRecipients,canonicalOUName,exchangeServerDetails, ouName);

				if(info.length() != 0){ 
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_dl_group.statmsg.dl_group_error"),rb.getString(info)));
					hash.put("NATIVE_ERROR_MESSAGE","");
					// The error branch replaces CREATION_MESSAGE with a fresh list that holds just
					// this entry and marks the status SEVERE, which skips every step guarded
					// below.
					nativeStatusProps.put( "CREATION_MESSAGE",  new ArrayList() );
					( (ArrayList) nativeStatusProps.get( "CREATION_MESSAGE" ) ).add( hash );
					nativeStatusProps.setProperty( "STATUS_MESSAGE",  "");
					nativeStatusProps.setProperty( "CREATION_STATUS", "SEVERE" );
					nativeStatusProps.setProperty( "CREATION_IMAGE", "/images/error_icon.gif" );
					nativeStatusProps.setProperty( "CREATION_MESSAGE_STYLE", "redtxtbold" );
				}
				else
				{
					nativeStatusProps.setProperty( "CREATION_STATUS", "SUCCESS" );
					nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.success_created_dl_group"));
					nativeStatusProps.setProperty( "CREATION_MESSAGE_STYLE", "greentxtbold" );
					// On success an empty message list is set up so later failures can be
					// appended; the created group is then found by an LDAP filter on its escaped
					// DN and updated with the remaining attributes and group memberships.
					nativeStatusProps.put( "CREATION_MESSAGE", new ArrayList() );
					String searchDN = getSearchStringDN(groupName, ouName);
					String searchString = "(&(objectCategory=msExchDynamicDistributionList)(objectClass=msExchDynamicDistributionList)(distinguishedName="+searchDN+"))";
					NativeError modifyExchPropError = ADHandler.searchAndModifyGroup(domainName, loginId, ouName, searchString, null, propList, groupList, false);
					setSingleGroupErrorMessage(modifyExchPropError, searchString);
				}

				// The follow-up updates run only when creation did not end SEVERE; a failure in
				// any of them only appends a message and switches the image to the alert icon,
				// leaving CREATION_STATUS unchanged.
				String CREATION_STATUS = nativeStatusProps.getProperty( "CREATION_STATUS" );
				if ( !CREATION_STATUS.equalsIgnoreCase( "SEVERE" ) )
				{
					// DN of the new object, built from the escaped group name and the OU DN as
					// given.
					String distinguishedName = "CN="+escapedGroupName+","+ouName;
					//RecipientFilter
					if ( queryFilter != null && ( ! queryFilter.equalsIgnoreCase( "" ) ) )
					{
						String queryFilterErr = ADHandler.setQueryFilter( domainName, loginId, distinguishedName, queryFilter,exchangeServerDetails);
						if (queryFilterErr.trim().length() > 0)
						{
							ArrayList<Hashtable> messageList = (ArrayList<Hashtable>)nativeStatusProps.get( "CREATION_MESSAGE" );

							if(messageList == null){messageList = new ArrayList();}
							Hashtable errorHash = new Hashtable();
							errorHash.put("ERROR_MESSAGE", queryFilterErr);
							messageList.add(errorHash);
							nativeStatusProps.put( "CREATION_MESSAGE", messageList );
							nativeStatusProps.setProperty( "CREATION_IMAGE", "/images/alert.gif" );	
						}
					}

					// Applied only when the form value is "true", compared without case.
					if(props.get("msExchHideFromAddressLists") != null && props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true"))
					{
						String hideFromAddrListErr = ADHandler.setExchangeAttribute( domainName, loginId.longValue(), distinguishedName, "dlGroup", "true",exchangeServerDetails,"msExchHideFromAddressLists");

						if (hideFromAddrListErr.trim().length() > 0)
						{
							ArrayList<Hashtable> messageList = (ArrayList<Hashtable>)nativeStatusProps.get( "CREATION_MESSAGE" );

							if(messageList == null){messageList = new ArrayList();}
							Hashtable errorHash = new Hashtable();
							errorHash.put("ERROR_MESSAGE", hideFromAddrListErr);
							messageList.add(errorHash);
							nativeStatusProps.put( "CREATION_MESSAGE", messageList );
							nativeStatusProps.setProperty( "CREATION_IMAGE", "/images/alert.gif" );	
						}
					}
					
					// sendAs holds a list of SIDs rather than a string, so it is read with get; it
					// is applied only when EXCH_TYPE is greater than 2010.
					if(props.get("sendAs") != null && exchType>2010)
					{
						Hashtable sendAsResultHash =  new Hashtable();
						String sendAsErrorMsg = "";
						ArrayList sendAsSidList = (ArrayList)props.get("sendAs");
						
						sendAsResultHash = updateSendAsAttribute(sendAsSidList, distinguishedName, "add");
						
						sendAsErrorMsg = getErrorStringForSendAs(sendAsResultHash,sendAsErrorMsg);
						if (sendAsErrorMsg.trim().length() > 0)
						{
							this.setSingleGroupErrorMessage(sendAsErrorMsg);
						}
					}
				}
			}
			else
			{
				// Path for EXCH_TYPE 2003: the group is first created with a small set of naming
				// attributes, and a second pass then writes the other attributes except those in
				// this exclusion list.
				ArrayList nonExch2003AttrList = new ArrayList();
				nonExch2003AttrList.add("msExchSenderHintTranslations");
				nonExch2003AttrList.add("publicDelegates");
				nonExch2003AttrList.add("sendAs");
				nonExch2003AttrList.add("msExchModerationFlags");
				nonExch2003AttrList.add("msExchEnableModeration");
				nonExch2003AttrList.add("msExchModeratedByLink");
				nonExch2003AttrList.add("msExchBypassModerationLink");
				nonExch2003AttrList.add("msExchBypassModerationFromDLMembersLink");
				nonExch2003AttrList.add("msExchQueryFilterMetadata");
				nonExch2003AttrList.add("msExchDynamicDLFilter");
				// Attributes sent with the initial create call.
				ArrayList nonExchAttrList = new ArrayList();
				nonExchAttrList.add("name");
				nonExchAttrList.add("sAMAccountName");
				nonExchAttrList.add("cn");
				nonExchAttrList.add("name");
				nonExchAttrList.add("msExchQueryFilterMetadata");
				nonExchAttrList.add("msExchDynamicDLBaseDN");
				// nonExchPropList is the holder's own list, so the entries added here also show up
				// later in the audit properties.
				ArrayList<Hashtable> propList =  this.fcNativeProperties.getPropList();
				ArrayList<Hashtable> nonExch2003PropList =  new ArrayList<Hashtable>();
				ArrayList<Hashtable> nonExchPropList = this.fcNativeProperties.getNonExchAttributeList();
				int propCount = propList.size();
				for(int ind1=0;ind1 < propCount ;ind1++)
				{
					String ldapName = (String)propList.get(ind1).get("ATTRIB_LDAP_NAME");
					if(!(nonExch2003AttrList.contains(ldapName)))
					{
						nonExch2003PropList.add(propList.get(ind1));
					}
					// The msExchQueryFilterMetadata entry is rewritten in place as
					// msExchDynamicDLFilter carrying the filter from getFilterQuery; because the
					// same Hashtable is shared, the entry in propList changes too.
					if(nonExchAttrList.contains(ldapName))
					{
						Hashtable hash = propList.get(ind1);
						if(ldapName.equalsIgnoreCase("msExchQueryFilterMetadata") )
						{
							hash.put("ATTRIB_VALUE",getFilterQuery());
							hash.put("ATTRIB_LDAP_NAME","msExchDynamicDLFilter");
						}
						nonExchPropList.add(hash);
					}
				}
				mgmtLog.log(Level.INFO, " nonExchPropList " + nonExchPropList);
				mgmtLog.log(Level.INFO, " nonExch2003PropList " + nonExch2003PropList);
				
				getFilterQuery();
				//Create DL group
				statusObject = ADHandler.addDLGroup(domainName, loginId, ouName, escapedGroupName, nonExchPropList);
				// The returned properties replace nativeStatusProps entirely instead of being
				// merged into it.
				nativeStatusProps = getSingleGroupErrorMessage(statusObject, escapedGroupName);


				//Modify DL group
				String CREATION_STATUS = nativeStatusProps.getProperty( "CREATION_STATUS" );
				// The modify pass runs only when creation did not end SEVERE; it locates the group
				// by its escaped DN and writes the attributes that were not in the exclusion list.
				if ( !CREATION_STATUS.equalsIgnoreCase( "SEVERE" ) )
				{
					String searchDN = getSearchStringDN(groupName, ouName);
					String searchString = "(&(objectCategory=msExchDynamicDistributionList)(objectClass=msExchDynamicDistributionList)(distinguishedName="+searchDN+"))";
					NativeError modifyExchPropError = ADHandler.searchAndModifyGroup(domainName, loginId, ouName, searchString, null, nonExch2003PropList, groupList, false);
					setSingleGroupErrorMessage(modifyExchPropError, searchString);
				}
			}

			mgmtLog.log(Level.INFO, " FcDLGroupCreation Listener finished ");
		}
		catch( Exception e ){
			mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage() );
			e.printStackTrace();
			nativeStatusProps.setProperty( "CREATION_STATUS", "SEVERE" );
			// Records the localized failure text, with the exception message filled in, as a
			// creation message.
			setSingleGroupErrorMessage(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_dl_group.statmsg.dl_group_error"), e.getMessage()));
			nativeStatusProps.setProperty( "CREATION_IMAGE", "/images/error_icon.gif" );
			nativeStatusProps.setProperty( "CREATION_MESSAGE_STYLE", "redtxtbold" );
		}
	}
	
	/**
	 * Builds an escaped DN for use inside an LDAP search filter. Example: group "A,B" in
	 * "OU=Sales,DC=example,DC=com" gives "CN=" plus the escaped name plus
	 * ",OU=Sales,DC=example,DC=com". If anything fails, it falls back to the unescaped "CN=" +
	 * groupName + "," + ouName.
	 */
	public	String	getSearchStringDN(String groupName, String ouName)
	{
		String searchName = "";
		try
		{
            final String ESCAPE_CHARECTERS[] = {"\\5c", "<", ">", "=", ",", ";", "\"", "+"};
			searchName = CommonUtil.escapeSpecialCharacters(groupName);
			searchName = EscapeUtil.escapeLdapSearchString(searchName, ESCAPE_CHARECTERS);

			// getRdns lists the RDNs from the rightmost one (DC=com) to the leftmost, so each new
			// part is put in front to rebuild the original order: "DC=com", then
			// "DC=example,DC=com", then "OU=Sales,DC=example,DC=com".
			LdapName name1 = new LdapName(ouName);
			List rdns = name1.getRdns();
			String searchOUName = "";

			for (int index=0; index < rdns.size(); index++) 
			{
				Rdn rdn = (Rdn)rdns.get(index);
				String searchContainer = CommonUtil.escapeSpecialCharacters((String)rdn.getValue());
				searchContainer = EscapeUtil.escapeLdapSearchString(searchContainer, ESCAPE_CHARECTERS);
				String containerDN = rdn.toString();
				
				if(index == 0)
				{
					// Only the value is escaped; the first three characters of the RDN text are
					// kept as the type prefix, for example "OU=".
					searchOUName = containerDN.substring(0,3) + searchContainer;
				} 
				else 
				{
					searchOUName = containerDN.substring(0,3) + searchContainer +","+ searchOUName;
				}
			}
			
			searchName = "CN="+searchName+","+searchOUName;
		}
		catch (Exception e)
		{
			searchName = "CN="+groupName+","+ouName;
			e.printStackTrace(); 
		}
		return searchName;
	}

	/**
	 * Turns the recipient selection into an LDAP filter: an empty string when there is no
	 * selection, a fixed all-recipients filter for "AllRecipients", and otherwise an OR of the
	 * selected clauses inside the mailnickname and SystemMailbox guard.
	 */
	public String getFilterQuery() {
		String query ="";
		if(includedRecipients == null)
		{
			return query;
		}
		if(includedRecipients.equalsIgnoreCase("AllRecipients"))
		{
			query = "(&(!cn=SystemMailbox{*})(&(mailnickname=*)(|(&(objectCategory=person)(objectClass=user)(!(homeMDB=*))(!(msExchHomeServerName=*)))(&(objectCategory=person)(objectClass=user)(homeMDB=*)(msExchHomeServerName=*))(&(objectCategory=person)(objectClass=contact))(objectCategory=group)(objectCategory=publicFolder))))";
		}
		else
		{
			// Each type is matched by substring, so a single value can select several types. For
			// "MailboxUsers,MailContacts" the result is
			// "(&(!cn=SystemMailbox{*})(&(mailnickname=*)(|" followed by the mailbox-user clause,
			// then the contact clause, then ")))". A value that matches no type leaves an empty
			// "(|)".
			if(includedRecipients.contains("MailboxUsers"))
				query += "(&(objectCategory=person)(objectClass=user)(homeMDB=*)(msExchHomeServerName=*))";
			if(includedRecipients.contains("MailUsers"))
				query += "(&(objectCategory=person)(objectClass=user)(!(homeMDB=*))(!(msExchHomeServerName=*)))";
			if(includedRecipients.contains("Resources"))
				query += "(objectCategory=publicFolder)";
			if(includedRecipients.contains("MailContacts"))
				query += "(&(objectCategory=person)(objectClass=contact))";
			if(includedRecipients.contains("MailGroups"))
				query += "(|(objectCategory=group)(objectCategory=msExchDynamicDistributionList))";	

			query = "(&(!cn=SystemMailbox{*})(&(mailnickname=*)(|"+query+")))";
		}
		// A custom LDAP filter is ANDed with the built one. For example, "(department=X)" gives
		// "(&" + query + "(department=X))".
		if(ldapQueryFilter != null && !ldapQueryFilter.equalsIgnoreCase(""))
		{
			query = "(&"+query+ldapQueryFilter+")";
		}

		System.out.println("query: "+query);
		return query;
	}

	/**
	 * Gets LDAP-name-to-value pairs from the handler for this domain and loads them into the
	 * inherited fcNativeProperties under the msExchDynamicDistributionList object class.
	 */
	public void addAttributeToNativeProps(FcFormDataContainer fromClientData) throws Exception
	{
		Properties prop = new Properties();
		prop.put("domainName",domainName);
		Properties ldapVsValueProps = FcDLGroupMgmtHandler.getInstance().getLdapVsValues(this.fromClientData, prop);
		getProperties(false,fromClientData,this.fcNativeProperties,ldapVsValueProps,"msExchDynamicDistributionList");
	}

	public boolean getIsBulkMgmt()
	{
		return false;
	}

	/**
	 * Publishes the status and group name to the request, then refreshes cached domain data,
	 * writes the audit records and triggers notifications and custom actions. Any exception in
	 * that part is only printed, so auditing can stop partway without the caller knowing.
	 */
	public void setStatusMsgForResponse( HttpServletRequest request )
	{
		request.setAttribute( "statusProps", nativeStatusProps );
		request.setAttribute( "userName", groupName );
		request.setAttribute( "rusMessage", rusMessage );

		auditLogProps.put("domainName", domainName );
		auditLogProps.put("userName", groupName );
		auditLogProps.put("propList" , fcNativeProperties.getPropList());
		auditLogProps.put("nonExchPropList" , fcNativeProperties.getNonExchAttributeList());
		auditLogProps.put("modifyList" , fcNativeProperties.getModifyList());
		auditLogProps.put("groupList" , groupList);

		String statusMessage = "";
		try{	
			String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
			// The group list of the domain is refreshed only when creation did not end SEVERE.
			if(!creationStatus.equalsIgnoreCase("SEVERE"))
			{
				DomainHandler.updateDomainDatas(domainName, loginId,
						new String[]{"Group"}, false);
			}

			String hostId = request.getRemoteHost(); 
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Properties dlGroupProps = new Properties();
			dlGroupProps.put("name", groupName);
			String objectGuid = FcDLGroupMgmtHandler.getDLGroupGUID(dlGroupProps, domainName);

			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,Integer.valueOf(4101), auditDataObj,rb);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,groupName,objectGuid,domainName,auditDataObj,objectType);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id",object_id);
			// The OU, the recipient selection and any filters are appended to the holder's own
			// propList so they appear in the audit record; this changes the shared list that later
			// readers see.
			ArrayList<Hashtable> propList=this.fcNativeProperties.getPropList();
			
			Properties ouProp = new Properties();
			ouProp.put("ATTRIB_LDAP_NAME","ouName" );
			ouProp.put("ATTRIB_VALUE_COUNT", 1l );
			ouProp.put("ATTRIB_VALUE", ouName );
			propList.add(ouProp);

			ArrayList<String> objectOUList = new ArrayList();
			objectOUList.add(ouName);			

			Properties includedRecipientsProp = new Properties();
			includedRecipientsProp.put("ATTRIB_LDAP_NAME","msExchQueryFilterMetadata" );
			includedRecipientsProp.put("ATTRIB_VALUE_COUNT", 1l );
			includedRecipientsProp.put("ATTRIB_VALUE", includedRecipients );
			propList.add(includedRecipientsProp);

			if(queryFilter != null && !queryFilter.equalsIgnoreCase(""))
			{
				Properties filterProp = new Properties();
				filterProp.put("ATTRIB_LDAP_NAME","msExchQueryFilter" );
				filterProp.put("ATTRIB_VALUE_COUNT", 1l );
				filterProp.put("ATTRIB_VALUE", queryFilter );
				propList.add(filterProp);
			}

			if(ldapQueryFilter != null && !ldapQueryFilter.equalsIgnoreCase(""))
			{
				Properties ldapFilterProp = new Properties();
				ldapFilterProp.put("ATTRIB_LDAP_NAME","msExchDynamicDLFilter" );
				ldapFilterProp.put("ATTRIB_VALUE_COUNT", 1l );
				ldapFilterProp.put("ATTRIB_VALUE", ldapQueryFilter );
				propList.add(ldapFilterProp);
			}

			// With no messages, or an empty list, the audit text is the localized success message.
			// Otherwise each entry adds "error code - <code> : " when ERROR_CODE is present and
			// not "0", then its ERROR_MESSAGE looked up as a resource key, then its
			// NATIVE_ERROR_MESSAGE.
			if(this.nativeStatusProps.get("CREATION_MESSAGE") == null)  
			{
				statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.success_created_dl_group");
			}
			else
			{
				ArrayList creationMsg = (ArrayList)this.nativeStatusProps.get("CREATION_MESSAGE");
				if(creationMsg != null && !creationMsg.isEmpty())
				{
					for(int i=0;i<creationMsg.size();i++)
					{
						Hashtable creationMessage = (Hashtable)creationMsg.get(i);
						String errorCode = (String) creationMessage.get("ERROR_CODE");
						if(errorCode != null && !errorCode.equalsIgnoreCase("0"))
						{
							statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " +creationMessage.get("ERROR_CODE") + " : ";
						}

						statusMessage = statusMessage + rb.getString((String) creationMessage.get("ERROR_MESSAGE")) + creationMessage.get("NATIVE_ERROR_MESSAGE");
					}
				}
				else
				{
					statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.success_created_dl_group");
				}
			}
			if(!this.rusMessage.equals("")){
				statusMessage = statusMessage + this.rusMessage;
			}


			TechAuditAPI.getInstance().auditGroupModification(loginId,rb.getString("admp.mgmt.grp_mgmt.cre_single_dl_grp.mgmtname.dlGroup_creation"),
					groupName,domainName,propList, rb.getString(statusMessage),object_id,auditDataObj,rb);
			audit_info.put("error_msg",statusMessage);
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
			CommonUtil.getPersistence().update(auditDataObj);							
			// Notifications and custom actions run only for single (non-bulk) management and only
			// when the status exists and is not SEVERE.
			if(isBulkMgmt!=true){
				if(nativeStatusProps.getProperty("CREATION_STATUS")!=null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")){
					Integer userObjectId = Integer.valueOf(2);
					String manager = "";
					// The manager DN comes from the managed-by field, looked up in userData first
					// and in fromClientData when absent there; it is empty when neither holds the
					// field or the field has no DN.
					FcLayoutField field = this.userData.get(FcExecuteActionConstants.DL_GROUP_MODIFICATION_MANAGED_BY_FIELD_ID);
					if(field==null){
						field = this.fromClientData.get(FcExecuteActionConstants.DL_GROUP_MODIFICATION_MANAGED_BY_FIELD_ID);
					}
					if(field != null)
					{
						FcManager fcManager = (FcManager)field.getIComponent();
						manager = fcManager.getDn()!=null?fcManager.getDn():"";
					}
					this.viewId = FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID;
					this.triggerNotifiation(audit_id, object_id, groupName, manager, null,userObjectId,	ReportsUtil.SINGLE_DL_GROUP_MODIFICATION_REPORT_ID,this.domainName, this.rb,objectOUList);                                             
					this.triggerCustomAction(object_id, groupName, manager, null,userObjectId,ReportsUtil.SINGLE_DL_GROUP_MODIFICATION_REPORT_ID, this.domainName, this.rb,objectOUList);	
				}

			}
		}catch( Exception ex )	{

			ex.printStackTrace();

		}

	}

	/**
	 * Sets success to true when the status is anything but SEVERE. When the status is SEVERE no
	 * setter is called at all, so the earlier value stays.
	 */
	public void setIsCreationSuccess()
	{
		if(this.nativeStatusProps!=null)
		{
			String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
			if(!creationStatus.equalsIgnoreCase("SEVERE"))
			{
				setIsCreationSuccess(true);
			}
		}
		else
		{
			setIsCreationSuccess(false);
		}
	}

	/**
	 * Appends a plain-text message to CREATION_MESSAGE, creating the list if needed, and switches
	 * the image to the alert icon; null or empty text is ignored.
	 */
	public void setSingleGroupErrorMessage(String errorMessage) 
	{
		if(errorMessage == null || errorMessage.length() == 0)
		{
			return;
		}
		ArrayList<Hashtable> messageList=new ArrayList();
		messageList=(ArrayList)nativeStatusProps.get("CREATION_MESSAGE");

		if(messageList == null){messageList = new ArrayList();}
		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE", errorMessage);
		messageList.add(errorHash);
		nativeStatusProps.put( "CREATION_MESSAGE", messageList );
		nativeStatusProps.setProperty( "CREATION_IMAGE", "/images/alert.gif" );	
	}

	/**
	 * Adds the errors that errHdlr holds under the search filter key. Each ERROR_MESSAGE is
	 * replaced by its localized text in the same Hashtable before being appended; nothing changes
	 * when there is no error for that key.
	 */
	public void setSingleGroupErrorMessage(NativeError errHdlr, String searchString)
	{
		ArrayList<Hashtable> messageList=new ArrayList();
		ArrayList<Hashtable> errorList=new ArrayList();
		if(errHdlr.getErrorMessage(searchString, rb) != null)
		{
			messageList=(ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
			if(messageList == null){messageList = new ArrayList();}
			errorList = errHdlr.getErrorList(searchString);
			for(Hashtable hashtable: errorList)
			{
				String message = rb.getString((String)hashtable.get( "ERROR_MESSAGE"));
				hashtable.put( "ERROR_MESSAGE", message);
				messageList.add(hashtable);
			}
			nativeStatusProps.put( "CREATION_MESSAGE", messageList );
			nativeStatusProps.setProperty( "CREATION_IMAGE", "/images/alert.gif" );	
		}
	}

	/**
	 * Builds a new status object from the result of addDLGroup. Errors keyed by the domain or by
	 * the escaped OU DN return at once, with their severity and the error icon. Group-name errors
	 * return only when SEVERE; otherwise they are collected along with errors for each entry of
	 * groupList. Any collected error makes the status WARNING, and none makes it SUCCESS. Example:
	 * a non-severe group error plus one failed membership gives two messages and WARNING.
	 */
	public Properties getSingleGroupErrorMessage(NativeError statusObject, String escapedGroupName)
	{
		String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.success_created_dl_group");

		Properties statusProps = new Properties();
		ArrayList<Hashtable> messageList = new ArrayList();
		ArrayList<Hashtable> errorList = new ArrayList();
		String errorSeverity = null;
		// Local escaped copy of the OU DN, used as the error key in place of the field value.
		String ouName = CommonUtil.escapeDN(this.ouName);
		if(statusObject.getErrorMessage(domainName, rb) != null)
		{
			errorList = statusObject.getErrorList(domainName);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			// When the severity is null, CREATION_STATUS is left unset in the returned properties.
			if(errorSeverity != null)
				statusProps.setProperty( "CREATION_STATUS", errorSeverity );
			statusProps.put( "CREATION_MESSAGE", errorList );
			statusProps.setProperty( "CREATION_IMAGE", "/images/error_icon.gif" );
			statusProps.setProperty( "CREATION_MESSAGE_STYLE", "redtxtbold" );		
			return statusProps;
		}
		else if(statusObject.getErrorMessage(ouName, rb) != null)
		{
			errorList = statusObject.getErrorList(ouName);
			errorSeverity = statusObject.getSeverityLevel(ouName);
			if(errorSeverity != null)
				statusProps.setProperty( "CREATION_STATUS", errorSeverity );
			statusProps.put( "CREATION_MESSAGE", errorList );
			statusProps.setProperty( "CREATION_IMAGE", "/images/error_icon.gif" );
			statusProps.setProperty( "CREATION_MESSAGE_STYLE", "redtxtbold" );		
			return statusProps;
		}
		else if(statusObject.getErrorMessage(escapedGroupName, rb) != null)
		{
			errorList = statusObject.getErrorList(escapedGroupName);
			errorSeverity = statusObject.getSeverityLevel(escapedGroupName);
			if(errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty( "CREATION_STATUS", errorSeverity );
				statusProps.put( "CREATION_MESSAGE", errorList );
				statusProps.setProperty( "CREATION_IMAGE", "/images/error_icon.gif" );
				statusProps.setProperty( "CREATION_MESSAGE_STYLE", "redtxtbold" );		
				return statusProps;
			}
			else
			{
				if(!errorList.isEmpty())
				{
					for(Hashtable hashtable: errorList)
					{
						messageList.add(hashtable);
					}
				}
			}

		}
		for(Object object: groupList)
		{
			if(statusObject.getErrorMessage(object, rb) != null)
			{
				errorList = statusObject.getErrorList(object);
				if(!errorList.isEmpty())
				{
					for(Hashtable hashtable: errorList)
					{
						messageList.add(hashtable);
					}
				}
			}
		}
		//if any error exists
		if(messageList.size() > 0)
		{
			statusProps.setProperty( "CREATION_STATUS", "WARNING" );
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.put( "CREATION_MESSAGE", messageList );
			statusProps.setProperty( "CREATION_IMAGE", "/images/alert.gif" );
			statusProps.setProperty( "CREATION_MESSAGE_STYLE", "greentxtbold" );
		}
		else
		{
			statusProps.setProperty( "CREATION_STATUS", "SUCCESS" );
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.setProperty( "CREATION_MESSAGE_STYLE", "greentxtbold" );
		}

		return statusProps;
	}

	/**
	 * Always returns null; the status reaches callers through the request attribute set in
	 * setStatusMsgForResponse.
	 */
	@Override
	public Properties getNativeStatusProps() {
		return null;
	}

	@Override
	public void setFieldValueList(Properties fieldValue) {
	}

	public void setSingleUserErrorMessage(String appsResult)
	{
	}
}
