/*
 * Queries Active Directory through ADSNativeHandler to find technicians and to check whether they
 * fall under delegated groups or OUs. Most methods load the domain's connection settings from
 * ADSDomainHandler, build an LDAP filter and search from the domain's DEFAULT_NAMING_CONTEXT. Each
 * result is a Properties whose attribute values are read as lists, with the first element taken.
 * Group checks match delegated entries by OBJECT_GUID through a filter from getBindString and
 * getHexCodeForGuid, and they add the user's primary group, found by its SID. OU checks are suffix
 * matches on distinguished names.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class ADSADTechnicianHandler {

	
	
	/**
	 * Returns the attribute's first value for one user, or an empty string when no user matches;
	 * objectName should be one of the attributes that getADObjectUserValues requests.
	 */
	public static String getADObjectValue(String technicianSAMAccountName,String domain,String objectName) throws Exception {
		
		ArrayList<Properties> list=getADObjectUserValues(new String[] {technicianSAMAccountName},domain);
		if(list.size()==0) {
			
			return "";
		}	
		
		return (String) ((ArrayList)list.get(0).get(objectName)).get(0);
	}
	
	/**
	 * Fetches ten attributes for all named users in one search, with a filter such as
	 * (&(objectClass=user)(objectCategory=person)(|(sAMAccountName=a)(sAMAccountName=b))); each
	 * name passes through ldapEscape first.
	 */
	public static ArrayList<Properties> getADObjectUserValues(String[] samAccountName,String domainName) throws Exception {
		ArrayList<String> attributeList = new ArrayList<String>();
		String[] attributeArray = {"sAMAccountName", "givenName", "sn", "initials",
				"mail", "name", "displayName", "description","objectGUID","distinguishedName"};

		for (String ldapName : attributeArray) {
			attributeList.add(ldapName);
		}
		
		Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);

		StringBuilder bindString = new StringBuilder();
		bindString.append("(&(objectClass=user)(objectCategory=person)");
		bindString.append("(|");
		for(String userName : samAccountName){
			bindString.append("(sAMAccountName=");
			bindString.append(StrUtil.ldapEscape(userName));
			bindString.append(")");
		}
		bindString.append("))");

		
		return ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString.toString());
	}
	
	
	/**
	 * Returns the userGroupsList entries the user belongs to directly, through nested groups or as
	 * the primary group. AD results are mapped back to list entries by comparing objectGUID with
	 * OBJECT_GUID.
	 */
	public static ArrayList<Properties> getUserMemberOfUserGroup(String userDN, ArrayList<Properties> userGroupsList,String domainName) throws Exception{
		ArrayList<String> atrList=new ArrayList<String>();
		atrList.add("objectGUID");
		atrList.add("distinguishedName");

		Properties domainDetails=ADSDomainHandler.getDomainCredentialValues(domainName);
		
		String bindString =getBindString(userDN, userGroupsList);

		ArrayList<Properties> list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), atrList,bindString);

		ArrayList<Properties> matchedList=new ArrayList<Properties>();
		if(list.size()>0 && list.get(0)!=null){
			/* map each group found in AD to its entry in the delegated group list */
			matchedList=(ArrayList<Properties>) list.stream().flatMap(userprop -> userGroupsList.parallelStream()
					.filter(pg-> ((String)((ArrayList)userprop.get("objectGUID")).get(0)).equals((String)pg.get("OBJECT_GUID"))).limit(1)).collect(Collectors.toList());
		}

		List<Properties> plist = ADSNativeHandler.getObjectsWithOutListener(domainDetails, userDN, new ArrayList<>(Arrays.asList("objectSid", "primaryGroupID", "objectGUID")), "(objectClass=user)");

		if(!plist.isEmpty()){
			Properties userProp = plist.get(0);
			String pgid = ((ArrayList)userProp.get("primaryGroupID")).get(0).toString() ;
			// The primary group's SID is the user's domain SID followed by the primaryGroupID RID.
			String userSid = ((ArrayList)userProp.get("objectSid")).get(0).toString();
			// For objectSid S-1-5-21-10-20-30-1105 and primaryGroupID 1200, the text up to and
			// including the last hyphen is kept, giving S-1-5-21-10-20-30-1200.
			String groupSid = userSid.substring(0, userSid.lastIndexOf('-') + 1) + pgid;
			String filterString = "(&(objectClass=group)(objectSid="+groupSid+"))";

			List<Properties> prim_groups_list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), new ArrayList<>(Arrays.asList("objectGUID", "distinguishedName")), filterString);
			if(!prim_groups_list.isEmpty()) {
				String primaryGuid = (String)((ArrayList)prim_groups_list.get(0).get("objectGUID")).get(0);
				for(Properties groupProp : userGroupsList) {
					// The contains check stops the primary group from being added twice when the
					// member search already returned it.
					if (primaryGuid.equals(groupProp.getProperty("OBJECT_GUID")) && (!matchedList.contains(groupProp))) {
						matchedList.add(groupProp);
					}
				}
			}
		}
		
		
		return matchedList;
	}
	
	/**
	 * Returns which of the given sAMAccountNames are in the group dnGroupName, either by memberOf
	 * or as their primary group; the group's SID is read first to get that primaryGroupID.
	 */
	public static ArrayList<String> getUsersListFromGroup(String dnGroupName,ArrayList<String> samAccountNameList,String domainName) throws Exception{
		ArrayList<String> atrList=new ArrayList<String>();
		Properties domainDetails=ADSDomainHandler.getDomainCredentialValues(domainName);
		atrList.add("objectSid");
		StringBuilder bindString = new StringBuilder();
		bindString.append("(&(objectClass=group)(distinguishedName=");
		bindString.append(dnGroupName);
		bindString.append("))");
		
		ArrayList<Properties> list=ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), atrList, bindString.toString());
		String primaryGroupId=null;
		try {
			if(!list.isEmpty()) {
			// the last part of the group SID is its RID, matched against users' primaryGroupID
			String sidWithId=list.get(0).get("objectSid").toString();
			String[] temp=sidWithId.split("-");
			 // The list value is turned into text, so the last segment keeps a closing bracket
			 // that is cut off: [S-1-5-21-10-20-30-1105] gives 1105.
			 primaryGroupId=temp[temp.length-1].substring(0,temp[temp.length-1].length()-1);
			}
		}catch(Exception e){
			// On failure primaryGroupId stays null, and the filter below checks only memberOf.
			e.printStackTrace();
		}
		atrList=new ArrayList<String>();
		bindString = new StringBuilder();
		atrList.add("sAMAccountName");
		// The filter requires group membership and one of the requested names:
		// (&(objectClass=user)(|(memberOf=DN)(primaryGroupID=1105))(|(sAMAccountName=a)...)).
		bindString.append("(&(objectClass=user)(|(memberOf=");
		bindString.append(dnGroupName);
		bindString.append(")");
		if(primaryGroupId!=null) {
			bindString.append("(primaryGroupID=");
			bindString.append(primaryGroupId);
			bindString.append(")");	
		}
		bindString.append(")");
		bindString.append("(|");
		for(String samAccountName:samAccountNameList){
			bindString.append("(sAMAccountName=");
			bindString.append(StrUtil.ldapEscape(samAccountName));
			bindString.append(")");	
		}
		bindString.append("))");
		list=ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), atrList, bindString.toString());

		ArrayList<String>userList=new ArrayList<String>();
		if(!list.isEmpty()){
			
			for(Properties properties:list){
				ArrayList<String> samAccountName=(ArrayList<String>) properties.get("sAMAccountName");
				userList.add(samAccountName.get(0));
			}
			
		}
		
		return userList;
		
		
	}
	
	/**
	 * Keeps requested users whose DN ends with dnOUName, which includes nested OUs: for
	 * OU=Sales,DC=ex,DC=com, the DN CN=Ann,OU=East,OU=Sales,DC=ex,DC=com matches. Names not found
	 * in AD are left out.
	 */
	public static ArrayList<String> getUsersListFromOU(String dnOUName,ArrayList<String> samAccountNameList,String domainName) throws Exception{
		  	
		ArrayList<Properties> userList=ADSADTechnicianHandler.getADObjectUserValues(samAccountNameList.toArray(new String[0]),domainName);
		ArrayList<String>list=new ArrayList<String>();
		for(Properties properties:userList){
		ArrayList<String> dnNames=(ArrayList<String>) properties.get("distinguishedName");
		
			if(dnNames.size()>0) {
				String dnName=dnNames.get(0);
				if(dnName.endsWith(dnOUName)){
					String samName=((ArrayList<String>)properties.get("sAMAccountName")).get(0);
						list.add(samName);
				}
			}
		
		}
		
		return list;
	}
	
	
	/**
	 * Keeps OU entries whose DISTINGUISHED_NAME is a suffix of userDN, with no directory call;
	 * collecting the parallel stream keeps list order.
	 */
	public static ArrayList<Properties> getUserMemberOfOU(String userDN, ArrayList<Properties> startOuList,String domainName) throws Exception{
		return (ArrayList<Properties>) startOuList.parallelStream().filter(groupProperties->{
			return userDN.endsWith((String) groupProperties.get("DISTINGUISHED_NAME"));
		}).collect(Collectors.toList());
	}
	
	/**
	 * Builds the group filter with the in-chain matching rule 1.2.840.113556.1.4.1941, which also
	 * matches nested membership, and names each group by its objectGUID as escaped bytes.
	 */
	private static String getBindString(String userDN, ArrayList<Properties> userGroupsList) {
	
		// Escaping only happens when the DN has parentheses or backslashes; other special characters
		// are passed through as they are.
		if (userDN.contains("(") || (userDN.contains(")")) || userDN.contains("\\")) {
			userDN = StrUtil.ldapEscape(userDN);
		}

		StringBuilder bindString = new StringBuilder("(&(objectCategory=group)(member:1.2.840.113556.1.4.1941:=" + userDN + ")(|");

		for (Properties groupProperties : userGroupsList) {
			bindString.append("(objectGUID=").append(getHexCodeForGuid(groupProperties.getProperty("OBJECT_GUID"))).append(")");
		}
		bindString.append("))");

		return bindString.toString();
	}

	// Turns a braced GUID string into escaped bytes for an objectGUID filter; all but the last two parts are byte-reversed
	private static String getHexCodeForGuid(String objectGUID) {
		// For {00112233-4455-6677-8899-AABBCCDDEEFF}, the parts 00112233, 4455 and 6677 give
		// \33\22\11\00\55\44\77\66, and 8899 and AABBCCDDEEFF give \88\99\AA\BB\CC\DD\EE\FF.
		String guid = objectGUID.substring(1, objectGUID.length() - 1);
		String[] strArray = guid.split("-");
		StringBuilder hexcode = new StringBuilder();

		for (int j = 0; j < strArray.length; j++) {
			String str = strArray[j];

			for (int i = 0; i < str.length(); i += 2) {
				if (j < strArray.length - 2) {
					hexcode.append("\\").append(str.substring(str.length() - (i + 2), str.length() - i));
				} else {
					hexcode.append("\\").append(str.substring(i, i + 2));
				}
			}
		}

		return hexcode.toString();
	}





}
