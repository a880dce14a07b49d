package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ApplyTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AddUserClientUtil
{
	public static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	public static Integer getIntegerValue(String attribName,String intValue)
	{
		Integer intValueTaken = 0;
		try
		{
			if(attribName.equalsIgnoreCase("ACCOUNT_STATUS"))
			{
						intValueTaken = 512;
			}
			if(intValue.equalsIgnoreCase(""))
			{
				return intValueTaken;
			}
			else
			{
				return Integer.valueOf(intValue);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return intValueTaken;
	}
	public static Long getLongValue(String longValue)
	{
		Long longValueTaken = 0l;
		try
		{
			return Long.valueOf(longValue);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return longValueTaken;
	}
	public static Boolean getBooleanValue(String boolValue)
	{
		Boolean boolValueTaken = false;
		try
		{
			if(boolValue.equals("1"))
			{
				boolValueTaken =  true;
			}
			else
			{
				boolValueTaken =  Boolean.valueOf(boolValue);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return boolValueTaken;
	}

	
	/**
	 * Method to set the default values for the bean using resource keys 
	 * @param request
	 * @param userBean
	 */
	public static void initComboValues(HttpServletRequest request,UserBean userBean) 
	{
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try
		{
                    String ldapNameArray[] = {"TITLE","COMPANY","DEPARTMENT","OFFICE"};
                    String attribNameArray[] = {"TITLE","COMPANY","DEPT","OFFICE"};
                    String attribListNameArray[] ={"titleList","companyList","deptList","officesList"};
                    for(int i=0 ; i < ldapNameArray.length ; i++){
                        setOrgAttribList(userBean, ldapNameArray[i], attribNameArray[i], attribListNameArray[i], rb);
                    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		userBean.set("homeDriveList", UserMgmtUtil.homeDriveList);
		userBean.set("tsHomeDriveList", UserMgmtUtil.homeDriveList);
		userBean.set("disconnectionValues",UserMgmtUtil.sessionValuesList);
		ArrayList sessionLabels = new ArrayList();
		for(int i=0;i<UserMgmtUtil.sessionLabelList.size();i++)
		{
			sessionLabels.add(i,rb.getString(UserMgmtUtil.sessionLabelList.get(i)));
		}
		userBean.set("disconnectionLabel",sessionLabels);
		userBean.set("activeSessionValues",UserMgmtUtil.sessionValuesList);
		userBean.set("activeSessionLabel",sessionLabels);
		userBean.set("idleSessionValues",UserMgmtUtil.sessionValuesList);
		userBean.set("idleSessionLabel",sessionLabels);
	}
	
	/**
	 * Setting the attribute names whose values are to identified and set to AD in the create/update user from userBean attributes
	 * @param userBean
	 * @param toBeAddedAttributes
	 * @param request
	 * @param update
	 */
	public static void setTobeAddedAttributes(UserBean userBean,ArrayList<String> toBeAddedAttributes,HttpServletRequest request , boolean update)
	{
		try
		{
			ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) request.getSession().getAttribute("attributeList");
			for(String[] group : UserMgmtUtil.attribsCheckEmpty)
			{
				for(String name : group)
				{	
					if( name.equalsIgnoreCase("PASSWORD_LAST_SET"))
					{
						 toBeAddedAttributes.add(name);
					}
					else
					{
						String attributeValue = (String) userBean.get(name);
						if(!attributeValue.equals(""))
						{
							toBeAddedAttributes.add(name);
						}
					}
				}			
			}
			for( int i =0; i<UserMgmtUtil.attribsCheckDefault.length; i++)
			{	
				String[] attributeNames =(String[]) UserMgmtUtil.attribsCheckDefault[i];
				Object[] defaultValues = (Object[]) UserMgmtUtil.attribsDefaultValues[i];
				for(int j =0;j<attributeNames.length;j++)
				{
					String attribute = attributeNames[j];
					Object value = userBean.get(attribute);
					Object defaultValue = defaultValues[j];
					if( value!= null )
					{
						if(value.equals(defaultValue))
						{
							if(update)
							{
								if(isAttribAvailable(attributeList,attribute))
								{
									toBeAddedAttributes.add(attribute);
								}
							}
						}
						else
						{
							toBeAddedAttributes.add(attribute);
						}
					}
				}
			}
			HttpSession session = request.getSession();
			String domainName = (String)session.getAttribute("userCreationDomain");
			ArrayList mailServersList = ExchangeHandler.getExchangeServers(domainName);
			boolean isMailServerAvailable = false;
			if(mailServersList!=null && !mailServersList.isEmpty())
			{
				ArrayList mailServerDNs = (ArrayList)mailServersList.get(1);
				if(!mailServerDNs.isEmpty())
				{
					isMailServerAvailable = true;
				}
			}
			String mailEnabled =(String) userBean.get("mailEnabled");
			if(mailEnabled.equalsIgnoreCase("mailBox") && isMailServerAvailable)
			{
				for (String name : UserMgmtUtil.exchangePropCheckEmpty)
				{
					String attributeValue = (String) userBean.get(name);
					if(!attributeValue.equals(""))
					{
						toBeAddedAttributes.add(name);
					}
				}
				for(int j=0; j <  UserMgmtUtil.exchangePropCheckDefault.length ; j++)
				{
					String attribute =  UserMgmtUtil.exchangePropCheckDefault[j];
					Object value = userBean.get(attribute);
					Object defaultValue = UserMgmtUtil.exchangePropDefaultValues[j];
					if(value != null)
					{
						if(value.equals(defaultValue))
						{
							if(update)
							{
								if(isAttribAvailable(attributeList,attribute))
								{
									toBeAddedAttributes.add(attribute);
								}
							}
						}
						else
						{
							toBeAddedAttributes.add(attribute);
						}
					}
				}
				for (String name : UserMgmtUtil.exchangePropNoCheck)
				{
					toBeAddedAttributes.add(name);
				}
				for(String name : UserMgmtUtil.exchangeServerAttributes)
				{
					String attributeValue = (String) userBean.get(name);
					if(! attributeValue.equalsIgnoreCase("0"))
					{
						toBeAddedAttributes.add(name);
					}
				}
			}
			else if(mailEnabled.equalsIgnoreCase("mail") && isMailServerAvailable)
			{
				for(String name : UserMgmtUtil.mailEnablePropCheckEmpty)
				{
					String attributeValue = (String) userBean.get(name);
					if(!attributeValue.equals(""))
					{
						toBeAddedAttributes.add(name);
					}
				}
				for(int j=0; j < UserMgmtUtil.mailEnablePropCheckDefault.length; j++)
				{
					String attribute =  UserMgmtUtil.mailEnablePropCheckDefault[j];
					Object value = userBean.get(attribute);
					Object defaultValue = UserMgmtUtil.mailEnablePropDefaultValues[j];
					if(value != null)
					{
						if(value.equals(defaultValue))
						{
							if(update)
							{
								if(isAttribAvailable(attributeList,attribute))
								{
									toBeAddedAttributes.add(attribute);
								}
							}
						}
						else
						{
							toBeAddedAttributes.add(attribute);
						}
					}
				}
				toBeAddedAttributes.add("MS_EXCH_ADMIN_GROUP");
				for(String name : UserMgmtUtil.mailEnablePropNoCheck)
				{
					toBeAddedAttributes.add(name);
				}
			}
			for(String name : UserMgmtUtil.multiValuAttribs)
			{
				if(!name.equalsIgnoreCase("MEMBERS"))
				{
					ArrayList list=(ArrayList) userBean.get(name);
					if(!(list==null)&&!(list.isEmpty()))
					{
						toBeAddedAttributes.add(name); 
					}  
				}
			}
			if(!(mailEnabled.equalsIgnoreCase("MailBox")) || !isMailServerAvailable)
			{
				toBeAddedAttributes.remove("PROTOCOL_SETTINGS");
			}
			toBeAddedAttributes.add("PASSWORD_TYPE");
			toBeAddedAttributes.add("PASSWORD");
			toBeAddedAttributes.add("ACCOUNT_STATUS");
			String email =(String) userBean.get("EMAIL_ADDRESS");
			if(email!=null && !email.equals(""))
			{
				if(!toBeAddedAttributes.contains("EMAIL_ADDRESS"))
				{
					toBeAddedAttributes.add("EMAIL_ADDRESS");
				}
			}
			Integer COUNTRY_CODE = (Integer) userBean.get("COUNTRY_CODE");
			if(COUNTRY_CODE!=null&&!COUNTRY_CODE.equals(-1))
			{
				toBeAddedAttributes.add("COUNTRY_CODE");
				toBeAddedAttributes.add("COUNTRY");
				toBeAddedAttributes.add("COUNRTY_TWO_DIGIT_CODE");
			}
			String homeDir = (String) userBean.get("HOME_DIRECTORY");
			if(homeDir.startsWith("\\"))
				toBeAddedAttributes.add("HOME_DRIVE");
                        
                        //set LCS attributes
                        if(userBean.get("LCS_ENABLED") !=null){
                            Boolean LCSEnabled = (Boolean) userBean.get("LCS_ENABLED");
                            if( LCSEnabled ){
                                toBeAddedAttributes.add("LCS_ENABLED");
                                for (String name : UserTemplateUtil.userLCSAttributesNoCheck){
                                    toBeAddedAttributes.add(name);
                                }
                                if(userBean.get("LCS_OPTION_FLAG") !=null){
                                    Integer optionFlags = (Integer) userBean.get("LCS_OPTION_FLAG");
                                    if( optionFlags == 16 || optionFlags == 17){
                                        toBeAddedAttributes.add("LCS_DEVICE_LINE_URI");
                                        toBeAddedAttributes.add("LCS_DEVICE_LINE_SERVER");
                                    }
                                }
                            }
                        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Method to check the availability of an attribute in the given attributeList
	 * @param attributeList
	 * @param attribName
	 * @return
	 */
	public static boolean isAttribAvailable(ArrayList<Hashtable> attributeList,String attribName)
	{
		boolean available = false;
		try
		{
			String attrib;
			for(Hashtable hashtable : attributeList)
			{
				attrib =  (String) hashtable.get("ATTRIB_COLUMN_NAME");
				if(attrib.equalsIgnoreCase(attribName))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return available;
	}
	
	/**
	 * Method to retrieve the protocol settings/flags from the list and set to the bean 
	 * based on it respective value
	 * @param list
	 * @param userBean
	 */
	public static void setProtocolSettings(ArrayList<String> list,UserBean userBean)
	{
		String encoding = "ISO-8859-1";
		String owaccess = "owaEnable";
		String pop = "popEnable";
		String imap= "imapEnable";
		String special = "\u00A7";
		if(!list.isEmpty())
		{
			for(String name : list)
			{
				if(name.equalsIgnoreCase(UserMgmtUtil.HTTP_ENABLE))
				{
					owaccess = "owaEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.HTTP_DISABLE))
				{
					owaccess = "owaDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.POP3_ENABLE))
				{
					pop = "popEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.POP3_DISABLE))
				{
					pop = "popDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.IMAP4_ENABLE))
				{
					imap = "imapEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.IMAP4_DISABLE))
				{
					imap = "imapDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.HTTP_ENABLE_X07))
				{
					owaccess = "owaEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.HTTP_DISABLE_X07))
				{
					owaccess = "owaDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.POP3_ENABLE_X07))
				{
					pop = "popEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.POP3_DISABLE_X07))
				{
					pop = "popDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.IMAP4_ENABLE_X07))
				{
					imap = "imapEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.IMAP4_DISABLE_X07))
				{
					imap = "imapDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.HTTP_ENABLE_X10))
				{
					owaccess = "owaEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.HTTP_DISABLE_X10))
				{
					owaccess = "owaDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.POP3_ENABLE_X10))
				{
					pop = "popEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.POP3_DISABLE_X10))
				{
					pop = "popDisable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.IMAP4_ENABLE_X10))
				{
					imap = "imapEnable";
				}
				else if(name.equalsIgnoreCase(UserMgmtUtil.IMAP4_DISABLE_X10))
				{
					imap = "imapDisable";
				}
			}
		}
		userBean.set("owaccess", owaccess);
		userBean.set("pop", pop);
		userBean.set("imap",imap);
	}
	
	/**
	 * Method to set the Exchange related properties of the bean
	 * @param userBean
	 * @param domainName
	 */
	public static void setExchangeAttributes(UserBean userBean,String domainName)
	{
		String oma = (String) userBean.get("OMA");
		String omaccess = "omaEnable";
		String uis = "uisEnable";
		String updNotify = "updNotifyEnable";
		if(oma!=null && !oma.equals(""))
		{
			if(oma.equals("0"))
			{
				omaccess = "omaEnable";
				uis ="uisEnable";
				updNotify= "updNotifyEnable";
			}
			else if(oma.equals("2"))
			{
				omaccess="omaDisable";
				uis="uisEnable";
				updNotify="updNotifyEnable";
			}
			else if(oma.equals("5"))
			{
				omaccess="omaEnable";
				uis="uisDisable";
				updNotify="updNotifyDisable";
			}
			else if(oma.equals("1"))
			{
				omaccess="omaEnable";
				uis="uisEnable";
				updNotify="updNotifyDisable";
			}
			else if(oma.equals("3"))
			{
				omaccess="omaDisable";
				uis="uisEnable";
				updNotify="updNotifyDisable";
			}
			else if(oma.equals("7"))
			{
				omaccess="omaDisable";
				uis="uisDisable";
				updNotify="updNotifyDisable";
			}
			else if(oma.equals("4"))
			{
				omaccess="omaEnable";
				uis="uisDisable";
				updNotify="updNotifyDisable";
			}
		}
		userBean.set("omaccess", omaccess);
		userBean.set("uis", uis);
		userBean.set("updNotify", updNotify);
		Long KEEP_DELETED_ITEMS = (Long) userBean.get("KEEP_DELETED_ITEMS");
		Long days = KEEP_DELETED_ITEMS/86400;
		userBean.set("keepDelItemsDays", days.toString());
		String forwardTo = (String)userBean.get("FORWARD_TO");
		if(!forwardTo.equals(""))
		{
			userBean.set("forwardToText",UserMgmtUtil.getMOBDisplayNameFromDN(domainName, forwardTo));
		}
	}
	
	/**
	 * Method to set the Account related properties of the bean
	 * @param userBean
	 * @param domainName
	 */
	public static void setAccountProperties(UserBean userBean,String domainName)
	{
		setAccountExpires(userBean);
		String manager = (String)userBean.get("MANAGER");
		if(!manager.equals(""))
		{
			String managerText = SidTableUtil.getDisplayNameFromDN(domainName, manager, 1);
			if(managerText!=null)
			{
				userBean.set("managerText", managerText);
			}
			else
			{
				System.out.println("User Creation -- Manager User is not available");
				userBean.set("managerText", manager);
			}
		}
		else
		{
			userBean.set("managerText", "");
		}
		String logonTo = (String) userBean.get("LOGON_TO");
		if(logonTo!=null)
		{
			userBean.set("logonSystems", logonTo);
			if(logonTo.equals(""))
			{
				userBean.set("logonToPermission", "allComputers");
			}
			else
			{
				userBean.set("logonToPermission", "followingComputers");
			}
		}
	}
	/**
	 * Method to set the Terminal Services Properties from userBean members to RadioButton parameters in Web
	 * @param userBean
	 */
	public static void setTSProperties(UserBean userBean)
	{
		String homeTsDirectory = (String)userBean.get("TS_HOME_DIRECTORY");
		if(homeTsDirectory.startsWith("\\"))
		{
			userBean.set("TS_REMOTE_HOME_DIRECTORY", "1");
			userBean.set("networkTsHomeDirectory", homeTsDirectory);
			userBean.set("localTsHomeDirectory", "");
		}
		else
		{
			userBean.set("TS_REMOTE_HOME_DIRECTORY", "0");
			userBean.set("TS_HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size()-1));
			userBean.set("networkTsHomeDirectory", "");
			userBean.set("localTsHomeDirectory", homeTsDirectory);
		}
		String TS_INHERIT_INITIAL_PROGRAM = (String)userBean.get("TS_INHERIT_INITIAL_PROGRAM");
		if(TS_INHERIT_INITIAL_PROGRAM.equals("0"))
		{
			userBean.set("tsInheritInitial", true);
		}
		else
		{
			userBean.set("tsInheritInitial", false);
		}
		String TS_ALLOW_LOGON = (String)userBean.get("TS_ALLOW_LOGON");
		if(TS_ALLOW_LOGON.equals("0"))
		{
			userBean.set("tsAllowLogOn", false);
		}
		else
		{
			userBean.set("tsAllowLogOn", true);
		}
		String TS_DC_DRIVES = (String)userBean.get("TS_DC_DRIVES");
		if(TS_DC_DRIVES.equals("0"))
		{
			userBean.set("tsDcDrives", false);
		}
		else
		{
			userBean.set("tsDcDrives", true);
		}
		String TS_DC_PRINTERS = (String)userBean.get("TS_DC_PRINTERS");
		if(TS_DC_PRINTERS.equals("0"))
		{
			userBean.set("tsDcPrinters", false);
		}
		else
		{
			userBean.set("tsDcPrinters", true);
		}
		String TS_DC_DEFAULT_PRINTER = (String)userBean.get("TS_DC_DEFAULT_PRINTER");
		if(TS_DC_DEFAULT_PRINTER.equals("0"))
		{
			userBean.set("tsDcDedaultPrinter", false);
		}
		else
		{
			userBean.set("tsDcDedaultPrinter", true);
		}
	}
	
	/**
	 * Method to get the naming Attributes
	 * @param format
	 * @param attribute
	 * @param userBean
	 * @param presentLogonName
	 * @param domainName
	 * @param presentTemplateDetails
	 * @param toBeSetTemplateDetails
	 * @return
	 */
	private static String getNamingAttribute(String format,String attribute,UserBean userBean,String presentLogonName,String domainName,
			Hashtable presentTemplateDetails,Hashtable toBeSetTemplateDetails,ArrayList customAttribList)
	{
		String presentName = "";
		if(userBean.get(attribute)!=null){
			presentName = (String) userBean.get(attribute);
		}
		return getNamingAttribute(format,attribute,presentName,userBean,presentLogonName,domainName,presentTemplateDetails,
				toBeSetTemplateDetails,customAttribList);
	}
	
	/**
         * Method to get the naming Attributes
         * @param format
         * @param attribute
         * @param presentName
         * @param userBean
         * @param presentLogonName
         * @param domainName
         * @param presentTemplateDetails
         * @param toBeSetTemplateDetails
         * @return
         */
	public static String getNamingAttribute(String format,String attribute,String presentName,UserBean userBean,String presentLogonName,String domainName,
			Hashtable presentTemplateDetails,Hashtable toBeSetTemplateDetails,ArrayList customAttribList)
	{
		String name = presentName;
		try
		{
			 Long presentFormatValue = (Long) presentTemplateDetails.get(format);
			 String presentFormatName = null;
			 if (presentFormatValue != null)
			 {
				 if (presentFormatValue.equals(0L))
				 {
					 presentFormatName = presentLogonName;
				 }
				 else
				 {
					 presentFormatName = FormatClientUtil.getFormattedName(presentFormatValue, userBean, domainName, presentLogonName, customAttribList);
				 }
				 Long toBeSetFormatValue = (Long) toBeSetTemplateDetails.get(format);
				 String toBeSetFormatName = null;
				 if(toBeSetFormatValue!=null && !toBeSetFormatValue.equals(0L))
				 {
					 toBeSetFormatName = FormatClientUtil.getFormattedName(toBeSetFormatValue, userBean, domainName, (String) userBean.get("LOGON_NAME"), customAttribList);
				 }
				 else
				 {
					 toBeSetFormatName = (String) userBean.get("LOGON_NAME");
				 }
				 if(presentFormatName.equalsIgnoreCase(presentName)||presentName.equalsIgnoreCase(""))
				 {
					 name = toBeSetFormatName;
				 }
				 else
				 {
					 name = presentName;
				 }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return name;
	}
	
	/**
	 * Method to set the Naming Attributes to the Bean
	 * @param format
	 * @param userBean
	 * @param presentLogonName
	 * @param domainName
	 * @param presentTemplateDetails
	 * @param toBeSetTemplateDetails
	 */
	public static void setNamingAttribute(String format,UserBean userBean,String presentLogonName,String domainName,
			Hashtable presentTemplateDetails,Hashtable toBeSetTemplateDetails,ArrayList customAttribList)
	{
		String attribute = format.substring(0,format.lastIndexOf("_"));
		userBean.set(attribute, getNamingAttribute(format, attribute, userBean, presentLogonName, domainName, presentTemplateDetails,
				toBeSetTemplateDetails,customAttribList));
	}
	
	/**
	 * Method to get the value of a given bean property
	 * @param property
	 * @param defaultValue
	 * @param userBean
	 * @param presentTemplateDetails
	 * @param toBeSetTemplateDetails
	 * @return
	 */
	public static String getBeanProperty(String property,String defaultValue,UserBean userBean,Hashtable presentTemplateDetails,Hashtable toBeSetTemplateDetails)
	{
		String toBeSetAttribute = null;
		if(toBeSetTemplateDetails.get(property)!=null){
			toBeSetAttribute = toBeSetTemplateDetails.get(property).toString();
		}
		String attribValue = "";
		try
		{
			String presentAttribute = "";
			if(userBean.get(property) !=null)
				presentAttribute = userBean.get(property).toString();
			String presentTemplateAttribute = null;
			if(presentTemplateDetails.get(property) !=null)
				presentTemplateAttribute = presentTemplateDetails.get(property).toString();
			if(toBeSetAttribute != null && !toBeSetAttribute.equals(""))
			{
				if(presentAttribute!=null && presentTemplateAttribute!=null)
				{
					if(presentAttribute.equals(presentTemplateAttribute)||presentAttribute.equals(defaultValue)||presentAttribute.equals(""))
					{
						 attribValue = toBeSetAttribute;
					}
					else
					{
						attribValue = presentAttribute;
					}
				}
				else if(presentAttribute!=null)
				{
					if(presentAttribute.equals(defaultValue)||presentAttribute.equals(""))
					{
						attribValue = toBeSetAttribute;
					}
					else
					{
						attribValue = presentAttribute;
					}
				}
				else
				{
					attribValue = toBeSetAttribute;
				}
			}
			else
			{
				if(presentAttribute!=null&&presentTemplateAttribute!=null)
				{
					if(presentAttribute.equals(presentTemplateAttribute))
					{
						attribValue =  defaultValue;
					}
					else
					{
						attribValue = presentAttribute;
					}
				}
				else if(presentAttribute!=null)
				{
					attribValue = presentAttribute;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(attribValue==null)
		{
			attribValue = "";
		}
		return attribValue;
	}
	
	/**
	 * Method to set the custom attribures 
	 * @param userBean
	 * @param arrayList
	 */
	public static void setCustomAttributes(UserBean userBean,ArrayList<Properties> arrayList)
	{
		String[] ldapNames = new String[arrayList.size()];
		String[] ldapValues = new String[arrayList.size()];
		if(!arrayList.isEmpty())
		{
			for(Properties properties : arrayList)
			{
				int i = arrayList.indexOf(properties);
				ldapNames[i] = properties.getProperty("CUSTOM_ATTRIB_NAME");
				ldapValues[i] = properties.getProperty("CUSTOM_ATTRIB_VALUE");
			}
			userBean.set("CUSTOM_ATTRIB_NAME",ldapNames);
			userBean.set("CUSTOM_ATTRIB_VALUE",ldapValues);
		}
		else
		{
			userBean.set("CUSTOM_ATTRIB_NAME", ldapNames);
			userBean.set("CUSTOM_ATTRIB_VALUE", ldapValues);
		}
	}
	public static void setIteratedUserName(String domainName,Long loginId,ArrayList<Hashtable> valuesList,Long userIndex,Properties props,String containerName)
	{
		Criteria criteria = new Criteria(new Column(AddUserHandler.USER_ATTRIBUTE_TABLE,"USER_INDEX"),userIndex,0);
		Long templateId = AddUserHandler.getTemplateId(userIndex);
		Hashtable iterateHash = UserTemplateHandler.getIterationSettings(templateId);
		Hashtable templateDetails = UserTemplateHandler.getTemplateDetails(templateId);
		try
		{
			String ITERATION_LDAP_NAMES[] = {"name","sAMAccountName","displayName","mailNickname","displayNamePrintable","mail","targetAddress","userPrincipalName"};
			String ITERATION_ATTRIBUTE[] = {"FULL_NAME","SAM_ACCOUNT_NAME","DISPLAY_NAME","MAIL_ALIAS","SIMPLE_DISPLAY_NAME","EMAIL_ADDRESS","TARGET_ADDRESS","LOGON_NAME"};
			String logonName = "";
			UpdateQuery query = new UpdateQueryImpl(AddUserHandler.USER_ATTRIBUTE_TABLE);
			query.setCriteria(criteria);
			for(int i=0;i<ITERATION_ATTRIBUTE.length;i++)
			{
				String attributeName = ITERATION_ATTRIBUTE[i];
				String ldapName = ITERATION_LDAP_NAMES[i];
				if((Boolean)iterateHash.get(attributeName))
				{
					Long startingIndex = (Long) iterateHash.get("ITERATE_BEGIN_INDEX");
					String attribValue="";
					String newAttribValue="";
					String domainDNSName ="";
					String mailEnabled = (String)templateDetails.get("mailEnabled");
					if(mailEnabled.equals("mail"))
					{
						if(attributeName.equals("MAIL_ALIAS"))
						{
							attributeName = "ME_MAIL_ALIAS";
						}
						else if(attributeName.equals("SIMPLE_DISPLAY_NAME"))
						{
							attributeName = "ME_SIMPLE_DISPLAY_NAME";
						}
					}
					if(attributeName.equals("FULL_NAME"))
					{
						attribValue = props.getProperty("userName");
					}
					else if(attributeName.equals("SAM_ACCOUNT_NAME"))
					{
						attribValue = props.getProperty("samAccountName");
					}
					else
					{
						for(Hashtable hashtable : valuesList)
						{
							String attrib =  (String) hashtable.get("ATTRIB_LDAP_NAME");
							if(attrib.equalsIgnoreCase(ldapName))
							{
								attribValue = (String) hashtable.get("ATTRIB_VALUE");
							}
						}
					}
					boolean isUserAvailable = true;
					String iteration = "";
					startingIndex = startingIndex - 1;
					while(isUserAvailable)
					{
						newAttribValue = getNewAttributeValue(attribValue, iteration, attributeName,iterateHash,templateDetails,domainDNSName);
						String ldapQuery = "(&(objectCategory=person)(objectclass=user)("+ldapName+"="+escapeLdapFilterValue(newAttribValue);
						String searchScope = null;
						if(attributeName.equals("FULL_NAME"))
						{
							searchScope = containerName;
						}
						isUserAvailable = ADHandler.checkObjectExist(domainName,loginId, ldapQuery+"))",searchScope);
						Long previousIndex = startingIndex;
						startingIndex = startingIndex + 1;
						iteration = getIteration(iterateHash, startingIndex);
						if(attributeName.equals("SAM_ACCOUNT_NAME") && iteration.equals("1000"))
						{
							break;
						}
					}	
					if(!isUserAvailable&&!newAttribValue.equalsIgnoreCase(attribValue))
					{
						setAttributeValues(templateDetails, attributeName, query, props,valuesList,ldapName,newAttribValue);
						if(attributeName.equals("LOGON_NAME"))
						{
							int index = newAttribValue.lastIndexOf("@");
							if(index != -1)
							{
								logonName = newAttribValue.substring(0, index);
							}
						}
					}
				}
			}
			CommonUtil.getPersistence(new boolean[0]).update(query);
			if(!logonName.equals(""))
			{
				setOtherAttributes(logonName, templateDetails,valuesList,criteria,props,iterateHash);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	
	private static String getNewAttributeValue(String attribValue,String iteration,String attributeName,Hashtable iterateHash,Hashtable templateDetails,String domainDNSName)
	{
		if(attributeName.equals("LOGON_NAME")||attributeName.equals("EMAIL_ADDRESS")||attributeName.equals("TARGET_ADDRESS"))
		{
			int index = attribValue.lastIndexOf("@");
			if(index != -1)
			{
				domainDNSName = (String)attribValue.subSequence(index + 1 , attribValue.length());
				attribValue = attribValue.substring(0,index);
			}
		}
		if(!iteration.equals("")&&attributeName.equals("SAM_ACCOUNT_NAME")&&attribValue.length()>17)
		{
			attribValue = attribValue.substring(0, 17);
		}
		String newAttribValue = attribValue+iteration;
		Long formatValue = (Long)templateDetails.get(attributeName+"_FORMAT");
		if(formatValue!=null)
		{
			Integer restrictedLength = FormatClientUtil.getNamingFormatRestrictedLength(formatValue);
			if(restrictedLength!=null)
			{
				int attribValLen = newAttribValue.length();
				if((attribValLen>restrictedLength))
				{
					int endIndex = restrictedLength - iteration.length();
					newAttribValue = newAttribValue.substring(0, endIndex)+iteration;
				}
			}
		}
		if(!(domainDNSName.equals("")))
		{
			newAttribValue = newAttribValue+"@"+domainDNSName;
		}
		return newAttribValue;
	}
	
	public static void setAttributeValues(Hashtable templateDetails, String attributeName,UpdateQuery query,Properties props,ArrayList<Hashtable> valuesList,String ldapName,String newAttribValue)
	{
		try
		{
			query.setUpdateColumn(attributeName, newAttribValue);
			if(attributeName.equals("FULL_NAME"))
			{
				props.setProperty("userName",newAttribValue);
			}
			else if(attributeName.equals("SAM_ACCOUNT_NAME"))
			{
				props.setProperty("samAccountName", newAttribValue);
			}
			else
			{
				for(Hashtable hashtable : valuesList)
				{
					String attrib =  (String) hashtable.get("ATTRIB_LDAP_NAME");
					if(attrib.equalsIgnoreCase(ldapName))
					{
						hashtable.put("ATTRIB_VALUE",newAttribValue);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static void setOtherAttributes(String logonName,Hashtable templateDetails,ArrayList<Hashtable> valuesList,Criteria criteria,Properties props,Hashtable iterateHash)
	{
		try
		{
			UpdateQuery query = new UpdateQueryImpl(AddUserHandler.USER_ATTRIBUTE_TABLE);
			query.setCriteria(criteria);
			Long format = new Long(1);
			String ITERATION_LDAP_NAMES[] = {"name","sAMAccountName","displayName","mailNickname","displayNamePrintable","userPrincipalName","mail","targetAddress"
					,"mailNickname","displayNamePrintable"};
			for(Object object : UserTemplateUtil.allFormatColumns)
			{
				String[] formatNameArray = (String[])object;
				for(int i=0;i<formatNameArray.length;i++)
				{
					String formatName = formatNameArray[i];
					String ldapName = ITERATION_LDAP_NAMES[i];
					String attribName = formatName.substring(0,formatName.lastIndexOf("_"));
					if(attribName.equals("ME_MAIL_ALIAS"))
					{
						attribName = "MAIL_ALIAS";
					}
					if(attribName.equals("ME_SIMPLE_DISPLAY_NAME"))
					{
						attribName = "SIMPLE_DISPLAY_NAME";
					}
					if(!(Boolean)iterateHash.get(attribName))
					{
						format = (Long) templateDetails.get(formatName);
						if(format!=null)
						{
							if(format.equals(0L))
							{
								String value = logonName;
								String column = formatName.substring(0,formatName.lastIndexOf("_"));
								if(formatName.equals("FULL_NAME_FORMAT"))
								{
									props.setProperty("userName", value);
								}
								else if(formatName.equals("SAM_ACCOUNT_NAME_FORMAT"))
								{
									props.setProperty("samAccountName",value);
								}
								else if(formatName.equals("EMAIL_ADDRESS_FORMAT")||formatName.equals("TARGET_ADDRESS_FORMAT"))
								{
									
									for(Hashtable hashtable : valuesList)
									{
										if(hashtable.get("ATTRIB_COLUMN_NAME").equals(column))
										{
											String emailId = (String) hashtable.get("ATTRIB_VALUE");
											int index = emailId.lastIndexOf("@");
											if(index != -1)
											{
												String domainDNSName = (String)emailId.subSequence(index , emailId.length());
												value = value + domainDNSName;
												hashtable.put("ATTRIB_VALUE",value);
											}
										}
									}
								}
								else
								{
									for(Hashtable hashtable : valuesList)
									{
										if(hashtable.get("ATTRIB_COLUMN_NAME").equals(column))
										{
											hashtable.put("ATTRIB_VALUE",value);
										}
									}
								}
								query.setUpdateColumn((formatName.substring(0,formatName.lastIndexOf("_"))), value);
							}
						}
					}
				}
			}
			CommonUtil.getPersistence(new boolean[0]).update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Method to set IterateUer Name in Web
	 * @param domainName domainName to set the Iterated User Name.
	 * @param loginId
	 * @param userBean UserBean used for the Active Session.
	 * @param request 
	 */
	public static void setIteratedUserName(String domainName,Long loginId,UserBean userBean,HttpServletRequest request)
	{
		// For iteration purpose, get the values for creation template
		HttpSession session = request.getSession();
		Long userCreationId = (Long) session.getAttribute("userCreationID");
		Long templateId = ApplyTemplateHandler.getTemplateId(userCreationId);
		Hashtable iterateHash = UserTemplateHandler.getIterationSettings(templateId);
		String sAMAccountName = (String)userBean.get("SAM_ACCOUNT_NAME");
		try
		{
			String ITERATION_LDAP_NAMES[] = {"name","sAMAccountName","displayName","mailNickname","displayNamePrintable","mail","targetAddress","userPrincipalName"};
			String ITERATION_ATTRIBUTE[] = {"FULL_NAME","SAM_ACCOUNT_NAME","DISPLAY_NAME","MAIL_ALIAS","SIMPLE_DISPLAY_NAME","EMAIL_ADDRESS","TARGET_ADDRESS","LOGON_NAME"};
			String logonName = "";
			for(int i=0;i<ITERATION_ATTRIBUTE.length;i++)
			{
				String attribName = ITERATION_ATTRIBUTE[i];
				String ldapName = ITERATION_LDAP_NAMES[i];
				if((Boolean)iterateHash.get(attribName))
				{
					Long startingIndex = (Long) iterateHash.get("ITERATE_BEGIN_INDEX");
					String attribValue="";
					String newAttribValue="";
					String domainDNSName ="";
					String mailEnabled = (String)userBean.get("mailEnabled");
					if(mailEnabled.equalsIgnoreCase("mail"))
					{
						if(attribName.equals("MAIL_ALIAS"))
						{
							attribName = "ME_MAIL_ALIAS";
						}
						else if(attribName.equals("SIMPLE_DISPLAY_NAME"))
						{
							attribName = "ME_SIMPLE_DISPLAY_NAME";
						}
					}
					attribValue = (String)userBean.get(attribName);
					if(attribName.equals("SAM_ACCOUNT_NAME")&&attribValue.length()>20)
					{
						attribValue = attribValue.substring(0, 20);
					}
					boolean isUserAvailable = true;
					String iteration = "";
					startingIndex = startingIndex - 1;
					while(isUserAvailable)
					{
						Hashtable formatHash = UserMgmtUtil.getNamingFormats(userCreationId);
						newAttribValue = getNewAttributeValue(attribValue, iteration, attribName,iterateHash,formatHash,domainDNSName);
						String ldapQuery = "(&(objectCategory=person)(objectclass=user)("+ldapName+"="+escapeLdapFilterValue(newAttribValue);
						String searchScope = null;
						if(attribName.equals("FULL_NAME"))
						{
							String containerName = (String)userBean.get("container");
							searchScope = containerName;
						}
						isUserAvailable = ADHandler.checkObjectExist(domainName,loginId, ldapQuery+"))",searchScope);
						Long previousIndex = startingIndex;
						startingIndex = startingIndex + 1;
						iteration = getIteration(iterateHash, startingIndex);
						if(attribName.equals("SAM_ACCOUNT_NAME") && iteration.equals("1000"))
						{
							break;
						}
					}			
					if(!isUserAvailable&&!newAttribValue.equalsIgnoreCase(attribValue))
					{
						userBean.set(attribName, newAttribValue);
						if(attribName.equals("LOGON_NAME"))
						{
							int index = newAttribValue.lastIndexOf("@");
							if(index != -1)
							{
								logonName = newAttribValue.substring(0, index);
							}
						}
					}
				}
			}
			if(!logonName.equals(""))
			{
				setOtherAttributes(logonName, userBean,userCreationId,session,iterateHash);
			}
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}
	
	private static void setOtherAttributes(String logonName,UserBean userBean,Long userCreationId,HttpSession session,Hashtable iterateHash)
	{
		Hashtable<String, Long> formatProps = UserMgmtUtil.getNamingFormats(userCreationId);
		for(Object object : UserTemplateUtil.allFormatColumns)
		{
			String[] formatNameArray = (String[])object;
			for(String formatName : formatNameArray)
			{
				String attribName = formatName.substring(0,formatName.lastIndexOf("_"));
				if(attribName.equals("ME_MAIL_ALIAS"))
				{
					attribName = "MAIL_ALIAS";
				}
				if(attribName.equals("ME_SIMPLE_DISPLAY_NAME"))
				{
					attribName = "SIMPLE_DISPLAY_NAME";
				}
				if(!(Boolean)iterateHash.get(attribName))
				{
					Long format = formatProps.get(formatName);
					if(format.equals(0L))
					{
						String value = logonName;
						if(formatName.equals("EMAIL_ADDRESS_FORMAT")||formatName.equals("TARGET_ADDRESS_FORMAT"))
						{
							String mailServer = (String)session.getAttribute("emailServerDNSName");
							value = logonName + "@" + mailServer;
						}
						userBean.set((formatName.substring(0,formatName.lastIndexOf("_"))), value);
					}
				}
			}
		}
	}
	
	private static String escapeLdapFilterValue(String value)
	{
		if(value == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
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
	
	private static String getIteration(Hashtable iterateHash,Long startingIndex)
	{
		String iteration = startingIndex.toString();
		Boolean fixedLengthChk = (Boolean) iterateHash.get("ITERATION_FIXD_LEN_CHK");
		if(fixedLengthChk)
		{
			String charToBeFilled = (String) iterateHash.get("ITERATION_FILLED_CHAR");
			Long fixedLength = (Long) iterateHash.get("ITERATION_FIXD_LEN");
			int fixedLengthVal = fixedLength.intValue();
			int itLen = iteration.length();
			while(itLen<fixedLengthVal)
			{
				iteration = charToBeFilled+iteration ;
				itLen = iteration.length();
			}
			if(itLen>fixedLengthVal && startingIndex.toString().length()<=fixedLengthVal)
			{
				iteration = iteration.substring(0, fixedLengthVal);
			}
		}
		return iteration;
	}

        public static ArrayList getUpdatedBean(UserBean amBean,UserBean bmBean,String distinguishedName,String method, String domainName, Hashtable domainVsIds)
        {
	        ArrayList<Hashtable> list =  new ArrayList<Hashtable>();
		ArrayList<Hashtable> userList =  new ArrayList<Hashtable>();
		Hashtable hash= new Hashtable();
                Map amMap=amBean.getMap();
                Map bmMap=bmBean.getMap();
                String[][] multiPassProps={UserMgmtUtil.multiValuAttribs,UserMgmtUtil.passwordAttribs};
                String[][]  mailBoxProps={UserMgmtUtil.exchangePropCheckEmpty,UserMgmtUtil.exchangePropCheckDefault,UserMgmtUtil.exchangeServerAttributes,UserMgmtUtil.exchangePropNoCheck};
                String[][] mailEnabledProps={UserMgmtUtil.mailEnablePropCheckEmpty,UserMgmtUtil.mailEnablePropCheckDefault,UserMgmtUtil.mailEnablePropNoCheck};
                String[][][] genAttributes=new String[][][]{UserMgmtUtil.attribsCheckEmpty,UserMgmtUtil.attribsCheckDefault};
                String homeFolder = (String)amMap.get("homeFolder");
                int uac =((Integer)amMap.get("ACCOUNT_STATUS"));
                amMap.put("ACCOUNT_STATUS", uac);  
                if(homeFolder.equalsIgnoreCase("local"))
                {
                        String localHomeDirectory=(String)amMap.get("localHomeDirectory");
                        amMap.put("HOME_DIRECTORY",localHomeDirectory);
                }
                else if((homeFolder.equalsIgnoreCase("connect")))
                {
                        String networkHomeDirectory=(String)amMap.get("networkHomeDirectory");
                        amMap.put("HOME_DIRECTORY",(String)amMap.get("networkHomeDirectory"));
                }
                for(String[][] generalAttributes : genAttributes)
                { 
                        for(String[] attributes : generalAttributes)
                        {
                              for(String attribute : attributes)
                              {
					if ((attribute.equals("HOME_DIRECTORY")) || (attribute.equals("PROFILE_PATH")) || (attribute.equals("TS_PROFILE_PATH")) || (attribute.equals("TS_HOME_DIRECTORY")) || (attribute.equals("TS_WORKING_DIRECTORY")))
					{
                                        	if(!(amMap.get(attribute).equals(bmMap.get(attribute))))
                                        	{
                                                	String value = FormatClientUtil.getFormatValue(domainName, amMap.get(attribute).toString(),amBean,new ArrayList());
							if(!(value.equals("")))
							{
								amMap.put(attribute,value);
							}
      	                                	}
					}
                                	assignModifiedValues(attribute, amMap, bmMap,list,method,domainVsIds,domainName);
                              }
                        }
                }
                String mailEnabled=(String)amMap.get("mailEnabled");
                if(mailEnabled.equalsIgnoreCase("mailBox"))
                {
                       for(String[] mailBox : mailBoxProps)
                       {
                                for(String attribute : mailBox)
                                {
                                        assignModifiedValues(attribute, amMap, bmMap,list,method,domainVsIds,domainName);
                                }
                        }
                }
                else if(mailEnabled.equalsIgnoreCase("mail"))
                {
                        for(String[] mailEnable : mailEnabledProps)
                        {
                                for(String attribute : mailEnable)
                                {
                                        assignModifiedValues(attribute, amMap, bmMap,list,method,domainVsIds,domainName);
                               }
                        }
                } 
                else
                {
                        assignModifiedValues("EMAIL_ADDRESS", amMap, bmMap,list,method,domainVsIds,domainName);
                }
                Integer COUNTRY_CODE = (Integer) amMap.get("COUNTRY_CODE");
                if(!COUNTRY_CODE.equals(-1))
                {
                        for(String attribute : UserMgmtUtil.generalProp)
                        {
                                assignModifiedValues(attribute, amMap, bmMap,list,method,domainVsIds,domainName);
                        }
                }
                for(String[] props : multiPassProps)     {
                         for(String attribute : props)
                        {
                                if(!attribute.equalsIgnoreCase("MEMBERS"))
                                {
                                     assignModifiedValues(attribute, amMap, bmMap,list,method,domainVsIds,domainName);
                                }
                        }
                }
		assignExtendedAttributesValues(amMap,bmMap,list,domainVsIds,domainName);
                Hashtable attributeDetails =	AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
                attributeDetails.put("ATTRIB_VALUE", distinguishedName);
                list.add(attributeDetails);
                hash.put("USER_VALUES", list);
                hash.put("USER_INDEX", 0L);
                userList.add(hash);
                return userList;
        }
	
	private static void assignExtendedAttributesValues(Map amMap,Map bmMap,ArrayList<Hashtable> list,Hashtable domainVsIds,String domainName)
	{
		Set columnNameList = ExtendedAttributesUtil.getDistinctMembersList("ATTRIB_COLUMN_NAME");
		Iterator it=columnNameList.iterator();
		HashSet authorizedIdsList=(HashSet)domainVsIds.get(domainName);
		while(it.hasNext())
		{
			Object columnName=it.next();
			Hashtable attributeDetails =AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", columnName);
			if(columnName.toString().equals("ACCOUNT_STATUS"))
			{
				int postuac =((Integer)amMap.get("ACCOUNT_STATUS"));
				int preuac=((Integer)bmMap.get("ACCOUNT_STATUS"));
				int diff=0;
				int nandStatus=((Integer)amMap.get("NAND_ACCOUNT_STATUS")); 
				if(preuac>postuac)
				{
					diff=preuac-postuac;
				}
				else if(postuac>preuac)
				{
					diff=postuac-preuac;
				}
				if( (diff != 0) && (diff !=32))
				{
					if(ExtendedAttributesUtil.isAuthorizedValue(authorizedIdsList, columnName.toString(), diff, "MODIFY_ID"))
					{
						String userAccountControl=amMap.get("ACCOUNT_STATUS").toString()+";"+nandStatus;
						attributeDetails.put("ATTRIB_VALUE",userAccountControl);
						list.add(attributeDetails);
					}
					else
					{
                                                System.out.println("Unauthorized.. Diff : "+diff);
					}
				}
			}
			if(columnName.toString().equals("USER_FLAGS"))
			{
				int postuf=((Integer)amMap.get("USER_FLAGS"));
				int preuf=((Integer)bmMap.get("USER_FLAGS"));
				int diff=0;
				if(preuf>postuf)
				{
					diff=preuf-postuf;
				}
				else if(postuf>preuf)
				{
               				diff=postuf-preuf;
				}
				int userFlags = ((Integer)amMap.get("USER_FLAGS"));
				if(diff !=0)
				{
					if(ExtendedAttributesUtil.isAuthorizedValue(authorizedIdsList, columnName.toString(), userFlags, "MODIFY_ID"))
					{
						attributeDetails.put("ATTRIB_VALUE",amMap.get("USER_FLAGS").toString());
						list.add(attributeDetails);
					}
				}
			}
		}
	}
	
        public static void assignModifiedValues(String keyColumn,Map amMap,Map bmMap,ArrayList<Hashtable> list,String method,Hashtable domainVsIds,String domainName)
        {
                Hashtable attributeDetails =AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", keyColumn);
                Long modifyId = (Long)attributeDetails.get("MODIFY_ID");
		boolean authorized = false;
		HashSet idsList=(HashSet)domainVsIds.get(domainName);
		if(idsList.contains(modifyId))
		{
			authorized = true;
		}
		if(authorized)
		{
        	        if(keyColumn.equals("MEMBER_OF")||keyColumn.equals("REJECT_MESSAGES_FROM")||keyColumn.equals("ACCEPT_MESSAGES_FROM")||keyColumn.equals("SEND_ON_BEHALF"))
                	{
	                        ArrayList<String> bufList= new ArrayList<String>();
				ArrayList amList=(ArrayList)amMap.get(keyColumn);
				ArrayList bmList=(ArrayList)bmMap.get(keyColumn);
				if(!(amList.equals(bmList)))
				{
					for(int i=0;i<amList.size();i++)
					{
						Properties member = (Properties)amList.get(i);
						String dn = (String)member.get("Distinguished_Name");
						if(keyColumn.equals("MEMBER_OF"))
						{
							if(!(bmList.contains(member)))
							{
								bufList.add(dn);
							}
						}
						else
						{
							bufList.add(dn);
						}
					}
        	                        attributeDetails.put("ATTRIB_VALUE", bufList);
        	                        list.add(attributeDetails);
				}
                 	}
	                else if(keyColumn.equals("PROTOCOL_SETTINGS")||keyColumn.equals("EMAIL_PROXY_ADDRESSES"))
        	        {
				ArrayList<String> bufList= new ArrayList<String>();
                        	ArrayList amList=(ArrayList)amMap.get(keyColumn);
	                        ArrayList bmList=(ArrayList)bmMap.get(keyColumn);
				if(!(amList.equals(bmList)))
				{
					for(int i=0;i<amList.size();i++)
					{
						String dn = (String)amList.get(i);
						bufList.add(dn);
					}
					attributeDetails.put("ATTRIB_VALUE", bufList);
					list.add(attributeDetails);
				}
                	}
	                else if(keyColumn.equals("PASSWORD"))
        	        {
				String password =(String)amMap.get(keyColumn);
				if(password!=null && !password.equals(""))
				{
                        		attributeDetails.put("ATTRIB_VALUE", password);
    	              		 	list.add(attributeDetails);
				}
			}
              		else if(keyColumn.equalsIgnoreCase("HOME_DRIVE"))
			{
				String homeFolder = (String)amMap.get("homeFolder");
				String keyValue = (String)amMap.get(keyColumn);
				if(homeFolder.equals("local")&&(bmMap.get("homeFolder")).toString().equals("connect"))
				{
					attributeDetails.put("ATTRIB_VALUE",keyValue);
					list.add(attributeDetails);
				}
				else if(homeFolder.equals("connect"))
				{
					if((keyValue.equalsIgnoreCase("Z:")&&(bmMap.get("homeFolder")).toString().equals("local"))||(!keyValue.equals((String)bmMap.get(keyColumn))))
					{
						attributeDetails.put("ATTRIB_VALUE",keyValue);
						list.add(attributeDetails); 
					}
				}
			}
			else if(keyColumn.equalsIgnoreCase("LOGON_NAME"))
			{
				String preLogon = (String)bmMap.get(keyColumn)+"@"+(String)bmMap.get("UPN_SUFFIX");
				String postLogon = (String)amMap.get(keyColumn);
				if(!(preLogon.equalsIgnoreCase(postLogon)))
				{
					attributeDetails.put("ATTRIB_VALUE",postLogon);
					list.add(attributeDetails);	
				}
			}
			else if(keyColumn.equals("ACCOUNT_EXPIRY_DATE"))
			{
				Long accountPostExpires = (Long)amMap.get(keyColumn);
				Long accountPreExpires = (Long)bmMap.get(keyColumn);
				if(accountPreExpires.equals(Long.MAX_VALUE))
				{
					accountPreExpires=0l;
				}
				if(accountPostExpires.equals(Long.MAX_VALUE))
				{
					accountPostExpires=0l;
				}
				if(!accountPostExpires.equals(accountPreExpires))
				{
					attributeDetails.put("ATTRIB_VALUE",amMap.get(keyColumn).toString());
					list.add(attributeDetails); 
				}
        	        }
			else if(keyColumn.equals("PASSWORD_LAST_SET"))
			{
				Long readPwdLast =(Long)bmMap.get(keyColumn);
				Long setPwdLast = (Long)amMap.get(keyColumn);
				if(!(setPwdLast.equals(readPwdLast)))
				{
					if((!readPwdLast.equals(0l)&&!setPwdLast.equals(-1l))||(readPwdLast.equals(0l)&&setPwdLast.equals(-1l)))
					{
						attributeDetails.put("ATTRIB_VALUE",amMap.get(keyColumn).toString());
	                        		list.add(attributeDetails);
					}
				}
			}
			else if(keyColumn.equals("OMA"))
			{
				String MAIL_SERVER =(String)bmMap.get("MAIL_SERVER");
				if(!(amMap.get(keyColumn).equals(bmMap.get(keyColumn)))&&(!ExchangeUtil.checkExchange2007(MAIL_SERVER)))
				{
					attributeDetails.put("ATTRIB_VALUE",amMap.get(keyColumn).toString());
                                	list.add(attributeDetails);	
				}
			}
	                else if(!(amMap.get(keyColumn).equals(bmMap.get(keyColumn))))
        	        {
	                        attributeDetails.put("ATTRIB_VALUE",amMap.get(keyColumn).toString());
        	                list.add(attributeDetails);
	                }
		}
		else
                {	 
                	System.out.println("UnAuthorized User to Modify the property : "+keyColumn);
		}
        }
	public static void dependentValues(String keyColumn,Map amMap,ArrayList<Hashtable> list)
	{
		Hashtable attributeDetails =AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", keyColumn);
		attributeDetails.put("ATTRIB_VALUE",amMap.get(keyColumn).toString());
		list.add(attributeDetails);
	}
	public static Properties getShareDetails(String domainName,UserBean bean,Hashtable permissionsTable,String folder,ArrayList customList)
	{
		Properties properties = new Properties();
		try
		{
			String localPath = "";
			String serverName = "";
			String homePath = "";
			String sharePath = "";
			String shareName = "";
			if(folder.equalsIgnoreCase("homeFolder"))
			{
				localPath = (String) permissionsTable.get("SHARE_LOCAL_MASK");
				homePath = bean.get("HOME_DIRECTORY").toString();
			}
			else if(folder.equalsIgnoreCase("tsHomeFolder"))
			{
				localPath = (String) permissionsTable.get("TS_SHARE_LOCAL_MASK");
				homePath = bean.get("TS_HOME_DIRECTORY").toString();
			}
			if(!(homePath.equalsIgnoreCase("")))
			{
				int newindx = homePath.indexOf("\\",2);
				serverName=homePath.substring(2,newindx);
			}
			localPath = FormatClientUtil.getFormatValue(domainName, localPath, bean, customList,true);
			int index = localPath.indexOf(":");
			if(index == 1)
			{
				String localDriveLetter = localPath.substring(0,1);
				localDriveLetter = localDriveLetter.toLowerCase();
				sharePath = "\\\\"+serverName+"\\"+localDriveLetter+"$"+localPath.substring(2);
			}
			homePath = FormatClientUtil.getFormatValue(domainName, homePath, bean, customList);
			int indx = homePath.lastIndexOf("\\");
			shareName = homePath.substring(indx+1,homePath.length());
			properties.setProperty("localPath", localPath);
			properties.setProperty("serverName", serverName);
			properties.setProperty("shareName", shareName);
			properties.setProperty("shareRemotePath", sharePath);
		}
		catch(Exception e)
		{
    			e.printStackTrace();
		}
		return properties;
	}
	
	/**
	 * Method to retrieve the localPath,Remote ServerName ,shareName from the given values list
	 * @param domainName
	 * @param valuesList
	 * @param permissionsTable
	 * @param samAccountName
	 * @param userName
	 * @param folder
	 * @param customList
	 * @return
	 */
	
	public static Properties getShareDetails(String domainName,ArrayList<Hashtable> valuesList,Hashtable permissionsTable,String samAccountName ,String userName,String folder,ArrayList customList)
	{
		Properties properties = new Properties();
		try
		{
			
			String localPath = "";
			String homePath = "";
			String serverName = "";
			String sharePath = "";
			String shareName = "";
			if(folder.equalsIgnoreCase("homeFolder"))
			{
				localPath = (String) permissionsTable.get("SHARE_LOCAL_MASK");

				for(Hashtable hashtable: valuesList)
				{
					String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
					if(ldapName.equalsIgnoreCase("homeDirectory"))
					{
						homePath = hashtable.get("ATTRIB_VALUE").toString();
					}
				}
			}
			else if(folder.equalsIgnoreCase("tsHomeFolder"))
			{
				localPath = (String) permissionsTable.get("TS_SHARE_LOCAL_MASK");
				for(Hashtable hashtable: valuesList)
				{
					String ldapName= (String) hashtable.get("ATTRIB_LDAP_NAME");

					if(ldapName.equalsIgnoreCase("tsHomeDir"))
					{
						homePath = hashtable.get("ATTRIB_VALUE").toString();
					}
				}
			}
			if(!(homePath.equalsIgnoreCase("")))
			{
				int newindx = homePath.indexOf("\\",2);
				serverName=homePath.substring(2,newindx);
			}
			homePath = FormatClientUtil.getFormatValue(domainName, homePath, valuesList, samAccountName, userName, customList);
			localPath = FormatClientUtil.getFormatValue(domainName, localPath, valuesList, samAccountName, userName, customList, true);
			int index = localPath.indexOf(":");
			if(index == 1)
			{
				String localDriveLetter = localPath.substring(0,1);
				localDriveLetter = localDriveLetter.toLowerCase();
				sharePath = "\\\\"+serverName+"\\"+localDriveLetter+"$"+localPath.substring(2);
			}
			int indx = homePath.lastIndexOf("\\");
			shareName = homePath.substring(indx+1,homePath.length());

			properties.setProperty("localPath", localPath);
			properties.setProperty("serverName", serverName);
			properties.setProperty("shareName", shareName);
			properties.setProperty("shareRemotePath", sharePath);
		}
		catch(Exception e)
		{
    			e.printStackTrace();
		}
		return properties;
	}

	private static String[] ids = {"80070005",                        //Lack of user Privileges
			"8007052e",
			"80071392",
			"License",
			"80070775",
			"80070035",
			"80072037",
			"80072035",
			"8007200b",
			"8007001f",
			"800708c5",
			"80072030"
		};
	private static String[] errorMessages = {"client.DomainAction.access_is_denied",
			"client.usrmgmt.AddUserClientUtil.Suppliedcredentialisinvalid",
			"client.usrmgmt.AddUserClientUtil.Theobjectalreadyexists",
			"jsp.tab_component.license",
			"client.usrmgmt.AddUserClientUtil.Thereferencedaccountiscurrentlylockedoutandmaynotbeloggedonto",
			"client.usrmgmt.AddUserClientUtil.Thenetworkpathnotfound",
			"client.usrmgmt.AddUserClientUtil.Thereisanamingviolation",
			"client.usrmgmt.AddUserClientUtil.Theserverisunwillingtoprocesstherequest",
			"client.usrmgmt.AddUserClientUtil.Theattributesyntaxspecifiedtothedirectoryserviceisinvalid",
			"client.usrmgmt.AddUserClientUtil.Adeviceattachedtothesystemisnotfunctioning",
			"client.usrmgmt.AddUserClientUtil.ThepassworddoesnotmeetthepasswordpolicyrequirementsChecktheminimumpasswordlengthpasswordcomplexityandpasswordhistoryrequirements",
			"client.usrmgmt.AddUserClientUtil.Thereisnosuchobjectontheserver"};
	
	/**
	 * Method to get the Error ID and Message
	 * @param errorId
	 * @param rb
	 * @return
	 */
	public static Hashtable getErrorMessages(String errorId,AdventNetResourceBundle rb)
	{
		Hashtable errorTable = new Hashtable();
		String id = "0";
		String message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred");
		for(int i = 0; i<ids.length; i++)
		{
			if(errorId.contains(ids[i]))
			{
				message = rb.getString(errorMessages[i]);
				id = ids[i];
			}
			
		}
		errorTable.put("ERROR_ID", id);
		errorTable.put("ERROR_MSG", message);
	
		return errorTable;
	}
	
	/**
         * Method to get the Error ID occurred mostly during the creation of bulk user in Web
         * @param list ArrayList of FailedError Messages.
         * @return Error ID
         */
	public static String getBulkUserCreationTSTID(ArrayList list)
	{
		Hashtable idsCount = new Hashtable();
		for(int j=0;j<list.size();j++)
		{
			String message = (String) list.get(j);
			if(message != null)
			{
				int tmpIndex;
				for(int i = 0; i<ids.length; i++)
				{
					if(message.contains(ids[i]))
					{
						putIDCount(idsCount, ids[i]);
					}
					else
					{
						tmpIndex = message.indexOf(" Error Code : ");
						if( tmpIndex > 0 ){
							tmpIndex = message.indexOf(":", tmpIndex);
							if(tmpIndex > 0){
								String errorCode = message.substring(tmpIndex+2);
								putIDCount(idsCount,errorCode);
							}
						}
					}
				}
			}
		}
		int maxCount = 0;
		String id = null;
		Enumeration e = idsCount.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			Integer count = (Integer) idsCount.get(key);
			if(count > maxCount)
			{
				maxCount = count;
				id = key;
			}
		}
		return id;
	}
	
	/**
         * Method to put the count of each Error IDs in a Hashtable
         * @param hash Hashtable
         * @param key Error ID
         */
	private static void putIDCount(Hashtable hash,String key)
	{
		Integer count = (Integer) hash.get(key);
		if(count == null)
		{
			count = new Integer(1);
			hash.put(key,count);
		}
		else
		{
			count = new Integer(count.intValue()+1);
			hash.put(key,count);
		}
	}
	/**
	 * Method to check the authorization of the user for the custom attributes
	 * @param request
	 * @param selectedDomainName
	 * @param obj
	 * @return
	 */
	public static boolean checkAuthorizationForCustomAttributes(HttpServletRequest request,String selectedDomainName,Object obj)
	{
		boolean ret=true;
		if(obj.toString().equalsIgnoreCase("templateName"))
		{
			if(!ClientUtil.checkAuthorization(request, selectedDomainName, 1476L))
			{
				ret=false;
			}
		}
		return ret;
	}

	
	/**
	 * Method to set the Account Expires values
	 * @param bean
	 */
	public static void setAccountExpires(UserBean bean)
	{
		try
		{
			Long ACCOUNT_EXPIRY_DATE = (Long)bean.get("ACCOUNT_EXPIRY_DATE");
			String accountExpiresStatus = "never";
			String dateString= new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis()));
			if(!ACCOUNT_EXPIRY_DATE.equals(0L)&&ACCOUNT_EXPIRY_DATE<5223372036854775807l)
			{
				accountExpiresStatus = "endOf";
				if(ACCOUNT_EXPIRY_DATE <= 36500)
				{
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + (int)ACCOUNT_EXPIRY_DATE.longValue());
					dateString= new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
					calendar.set(Calendar.MILLISECOND, 00);
					Long fileTime = DateTimeUtil.getFileTimeFromSystemTime(calendar.getTimeInMillis());
					bean.set("ACCOUNT_EXPIRY_DATE", fileTime);
				}
				else
				{
					dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(DateTimeUtil.getSystemTimeFromFileTime(ACCOUNT_EXPIRY_DATE)));
				}
			}
			else
			{
				accountExpiresStatus = "never";
			}
			System.out.println(" DATE STRING IN AddUserClientUtil :: "+dateString+", accountExpiresStatus : "+accountExpiresStatus+" and the ACCOUNT_EXPIRY_DATE : "+ACCOUNT_EXPIRY_DATE);
			bean.set("accountExpiresStatus", accountExpiresStatus);
			bean.set("accountExpiresValue", dateString);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to set the inividual Organization Property list along with the stored attribute value.
	 * @param userBean
	 * @param ldapName
	 * @param attribName
	 * @param attribListName
	 * @param rb 
	 */
	private static void setOrgAttribList(UserBean userBean,String ldapName,String attribName,String attribListName,AdventNetResourceBundle rb){
            try{
                ArrayList<String> attribList = new ArrayList<String>();
                String attribVal = "";
                if(userBean.get(ldapName)!=null){
                    attribVal = (String)userBean.get(ldapName);
                }
                DataObject dataObject= AdminUtil.comboAttribs(attribName);
                Iterator it= dataObject.getRows("ADSMOrgAttributes");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    attribList.add( rb.getString( (String)r.get("ORG_ATTRIB_NAME")));
                }
                if( !attribVal.equals("") && !attribList.contains(attribVal) ){
                    attribList.add(attribVal);
                }
                userBean.set(attribListName, attribList);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
}
