/*
 * Static helpers for the management web client that change Active Directory accounts for the
 * logged-in technician: reset a password, unlock, set password options, reset a computer, and
 * create missing OUs, plus some form and path checks. The account-changing methods share one
 * pattern. Each finds the login id on the request or its session, loads that login's resource
 * bundle and checks the domain's action map from the auth object. Each then calls ADHandlerForMgmt
 * and turns any failure into a localized message. Failures are gathered in a StringBuffer and
 * thrown once at the end, so the method finishes its work, and for computers its audit, before it
 * throws.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains sharable methods that can be used by all ADMP Management Client classes.
 *
 */

public class MgmtUtil {

	private static Logger logger = Logger.getLogger("ADMangLogger");

	public static void resetPassword(String domainName, String sid, String dn,
			String samAccountName, String password, HttpServletRequest request,
			Hashtable audit_info,DataObject auditDataObj, Boolean isSingleModify) throws Exception {

		// The login id is read from the request first and from the session only if absent; it
		// selects the resource bundle, so every message below is in that login's language.
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		if (loginId == null) {
			loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

		ADMPAuthObject authObject  = ClientUtil.getAuthObject(request);
        Hashtable domainVsIds = authObject.getDomainActionMap();
        // isSingleModify picks the permission checked: the single-user reset action or the bulk
        // users reset action; a denied check throws before any directory call.
        if(isSingleModify){
	        if(!ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.RESET_PWD_ACTIONID)){
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
        }else{
        	if(!ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USERS_RESET_PWD_ACTIONID)){
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
        }

		// Stays empty on success; a non-empty buffer after the try is the only sign that the
		// password change failed.
		StringBuffer message = new StringBuffer();

		try {
			ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn,
					password);

		} catch (LocalizedException le) {
			le.printStackTrace();
			// LocalizedException is rendered through the bundle so its text is localized, then
			// appended to the generic error prefix.
			message = new StringBuffer(rb
					.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.error_changing_password")
							+ le.getMessage(rb));
		} catch (Exception ex) {
			message = new StringBuffer(rb
					.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.error_changing_password")
							+ ex.getMessage());
		}

		if (message.length() != 0) {
			throw new Exception(message.toString());
		}
	}

