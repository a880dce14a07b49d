package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class FormatUtil {

	private static Logger logger = Logger.getLogger(FormatUtil.class.getName());
	private static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();
	
	public static String[] ldapNames = {"givenName", "sn", "initials", "displayName", "userPrincipalName", "sAMAccountName", "userName", "logonName", 
		"mail", "distinguishedName"};
	
	public static String[] customNames = {"noOfDays", "password", "userName", "confirmCode", "dateTime", "ipAddress", "hostName", "reportName",
		"secureLink", "accessURL", "action", "domainName", "scheduleTime", "mail", "logonName"};

	public static String getNameFormats(String domainName, String message, Hashtable customValues) {
		message = getNameFormats(domainName, message, "", "", customValues);
		return message;
	}
	public static Properties getPropertiesFromJSONObject(JSONObject jsonObj) {
		Properties prop = new Properties();
		try {
			Iterator itr = jsonObj.keys();
			String key = null;
			while(itr.hasNext()) {
				key = (String) itr.next();
				String value = jsonObj.optString(key, null);
				if(value != null) {
					prop.put(key, value);
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return prop;
	}
	/**
	 * the domainName is the name of the domain from which the LDAP credentials are obtained. For application domains no LDAP lookup is made
	 * the message, is the message string in which the %name% placeholders are going to be substituted
	 * the matchValue is the value with which LDAP query is made. For example, accountName with which the objectSID is queried
	 * the matchWith, is the argument with which matchValue is searched for. For example accountName, objectSID
	 * customValues are all the substitution values obtained not from LDAP. For example, password, ipAddress, dateTime etc
	 */
	public static String getNameFormats(String domainName, String message, String matchValue, 
			String matchWith, Hashtable customValues) {
		try {
			Properties properties = new Properties();
			boolean isAppDomain = false;
			ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			if(productDataProvider.isApplicationDomain(domainName)){
				isAppDomain = true;
			}
			if(domainName != null && !domainName.equals("") && !isAppDomain) {
				properties = ADSDomainHandler.getDomainCredentialValues(domainName);
			}
			String key = "";

			//custom name handler. For example password,dateTime, ipaddress, hostName, reportName, noOfDays
			if(!customValues.isEmpty()) {
				for(String customName : customNames) {
					if(message.indexOf(customName) != -1) {
						key = "%" + customName + "%";
						String customValue = (String)customValues.get(customName);
						if(customValue != null && !customValue.equals("")) {
							message = message.replaceAll(key, StrUtil.escapeSplChars(customValue));
						} else if(customName.equals("domainName")) {
							message = message.replaceAll(key, StrUtil.escapeSplChars(domainName));
						}
					}
				}
			}
			//ldap name handler. For example, userPrincipalName, displayName, sAMAccountName, etc
			if(matchValue != null && !matchValue.equals("") && !isAppDomain) {
				for(String ldapName : ldapNames) {
					if(message.indexOf(ldapName) != -1 ) {
						key = "%" + ldapName + "%";
						String ldapValue = "";
						if(ldapName.equals("userName") || ldapName.equals("logonName")) {
							ldapName = "name";
							ldapValue = getObjectString(matchWith, matchValue, properties, ldapName);
						} else {
							ldapValue = getObjectString(matchWith, matchValue, properties, ldapName);
						}
						if(ldapValue == null) {
							ldapValue = "";
						}
						message = message.replaceAll(key, StrUtil.escapeSplChars(ldapValue));					
					}
				}
			} else if(isAppDomain){
				for(String ldapName : ldapNames) {
					if(message.indexOf(ldapName) != -1 ) {
						key = "%" + ldapName + "%";
						String ldapValue = "";
						message = message.replaceAll(key, ldapValue);	
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return message;
	}
	
	/**
	 * 
	 * @param matchLDAP: accountName
	 * @param matchValue: sampleuser
	 * @param properties : domain Properties
	 * @param ldapName : userPrincipalName
	 */
	public static String getObjectString(String matchLDAP, String matchValue, Properties properties, String ldapName){
		String returnValue = null;
		try{
			//Load the configured LDAP implementation class, if any
			String ldapImplClass = CommonUtil.getProductParamValue("ADS_LDAP_IMPL_CLASS");
			if(ldapImplClass != null)
			{
				Thread currentThread = Thread.currentThread();
			    ClassLoader loader = currentThread.getContextClassLoader();
			    Class klass = loader.loadClass(ldapImplClass);
			    ADSADInterface userHandler = (ADSADInterface)klass.newInstance();
			    returnValue = userHandler.getObjectValue(properties, matchLDAP, matchValue, ldapName);
			    return returnValue;
			}
			ArrayList attrList = new ArrayList();
			attrList.add(ldapName);
			String searchString = "(&(objectClass=user)(objectCategory=person)("+matchLDAP+"="+escapeFilterValue(matchValue)+"))";
			logger.log(Level.INFO, "The search string :"+searchString);
			if("objectGUID".equals(matchLDAP)){
				matchValue = matchValue.substring(matchValue.indexOf("{")+1, matchValue.lastIndexOf("}"));				
				Properties userDetails= ADSNativeHandler.getObjectFromGUID(properties, matchValue, attrList);
				logger.log(Level.INFO, "The userDetails are ::: "+userDetails);
				ArrayList disList = (ArrayList)userDetails.get(ldapName);
				if(disList!=null && !disList.isEmpty()){
					returnValue = (String)disList.get(0);
				}
			}else{
				ArrayList list = ADSNativeHandler.getObjectsWithOutListener(properties,properties.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
				if(!list.isEmpty()){
					Properties userDetails = new Properties();
					userDetails = (Properties)list.get(0);	
					ArrayList disList = (ArrayList)userDetails.get(ldapName);
					if(disList!=null && !disList.isEmpty()){
						returnValue = (String)disList.get(0);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO , "", e);
		}
		return returnValue;
	}
	
	private static String escapeFilterValue(String value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			switch(c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
