/*
 * Builds per-user email and SMS notification content for an automation's send-notification action,
 * and exports the automation's results. init loads precomputed state from a Hashtable, such as
 * manager maps, object id lists and table names. getAndSetManagerDetails fills managerDnVsDetails
 * from the directory, and parseMacro reads that map to resolve manager names, so it must run first
 * for those names to appear. parseMacro fills the shared requestDetails map and one userProperties
 * entry per object. The notification methods run it when requestDetails is empty, then substitute
 * macros per user. exportResults passes the collected userProperties to an export listener loaded
 * by reflection.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class SendNotificationTaskMacro extends AutomationNotificationMacro {

	/**
	 * Maps a manager key to that manager's users. init replaces this with whatever the caller
	 * supplied under "managerVsUsers", and parseMacroManagerNotificationMaildIds copies it out.
	 */
	private  Hashtable managerVsUsers=new Hashtable();
	private  ArrayList usersWithoutManagerList=new ArrayList();
	/**
	 * Acts as the filter of which objects receive notifications and, when exportResults gets no
	 * ids, which objects are exported.
	 */
	private ArrayList<Long> objectIdList=new ArrayList<Long>();
	private ArrayList managerDNList=new ArrayList();
	/**
	 * Keys are object names and values are Long object ids. parseMacro iterates it to create one
	 * userProperties entry per object.
	 */
	private Hashtable userNmeVsObjectId = new Hashtable();
	/**
	 * Passed unchanged to the export listener in exportResults. init overwrites it, possibly with
	 * null if the key is absent.
	 */
	private Integer reportId = 0;



	/**
	 * Every field is taken straight from the supplied Hashtable by key. A missing key yields null,
	 * and a value of the wrong type fails at the cast.
	 */
	@Override
	public void init(Hashtable ids) {
		this.isAutomationAction =true;
		this.managerVsUsers=(Hashtable) ids.get("managerVsUsers");
		this.usersWithoutManagerList=(ArrayList) ids.get("usersWithoutManagerList");
		this.objectIdList=(ArrayList<Long>) ids.get("objectIdList");
		this.managerDNList=(ArrayList) ids.get("managerDNList");
		this.userNmeVsObjectId = (Hashtable) ids.get("userNmeVsObjectId");
		this.domainName=(String) ids.get("domainName");
		this.objNameList=(ArrayList) ids.get("objNameList");
		this.nameVsGuidMap=(JSONObject) ids.get("nameVsGuidMap");
		this.baseTableName=(String) ids.get("baseTableName");
		this.storageDir=(String) ids.get("storageDir");
		this.list=(Hashtable) ids.get("list");
		this.automationId=(Long) ids.get("automationId");
		this.autoRaisedId=(Long) ids.get("autoRaisedId");
		this.requestId=(Long) ids.get("requestId");
		this.errorMessage=(String) ids.get("errorMessage");
		this.reportId=(Integer) ids.get("reportId");

		// Switching on a null String throws NullPointerException, so baseTableName must be
		// present. Any other table name leaves columnName and objectId at their inherited values.
		switch(baseTableName){
		case "ADSMUserGeneralDetails":
			columnName="SAM_ACCOUNT_NAME";
			objectId=1;
			break;
		case "O365UserGeneralDetails":
			columnName="USER_PRINCIPAL_NAME";
			objectId=6;
			break;
		}
		// The attribute maps are built after the switch because getObjectClass depends on the
		// objectId chosen there. Both the standard and custom maps are then indexed by LDAP name.
		this.attributeDetailsMap=AddUserHandler.getInstance().getAttributeList();
		this.attribLdapVsDetails=this.getAttribLdapVsDetails(this.attributeDetailsMap);
		this.objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
		this.customAttribMap=ReportAttributeHandler.getCustomAttribForReport(this.objectClass);
		this.customAttribLdapVsDetails=this.getAttribLdapVsDetails(this.customAttribMap);
	}

	/**
	 * Queries the directory for each manager DN and stores the returned Properties in
	 * managerDnVsDetails, keyed by the first distinguishedName value.
	 */
	@Override
	public void getAndSetManagerDetails(Long loginId) {
		try{
			// Turns the DN list into LDAP search filters. Each filter is queried separately and
			// the results are concatenated, with null or empty results skipped.
			ArrayList searchStringList=getSearchStringList(this.managerDNList);
			ArrayList fieldLdapNamesArray=new ArrayList();
			fieldLdapNamesArray.add("displayName");
			fieldLdapNamesArray.add("sAMAccountName");
			fieldLdapNamesArray.add("distinguishedName");
			String defaultNamingContext=DomainUtil.getDefaultNamingContext(this.domainName);
			Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
			String adSearchString=null;
			ArrayList valuesList=null;
			ArrayList adValuesList=new ArrayList();
			for (int k =0; k<searchStringList.size() ;k++ ){
				adSearchString= (String)searchStringList.get(k);
				valuesList=ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, fieldLdapNamesArray, adSearchString);
				if(valuesList != null && !valuesList.isEmpty()){
					adValuesList.addAll(valuesList);
				}
			}
			Properties prop;
			String managerDN;
			// If two results share a DN, the later one overwrites the earlier. An exception at any
			// point is only printed, leaving the map partly filled.
			for(int i=0;i<adValuesList.size();i++){
				prop=(Properties) adValuesList.get(i);
				managerDN=((ArrayList) prop.get("distinguishedName")).get(0).toString();
				managerDnVsDetails.put(managerDN, prop);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Merges the stored manager-to-users mapping and the users with no manager into the caller's
	 * collections. It then looks up mail ids for the manager DNs into managerVsMailIds.
	 */
	@Override
	public void parseMacroManagerNotificationMaildIds(JSONObject managerVsMailIds,Hashtable<String,ArrayList<String>> managerVsusers,Long loginId,ArrayList<String> usersWithNoManagerList){
		try{
			managerVsusers.putAll(this.managerVsUsers);
			usersWithNoManagerList.addAll(this.usersWithoutManagerList);
			this.getManagerEmailIds(new ArrayList(), this.managerDNList, this.domainName, managerVsMailIds, false, loginId);													
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Mail ids are resolved for objNameList taken from init. The objectIds argument is not used.
	 */
	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject userVsMailIds,Long loginId,ArrayList<Long> objectIds){ 
		try{
			setUserMailIds(this.objNameList, userVsMailIds, null, loginId,this.domainName);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject parseMacroForUserNotification(String subject,String message,AdventNetResourceBundle rb,Long loginId ,HashSet<String> customLdapNames,JSONObject userVsMailId){
		return parseMacroForUserNotification(subject,message,rb,loginId,customLdapNames, userVsMailId,null);
	}

	/**
	 * Returns a JSONObject keyed by user name whose values hold manager, emailId, subject, message
	 * and objectId.
	 */
	@Override
	public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb,Long loginId, HashSet<String> customLdapNames, JSONObject userVsMailId, ArrayList<Long> objectIds) {
		JSONObject userMailContent=new JSONObject();
		ArrayList<String> objectsName=new ArrayList<String>();
		Hashtable<String,String> newNameVsOldName=new Hashtable<String, String>();
		try{			
			// Because parseMacro fills requestDetails, only the first call on an instance sets the
			// mail type and builds the macro data. Later calls reuse it.
			if(requestDetails.isEmpty()){
				this.notifyType =NotificationConstants.MAIL_TYPE_ID;
				this.parseMacro(rb, loginId, customLdapNames);
			}
			if(userProperties!=null){
				Iterator ite = userProperties.keys();
				while ( ite.hasNext() ) {
					String userObjectIdStr = (String)ite.next();
					HashMap mgmtProps = (HashMap)userProperties.get(userObjectIdStr);
					String name = getName(mgmtProps);
					// parseMacro sets isCreateAction to "false", so after it runs, extra attribute
					// values are always loaded from the details table for each user.
					if (requestDetails.get("isCreateAction")!=null && !Boolean.valueOf(requestDetails.get("isCreateAction").toString())){
						fillPropsFromDetailsTable(customLdapNames,mgmtProps,name,loginId);
					}
					if(!this.objectIdList.contains((Long)mgmtProps.get("objectId"))){
						continue;
					}
					String userSubject=subject;
					String userMessage=message;
					// Request-level macros are replaced before user-level ones, so a key in both
					// maps takes the request value. Only the message is HTML-escaped, not the
					// subject.
					if( userSubject != null && !userSubject.equals("")){
						userSubject = com.adventnet.sym.adsm.common.server.util.StrUtil.replaceMacros(requestDetails,userSubject,rb);
						userSubject = com.adventnet.sym.adsm.common.server.util.StrUtil.replaceMacros(mgmtProps,userSubject,rb);
					}
					if(userMessage != null && !userMessage.equals("")){	
						userMessage = com.adventnet.sym.adsm.common.server.util.StrUtil.replaceMacrosWithHTMLEscape(requestDetails,userMessage,rb);
						userMessage = com.adventnet.sym.adsm.common.server.util.StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,userMessage,rb);
					}  
					JSONObject mailContent=new JSONObject();
					mailContent.put("manager", mgmtProps.get("admp.workflow.notification.macros.Manager")!=null ?mgmtProps.get("admp.workflow.notification.macros.Manager").toString():"");
					//To Support Non AD Managers , Now taking Email Address or Mobile No values
					ArrayList notifyAttributeList =NotificationTemplateHandler.getMailOrMobileAttributeList(this.domainName,this.notifyType);
					String notifyValue="";
					// The first non-empty value among the configured attributes wins. For example,
					// with the list [mail, mobile], an empty mail and a mobile of "555", emailId
					// becomes "555". If none has a value, it stays "".
					for(int i=0;i<notifyAttributeList.size();i++){
						notifyValue=mgmtProps.get(notifyAttributeList.get(i).toString())!=null?mgmtProps.get(notifyAttributeList.get(i).toString()).toString():"";
						if (!notifyValue.equals("")){
							break;
						}
					}
					mailContent.put("emailId",notifyValue); 
					mailContent.put("subject",userSubject);
					mailContent.put("message",userMessage);
					mailContent.put("objectId",mgmtProps.get("objectId"));
					// Entries are keyed by user name, so two objects with the same name leave only
					// the last one processed.
					userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(),mailContent);		
				}
				if (!objectsName.isEmpty()){
					setUserMailIds(objectsName, userVsMailId, newNameVsOldName, loginId,this.domainName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return userMailContent;
	}

	/**
	 * Replaces requestDetails with a new map each call. The modifier name uses the caller's
	 * loginId before the null check, and only date formatting falls back to login 1.
	 */
	public HashMap getRequestDetails(Long loginId,AdventNetResourceBundle rb){
		requestDetails=new HashMap();
		try{
			requestDetails.put("admp.workflow.notification.macros.actiontile",rb.getString("admp.workflow.actions.send_notification"));
			requestDetails.put("admp.workflow.notification.macros.actioname",rb.getString("admp.workflow.actions.send_notification"));
			requestDetails.put("admp.workflow.notification.macros.modifiername", WorkFlowUtil.getFullName(loginId));
			Long creationTime = System.currentTimeMillis();
			if(loginId==null){
				loginId=1l;
			}
			String actionTime=DateTimeUtil.formatDate(creationTime,loginId);
			requestDetails.put("admp.admin.notification_template.automation.action_time",actionTime);	
		}catch(Exception e){
			e.printStackTrace();
		}      		
		return requestDetails;
	}

	/**
	 * Populates requestDetails and userProperties and always returns null. The caller's
	 * customLdapNames set is modified in place.
	 */
	@Override
	public String parseMacro(AdventNetResourceBundle rb,Long loginId,HashSet<String> customLdapNames){
		try{
			requestDetails=getRequestDetails(loginId,rb);
			requestDetails.put("client.computermanagement.domainName",this.domainName);
			// Removes the request-level and password/status macro names so they are not treated as
			// attributes to fetch. It then ensures mail, mobile and the notify attributes are
			// present, plus sAMAccountName when objectId is 1.
			customLdapNames.remove("admp.workflow.notification.macros.actiontile");
			customLdapNames.remove("admp.workflow.notification.macros.actioname");
			customLdapNames.remove("admp.workflow.notification.macros.modifiername");
			customLdapNames.remove("admp.admin.notification_template.automation.action_time");
			customLdapNames.remove(rb.getString("jsp.login.user_name"));
			customLdapNames.remove(rb.getString("admp.common.attrib_disp_name.password"));
			customLdapNames.remove(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"));
			//Mail Attribute is needed to send Mail, Hence adding it to customLdapNames
			//If Already exists, Not adding.. 
			if(!customLdapNames.contains("mail")){
				customLdapNames.add("mail");
			}
			if(!customLdapNames.contains("mobile")){
				customLdapNames.add("mobile");
			}
			if (this.objectId.intValue() == 1 && !customLdapNames.contains("sAMAccountName")){
				customLdapNames.add("sAMAccountName");
			}
			//To Support Non AD Managers , Now Email Address or Mobile No Values also needed
			ArrayList notifyAttributeList =NotificationTemplateHandler.getMailOrMobileAttributeList(this.domainName,this.notifyType);
			for(int i=0;i<notifyAttributeList.size();i++){
				if(!customLdapNames.contains(notifyAttributeList.get(i).toString())){
					customLdapNames.add(notifyAttributeList.get(i).toString());
				}
			}
			Enumeration userInfoEnum = userNmeVsObjectId.keys();
			while(userInfoEnum.hasMoreElements()){
				String objectName = (String)userInfoEnum.nextElement();
				Long objectId = (Long)userNmeVsObjectId.get(objectName);
				String password = "";
				String manager = "";
				
				// The manager DN comes from the per-object entry in list. When no entry exists,
				// manager stays "" and no manager display value is found.
				if (list != null && list.containsKey(objectName)){
					Hashtable hash = (Hashtable)list.get(objectName);
					if (hash != null && hash.get("manager")!=null){
						manager = ((hash.get("manager")).toString());
					}
				}
					HashMap mgmtProps = null;
					// isNull is true for a missing key, so an existing map for this object is
					// reused and its earlier values are kept.
					if(userProperties.isNull(objectId.toString())){
						userProperties.putOpt(objectId.toString(),new HashMap<String, String>());
					}
					mgmtProps = (HashMap)userProperties.get(objectId.toString());
					mgmtProps.put("objectId",objectId);
					mgmtProps.put("jsp.login.user_name",objectName);
					mgmtProps.put("admp.common.attrib_disp_name.password",password);
					Properties prop;
					String managerUIValue="";
					// The manager is shown by displayName if present, else sAMAccountName, else
					// "". It is stored under both the macro key and its localized text so either
					// form of the macro resolves.
					if (managerDnVsDetails.containsKey(manager)){
						prop=(Properties) managerDnVsDetails.get(manager);
						if(prop.containsKey("displayName")){
							managerUIValue=((ArrayList) prop.get("displayName")).get(0).toString();
						}else if(prop.containsKey("sAMAccountName")){
							managerUIValue=((ArrayList) prop.get("sAMAccountName")).get(0).toString();
						}  

					}
					mgmtProps.put("admp.workflow.notification.macros.Manager",managerUIValue);
					mgmtProps.put(rb.getString("admp.workflow.notification.macros.Manager"),managerUIValue);
			}
			// These flags make the notification methods treat the run as a modification, which
			// triggers fillPropsFromDetailsTable.
			this.requestDetails.put("isDeleteAction","false");
			this.requestDetails.put("isCreateAction","false");
			getRequestDetails(loginId);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Like the mail variant, but it sets the SMS type even when requestDetails is already filled.
	 * The message is not HTML-escaped, and the result is keyed by user name with mobileNo and
	 * message.
	 */
	@Override
	public JSONObject parseSMSMacroForUserNotification(String message,AdventNetResourceBundle rb,Long loginId,HashSet<String> customLdapNames,JSONObject userVsMobileNo, ArrayList<Long> objectIds) {
		JSONObject userMailContent = new JSONObject();
		try{
			this.notifyType =NotificationConstants.SMS_TYPE_ID;	
			if(requestDetails.isEmpty()){
				parseMacro(rb,loginId,customLdapNames);
			}
			if(userProperties != null){
				Iterator ite = userProperties.keys();
				while ( ite.hasNext() ) {
					HashMap mgmtProps = (HashMap)userProperties.get((String)ite.next());
					if (!this.objectIdList.contains((Long)mgmtProps.get("objectId"))){
						continue;
					}
					String userMessage = message;                    
					if( userMessage != null && !userMessage.equals("") ){                        
						userMessage = com.adventnet.sym.adsm.common.server.util.StrUtil.replaceMacros(requestDetails,userMessage,rb);
						userMessage = com.adventnet.sym.adsm.common.server.util.StrUtil.replaceMacros(mgmtProps,userMessage,rb);
					}
					JSONObject templateJSON = new JSONObject();
					//To Support Non AD Managers , Now taking Mobile No or Mail Address values
					ArrayList notifyAttributeList =NotificationTemplateHandler.getMailOrMobileAttributeList(this.domainName,this.notifyType);
					String notifyValue="";
					for(int i=0;i<notifyAttributeList.size();i++){
						notifyValue=mgmtProps.get(notifyAttributeList.get(i).toString())!=null?mgmtProps.get(notifyAttributeList.get(i).toString()).toString():"";
						if (!notifyValue.equals("")){
							break;
						}
					}
					// The first non-empty attribute from the SMS notify list is stored here.
					// Depending on the configuration, it may be an email address rather than a
					// phone number.
					templateJSON.put("mobileNo",notifyValue);//Consider as Mobile No. But is used as either Email Address or Mobile No
					templateJSON.put("message",userMessage);
					userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(),templateJSON);                    
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return userMailContent;
	}

	/**
	 * Resolves mobile numbers for objNameList and ignores objectIds. Unlike the other methods,
	 * exceptions are not caught here.
	 */
	@Override
	public void parseMacroUserMobileNo(JSONObject userMailContent,Long loginId,ArrayList<Long> objectIds){
		setUserMobileNo(this.objNameList,userMailContent, null, loginId, this.domainName);

	}

	/**
	 * Loads the export listener by class name and invokes exportReportResult reflectively. A
	 * missing class or a signature mismatch throws, and the exception is only printed.
	 */
	@Override
	public void exportResults(Long loginId,String exportType,AdventNetResourceBundle rb,Long [] objectIds,String storageDir,String attachmentType){
		try {
			Class className=Class.forName("com.adventnet.sym.adsm.common.webclient.automation.AutomationNotificationExportListener");
			Object object=className.newInstance();
			Method exportReportResult=className.getDeclaredMethod("exportReportResult",AdventNetResourceBundle.class,String.class,String.class,HashMap.class,String.class,Long.class,String.class,Long.class,Long [].class,Integer.class,String.class,String.class,JSONObject.class);
			// The match ignores case and keeps the original case. For example, "pdf" becomes
			// "pdf_summary", while other types such as CSV pass through unchanged.
			if(exportType.equalsIgnoreCase("PDF") || exportType.equalsIgnoreCase("HTML")){
				exportType=exportType+"_summary";
			}
			HashMap inputParams=new HashMap();
			Long scheduleId=AutomationUtil.getSchedulerId(this.automationId);
			ArrayList automationDetails = AutomationUtil.getAutomationDetails(scheduleId);
			// Only the first automation detail row is used for the description and domain name.
			// With no rows, those keys are simply absent from inputParams.
			if(automationDetails != null && automationDetails.size()>0){
				Hashtable automationInfo = (Hashtable)automationDetails.get(0);                
				String desc = (String)automationInfo.get("DESCRIPTION");
				inputParams.put("desc", desc);
				inputParams.put("domainName", (String)automationInfo.get("DOMAIN_NAME"));
			}
			inputParams.put("date",DateTimeUtil.getDateFormat(loginId).format(new Date(System.currentTimeMillis())));
			// Explicit objectIds take precedence. Otherwise every id from objectIdList is
			// exported, converted to a Long array.
			if(objectIds!=null){
				exportReportResult.invoke(object,rb,attachmentType,exportType,inputParams,"true",scheduleId,storageDir,loginId,objectIds,reportId,this.baseTableName,this.columnName,this.userProperties);
			}else{
				exportReportResult.invoke(object,rb,attachmentType,exportType,inputParams,"true",scheduleId,storageDir,loginId,this.objectIdList.toArray(new Long[this.objectIdList.size()]),reportId,this.baseTableName,this.columnName,this.userProperties);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
