/*
 * Sends push notifications through a service provider interface obtained from PNEnrollmentHandler
 * and turns the provider's reply string into a JSON result. Each public send method records the
 * send time, calls a matching ...ToPushServer method, passes the raw reply to handleResponse, then
 * adds PN_SENT_DEVICE_COUNT. The ...ToPushServer method looks up the device rows and groups their
 * tokens by bundle id before calling the provider. handleResponse either maps a known error code
 * to a message key or parses the per-provider delivery reports into DELIVERY_DETAILS. The device
 * count is stored in an instance field by the ...ToPushServer step, so it must run before that
 * count is read.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds push notification requests, invokes the service provider
 * interface and handles the response.
 */
public class SendPushNotification implements PushNotificationConstants{
	
	/**
	 * isCorrectMsgFormat requires every entry except the last and allows at most as many keys as
	 * this array has entries.
	 */
	private static final String[] MESSAGE_ATTRIBUTES = {"TITLE", "MESSAGE", "CUSTOM_ATTRIBUTES"};
	/**
	 * Created on the first getInstance call and then shared, so uniqueActivePNDeviceCount is
	 * shared by every caller of that instance.
	 */
	private static SendPushNotification handle = null;
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public static SendPushNotification getInstance(){
		if(handle == null) handle = new SendPushNotification();
		return handle;
	}
	
	/**
	 * Set by sendBulkNotificationToPushServer and sendNotificationToPushServer from the looked-up
	 * device rows. It is not reset when the lookup returns null, so it keeps the count from the
	 * last call that found device data.
	 */
	private int uniqueActivePNDeviceCount = 0;
	
	/**
	 * Sends the same notification to all devices of the given mobile users.
	 * @param subject
	 * @param message
	 * @param customAttributes
	 * @param mobUserList
	 * @param machineDomainNames
	 * @return
	 */
	public JSONObject sendBulkNotification(String subject, String message, JSONObject customAttributes,ArrayList mobUserList, String machineDomainNames) {
		JSONObject response = null;
		try{
			// Taken before the server call, so every report entry's SENT_TIME is no later than its
			// DELIVERED_TIME.
			Long sentTime = System.currentTimeMillis();
			String serverResponse = sendBulkNotificationToPushServer(subject, message, customAttributes, mobUserList, machineDomainNames);
			// handleResponse creates its result object before any parsing, so it returns an object
			// here even when the reply cannot be read; that object then simply has no STATUS.
			response = handleResponse(serverResponse,sentTime,mobUserList);
			response.put("PN_SENT_DEVICE_COUNT",uniqueActivePNDeviceCount);
		}
		catch(Exception e){
			// Any exception leaves response null, so callers must allow a null result.
			logger.log(Level.INFO," ",e);
		}
		return response;
	}
	
