/*
 * Searches the directory for objects whose attribute already holds a given value, so a layout can
 * detect duplicates before creating or changing an object. Each getObjectsList overload builds an
 * LDAP filter from escaped values and sends it to the global catalog when the duplication level is
 * forest, or to the domain search otherwise; checkObjectExists then compares the returned
 * attribute values with the candidate.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.ArrayList;
import java.util.Properties;

public class FcADDuplicateCheckDS extends FcDuplicateCheckDS {
	public FcADDuplicateCheckDS() {
		super();
	}
	
	/**
	 * The filter shape depends on objectClass, and an unmatched class leaves the query empty.
	 * Example: user, sAMAccountName, value a*b, wildcard on gives
	 * (&(objectCategory=person)(objectClass=user)(sAMAccountName=a\2ab*)), where only the appended
	 * * acts as a wildcard. Errors are printed and yield an empty list.
	 */
	public ArrayList getObjectsList(String duplicationLevel,String attributeName,String attributeValue,String searchScope,Properties domainDetails,String objectClass,boolean useWildCard){		
		ArrayList objectsList = new ArrayList();
		try {	
			String wildCard="";
			if(useWildCard){
				wildCard="*"; 		//NO I18N
			}
						
			ArrayList attributeList = new ArrayList();
			attributeList.add(attributeName);
			String ldapQuery = "";
			String filterValue = escapeLdapValue(attributeValue);
			if(objectClass.equalsIgnoreCase("user") || objectClass.equalsIgnoreCase("contact"))
			{
				ldapQuery="(&(objectCategory=person)(objectClass="+objectClass+")("+attributeName+"="+filterValue+wildCard+"))"; //NO I18N
			}
			if(objectClass.equalsIgnoreCase("group") || objectClass.equalsIgnoreCase("computer") || objectClass.equalsIgnoreCase("organizationalUnit")){
				ldapQuery="(&(objectCategory="+objectClass+")("+attributeName+"="+filterValue+wildCard+"))"; //NO I18N	
			}
			if(objectClass.equalsIgnoreCase("msExchDynamicDistributionList")){
				ldapQuery="(&(objectCategory=msExchDynamicDistributionList)(objectClass="+objectClass+")("+attributeName+"="+filterValue+wildCard+"))"; //NO I18N
			}
			if(duplicationLevel.equals("forest")){ //NO I18N
				objectsList = ADHandler.getObjectsWithOutListenerFromGC(domainDetails, searchScope, attributeList, ldapQuery);
			}
			else{
				objectsList = ADHandler.getObjectsWithOutListener(domainDetails,searchScope,attributeList,ldapQuery); 
			}
		} catch (Exception e) {
			e.printStackTrace();
			}
		return objectsList; 
	} 
	
	public ArrayList getObjectsList(String duplicationLevel, String attributeName, ArrayList attributeValues, String searchScope, Properties domainDetails) { 
		ArrayList objectsList = new ArrayList();
		try{
			
			ArrayList attributeList = new ArrayList();
			attributeList.add(attributeName); 
			attributeList.add("name");
			
			String ldapQuery = "";
			 
			ldapQuery = "(&(objectClass=*)(|"; 
			for(int i=0; i<attributeValues.size(); i++) {
				// The first five characters of each value are dropped before escaping; a value
				// shorter than five characters throws, and the method then returns an empty list.
				ldapQuery = ldapQuery + "("+attributeName+"=*:"+escapeLdapValue(((String)attributeValues.get(i)).substring(5))+")";
			}
			ldapQuery = ldapQuery + "))";
			if(duplicationLevel.equals("forest")){ //NO I18N
				objectsList = ADHandler.getObjectsWithOutListenerFromGC(domainDetails, searchScope, attributeList, ldapQuery);
			}
			else{
				objectsList = ADHandler.getObjectsWithOutListener(domainDetails,searchScope,attributeList,ldapQuery);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			}
		return objectsList;
	}

	// escapes LDAP filter special characters so the value is matched literally
	private static String escapeLdapValue(String value){
		// Null passes through unchanged, so the caller's filter would hold the text null.
		if(value == null){
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for(char c : value.toCharArray()){
			switch(c){
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public boolean checkObjectExists(ArrayList objectsList,String ldapName,String ldapValue,String domainDNSName,boolean isPrefixDuplicationChecked) { //to check whether the object exists or not
		if((!domainDNSName.equals(""))&&(!isPrefixDuplicationChecked)){
			ldapValue = ldapValue +"@"+domainDNSName; //NO I18N
			}
			for(int i=0;i<objectsList.size();i++) {
				Properties prop = (Properties)objectsList.get(i);
				ArrayList valueList = (ArrayList)prop.get(ldapName);
				String value = (String)valueList.get(0);
				if(isPrefixDuplicationChecked){ //If prefix duplication is checked, the domain part is ignored and only the prefix is compared.
					value = value.split("@")[0]; //NO I18N
				}
				if(value.equalsIgnoreCase(ldapValue)) {
					return true;
				}
			}
		return false;
	}
}
