/*
 * Models one directory user as string fields, a JSON array of group memberships and an image hex
 * string. An instance can be built from a keyed JSON object, from a positional seven-element JSON
 * array, from seven explicit strings, or through setters. toJsonObject writes back only the fields
 * that are non-null and not "-", and memberOf only when it is non-empty. objectGUID, ouName,
 * distinguishedName and objectSID are never written by toJsonObject, so they appear only through
 * getters and toString.
 */
package com.adventnet.sym.adsm.serverapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUser {

	private String objectGUID=null;
	private String ouName=null;
	private String samAccountName;
	private String distinguishedName=null;
	private String displayName=null;
	/**
	 * objectSID and userPrincipalName start as "-", the value toJsonObject treats as empty. A user
	 * whose principal name was never set therefore has no userPrincipalName key in its JSON.
	 */
	private String objectSID="-";
	private String userPrincipalName="-";
	private String fullName=null;
	private String lockedStatus=null;
	private String accountStatus=null;
	private String pwdStatus=null;
	private String accountStatusKey=null;
	private String pwdStatusKey=null;
	private String emailId=null;
	private String empId=null;
	private String telephoneNo=null;
	private String department=null;
	private String primaryGroup=null;
	private JSONArray memberOf=null;
	private String  hexValOfImage=null;

	public AdUser() {
	}

	public void setLockedStatus(String lockedStatus) {
		this.lockedStatus = lockedStatus;
	}


	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public void setAccountStatusKey(String accountStatus) {
		this.accountStatusKey = accountStatus;
	}

	public void setPwdStatus(String pwdStatus) {
		this.pwdStatus = pwdStatus;
	}

	public void setPwdStatusKey(String pwdStatus) {
		this.pwdStatusKey = pwdStatus;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	/**
	 * Each field is emitted only when it is neither null nor "-". Example: samAccountName "jdoe",
	 * fullName "-", department null and userPrincipalName left at its default give
	 * {"sAMAccountName":"jdoe"} plus any other populated fields.
	 */
	public JSONObject toJsonObject(){
		JSONObject jsonObject=new JSONObject();
		try {
			if(samAccountName!= null  && !samAccountName.equals("-")){
				jsonObject.put("sAMAccountName", samAccountName);
			}
			if(userPrincipalName!= null  && !userPrincipalName.equals("-")){
				jsonObject.put("userPrincipalName", userPrincipalName);
			}
			if(fullName!= null  && !fullName.equals("-")){
				jsonObject.put("fullName", fullName);
			}

			if(lockedStatus!= null  && !lockedStatus.equals("-")){
				jsonObject.put("lockedStatus", lockedStatus);
			}
			if(pwdStatus!= null  && !pwdStatus.equals("-")){
				jsonObject.put("pwdStatus", pwdStatus);
			}
			if(pwdStatusKey!= null  && !pwdStatusKey.equals("-")){
				jsonObject.put("pwdStatusKey", pwdStatusKey);
			}

			if(accountStatus!= null  && !accountStatus.equals("-")){
				jsonObject.put("accountStatus", accountStatus);
			}
			if(accountStatusKey!= null  && !accountStatusKey.equals("-")){
				jsonObject.put("accountStatusKey", accountStatusKey);
			}
			if(emailId!= null  && !emailId.equals("-")){
				jsonObject.put("emailId", emailId);
			}
			if(empId!= null  && !empId.equals("-")){
				jsonObject.put("empId", empId);
			}
			if(telephoneNo!= null  && !telephoneNo.equals("-")){
				jsonObject.put("telephoneNo", telephoneNo);
			}
			if(department!= null  && !department.equals("-")){
				jsonObject.put("department", department);
			}
			if(displayName!= null  && !displayName.equals("-")){
				jsonObject.put("displayName", displayName);
			}
			if(primaryGroup!= null  && !primaryGroup.equals("-")){
				jsonObject.put("primaryGroup", primaryGroup);
			}
			// An empty memberOf array, such as one built from an empty list by setMemberOf, is
			// left out just as a null one is.
			if(memberOf!= null  && memberOf.length()!=0){
				jsonObject.put("memberOf", memberOf);
			}if(hexValOfImage!= null  && !hexValOfImage.equals("-")){
				jsonObject.put("hexValOfImage", hexValOfImage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
	/**
	 * Reads the same key names that toJsonObject writes, so that output can be fed back in.
	 * memberOf and hexValOfImage are not read, so a round trip loses them. objectSID is read here
	 * but never written by toJsonObject. An absent key leaves the field at its default, null or
	 * "-".
	 */
	public AdUser(JSONObject jsonObj) {
		if(jsonObj.has("sAMAccountName")){
			this.samAccountName=jsonObj.optString("sAMAccountName");
		}
		if(jsonObj.has("userPrincipalName")){
			this.userPrincipalName=jsonObj.optString("userPrincipalName");
		}
		if(jsonObj.has("fullName")){
			this.fullName=jsonObj.optString("fullName");
		}
		if(jsonObj.has("lockedStatus")){
			this.lockedStatus=jsonObj.optString("lockedStatus");
		}
		if(jsonObj.has("pwdStatus")){
			this.pwdStatus=jsonObj.optString("pwdStatus");
		}	
		if(jsonObj.has("pwdStatusKey")){
			this.pwdStatusKey=jsonObj.optString("pwdStatusKey");
		}
		if(jsonObj.has("accountStatus")){
			this.accountStatus=jsonObj.optString("accountStatus");
		}
		if(jsonObj.has("accountStatusKey")){
			this.accountStatusKey=jsonObj.optString("accountStatusKey");
		}
		if(jsonObj.has("objectSID")){
			this.objectSID=jsonObj.optString("objectSID");
		}
		if(jsonObj.has("displayName")){
			this.displayName=jsonObj.optString("displayName");
		}
		if(jsonObj.has("department")){
			this.department=jsonObj.optString("department");
		}
		if(jsonObj.has("telephoneNo")){
			this.telephoneNo=jsonObj.optString("telephoneNo");
		}
		if(jsonObj.has("empId")){
			this.empId=jsonObj.optString("empId");
		}
		if(jsonObj.has("emailId")){
			this.emailId=jsonObj.optString("emailId");
		}
		if(jsonObj.has("primaryGroup")){
			this.primaryGroup=jsonObj.optString("primaryGroup");
		}

	}
	/**
	 * The parameter order matches the array positions used by the JSONArray constructor: GUID, OU,
	 * account name, distinguished name, display name, SID, principal name.
	 */
	public AdUser(String objectGUID, String ouName, String sAMAccountName,
			String distinguishedName, String displayName, String objectSID,
			String userPrincipalName) {
		super();
		this.objectGUID = objectGUID;
		this.ouName = ouName;
		this.samAccountName = sAMAccountName;
		this.distinguishedName = distinguishedName;
		this.displayName = displayName;
		this.objectSID = objectSID;
		this.userPrincipalName = userPrincipalName;
	}

	/**
	 * Positions 0 to 6 map to objectGUID, ouName, samAccountName, distinguishedName, displayName,
	 * objectSID and userPrincipalName. getString throws on a missing or unreadable index, and the
	 * catch prints the error while keeping the fields already assigned. Example: a four-element
	 * array fills the first four fields, leaving displayName null and objectSID "-".
	 */
	public AdUser(JSONArray jsonObj) {
		try {
			this.objectGUID=jsonObj.getString(0);
			this.ouName=jsonObj.getString(1);
			this.samAccountName=jsonObj.getString(2);
			this.distinguishedName=jsonObj.getString(3);
			this.displayName=jsonObj.getString(4);
			this.objectSID=jsonObj.getString(5);
			this.userPrincipalName=jsonObj.getString(6);
			// Runs only when all seven reads succeed, because any failure jumps to the catch
			// first.
			System.out.println(" AdUser:"+this.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Covers the identity and status fields only. The key fields and contact details such as
	 * emailId, department, memberOf and the image are not included.
	 */
	@Override
	public String toString() {
		return "AdUser [objectGUID=" + objectGUID + ", ouName=" + ouName
				+ ", samAccountName=" + samAccountName
				+ ", distinguishedName=" + distinguishedName + ", displayName="
				+ displayName + ", objectSID=" + objectSID
				+ ", userPrincipalName=" + userPrincipalName + ", fullName="
				+ fullName + ", lockedStatus=" + lockedStatus
				+ ", accountStatus=" + accountStatus + ", pwdStatus="
				+ pwdStatus + "]";
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public String getLockedStatus() {
		return lockedStatus;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public String getAccountStatusKey() {
		return accountStatusKey;
	}

	public String getPwdStatus() {
		return pwdStatus;
	}

	public String getPwdStatusKey() {
		return pwdStatusKey;
	}


	public String getSamAccountName() {
		return samAccountName;
	}

	public void setSamAccountName(String sAMAccountName) {
		this.samAccountName = sAMAccountName;
	}

	public String getOuName() {
		return ouName;
	}

	public void setOuName(String ouName) {
		this.ouName = ouName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getObjectGUID() {
		return objectGUID;
	}

	public void setObjectGUID(String objectGUID) {
		this.objectGUID = objectGUID;
	}

	public String getObjectSID() {
		return objectSID;
	}

	public void setObjectSID(String objectSID) {
		this.objectSID = objectSID;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getEmpId() {
		return empId;
	}

	public void setEmpId(String empId) {
		this.empId = empId;
	}

	public String getTelephoneNo() {
		return telephoneNo;
	}

	public void setTelephoneNo(String telephoneNo) {
		this.telephoneNo = telephoneNo;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPrimaryGroup() {
		return primaryGroup;
	}

	public void setPrimaryGroup(String primaryGroup) {
		this.primaryGroup = primaryGroup;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made to it by the caller show up in
	 * later toJsonObject output.
	 */
	public JSONArray getMemberOf() {
		return memberOf;
	}

	/**
	 * Copies the list's elements, in order, into a new JSONArray. Later changes to the caller's
	 * list therefore do not affect this user. A null list fails at memberOf.size().
	 */
	public void setMemberOf(ArrayList memberOf) {
		JSONArray jsonArray=new JSONArray();
		for(int i=0; i<memberOf.size(); i++){
			jsonArray.put(memberOf.get(i));
		}
		this.memberOf = jsonArray;
	}

	/**
	 * Stores the value without checking or decoding it. toJsonObject emits it unless it is null or
	 * "-".
	 */
	public void setImage(String hexValue){
		this.hexValOfImage=hexValue;
	}

}
