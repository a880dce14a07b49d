/*
 * Builds IAM account records from maps of discovered user attributes, creates those not already in
 * IAM through one batch call under the current user's organisation, then looks up each created
 * user's zuid and maps it back to the discovered id. The group and update methods make no IAM
 * calls: they write a random ZGID or a success status into the maps the caller passed in, so
 * callers read results from those maps. The delete method has an empty body.
 */
package com.calvodex.wsmfw.apf.management;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONObject;

public class ManagementActionDummy {

	/**
	 * Calls the setter only when the key maps to a non-null value, so absent attributes keep the
	 * builder's default; a value that is not a String fails the cast with ClassCastException.
	 */
	private static void setIfPresent(Map<String, Object> userData, String key, Consumer<String> setter) {
		String value = (String) userData.get(key);
		if (value != null) {
			setter.accept(value);
		}
	}

	
	/**
	 * Method to create Users in IAM
	 * 
	 * Brief description 
	 * Users whose USER_NAME already exists in IAM are skipped.
	 * Each created user gets a random numeric password.
	 * Errors are ignored and the users mapped so far are returned.
	 * 
	 * @param disUserIdlist
	 * @return HashMap<Long,String> discovered user id vs zuid of the created users
	 * @throws IAMException
	 */
	public static HashMap<Long,String> createBulkIAMUsers(Map<Long, HashMap<String,Object>> disUserIdlist) throws IAMException
	{
		// Filled only in the final loop after the batch call, so it stays empty if anything
		// earlier throws.
		HashMap<Long,String> zuidMap = new HashMap<>();
		// Holds the USER_NAME of every queued user; failures reported by the batch call are
		// removed before zuids are looked up.
		List<String> successUserList = new ArrayList<>();
		boolean notifyUser = false;
		List<AccountsProto.Account.User> usersToCreate = new ArrayList<>();
		try {
			
			UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
			// The organisation id is derived from the zuid bound to the current thread, and every
			// user in the batch is created under it.
			Long zoid = userAPI.getZOID(ADSSaSThreadLocal.getCurrentZuid());
			HashMap<String, Long> discUserVsMailID = new HashMap<>();
			for (Long discUserId:disUserIdlist.keySet()) {
				HashMap<String, Object> userData = disUserIdlist.get(discUserId);
				Random rd = new SecureRandom();
				
				// nextLong can be negative, so the password text may carry a minus sign, for
				// example -42 becomes "-42".
				Long password = rd.nextLong();
				// Users already in IAM are left out of the batch and of the result; the check
				// looks only at IAM, so two entries with the same USER_NAME are both queued and
				// discUserVsMailID keeps the later id.
				if(userAPI.getUser((String)userData.get("USER_NAME"))==null) {
					AccountsProto.Account.User.UserExtendedInfo.Builder extendedInfoBuilder = AccountsProto.Account.User.UserExtendedInfo.newBuilder();
					setIfPresent(userData, "EMPLOYEE_ID", extendedInfoBuilder::setEmployeeId);
					setIfPresent(userData, "MANAGER_ZUID", extendedInfoBuilder::setManagerZuid);
					AccountsProto.Account.User.UserExtendedInfo userExtendedInfo = extendedInfoBuilder.build();
					// Personal contact fields go into an address of type 2; the company and job
					// fields below go into one of type 1.
					AccountsProto.Account.User.Address.Builder addressBuilder = AccountsProto.Account.User.Address.newBuilder().setAddressType(2);
					setIfPresent(userData, "ADDRESS", addressBuilder::setStreetAddress);
					setIfPresent(userData, "PO_BOX", addressBuilder::setPostBox);
					setIfPresent(userData, "CITY", addressBuilder::setCity);
					setIfPresent(userData, "STATE_PROVINCE", addressBuilder::setState);
					setIfPresent(userData, "ZIP_POSTAL", addressBuilder::setPostalCode);
					setIfPresent(userData, "HOME_PHONE", addressBuilder::setPhone);
					setIfPresent(userData, "COUNTRY", addressBuilder::setCountry);
					setIfPresent(userData, "MOBILE", addressBuilder::setMobile);
					AccountsProto.Account.User.Address userAddress = addressBuilder.build();
					AccountsProto.Account.User.UserLocation.Builder locationBuilder = AccountsProto.Account.User.UserLocation.newBuilder();
					setIfPresent(userData, "OFFICE", locationBuilder::setLocationNameApl);
					AccountsProto.Account.User.UserLocation userLocation = locationBuilder.build();
					AccountsProto.Account.User.Address.Builder workAddressBuilder = AccountsProto.Account.User.Address.newBuilder().setAddressType(1);
					setIfPresent(userData, "COMPANY", workAddressBuilder::setCompanyName);
					setIfPresent(userData, "TITLE", workAddressBuilder::setJobTitle);
					setIfPresent(userData, "SEATING_LOCATION", workAddressBuilder::setSeatingLocation);
					setIfPresent(userData, "FAX", workAddressBuilder::setFax);
					setIfPresent(userData, "TELEPHONE_NUMBER", workAddressBuilder::setPhone);
					AccountsProto.Account.User.Address userWorkAddress = workAddressBuilder.build();
					// USER_NAME is also the primary email, and the same string keys
					// discUserVsMailID and successUserList, which is how failures and zuids are
					// matched back to discovered ids.
					AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId((String)userData.get("USER_NAME")).setIsPrimary(true).setIsVerified(true).build();
					AccountsProto.Account.User.Password userPassword = AccountsProto.Account.User.Password.newBuilder().setPassword(String.valueOf(password)).build();
					// Missing USERROLE and date values default to 0 and 0L; present ones must be
					// an Integer and Longs or the casts throw.
					AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setFirstName((String)userData.get("FIRST_NAME")).setUserRole((int)userData.getOrDefault("USERROLE",0)).setDateOfJoining((Long)userData.getOrDefault("DATEOFBIRTH", 0L)).setDateOfJoining((Long)userData.getOrDefault("DATEOFJOINING", 0L)).setPassword(userPassword).addUserEmail(userEmail).addAddress(userWorkAddress).addAddress(userAddress).setUserExtendedInfo(userExtendedInfo).setUserLocation(userLocation).setUserStatus(1).setUserType(AccountsConstants.UserType.USER.name());
					setIfPresent(userData, "LAST_NAME", userBuilder::setLastName);
					setIfPresent(userData, "DISPLAY_NAME", userBuilder::setDisplayName);
					setIfPresent(userData, "DESCRIPTION", userBuilder::setAboutMe);
					setIfPresent(userData, "GENDER", userBuilder::setGender);
					setIfPresent(userData, "LANGUAGE", userBuilder::setLanguageCode);
					AccountsProto.Account.User zohoUser = userBuilder.build();
					usersToCreate.add(zohoUser);
					discUserVsMailID.put((String)userData.get("USER_NAME"), discUserId);
					successUserList.add((String)userData.get("USER_NAME"));
					
				}
			}
			// All queued users go out in one call, with notifyUser passed as false.
			List<AccountsProto.Account.User> users = userAPI.createOrgUsers(String.valueOf(zoid), usersToCreate, notifyUser);
			// users returned here are the ones that could not be created
			if (users != null && users.size() > 0) {
				for(AccountsProto.Account.User faileduser:users) {
					// Each failed user is matched by its first email, the USER_NAME set above;
					// List.remove(Object) drops one matching entry.
					successUserList.remove(faileduser.getUserEmail(0).getEmailId());
				}
			}
			for(String createdUserEmailID:successUserList) {
				// zuids are fetched one user at a time after creation, because the batch result
				// lists only the failures.
				String zuid = IAMProxy.getInstance().getUserAPI().getUser(createdUserEmailID).getZuid();
				zuidMap.put(discUserVsMailID.get(createdUserEmailID), zuid);
			} 
			
		}catch(Exception e) {
			
		}
		return zuidMap;
	}
	