	/**
	 * Sends the same notification to the given list of devices.
	 * @param subject
	 * @param message
	 * @param customAttributes
	 * @param deviceIdsList
	 * @param machineDomainNames
	 * @return
	 */
	public JSONObject sendBulkNotificationToDevices(String subject, String message, JSONObject customAttributes, ArrayList deviceIdsList, String machineDomainNames) {
		JSONObject response = null;
		try{
			Long sentTime = System.currentTimeMillis();
			// The true flag makes the lookup work by device instead of by user and makes
			// authentication-failure filtering match on DEVICE_INSTALLATION_ID.
			String serverResponse = sendBulkNotificationToPushServer(subject, message, customAttributes, deviceIdsList, machineDomainNames,true);
			response = handleResponse(serverResponse,sentTime,deviceIdsList,true);
			response.put("PN_SENT_DEVICE_COUNT",uniqueActivePNDeviceCount);
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);
		}
		return response;
	}

	
	/**
	 * Sends a per user message to the devices of the given login ids.
	 * @param loginIds
	 * @param perMobileDeviceNotifyingUserPayload message body per login id
	 * @param mobUserList
	 * @param machineDomainNames
	 * @return
	 */
	public JSONObject sendNotification(Long []loginIds , JSONObject perMobileDeviceNotifyingUserPayload,ArrayList mobUserList, String machineDomainNames) {
		JSONObject response = null;
		try{
			Long sentTime = System.currentTimeMillis();
			String serverResponse = sendNotificationToPushServer(loginIds, perMobileDeviceNotifyingUserPayload,mobUserList,machineDomainNames);
			response = handleResponse(serverResponse,sentTime,mobUserList);
			response.put("PN_SENT_DEVICE_COUNT",uniqueActivePNDeviceCount);
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);
		}
		return response;
	}
	
	
	/**
	 * Overload for user lists; it passes false so filtering is provider-based on users rather than
	 * devices.
	 */
	public static JSONObject handleResponse(String returnValue,Long sentTime,ArrayList mobUserList){
		return handleResponse(returnValue, sentTime,mobUserList,false);
	}
	
	/**
	 * 
	 * @param returnValue
	 * @param sentTime
	 * @param mobUserList
	 * @param pnSentToDevices true if pn sent to enterprise devices
	 * @return
	 */
	public static JSONObject handleResponse(String returnValue,Long sentTime,ArrayList mobUserList ,boolean pnSentToDevices)
	{
		JSONArray notifiedUserList = new JSONArray();
		JSONObject notificationResponse = null;
		try {
			notificationResponse = new JSONObject();
			// Each fixed error code from the send step is mapped to a message key; '||' joins a
			// general failure key with a specific one. Any other value falls through to JSON
			// parsing.
			if(returnValue.equalsIgnoreCase("ERROR_CODE:80030NO")){
				returnValue = "ads.push_notification.failure||ads.push_notification_failure.empty_pn_userlist";
			}
			else if(returnValue.equalsIgnoreCase("ERROR_CODE:80050NPN")){
				returnValue = "ads.push_notification.failure||ads.push_notification_failure.empty_active_pn_userlist";
			}
			else if (returnValue.equalsIgnoreCase("ERROR_CODE:70040R") || returnValue.equalsIgnoreCase("ERROR_CODE:71143L")){
				returnValue =  "ads.push_notification.failure||ads.push_notification.server_internal_error";
			}
			else if (returnValue.equalsIgnoreCase("ERROR_CODE:70070NW")) {
				returnValue = "ads.push_notification.failure||ads.push_notification.url_error";
			}
			else if (returnValue.equalsIgnoreCase("SERVER_REACHING_ERROR")){
				returnValue = "ads.push_notification.mpns_reaching_error";
			}
			else {
				// A reply that is not JSON, such as INCORRECT_MSG_FORMAT or a null reply, throws
				// in the parse below or in the checks above; the exception is logged and the
				// result has no STATUS.
				Long deliveredTime = System.currentTimeMillis();
			    JSONObject responseBody = new JSONObject(returnValue);
				logger.log(Level.FINEST, "Response Body =" +responseBody);
				// STATUS_BLOCK holds the overall STATUS plus one status per provider key.
				// Converting it to a string and parsing it again accepts either an object or a
				// JSON string.
				JSONObject notificationStatus = new JSONObject(""+responseBody.get("STATUS_BLOCK"));
				String status = (String) notificationStatus.get("STATUS");
				// Removing STATUS leaves only provider keys, so the loop below visits providers
				// only.
				notificationStatus.remove("STATUS");
				responseBody.remove("STATUS_BLOCK");
				// Per-provider results are read only for SUCCESS and ERROR_CODE:70050A; other
				// statuses are just mapped to message keys.
				if (status.equals("SUCCESS") || status.equals("ERROR_CODE:70050A")) {
					// Stays true only if no provider reports SUCCESS, which turns the overall
					// result into an authentication failure.
					boolean  bothFailed = true;
					Iterator keys = notificationStatus.keys(); //status for success and failure devices
			    	while(keys.hasNext()){
			    		
						String responsekey = (String) keys.next();
						// The provider name is the text after the key's last hyphen.
						String providerName = getProviderName(""+responsekey);
					 	if((""+notificationStatus.get(responsekey)).equalsIgnoreCase("SUCCESS")){
							bothFailed = false;
				        	// Each provider's device report sits in the top-level reply under the
				        	// same key as its status.
				        	JSONObject devicesDeliveryStatus = (JSONObject) responseBody.get(responsekey);
				        	parseDeliveryCategories(devicesDeliveryStatus,sentTime,deliveredTime,providerName,notifiedUserList);
			        	} 
			        	else {	//authentication failure
							notificationResponse.put(responsekey+"_AUTHENTICATION_FAILURE",PNEnrollmentHandler.getAuthenticationFailureMsg(""+responsekey,""+notificationStatus.get(responsekey)));
				    		// When a provider fails, every listed user or device belonging to it
				    		// is reported with that provider's failure message, so nothing in the
				    		// list is left unreported.
				    		if(mobUserList != null && mobUserList.size() != 0)
				    		{	
				    			List<String> filteredMobUserList =null;
				    			if(pnSentToDevices){
				    				filteredMobUserList = PNEnrollmentHandler.filterProviderBasedDevices(mobUserList,responsekey, "DEVICE_INSTALLATION_ID");
				    			}
				    			else{
				    				filteredMobUserList = PNEnrollmentHandler.filterProviderBasedDevices(mobUserList,responsekey);
				    			}
				    			if(filteredMobUserList != null)
				    			{
				    				generateDeliveryReport(filteredMobUserList,PNEnrollmentHandler.getNotificationStatusFailureMsg(""+notificationStatus.get(responsekey)),null,sentTime,deliveredTime,providerName,notifiedUserList);
				    			}
				    		}
			        	}
			    	}
					returnValue = "success";
					notificationStatus.length();
					
					if(bothFailed){
						returnValue = "ads.push_notification.failure||ads.push_notification.authentication_failure||ads.push_notification.verify_proxy";
					}
			        notificationResponse.put("DELIVERY_DETAILS",notifiedUserList);
				}
				else if(status.equals("ERROR_CODE:70080BL")){
					returnValue = "ads.push_notification.failure||ads.push_notification.failure_block";
				}
				else if(status.equals("ERROR_CODE:70030P")){
					returnValue = "ads.push_notification.failure||ads.push_notification.profile_mismatch";
				}
				else if(status.equals("WAITING")){
					returnValue =  "ads.push_notification.push_enable.request_being_waiting";
				}
				else if(status.equals("INACTIVE")){
					returnValue = "ads.push_notification.push_enable.inactive_mode";
				}
				else if(status.equals("ERROR_CODE:70010U")){
					returnValue =  "ads.push_notification.failure||ads.push_notification.request_expired";
				}
				else if(status.equals("ERROR_CODE:7000T")){
					returnValue = "ads.push_notification.failure||ads.push_notification.limit_exceed";
				}
				else if(status.equals("ERROR_CODE:70020I")){
					returnValue = "ads.push_notification.failure||ads.push_notification.invalid_user";
				}
				// This check sits outside the else-if chain above, so ERROR_CODE:70040R always
				// ends with the server-internal-error key.
				if(status.equalsIgnoreCase("ERROR_CODE:70040R"))
				{
					returnValue =  "ads.push_notification.failure||ads.push_notification.server_internal_error";
				}
			}
			notificationResponse.put("STATUS",returnValue);
		} 
		catch (JSONException e) {
			logger.log(Level.INFO," ",e);
		}
		catch (Exception e) {
			logger.log(Level.INFO," ",e);
		}
		return notificationResponse;
	}
	
	/**
	 * Expects SUCCESSFUL_DEVICES as an array of tokens, and FAILURE_DEVICES and EXPIRED_DEVICES as
	 * objects keyed by token. A missing or mistyped key throws, and the categories after it are
	 * skipped.
	 */
	private static void parseDeliveryCategories(JSONObject deviceReport,Long sentTime,Long deliveredTime, String providerName,JSONArray notifiedUserList)
	{
		try
		{
			JSONArray successfulDevices = deviceReport.getJSONArray("SUCCESSFUL_DEVICES");
			if(successfulDevices.length()>0){
				List<String> androidTargets = convertJSONArray2List(successfulDevices);
				generateDeliveryReport(androidTargets,"ads.push_notification.pn_sent_success_txt",null,sentTime,deliveredTime,providerName,notifiedUserList);
			}
			JSONObject failureDevices = (JSONObject) deviceReport.get("FAILURE_DEVICES");
			if(failureDevices.length()>0)
			{
				getJSONKeys(failureDevices);
				List<String> failureTokens = convertJSONObject2List(failureDevices);
				if(failureTokens != null)
				{
					// An empty default status is passed because generateDeliveryReport picks each
					// token's status from its failure reason.
					generateDeliveryReport(failureTokens,"",failureDevices,sentTime,deliveredTime,providerName,notifiedUserList);
					// Only NotRegistered, InvalidRegistration or eSTATUS reasons deactivate a
					// device; other failures are reported but left active.
					List<String> invalidDevices = filterInvalidDevices(failureDevices); //Not Registered, Invalid Registration & eSTATUS
					PNEnrollmentHandler.deactivateUninstalledDevices(invalidDevices);
				}
			}
			JSONObject expiredDevices = (JSONObject)deviceReport.get("EXPIRED_DEVICES");
			if(expiredDevices.length()>0){
				List<String> expiredDeviceTokens = convertJSONObject2List(expiredDevices);
				if(expiredDeviceTokens != null)
				{
					// The whole expired object is passed along, so each token's replacement value
					// can be looked up by that token.
					PNEnrollmentHandler.updateCanonicalIds(expiredDeviceTokens,expiredDevices);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO," ", e);
		}
	}
	private static List<String> filterInvalidDevices(JSONObject failureDevicesTokens) throws Exception{
		List<String> invalidDevices = new ArrayList<String>();
		Iterator it = failureDevicesTokens.keys();
		while(it.hasNext())
		{
			String token = (String) it.next();
			// NotRegistered and InvalidRegistration must match exactly, while eSTATUS only needs
			// to appear within the reason.
			if(failureDevicesTokens.optString(token).equals("NotRegistered") || failureDevicesTokens.optString(token).equals("InvalidRegistration") || failureDevicesTokens.optString(token).contains("eSTATUS"))
			{		
				invalidDevices.add(token);
			}
		}
		return invalidDevices;
	}
	
	/**
	 * Relies on getUserList returning one user object per token in the same order, because entry i
	 * of userProps is paired with token i.
	 */
	private static void generateDeliveryReport(List<String> appTokens,String status,JSONObject failureTokens,Long sentTime,Long deliveredTime, String providerName,JSONArray notifiedUserList) throws Exception{
		JSONArray userProps = PNEnrollmentHandler.getUserList(appTokens);
		int length = appTokens.size();
		for(int i=0;i<length;i++){
			String mDeviceToken = ""+appTokens.get(i);
			JSONObject p = (JSONObject)userProps.get(i);
			if(failureTokens != null){
				// Reasons are matched the same way as in filterInvalidDevices, so deactivated
				// tokens and their reported status agree.
				if(failureTokens.optString(mDeviceToken).equals("InvalidRegistration")){
					status = "ads.push_notification.push_invalid_device_token";
				}
				else if(failureTokens.optString(mDeviceToken).equals("NotRegistered")){
					status = "ads.push_notification.push_not_registered_device";
				}
				else if(failureTokens.optString(mDeviceToken).contains("eSTATUS")){
					status = "ads.push_notification.failure";
				}
			}
			p.put("DEVICE_TOKEN",mDeviceToken);
			p.put("STATUS", status);
			p.put("SENT_TIME", sentTime);
			p.put("DELIVERED_TIME",deliveredTime);
			p.put("PROVIDER_NAME", providerName);
			// The user object from getUserList is added with the delivery fields on it, one entry
			// per token.
			notifiedUserList.put(p);
		}	
	}
	
	private static List<String> convertJSONArray2List(JSONArray inputArray) throws Exception{
		List<String> outputList = new ArrayList<String>();
		int i = 0,length = inputArray.length();
		for(i=0;i<length;i++)
		{
			// optString turns a non-string element into its text form and a missing element into
			// an empty string.
			outputList.add(inputArray.optString(i).toString());
		}
		return outputList;
	}
	private static List<String> convertJSONObject2List(JSONObject failureTokens)  throws Exception{
		String[] failureTokensKeys = getJSONKeys(failureTokens);
		// Callers treat null as "no tokens" and skip reporting.
		if(failureTokensKeys==null) return null;
		// Arrays.asList gives a fixed-size list backed by the key array, in the order
		// JSONObject.names returned.
		List<String> appTokens = Arrays.asList(failureTokensKeys);
		return appTokens;
	}
	public static String getProviderName(String providerKey){
		
	    String providerName="";
		try{
			// The lookahead splits only at the last hyphen. For example, "a-b-c" gives ["a-b",
			// "c"] and the name "c"; a key with no hyphen gives one element, so keys[1] throws and
			// "" is returned.
			String[] keys = providerKey.split("-(?=[^-]*$)");
			providerName = keys[1];
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);
		}
		return providerName;
		
	}
	
	/**
	 * get the JSONObject Keys 
	 * @param dataObj
	 * @return
	 */
	public static String[] getJSONKeys(JSONObject dataObj)
	{
		try
		{
			// Any failure, including a null names array, is logged and gives null, as callers
			// expect.
			if(dataObj==null) return null;
			JSONArray keyNames = dataObj.names();
			int len = keyNames.length();
			String []keys = new String[len];
			for(int i=0;i<len;i++)
			{
				keys[i] = (String) keyNames.get(i);
			}
			return keys;
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);
			return null;
		}
	}
	
	/**
	 * Checks that the message body has the mandatory attributes and no extra ones.
	 * @param messageBody
	 * @return
	 */
	public static Boolean isCorrectMsgFormat(JSONObject messageBody){
		try{
			// length is 3 - 1 = 2, so only TITLE and MESSAGE are required; CUSTOM_ATTRIBUTES is
			// optional.
			int length = MESSAGE_ATTRIBUTES.length - 1;
			for(int i=0;i<length;i++){
				if(!messageBody.has(MESSAGE_ATTRIBUTES[i])){
					return false;
				}
			}
			JSONArray attributes = messageBody.names();
			int attLen = attributes.length();
			// A body with more than 3 keys is rejected. For example, TITLE, MESSAGE,
			// CUSTOM_ATTRIBUTES and one more key gives attLen 4, so false.
			if(attLen > length+1){  
				return false;
			}
		}
		catch(Exception e ){
			logger.log(Level.INFO," ",e);
		}
		return true;
	}
	
	public String sendBulkNotificationToPushServer(String subject, String message, JSONObject customAttributes,ArrayList mobUserList, String machineDomainNames){
		return sendBulkNotificationToPushServer(subject, message, customAttributes, mobUserList, machineDomainNames, false);
	}
	
	public String sendBulkNotificationToPushServer(String subject, String message, JSONObject customAttributes, ArrayList mobUserList, String machineDomainNames,boolean sendPNToDevices){
	
		String response = null;
		JSONObject platformBasedDataObject=null;
		platformBasedDataObject = new JSONObject();
		JSONArray providerBasedDeviceToken = null;
		try{
			JSONArray mobileData = null;
			if(!sendPNToDevices){
				mobileData = PNEnrollmentHandler.getAppData(mobUserList);
			}
			else{
				mobileData = PNEnrollmentHandler.getAppDataForDevice(mobUserList);
			}
			// Returns the code that handleResponse maps to the empty-active-list message.
			if(mobileData == null) return "ERROR_CODE:80050NPN";
			uniqueActivePNDeviceCount = PNEnrollmentHandler.getUniqueLoginIdCount(mobileData);
			// Counts every looked-up row, including rows that fail to parse below.
			int deviceCount = mobileData.length();
			JSONObject messageBody = PNEnrollmentHandler.getMessageBody(subject, message, customAttributes);
			// A null body from getMessageBody gets the same result as a body that fails
			// isCorrectMsgFormat.
			if(messageBody == null) return "INCORRECT_MSG_FORMAT";
			// Builds {bundleId: [tokens]}. For example, rows (t1,A), (t2,A), (t3,B) give
			// {"A":["t1","t2"],"B":["t3"]}.
			for (int i = 0; i < mobileData.length(); i++) { // groups the device tokens by bundle id
				try{
					JSONObject mobileDeviceDataObject = mobileData.getJSONObject(i);
					if (mobileDeviceDataObject != null) {
						String appToken = null;
						String bundleId = null;
						appToken = mobileDeviceDataObject.optString("MAPP_TOKEN", null);
						bundleId = mobileDeviceDataObject.optString("MAPP_BUNDLE_ID", null);
						if (!platformBasedDataObject.has(bundleId)) { // first entry for this bundle id
							providerBasedDeviceToken = new JSONArray();
						}
						else { // further entries for the same bundle id
							providerBasedDeviceToken = (JSONArray) platformBasedDataObject.get(bundleId);
						}
						providerBasedDeviceToken.put(appToken);
						// Putting the array back after a new one is created registers the bundle
						// id; for an existing id it replaces the array with itself.
						platformBasedDataObject.put(bundleId, providerBasedDeviceToken);
					}
				}catch(Exception e){
					// A bad row is logged and skipped, so the other devices are still sent.
					logger.log(Level.INFO," ",e);
				}
			} // end of for

			if(isCorrectMsgFormat(messageBody)){
				PNServiceProviderInterface notificationObj = PNEnrollmentHandler.getServiceProviderInstance();
				// The provider receives one shared message body for all tokens, plus the total row
				// count.
				response = notificationObj.sendSingleMsgNotification(platformBasedDataObject, messageBody, deviceCount, machineDomainNames);
			}
			else response = "INCORRECT_MSG_FORMAT";
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);
		}
		return response;
	}	
		
	public String sendNotificationToPushServer(Long []loginIds , JSONObject perMobileDeviceNotifyingUserPayload,ArrayList mobUserList, String machineDomainNames){
		
		String response = null;
		JSONObject platformBasedDataObject = null;
		platformBasedDataObject = new JSONObject();
		JSONArray providerBasedDeviceToken = null;
		JSONArray mobileData = PNEnrollmentHandler.getAppData(loginIds);
		// Same empty-list code as the bulk path, before the count field is updated.
		if(mobileData == null) return "ERROR_CODE:80050NPN";
		uniqueActivePNDeviceCount= PNEnrollmentHandler.getUniqueLoginIdCount(mobileData);
		// Computed before exemptions, so exempted devices are still counted here.
		int deviceCount = mobileData.length();
		
		for (int i = 0; i < mobileData.length(); i++) { // iterates to parse the user list
			try {
				JSONObject mobileDeviceDataObject = mobileData.getJSONObject(i);
				if (mobileDeviceDataObject != null) {
					String loginId;
					String appToken = null;
					String bundleId = null;
					appToken = mobileDeviceDataObject.optString("MAPP_TOKEN", null);
					bundleId = mobileDeviceDataObject.optString("MAPP_BUNDLE_ID", null);
					loginId = mobileDeviceDataObject.optString("LOGIN_ID", null);
					// A login id with no payload makes getJSONObject throw; that device is logged
					// and skipped.
					JSONObject messageBody = perMobileDeviceNotifyingUserPayload.getJSONObject(loginId);
					if(messageBody.has("EXEMPTED_DEVICE_TOKEN")){
						String exemptedDeviceTokens = messageBody.getJSONArray("EXEMPTED_DEVICE_TOKEN").toString();				
						// The test is a substring check on the JSON text of the exempted array, so
						// a matching token leaves this device out.
						if(exemptedDeviceTokens.contains(appToken)) continue;	
					}
					if (!platformBasedDataObject.has(bundleId)) { // first entry for this bundle id
						providerBasedDeviceToken = new JSONArray();
					}
					else { // further entries for the same bundle id
						providerBasedDeviceToken = (JSONArray) platformBasedDataObject.get(bundleId);
					}
					// Unlike the bulk path, each entry carries its own token and message body, so
					// users can get different messages.
					JSONObject perUserPayload = new JSONObject();
					perUserPayload.put("MAPP_TOKEN", appToken);
					perUserPayload.put("MESSAGE_BODY", messageBody);
					providerBasedDeviceToken.put(perUserPayload);
					platformBasedDataObject.put(bundleId, providerBasedDeviceToken);
				}
			} catch (Exception e) {
				logger.log(Level.INFO," ",e);
			}
		}
		try {
			PNServiceProviderInterface notificationObj = PNEnrollmentHandler.getServiceProviderInstance();
			// The provider sends each entry's own body, grouped by bundle id.
			response = notificationObj.sendPerDeviceMsgNotification(platformBasedDataObject, deviceCount, machineDomainNames);
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);
		}
		return response;
	}
	

}