	public static void unlock(String domainName, String sid, String dn,
			String samAccountName, String password, HttpServletRequest request,
			Hashtable audit_info,DataObject auditDataObj, Boolean isSingleModify) throws Exception {

		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		if (loginId == null) {
			loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

		ADMPAuthObject authObject  = ClientUtil.getAuthObject(request);
        Hashtable domainVsIds = authObject.getDomainActionMap();
        // Same choice as in resetPassword, between the single-user unlock action and the bulk
        // users unlock action.
        if(isSingleModify){
	        if(!ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.SINGLE_USER_UNLOCK_ACTIONID)){
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
        }else{
        	if(!ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USERS_UNLOCK_ACTIONID)){
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
        }

		StringBuffer message = new StringBuffer();

		ArrayList setAttributeList = new ArrayList();

		// The pair describes an OR value and an AND mask; with the mask starting at 0xfffffff,
		// clearing 0x10 gives 0xfffffef.
		int userAccountControl = 0;
		int andUserAccountControl = 0xfffffff;
		// clear the account locked bit (0x10)
		andUserAccountControl &= 0xfffffef;

		// The mask was just changed, so this test holds on every call and the lockoutTime entry is
		// always added.
		if (userAccountControl != 0 || andUserAccountControl != 0xfffffff) {
			Properties lockoutProps = new Properties();
			// Each attribute is described by a Properties map of handler type, value count, LDAP
			// name and value; lockoutTime written as 0 is the only change unlock sends.
			lockoutProps.put("DATA_HANDLER_TYPE", new Long(10));
			lockoutProps.put("ATTRIB_VALUE_COUNT", new Long(1));
			lockoutProps.put("ATTRIB_LDAP_NAME", "lockoutTime");
			lockoutProps.put("ATTRIB_VALUE", new Long(0));
			setAttributeList.add(lockoutProps);
		}

		try {
			if(setAttributeList.size()!=0){
						// The lockout entry goes in the first list; the other two lists are passed
						// empty.
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid,
						dn, samAccountName, setAttributeList,
						new ArrayList(), new ArrayList(),null,null);		
			}

		} catch (LocalizedException le) {
			le.printStackTrace();
			// The cause is formatted into the unable-to-modify template as its single argument,
			// then thrown below.
			message = new StringBuffer(MessageFormat
					.format(
							rb
									.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),
							new Object[] { le.getMessage(rb) }));
		} catch (Exception e) {
			message = new StringBuffer(MessageFormat
					.format(
							rb
									.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),
							new Object[] { e.getMessage() }));
		}
		if (message.length() != 0) {
				throw new Exception(
						message.toString());
		}
	}

	/**
	 * Applies up to three password options from props, each "Yes", another value, or "--"/absent
	 * for unchanged. Each is authorised on its own action id (1201, 1202, 1203) and goes into its
	 * own list: pwdLastSet into setAttributeList, userFlags into winNTProviderList,
	 * userAccountControl into modifyAttributeList, all sent in one modifyUser call.
	 */
	public static void modifyPasswordAttributes(String domainName, String sid, String dn,
			String samAccountName, HashMap props, HttpServletRequest request, 
			Hashtable audit_info, DataObject auditDataObj) throws Exception {

		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		if (loginId == null) {
			loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

		ADMPAuthObject authObject  = ClientUtil.getAuthObject(request);
        Hashtable domainVsIds = authObject.getDomainActionMap();
        StringBuffer message = new StringBuffer();

        ArrayList setAttributeList = new ArrayList();
        ArrayList modifyAttributeList = new ArrayList();
        ArrayList winNTProviderList = new ArrayList();

        //in the ui user should be able chose from three options
        String mustChangePassword = (String)props.get("mustChangePassword");
        String cantChangePassword = (String)props.get("cantChangePassword");
        String passwordNeverExpires = (String)props.get("passwordNeverExpires");

        // The permission check throws at once, unlike the conflict checks below, which only record
        // a message.
        if(mustChangePassword!=null && !mustChangePassword.equals("--")){
        	if(!ClientUtil.checkAuthorization(domainVsIds, domainName, 1201L)){
				throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.no_permission_modify_chagne_pwd_next_logon"));
			}
        	Properties mustChangeProps = new Properties();
        	mustChangeProps.put("DATA_HANDLER_TYPE",new Long(10));
        	mustChangeProps.put("ATTRIB_VALUE_COUNT",new Long(1));
        	mustChangeProps.put("ATTRIB_LDAP_NAME","pwdLastSet");

        	// "Yes" writes pwdLastSet 0; any other value writes -1.
        	if(mustChangePassword.equals("Yes")){
        		//if neverexpires or cannotchange option is set throw an error
        		try{
        			// The account's current flags are read from the directory so they can be
        			// compared with what the form leaves unchanged.
        			boolean checkCantChangePassword = ADHandlerForMgmt.checkCantChangePassword(domainName, loginId, samAccountName, dn);
        			boolean checkPasswordNeverExpires = ADHandlerForMgmt.checkPasswordNeverExpires(domainName, loginId, sid, dn);
        			logger.log(Level.INFO,"check native : checkCantChangePassword" + checkCantChangePassword);
        			logger.log(Level.INFO,"check native : checkPasswordNeverExpires" + checkPasswordNeverExpires);

        			// The request is refused only if the account already has the conflicting flag
        			// and this request does not change it; for example, cantChangePassword "--"
        			// with the account already unable to change its password records the error.
        			if( checkUIOptions(props,"cantChangePassword") && checkCantChangePassword){
        				throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.cant_set_change_pwd_next_logon_cannot_as_cant_change_pwd"));
        			}else if(checkUIOptions(props,"passwordNeverExpires") && checkPasswordNeverExpires){
        				throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.pwd_never_expires_set_so_cannot_set_change_pwd_next_logon"));
        			}else{
		   				mustChangeProps.put("ATTRIB_VALUE",new Long(0));
        				setAttributeList.add(mustChangeProps);
        			}
				}catch(Exception e){
		   			e.printStackTrace();
		   			message = new StringBuffer(e.getMessage());
				}
        	}else{
		   		mustChangeProps.put("ATTRIB_VALUE",new Long(-1));
		   		setAttributeList.add(mustChangeProps);
        	}
        }
        if(cantChangePassword!=null && !cantChangePassword.equals("--")){
        	if(!ClientUtil.checkAuthorization(domainVsIds, domainName, 1202L)){
				throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.no_permission_to_modify_cant_change_pwd"));
			}
        	Properties cantChangeProps = new Properties();
        	// This option goes through handler type 3 as userFlags, and its entry joins
        	// winNTProviderList, not the other two lists.
        	cantChangeProps.put("DATA_HANDLER_TYPE",new Long(3));
        	cantChangeProps.put("ATTRIB_VALUE_COUNT",new Long(1));
        	cantChangeProps.put("ATTRIB_LDAP_NAME","userFlags");

        	if(cantChangePassword.equals("Yes")){
        		try{
        			// Refused when must-change is not part of this request but the account already
        			// must change its password at next logon.
        			if(checkUIOptions(props,"mustChangePassword") 
					   && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn)){
						throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.uncheck_the_change_pwd_next_logon_and_apply"));
        			}else{
						cantChangeProps.put("ATTRIB_VALUE",String.valueOf(64));
						winNTProviderList.add(cantChangeProps);
        			}
        		}catch(Exception e){
        			message = new StringBuffer(e.getMessage());
        		}
        	}else{
        		// -65 is the complement of 64, so ANDing with it clears only that bit; this entry
        		// carries an AND value and no ATTRIB_VALUE.
        		cantChangeProps.put("ATTRIB_AND_VALUE",String.valueOf(-65));
        		winNTProviderList.add(cantChangeProps);
        	}
        }
        if(passwordNeverExpires!=null && !passwordNeverExpires.equals("--")){
        	if(!ClientUtil.checkAuthorization(domainVsIds, domainName, 1203L)){
				throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.no_permission_to_modify_pwd_never_expires"));
			}
        	// As in unlock, the change is an OR value starting at 0 and an AND mask starting at
        	// 0xfffffff.
        	int userAccountControl = 0;
        	int andUserAccountControl = 0xfffffff;

        	Properties neverExpiresProps = new Properties();
        	neverExpiresProps.put("DATA_HANDLER_TYPE",new Long(7));
        	neverExpiresProps.put("ATTRIB_VALUE_COUNT",new Long(1));
        	neverExpiresProps.put("ATTRIB_LDAP_NAME","userAccountControl");

        	if(passwordNeverExpires.equals("Yes")){
        		try{
        			if(checkUIOptions(props,"mustChangePassword") 
				   		&& ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn)){
							throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.uncheck_the_change_pwd_next_logon_and_apply"));				
					}else{
        				// Yes ORs in 0x10000 and keeps the mask, sending value 65536 and mask
        				// 268435455 as strings.
        				userAccountControl = userAccountControl | 0x10000;
		   				neverExpiresProps.put("ATTRIB_VALUE",String.valueOf(userAccountControl));
		   				neverExpiresProps.put("ATTRIB_AND_VALUE",String.valueOf(andUserAccountControl));
        				modifyAttributeList.add(neverExpiresProps);
        			}
        		}catch(Exception e){
        			message = new StringBuffer(e.getMessage());
        		}
        	}else{
        		// Any other value keeps the OR value at 0 and clears 0x10000 from the mask:
        		// 268435455 - 65536 = 268369919 (0xffeffff).
        		andUserAccountControl &= 0xffeffff;
        		neverExpiresProps.put("ATTRIB_VALUE",String.valueOf(userAccountControl));
		   		neverExpiresProps.put("ATTRIB_AND_VALUE",String.valueOf(andUserAccountControl));
        		modifyAttributeList.add(neverExpiresProps);
        	}
        }
	        logger.log(Level.INFO,"Modify User, Domain : " + domainName + " SID : " + sid + " AttributeList : " + setAttributeList + 
				" modifyAttributeList : " + modifyAttributeList + " Win NT List : " + winNTProviderList);
			// modifyUser is skipped when every option was "--", absent or rejected by a conflict
			// check; message may still hold a conflict error then.
			if(setAttributeList.size()!=0 || modifyAttributeList.size()!=0||winNTProviderList.size()!=0  ){
	        	try {
	        	ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, samAccountName, 
				setAttributeList, modifyAttributeList, winNTProviderList,null,null);

				// after setting cant change password, reset pwdLastSet to -1
				if("Yes".equals(cantChangePassword)){
					ArrayList pwdLastSetList=new ArrayList();
					Properties pwdLastSetProps = new  Properties();
					pwdLastSetProps.put("DATA_HANDLER_TYPE",new Long(10));
					pwdLastSetProps.put("ATTRIB_VALUE_COUNT",new Long(1));
					pwdLastSetProps.put("ATTRIB_LDAP_NAME","pwdLastSet");
					pwdLastSetProps.put("ATTRIB_VALUE",new Long(-1));
					pwdLastSetList.add(pwdLastSetProps);

					// Reached only if the first modifyUser did not throw; a failure here is
					// printed but never reaches message, so the method can still return normally.
					try{
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid,
						dn, samAccountName, pwdLastSetList,
						new ArrayList(), new ArrayList(),null,null);
					}
					catch(Exception ex){
							System.out.println("RPL:::Error in updating the pwdLastSet ");
							ex.printStackTrace();
					}
				}
	        	}
	        	 catch (LocalizedException le) {
			    le.printStackTrace();
			    message = new StringBuffer(MessageFormat.format(rb
							.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),new Object[] {le.getMessage(rb) }));
				} catch (Exception e) {
				    message = new StringBuffer(MessageFormat.format(rb
							.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),new Object[] { e.getMessage() }));
					}
			}
			if (message.length() != 0) {
					throw new Exception(message.toString());
			}
	}

	/**
	 * True when the option is missing or "--", meaning this request leaves it unchanged; any
	 * concrete value gives false.
	 */
	private static boolean checkUIOptions(HashMap props,String option){
		String val = (String) props.get(option);
		if(val!=null && !val.equals("--")){
			return false;
		}else{
			return true;
		}
	}

	/**
	 *	checks the parent path of OU
	 *	if parent does not exist creates them
	 */
        public static String checkAndCreateParent(String domainName,String parentDN, Long loginId) {
			  // Delegates with creation of missing OUs allowed.
			  return checkAndCreateParent(domainName, parentDN, loginId, true);
		}
	/**
	 *	checks the parent path of OU
	 *	if parent does not exist creates them
	 */
	public static String checkAndCreateParent(String domainName,String parentDN, Long loginId, boolean isCreateNewOUActionAuthorized) {
		try {
			long error = ADHandler.checkOU(domainName,loginId,parentDN);
			// A checkOU result of 0 is taken as the container existing, which ends the recursion.
			if(error == 0l){
				return parentDN;
			}
			//means does not exist
			//get parent of parent recursively
			String parentParentDN = StrUtil.getContainerDNFromDN(parentDN);
			// An empty container DN means the top of the path was reached with no existing level
			// found.
			if(parentParentDN.equals("")){
				//can not create new one as there is no parent
				return null;
			}
			String parentVal = checkAndCreateParent(domainName,parentParentDN,loginId, isCreateNewOUActionAuthorized);

			//try to create this thing
			String oUName = StrUtil.getNameFromDN(parentDN);
			if(oUName != null && parentVal != null && isCreateNewOUActionAuthorized){
				ADHandler.createOU(domainName,loginId,"organizationalUnit",oUName,parentVal,new ArrayList());
				
				// The returned DN is rebuilt from the escaped OU name and the parent's returned
				// DN, using the escape set from UserMgmtUtil.
				String createdVal = "OU="+CommonUtil.escapeString(oUName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
				createdVal = createdVal + "," + parentVal;	

				return createdVal;
			}else{
				return null;
			}
		}catch(Exception ex){
			// Any failure, including one from createOU at a deeper level, collapses to null, the
			// same result as a path that could not be built.
			System.out.println("Error in checkOU "); //Eat this and send null in return
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Collects the localized labels of selected actions whose values are empty strings and stores
	 * them in the request as a confirmation prompt. actions and actionLabels are read by the same
	 * index, so they must match in length and order.
	 */
	public static void setEmptyFieldsMessage(HttpServletRequest request,ReportBean bean,String[] actions
		,String[] actionLabels){
		try{
		String emptyFields = "";
		Locale locale =  request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		// Only actions also listed in the bean's selectedAttributes are checked.
		List selectedAttributes = Arrays.asList((String[])(String[])bean.get("selectedAttributes"));
		BeanMap props = (BeanMap)bean.get("props");

		for(int i = 0; i < actions.length; i++){
			if(selectedAttributes.contains(actions[i])){
				String beanValue = props.getProperty(actions[i]);
				
				if(beanValue.equals("")){
					if(emptyFields.length() == 0){
						emptyFields = rb.getString(actionLabels[i]);
					}else{
						emptyFields += ","+rb.getString(actionLabels[i]);
					}
				}
			}
		}

		// The emptyFields attribute is set only when at least one field was empty; otherwise the
		// request is left as it was.
		if(emptyFields.length() != 0){
			emptyFields = MessageFormat.format(rb.getString("admp.mgmt.common.confirm.blank_values_cleared_in_ad_want_to_continue"),new Object[]{emptyFields});
			request.setAttribute( "emptyFields",emptyFields);
		}	
		}catch(Exception e){
			//Eat this up
			e.printStackTrace();
		}
	}

	/**
	 * Resets a computer account's password under action 1290 and writes an audit record whether or
	 * not it succeeded.
	 */
	public static void resetComputer(String domainName, String sid, String dn,
			String objectName, String password, HttpServletRequest request,
			Hashtable audit_info,DataObject auditDataObj) throws Exception {

		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		if (loginId == null) {
			loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

		ADMPAuthObject authObject  = ClientUtil.getAuthObject(request);
        Hashtable domainVsIds = authObject.getDomainActionMap();

		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, 1290L)){
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
		}

		StringBuffer message = new StringBuffer();

		try {
			ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn,
					password);
		} catch (LocalizedException le) {
			le.printStackTrace();
			message = new StringBuffer(rb
					.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.unable_restore_computer")+ le.getMessage(rb));
		} catch (Exception ex) {
			message = new StringBuffer(rb
					.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.unable_restore_computer") + ex.getMessage());
		}

		// The audit runs before the throw, with message as its result text (empty on success) and
		// a masked value in place of the password; object_id is read from audit_info.
		TechAuditAPI.getInstance().auditSingleAttributeModification(loginId,
			rb.getString("admp.mgmt.comp_mgmt.del_comps.mgmtname.reset_comps"), objectName,
				domainName, "password",
				CommonUtil.getMaskValue(),
				message.toString(),
				rb.getString("admp.workflow.create_request.sub_category.computer_modification") ,
				(Long) audit_info.get("object_id"),auditDataObj,rb);

		if (message.length() != 0) {
			throw new Exception(message.toString());
		}
	}

	/**
	 * Method reads the property LEGACY_EXCHANGE_DN and updates
	 * the ATTRIB_VALUE of MAIL_SERVER with that value
	 * @param propList
	 * @param exchProps to get the DN value
	 */
	public static void updateMailServer(ArrayList propList, Properties exchProps) {
		String legacyDN = (String) exchProps.get("LEGACY_EXCHANGE_DN");
		for (int i = 0; i < propList.size(); i++) {
			Hashtable propAttributeHash = (Hashtable) propList.get(i);
			String attribColumnName = (String) propAttributeHash.get("ATTRIB_COLUMN_NAME");
			// The first MAIL_SERVER entry (any case) whose value differs from legacyDN is
			// overwritten in place and the loop stops; entries already holding legacyDN are passed
			// over.
			if (attribColumnName!=null && attribColumnName.equalsIgnoreCase("MAIL_SERVER")
					&& !legacyDN.equals((String) propAttributeHash.get("ATTRIB_VALUE"))) {
				propAttributeHash.put("ATTRIB_VALUE", legacyDN);
				logger.log(Level.INFO, "Updating MAIL_SERVER value to ::"+legacyDN);
				break;
			}
		}
	}
	/**
	 * HomeDirectory can't be moved
	 * 1.within its parent directory
	 * 2.to start at the same location (if we choose the same folder)
	 * @param moveFrom homefolder that need to be copied
	 * @param moveTo homefolder to where we are copying
	 * @return empty string if can be moved or appropriate error message
	 */
	public static String checkForValidPath(String moveFrom, String moveTo, AdventNetResourceBundle rb) {
		// An empty result means the move is allowed; a message is returned both for the error and
		// for moving to the same folder.
		String message = "";

		try{
			Path startPath = Paths.get(moveFrom);
			Path destinationPath = Paths.get(moveTo);
			// A missing destination cannot be compared on disk, so a case-insensitive substring
			// test is used: moving C:\Home\a to C:\Home\a\new is refused because the destination
			// text contains the source.
			if(!Files.exists(destinationPath)){
				if(moveTo.toLowerCase().indexOf(moveFrom.toLowerCase()) != -1){
					//if destinationPath contains startpath throw error we cannot move to the parent directory
					message = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.can_t_move_within_the_existing_homefolder");
				}
				return message;
			}else{
				// For an existing destination, isSameFile compares real files, so different
				// spellings of one folder count as the same.
				if(!Files.isSameFile(startPath, destinationPath)){
					//walk up the destination's parents looking for the start folder
					do{
						// Each pass goes one parent up; reaching the root (null) without meeting
						// the source means the destination lies outside it and the move is
						// allowed.
						destinationPath = destinationPath.getParent();
						if(destinationPath == null){
							return message;
						}

						if(Files.isSameFile(startPath, destinationPath)){
							message = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.can_t_move_within_the_existing_homefolder");
							return message;
						}
					}while(true);
				}else{
					message = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_homefolder_same");
					return message;
				}
			}
		}catch(Exception e){
			// Path or file errors are printed and the empty message is returned, the same result
			// as an allowed move.
			e.printStackTrace();
		}

		return message;
	}
}
