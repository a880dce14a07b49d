/*
 * Creates one Active Directory user account from a filled UserBean and from state kept in the HTTP
 * session, or files the same data as a workflow request instead of creating it. addSingleUser
 * sorts each chosen attribute into the lists that ADHandler.addUser takes and calls it. Only when
 * the result is not SEVERE does it run the follow-up steps: mailbox rights, custom attributes, the
 * Exchange step for server or admin-group types of 2007 or higher, Domain Users removal, home and
 * profile folders, and a template script. Both public methods read ADMP_SESSION_LOGIN_ID,
 * userCreationID and userCreationDomain from the session, so these must be set first, and both
 * store the resolved attribute details in the session under attributeList. The audit record is
 * filled in stages and written once at the end of a run that is not blocked by the license.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ApplyTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserCreationScriptHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Responsible for creating single user in Active Directory.
 *
 */

public class CreateSingleUser {
	
	/**
	 * Shared logger; it records the full labeled property map before the AD call and the final
	 * status map afterwards.
	 */
	private static Logger out=Logger.getLogger("ADMangLogger");

	/**
	 * Escapes a value for an LDAP search filter by replacing backslash, asterisk, both parentheses
	 * and NUL with a backslash and two hex digits, so a*(b) becomes a\2a\28b\29 and matches only
	 * itself. Each input character is handled once, so the backslashes it adds are never escaped
	 * again. Null returns null, and every other character passes through unchanged. It is used to
	 * build the sAMAccountName filter for the updates made after creation.
	 */
	private static String escapeLdapFilterValue(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray()){
			switch(c){
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param userBean UserBean created.
	 * @param request HttpServletRequest.
	 * @return  creation status Properties.
	 * @throws Exception
	 */
	public static Properties addSingleUser(UserBean userBean, HttpServletRequest request) throws Exception{			
		// The browser locale selects the resource bundle used for every message, audit label and
		// log key below.
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(locale);
		HttpSession session = request.getSession();
		// ID of the logged-in operator; it goes to every AD call and audit helper, so the session
		// must already carry it.
		Long loginId		= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String hostId = request.getRemoteHost();
		Properties statusProps=null;
		// Checked before any work is done. When the user-management license is exhausted, the
		// method still builds the audit header but creates nothing and returns a WARNING status.
		boolean isLicenseExceeded=CommonUtil.isLicenseExceeded("userMgmt");

		AddUserHandler userHandler = AddUserHandler.getInstance();

		// AddUserClientUtil fills this list with the attribute column names chosen for this user,
		// and its order drives the main routing loop further down.
		ArrayList<String> toBeAddedAttributes = new ArrayList<String>();

		//To get All the Attributes to added
		AddUserClientUtil.setTobeAddedAttributes(userBean,toBeAddedAttributes,request,false);

		// Resolves each column name to its attribute-details table. Hashtable.contains compares
		// table contents, so two names that resolve to equal details are kept once.
		ArrayList<Hashtable> attributeList	 = new ArrayList<Hashtable>();
		for(String attribute : toBeAddedAttributes){
			Hashtable attributesdetails		= AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
			if(!attributeList.contains(attributesdetails)){
				attributeList.add(attributesdetails);
			}
		}

		// Published to the session; the same list also feeds the audit header and the user details
		// stored below.
		session.setAttribute("attributeList", attributeList);
		//Auditing -- Creating the audit table object
		DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
		// Starts the audit record with code 6001 on a fresh data object. The returned ID travels
		// in audit_info so that later helpers add the object row and the final status to the same
		// record.
		Long audit_id			= HDTAuditUtil.fillAuditDetails(loginId,hostId, 6001,auditDataObj,attributeList,rb);
		Hashtable audit_info	= new Hashtable();
		audit_info.put("audit_id",audit_id);

		// Builds the WARNING result by hand in the same shape the error handler produces: a
		// CREATION_MESSAGE list holding one table whose message is already formatted with the
		// licensed user count and whose code is -1.
		if(isLicenseExceeded){
			//Set the error message
			statusProps	= new Properties();
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			Hashtable errorTable = new Hashtable();

			errorTable.put("ERROR_MESSAGE",java.text.MessageFormat.format(rb.getString("admp.mgmt.comp_mgmt.common.license_exceeded_message"),LicenseMgr.getInstance().getLicenseProperty("ADMgmt","NumberOfUsers")));
			errorTable.put("ERROR_CODE",-1L);
			ArrayList errorList = new ArrayList();
			errorList.add(errorTable);
			statusProps.put("CREATION_MESSAGE",errorList);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
		}else{

			// Session state set up before this call. The group list resolves group RIDs, the
			// creation ID keys the stored user details and the template settings, and the domain
			// selects the target directory.
			ArrayList userCreationGroupList = (ArrayList) session.getAttribute("userCreationGroupList");
			Long userCreationID = (Long)session.getAttribute("userCreationID");		
			String domainName 	= (String) session.getAttribute("userCreationDomain");

			// DN of the target container; it is saved under the creation ID and later becomes the
			// parent part of the new user's DN.
			String container	= (String)userBean.get("container");

			// Raw bean values for the chosen attributes, stored before any of the formatting or
			// escaping applied later in this method.
			Hashtable userDetailsTable = new Hashtable();
			for(String attribute : toBeAddedAttributes){
				userDetailsTable.put(attribute,userBean.get(attribute));
			}
			String[] ldapNamesArray = (String[]) (String[])userBean.get("CUSTOM_ATTRIB_NAME");
			String[] ldapValuesArray = (String[]) (String[]) userBean.get("CUSTOM_ATTRIB_VALUE");
			ArrayList<Properties> customAttribsList = new ArrayList<Properties>();
			// Name and value pairs for custom attributes entered on the form. A pair with either
			// side empty is skipped. Both arrays are indexed together, so the value array must be
			// at least as long as the name array.
			if(ldapNamesArray != null && ldapValuesArray != null) {
				for(int i = 0; i < ldapNamesArray.length; i++) {
					
					if(ldapNamesArray[i].equalsIgnoreCase("") || ldapValuesArray[i].equalsIgnoreCase(""))
								continue;
					Properties properties = new Properties();
					properties.setProperty("CUSTOM_ATTRIB_NAME", ldapNamesArray[i]);
					properties.setProperty("CUSTOM_ATTRIB_VALUE", ldapValuesArray[i]);
					customAttribsList.add(properties);
				}
			}
			// Custom attributes configured in the template, filtered the same way and appended
			// after the ones from the form.
			String[] confCustomLdapNameArray = (String[]) (String[]) userBean.get("CUSTOM_ATTRIB_LDAP_NAME");
			String[] confCustomLdapValueArray = (String[]) (String[]) userBean.get("CUSTOM_ATTRIB_LDAP_VALUE");
			if(confCustomLdapNameArray != null && confCustomLdapValueArray != null) {
				for(int i = 0; i < confCustomLdapNameArray.length; i++) {
					if(confCustomLdapNameArray[i].equalsIgnoreCase("") || confCustomLdapValueArray[i].equalsIgnoreCase(""))
							continue;
					Properties properties = new Properties();
					properties.setProperty("CUSTOM_ATTRIB_NAME", confCustomLdapNameArray[i]);
					properties.setProperty("CUSTOM_ATTRIB_VALUE", confCustomLdapValueArray[i]);
					customAttribsList.add(properties);
				}
			}

			// Persists the container and the collected values under the creation ID. The returned
			// index identifies this user in the audit object row written later.
			AddUserHandler.getInstance().setContainer(userCreationID, container);
			Long userIndex = AddUserHandler.getInstance().addUserDetails(userCreationID, userDetailsTable, attributeList, customAttribsList);
			AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
			// Filled by the attribute loop and used after it: the name and password go to addUser,
			// the folder paths drive folder creation, homeMDB and dialIn steer the Exchange steps
			// and the log, and error holds the result of addUser.
			String userName		= "";
			String samAccountName	= "";
			String password		= "";
			String remoteHomeDir	= "";
			String tsRemoteHomeDir  = "";
			String profilePath	= "";
			String tsProfilePath	= "";
			String homeMDB	=	null;
			String dialIn	=	null;
			String mailAlias	=	"";
			String targetAddress=null;
			NativeError error	= null;
			// Set to true only when the chosen Exchange server or admin group reports a type of
			// 2007 or higher. It switches creation to nonExchPropList and adds a separate mailbox
			// step afterwards.
			boolean usePowershell=false;

			Boolean IS_HOME_DIR_SHARED = false;
			Boolean TS_IS_HOME_DIR_SHARED = false;

			// Outputs of the attribute loop. propList holds the attributes set on creation, and
			// nonExchPropList holds the subset used when usePowershell is true. essentialPropList
			// goes to addUser as its own argument, modifyList holds flag masks, tsList
			// terminal-server settings, winNTAttributeList the user flags, and groupList the DNs
			// of the groups to join.
			ArrayList<Hashtable> propList 	= new ArrayList<Hashtable>();
			ArrayList<Hashtable> nonExchPropList=new ArrayList<Hashtable>();
			ArrayList<Hashtable> essentialPropList 	= new ArrayList<Hashtable>();
			ArrayList<Hashtable> modifyList 	= new ArrayList<Hashtable>();
			ArrayList<Hashtable> tsList 		= new ArrayList<Hashtable>();	
			ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();	
			ArrayList<String> groupList			= new ArrayList<String>();
			// Attribute names listed for the Exchange 2007 mailbox or mail-enabled case.
			// Attributes named here are kept out of nonExchPropList.
			ArrayList<String> exProps = new ArrayList<String>();

			// Runs before the name values are read from the bean below, so any name it writes into
			// the bean is the one used for the DN, the SAM name and the formats.
			boolean iterateNames =	AddUserHandler.getInstance().isIterationEnabled(userCreationID);
			if(iterateNames){
				AddUserClientUtil.setIteratedUserName(domainName,loginId,userBean,request);
			}

			String upn  	= (String)userBean.get("LOGON_NAME");
			// ME_MAIL_ALIAS takes precedence over MAIL_ALIAS when both are chosen, and with
			// neither the alias stays empty. It must be known before the loop because the loop
			// appends it to legacyExchangeDN.
			if(toBeAddedAttributes.contains("ME_MAIL_ALIAS")){
				mailAlias	= (String)userBean.get("ME_MAIL_ALIAS");
			}else if(toBeAddedAttributes.contains("MAIL_ALIAS")){
				mailAlias	= (String)userBean.get("MAIL_ALIAS");
			}
			// The SIP URI is read once here. It is added to proxyAddresses either inside the
			// EMAIL_PROXY_ADDRESSES branch or, when that attribute was not chosen, in the special
			// case after the loop.
			String sipAddress	= (String)userBean.get("LCS_SIP_URI");
			String mailEnabled	= (String)userBean.get("mailEnabled");
			// For a mailbox user the server type decides the path; for a mail-enabled user the
			// admin group type decides it, and TARGET_ADDRESS is kept for the mail-enabled step.
			// Any other mailEnabled value leaves usePowershell false and exProps empty.
			if("mailBox".equalsIgnoreCase(mailEnabled)){
				String exServer		= (String)userBean.get("MAIL_SERVER");
				if(exServer!=null){
				Integer exchType	= ExchangeUtil.getExchangeServerType(exServer);
				if(exchType>=2007){
					usePowershell=true;
					for(String attribute:UserMgmtUtil.exchange2007MailBox){
						exProps.add(attribute);
					}
				}
			}
			}else if("mail".equalsIgnoreCase(mailEnabled)){
				String adminGrp = (String)userBean.get("MS_EXCH_ADMIN_GROUP");
				if(userBean.get("TARGET_ADDRESS")!=null){
				targetAddress=(String)userBean.get("TARGET_ADDRESS");
				}
				if(adminGrp!=null){
					Integer exchType	= ExchangeUtil.getAdminGroupType(adminGrp);
					if(exchType>=2007){
						usePowershell=true;
						for(String attribute:UserMgmtUtil.exchange2007MailEnabled){
							exProps.add(attribute);
						}
					}
				}
			}

			// Groups custom values by attribute name, so repeated names become one multi-valued
			// attribute: names [dept, dept] with values [A, B] give dept -> [A, B]. Form values
			// are taken even when empty, while the template loop below skips empty values but
			// still registers the name.
			String[] customLdapNames = (String[])userBean.get("CUSTOM_ATTRIB_NAME");
			String[] customLdapValues = (String[])userBean.get("CUSTOM_ATTRIB_VALUE");
			Hashtable customTable = new Hashtable();
			for(int i=0;customLdapNames != null && customLdapValues != null && i<customLdapNames.length;i++){
					ArrayList customList = (ArrayList) customTable.get(customLdapNames[i]);
					if(customList == null){
						customList = new ArrayList();
					}
					customList.add(customLdapValues[i]);
					customTable.put(customLdapNames[i],customList);
			}
			
			for(int i=0;confCustomLdapNameArray != null && confCustomLdapValueArray != null && i<confCustomLdapNameArray.length;i++){
				ArrayList customList = (ArrayList) customTable.get(confCustomLdapNameArray[i]);
				if(customList == null){
					customList = new ArrayList();
				}
				if(!confCustomLdapValueArray[i].equals("")){
							customList.add(confCustomLdapValueArray[i]);
				}
				customTable.put(confCustomLdapNameArray[i],customList);
		}
			// Turns each non-empty group of values into an attribute table, and drops a name whose
			// list is empty. One value is stored as a plain string with count 1; several values
			// are stored as the list with their count, so dept -> [A, B] gives count 2. The
			// resulting customList feeds later format calls and is applied after creation.
			ArrayList customList = new ArrayList();
			Enumeration enumeration=customTable.keys();
			while(enumeration.hasMoreElements()){
				String attributeName=(String)enumeration.nextElement();
				ArrayList values=(ArrayList)customTable.get(attributeName);
				if(values!= null && values.size() >0){
					ArrayList values2 = new ArrayList();
						for(Object item:values){
							String format=(String)item;
							// Each value is expanded against an empty list, because customList is
							// still being built at this point.
							format=FormatClientUtil.getFormatValue(domainName,format,userBean,new ArrayList());
							values2.add(format);
						}
						
						int count=values2.size();
						Hashtable hash = new Hashtable();
						hash.put("ATTRIB_LDAP_NAME", attributeName);
						hash.put("DATA_HANDLER_TYPE",3L);
						hash.put("ATTRIB_VALUE_COUNT",new Long(count));
						if(count==1){
						hash.put("ATTRIB_VALUE",values2.get(0));
						}else{
							hash.put("ATTRIB_VALUE",values2);
						}
						customList.add(hash);
					}
			}
			// Permission and folder settings for this creation. Both share flags are unboxed just
			// below, so the table must contain them.
			Hashtable permissionsTable	= UserPermissionsHandler.getInstance().getPermissions(userCreationID, domainName,rb);
			IS_HOME_DIR_SHARED 	= (Boolean)permissionsTable.get("IS_HOME_DIR_SHARED");
			TS_IS_HOME_DIR_SHARED 	= (Boolean)permissionsTable.get("TS_IS_HOME_DIR_SHARED");

			Properties homeDirShareProps = null;
			Properties tsHomeDirShareProps = null;
			// Share details are fetched before the loop because the home-directory branches
			// replace the folder path with the share's shareRemotePath when sharing is on.
			if(IS_HOME_DIR_SHARED){
				homeDirShareProps	= AddUserClientUtil.getShareDetails(domainName,userBean,permissionsTable,"homeFolder",customList);
			}
			if(TS_IS_HOME_DIR_SHARED){
				tsHomeDirShareProps	= AddUserClientUtil.getShareDetails(domainName,userBean,permissionsTable,"tsHomeFolder",customList);
			}

			// Routes each chosen attribute to exactly one branch by name. Every name starting with
			// TS_ is taken by the prefix test, whatever follows, and any name not matched falls
			// through to the final generic branch.
			for(String attribute : toBeAddedAttributes){

				if(attribute.equalsIgnoreCase("FULL_NAME")){
					// FULL_NAME becomes the CN of the new user, so the characters listed in
					// USERNAME_ESCAPE_CHARECTERS are escaped before it goes into the DN.
					userName		= (String)userBean.get(attribute);
					//Escaping User Name
					userName		= CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
				}else if(attribute.equalsIgnoreCase("SAM_ACCOUNT_NAME")){
					samAccountName	= (String)userBean.get(attribute);
					// The name is cut to its first 20 characters before special characters are
					// replaced, so a 24-character name keeps characters 0 to 19. The cleaned value
					// is written back so that later reads of the bean see it.
					if(samAccountName.length() > 20){
						samAccountName = samAccountName.substring(0,20);
					}
					samAccountName = CommonUtil.replaceSAMAccountSplChars(samAccountName);
					userBean.set("SAM_ACCOUNT_NAME", samAccountName, false);
				}else if(attribute.equalsIgnoreCase("ACCOUNT_STATUS")){
							Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
							Integer userAccountControl 	= (Integer)userBean.get(attribute);
							// When bit 0x2 of the chosen value is set, the AND mask clears only
							// bit 0x20; otherwise it clears 0x20 and 0x2 together. For 514 (0x202)
							// the mask is ~0x20 = -33, and for 512 it is ~0x22 = -35. The entry
							// goes to modifyList, not propList.
							if((userAccountControl&0x2)==0x2){
								attributesdetails.put("ATTRIB_AND_VALUE",new Integer(~0x20).toString());
							}else{
								attributesdetails.put("ATTRIB_AND_VALUE",new Integer(~0x22).toString());
							}
							attributesdetails.put("ATTRIB_VALUE",userAccountControl.toString());
							modifyList.add(attributesdetails);
				}else if(attribute.equalsIgnoreCase("MEMBER_OF")){
					// Each chosen group is looked up in the session group list by its trimmed DN.
					// A group that is not found there, or whose RID is 513, is left out of
					// groupList.
					ArrayList<Properties> memberList = (ArrayList)userBean.get("MEMBER_OF");
					if(memberList != null && !memberList.isEmpty()){
						for(Properties properties:memberList){
							String dn	= properties.getProperty("Distinguished_Name");
							// Domain Users (RID 513) is left out
							Properties props = UserMgmtUtil.getPropertiesfromDN(dn.trim(),userCreationGroupList);
							String rid = null;
							if(props != null) rid = (String)props.get("objectRID");
							if(rid != null && !rid.equalsIgnoreCase("513")) groupList.add(dn);
						}
					}
				}else if(attribute.startsWith("TS_")){

					// Path-like terminal-server values go through format expansion, while other
					// TS_ values are used raw. In both cases an empty result is not added to
					// tsList.
					if(attribute.equals("TS_HOME_DIRECTORY") || attribute.equals("TS_PROFILE_PATH") || attribute.equals("TS_WORKING_DIRECTORY")){

						Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
						String attribValue 			= FormatClientUtil.getFormatValue(domainName,userBean.get(attribute).toString(),userBean,customList, true);
						if(attribute.equalsIgnoreCase("TS_HOME_DIRECTORY")){
							tsRemoteHomeDir = attribValue;

							// With sharing on, the folder to create is the share's remote path,
							// while the attribute keeps the formatted value.
							if(TS_IS_HOME_DIR_SHARED){
								tsRemoteHomeDir = tsHomeDirShareProps.getProperty("shareRemotePath");
							}
						}else if(attribute.equalsIgnoreCase("TS_PROFILE_PATH")){
							tsProfilePath = attribValue;
						}
						attributesdetails.put("ATTRIB_VALUE",attribValue);
						if(!attribValue.equals("")) tsList.add(attributesdetails);
					}else{
						Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
						String attribValue 			= userBean.get(attribute).toString();
						if(!attribValue.equals("")){
							attributesdetails.put("ATTRIB_VALUE",attribValue);
							tsList.add(attributesdetails);
						}
					}
				}else if(attribute.equalsIgnoreCase("PASSWORD_LAST_SET") || attribute.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					attributesdetails.put("ATTRIB_VALUE",userBean.get(attribute));
					propList.add(attributesdetails);
					// Under usePowershell, attributes not listed in exProps are also copied to
					// nonExchPropList, because that list replaces propList in the addUser call.
					if(usePowershell && !exProps.contains(attribute)){
						nonExchPropList.add(attributesdetails);
					}
				}else if(attribute.equalsIgnoreCase("USER_FLAGS")){
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					attributesdetails.put("ATTRIB_VALUE",userBean.get(attribute).toString());
					// -1 has every bit set, so used as the AND value it keeps all existing bits.
					attributesdetails.put("ATTRIB_AND_VALUE",new Integer(-1).toString());
					winNTAttributeList.add(attributesdetails);
				}else if(attribute.equalsIgnoreCase("PASSWORD")){
					// handled together with PASSWORD_TYPE
				}else if(attribute.equalsIgnoreCase("PASSWORD_TYPE")){
					// There are three password modes. sameasusername copies the SAM_ACCOUNT_NAME
					// held in the bean, which is cut and cleaned only if that attribute came
					// earlier in the loop. generatepassword builds a password from the stored
					// password policy, and any other mode uses the typed PASSWORD. The chosen
					// value is written back to the bean.
					String pType=(String)userBean.get(attribute);
					if(pType.equalsIgnoreCase("sameasusername")){
						password=(String)userBean.get("SAM_ACCOUNT_NAME");
					}else if(pType.equalsIgnoreCase("generatepassword")){
						PasswordPolicy pwdPolicy=new PasswordPolicy();
						pwdPolicy.setPolicyDetails();
						password=PasswordGenerator.generatePassword(pwdPolicy, rb);
					}else{
						password=(String)userBean.get("PASSWORD");
					}
					userBean.set("PASSWORD", password, false);
				}else if(attribute.equalsIgnoreCase("REQUIRE_AUTH") || attribute.equalsIgnoreCase("ME_REQUIRE_AUTH") || attribute.equalsIgnoreCase("USE_DEFAULT_STORAGE") || attribute.equalsIgnoreCase("LCS_ENABLED") || attribute.equalsIgnoreCase("LCS_INTERNET_ACCESS") || attribute.equalsIgnoreCase("LCS_FEDERATION_ENABLED")){
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					String attribValue 			= userBean.get(attribute).toString().toUpperCase();
					attributesdetails.put("ATTRIB_VALUE",attribValue);
					propList.add(attributesdetails);
				}else if(attribute.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS")){
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					String attribValue 			= userBean.get(attribute).toString().toUpperCase();
					attributesdetails.put("ATTRIB_VALUE",attribValue);
					propList.add(attributesdetails);
					// Hiding the user from address lists also adds a showInAddressBook entry with
					// an empty value and control code 1 next to the flag.
					if(attribValue.equalsIgnoreCase("TRUE")){
						Hashtable showInAddressBook = new Hashtable();
						showInAddressBook.put("ATTRIB_LDAP_NAME", "showInAddressBook");
						showInAddressBook.put("ATTRIB_VALUE", "");
						showInAddressBook.put("ATTRIB_VALUE_COUNT",new Long(1));
						showInAddressBook.put("DW_CONTROL_CODE",new Long(1));
						showInAddressBook.put("DATA_HANDLER_TYPE",new Long(1));
						propList.add(showInAddressBook);
					}	
				}else if(attribute.equalsIgnoreCase("SEND_ON_BEHALF")){
					// One delegate is stored as a single trimmed DN with count 1, and several as a
					// list with their count. An empty selection still adds the entry to propList
					// without a value.
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					ArrayList<Properties> list = (ArrayList)userBean.get(attribute);
					ArrayList<String> toBeSetList = new ArrayList<String>();
					if(!list.isEmpty() && list.size()==1){
						attributesdetails.put("ATTRIB_VALUE_COUNT",1);
						Properties properties	= list.get(0);
						String dn = properties.getProperty("Distinguished_Name").trim();
						attributesdetails.put("ATTRIB_VALUE",dn);
					}else if(!list.isEmpty() && list.size()>1){
						for(Properties properties:list){
							String dn = properties.getProperty("Distinguished_Name").trim();
							toBeSetList.add(dn);
						}
						attributesdetails.put("ATTRIB_VALUE_COUNT",toBeSetList.size());
						attributesdetails.put("ATTRIB_VALUE",toBeSetList);
					}
					propList.add(attributesdetails);
				}else if(attribute.equalsIgnoreCase("REJECT_MESSAGES_FROM")){
					// Splits the chosen senders by object class. Groups go to a copy of the
					// details renamed dLMemRejectPerms, and everything else stays under the
					// attribute's own LDAP name. The copy is taken before any value is set, so the
					// two entries hold separate values.
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					Hashtable dLMemRejectAttributesdetails=(Hashtable)attributesdetails.clone();
					ArrayList<Properties> list = (ArrayList)userBean.get(attribute);
					ArrayList<String> dLMemRejectList = new ArrayList<String>();
					ArrayList<String> unauthOrigList = new ArrayList<String>();
					if(!list.isEmpty()){
						for(Properties properties:list){
							String dn = properties.getProperty("Distinguished_Name").trim();
							String objectClass = UserMgmtUtil.getMailRecipientObjectClass( dn);
							if(objectClass.equalsIgnoreCase("group")){
								dLMemRejectList.add(dn);
							}else{
								unauthOrigList.add(dn);
							}
						}
					}
					if(!unauthOrigList.isEmpty()){
						if(unauthOrigList.size()==1){
							attributesdetails.put("ATTRIB_VALUE_COUNT",1);
							attributesdetails.put("ATTRIB_VALUE",unauthOrigList.get(0));
						}else if(list.size()>1){
							attributesdetails.put("ATTRIB_VALUE_COUNT",unauthOrigList.size());
							attributesdetails.put("ATTRIB_VALUE",unauthOrigList);
						}
						propList.add(attributesdetails);
					}
					if(!dLMemRejectList.isEmpty()){
						dLMemRejectAttributesdetails.put("ATTRIB_LDAP_NAME","dLMemRejectPerms");
						if(dLMemRejectList.size()==1){
							dLMemRejectAttributesdetails.put("ATTRIB_VALUE_COUNT",1);
							dLMemRejectAttributesdetails.put("ATTRIB_VALUE",dLMemRejectList.get(0));
						}else if(dLMemRejectList.size()>1){
							dLMemRejectAttributesdetails.put("ATTRIB_VALUE_COUNT",dLMemRejectList.size());
							dLMemRejectAttributesdetails.put("ATTRIB_VALUE",dLMemRejectList);
						}
						propList.add(dLMemRejectAttributesdetails);
						if(usePowershell&&(!exProps.contains(attribute))){
							nonExchPropList.add(dLMemRejectAttributesdetails);
						}
					}
			}else if(attribute.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")){
				// Same split as the reject branch, with groups written to dLMemSubmitPerms and the
				// other senders kept under the attribute's own name.
				Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
				Hashtable dLMemSubmitAttributesdetails=(Hashtable)attributesdetails.clone();
				ArrayList<Properties> list = (ArrayList)userBean.get(attribute);
				ArrayList<String> dLMemSubmitList = new ArrayList<String>();
				ArrayList<String> authOrigList = new ArrayList<String>();
				if(!list.isEmpty()){
					for(Properties properties:list){
						String dn = properties.getProperty("Distinguished_Name").trim();
						String objectClass = UserMgmtUtil.getMailRecipientObjectClass( dn);
						if(objectClass.equalsIgnoreCase("group")){
							dLMemSubmitList.add(dn);
						}else{
							authOrigList.add(dn);
						}
					}
				}
				if(!authOrigList.isEmpty()){
					if(authOrigList.size()==1){
						attributesdetails.put("ATTRIB_VALUE_COUNT",1);
						attributesdetails.put("ATTRIB_VALUE",authOrigList.get(0));
					}else if(list.size()>1){
						attributesdetails.put("ATTRIB_VALUE_COUNT",authOrigList.size());
						attributesdetails.put("ATTRIB_VALUE",authOrigList);
					}
					propList.add(attributesdetails);
				}
				if(!dLMemSubmitList.isEmpty()){
					dLMemSubmitAttributesdetails.put("ATTRIB_LDAP_NAME","dLMemSubmitPerms");
					if(dLMemSubmitList.size()==1){
						dLMemSubmitAttributesdetails.put("ATTRIB_VALUE_COUNT",1);
						dLMemSubmitAttributesdetails.put("ATTRIB_VALUE",dLMemSubmitList.get(0));
					}else if(dLMemSubmitList.size()>1){
						dLMemSubmitAttributesdetails.put("ATTRIB_VALUE_COUNT",dLMemSubmitList.size());
						dLMemSubmitAttributesdetails.put("ATTRIB_VALUE",dLMemSubmitList);
					}
					propList.add(dLMemSubmitAttributesdetails);
					if(usePowershell&&(!exProps.contains(attribute))){
						nonExchPropList.add(dLMemSubmitAttributesdetails);
					}
				}
			}else if(attribute.equalsIgnoreCase("PROTOCOL_SETTINGS")){
					// The bean's list of protocol settings is passed as it is, with its size as
					// the value count.
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					ArrayList list = (ArrayList)userBean.get(attribute);
					attributesdetails.put("ATTRIB_VALUE_COUNT",list.size());
					attributesdetails.put("ATTRIB_VALUE",list);
					propList.add(attributesdetails);	
				}else if(attribute.equalsIgnoreCase("PRIMARY_GROUP_ID")){
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					String value = (String)userBean.get(attribute);		
					// A non-empty primary group other than 513 is resolved from its RID through
					// the session group list and added to groupList, so the user joins it in the
					// same addUser call. The value 513 is never added there, and an empty or
					// missing value adds nothing at all.
					String defaultNamingContext					= DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
					if(value != null && !value.equals(""))
					{
						if(!value.equals("513"))
						{
							ArrayList list = (ArrayList) session.getAttribute("userCreationGroupList");
							Properties properties	= UserMgmtUtil.getPropertiesfromRID(value, list,defaultNamingContext);
							if(properties != null){
								String groupDN = properties.getProperty("Distinguished_Name");
								groupList.add(groupDN);
							}
						}
						attributesdetails.put("ATTRIB_VALUE",value);
						propList.add(attributesdetails);
						if(usePowershell&&(!exProps.contains(attribute))){
							nonExchPropList.add(attributesdetails);
						}
					}
				}else if(attribute.equals("MAIL_BOX_STORE")){
                    String mailBoxStore = (String)userBean.get(attribute);
					// homeMDB is set only for mailbox users who chose a store; it later gates the
					// mailbox steps. mailEnabled must be non-null here. The store value still goes
					// to propList whenever it is non-empty.
					if(mailEnabled.equalsIgnoreCase("mailBox")&&mailBoxStore!=null && !mailBoxStore.equals("")){
						homeMDB = mailBoxStore;
					}
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
                   String attribValue = userBean.get(attribute).toString();
					if(!attribValue.equals("")){
						attributesdetails.put("ATTRIB_VALUE",attribValue);
						propList.add(attributesdetails);	
					}
				}else if(attribute.equals("HOME_DIRECTORY") || attribute.equals("PROFILE_PATH")){

					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
                     // Formatted with customList available for its tokens. When sharing is on,
                     // remoteHomeDir becomes the share path, while the attribute keeps the
                     // formatted value.
                     String attribValue = FormatClientUtil.getFormatValue(domainName,userBean.get(attribute).toString(),userBean,customList, true);
					if(attribute.equalsIgnoreCase("HOME_DIRECTORY")){

							remoteHomeDir = attribValue;
							if(IS_HOME_DIR_SHARED){
								remoteHomeDir = homeDirShareProps.getProperty("shareRemotePath");
							}

					}else if(attribute.equalsIgnoreCase("PROFILE_PATH")){
						profilePath = attribValue;
					}
					attributesdetails.put("ATTRIB_VALUE",attribValue);
					propList.add(attributesdetails);					
				}else if(attribute.equals("MS_EXCH_ADMIN_GROUP")){
					//Construct legacyExchangeDN
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					// The details row is reused with its LDAP name changed to legacyExchangeDN.
					// For example, admin group /o=Org/ou=First with alias jdoe gives
					// /o=Org/ou=First/cn=Recipients/cn=jdoe, and with no alias the value ends in
					// cn=.
					String attribValue 			= userBean.get(attribute).toString();
					attribValue += "/cn=Recipients/cn="+mailAlias;
					attributesdetails.put("ATTRIB_LDAP_NAME","legacyExchangeDN");
					attributesdetails.put("ATTRIB_VALUE",attribValue);
					propList.add(attributesdetails);
					if(usePowershell&&(!exProps.contains(attribute))){
						nonExchPropList.add(attributesdetails);
					}
					
					//Construct INTERNET_ENCODING
					attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME","INTERNET_ENCODING");
					attribValue 			= "1310720";
					attributesdetails.put("ATTRIB_VALUE",attribValue);
					propList.add(attributesdetails);
					if(usePowershell&&(!exProps.contains(attribute))){
						nonExchPropList.add(attributesdetails);
					}
					
					//construct MAPI_RECIPIENT
					attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME","MAPI_RECIPIENT");
					attribValue 			= "FALSE";
					attributesdetails.put("ATTRIB_VALUE",attribValue.toUpperCase());
					propList.add(attributesdetails);
					if(usePowershell&&(!exProps.contains(attribute))){
						nonExchPropList.add(attributesdetails);
					}
				}else if(attribute.equals("MAIL_SERVER")){
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					// An empty server adds nothing. Otherwise the admin group of the server is
					// looked up; an empty result skips legacyExchangeDN, and any other result
					// builds it the same way as the admin-group branch, as a new table in
					// propList.
					String attribValue 			= userBean.get(attribute).toString();
					if(!attribValue.equals("")){
					attributesdetails.put("ATTRIB_VALUE",attribValue);
					propList.add(attributesdetails);	
						if(usePowershell&&(!exProps.contains(attribute))){
							nonExchPropList.add(attributesdetails);
						}
					
					//Construct LegacyExcahgeDN
					String legacyDN 	= ExchangeUtil.getExchangeAdminGroup(domainName, attribValue);
					if(!legacyDN.equalsIgnoreCase("")){
						//adding the alias to the legacyExcahgeDN 
						legacyDN	+= "/cn=Recipients/cn=";
						legacyDN	+= mailAlias;
						Hashtable legacyTable = new Hashtable();
						legacyTable.put("ATTRIB_LDAP_NAME", "legacyExchangeDN");
						legacyTable.put("ATTRIB_VALUE", legacyDN);
						legacyTable.put("DATA_HANDLER_TYPE", 3L);
						legacyTable.put("ATTRIB_VALUE_COUNT", Long.valueOf(1));
						propList.add(legacyTable);
						if(usePowershell&&(!exProps.contains(attribute))){
							nonExchPropList.add(attributesdetails);
						}
					}
					}
				
				}else if(attribute.equalsIgnoreCase("MANAGER") || attribute.equalsIgnoreCase("FORWARD_TO")){
					// The manager and forward target are used verbatim, without format expansion,
					// and are skipped when empty.
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					String attribValue 			= userBean.get(attribute).toString();
					if(!attribValue.equals("")){
						attributesdetails.put("ATTRIB_VALUE",attribValue);
						propList.add(attributesdetails);
						if(usePowershell&&(!exProps.contains(attribute))){
							nonExchPropList.add(attributesdetails);
						}
					}

				}else if(attribute.equalsIgnoreCase("EMAIL_ADDRESS") || attribute.equalsIgnoreCase("SIMPLE_DISPLAY_NAME")){
					// Format-expanded and added only to propList, so under usePowershell these two
					// never reach nonExchPropList.
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					String attribValue 			= userBean.get(attribute).toString();
					attribValue = FormatClientUtil.getFormatValue(domainName,attribValue,userBean,customList);
					if(!attribValue.equals("")){
						attributesdetails.put("ATTRIB_VALUE",attribValue);
						propList.add(attributesdetails);
					}

			}else if(attribute.equalsIgnoreCase("ALLOW_DIALIN")){
				// Maps the form value: 1 gives TRUE and dialIn allow, 0 gives FALSE and deny, and
				// empty or -1 skips the attribute. Any other value is sent in upper case with
				// dialIn left null. Under usePowershell it always goes to nonExchPropList, without
				// the exProps test.
				Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
				Object dialInObject			= userBean.get(attribute);
				String value		= dialInObject.toString();
				if(value != null && !value.equals("") && !value.equals("-1")){
					if(value.equalsIgnoreCase("1")){
						value = "true";
						dialIn = "allow";
					}else if(value.equalsIgnoreCase("0")){
						value = "false";
						dialIn = "deny";
					}
					attributesdetails.put("ATTRIB_VALUE",value.toUpperCase());
					propList.add(attributesdetails);
					if(usePowershell){
						nonExchPropList.add(attributesdetails);
					}
				}
				}else if(attribute.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){

					// Applies only to mailbox or mail-enabled users. Every address is
					// format-expanded, then the target address (mail-enabled users only) and the
					// expanded SIP URI are appended. Two addresses plus a SIP URI give a list with
					// count 3, and a lone address gives a plain string with count 1.
					ArrayList EMAIL_PROXY_ADDRESSES = (ArrayList) userBean.get("EMAIL_PROXY_ADDRESSES");
					if(mailEnabled.equalsIgnoreCase("mailBox") || mailEnabled.equalsIgnoreCase("mail")){
					ArrayList list = new ArrayList();
					for(Object item:EMAIL_PROXY_ADDRESSES){
						String value=(String)item;
						value=FormatClientUtil.getFormatValue(domainName,value,userBean,customList);
						list.add(value);
					}
					if("mail".equalsIgnoreCase(mailEnabled)){
						list.add((String)userBean.get("TARGET_ADDRESS"));
					}
					if(sipAddress!=null && !sipAddress.equals("")){
						String sip=FormatClientUtil.getFormatValue(domainName,sipAddress,userBean,customList);
						list.add(sip);
					}
					Hashtable proxyTable = userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					if(list.size() == 1){
						proxyTable.put("ATTRIB_VALUE_COUNT",1L);
						proxyTable.put("ATTRIB_VALUE",list.get(0).toString());
					}else{
						proxyTable.put("ATTRIB_VALUE_COUNT",new Long(list.size()));
						proxyTable.put("ATTRIB_VALUE",list);
					} 
					// Always kept in nonExchPropList. It also goes into propList unless
					// usePowershell is true and MS_EXCH_EXCLUDE_POLICIES equals the empty string.
					if(!usePowershell||!"".equals(userBean.get("MS_EXCH_EXCLUDE_POLICIES"))){
						propList.add(proxyTable);
					}
					nonExchPropList.add(proxyTable);
					}
				}else{

					// Generic branch: the value is format-expanded and dropped when empty. Names
					// listed in UserMgmtUtil.essentialAttrib go to essentialPropList and stay out
					// of propList and nonExchPropList; the contains test compares table contents.
					Hashtable attributesdetails	= userHandler.getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
					String attribValue = userBean.get(attribute).toString();
					attribValue = FormatClientUtil.getFormatValue(domainName,attribValue,userBean,customList);
					if(!attribValue.equals("")){
						attributesdetails.put("ATTRIB_VALUE",attribValue);
						

						for(String attr : UserMgmtUtil.essentialAttrib){
							if(attribute.equals(attr)){
								essentialPropList.add(attributesdetails);
								break;
							}
						}
						if(!essentialPropList.contains(attributesdetails)){
							propList.add(attributesdetails);
							if(usePowershell&&(!exProps.contains(attribute))){
								nonExchPropList.add(attributesdetails);
							}
						}
					}
				}

			}

			// Built from the escaped user name and the container, so jdoe in
			// OU=Sales,DC=example,DC=com gives CN=jdoe,OU=Sales,DC=example,DC=com. It names the
			// user in the group, ACL, folder and Exchange calls after creation.
			String distinguishedName= "CN="+userName+","+container;
			
			// Without EMAIL_PROXY_ADDRESSES, LCS_SIP_URI is added to proxyAddresses here
			if(!toBeAddedAttributes.contains("EMAIL_PROXY_ADDRESSES")){
				//Proxy Address in special case
				if(sipAddress!=null && !sipAddress.equals("")){
					// Builds a proxyAddresses table holding only the formatted SIP URI. The same
					// propList and nonExchPropList rule as in the proxy branch decides where it
					// goes.
					String sip=FormatClientUtil.getFormatValue(domainName,sipAddress,userBean,customList);
					Hashtable proxyTable = new Hashtable();
					proxyTable.put("ATTRIB_LDAP_NAME", "proxyAddresses");
					proxyTable.put("DATA_HANDLER_TYPE",3L);
					proxyTable.put("ATTRIB_VALUE_COUNT", 1L);
					proxyTable.put("ATTRIB_VALUE", sip);
					proxyTable.put("DW_CONTROL_CODE",new Long(3));
					if(!usePowershell||!"".equals(userBean.get("MS_EXCH_EXCLUDE_POLICIES"))){
						propList.add(proxyTable);
					}
					nonExchPropList.add(proxyTable);
				}
			}
		
			//Construct logProps

			Hashtable logProps = new Hashtable();
			// The keys are localized labels, because the map serves the log line and the
			// technician audit entry at the end. It holds references to the lists, so later
			// changes to propList also show in the audit.
			logProps.put(rb.getString("admp.common.attrib_disp_name.dn_domain_name"),domainName);
			logProps.put(rb.getString("admp.common.attrib_disp_name.container_name"),container);
			logProps.put(rb.getString("admp.common.attrib_disp_name.user_name"),userName);
			logProps.put(rb.getString("admp.common.attrib_disp_name.sam_name"),samAccountName);

			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.properties"),propList);
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exchange_properties"),nonExchPropList);
			
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.update_properties"),modifyList);
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_properties"),tsList);
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.winnt_properties"),winNTAttributeList);
			logProps.put(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.groups"),groupList);

			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_home_dir"),remoteHomeDir);
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_remote_home_dir"),tsRemoteHomeDir);
			logProps.put(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.profile_path"),profilePath);
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_profile_path"),tsProfilePath);
			logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.custom_properties"),customList);
			// The Home MDB key is a fixed string, unlike the localized keys above.
			if (homeMDB!=null){
				logProps.put("Home MDB",homeMDB);

			}
			if(dialIn!=null && !dialIn.equals("")){
				logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_in"),dialIn);
			}
			//Auditing - StoreAttributeDetails
			Long object_id = HDTAuditUtil.fillAuditObjDetails((Long)audit_info.get("audit_id"),userIndex,samAccountName,domainName,auditDataObj);
			audit_info.put("object_id",object_id);

			// Everything from here through the script runs inside one try block. An exception
			// anywhere is printed and the method goes on to auditing, with statusProps still null
			// if addUser had not returned.
			try{
				// LCS_ENABLED is unboxed here, so the bean must hold it. When it is true, every
				// entry whose LDAP name starts with msRTCSIP is removed from propList. Stepping i
				// back after a removal stops the next element, which has moved into the same
				// index, from being skipped.
				Boolean lcsEnabled = (Boolean)userBean.get("LCS_ENABLED");
				if(lcsEnabled){
					for(int i = 0; i < propList.size(); i++){
						Hashtable hash = propList.get(i);
						String ldapName = (String)hash.get("ATTRIB_LDAP_NAME");
						if(ldapName.startsWith("msRTCSIP")){
							propList.remove(i);
							i--;
						}
					}
				}
				out.log(Level.INFO, "Create User Properties:"+logProps+" usePowershell :: "+usePowershell);
				// With usePowershell, creation uses nonExchPropList and passes no homeMDB, because
				// createMailBox2007 makes the mailbox afterwards. Otherwise propList and homeMDB
				// go straight to addUser.
				if(usePowershell){
					error	= ADHandler.addUser(domainName,loginId,container,userName,samAccountName,password,nonExchPropList,modifyList,tsList,winNTAttributeList,groupList, essentialPropList,null,dialIn,upn);

				}else{
					error	= ADHandler.addUser(domainName,loginId,container,userName,samAccountName,password,propList,modifyList,tsList,winNTAttributeList,groupList, essentialPropList,homeMDB,dialIn,upn);
				}
				// Turns the native error into the status map, with the container DN escaped. The
				// CREATION_STATUS read below decides whether the follow-up steps run.
				statusProps					= AddUserErrorHandler.getSingleUserErrorMessage(rb,domainName,userName,samAccountName,CommonUtil.escapeDN(container),groupList,error,rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.success_created_user"));
				String CREATION_STATUS		= statusProps.getProperty("CREATION_STATUS");
				
				// The follow-up steps run only when creation was not SEVERE. Each step records its
				// own error in statusProps instead of stopping the rest.
				if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
					// Mailbox-rights ACEs. Each DN is looked up for a SID, and an entry with no
					// match is left untouched. A matched entry's DN is replaced by the escaped DN
					// (the new user's DN for the %userName% placeholder) or, under usePowershell,
					// by the SID. The entries are changed in place, so these same objects reach
					// setMailBoxPermission or createMailBox2007.
					ArrayList mbrRights = (ArrayList)permissionsTable.get("MBR_ACL");
					if(mbrRights != null && !mbrRights.isEmpty()){
						for(Object item:mbrRights){
							Properties properties = (Properties)item;
							String objectDN = properties.getProperty("DN");
							ArrayList list = UserPermissionsUtil.searchSIDs("DN_STRING", objectDN, domainName);
							if(list.size() == 0){
								continue;
							}
							Properties sidProp = (Properties)list.get(0);
							String objectSID = sidProp.getProperty("SID_STRING");
							if(objectDN.equalsIgnoreCase("%userName%")){
								if(!usePowershell){
									properties.put("DN",CommonUtil.escapeDN(distinguishedName));
								}else{
									// For Exchange 2007.
									properties.put("DN", objectSID);
								}									
							}else{
								if(!usePowershell){
									properties.put("DN",CommonUtil.escapeDN(objectDN));
								}else{
									// For Exchange 2007.
									properties.put("DN", objectSID);
								}
							}
						}
						//Mail Box Permissions
						if(!(homeMDB == null) && !usePowershell){
							// Mailbox rights are set directly only on the non-PowerShell path when
							// a store was chosen. The PowerShell path passes mbrRights to
							// createMailBox2007 instead.
							NativeError nativeError	= ADHandler.setMailBoxPermission(domainName,loginId,mbrRights,distinguishedName);
							AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError,"mailBoxRights");
						}
					}

               //custom attributes
   		      String searchString = "(&(objectClass=user)(objectCategory=user)(sAMAccountName="+escapeLdapFilterValue(samAccountName)+"))";
			   // The filter finds the new account by SAM name, escaped so that characters such as
			   // * or ( are taken literally. Custom attributes are written by searching for that
			   // account in the container and modifying it, and any failure is added to
			   // statusProps.
			   if(!customList.isEmpty()){
				NativeError customError = ADHandler.searchAndModifyUser(domainName,loginId,container,searchString,null,null,customList,new ArrayList(),new ArrayList(), new ArrayList(),new ArrayList(),false);
				AddUserErrorHandler.setSingleUserCustomAttributesError(rb,statusProps,customError,searchString);
			   }
			   
					if(usePowershell){
						// Exchange step: a mailbox is created for mailbox users with a store, or a
						// mail-enabled recipient for mail users with a target address. A non-empty
						// message from either call is shown through the rusMessage request
						// attribute.
						if("mailBox".equalsIgnoreCase(mailEnabled)&& homeMDB != null){
							Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, (String)userBean.get("MAIL_SERVER"));
							String message=ADHandler.createMailBox2007(domainName,loginId.longValue(),distinguishedName,mailAlias,homeMDB,exchangeServerDetails,mbrRights);
							if(message.length()!=0){
								request.setAttribute("rusMessage", java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.legacy_mailbox_created"),rb.getString(message))+rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"));
							}
							// Passes propList and the server details to MgmtUtil.updateMailServer
							// before propList is applied to the account below.
							MgmtUtil.updateMailServer(propList, exchangeServerDetails);

						}else if("mail".equalsIgnoreCase(mailEnabled)&& targetAddress != null){
							Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,(String)userBean.get("MS_EXCH_ADMIN_GROUP"),loginId);
							String message=ADHandler.createMailEnabled2007(domainName,loginId,distinguishedName,mailAlias,targetAddress,exchangeServerDetails);	
							if(message.length()!=0){
								request.setAttribute("rusMessage", java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mail_enabled"),rb.getString(message))+rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"));
							}
						}
						searchString = "(&(objectClass=user)(objectCategory=user)(sAMAccountName="+escapeLdapFilterValue(samAccountName)+"))";
						// After the Exchange step the full propList is applied to the existing
						// account, including the attributes held back from nonExchPropList.
						NativeError exchPropError = ADHandler.searchAndModifyUser(domainName,loginId,container,searchString,null,null,propList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),false);
						AddUserErrorHandler.setSingleUserExchangeAttributesError(rb,statusProps,exchPropError,searchString);

						//custom attributes
						if(!customList.isEmpty()){
							NativeError customError = ADHandler.searchAndModifyUser(domainName,loginId,container,searchString,null,null,customList,new ArrayList(),new ArrayList(), new ArrayList(),new ArrayList(),false);
							AddUserErrorHandler.setSingleUserCustomAttributesError(rb,statusProps,customError,searchString);
						}

					}			

					// When the primary group is not 513 and no chosen group has RID 513, the user
					// is taken out of Domain Users by a member change with control code 4 on that
					// group. A missing PRIMARY_GROUP_ID counts as 513, every MEMBER_OF entry must
					// carry objectRID, no SID skips the step, and a failure is only logged.
					ArrayList<Properties> memberList = (ArrayList)userBean.get("MEMBER_OF");
					if(memberList == null){
						memberList = new ArrayList<Properties>();
					}
					String primaryGroupId = (String)userBean.get("PRIMARY_GROUP_ID");
					if(primaryGroupId == null){
						primaryGroupId = "513";
					}
					boolean isDifferentPG = false;
					if(!primaryGroupId.equals("513")){
						isDifferentPG = true;
					}
					boolean isDomainUserAvail = false;
					for(Properties props : memberList){
						String objectRID = props.getProperty("objectRID");
						if(objectRID.equals("513")){
							isDomainUserAvail = true;
						}
					}
					if(!isDomainUserAvail && isDifferentPG){
						ArrayList list = new ArrayList();
						Properties p = new Properties();
						p.put("ATTRIB_VALUE",distinguishedName);
						p.put("ATTRIB_VALUE_COUNT",new Long(1));
						p.put("DATA_HANDLER_TYPE",new Long(3));
						p.put("ATTRIB_LDAP_NAME","member");
						p.put("DW_CONTROL_CODE",new Long(4));
						list.add(p);
						ArrayList list2 = (ArrayList) session.getAttribute("userCreationGroupList");
						String groupSid = UserMgmtUtil.getGroupSIDfromRID("513",list2);
						out.log(Level.INFO, "Removing Group Domain Users from the Member Of");
						if(groupSid != null){
							try{
								ADHandlerForMgmt.modifyGroup(domainName,loginId,groupSid,distinguishedName,list,null);
							}catch(Exception e){
								out.log(Level.INFO, "Error in Removing Group : Domain Users");
							}
						}

					}
					//Home Directory Creation
					if(!remoteHomeDir.equals("") && remoteHomeDir.startsWith("\\")){
						// The home folder is created for any path that starts with a single
						// backslash, while the other folders require two. ACE entries for
						// %userName% are pointed at the new user's escaped DN before the call.
						try{
							ArrayList aceList = (ArrayList)permissionsTable.get("HOME_DIR_ACL");
							for(Object item:aceList){
								Properties properties = (Properties)item;
								String objectDN = properties.getProperty("DN");
								if(objectDN.equalsIgnoreCase("%userName%")){
									properties.put("DN",CommonUtil.escapeDN(distinguishedName));
								}
							}
							if(IS_HOME_DIR_SHARED){
								// When the folder is shared, a trailing $ is dropped from the
								// path, so \\srv\jdoe$ becomes \\srv\jdoe.
								if(remoteHomeDir.endsWith("$")){
									remoteHomeDir = remoteHomeDir.substring(0, remoteHomeDir.length()-1);
								}
							}
							// The inheritance setting selects one of two flag values passed to
							// createFolder. The table must hold HD_INHERIT_PERMISSIONS because it
							// is unboxed.
							Boolean HD_INHERIT_PERMISSIONS	= (Boolean)permissionsTable.get("HD_INHERIT_PERMISSIONS");
							long inheritLong = 536870912L;
							if(!HD_INHERIT_PERMISSIONS) inheritLong = 2147483648L;
                           NativeError nativeError	= ADHandlerForMgmt.createFolder(domainName,loginId,remoteHomeDir,null,CommonUtil.escapeDN(distinguishedName),aceList,inheritLong);
						   AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError,"homeDir");
							// The share is created only when the folder call reported no error for
							// this domain. Its ACEs are rewritten in place: the DN is escaped or
							// set to the new user, ACE_TYPE 0 becomes ACCESS_TYPE 2 and any other
							// type becomes 3, the descriptive keys are removed, and TRUSTEE_TYPE
							// is set to 1.
							if(IS_HOME_DIR_SHARED && nativeError.getError(domainName) == null){
								ArrayList shareAceList = (ArrayList)permissionsTable.get("SHARE_ACL");
								for(Object item:shareAceList){
									Properties properties = (Properties)item;
									String objectDN = properties.getProperty("DN");
									if(objectDN.equalsIgnoreCase("%userName%")){
										properties.put("DN",CommonUtil.escapeDN(distinguishedName));
									}else{
										properties.put("DN",CommonUtil.escapeDN(objectDN));
									}
									Long aceType = (Long)properties.get("ACE_TYPE");
									if(aceType.equals(0L)){
										properties.put("ACCESS_TYPE", 2L);
									}else{
										properties.put("ACCESS_TYPE", 3L);
									}
									properties.remove("ACE_TYPE");
									properties.remove("OBJECT_NAME");
									properties.remove("ACE_TYPE_STRING");
									properties.remove("ACCESS_MASK_STRING");
									properties.put("TRUSTEE_TYPE",1L);
								}
								String serverName = homeDirShareProps.getProperty("serverName");
								String shareName = homeDirShareProps.getProperty("shareName");
								String localPath = homeDirShareProps.getProperty("localPath");
								NativeError nativeError2	= ADHandler.shareFolder(domainName,loginId,serverName,shareName,localPath,shareAceList);
								AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError2,"homeDirShare");
							}	
						}catch(Exception e){
							// Folder or share failures that throw are only printed, and
							// statusProps keeps whatever was recorded before the exception.
							e.printStackTrace();
						}
					}
					//Terminal Server Home Directory Creation
					if(!tsRemoteHomeDir.equals("") && tsRemoteHomeDir.startsWith("\\\\")){
						// Same sequence as the home folder, using the TS_ ACL, share and
						// inheritance settings, but here the path must start with two backslashes.
						try{
							ArrayList aceList = (ArrayList)permissionsTable.get("TS_HOME_DIR_ACL");

							for(Object item:aceList){
									Properties properties = (Properties)item;
									String objectDN = properties.getProperty("DN");
									if(objectDN.equalsIgnoreCase("%userName%")){
										properties.put("DN",CommonUtil.escapeDN(distinguishedName));
									}
							}

							if(TS_IS_HOME_DIR_SHARED){
								if(tsRemoteHomeDir.endsWith("$")){
									tsRemoteHomeDir = tsRemoteHomeDir.substring(0, tsRemoteHomeDir.length()-1);
								}
							}
							Boolean TS_HD_INHERIT_PERMISSIONS	= (Boolean)permissionsTable.get("TS_HD_INHERIT_PERMISSIONS");
							long inheritLong = 536870912L;
							if(!TS_HD_INHERIT_PERMISSIONS) inheritLong = 2147483648L;

                            NativeError nativeError	= ADHandlerForMgmt.createFolder(domainName,loginId,tsRemoteHomeDir,null,CommonUtil.escapeDN(distinguishedName),aceList,inheritLong);
							AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError,"tsHomeDir");

							if(TS_IS_HOME_DIR_SHARED && nativeError.getError(domainName) == null){
								ArrayList shareAceList = (ArrayList)permissionsTable.get("TS_SHARE_ACL");
								for(Object item:shareAceList){
									Properties properties = (Properties)item;
									String objectDN = properties.getProperty("DN");
									if(objectDN.equalsIgnoreCase("%userName%")){
										properties.put("DN",CommonUtil.escapeDN(distinguishedName));
									}else{
										properties.put("DN",CommonUtil.escapeDN(objectDN));
									}
									Long aceType = (Long)properties.get("ACE_TYPE");
									if(aceType.equals(0L)){
										properties.put("ACCESS_TYPE", 2L);
									}else{
										properties.put("ACCESS_TYPE", 3L);
									}
									properties.remove("ACE_TYPE");
									properties.remove("OBJECT_NAME");
									properties.remove("ACE_TYPE_STRING");
									properties.remove("ACCESS_MASK_STRING");
									properties.put("TRUSTEE_TYPE",1L);
								}
								String serverName = tsHomeDirShareProps.getProperty("serverName");
								String shareName = tsHomeDirShareProps.getProperty("shareName");
								String localPath = tsHomeDirShareProps.getProperty("localPath");
								NativeError nativeError2	= ADHandler.shareFolder(domainName,loginId,serverName,shareName,localPath,shareAceList);
								AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError2,"tsHomeDirShare");
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					//Profile Folder Creation
					if(!profilePath.equals("") && profilePath.startsWith("\\\\")){
						// Profile folder: the trailing $ is stripped whether or not sharing is on,
						// and nothing is created unless CREATE_PROFILE is true.
						try{
								ArrayList aceList = (ArrayList)permissionsTable.get("PROF_DIR_ACL");
								for(Object item:aceList){
									Properties properties = (Properties)item;
									String objectDN = properties.getProperty("DN");
									if(objectDN.equalsIgnoreCase("%userName%")){
										properties.put("DN",CommonUtil.escapeDN(distinguishedName));
									}
								}
							
								if(profilePath.endsWith("$")){
										profilePath = profilePath.substring(0, profilePath.length()-1);
								}
							
							Boolean CREATE_PROFILE			= (Boolean)permissionsTable.get("CREATE_PROFILE");
							Boolean PROF_INHERIT_PERMISSIONS	= (Boolean)permissionsTable.get("PROF_INHERIT_PERMISSIONS");

							long inheritLong = 536870912L;
							if(!PROF_INHERIT_PERMISSIONS) inheritLong = 2147483648L;

							if(CREATE_PROFILE){
								NativeError nativeError	= ADHandlerForMgmt.createFolder(domainName,loginId,profilePath,null,CommonUtil.escapeDN(distinguishedName),aceList,inheritLong);
								AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError,"profilePath");

								Boolean VISTA_PROFILE			= (Boolean)permissionsTable.get("VISTA_PROFILE");
								// VISTA_PROFILE adds a second folder with .v2 appended, so
								// \\srv\profiles\jdoe also gets \\srv\profiles\jdoe.v2, with the
								// same ACEs and inheritance.
								if(VISTA_PROFILE){
									profilePath += ".v2";
									nativeError	= ADHandlerForMgmt.createFolder(domainName,loginId,profilePath,null,CommonUtil.escapeDN(distinguishedName),aceList,inheritLong);
								AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError,"vistaprofilePath");
								}
								}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					//Terminal Server Profile Folder Creation
					if(!tsProfilePath.equals("") && tsProfilePath.startsWith("\\\\")){
						// Same as the profile folder, but gated by TS_CREATE_PROFILE and with no
						// .v2 copy.
						try{
								ArrayList aceList = (ArrayList)permissionsTable.get("TS_PROF_DIR_ACL");
								for(Object item:aceList){
									Properties properties = (Properties)item;
									String objectDN = properties.getProperty("DN");
									if(objectDN.equalsIgnoreCase("%userName%")){
										properties.put("DN",CommonUtil.escapeDN(distinguishedName));
									}
								}
							if(tsProfilePath.endsWith("$")){
									tsProfilePath = tsProfilePath.substring(0, tsProfilePath.length()-1);
							}
							
							Boolean TS_CREATE_PROFILE		= (Boolean)permissionsTable.get("TS_CREATE_PROFILE");
							Boolean TS_PROF_INHERIT_PERMISSIONS	= (Boolean)permissionsTable.get("TS_PROF_INHERIT_PERMISSIONS");

							long inheritLong = 536870912L;
							if(!TS_PROF_INHERIT_PERMISSIONS) inheritLong = 2147483648L;

							if(TS_CREATE_PROFILE){
								NativeError nativeError	= ADHandlerForMgmt.createFolder(domainName,loginId,tsProfilePath,null,CommonUtil.escapeDN(distinguishedName),aceList,inheritLong);
								AddUserErrorHandler.setSingleUserHFError(rb,domainName,statusProps,nativeError,"tsProfilePath");
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					// On the non-PowerShell path with a store, rusMessage is set to a bundle note
					// about when the new mailbox gets reflected.
					if(homeMDB != null && ! homeMDB.equalsIgnoreCase("") && !usePowershell){
						request.setAttribute("rusMessage",rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mailboxes_get_reflected_according_update_interval_RUS"));
					}
					
					
					//Custom Script Handling
					Long templateId = ApplyTemplateHandler.getTemplateId(userCreationID);
					// The script settings come from the template applied to this creation ID.
					Boolean isCustomScriptEnabled		= UserCreationScriptHandler.isCustomScriptEnabled(templateId);
					// Starts as the success text, so SCRIPT_MESSAGE reports that text whenever the
					// script is enabled but does not run.
					String scriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_executed_script");
					if(isCustomScriptEnabled){ 
						try{				
							Hashtable customScriptTable	= UserCreationScriptHandler.getCustomScriptProps(templateId);
							String scriptArguments	= (String)customScriptTable.get("SCRIPT_COMMAND"); 
							// Format tokens in the command are resolved for this user before it
							// runs.
							if(scriptArguments != null && !scriptArguments.equals("")){
								//Resolving Arguments					
								scriptArguments		= FormatClientUtil.getFormatValue(domainName,scriptArguments,userBean,customList);
							}					

							Boolean runScript	= false;
							Boolean ignoreWarning	= (Boolean)customScriptTable.get("IGNORE_WARNING");
							Long timeOut		= 5L;
							// The script runs only with a non-empty command and a status that is
							// not SEVERE; with a WARNING status it runs only if IGNORE_WARNING is
							// true. IGNORE_WARNING is unboxed only after the first two tests pass.
							if((scriptArguments != null && !scriptArguments.equals("")) 
									&& !statusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")){
								if(ignoreWarning){
									runScript	= true;
								}else if(!statusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("WARNING")){
									runScript	= true;
								}					
							}	
							if(runScript){
								// Runs with a timeOut of 5 and passes the SAM name as OBJECT_NAME
								// in a JSON object.
								CustomScript customScript	= new CustomScript(rb,timeOut,scriptArguments,false,null,
								"admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_creation",new JSONObject().put("OBJECT_NAME",samAccountName));
								scriptResult= customScript.runThread();
								// Strip the console banner from the script output
								if(scriptResult.indexOf("All rights reserved.") != -1){
									// When the output starts with Microsoft (R), everything
									// through All rights reserved. (20 characters) is removed;
									// otherwise the output is cut where Microsoft (R) begins. For
									// example, Microsoft (R) ... All rights reserved.done leaves
									// done.
									if(scriptResult.indexOf("Microsoft (R)") == 0){									
										scriptResult = scriptResult.substring(scriptResult.indexOf("All rights reserved.") + 20);
									}else{
										scriptResult = scriptResult.substring(0,scriptResult.indexOf("Microsoft (R)"));
									}
								}
							}
						}catch(Exception e){
							// Any failure while loading or running the script replaces the result
							// with the exception text, and the creation status is left unchanged.
							scriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exception_script_execution");
							e.printStackTrace();
						}
						// The result is placed into the custom_script_result pattern from the
						// bundle and returned under SCRIPT_MESSAGE.
						statusProps.setProperty("SCRIPT_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script_result"),scriptResult));
					}
				}

			}catch(Exception e){
				e.printStackTrace();
			}						
			
			// statusProps is still null only when an exception struck before or during addUser,
			// and that case is reported as SEVERE.
			if(statusProps == null){
				statusProps = new Properties();
				statusProps.setProperty("CREATION_STATUS", "SEVERE");
			}
			// The audit text starts as STATUS_MESSAGE or a generic error text. Each
			// CREATION_MESSAGE entry replaces it with the localized message, native message and
			// error code, so the last entry is what gets recorded; its ERROR_MESSAGE must be a
			// bundle key.
			String status		= statusProps.getProperty("STATUS_MESSAGE");
			ArrayList message	= (ArrayList)statusProps.get("CREATION_MESSAGE");				
			if(status==null){
				status =  rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_in_creating_user");
			}
			if(message != null && !message.isEmpty()){
				for(int i =0; i<message.size(); i++){
					Hashtable creationMessage	= (Hashtable)message.get(i);
					status		=rb.getString((String)creationMessage.get("ERROR_MESSAGE"))+creationMessage.get("NATIVE_ERROR_MESSAGE")+rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+":"+creationMessage.get("ERROR_CODE");				
				}
			}

			//Auditing - StoreTaskMessage
			audit_info.put("error_msg",status);
			// Completes the audit record with the status text and sends the labeled property map
			// to the technician audit log. Only then is the whole audit data object written to
			// persistence.
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
			TechAuditAPI.getInstance().auditLogs(loginId, logProps, status, rb.getString("admp.workflow.requesters.modify_requester.user_creation"), rb);

			out.log(Level.INFO, "Single User - Created "+statusProps);
			CommonUtil.getPersistence().update(auditDataObj);
		}

