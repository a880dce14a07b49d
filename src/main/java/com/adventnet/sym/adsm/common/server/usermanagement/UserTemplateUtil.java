/*
 * Holds the column-name lists that describe a user template's stored attributes, grouped by tab
 * and by whether a value is checked for emptiness, plus helpers that read and write template and
 * per-login settings through CommonUtil.getPersistence(). The grouped arrays are collected again
 * into userTemplateAttribsCheckEmpty, userTemplateAttribsNoCheck, allAttributes and
 * allFormatColumns so callers can loop over whole groups. The two getValue overloads turn missing,
 * "null" and "-" values into an empty string. Each lookup method catches any exception, prints it
 * and returns a fallback instead of throwing. setDefaultTemplate writes the DEFAULT_TEMPLATE
 * column that getDefaultTemplate and checkDefaultTemplate later read.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.struts.validator.DynaValidatorForm;

public class UserTemplateUtil {
	
	protected static Logger logger = Logger.getLogger("ADMangLogger");
	
	public static String USER_TEMPLATE_BASE_TABLE="ADSMUserTemplates";
	public static String TEMPLATE_ITERATION_SETTING_TABLE="ADSMUTIterationSettings";
	
	public static String[] userTemplateProps = {"TEMPLATE_NAME","TEMPLATE_DESCRIPTION","CREATION_TIME","MODIFIED_TIME"};
	/**
	 * Same entries as userTemplateProps with TEMPLATE_ID added in front.
	 */
	public static String[] userTemplatePropsWithId = {"TEMPLATE_ID","TEMPLATE_NAME","TEMPLATE_DESCRIPTION","CREATION_TIME","MODIFIED_TIME"};
	/**
	 * First group of allAttributes, so these template-level columns are visited before any tab's
	 * columns.
	 */
	public static String[] templateProps = {"TEMPLATE_NAME","TEMPLATE_DESCRIPTION","ITERATE_NAMES","CUSTOM_SCRIPT"};
	//Naming
	public static String[] userTemplateNamingPropCheckEmpty = {"DESCRIPTION","EMPLOYEE_ID","MAIL_SERVER_DOMAIN_NAME","TEMPLATE_DOMAIN_NAME","container","UPN_SUFFIX"};
	/**
	 * namingTableColumns holds these same four names but with FULL_NAME_FORMAT before
	 * DISPLAY_NAME_FORMAT, so code that pairs the two arrays by index would mismatch those two.
	 */
	public static String[] userTemplateNamingPropNoCheck = {"LOGON_NAME_FORMAT","SAM_ACCOUNT_NAME_FORMAT","DISPLAY_NAME_FORMAT","FULL_NAME_FORMAT"};
	//SECURITY
	public static String[] userTemplateSecurityPropCheckEmpty = {"SCRIPT_PATH","PROFILE_PATH","HOME_DIRECTORY","HOME_DRIVE","LOGON_TO"};
	//accountExpiresOptions and accountExpiresOptionValues run in parallel; accountExpiresPeriods holds the day counts of the numeric options
	public static int[] accountExpiresPeriods = {7,15,30,60,90,180,365};
	/**
	 * Index i here matches index i of accountExpiresOptionValues; the numeric options at indexes 2
	 * to 8 line up with accountExpiresPeriods at indexes 0 to 6, so option "30" at index 4 shows
	 * "1 month" and period 30 sits at index 2.
	 */
	public static String[] accountExpiresOptions = {"never","endOf","7","15","30","60","90","180","365","Custom"};
	public static String[] accountExpiresOptionValues = {"Never","End of", "7 days","15 days","1 month","2 months","3 months","6 months","1 year","Custom"};
	
	public static String[] userTemplateSecurityPropNoCheck = {"ACCOUNT_STATUS","PASSWORD_LAST_SET","USER_FLAGS","ACCOUNT_EXPIRY_DATE", 
			"PRIMARY_GROUP_ID",
			"PASSWORD_TYPE"
			};
	//CONTACT
	public static String[] userTemplateContactProp= {"STREET_ADDRESS","P_O_BOX","CITY","STATE_PROVINCE","ZIP_POSTAL_CODE",
		  "TELEPHONE_NUMBER","HOME_PHONE","PAGER","MOBILE","FAX","IP_PHONE","WEB_PAGE","TITLE","DEPARTMENT",
		  "COMPANY","OFFICE","MANAGER","NOTES"};	
	//Country Tab
	public static String[] userTemplateCountryProp= {"COUNTRY","COUNTRY_CODE","COUNRTY_TWO_DIGIT_CODE"};
	public static String[] userTemplateTSPropCheckEmpty= {"TS_PROFILE_PATH","TS_HOME_DIRECTORY","TS_HOME_DRIVE",
		"TS_INITIAL_PROGRAM","TS_WORKING_DIRECTORY","ALLOW_DIALIN"};
	public static String[] userTemplateTSPropNoCheck= {"TS_REMOTE_HOME_DIRECTORY","TS_ALLOW_LOGON","TS_INHERIT_INITIAL_PROGRAM",
		"TS_DC_DRIVES","TS_DC_PRINTERS","TS_DC_DEFAULT_PRINTER","TS_END_DISCONNECTION",
		"TS_ACTIVE_SESSION","TS_IDLE_SESSION","TS_BROKEN_TIMEOUT","TS_RECONNECT","TS_SHADOWING"};
	
	/**
	 * Has twelve entries, as many as userTemplateTSPropNoCheck, and mixes String and Long, with
	 * the three Long values at the positions of TS_ACTIVE_SESSION, TS_IDLE_SESSION and
	 * TS_BROKEN_TIMEOUT, so readers must not cast every entry to String.
	 */
	public static Object[] userTemplateTSDefaultValues = {"0","1","1","1","1","1",0L,0L,0L,"0","0","1"};
	
	//EXCHANGE FEATURES
	public static String[] userTemplateExchangePropCheckEmpty= {"OUT_MESSAGE_SIZE","IN_MESSAGE_SIZE","RECIPIENT_LIMITS",
		"WARN_AT","PROHIBIT_SEND_MESSAGES_AT","PROHIBIT_SEND_REC_MESSAGES_AT","FORWARD_TO","MS_EXCH_EXCLUDE_POLICIES"};
	
	/**
	 * mailEnabled also appears in userTemplateMailEnablePropNoCheck, and MS_EXCH_EXCLUDE_POLICIES
	 * appears in both the Exchange and mail-enable check-empty lists, so one column can be met
	 * twice when several groups are walked.
	 */
	public static String[] userTemplateExchangePropNoCheck= {"mailEnabled","MAIL_SERVER","MAIL_BOX_STORE",
		"EMAIL_ADDRESS_FORMAT","MAIL_ALIAS_FORMAT","SIMPLE_DISPLAY_NAME_FORMAT","REQUIRE_AUTH","USE_DEFAULT_STORAGE",
		"PERMANENT_DELETION","KEEP_DELETED_ITEMS",
		"HIDDEN_TO_ADDRESSLISTS","OMA","DELIVER_AND_REDIRECT"};
	
	//EXCHANGE MAIL ENABLE ATTRIBUTES
	public static String[] userTemplateMailEnablePropCheckEmpty= {"ME_IN_MESSAGE_SIZE","MS_EXCH_EXCLUDE_POLICIES"};
	
	public static String[] userTemplateMailEnablePropNoCheck= {"mailEnabled","TARGET_ADDRESS_FORMAT","ME_MAIL_ALIAS_FORMAT",
		"ME_SIMPLE_DISPLAY_NAME_FORMAT","ME_REQUIRE_AUTH","ME_HIDDEN_TO_ADDRESSLISTS","MS_EXCH_ADMIN_GROUP"
		};
	/**
	 * Differs from userTemplateMailEnablePropNoCheck by dropping mailEnabled and adding
	 * MAPI_RECIPIENT and INTERNET_ENCODING; this variant is the one placed in allAttributes.
	 */
	public static String[] userTemplateMailEnablePropNoCheck1= {"TARGET_ADDRESS_FORMAT","ME_MAIL_ALIAS_FORMAT",
		"ME_SIMPLE_DISPLAY_NAME_FORMAT","ME_REQUIRE_AUTH","ME_HIDDEN_TO_ADDRESSLISTS",
		"MS_EXCH_ADMIN_GROUP","MAPI_RECIPIENT","INTERNET_ENCODING"};
	
	/**
	 * Six names, paired by index with userTemplateMultiValuAttribsTables, so MEMBER_OF maps to
	 * ADSMUTMemberOf and PROTOCOL_SETTINGS to ADSMUTProtocolSettings; reordering one array without
	 * the other breaks the pairing.
	 */
	public static String[] userTemplateMultiValuAttribs= {"MEMBER_OF","REJECT_MESSAGES_FROM","ACCEPT_MESSAGES_FROM",
		"SEND_ON_BEHALF","PROTOCOL_SETTINGS","EMAIL_PROXY_ADDRESSES"};
	
	/**
	 * Tables holding the values of userTemplateMultiValuAttribs, in the same order.
	 */
	public static String[] userTemplateMultiValuAttribsTables= {"ADSMUTMemberOf","ADSMUTExchUnAuth","ADSMUTExchAuth",
		"ADSMUTExchPublicDelegates",
		"ADSMUTProtocolSettings",
		"ADSMUTProxyAddresses"};
	
	public static String[] userTemplateLCSAttributesFormat={"LCS_SIP_URI_FORMAT","LCS_DEVICE_LINE_URI_FORMAT","LCS_DEVICE_LINE_SERVER_FORMAT"};
	public static String[] userTemplateLCSAttributes= {"LCS_SERVER","LCS_FEDERATION_ENABLED","LCS_OPTION_FLAG","LCS_INTERNET_ACCESS","LCS_ARCHIVE"};
	/**
	 * Same as userTemplateLCSAttributes with LCS_SIP_URI added in front.
	 */
	public static String[] userLCSAttributesNoCheck= {"LCS_SIP_URI","LCS_SERVER","LCS_FEDERATION_ENABLED","LCS_OPTION_FLAG","LCS_INTERNET_ACCESS","LCS_ARCHIVE"};
	public static String[] userLCSAttributesCheck= {"LCS_DEVICE_LINE_URI","LCS_DEVICE_LINE_SERVER"};

	/**
	 * LCS_ENABLED is typed here but is not in allLCSEnabledAttributes.
	 */
	public static String[] booleanLCSAttributes = {"LCS_FEDERATION_ENABLED","LCS_INTERNET_ACCESS","LCS_ENABLED"};
	public static String[] integerLCSAttributes = {"LCS_OPTION_FLAG","LCS_ARCHIVE"};	
	public static String[] stringLCSAttributes = {"LCS_SERVER","LCS_DEVICE_LINE_URI","LCS_DEVICE_LINE_SERVER","LCS_SIP_URI"};
	/**
	 * Eight names: the four string, the two integer and the boolean LCS attributes other than
	 * LCS_ENABLED.
	 */
	public static String[] allLCSEnabledAttributes = {"LCS_SERVER","LCS_DEVICE_LINE_URI","LCS_DEVICE_LINE_SERVER","LCS_SIP_URI","LCS_OPTION_FLAG","LCS_ARCHIVE","LCS_FEDERATION_ENABLED","LCS_INTERNET_ACCESS"};
	
	/**
	 * iteration
	 */
	public static String[] TEMPLATE_ITERATION_SETTINGS = {"ITERATE_BEGIN_INDEX","ITERATION_FIXD_LEN_CHK",
			"ITERATION_FIXD_LEN","ITERATION_FILLED_CHAR",
			"LOGON_NAME","SAM_ACCOUNT_NAME","FULL_NAME","DISPLAY_NAME","EMAIL_ADDRESS",
			"MAIL_ALIAS","SIMPLE_DISPLAY_NAME","TARGET_ADDRESS"};
	
	/**
	 * Contact columns are included although their array has no check-empty suffix, while the
	 * Exchange, mail-enable and country groups are left out.
	 */
	public static Object[] userTemplateAttribsCheckEmpty= {userTemplateNamingPropCheckEmpty,userTemplateSecurityPropCheckEmpty,userTemplateContactProp,
		userTemplateTSPropCheckEmpty};
	public static Object[] userTemplateAttribsNoCheck= {userTemplateNamingPropNoCheck,userTemplateSecurityPropNoCheck,userTemplateTSPropNoCheck};
	/**
	 * Fifteen groups covering template, naming, security, contact, country, terminal services,
	 * Exchange, mail-enable and LCS columns; the multi-valued attributes and iteration settings
	 * are not part of it.
	 */
	public static Object[] allAttributes= {templateProps,userTemplateNamingPropCheckEmpty,userTemplateNamingPropNoCheck,
		userTemplateSecurityPropCheckEmpty,userTemplateSecurityPropNoCheck,
		userTemplateContactProp,userTemplateCountryProp,	
		userTemplateTSPropCheckEmpty,userTemplateTSPropNoCheck,
		userTemplateExchangePropCheckEmpty,userTemplateExchangePropNoCheck,
		userTemplateMailEnablePropCheckEmpty,userTemplateMailEnablePropNoCheck1,
		userTemplateLCSAttributes,userTemplateLCSAttributesFormat
		};
	
	public static String[] namingTableColumns ={"LOGON_NAME_FORMAT","SAM_ACCOUNT_NAME_FORMAT","FULL_NAME_FORMAT","DISPLAY_NAME_FORMAT"};
	public static String[] exchangeNamingColumns ={"EMAIL_ADDRESS_FORMAT","MAIL_ALIAS_FORMAT","SIMPLE_DISPLAY_NAME_FORMAT"};
	public static String[] mailEnableNamingColumns ={"TARGET_ADDRESS_FORMAT","ME_MAIL_ALIAS_FORMAT","ME_SIMPLE_DISPLAY_NAME_FORMAT"};
	
	/**
	 * Groups the naming, Exchange and mail-enable format columns, three arrays in that order.
	 */
	public static Object[] allFormatColumns = {namingTableColumns,exchangeNamingColumns,mailEnableNamingColumns};
	
	/**
	 * The comparison ignores case, so "NULL" or "-" both give ""; a non-String value fails the
	 * cast with ClassCastException.
	 */
	public static String getValue(Hashtable h, String columnName )
	  {
		  String s= (String) h.get(columnName);
		  if(s==null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")){s="";} 
		  return s;
	  }
	/**
	 * Swaps each of the fifteen listed characters for an underscore, one character at a time, so
	 * "a/b:c" becomes "a_b_c"; a null value throws NullPointerException.
	 */
	public static String replaceSpecialCharacters(String value)
	{
		String splChars[] = { "/", "\\", "[", "]", ":", ";", "|", "=", "+", "*", "?", "<", ">", "@", "\"" };
		for(int i=0;i<splChars.length;i++)
		{
			value = value.replace(splChars[i],"_");
		}
		return value;
	}
		
	  /**
	   * Applies the same blanking rule as the Hashtable overload to a Struts form property.
	   */
	  public static String getValue(DynaValidatorForm dynaValidatorForm , String attribColumnName)
	  {
		  String s= (String) dynaValidatorForm.get(attribColumnName);
		  if(s==null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")){s="";}
		  return s;
	  }

	
	  /**
	   * Looks up ADSMAttributeDetails by ATTRIB_LDAP_NAME together with an ATTRIB_ID condition
	   * against 2000, and copies the LDAP and column names from the first matching row only. No
	   * match or a failing query gives an empty Properties.
	   */
	  public static Properties getAttributeProperties(String attributeName)
	  {
		  Properties properties = new Properties();
		  try{
			  String TABLE_NAME = "ADSMAttributeDetails";
			  
			  Table table = Table.getTable(TABLE_NAME);
			  SelectQuery query = new SelectQueryImpl(table);
			  Column select1=Column.getColumn(TABLE_NAME,"ATTRIB_LDAP_NAME");
			  Column select2=Column.getColumn(TABLE_NAME,"ATTRIB_COLUMN_NAME");
			  Column select3=Column.getColumn(TABLE_NAME,"ATTRIB_ID");
			  
			  Criteria criteria=new Criteria(select1, attributeName, 0);
			  criteria=criteria.and(select3,Integer.valueOf(2000),7);
			  
			  query.setCriteria(criteria);
			  query.addSelectColumn(select3);
			  query.addSelectColumn(select1);
			  query.addSelectColumn(select2);
			  
			  DataObject dataObject = CommonUtil.getPersistence().get(query);	
			  
			  if (!dataObject.isEmpty())
				{
					Row row=null;
					row = dataObject.getFirstRow(TABLE_NAME); 
					properties.setProperty("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
					properties.setProperty("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
				}		  
			  	 
		  }
		  catch(Exception e){e.printStackTrace();}
		  return properties;
	  }
	
	/**
	 * A templateId of 0 returns false without a query; a null id or a missing template row raises
	 * an exception that is caught, also giving false.
	 */
	public static boolean isIterationEnabled(Long templateId){
		boolean iterate=false;
		try{
			if(!templateId.equals(0l)){
				  DataObject dataObject1 = null;
				  Criteria criteria = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_ID"), templateId, 0);		 
				  dataObject1 = CommonUtil.getPersistence().get(USER_TEMPLATE_BASE_TABLE, criteria);
				  Row row = dataObject1.getRow(USER_TEMPLATE_BASE_TABLE);
				  iterate = (Boolean)row.get("ITERATE_NAMES");
			  }
		}
		  catch(Exception e){e.printStackTrace();}
		  return iterate;
	}
	public static Long getStartingIndex(Long templateId){
		// 2 is returned for id 0 or when the lookup fails; a null ITERATE_BEGIN_INDEX in the row
		// comes back as null.
		Long startingIndex=2L;
		try{
			if(!templateId.equals(0l)){
				DataObject dataObject1 = null;
				Criteria criteria = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_ID"), templateId, 0);		 
				dataObject1 = CommonUtil.getPersistence().get(USER_TEMPLATE_BASE_TABLE, criteria);
				Row row = dataObject1.getRow(USER_TEMPLATE_BASE_TABLE);
				startingIndex = (Long)row.get("ITERATE_BEGIN_INDEX");
			}
		}
		  catch(Exception e){e.printStackTrace();}
		  return startingIndex;
	}
	
	/**
	 * Loads the personal-settings row for the login, sets DEFAULT_TEMPLATE on it, registers the
	 * change with updateRow and then persists the data object; a failure is printed and the stored
	 * value stays unchanged.
	 */
	public static void setDefaultTemplate(Long loginId,Long templateId)
	{
		try{
			//ADMPUsersPersonal -> DEFAULT_TEMPLATE
			  Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0);
			  DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			  Row row = dataObject.getFirstRow("ADMPUsersPersonal");
			  row.set("DEFAULT_TEMPLATE", templateId);	  	
			  dataObject.updateRow(row);
			  CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Returns 0 when the login has no personal-settings row or the query fails, the same value
	 * isIterationEnabled and getStartingIndex treat as no template.
	 */
	public static Long getDefaultTemplate(Long loginId){
		Long defaultTemplate=0l;
		try{
			  Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0);
			  DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			  if(!dataObject.isEmpty()){
				  Row row = dataObject.getFirstRow("ADMPUsersPersonal");
				  defaultTemplate=(Long)row.get("DEFAULT_TEMPLATE");
			  }
		}
		catch(Exception e){e.printStackTrace();}
		return defaultTemplate;
	}
	/**
	 * Matches DEFAULT_TEMPLATE across every login, so the result is true if any user has this
	 * template as default, not only the current one.
	 */
	public static Boolean checkDefaultTemplate(Long templateId){
		Boolean isDefault=false;
		try{
			  Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "DEFAULT_TEMPLATE")
					  , templateId, 0);
			  DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			  if(!dataObject.isEmpty()){
				  isDefault=true;
			  }
		}
		catch(Exception e){e.printStackTrace();}
		return isDefault;
	}
}
