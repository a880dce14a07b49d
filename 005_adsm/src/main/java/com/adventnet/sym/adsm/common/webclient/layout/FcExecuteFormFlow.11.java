package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcAvoidDuplication;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
	public static Hashtable getNewValueToAvoidDuplication(FcLayoutField fcLayoutField,FcAttributes fcAttribute,Properties ldapValueProps,String ouName,Properties domainDetails,ArrayList duplicateProxyAddressList,String objectClass,Long loginId)
	{
		return checkForDupliactes(fcLayoutField,fcAttribute,ldapValueProps,ouName,domainDetails,duplicateProxyAddressList,new HashMap(),true,null,objectClass,loginId);
	}
	public static Hashtable checkForDupliactes(FcLayoutField fcLayoutField,FcAttributes fcAttribute,Properties ldapValueProps,String ouName,Properties domainDetails,ArrayList duplicateProxyAddressList,Map m,boolean getNewValue,AdventNetResourceBundle rb,String objectClass,Long loginId)
	{
		Hashtable duplicates = new Hashtable();
		
		String domainName = (String)domainDetails.get("DOMAIN_NAME");
		String attributeName = (String)fcAttribute.getAttribLdapName();
		String actualAttributeName=attributeName;
		Object attribValue= fcAttribute.getAttribValue();
		String layoutTableName = fcAttribute.getBulkLayoutTableName();
		String attribDisplayName = fcLayoutField.getAttribDisplayText();
	
		duplicates.put("stopExecution",false);
		ArrayList attribList = new ArrayList();
		
		Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName,CommonUtil.ADMIN_LOGIN_ID);
		
		Properties CSVDetails = new Properties();
		CSVDetails.put("dbColumnName",attributeName);
		CSVDetails.put("inputTableName","ADSMCustomCSVData");
		FcDuplicateCheckDS duplicateCheckDS=null;
		
		Boolean isAADDuplicationEnabled = fcLayoutField.getFcAvoidDuplicationDetails().getIsAADDuplicationEnabled();
		Boolean isCSVDuplicationCheckEnabled = fcLayoutField.getFcAvoidDuplicationDetails().isCSVDuplicationCheckEnabled();
		
		//Only bulk layout fields and custom fields are checked for duplicates
		if((layoutTableName!=null && !layoutTableName.equalsIgnoreCase("")) || fcLayoutField.getIsCustomField())
		{
			// Both copies start the same. oldAttribValue is the base that suffixes are added to,
			// and newAttribValue becomes the result.
			String oldAttribValue = attribValue.toString();
			String newAttribValue = attribValue.toString();
			boolean isPrefixDuplicationChecked = fcLayoutField.getFcAvoidDuplicationDetails().isPrefixDuplicationChecked();
			
			try
			{
				boolean useWildCard = false; 
				String domainDNSName = "";
			
				String orgAttributeName = attributeName;
				// For these address attributes only the local part before the last "@" is searched
				// and suffixed, and the domain is added back at the end. A value with no "@" is
				// handled as a plain value.
				if(attributeName.equalsIgnoreCase("userPrincipalName") || attributeName.equals("mail") || attributeName.equals("targetAddress") ){
					int index = newAttribValue.lastIndexOf("@");
					if(index!=-1){
						domainDNSName = (String)newAttribValue.subSequence(index+1,newAttribValue.length());
						useWildCard = true;
						newAttribValue = newAttribValue.substring(0, index);
						oldAttribValue = oldAttribValue.substring(0, index);
					}
				}
				else if(attributeName.equalsIgnoreCase("waadRemoteRoutingAddress")){	               
					// The check searches targetAddress, while actualAttributeName and
					// orgAttributeName keep the field's own name for storing the result.
					attributeName = "targetAddress";
					String prefix = "";
					int index = newAttribValue.lastIndexOf("@");
					if(index != -1)
					{
						domainDNSName = (String)newAttribValue.subSequence(index+1,newAttribValue.length());
						useWildCard = true;
						int smtpIndex = newAttribValue.lastIndexOf(":");
						// A value with no ":" gets an "SMTP:" prefix so that it matches stored
						// targetAddress values. The prefix is removed again before the value is
						// stored.
						if(smtpIndex == -1)
						{
							prefix = "SMTP:";
						}
						newAttribValue = prefix + newAttribValue.substring(0, index);
						oldAttribValue = prefix + oldAttribValue.substring(0, index);
					}
				}
				
				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				String searchScope = defaultNamingContext;
				String duplicationLevel = fcLayoutField.getFcAvoidDuplicationDetails().getDuplicationLevel();
				
				if(duplicationLevel.equals("container"))
				{
					searchScope = ouName;
				}else if(duplicationLevel.equals("forest"))
				{
					searchScope = (String)domainDetails.get("ROOT_DOMAIN_NAMING_CONTEXT");
				}
				// The field's own AD domain is put first when duplicate avoidance is on, then AAD,
				// then CSV last, so the first match decides duplicatedDomain.
				ArrayList<Properties> directoriesToBeChecked = getDirectoriesToBeChecked(fcLayoutField,domainDetails,loginId,attributeName);
				if(fcLayoutField.getIsAvoidDuplication())
				{
					Properties props = new Properties();
					props.put("directoryDetails",domainDetails);
					props.put("searchScope",searchScope);
					props.put("duplicationLevel",duplicationLevel);
					props.put("directoryType","AD");
					directoriesToBeChecked.add(0, props);
				}
				if(isAADDuplicationEnabled)
				{
					Properties props = new Properties();
					props.put("directoryDetails",o365ConfigProp);
					props.put("searchScope",searchScope);
					props.put("duplicationLevel",duplicationLevel);
					props.put("directoryType","AAD");
					directoriesToBeChecked.add(props);
				}
				if(isCSVDuplicationCheckEnabled)
				{
					Properties props = new Properties();
					props.put("directoryDetails",CSVDetails);
					props.put("directoryType","CSV");
					directoriesToBeChecked.add(props);
				}
				boolean isObjectAvailable=false;
				String searchAttributeValue = newAttribValue;
				ArrayList objectsList = new ArrayList();
				String duplicatedDomain = null;
				for(int i = 0; i<directoriesToBeChecked.size();i++)
				{
					Properties dirDetails = directoriesToBeChecked.get(i);
					Properties dirDirectoryDetails = (Properties)dirDetails.get("directoryDetails");
					String dirSearchScope = null;
					String dirDuplicationLevel = null;
					String dirType = (String)dirDetails.get("directoryType");
					// CSV entries carry no scope or level, so both are passed as null.
					if(!dirType.equalsIgnoreCase("CSV"))
					{
						dirSearchScope = (String)dirDetails.get("searchScope");
						dirDuplicationLevel = (String)dirDetails.get("duplicationLevel");
					}
				
					duplicateCheckDS = FcDuplicateCheckDS.getDataSource(dirType);// We get data source for checking duplicates , based on the corresponding directory
					// With proxyAddresses from a non-database source, the value is a list and this
					// method returns on the first such directory without reaching the suffix
					// logic.
					if(attributeName.equalsIgnoreCase("proxyAddresses"))
					{    // In case of multi valued fields
						if(dirType.equalsIgnoreCase("ORACLE") || dirType.equalsIgnoreCase("MSSQL") || dirType.equalsIgnoreCase("CSV")){//CSv and db directories are handled in this
							 objectsList = duplicateCheckDS.getObjectsList(dirDuplicationLevel,attributeName,searchAttributeValue,dirSearchScope,dirDirectoryDetails,objectClass,useWildCard); 
						}else{
							attribList = (ArrayList)attribValue;
							// The caller's list is cleared and refilled, so it holds only the
							// duplicates from this check.
							duplicateProxyAddressList.clear();
							ArrayList proxyAddressList = duplicateCheckDS.getObjectsList(dirDuplicationLevel,attributeName,attribList,dirSearchScope,dirDirectoryDetails);
							
							if(proxyAddressList!=null){
								duplicateProxyAddressList.addAll(proxyAddressList);
							}
							if(!getNewValue && proxyAddressList!=null && proxyAddressList.size()>0)
							 {   
								String proxyAddressString = getJoinedProxyAddressString(proxyAddressList);
								// rb is used only when getNewValue is false.
								// getNewValueToAvoidDuplication passes null for it, so it must not
								// be reached on that path.
								m.put(fcLayoutField.getFieldId(),ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.a_"+objectClass+"_with_same_multi_value_already_exists"),new String[]{proxyAddressString,attribDisplayName})));
							
								m.put("stopExecution",true);
								return duplicates;
							}
							m.put(fcLayoutField.getFieldId(),"");
							return duplicates;
						}
					}
					else
					{// In case of single valued fields
						
						// The name and value are replaced for AAD and stay replaced for any later
						// directory and for the suffix search. searchAttributeValue is not
						// changed.
						if(dirType.equals("AAD")){
							JSONObject waadAttribProps = getWaadAttribProps(attributeName,attribValue);//Gets the microsoft graph api specific attribute names for azure ad
							attributeName = waadAttribProps.getString("waadAttribName");
							attribValue = waadAttribProps.get("waadAttribValue");
							
							if(dirDirectoryDetails.containsKey("username")){
								duplicatedDomain = (String)dirDirectoryDetails.get("username");
							}
						}else if(dirType.equals("AD")){
							if(dirDirectoryDetails.containsKey("USER_DOMAIN_NAME")){//Domain name is taken from the USER_DOMAIN_NAME key when present
								duplicatedDomain = dirDirectoryDetails.getProperty("USER_DOMAIN_NAME");
							}
						}
						
						 objectsList = duplicateCheckDS.getObjectsList(dirDuplicationLevel,attributeName,searchAttributeValue,dirSearchScope,dirDirectoryDetails,objectClass,useWildCard);
						 
					}
					 isObjectAvailable = duplicateCheckDS.checkObjectExists(objectsList,attributeName,newAttribValue,domainDNSName,isPrefixDuplicationChecked);
					// In validate mode the first duplicate writes an error into m and returns
					// null, not the Hashtable. In new-value mode the loop stops at the first hit.
					if(!getNewValue){
						if(isObjectAvailable)
						{
							m.put(fcLayoutField.getFieldId(),ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.a_"+objectClass+"_with_same_value_already_exists"),new String[]{attribDisplayName})));
							if(fcLayoutField.getFcAvoidDuplicationDetails().getStopExecution())
							{
								m.put("stopExecution",true);
							}
							return null;
						}
						m.put(fcLayoutField.getFieldId(),"");
						
					}else{
						
						if(isObjectAvailable)
						{
							break;
						}
					}
				}
			
				String iterationValue = "";
				Long startingIndex = fcLayoutField.getFcAvoidDuplicationDetails().getAppendStartIndex();
				// In every branch, startingIndex and the naming format come from the field's
				// avoid-duplication settings.
				if(isObjectAvailable && getNewValue)
				{
					if(fcLayoutField.getFcAvoidDuplicationDetails().getIsApplyNamingFormat())
					{
						String formatIdList = fcLayoutField.getFcAvoidDuplicationDetails().getFormatIdList();
						
						//Without a format id list, the single format id of the field is used
						if(formatIdList.length()<=0){
							Long formatId = fcLayoutField.getFcAvoidDuplicationDetails().getFormatId();
							//For mail, formatid = -1 means the attribute value is left blank
							if(formatId != null && (formatId.longValue() == -1L) && actualAttributeName.equalsIgnoreCase("mail")){
								duplicates.put("newAttributeValue","");
								ldapValueProps.put(actualAttributeName,"");
								return duplicates;
							}else{
								formatIdList = "["+String.valueOf(formatId)+"]";
							}
						}
						newAttribValue = duplicateCheckDS.getAttributeValue(formatIdList,duplicationLevel,attributeName,searchScope,domainDetails,objectClass,domainDNSName,ldapValueProps,directoriesToBeChecked,isPrefixDuplicationChecked);
					}
					else if(fcLayoutField.getFcAvoidDuplicationDetails().getIsAppendingNumber())
					{
						// Keeps trying suffixes until no directory in directoriesToBeChecked
						// reports the candidate. If a candidate is a prefix of the last value
						// searched, the directories are not queried again and the loop moves on to
						// the next index.
						while(isObjectAvailable)
						{
							iterationValue = getIterationValue(fcLayoutField.getFcAvoidDuplicationDetails(),startingIndex);
							newAttribValue = getNewAttributeValue(oldAttribValue, iterationValue,fcLayoutField,false);
							// A candidate that the last value searched starts with is skipped
							// without a query, and isObjectAvailable stays true.
							if(!searchAttributeValue.startsWith(newAttribValue)){
								isObjectAvailable = duplicateCheckDS.isObjectAvailableInAnyDirectory(attributeName,objectClass,domainDNSName,newAttribValue,directoriesToBeChecked,isPrefixDuplicationChecked);
								searchAttributeValue = newAttribValue;
							}
							startingIndex++;
						}
					}
					else if(fcLayoutField.getFcAvoidDuplicationDetails().isIncrementSuffix())
					{
						Long startIndex = 1L;
						// Counts up from 1 on the value's own trailing number, e.g. "user05" tries
						// "user06" and then "user07". The loop ends only when a free value is
						// found.
						while(isObjectAvailable)
						{
							iterationValue = getIncrementedValue(oldAttribValue,startIndex);
							newAttribValue = getNewAttributeValue(oldAttribValue, iterationValue,fcLayoutField,true);
							if(!searchAttributeValue.startsWith(newAttribValue)){
								isObjectAvailable = duplicateCheckDS.isObjectAvailableInAnyDirectory(attributeName,objectClass,domainDNSName,newAttribValue,directoriesToBeChecked,isPrefixDuplicationChecked);
								searchAttributeValue = newAttribValue;
							}
							startIndex++;
						}
					}
					else
					{
						// With no way to make a new value, only a stop flag and the domain that
						// holds the duplicate are reported.
						if(fcLayoutField.getFcAvoidDuplicationDetails().getStopExecution())
						{
							duplicates.put("stopExecution",true);
							duplicates.put("duplicatedDomain", duplicatedDomain);
						}
					}
					
					
				}
				
				
				// Only UPN fills two attributes, the full address and the local part. This expects
				// the field's attribute list to hold at least two entries.
				if(attributeName.equalsIgnoreCase("userPrincipalName") && !newAttribValue.isEmpty()){//the second attribute of the field also gets the value without the domain
					((FcAttributes)fcLayoutField.getFcAttributeList().get(0)).setAttributeValue(newAttribValue+"@"+domainDNSName);
					((FcAttributes)fcLayoutField.getFcAttributeList().get(1)).setAttributeValue(newAttribValue);
					ldapValueProps.put(attributeName,newAttribValue+"@"+domainDNSName);
				    ldapValueProps.put(((FcAttributes)fcLayoutField.getFcAttributeList().get(1)).getAttribLdapName(),newAttribValue);
				}
				else if(!domainDNSName.equals("") && !newAttribValue.isEmpty())//We are handling targetAddress,mail and WAAD attribute in this condition
				{
					if(orgAttributeName.equalsIgnoreCase("waadRemoteRoutingAddress") && newAttribValue.startsWith("SMTP:"))//remove smtp from the value only fot waad remote routing address attribute
	               {
	                    newAttribValue = newAttribValue.replace("SMTP:","");
	               }
					ldapValueProps.put(actualAttributeName,newAttribValue+"@"+domainDNSName);
				}else{
					ldapValueProps.put(actualAttributeName,newAttribValue);
				}
				
				// The returned value always carries the domain again when one was split off.
				if(!domainDNSName.equals("") && !newAttribValue.isEmpty()){
					newAttribValue = newAttribValue+"@"+domainDNSName;
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			duplicates.put("newAttributeValue",newAttribValue);
			return duplicates;
		}
		else
		{
			// Fields that are neither bulk nor custom return their value unchanged, without any
			// lookup.
			duplicates.put("newAttributeValue",attribValue);
			return duplicates;
		}
	}
	/*
	 * Gets the microsoft graph api specific attribute names for azure ad
	 */
	private static JSONObject  getWaadAttribProps(String attribName,Object attribValue){
		attribName = attribName.toLowerCase();
		JSONObject json = new JSONObject();
		String waadAttribName = attribName;
		Object waadAttribValue = attribValue;
		switch(attribName.toLowerCase())
        {
        	
        	case "userprincipalname":
        			waadAttribName = "userPrincipalName";
        			// Graph UPNs are compared without whitespace or parentheses.
        			waadAttribValue = ((String)attribValue).replaceAll("[\\s()]","");//Spaces and brackets are removed from the value
        				break;                                         
            case "givenname":
            case "firstname":
            		waadAttribName = "givenName";
            		break;
            case "surname":
            case "lastname":
            case "sn":
            		waadAttribName = "surname";
            		break;   
            case "physicaldeliveryofficename":
            		waadAttribName = "officeLocation";
            		break;
            case "mobile":
            		waadAttribName = "mobilePhone";
            		break;
            case "jobtitle":
            case "title":
            		waadAttribName = "jobTitle";
    				break;
            case "company":
            		waadAttribName = "companyName";
    				break;
            case "telephonenumber":
            		waadAttribName = "businessPhones";
    				// businessPhones is a collection in Graph, so the single value is wrapped in
    				// an array.
    				waadAttribValue = new JSONArray().put(attribValue);
	                break;
            case "facsimiletelephonenumber":
            case "fax":
            		waadAttribName = "faxNumber";
                    break;
        }
        json.put("waadAttribName", waadAttribName);
        json.put("waadAttribValue", waadAttribValue);
        return json;
	}
	
  
	
	
	/**
	 * Adds startIndex to the trailing digit run of attribValue and keeps its width with leading
	 * zeros, e.g. "user007" with 1 gives "008" and "user9" with 1 gives "10". With no trailing
	 * digits the result is just startIndex, e.g. "user" with 1 gives "1". Long.parseLong throws on
	 * a digit run longer than a long can hold.
	 */
	private static String getIncrementedValue(String attribValue,Long startIndex){
		String incVal = "";
		// Create a Pattern object
		String regex = "[^0-9]*([0-9]+)$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(attribValue);
		
		String numStr = "";
		if(matcher.matches()){
			numStr = matcher.group(1);
		}
		
		if(!numStr.isEmpty()){
			
			Long number = Long.parseLong(numStr);
			number = number + startIndex;
			incVal = number.toString();
			
			while(incVal.length()<numStr.length()){
				incVal = "0"+ incVal;
			}
		}else{
			incVal = startIndex.toString();
			
		}
		return incVal;
	}
	
	/**
	 * Lists the first proxy address of each match, comma-separated. An empty list would make the
	 * substring end negative and throw. The caller passes only non-empty lists.
	 */
	private static String getJoinedProxyAddressString(ArrayList<Properties> proxyAddressList){
		
		String val = "";
		for(Properties address:proxyAddressList)
		{
			val = val + (String)((ArrayList)address.get("proxyAddresses")).get(0) + ", ";
		}
		return val.substring(0,val.length()-2);
	}
	
	private static String getIterationValue(FcAvoidDuplication fcAvoidDuplicationDetails, Long startingIndex){
		
		String iterationVal = startingIndex.toString();
		if(fcAvoidDuplicationDetails.getIsAppendCharsSpecified())
		{
			// The padding loop adds the whole filler string each pass, so a multi-character filler
			// can overshoot, and the trim below cuts it back.
			Long suffixLength = fcAvoidDuplicationDetails.getSuffixLength();
			String charToBeFilled = fcAvoidDuplicationDetails.getFillingChars();
			int fixedLengthVal = suffixLength.intValue();
			int itLen = iterationVal.length();
			while(itLen < fixedLengthVal)
			{
				iterationVal = charToBeFilled+iterationVal;
				itLen = iterationVal.length();
			}
			// This branch always runs after the loop above, so the result is always exactly
			// suffixLength characters long. For example, length 4, filler "0" and index 7 give
			// "0007". An index longer than suffixLength makes the substring end negative and
			// throws.
			if(itLen >= fixedLengthVal){  //Trim the padding so that padding and index together fit the suffix length
				int startingIndexLen = startingIndex.toString().length();
				iterationVal = iterationVal.substring(0,fixedLengthVal - startingIndexLen);
				iterationVal = iterationVal+startingIndex;
			}
			
		}
		return iterationVal;
	}
	
	
	
	private static String getNewAttributeValue(String attributeValue,String iterationValue,FcLayoutField fcLayoutField,boolean incSuffix){
		
		
		String newAttribValue = attributeValue+iterationValue;
		if(incSuffix){
			//Through this we are stripping the trailing digits of the attribute value 
			//For example SSD1 -> SSD is fetched
			// Create a Pattern object
		    String regex = "[^0-9]*([0-9]+)$";
		    Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(attributeValue);
			// Only values that end in digits are reduced, so "SSD1" with suffix "2" becomes
			// "SSD2", while "SSD" with suffix "1" becomes "SSD1".
			if(matcher.matches()){
				//Now we are appending the suffix to reduced attributevalue , using iterationvalue
				newAttribValue = attributeValue.substring(0, attributeValue.length() - matcher.group(1).length())+iterationValue;
			}
		}
		
		//Now if restricted length of naming format is not null , then we need to ensure the length is not exceeded
		Long formatId = FcLayoutUtil.getFormatId(fcLayoutField); //Here we are getting format id associated with the given fcLayoutField
		
		if(formatId!=null){
			
			Integer restrictedLength = FormatClientUtil.getNamingFormatRestrictedLength(formatId);
			
			if(restrictedLength != null){
				int attribValLen = newAttribValue.length();
				if(attribValLen > restrictedLength){
					// Cuts the base so that base plus suffix equals the restricted length, e.g. a
					// limit of 8 with "johnathan2" keeps "johnath" and then adds "2". A suffix
					// longer than the limit makes endIndex negative and throws.
					int endIndex = restrictedLength - iterationValue.length();
					newAttribValue = newAttribValue.substring(0,endIndex)+iterationValue;
				}
			}
		}
		
		return newAttribValue;
	}
	
	public static Properties getSummaryDataForBulkMgmt(HttpServletRequest request){
		
		Properties summaryProps = new Properties();
		try{
			Locale locale = request.getLocale(); 
		    AdventNetResourceBundle rb =  (AdventNetResourceBundle) ResourceBundleMgr.getInstance().getBundle(locale);
			HttpSession session = request.getSession();
			FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
			
			IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			
			// The attribute updates run before the loop reads the fields, so the display values
			// reflect them.
			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
			
			while(e.hasMoreElements())
			{
				FcLayoutField fcLayoutField = e.nextElement();
				// Only fields whose bulk-modification flag is 2 appear in the summary, keyed by
				// field id.
				if(fcLayoutField.getIsEnabledForBulkModification() == 2)
				{
					Properties fieldProps = new Properties();
					fieldProps.put("fieldName",fcLayoutField.getAttribDisplayText());
					fieldProps.put("value",fcLayoutField.getIComponent().getRuleFieldListDisplayValue(fcLayoutField,rb,false));
					
					summaryProps.put(fcLayoutField.getFieldId(),fieldProps);
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return summaryProps;
	}
}