		// Returns either the license WARNING map or the map built from addUser and the follow-up
		// steps.
		return statusProps;
	
	}

	/**
	 * Stores the same attribute values and custom attributes as addSingleUser under the session's
	 * creation ID but creates no account. Instead it files a manual workflow request to create it,
	 * starts the rule executor for that request, and returns the new request ID. Unlike
	 * addSingleUser, it does not check the license, format values or write an audit record.
	 */
	public static Long createAddSingleUserRequest(UserBean userBean, HttpServletRequest request) throws Exception{

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(locale);
		Long requestId=null;
		HttpSession session = request.getSession();
		Long loginId		= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AddUserHandler.getInstance();

		ArrayList<String> toBeAddedAttributes = new ArrayList<String>();

		//To get All the Attributes to added
		AddUserClientUtil.setTobeAddedAttributes(userBean,toBeAddedAttributes,request,false);
		Long userCreationID = (Long)session.getAttribute("userCreationID");		
		String domainName 	= (String) session.getAttribute("userCreationDomain");
		String container	= (String)userBean.get("container");

		ArrayList<Hashtable> attributeList	 = new ArrayList<Hashtable>();
		// The attribute IDs of the distinct attribute tables, each followed by a semicolon, so IDs
		// 12 and 40 give the string 12;40; which becomes the only input of the workflow action.
		String attributeListString="";
		for(String attribute : toBeAddedAttributes){
			Hashtable attributesdetails		= AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME",attribute);
			if(!attributeList.contains(attributesdetails)){
				attributeList.add(attributesdetails);    attributeListString+=attributesdetails.get("ATTRIB_ID")+";";
			
			}
		}

		session.setAttribute("attributeList", attributeList);
		Hashtable userDetailsTable = new Hashtable();
		for(String attribute : toBeAddedAttributes){
			userDetailsTable.put(attribute,userBean.get(attribute));
		}
		String[] ldapNamesArray = (String[]) (String[])userBean.get("CUSTOM_ATTRIB_NAME");
		String[] ldapValuesArray = (String[]) (String[]) userBean.get("CUSTOM_ATTRIB_VALUE");
		ArrayList<Properties> customAttribsList = new ArrayList<Properties>();
		// Custom pairs from the form are filtered as in addSingleUser, skipping any pair with an
		// empty side.
		if(ldapNamesArray != null) {
			for(int i = 0; i < ldapNamesArray.length; i++) {
				if(ldapNamesArray[i].equalsIgnoreCase("") || ldapValuesArray[i].equalsIgnoreCase(""))
							continue;
				Properties properties = new Properties();
				properties.setProperty("CUSTOM_ATTRIB_NAME", ldapNamesArray[i]);
				properties.setProperty("CUSTOM_ATTRIB_VALUE", ldapValuesArray[i]);
				customAttribsList.add(properties);
			}
		}
		String[] confCustomLdapNameArray = (String[]) (String[]) userBean.get("CUSTOM_ATTRIB_LDAP_NAME");
		String[] confCustomLdapValueArray = (String[]) (String[]) userBean.get("CUSTOM_ATTRIB_LDAP_VALUE");
		if(confCustomLdapNameArray != null && confCustomLdapValueArray != null) {
			for(int i = 0; i < confCustomLdapNameArray.length; i++) {
				if(confCustomLdapNameArray[i].equalsIgnoreCase("") || confCustomLdapValueArray[i].equalsIgnoreCase(""))
						continue;
				Properties properties = new Properties();
				properties.setProperty("CUSTOM_ATTRIB_NAME", confCustomLdapNameArray[i]);
				properties.setProperty("CUSTOM_ATTRIB_VALUE", confCustomLdapValueArray[i]);
				customAttribsList.add(properties);
			}
		}
		// The container and details are saved under the creation ID, which is also set on the
		// workflow request below. Nothing is written to the directory here.
		AddUserHandler.getInstance().setContainer(userCreationID, container);
		AddUserHandler.getInstance().addUserDetails(userCreationID, userDetailsTable, attributeList, customAttribsList);

		//now create a workflow request for the user creation
		
		ArrayList<HashMap> actionDetails=new ArrayList<HashMap>();
		// A single action entry with RequestAction 21 and one AdmpInput named attributeListString.
		HashMap actionToPerform=new HashMap();
		actionToPerform.put("RequestAction", 21L);
		ArrayList<AdmpInput> multipleInputs=new ArrayList<AdmpInput>();
		AdmpInput admpInput=new AdmpInput("attributeListString",attributeListString,false);
		multipleInputs.add(admpInput);
		actionToPerform.put("MultipleInputs", multipleInputs);
		actionDetails.add(actionToPerform);
		
		
		// The request is tied to this creation ID and marked manual. createRequest files it for
		// the logged-in operator with a localized subject and description and returns its ID.
		WorkFlowRequest wfRequest = new WorkFlowRequest();
		wfRequest.setRequestInputActions(actionDetails);
		wfRequest.setUserCreationId(userCreationID);
		wfRequest.setRequestMode(AutomationConstants.REQUEST_MANUAL_MODE);
		requestId=wfRequest.createRequest(loginId, null, rb.getString("admp.workflow.viewrequest.subject_for_create_request"), rb.getString("admp.mgmt.user_mgmt.cre_single_user.requestdesc.create_user_request"), 1, 5);
		// The executor for the CREATED status is built with the new request ID, so it is started
		// only after createRequest has returned that ID.
		WFRuleExecutor executeRule = new WFRuleExecutor(Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_CREATED),requestId,rb,loginId);
		executeRule.start();
		return requestId;
	}
}