	/**
	 * Dummy group creation: puts a random value under the key 'ZGID'
	 * in each group's attribute map.
	 * 
	 * @param groupAttribDetails
	 */
	public static void createBulkIAMGroups(Collection<HashMap<String,Object>> groupAttribDetails) {
		// Each map gets a fresh random Long under ZGID, replacing any value already there.
		for(Map groupAttribValues:groupAttribDetails) {
			Random rd = new Random();
			Long zgid = rd.nextLong();
			groupAttribValues.put("ZGID", zgid);
		}
		
	}
	
	
	/**
	 * Dummy user update: marks every user update as successful.
	 * 
	 * @param userUpdateDetails
	 */
	public static void bulkUpdateIAMUsers(Map<Long, JSONObject> userUpdateDetails) {
		for(Long aaaUserID:userUpdateDetails.keySet()) {
			// Each JSONObject is marked successful in place; a key mapped to null would throw
			// NullPointerException here.
			userUpdateDetails.get(aaaUserID).put("MGMT_ACTION_STATUS", "MGMT_ACTION_SUCCESS");
		}
		
	}
	
	/**
	 * Dummy user deletion; does nothing.
	 * 
	 * @param zuids
	 */
	public static void bulkDeleteIAMUser(List<String> zuids) {
		
	}
	
	/**
	 * Marks each group's JSONObject successful in place, the same way bulkUpdateIAMUsers does for
	 * users.
	 */
	public static void bulkUpdateIAMGroups(Map<Long, JSONObject> groupUpdateDetails) {
		for(Long apfGroupId:groupUpdateDetails.keySet()) {
			groupUpdateDetails.get(apfGroupId).put("MGMT_ACTION_STATUS", "MGMT_ACTION_SUCCESS");
		}
	}
}
