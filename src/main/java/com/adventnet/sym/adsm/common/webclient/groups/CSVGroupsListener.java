/*
 * Creates Active Directory groups in bulk from parsed CSV rows on a background thread, and records
 * a status row, audit entries and syslog data for each group. The caller first calls init to store
 * the rows, the target container, the shared group-type properties and the attribute lists, then
 * calls addGroups, which resets the stop and isCompleted flags and starts the Action thread.
 * Action.run works through the rows in order: it picks a name and container, creates the group,
 * applies any Exchange, manager, custom-attribute and prevent-deletion settings, and adds a status
 * row. The inherited stop flag is checked once per row. Once the loop ends, isCompleted is set so
 * that reloadUI can redirect the browser to the results page.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CSVGroupsListener extends CSVUserListener 
 {
	/**
	 * Resource bundle through which run turns every status key, message key and display-name key
	 * into text; each row calls rb.getString several times.
	 */
	AdventNetResourceBundle rb = null;
	
	/**
	 * Starts as the container passed to init, then run overwrites it for each row, so after a
	 * batch it holds the last row's container.
	 */
	private String containerName = null;
	
	/**
	 * Entries carry ATTRIB_COLUMN_NAME and ATTRIB_LDAP_NAME, which run uses to turn
	 * custom-attribute column names into LDAP names; the list is also handed to the batch audit
	 * record.
	 */
	private ArrayList attributeList = null;
	
	/**
	 * Used only when notifications are triggered for the created groups.
	 */
	private ArrayList resultAttributeList = null;
	
	/**
	 * When non-empty, this table is appended to every row's value list before that row's
	 * properties are extracted.
	 */
	protected Hashtable groupTypeProps = null;
	
	public CSVGroupsListener(Long loginId, Long[] ids, Hashtable domainVsIds, ArrayList groupList) 
	 {
		 super(loginId,ids,domainVsIds,groupList);
	 }

	/**
	 * Returns at once, and the groups are created on the Action thread. The Action constructor
	 * reads the session and remote host here, while the request is still in use by the calling
	 * thread. Resetting stop keeps an earlier stop from cancelling this batch, and clearing
	 * isCompleted keeps reloadUI from redirecting before the new batch has finished.
	 */
	public void addGroups(HttpServletRequest request) 
	{
		Action action = new Action(request);
		stop  = false;
		
		isCompleted = false;
		
		action.start();
	}
	
	/**
	 * Must be called before addGroups, because run reads every field set here; report id 5004 is
	 * used both for the audit record and for the syslog entries.
	 */
	public void init(Long userCreationID, String domainName, ArrayList<Hashtable> userDetailsList, String keyLdapName, String container, Hashtable groupTypeProps, ArrayList attributeList, ArrayList resultAttributeList) 
	 {
		this.userCreationID = userCreationID;
		this.domainName = domainName;
		this.userDetailsList = userDetailsList;
		this.keyLdapName = keyLdapName;
		this.containerName = container;
		this.groupTypeProps = groupTypeProps;
		this.attributeList = attributeList;
		this.resultAttributeList = resultAttributeList;
		
		this.reportId = 5004;
	 }
		
	/**
	 * Does nothing unless a writer exists, it reports no error and the batch has completed, so
	 * calling it while rows are still being processed is harmless; exceptions are only printed.
	 */
	protected void reloadUI() 
	 {
		try 
		 {
			if(out != null && !out.checkError() && isCompleted) 
			 {
				out.write("<script>window.location.href='CSVGroups.do?methodToCall=bulkGroup&selectedTab=admin&operation=ShowResult'</script>");
				out.flush();
			 }
		 }
		catch(Exception e) 
		 {
			e.printStackTrace();
		 }
	 }
	
	/**
	 * Worker thread that captures the caller's identity when it is built, then runs the whole
	 * batch against the outer listener's state.
	 */
	private class Action extends Thread 
	 {
		private CSVGroupsListener modifyUserListener;
		
		private String hostId;
		
		private Long loginId;

		public Action(HttpServletRequest request) 
		 {
			HttpSession session = request.getSession();
			this.modifyUserListener = CSVGroupsListener.this;
			
			this.hostId = request.getRemoteHost();
			// HttpSession.getAttribute returns null when the attribute is absent, so loginId is
			// then null for every later call.
			this.loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		 }

		public void run() 
		 {
			try 
			 {
				 // One data object gathers the batch audit record plus one object entry per row,
				 // and it is persisted only once, after the loop.
				 DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				 Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,modifyUserListener.reportId,auditDataObj,CSVGroupsListener.this.attributeList,rb);
				 Hashtable audit_info = new Hashtable();
				 audit_info.put("audit_id",audit_id);
				 
				 // The license is checked once per batch, so every row in the batch is either
				 // created or reported as exceeding the license.
				 boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("groupMgmt");
				 
				 // Keyed by the row's USER_INDEX; a row with no entry gets no custom attributes.
				 Hashtable customAttributesList = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
				 
				 Hashtable resultList = new Hashtable();
				 ArrayList <Long> auditObjectIdList = new ArrayList();
				 ArrayList <String> objectOUList = new ArrayList();
				 // Compared later with a group's parent container, so that updateParent is skipped
				 // when the group sits directly under the domain root.
				 String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
				 // Keeps the init container, because containerName is overwritten by any row that
				 // names its own OUName.
				 String defaultContainer = containerName;
				 
				 for(Hashtable hashtable:userDetailsList)
				 {
					 Long userIndex = (Long) hashtable.get("USER_INDEX");
					 ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
					 if(groupTypeProps != null && !groupTypeProps.isEmpty())
					 {
						 // Adds to the row's own list, so that list grows by one entry each time a
						 // batch runs over it.
						 valuesList.add(groupTypeProps);
					 }
					 ArrayList <Hashtable> propList = new ArrayList();
					 ArrayList <Hashtable> customList = new ArrayList();
				 	 ArrayList <Hashtable> modifyList = new ArrayList();
					 ArrayList <Hashtable> tsList = new ArrayList();
					 ArrayList <Hashtable> winNTAttributeList  = new ArrayList();
					 ArrayList <String> groupList = new ArrayList();
					 ArrayList <String> crossForestMembersList = new ArrayList();
					 Properties props = new Properties();
					 
					 // The property lists and props are passed in empty and read afterwards; the
					 // name, container, Exchange, manager and prevent-deletion settings all come
					 // from props.
					 getProperties("create",valuesList,propList,modifyList,tsList,winNTAttributeList, groupList, crossForestMembersList,props, "Group");
					  
					 // Name order: groupName, then displayName, then samAccountName. A userName
					 // property then replaces the result, even with an empty value; for example,
					 // displayName "Sales" plus userName "" gives "", and samAccountName is then
					 // used if present.
					 String groupName = "";
					 if(props.getProperty("groupName") != null)
					 { 
						 groupName =  props.getProperty("groupName");   
					  }
					 if(groupName.equalsIgnoreCase("") && props.get("displayName") != null) 
					 {
						groupName = props.getProperty("displayName");
					 } 
					 if(groupName.equalsIgnoreCase("") && props.get("samAccountName") != null) 
					 {
						groupName = props.getProperty("samAccountName");
					 } 
			 
					 if(props.getProperty("userName") != null)
					 { 
						 groupName =  props.getProperty("userName"); 
					  }
					 
					 if(groupName.equalsIgnoreCase("") && props.get("samAccountName") != null)
					 {
						 groupName = props.getProperty("samAccountName");
					 }
					 
					 
	 				// An OUName in a row sets the shared containerName field for that row; a row
	 				// without an OUName uses the container passed to init.
	 				String container = (String)props.get("OUName");
	 				if(container != null)
					 {
					   containerName = container;
					 }
					 else
					 {
					   containerName = defaultContainer;
					 }
		
					 // Distinct containers of the batch, handed to notifications and custom
					 // actions.
					 if (!objectOUList.contains(containerName))
					 {
						objectOUList.add(containerName);
					 }

					 // The escaped name is what is used for the DN, the LDAP searches, the audit
					 // entries and the logs.
					 groupName = CommonUtil.escapeString(groupName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
					 
					 String adminGroup = null;
					 String mailAlias = null;
					 boolean ex2007 = false;
								
					 if(props.get("adminGroup") != null || props.get("adminGroup") != "")
					 {
						 adminGroup = props.getProperty("adminGroup");
					 }
					 if( props.get("mailAlias") != null)
					 {
						 mailAlias = props.getProperty("mailAlias");
					 }
							 
					 // Without an admin group, ex2007 stays false and the group is created with
					 // the full property list.
					 if(adminGroup != null )
					 {									
						 ex2007 = ExchangeUtil.checkExchangeGroup2007(adminGroup);						
					 }
	
					 Hashtable nameVsValues = (Hashtable)customAttributesList.get(userIndex);
			  		 mgmtLog.log(Level.FINE,"Bulk User modification Custom Attributes : "+nameVsValues);
			  		 if(nameVsValues != null)
			  		 {
			  			 for(Enumeration e = nameVsValues.keys(); e.hasMoreElements();)
						 {
							 String attributeName = (String)e.nextElement();
							 ArrayList values = (ArrayList)nameVsValues.get(attributeName);
		
							 // The loop does not break, so a later matching entry wins; a name
							 // with no match is kept as given.
							 for (int i = 0; i < attributeList.size(); i++) 
							 {
								 Hashtable attribHash = (Hashtable) attributeList.get(i);
								 String attribName = (String) attribHash.get("ATTRIB_COLUMN_NAME");
								 if (attribName.equalsIgnoreCase(attributeName)) 
								 {
									 attributeName = (String) attribHash.get("ATTRIB_LDAP_NAME");
								 }
							 }
		
							 Hashtable customTable = new Hashtable();
							 customTable.put("ATTRIB_LDAP_NAME", attributeName);
							 customTable.put("DATA_HANDLER_TYPE",3l);
							 customTable.put("ATTRIB_VALUE_COUNT",1l);
							 
							 // For example, values [" a ", "b"] become ["a","b"] with count 2; a
							 // single value is stored as is with count 1; null or empty gives ""
							 // with count 1.
							 if (values != null && values.size() > 1) 
							 {
								 ArrayList <String> list = new ArrayList();
								 for (Object string : values) 
								 {
									 list.add(string.toString().trim());
								 }
								 customTable.put("ATTRIB_VALUE", list);
		
								 customTable.put("ATTRIB_VALUE_COUNT", new Long(list.size()));
							 } 
							 else if (values != null && values.size() == 1) 
							 {
								 customTable.put("ATTRIB_VALUE", values.get(0));
							 }
							 else 
							 {
								 customTable.put("ATTRIB_VALUE", "");
							 }
			
							 customList.add(customTable);
						 }
			  		 }
			  		 
			  		// propList is stored by reference, so the manager and prevent-deletion entries
			  		// added later also reach the tech audit and syslog.
			  		Hashtable logProps = new Hashtable();
					logProps.put("domainName", domainName);
					logProps.put("userName", groupName);
					logProps.put("propList", propList);
					logProps.put("customList", customList);
					logProps.put("modifyList", modifyList);
					logProps.put("tsList", tsList);
					logProps.put("winNTAttributeList", winNTAttributeList);
					logProps.put("groupList", groupList);
					logProps.put("crossForestMembersList", crossForestMembersList);
					
					ArrayList <Hashtable> nonExchPropList = new ArrayList();
					GroupMgmtUtil.getNonExchPropList(propList,nonExchPropList);
					  
					// An audit object is recorded for every row reached, even one that the stop
					// check below then abandons.
					Long object_id = HDTAuditUtil.fillAuditObjDetails((Long)audit_info.get("audit_id"),userIndex,groupName,domainName,auditDataObj);
					audit_info.put("user_index",userIndex);
					if(props.get("manager") != null)
					 {
						 Hashtable<String,String> userVsmanager =new Hashtable<String,String>();
						 userVsmanager.put("manager",props.get("manager").toString());
						 // Group name maps to manager, for the notification sent after the batch.
						 resultList.put(groupName, userVsmanager);
					 }
			  		 // Breaking skips the remaining rows but still runs the completion steps after
			  		 // the loop.
			  		 if(stop) {
						 break;
					 }
			  		 else
			  		 {
			  			
					  	if (!isLicenseExceeded)
					 {
			  			
					  	NativeError error =  new NativeError();
					  	if(!ex2007)
					 	   {
					  			// An Exchange 2007 admin group causes the group to be created
					  			// without Exchange properties; these are applied afterwards by
					  			// searchAndModifyGroup.
					  			error = ADHandler.addGroup(domainName, loginId, containerName,groupName,propList,groupList);					  			
					  	   }
					  	else
					  	   {
					  		  error = ADHandler.addGroup(domainName, loginId, containerName,groupName,nonExchPropList,groupList);					  		 
					  	   }		
					  	Properties statusProps = GroupErrorHandler.getBulkGroupErrorMessage(domainName, groupList,error, groupName, containerName, rb);
					  	mgmtLog.log(Level.INFO, "userIndex from Listener"+userIndex);
					  	statusProps.put("USER_INDEX",userIndex);
					  	// creationStatus keeps the untranslated status, and the SEVERE checks
					  	// further down compare against it, while statusProps now carries
					  	// translated text.
					  	String creationStatus = statusProps.getProperty("CREATION_STATUS");
					  	String creationMessage = statusProps.getProperty("CREATION_MESSAGE");
					  	statusProps.setProperty("CREATION_MESSAGE",MessageFormat.format(rb.getString(creationMessage),new String("")));
					  	statusProps.setProperty("CREATION_STATUS",rb.getString(creationStatus));
					 
					  	String distinguishedName = "cn="+groupName+","+containerName;
						String searchString = "(&(objectCategory=Group)(objectClass=group)(cn="+CommonUtil.escapeSpecialCharacters(groupName)+"))";								
					 
					   if(!creationStatus.equalsIgnoreCase("SEVERE"))
						{  							   
							   /* Adding cross forest users */
					 		if(!crossForestMembersList.isEmpty()){
					 			NativeError errHandler = ADHandler.addCrossForestMembers(domainName, loginId, distinguishedName, crossForestMembersList,false);
				 				// A non-null message turns the row into a WARNING with the
				 				// cross-forest error appended to the message.
				 				String errorMsg = getCrossForestErrorMsg(errHandler, distinguishedName, rb);
				 				if(errorMsg != null)
				 				{
				 					statusProps.setProperty("CREATION_STATUS", "WARNING");
				 					StringBuilder messageBuilder = new StringBuilder();
				 					if(statusProps.getProperty("CREATION_MESSAGE") != null){
				 						messageBuilder.append(statusProps.getProperty("CREATION_MESSAGE"));
				 					}
				 					messageBuilder.append(errorMsg);
				 					statusProps.setProperty("CREATION_MESSAGE", messageBuilder.toString());
				 					statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
				 				}
					 		}
						 if (ex2007)								 								
						 {
							 String exchErrMessage ="";
							 Properties exchangeServerDetails= ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
											
							 if(mailAlias!= null)
							 {
								 // Mail-enabling is attempted only when a mail alias was supplied;
								 // the returned string is a resource key, and an empty one means
								 // no error.
								 exchErrMessage = ADHandler.createDistributionGroup2007(domainName, loginId, distinguishedName, mailAlias, exchangeServerDetails);
							 }
							 	
							 // Applies the full property list, including the Exchange attributes
							 // left out at creation, by finding the new group through the search
							 // filter.
							 NativeError modifyExchPropError =  ADHandler.searchAndModifyGroup(domainName, loginId, containerName, searchString, null, propList, null, false);								 
							 Properties exchStatusProps= GroupErrorHandler.getBulkGroupErrorMessage(domainName, groupList,modifyExchPropError, searchString, containerName, rb);
							 String exchCreationStatus = rb.getString(exchStatusProps.getProperty("CREATION_STATUS"));
							 if(exchCreationStatus.equalsIgnoreCase("SEVERE") || exchCreationStatus.equalsIgnoreCase("WARNING"))
							 {
								 //Status message is largely decided by the exchange error
								 statusProps.setProperty("CREATION_STATUS","WARNING");
								 statusProps.setProperty("CREATION_MESSAGE",statusProps.getProperty("CREATION_MESSAGE")
										 +rb.getString("admp.mgmt.grp_mgmt_cre_sing_grp.statmsg.following_error_occurred")+" "+rb.getString(exchStatusProps.getProperty("CREATION_MESSAGE")));														 
							 }
							 if(exchErrMessage.length() != 0 )
							 {
								 statusProps.setProperty("CREATION_MESSAGE", statusProps.getProperty("CREATION_MESSAGE")+", "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.mail_enabled"), rb.getString(exchErrMessage)));
							 }
						 }
						String managerCanUpdateMembers = (String) props.get("managerCanUpdateMembers");
						// Accepts true, yes or 1 in any letter case; the manager DN comes from
						// managedBy.
						if("true".equalsIgnoreCase(managerCanUpdateMembers) || "yes".equalsIgnoreCase(managerCanUpdateMembers) || "1".equalsIgnoreCase(managerCanUpdateMembers))
						{
							String managerDN = (String) props.get("managedBy");
							if(managerDN != null)
							{
								ArrayList everyOneTrusteeList = new ArrayList();
								// When no SID resolves, the permission step is only logged at FINE
								// and the row status is unchanged.
								String sid = UserMgmtUtil.getSIDFromDN(DomainUtil.getDomainNamefromDN(managerDN),managerDN);
								if(sid != null)
								{
									everyOneTrusteeList.add(sid);
							
									// Allow the manager to write the group's member attribute
									ArrayList aceList  = new ArrayList();
									Hashtable aceHash = new Hashtable();
									aceHash.put("ACCESS_MASK",32L);
									aceHash.put("PERMISSION_GUID","{BF9679C0-0DE6-11D0-A285-00AA003049E2}");
									aceHash.put("INHERIT_TYPE_FLAG",new Long("0"));
									aceHash.put("ACE_ID",new Long("1"));
									aceHash.put("ACE_TYPE",5L);
									aceHash.put("operation","add");
									aceList.add(aceHash);
			
									try 
									{
										// A failure here is only logged; on success a
										// pseudo-property is added to propList so the audit log
										// shows the change.
										ADHandler.delegateTemplate(domainName, loginId, aceList, everyOneTrusteeList, distinguishedName);
										Properties managerProp = new Properties();
										managerProp.put("ATTRIB_LDAP_NAME","managerCanUpdateMembers");
										managerProp.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.managerCanUpdateMembers"));
										managerProp.put("ATTRIB_VALUE_COUNT", 1L);
										managerProp.put("ATTRIB_VALUE", "add");
										propList.add(managerProp);
									} 
									catch (Exception e) 
									{
										mgmtLog.log(Level.SEVERE,"Problem in updating managerCanUpdateMembers. Native Exception : "+e.getMessage());
									}
								}
								else
								{
									mgmtLog.log(Level.FINE,"No sid is found for managerDN : "+managerDN);
								}
							}
						}
						}
				 	
						 if(creationStatus.equalsIgnoreCase("SEVERE") == false)
						   {  
							if(!customList.isEmpty())
							 {
								 String searchName = CommonUtil.escapeSpecialCharacters(groupName);
								 searchString =	"(&(objectClass=Group)(objectCategory=Group)(name="+searchName+"))";
							  		// Errors from the custom-attribute update are merged into this
							  		// row's statusProps by the error handler.
							  		NativeError customError = ADHandler.searchAndModifyGroup(domainName, loginId, containerName, searchString, null, customList, new ArrayList(), false);
							  		AddUserErrorHandler.setBulkUserCustomAttributesError(rb,statusProps,customError,searchString);
							 }																						  
						}
					      try
						{				   	 	
						  // Unlike the checks above, this one reads the translated status, which
						  // may have been changed by the Exchange or cross-forest steps.
						  if (!statusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE"))
						 {
							 if(props.get("preventDeletion") != null)
							 {
								 String rootName = StrUtil.getContainerDNFromDN(distinguishedName);
								 String value = "";
								 // preventDeletion is expected to hold a Boolean; true adds the
								 // setting and false removes it.
								 if((Boolean)props.get("preventDeletion"))
								 {
									value = "true";
									updatePreventDeletion(distinguishedName,"add");
									if(!rootName.equalsIgnoreCase(defaultNamingcontext))
									{
							 			 // Applied only when the group's parent is not the domain
							 			 // root.
							 			 updateParent(rootName);
									}
								 }
								 else
								 {
									 value = "false";
									 updatePreventDeletion(distinguishedName,"delete");
								 }
								 Properties grpList = new Properties();
	                             grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
	                             grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
	                             grpList.put("ATTRIB_VALUE_COUNT", new Long(1));
	                             grpList.put("ATTRIB_VALUE", value);
	                             propList.add(grpList);
	                             logProps.put("propList", propList);
	                             // A successful prevent-deletion update replaces the whole status
	                             // with SUCCESS, unless an earlier step left the row as WARNING.
	                             if(!"WARNING".equalsIgnoreCase(statusProps.getProperty("CREATION_STATUS")))
	                             {
	                             statusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
	             				 statusProps.setProperty("CREATION_STATUS","SUCCESS");
	             				 statusProps.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
	                             }
							 }				
						 }
						}
						catch(Exception e)
						{
							// Any exception in the prevent-deletion step marks the row SEVERE and
							// shows the exception message, or its text if the message is null.
							statusProps.setProperty("CREATION_MESSAGE",e.getMessage() != null ? e.getMessage() : e.toString());
		  					statusProps.setProperty("CREATION_STATUS","SEVERE");
		  					statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold"); 
						}
						TechAuditAPI.getInstance().auditLogs(loginId, logProps, statusProps.getProperty("CREATION_MESSAGE"), rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.mgmtname.group_creation"), rb);								
						// Each processed row adds one status row to the result table, whether it
						// succeeded or not.
						CSVGroupsListener.this.addRow(statusProps);
						
						audit_info.put("error_msg",statusProps.getProperty("CREATION_MESSAGE"));
							  		 
						// Only rows whose creation step did not fail are passed on to
						// notifications and custom actions.
						if(creationStatus.equalsIgnoreCase("SEVERE") == false)
						{
							auditObjectIdList.add(object_id);
						}
					 }
					 else
					 {
						Properties prop = new Properties();
						prop.setProperty("CREATION_STATUS","WARNING");
						// The license-exceeded warning includes the licensed number of users as
						// reported by LicenseMgr.
						prop.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.grp_mgmt.cre_bulk_grps.alert.could_not_create_license_level_exceeded"),LicenseMgr.getInstance().getLicenseProperty("ADMgmt","NumberOfUsers")));
						
						prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
						prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
						prop.put("USER_INDEX",userIndex);
						
						addRow(prop);	
						audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
					 } 
					mgmtLog.log(Level.INFO, "After Group Creation");					
					// Saves this row's outcome, with the error_msg set just above, into the shared
					// audit data object.
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					  
					Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
					String hdtName = hdtProp.getProperty("FULL_NAME");
					logProps.put("technicianName",hdtName); 
					// One syslog entry per row, tagged with the technician's full name and report
					// 5004.
					modifyUserListener.sendSysLogs(logProps, 5004, (String) audit_info.get("error_msg"), rb.getString("admp.ad_explorer.view_props.computer.attrib_disp_name.group_name"), rb);
			  	}		
			  }
				 // Set after the loop, whether it ran to the end or was stopped, so reloadUI can
				 // redirect.
				 modifyUserListener.isCompleted = true;
				 updatedCount = 0;
				 // Refreshes stored domain data for Group objects after the batch.
				 DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"}, false);
				 CommonUtil.getPersistence().update(auditDataObj);		
				 // Notifications and custom actions run only when at least one group passed its
				 // creation step.
				 if(auditObjectIdList.size()>0)
				 {
					Integer objectId = 2;
					triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportId,domainName, rb,modifyUserListener.resultAttributeList, objectOUList, null);
					triggerCustomAction(auditObjectIdList,objectId,loginId,reportId,domainName, rb, objectOUList);
				 }
			 }
			catch (Exception e) 
			 {
				mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
				e.printStackTrace();
				// Also set on failure so the page still redirects; if the exception comes before
				// the update above, the batch audit data object is not saved.
				modifyUserListener.isCompleted = true;
			 }
		}
	}
 }
