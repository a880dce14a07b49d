/*
 * Flattens the field values submitted in a layout form into one Properties map, keyed mostly by
 * LDAP attribute name plus derived keys such as read-only flags, for bulk management of directory
 * accounts. getLayoutProperties walks every field of the form container and each attribute of that
 * field, choosing the key, the value form and whether a companion read-only flag is stored by
 * matching the attribute's LDAP name case-insensitively. Password, home folder, logon hours and
 * account expiry values are read through the field's component object, which is cast to a specific
 * component type for those attributes. The other overrides either do nothing or return fixed
 * values: null native status props and false for the bulk flag.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.layout.component.FcHomeFolderWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonHours;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class FcADBulkMgmtListener extends FcADMgmtListener {

	/**
	 * Returns whatever was collected before any exception: an exception while handling one
	 * attribute is printed and ends the whole walk, so the remaining fields are absent from the
	 * result rather than skipped one by one.
	 */
	public Properties getLayoutProperties(FcFormDataContainer fromClientData){
		Properties props=new Properties();
			try {
				Enumeration<FcLayoutField> e = fromClientData.elements();
				while(e.hasMoreElements()){
					FcLayoutField fcLayoutField = e.nextElement();
					ArrayList<FcAttributes> fcAttributeList =fcLayoutField.getFcAttributeList();
					if((fcAttributeList!=null)&&(fcAttributeList.size()>0)){
						for(FcAttributes fcAttribute : fcAttributeList){
							String attributeName = fcAttribute.getAttribLdapName();
							Object attribValue = fcAttribute.getAttribValue();
							// Attributes without a value add nothing, not even a read-only flag.
							if(attribValue == null){
								continue; 
							}
							// pwdLastSet is stored under mustChangePassword only when it arrived
							// as a Long; any other type is dropped together with its read-only
							// flag.
							if(attributeName.equalsIgnoreCase("pwdLastSet")){
								if(attribValue instanceof Long){
									props.put("mustChangePassword", ((Long) attribValue));
									props.put("mustChangePasswordReadOnly", fcLayoutField.getIsReadOnly());
								}
							}
							else if(attributeName.equalsIgnoreCase("userFlags")){
								if(attribValue instanceof String){
									props.put("cantChangePassword", ((String) attribValue));
								}	
								// Unlike the pwdLastSet case, the read-only flag is written even
								// when the value is not a String.
								props.put("cantChangePasswordReadOnly", fcLayoutField.getIsReadOnly());
							}
							else if(attributeName.equalsIgnoreCase("userAccountControl")){							
								if(attribValue instanceof JSONObject){
									JSONObject valueObj = ((JSONObject) attribValue);
									Properties valueProps = new Properties();
									// The JSON value must carry ATTRIB_VALUE, ATTRIB_AND_VALUE and
									// checked; getString and getBoolean throw when a key is
									// missing, which ends the walk through the outer catch.
									valueProps.put("ATTRIB_VALUE", valueObj.getString("ATTRIB_VALUE"));
									valueProps.put("ATTRIB_AND_VALUE", valueObj.getString("ATTRIB_AND_VALUE"));
									valueProps.put("checked", valueObj.getBoolean("checked"));
									props.put("passwordNeverExpires", valueProps);
									props.put("passwordNeverExpiresReadOnly", fcLayoutField.getIsReadOnly());
								}
							}
							else if(attributeName.equalsIgnoreCase("password")){
								//do nothing; password handled with passwordType 
							}
							else if(attributeName.equalsIgnoreCase("passwordType")){
								if(attribValue instanceof String){
									Properties passwordProps = new Properties(); 
									// The component of a passwordType field is cast to FcPassword;
									// its password string becomes the stored password for every
									// choice except blankPwd, which replaces it with an empty
									// string.
									FcPassword fcpwd = (FcPassword) fcLayoutField.getIComponent();
									String passwordStr = fcpwd.getPasswordString();
									String attribVal = ((String) attribValue).toString();
									// generatePwd is recognised only when rb is non-null;
									// otherwise, as with an unrecognised type, no passwordType key
									// is set, but the password and isReadOnly entries are still
									// stored.
									if("generatePwd".equals(attribVal) && rb!=null){
										passwordProps.put("passwordType","generate");
									}
									else if("sameUserNamePwd".equals(attribVal)){
										passwordProps.put("passwordType","sameUserName");
									}
									else if("blankPwd".equals(attribVal)){
										passwordStr=""; 
										passwordProps.put("passwordType","blankPwd");
									}
									else if("ownPwd".equals(attribVal)){
										// An ownPwd choice with an empty password skips this
										// attribute entirely, so resetPasswordProps is not written
										// for it.
										if(passwordStr.isEmpty()){
											continue; //no need to handle empty passwords for this
										}
										passwordProps.put("passwordType","ownPwd");
									}
									if(passwordStr!=null){
										passwordProps.put("password",passwordStr);
									}
									passwordProps.put("isReadOnly", fcLayoutField.getIsReadOnly());
									// resetPasswordProps groups passwordType, password and
									// isReadOnly under one key.
									props.put("resetPasswordProps",passwordProps);
								}
							}
							else if (attributeName.equalsIgnoreCase("homeDrive") || attributeName.equalsIgnoreCase("homeDirectory")) {
								FcHomeFolderWithPerm componentObj = (FcHomeFolderWithPerm) fcLayoutField.getIComponent();
								// homeDirectory is always copied; homeDrive is copied only when
								// the FcHomeFolderWithPerm component reports that no local path
								// was selected.
								if (attributeName.equalsIgnoreCase("homeDirectory")) {
									props.put(attributeName, attribValue);
								} else if (!componentObj.isLocalPathSelected()) {
									props.put(attributeName, attribValue);
								}
							} 
							else if(attributeName.equalsIgnoreCase("mail") || attributeName.equalsIgnoreCase("userPrincipalName") || attributeName.equalsIgnoreCase("waadRemoteRoutingAddress")) {
								// These three attributes arrive as Properties holding
								// prefixFormatId and suffixDomain; each writes the same mailDomain
								// key, so when several are present the last one processed wins.
								Properties valueProps = (Properties) attribValue; 
								props.put(attributeName,((String) valueProps.get("prefixFormatId")));
								props.put("mailDomain", ((String) valueProps.get("suffixDomain")));
							}
							else if(attributeName.equalsIgnoreCase("logonHours")){
								FcLogonHours componentObj =(FcLogonHours) (FcLogonHours) fcLayoutField.getIComponent();
								// Logon hours come from the component, adjusted for the time zone
								// tied to the inherited loginId, not from attribValue.
								byte[] logonHourBytes = componentObj.getTimeZoneAdjustedbytes(loginId);
								props.put("logonHours", logonHourBytes);
							}
							else if(attributeName.equalsIgnoreCase("accountExpires")){
								String expiryDate = (String) attribValue;
								// A non-empty date is converted with the component's format type,
								// and the converted Long is also written back into the attribute
								// so later readers of the form data see it; an empty date is
								// stored as 0.
								if(!expiryDate.equalsIgnoreCase("")){
									Long dateVal = FcLayoutUtil.getADLongValueForDate(expiryDate,((FcAccountExpires) fcLayoutField.getIComponent()).getFormatType());
									props.put(attributeName, dateVal);
									fcAttribute.setAttributeValue(dateVal);
								}
								else{
									props.put(attributeName, 0L);
								}
								props.put("accountExpiresReadOnly",fcLayoutField.getIsReadOnly());
							}
							else if(attributeName.equalsIgnoreCase("lyncConferencePolicy") || attributeName.equalsIgnoreCase("lyncClientVersionPolicy") ||
								attributeName.equalsIgnoreCase("lyncPinPolicy") || attributeName.equalsIgnoreCase("lyncExternalAccessPolicy") ||
								attributeName.equalsIgnoreCase("lyncArchivingPolicy") || attributeName.equalsIgnoreCase("lyncLocationPolicy") ||
								attributeName.equalsIgnoreCase("lyncClientPolicy") || attributeName.equalsIgnoreCase("lyncDialPlanPolicy") ||
								attributeName.equalsIgnoreCase("lyncVoicePolicy") || attributeName.equalsIgnoreCase("lyncMobilityPolicy")){
								Properties policyDetails = (Properties) attribValue;
								props.put(attributeName, policyDetails);
							}
							else if(attributeName.equalsIgnoreCase("mailNickname")) {
								props.put("mailNickName", attribValue.toString());
							}
							else if(attributeName.equalsIgnoreCase("publicDelegates")) {
								ArrayList sendOnBehalfVals = (ArrayList) attribValue;
								props.put(attributeName, sendOnBehalfVals);
							} 
							else if (attributeName.equalsIgnoreCase("deliverAndRedirect")) {
								// Unboxing assumes a Boolean; it is stored as the string true or
								// false.
								Boolean tmpValue = (Boolean) attribValue;
								if (tmpValue) {
									props.put(attributeName, "true");
								} else {
									props.put(attributeName, "false");
								}
							} 
							else if (attributeName.equalsIgnoreCase("sendAs")) {
								ArrayList sendAsVals = (ArrayList) attribValue;
								props.put(attributeName, sendAsVals);
							}
							else if (attributeName.equalsIgnoreCase("mDBUseDefaults")) {
								// Any value whose text is true, ignoring case, becomes TRUE;
								// everything else, including unexpected text, becomes FALSE.
								if (attribValue.toString().equalsIgnoreCase("true")) {
									props.put(attributeName, "TRUE");
								} else {
									props.put(attributeName, "FALSE");
								}
							}
							else if(attributeName.equalsIgnoreCase("mDBStorageQuota") || attributeName.equalsIgnoreCase("mDBOverQuotaLimit") || attributeName.equalsIgnoreCase("mDBOverHardQuotaLimit") || attributeName.equalsIgnoreCase("garbageCollPeriod")) {
								String tmpValue = (String) attribValue;
								// The value -1 maps to an empty string; for example 500 is stored
								// as 500 and -1 as an empty value.
								if (!tmpValue.equals("-1")){
									props.put(attributeName, tmpValue);
								} else {
									props.put(attributeName, "");
								}
							}
							else if (attributeName.equalsIgnoreCase("submissionContLength") || attributeName.equalsIgnoreCase("delivContLength")) {
								Long size = (Long) attribValue;
								// Same -1 rule for Long sizes: 1024 becomes the string 1024, and
								// -1 becomes an empty string.
								if (!size.equals(new Long(-1))) {
									props.put(attributeName, size.toString());
								} else {
									props.put(attributeName, "");
								}
							}
							else if (attributeName.equalsIgnoreCase("unauthOrig") || attributeName.equalsIgnoreCase("authOrig")) {
								// Each DN is trimmed and sorted by the object class looked up for
								// it: groups go to the dLMem list, all other recipients to the
								// plain list.
								ArrayList<String> list = (ArrayList<String>) attribValue;
								ArrayList<String> dLMemRejectList = new ArrayList<String>(); //NOPMD
								ArrayList<String> unauthOrigList = new ArrayList<String>(); //NOPMD
								if (!list.isEmpty()) {
									Iterator modItr = list.iterator();
									while (modItr.hasNext()) {
										String dn = (String) modItr.next();
										dn = dn.trim();
										String objectClass = UserMgmtUtil.getMailRecipientObjectClass(dn);
										if (objectClass.equalsIgnoreCase("group")) { //NO I18N
											dLMemRejectList.add(dn);
										} else {
											unauthOrigList.add(dn);
										}
									}
								}
								// authOrig fills authOrig and dLMemSubmitPerms, unauthOrig fills
								// unauthOrig and dLMemRejectPerms; both keys are written even when
								// their lists are empty.
								if (attributeName.equalsIgnoreCase("authOrig")) {
									props.put("authOrig", unauthOrigList);
									props.put("dLMemSubmitPerms", dLMemRejectList);
								} else {
									props.put("unauthOrig", unauthOrigList);
									props.put("dLMemRejectPerms", dLMemRejectList);
								}
							}
							else if (attributeName.equalsIgnoreCase("msExchUMMailBoxPolicy")) {
								Properties exchUMPolicyDetails = (Properties) attribValue;
								props.put(attributeName, exchUMPolicyDetails);
							}
							else if (attributeName.equalsIgnoreCase("tsShadowSettings")){
								Long value=(Long)attribValue;
								props.put(attributeName,value);
							}
							else if(attributeName.equalsIgnoreCase("msNPAllowDialin")){
								// 1 maps to TRUE and 0 to FALSE; any other value is stored as an
								// empty string.
								String dialInValue = "";
								String value = attribValue.toString();
								if (value.equalsIgnoreCase("1")) {
									dialInValue = "TRUE";
								} else if (value.equalsIgnoreCase("0")) {
									dialInValue = "FALSE";
								}
								props.put(attributeName, dialInValue);
							}
							else if(attributeName.equalsIgnoreCase("waadproxyaddresses"))
							{
								 ArrayList<String> proxyAddresses=(ArrayList<String>) attribValue;
									 // An empty proxy address list adds no entry.
									 if(!proxyAddresses.isEmpty())
										{
											props.put(attributeName, proxyAddresses);
										}
							}
							else if(attributeName.equals("upn")){
								// skipping upn; userPrincipalName is handled in the case above
							}
							else if(attributeName.equals("")){
								// skipping attributes with an empty name
							}
							else{
								// Any other attribute is stored as its toString value with a
								// companion name plus ReadOnly flag, for example givenName and
								// givenNameReadOnly.
								props.put(attributeName, attribValue.toString());
								props.put(attributeName+"ReadOnly", fcLayoutField.getIsReadOnly());
							}
						}
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return props;
			}
		
		public Properties getNativeStatusProps(){
			// Always returns null.
			return null;
		}
		/**
		 * Both doAction overloads are empty here, so calling either performs no action.
		 */
		public void doAction(Long creationId,String domainName,FcLayout executeLayout,FcFormDataContainer fromClientData,FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps,Long loginId){

		}
		public void doAction(Long creationId,String domainName,FcLayout executeLayout,FcFormDataContainer fromClientData,FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps,Long loginId,FcLayout executeLayoutForm){
			
		}
		public void setSingleUserErrorMessage(String appsResult){
			
		}
		public void setStatusMsgForResponse(HttpServletRequest request){
		}
		public void setIsCreationSuccess(){
		}
		public boolean getIsBulkMgmt(){
			return false;
		}	
		
		public void setFieldValueList(Properties fieldValue) {
		}
}
