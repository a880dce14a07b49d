/*
 * Declares the contract for objects that replace macros in notification text and resolve recipient
 * email IDs and mobile numbers for admins, users and managers, for both email and SMS. The methods
 * are keyed by a request ID and a resource bundle for translated text. Overloads add optional
 * resource ID lists or extras. Other members expose state that the implementation holds: IDs, a
 * storage directory, the request ID, an audit DataObject and a notify type.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public interface NotificationMacro {

	/**
	 * Receives a Hashtable of settings whose keys are defined by each implementation.
	 */
	public void init(Hashtable hash);
	public String parseMacroForAdmin(String toParseString, AdventNetResourceBundle rb, Long requestID, HashSet<String> script, boolean isXMLParse);
	/**
	 * Same as the previous overload, with a list of resource IDs added.
	 */
	public String parseMacroForAdmin(String toParseString, AdventNetResourceBundle rb, Long requestID, HashSet<String> script, boolean isXMLParse, ArrayList<Long> resourceIds);
	public String parseMacroForAdminWithTable(AdventNetResourceBundle rb, Long requestId, ArrayList<String> emailIds, ArrayList<Long> resourceIds);
	public String parseMacroForManagerWithTable(AdventNetResourceBundle rb, Long requestId, ArrayList<String> emailIds, ArrayList<String> managerNames,ArrayList<Long> resourceIds);
	public void parseMacroUserNotificationMaildIds(JSONObject ids, Long requestID);
	public void parseMacroUserNotificationMaildIds(JSONObject ids, Long requestID, ArrayList<Long> resourceIds);
	/**
	 * Takes the current email list, a table of ID lists keyed by owner name, the request ID and
	 * the manager names.
	 */
	public void parseMacroManagerNotificationMaildIds(JSONObject currentEmailList, Hashtable<String, ArrayList<String>> macroIdsByOwner, Long requestID, ArrayList<String> managerNames);
	public void parseMacroManagerMaildIds(JSONObject currentEmailList, Hashtable<String, ArrayList<String>> macroIdsByOwner, AdventNetResourceBundle rb, Long requestID, HashSet<String> script, ArrayList<String> managerNames);
	/**
	 * Returns a JSONObject, and also receives currentEmailList, the user email list being built.
	 */
	public JSONObject parseMacroForUserNotification(String toParseString, String initialSmtpMessageContent, AdventNetResourceBundle rb, Long requestID, HashSet<String> script, JSONObject currentEmailList);
	public JSONObject parseMacroForUserNotification(String toParseString, String initialSmtpMessageContent, AdventNetResourceBundle rb, Long requestID, HashSet<String> script, JSONObject currentEmailList, ArrayList<Long> resourceIds);
	public JSONObject parseMacroForUserNotification(String toParseString, String initialSmtpMessageContent, AdventNetResourceBundle rb, Long requestID, HashSet<String> script, JSONObject currentEmailList, ArrayList<Long> resourceIds, Hashtable extras);
	/**
	 * Adds a manager name list and a String type to the user variant's inputs.
	 */
	public JSONObject parseMacroForManagerNotification(String toParseString, String initialSmtpMessageContent, AdventNetResourceBundle rb, Long requestID, ArrayList<String> managerNames, HashSet<String> script, String type);
	public JSONObject parseMacroForManagerNotification(String toParseString, String initialSmtpMessageContent, AdventNetResourceBundle rb, Long requestID, ArrayList<String> managerNames, HashSet<String> script, String type, ArrayList<Long> resourceIds);
	
	// sms macro
	public void parseMacroUserMobileNo(JSONObject ids, Long requestID);
	/**
	 * Takes a list of resource IDs, unlike the overload above.
	 */
	public void parseMacroUserMobileNo(JSONObject ids, Long requestID, ArrayList<Long> resourceIds);
	
	/**
	 * Exposes the IDs the implementation has gathered, as a raw Hashtable.
	 */
	public Hashtable getIds();
	public String getStorageDir();
 	public Long getRequestId();
 	
 	/**
 	 * Takes a request ID, a title, a managed user ID array, a domain name and an SMTP server, and
 	 * returns nothing.
 	 */
 	public void exportResults(Long requestID, String title, AdventNetResourceBundle rb, Long[] managedUserArr, String domainname, String smtpserver);

 	/**
 	 * Has the same shape as parseMacroForAdmin without the XML flag. Its first parameter is the
 	 * text to parse.
 	 */
 	public String parseSMSMacroForAdmin(String parseSMSMacroForAdmin, AdventNetResourceBundle rb, Long importId, HashSet<String> hashSet);
 	public String parseSMSMacroForAdmin(String parseSMSMacroForAdmin, AdventNetResourceBundle rb, Long importId, HashSet<String> hashSet, ArrayList<Long> resourceIds);
 	public JSONObject parseSMSMacroForUserNotification(String toParseString, AdventNetResourceBundle rb, Long importId, HashSet<String> hashSet, JSONObject currentMobileNoList);
 	public JSONObject parseSMSMacroForUserNotification(String toParseString, AdventNetResourceBundle rb, Long importId, HashSet<String> hashSet, JSONObject currentMobileNoList, ArrayList<Long> resourceIds);
 	/**
 	 * Parses macros for a single resource ID.
 	 */
 	public String parseMacro(AdventNetResourceBundle rb, Long resource, HashSet<String> script);
 	
 	public DataObject getAuditDO();
 	
 	/**
 	 * Takes a customer ID and returns nothing.
 	 */
 	public void getAndSetManagerDetails(Long customerId);

	public JSONObject getObjectProperties();
	
	/**
	 * Maps a list of custom object strings to a list of GUID strings.
	 */
	public List<String> getGuidList(List<String> customObjectList);
	
	/**
	 * Sets the notify type, which getNotifyType returns.
	 */
	public void setNotifyType(Integer notifyType);
	
	public Integer getNotifyType();
	
	public boolean isAutomationAction();
}
