/*
 * Expands naming templates such as "%givenName%.%sn%" into concrete names for user, contact,
 * computer and Office 365 objects. Each expander walks the template from one percent sign to the
 * next and copies the literal text between tokens, removing double quotes except in custom-script
 * mode. It resolves each token through one of two private getAttributeValue overloads and hands
 * letter counts and case suffixes to FormatUtil. The Hashtable overloads read from a result table
 * keyed by attribute id or column and fall back to a directory lookup by GUID; the UserBean and
 * values-list overloads read from custom attributes, then the bean or list. A token that resolves
 * to null stays as raw text, and the result is trimmed and passed through
 * removeMultipleSpecialChars.
 */
package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserBean;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserModificationFormatUtil
{
	protected static Logger logger = Logger.getLogger("ADMangLogger");
	private static final java.lang.String NAMING_FORMATS_TABLE ="ADSMFormats";

	/**
	 * Passes isCustomScript as false, so double quotes are removed from the literal text between
	 * tokens.
	 */
	public static String getFormatValue(String format,Hashtable result,String domainName,String objectClass)
	{
	    return getFormatValue(format, result, domainName, objectClass, false);
	}
	
	/**
	 * Passes no format id and turns off umlaut and accent removal.
	 */
	public static String getFormatValue(String format,Hashtable result,String domainName,String objectClass,Boolean isCustomScript)
	{
	    return getFormatValue(format, result, domainName, objectClass, isCustomScript, null, false); 
	}
	
	/**
	 * Worked example for "%sn%.%givenName%": the first pass finds index 0 and nextIndex 3 and
	 * resolves "sn". With no suffix, prevIndex becomes 4 and index becomes 5, so "." is copied and
	 * "givenName" is resolved next. The result table may hold "rb", the bundle used only for the
	 * Technician token, and "loginId".
	 */
	public static String getFormatValue(String format,Hashtable result,String domainName,String objectClass, Boolean isCustomScript,Long formatId, boolean remUmlautAccent)
	{
		int prevIndex = 0;
		int index = format.indexOf("%");
		int length = format.length();
		Locale locale = null;
		AdventNetResourceBundle rb=(AdventNetResourceBundle)result.get("rb");
		StringBuffer value = new StringBuffer();
        DataObject umlautConfigObject=null;
		if(remUmlautAccent){
		 // Loaded once before the loop so every token reuses the same configuration object.
		 umlautConfigObject=FormatUtil.getUmlautConfigurationsDO();
		}
		
		while(index != -1)
		{
			// The closing percent of the current token, or -1 when the opening percent has no
			// partner.
			int nextIndex = format.indexOf("%",index + 1);
            
			String prevStr = format.substring(prevIndex,index);
            // Custom scripts keep their quotes; naming formats drop them.
            if(!isCustomScript){
                prevStr = prevStr.replaceAll("\"", ""); 
            }
			value.append(prevStr);
			
			if(nextIndex != -1)
			{
				String noOfLetters = "";
				// When loginId is null, the createdTime, Technician and technicianEmail tokens
				// keep whatever getAttributeValue returned.
				Long loginId=(Long)result.get("loginId");
				noOfLetters = FormatUtil.getNoOfLetters(format,nextIndex,length);
							
				String ldapName = format.substring(index+1,nextIndex);
				// The lookup runs for every token, including keywords; the keyword branches below
				// overwrite the value. The "locale" branch only sets the locale for the rest of
				// the walk, so its token is still appended or kept according to the looked-up
				// value.
				String attribValue = getAttributeValue(ldapName,domainName,result,objectClass);
				if(ldapName.equalsIgnoreCase("rand"))
                                {
                                    attribValue = FormatUtil.getRandomNumber(noOfLetters,format, nextIndex);
                                }
				else if(ldapName.equalsIgnoreCase("randl"))
				{
					attribValue = FormatUtil.getRandomLetters(noOfLetters);
				}
				else if(ldapName.startsWith("-D"))
				{	
					attribValue = FormatUtil.getCurrentDate(ldapName);
				}	
				else if(ldapName.equalsIgnoreCase("locale"))
				{
					locale = FormatUtil.getLocale(noOfLetters,format,nextIndex);
				}
				// These checks are separate ifs after the keyword chain, so they override any
				// value the lookup found for the same name.
				if(ldapName.equalsIgnoreCase("createdTime") && loginId!=null){
                    		    attribValue = DateTimeUtil.getTimeZoneDate(loginId);
                		}
		        if(ldapName.equalsIgnoreCase("Technician") && loginId!=null){
		            	    // The user name returned for the login is used as a resource bundle
		            	    // key, not written out directly.
		            	    attribValue = rb.getString(HelpdeskUtil.getLoginUserName(loginId));
		        }
		        if(ldapName.equalsIgnoreCase("technicianEmail") && loginId!=null){
		           	 ArrayList<Long> loginIds = new ArrayList<Long>();
		            	loginIds.add(loginId);
		            	Hashtable<Long,String> loginIdVsEmail = HelpdeskUtil.getEmailIdsOfTechniciansFromAaaUser(loginIds);
		            	// A missing email gives an empty string rather than null, so the token
		            	// counts as resolved and disappears from the output.
		            	attribValue = loginIdVsEmail.containsKey(loginId) ? loginIdVsEmail.get(loginId) : "";
		        }
            
				// Only null means unresolved; an empty value is still applied and contributes
				// nothing.
				if(attribValue != null)
				{	
					if(remUmlautAccent){
						// Accents are stripped before formatting, so any letter count applies to
						// the stripped text.
						attribValue=FormatUtil.removeUmlautAccent(attribValue, umlautConfigObject );
					}	
					// applyFormatsToAttribute appends the formatted value and returns the index of
					// the last character it consumed, which may lie beyond the closing percent
					// when a suffix follows.
					nextIndex = FormatUtil.applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, formatId, null, locale);
				}
				else
				{
					// An unresolved token is copied with both percent signs. Its action suffix is
					// skipped, because prevIndex moves past it and the suffix is never copied.
					value.append(format.substring(index,nextIndex+1));
					String actions = FormatUtil.getFormatActionString(format,nextIndex+1);
					nextIndex += actions.length();
				}
				prevIndex = nextIndex + 1;
				index = format.indexOf("%",nextIndex + 1);
			}
			else
			{
				// A lone percent with no partner ends the loop; setting prevIndex to it makes the
				// percent and everything after it go out as literal text below.
				prevIndex = index;
				index = nextIndex;
			}			
		}

		String lastStr = format.substring(prevIndex);
        if(!isCustomScript){
            lastStr = lastStr.replaceAll("\"", "");        
        }
		value.append(lastStr);
		
		//Trimming the resultant string to remove the unwanted spaces
		String ret = value.toString().trim();
		// Trimming runs first, so leading and trailing spaces are gone before special characters
		// are collapsed.
		ret = FormatUtil.removeMultipleSpecialChars(ret);
		logger.log(Level.INFO,"Format : "+format+", Result "+ret);
		return ret;
	}

       
	/**
	 * Handles letter counts and "[L]" or "[U]" case suffixes itself instead of calling
	 * applyFormatsToAttribute. It has no umlaut, login or technician handling. An unresolved token
	 * is copied without its closing percent, and that percent is reused as the opening of the next
	 * token: in "%x%y%sn%", with x unresolved, "%x" is written and "%y%" is tried next.
	 */
	public static String getFormattedValue(String format, Hashtable result, String domainName, String objectClass) {
		int prevIndex = 0;
		int index = format.indexOf("%");
		int length = format.length();
		Locale locale = null;
		
		StringBuffer value = new StringBuffer();
		
		while(index != -1)
		{
			int nextIndex = format.indexOf("%",index + 1);
            
			String prevStr = format.substring(prevIndex,index);
            
			prevStr = prevStr.replaceAll("\"", ""); 
            
			value.append(prevStr);
			
			if(nextIndex != -1)
			{
				String noOfLetters = "";
				noOfLetters = FormatUtil.getNoOfLetters(format,nextIndex,length);
							
				String ldapName = format.substring(index+1,nextIndex);
				String attribValue = getAttributeValue(ldapName,domainName,result,objectClass);
				if(ldapName.equalsIgnoreCase("rand"))
				{
					attribValue = FormatUtil.getRandomNumber(noOfLetters,format, nextIndex);
				}
				else if(ldapName.equalsIgnoreCase("randl"))
				{
					attribValue = FormatUtil.getRandomLetters(noOfLetters);
				}
				else if(ldapName.startsWith("-D"))
				{	
					attribValue = FormatUtil.getCurrentDate(ldapName);
				}	
				else if(ldapName.equalsIgnoreCase("locale"))
				{
					locale = FormatUtil.getLocale(noOfLetters,format,nextIndex);
				}
			
				if(attribValue != null)
				{	
					if(!noOfLetters.equals(""))
					{
						// Moves past the characters of the letter count so the case suffix is
						// looked for right after them.
						nextIndex +=  noOfLetters.length();
					}

					// The bound keeps substring(nextIndex+1, nextIndex+4) inside the string; with
					// length 10 and nextIndex 6 it reads positions 7 to 9.
					if(nextIndex+3 < length)
					{
						String str = format.substring(nextIndex+1, nextIndex +4);
						if("[L]".equalsIgnoreCase(str) || "[U]".equalsIgnoreCase(str))
						{
							attribValue = FormatUtil.getCaseChangedAttribValue(nextIndex, format, attribValue, locale);
							nextIndex += 3;
						}
					}
					FormatUtil.updateBufferValue(noOfLetters, value, attribValue, locale);
					prevIndex = nextIndex + 1;
					index = format.indexOf("%",nextIndex + 1);
				}
				else
				{
					value.append(format.substring(index,nextIndex));
					prevIndex = nextIndex;
					index = format.indexOf("%",nextIndex);
				}
			}
			else
			{
				prevIndex = index;
				index = nextIndex;
			}			
		}

		String lastStr = format.substring(prevIndex);
		lastStr = lastStr.replaceAll("\"", "");
		value.append(lastStr);
		
		//Trimming the resultant string to remove the unwanted spaces
		String ret = value.toString().trim();
		ret = FormatUtil.removeMultipleSpecialChars(ret);
		logger.log(Level.INFO,"Format : "+format+", Result "+ret);
		System.out.println("rettt " + ret);
		return ret;
	}
		
	/**
	 * Maps the token to a value for the given object class. Names are matched without regard to
	 * case, and the last matching attribute definition wins. "upn" and "ouname" are renamed first
	 * and post-processed at the end, but the o365UserForAD branch returns before that
	 * post-processing runs.
	 */
	private static String getAttributeValue(String ldapName,String domainName,Hashtable resultHash,String objectClass)
	{
		String attribValue = null;
		boolean isGetUpnPrefix = false;
        boolean isOUName = false;
		try
		{
			if(ldapName.equalsIgnoreCase("upn") && !"o365user".equalsIgnoreCase(objectClass) && !"o365UserForAD".equalsIgnoreCase(objectClass)){
                ldapName = "userPrincipalName";
                isGetUpnPrefix = true;
            }
            
            if(ldapName.equalsIgnoreCase("ouname")){
                ldapName = "distinguishedName";
                isOUName = true;
            }
			
			Integer id = null;
			if("o365user".equalsIgnoreCase(objectClass))
			{
				// The synthetic UPN entry lets a "%UPN%" token read the "UPN" column, which
				// addUPNPrefixValue fills.
				ArrayList<Properties> attributeDetailsMap = ReportAttributeHandler.getInstance().getAttributes("O365Users");
                                Properties upn=new Properties();
                                upn.put("ATTRIB_LDAP_NAME", "UPN");
                                upn.put("ATTRIB_COLUMN_NAME", "UPN");
                                attributeDetailsMap.add(upn);
				for (Hashtable hash : attributeDetailsMap) 
				{
					if(ldapName.equalsIgnoreCase(((String)hash.get("ATTRIB_LDAP_NAME"))))
					{
						attribValue = (String)resultHash.get(((String)hash.get("ATTRIB_COLUMN_NAME")));
					}
				}
			}
			else if("contact".equalsIgnoreCase(objectClass))
			{
			    ArrayList<Hashtable> attributeDetailsMap = ContactUserHandler.getInstance().getAttributeList();
	                    for (Hashtable hash : attributeDetailsMap) 
	                    {
	                        if(ldapName.equalsIgnoreCase(((String)hash.get("ATTRIB_LDAP_NAME"))))
	                        {
	                            id = (Integer)hash.get("ATTRIB_ID");
	                        }
	                    }
			}
			else if("computer".equalsIgnoreCase(objectClass))
			{
			    ArrayList<Hashtable> attributeDetailsMap = ComputerUserHandler.getInstance().getAttributeDetailsFromDB();
			     for (Hashtable hash : attributeDetailsMap) 
		                {
		                    if(ldapName.equalsIgnoreCase(((String)hash.get("ATTRIB_LDAP_NAME"))))
		                    {
		                        id = (Integer)hash.get("ATTRIB_ID");
		                    }
		                }
			}
			else if("o365UserForAD".equalsIgnoreCase(objectClass))
			{
				// Looked up under the lowercased token name directly, without attribute metadata
				// and without the directory fallback.
				return (String)resultHash.get(ldapName.toLowerCase());
			}
			else
			{
                // User objects and any unrecognized class resolve the id through UserMgmtUtil.
                id = UserMgmtUtil.getAttributeId(ldapName);
            } 
			if(id !=null){
                attribValue = FormatUtil.getValue(resultHash,id);
            }
            
            //if attribValue=null, then must fetch directly from AD
			if((attribValue == null || attribValue.equals("")) && !objectClass.equalsIgnoreCase("o365user")){
                
                if(ldapName.equalsIgnoreCase("userName") || ldapName.equalsIgnoreCase("logonName")){
                    // Logon names are read from the result table under a fixed attribute id rather
                    // than through the directory.
                    attribValue = FormatUtil.getValue(resultHash,Integer.valueOf("1006"));
                }
                else if(ldapName.equalsIgnoreCase("domainName") || ldapName.equalsIgnoreCase("domainDNSName")){
                    attribValue = DomainHandler.getDomainDNSName(domainName);
                }
                else{
                    ArrayList attribList = new ArrayList();
                    attribList.add(ldapName);

                    String guid = (String)resultHash.get("OBJECT_GUID");
                    // The result table must hold OBJECT_GUID wrapped in braces; "{abc}" becomes
                    // "abc". Without braces, or without the entry, the exception is caught below
                    // and the method returns null.
                    guid = guid.substring(guid.indexOf("{")+1,guid.lastIndexOf("}"));

                    Properties prop = ADHandler.getObjectFromGUID(domainName, 1L, guid, attribList);

                    ArrayList attribvallist = (ArrayList)prop.get(ldapName);
                    // Only the first value of a multi-valued attribute is used, and an empty first
                    // value leaves the earlier result in place.
                    if (attribvallist!=null && attribvallist.size()>=1) {
                        String attribval = (String)attribvallist.get(0);
                        if(attribval!=null && !attribval.equals("")){
                            attribValue = attribval; 
                        }
                    }
                }
            }
            
            // The check needs indexOf greater than zero, so a value with no "@", or one starting
            // with it, is kept whole; "jdoe@corp" becomes "jdoe".
            if(isGetUpnPrefix && attribValue != null && attribValue.indexOf("@")>0){
                attribValue = attribValue.substring(0,attribValue.indexOf("@"));
            }
            if(isOUName && attribValue != null){
                // Turns the object's distinguished name into the DN of its container.
                attribValue = StrUtil.getContainerDNFromDN(attribValue);
            }
		}
        catch(Exception e)
        {
            // Any exception is only printed, and the value reached so far is returned, possibly
            // null, which leaves the token as raw text.
            e.printStackTrace();
        }
		return attribValue;
	}
	/**
	 * Stores the part of USER_PRINCIPAL_NAME before "@" under "UPN" for the synthetic UPN
	 * attribute above; with no "@" past position 0, the whole value is copied.
	 */
	public static void addUPNPrefixValue(Properties currentUserDetails) {
		if(currentUserDetails != null && currentUserDetails.containsKey("USER_PRINCIPAL_NAME")) {
			String upn = (String) currentUserDetails.get("USER_PRINCIPAL_NAME");
			if(upn.indexOf("@")>0){
                upn = upn.substring(0,upn.indexOf("@"));
            }
			currentUserDetails.put("UPN", upn);
		}	
	}
	
	/**
	 * Passes homedir as false, so repeated special characters are collapsed.
	 */
	public static String getFormatValue(String domainName,String format,UserBean userBean,ArrayList customAttribList)
	{
	    String ret = getFormatValue(domainName, format, userBean, customAttribList, false);
	    return ret;
	}
	
	/**
	 * Resolves tokens from a UserBean, with empty strings for the account name and display name
	 * and an empty values list. "name" and "cn" therefore resolve to an empty string rather than
	 * staying raw. Any unresolved token clears validLdapName, which blocks the second pass below.
	 */
	public static String getFormatValue(String domainName,String format,UserBean userBean,ArrayList customAttribList, boolean homedir)
	{
		int prevIndex = 0;
		int index = format.indexOf("%");
		int length = format.length();
		Locale locale = null;
		StringBuffer value = new StringBuffer();
		boolean validLdapName = true;
		while(index != -1)
		{
			int nextIndex = format.indexOf("%",index + 1);
            
			String prevStr = format.substring(prevIndex,index);
            
			prevStr = prevStr.replaceAll("\"", ""); 
            
			value.append(prevStr);
			
			if(nextIndex != -1)
			{
				String noOfLetters = "";
				noOfLetters = FormatUtil.getNoOfLetters(format,nextIndex,length);
							
				String ldapName = format.substring(index+1,nextIndex);
				// Argument order follows the private overload: account name, domain, display name,
				// bean, values list, custom list.
				String attribValue = getAttributeValue(ldapName, "", domainName, "", userBean, new ArrayList<Hashtable>(), customAttribList);//No I18N
				if(ldapName.equalsIgnoreCase("rand"))
				{
					attribValue = FormatUtil.getRandomNumber(noOfLetters,format, nextIndex);
				}
				else if(ldapName.equalsIgnoreCase("randl"))
				{
					attribValue = FormatUtil.getRandomLetters(noOfLetters);
				}
				else if(ldapName.startsWith("-D"))
				{	
					attribValue = FormatUtil.getCurrentDate(ldapName);
				}	
				else if(ldapName.equalsIgnoreCase("locale"))
				{
					locale = FormatUtil.getLocale(noOfLetters,format,nextIndex);
				}
			
				if(attribValue != null)
				{	
					nextIndex = FormatUtil.applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, locale);
				}
				else
				{
					// One unresolved token is enough to block the second expansion pass.
					validLdapName = false;
					value.append(format.substring(index,nextIndex+1));
					String actions = FormatUtil.getFormatActionString(format,nextIndex+1);
					nextIndex += actions.length();
				}
				prevIndex = nextIndex + 1;
				index = format.indexOf("%",nextIndex + 1);
			}
			else
			{
				prevIndex = index;
				index = nextIndex;
			}			
		}
		String lastStr = format.substring(prevIndex);
		lastStr = lastStr.replaceAll("\"", ""); 
		value.append(lastStr);
		String s = value.toString();
		int index1 = s.indexOf("%");
		// If every token resolved and the output still contains two percent signs, it is expanded
		// again, so tokens inside resolved values are expanded too. A percent at position 0 does
		// not start this pass, because index1 must be greater than zero.
		if(index1>0 && validLdapName){
		   int lastIndex1 = s.indexOf("%",index1+1);
		   if(lastIndex1>0){
		       // The nested call always uses homedir false, so it collapses special characters on
		       // its own result.
		       s = getFormatValue(domainName, s, userBean, customAttribList);
		   }
		}
		
		String ret = s.trim(); 
		//Trimming the resultant string to remove the unwanted spaces
		if(!homedir){
		    ret = FormatUtil.removeMultipleSpecialChars(ret);
		}
		return ret;
	}
	
	/**
	 * Same walk as the UserBean overload, but values come from valuesList and from the given
	 * account name and display name. The locale check here is a separate if, which behaves the
	 * same because no keyword name matches another.
	 */
	public static String getFormatValue(String domainName,String format,ArrayList<Hashtable> valuesList,String sAMAccountName,String userName, ArrayList customAttribList, boolean homedir)
	{
		int prevIndex = 0;
		int index = format.indexOf("%");
		int length = format.length();
		Locale locale = null;
		
		StringBuffer value = new StringBuffer();
		
		boolean validLdapName = true;
		while(index != -1)
		{
			int nextIndex = format.indexOf("%",index + 1);
            
			String prevStr = format.substring(prevIndex,index);
            
			prevStr = prevStr.replaceAll("\"", ""); 
            
			value.append(prevStr);
			
			if(nextIndex != -1)
			{
				String noOfLetters = "";
				noOfLetters = FormatUtil.getNoOfLetters(format,nextIndex,length);
							
				String ldapName = format.substring(index+1,nextIndex);
				// The bean argument is null, so attribute lookups scan valuesList instead.
				String attribValue = getAttributeValue(ldapName,sAMAccountName,domainName,userName, null, valuesList,customAttribList);
				if(ldapName.equalsIgnoreCase("rand"))
				{
					attribValue = FormatUtil.getRandomNumber(noOfLetters,format, nextIndex);
				}
				else if(ldapName.equalsIgnoreCase("randl"))
				{
					attribValue = FormatUtil.getRandomLetters(noOfLetters);
				}
				else if(ldapName.startsWith("-D"))
				{	
					attribValue = FormatUtil.getCurrentDate(ldapName);
				}	
				if(ldapName.equalsIgnoreCase("locale"))
				{
					locale = FormatUtil.getLocale(noOfLetters,format,nextIndex);
				}
			
				if(attribValue != null)
				{
					nextIndex = FormatUtil.applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, locale);
				}
				else
				{	
					validLdapName = false;
					value.append(format.substring(index,nextIndex+1));
					String actions = FormatUtil.getFormatActionString(format,nextIndex+1);
					nextIndex += actions.length();
				}
				prevIndex = nextIndex + 1;
				index = format.indexOf("%",nextIndex + 1);
			}
			else
			{
				prevIndex = index;
				index = nextIndex;
			}			
		}

		String lastStr = format.substring(prevIndex);
		lastStr = lastStr.replaceAll("\"", ""); 
		value.append(lastStr);
		String s = value.toString();
		int index1 = s.indexOf("%");
		
		if(index1>0 && validLdapName ){
		   int lastIndex1 = s.indexOf("%",index1+1);
		   if(lastIndex1>0){
		       // The nested pass drops the homedir flag and collapses special characters even for
		       // home-directory values.
		       s = getFormatValue(domainName, s, valuesList, sAMAccountName, userName, customAttribList);
		   }   
		}
		
		String ret = s.trim();
		//Trimming the resultant string to remove the unwanted spaces
		if(!homedir){
		    ret = FormatUtil.removeMultipleSpecialChars(ret);
        }
		return ret;
	}
	
    /**
     * Passes homedir as false, so repeated special characters are collapsed.
     */
    public static String getFormatValue(String domainName, String format, ArrayList<Hashtable> valuesList, String sAMAccountName, String userName, ArrayList customAttribList)
    {
        String ret = getFormatValue(domainName, format, valuesList, sAMAccountName, userName, customAttribList, false);
        return ret;
    }

    /**
     * The lookup runs in this order: the custom list by exact, case-sensitive name, where the last
     * match wins. Then built-in names. Then the attribute definition from AddUserHandler, read
     * through the bean's column map or by a case-insensitive scan of valuesList. A null custom
     * list throws inside the try, so the token resolves to null.
     */
    private static String getAttributeValue(String ldapName,String sAMAccountName,String domainName,String userName, UserBean userBean, ArrayList<Hashtable> valuesList, ArrayList<Hashtable> customAttribList)
	{
		String attribValue = null;
		try
		{
			if(customAttribList.size()>0){
				for (Hashtable hash : customAttribList) 
                {
                    if(hash.get("ATTRIB_LDAP_NAME").equals(ldapName))
                    {
                        attribValue = (String)hash.get("ATTRIB_VALUE");
                    }
                }
			}
			
			if(attribValue == null || attribValue.equals("")){
                // All four logon-style names, userPrincipalName included, resolve to the account
                // name, read from the bean when one is given.
                if(ldapName.equalsIgnoreCase("userName") || ldapName.equalsIgnoreCase("LogonName") || ldapName.equalsIgnoreCase("sAMAccountName") || ldapName.equalsIgnoreCase("userPrincipalName")) {    			
                    if(userBean !=null){
                        attribValue = (String)userBean.get("SAM_ACCOUNT_NAME");
                    }
                    else{
                        attribValue = sAMAccountName;
                    }
                }
                else if(ldapName.equalsIgnoreCase("domainName") || ldapName.equalsIgnoreCase("domainDNSName")){
                    attribValue = DomainHandler.getDomainDNSName(domainName);
                }
                else if(ldapName.equalsIgnoreCase("name") || ldapName.equalsIgnoreCase("cn")) {
                    attribValue = userName;
                }
                else{
                    Hashtable properties = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);
                    if(!properties.isEmpty()){
                        if(userBean !=null){
                            String columnString = (String) properties.get("ATTRIB_COLUMN_NAME");
                            Map map = userBean.getMap();   
                            if(map.containsKey(columnString)){
                                // toString lets non-string bean values resolve; the containsKey
                                // check guards against a missing column.
                                attribValue = userBean.get(columnString).toString();
                            }
                        }
                        else{
                            for (Hashtable hashtable : valuesList) {
                                String ldapString = (String) hashtable.get("ATTRIB_LDAP_NAME");
                                if(ldapString.equalsIgnoreCase(ldapName)){ 
                                    // The last matching entry in valuesList wins.
                                    attribValue = hashtable.get("ATTRIB_VALUE").toString();
                                }
                            }
                        }
                    }
                }
            }
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }
		return attribValue;
	}
	
}
