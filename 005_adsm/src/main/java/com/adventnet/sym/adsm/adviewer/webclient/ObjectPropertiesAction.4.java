package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction
{

	protected String sessionID1 = "0";

	static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * Fills the ACL table for the clicked object and puts the sorted rows into the request as
	 * "list". Sort column and direction come from tablePropObj, defaulting to ACE_TYPE ascending.
	 */
	private void getAcls(HttpServletRequest request, String tableName, String domainName, String guid, String nodeClicked, JSONObject tablePropObj)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		String columnName = "ACE_TYPE";

		if (tablePropObj.has("columnName"))
		{
			columnName = (String) tablePropObj.get("columnName");
		}

		request.setAttribute("columnName", columnName);
		String ascending = "true";

		if (tablePropObj.has("ascending"))
		{
			ascending = tablePropObj.get("ascending").toString();
		}

		request.setAttribute("ascending", ascending);

		if (guid != null && !guid.equalsIgnoreCase(""))
		{
			// Keeps only the text between the first "{" and the first "}", so "{ab-12}" becomes
			// "ab-12". The guid must contain both braces, or substring throws.
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
		}

		String[] keyProps = new String[] { "DISTINGUISHED_NAME", "ACE_TYPE", "SECURITY_PRINCIPAL",
				"PERMISSION", "APPLIES_TO", "SESSION_ID" };
		ArrayList list = new ArrayList();
		String sessionID = request.getSession().getId();

		if (sessionID == sessionID1) // same session as the last load: reuse the stored ACLs
		{
			list = ADViewerUtil.getACLS(tableName, "DISTINGUISHED_NAME", nodeClicked, keyProps,
					columnName, ascending, sessionID);
		}

		// Reloads from the directory when the session differs or the stored list is null or empty.
		// cleanUp runs first so rows stored earlier for this session are not added a second time.
		if (sessionID != sessionID1 || list == null || list.size() <= 0)
		{
			ADViewerUtil.cleanUp(sessionID);
			Properties p = null;
			ArrayList aclsList = null;

			// Only these two table names load data. Any other name leaves aclsList null.
			if (tableName.equalsIgnoreCase("ADSMADExplorerACLs"))
			{
				p = getACLsFromAD(domainName, loginId, guid);
				aclsList = (ArrayList) p.get("acls");
			}
			else if (tableName.equalsIgnoreCase("ADSMMailBoxACLs"))
			{
				aclsList = getMailBoxACLsFromAD(domainName, loginId, nodeClicked);
			}

			if (!aclsList.isEmpty())
			{
				for (int i = 0; i < aclsList.size(); i++)
				{
					Properties props = (Properties) aclsList.get(i);

					if (props != null && !props.isEmpty())
					{
						Properties values = new Properties();

						values.put("SESSION_ID", session.getId());
						values.put("DISTINGUISHED_NAME", nodeClicked);
						// aceType, permission entries and appliesTo are resource-bundle keys, so
						// every value must exist in the bundle for the request locale.
						values.put("ACE_TYPE", rb.getString((String) props.get("aceType")));
						values.put("SECURITY_PRINCIPAL", props.get("trustee"));

						Object object = props.get("permission");

						if (object instanceof List)
						{
							ArrayList permList = (ArrayList) object;
							StringBuffer permissionsBuffer = new StringBuffer();

							for (int j = 0; j < permList.size(); j++)
							{
								if (j > 0)
								{
									permissionsBuffer.append(", ");
								}

								String temp = (String) permList.get(j);
								String objectTypeStr = (String) props.get("objectTypeStr");

								if (objectTypeStr != null)
								{
									// An empty permission entry takes objectTypeStr as its key.
									// The formatted text then has objectTypeStr put in as argument
									// {0}.
									if (temp.equalsIgnoreCase(""))
									{
										temp = objectTypeStr;
									}

									temp = MessageFormat.format(rb.getString(temp), objectTypeStr);
								}
								else
								{
									temp = rb.getString(temp);
								}

								temp = temp.trim();

								if (temp.startsWith(" "))
								{
									temp = temp.substring(1, temp.length());
								}

								permissionsBuffer.append(temp);
							}

							values.put("PERMISSION", permissionsBuffer.toString());
						}
						else if (object instanceof String)
						{
							String permString = (String) object;
							values.put("PERMISSION", rb.getString(permString));
						}
						else
						{
							reportLogger.log(Level.INFO,"Not matched with any java objects listed above");
						}

						if (props.get("appliesToObject") != null && ((String) props.get("appliesToObject")).equalsIgnoreCase("true"))
						{
							String str = (String) props.get("appliesTo");
							// Upper-cases only the first letter, e.g. "user" becomes "User".
							// appliesTo must be non-empty here.
							String capsWord = str.substring(0, 1).toUpperCase() + str.substring(1);
							values.put("APPLIES_TO", MessageFormat.format(rb.getString("admp.common.permissions.appliesTo_user_objects"), capsWord));
						}
						else
						{
							values.put("APPLIES_TO", rb.getString((String) props.get("appliesTo")));
						}
						
						ADViewerUtil.addACLS(tableName, keyProps, values);
					}
				}
			}

			list = ADViewerUtil.getACLS(tableName, "DISTINGUISHED_NAME", nodeClicked, keyProps, columnName, ascending, sessionID);
			// sessionID1 is an instance field, so it holds the session that last loaded rows
			// through this action object.
			sessionID1 = request.getSession().getId();
		}

		// The same list goes to the per-session cache and to the request.
		DomainInfoCache.getInstance().setObjectACLs(request.getSession().getId(), list);
		request.setAttribute("list", list);
	}
	
	/**
	 * Builds the tab descriptors for the properties view. Tabs 0 and 1 are always present. The
	 * three lists are read by the same index, so they must stay parallel.
	 */
	private void fillTabProperties(HttpServletRequest request, String guid, String nodeClicked, String objectName)
	{
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String objectClass = request.getParameter("objectClass");
		String domainName = request.getParameter("domainName");
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

		if (domainName == null)
		{
			// With no domainName parameter, the domain selected for the logged-in user is used.
			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
			domainName = selectedDomain.getProperty("DOMAIN_NAME");
		}

		reportLogger.log(Level.INFO,"********StartfillTabProperties*********");
		ArrayList tabDisplayNames = new ArrayList();
		tabDisplayNames.add(0, rb.getString("admp.ad_explorer.view_props.heading.properties")); //NO I18N
		tabDisplayNames.add(1, rb.getString("admp.ad_explorer.view_props.heading.security")); //NO I18N

		ArrayList tabDisplayIds = new ArrayList();

		tabDisplayIds.add(0, "properties");
		tabDisplayIds.add(1, "acls");

		ArrayList tabImages = new ArrayList();

		tabImages.add(0, "/images/properties_icon.gif");
		tabImages.add(1, "/images/security_icon.gif");

		ArrayList objectList = null;

		objectList = ExchangeHandler.getMailBoxUsers(null, domainName, -1, -1);
		if (objectList != null)
		{
			for (int i = 0; i < objectList.size(); i++)
			{
				Properties object = (Properties) objectList.get(i);
				String dn = object.getProperty("DISTINGUISHED_NAME");
				// A mailbox user whose DN matches the clicked node, ignoring case, adds the
				// mailbox rights tab at index 2. Each matching entry inserts another one.
				if (dn.equalsIgnoreCase(nodeClicked))
				{
					tabDisplayNames.add(2, rb.getString("admp.ad_explorer.view_props.heading.mailbox_rights"));
					tabDisplayIds.add(2, "mailboxRights");
					tabImages.add(2, "/images/security_icon.gif");
				}
			}
		}

		ArrayList<Properties> tabList = new ArrayList<Properties>();

		for (int i = 0; i < tabDisplayNames.size(); i++)
		{
			Properties p = new Properties();

			p.setProperty("displayName", (String) tabDisplayNames.get(i));
			p.setProperty("domainName", domainName);

			if (nodeClicked != null)
			{
				p.setProperty("nodeClicked", nodeClicked);
			}

			p.setProperty("guid", guid);

			// The link is wrapped in single quotes. A null guid or objectClass shows up as the
			// text "null".
			String actionLink = "'guid=" + guid + "&objectClass=" + objectClass + "'";

			if (objectClass != null)
			{
				p.setProperty("objectClass", objectClass);
			}

			if (objectName != null)
			{
				p.setProperty("objectName", objectName);
			}

			p.setProperty("actionLink", actionLink);
			p.setProperty("displayID", (String) tabDisplayIds.get(i));
			p.setProperty("image", (String) tabImages.get(i));
			tabList.add(p);
		}

		request.setAttribute("objectTabList", tabList);
	}

	/**
	 * Returns a resource key for the group scope bits. Bits 2, 4 and 8 are tested in that order
	 * and the first match wins, so 6 gives global. Any other value, or text that is not a number,
	 * gives null.
	 */
	private String getGroupScope(String scope)
	{
		String groupScope = null;

		try
		{
			int bitops = Integer.parseInt(scope);

			if ((bitops & 2) == 2)
			{
				groupScope = "admp.common.group_scopes.global";
			}
			else if ((bitops & 4) == 4)
			{
				groupScope = "admp.common.group_scopes.domain_local";
			}
			else if ((bitops & 8) == 8)
			{
				groupScope = "admp.common.group_scopes.universal";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return groupScope;
	}

	/**
	 * Returns an empty Properties if the lookup throws, so callers read a missing "acls" entry.
	 */
	private Properties getACLsFromAD(String domainName, Long loginId, String guid)
	{
		Properties p = new Properties();

		try
		{
			p = ADHandler.getACLs(domainName, loginId, guid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Returns an empty list if the lookup throws.
	 */
	private ArrayList getMailBoxACLsFromAD(String domainName, Long loginId, String distinguishedName)
	{
		ArrayList list = new ArrayList();

		try
		{
			list = ADHandler.getMailBoxRights(domainName, loginId, distinguishedName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Picks the loader by object class, ignoring case. Unlisted classes use the generic getObject.
	 * An exception leaves the empty Properties.
	 */
	private Properties getObjectPropertiesFromAD(String domainName, Long loginId, String objectClass, String guid)
	{
		Properties p = new Properties();

		try
		{
			if (objectClass.equalsIgnoreCase("user"))
			{
				p = ADHandler.getUserObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("group"))
			{
				p = ADHandler.getGroupObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("computer"))
			{
				p = ADHandler.getComputerObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("organizationalUnit"))
			{
				p = ADHandler.getOUObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("contact"))
			{
				p = ADHandler.getContactObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("volume"))
			{
				p = ADHandler.getSharedFolderObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("printQueue"))
			{
				p = ADHandler.getPrinterObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("domainDNS"))
			{
				p = ADHandler.getDomainDNSObject(domainName, loginId, guid);
			}
			else
			{
				p = ADHandler.getObject(domainName, loginId, guid);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return p;
	}
	/**
	 * Returns "-" when no row matches or the query fails. A row with no BITLOCKER_STATUS gives the
	 * Disabled text. A stored status is used as a bundle key.
	 */
	public static String checkStatus(String computerName, String domainName, AdventNetResourceBundle rb)
    {	
        try
        {
            Criteria criteria=new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"),computerName, 0);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            DataObject datobject = CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", criteria);
            Iterator iterator = datobject.getRows("ADSMComputerGeneralDetails");
            if( !iterator.hasNext()){
    			return "-";
    		}
    		Row r = (Row)iterator.next();
    		if(r.get("BITLOCKER_STATUS") != null ){
    			return rb.getString((String)r.get("BITLOCKER_STATUS"));
    		}
    		return rb.getString("admp.reports.user.customized_column_values.Disabled");
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return "-";
    }
	/**
	 * Lists recovery entries for the computer, filtered on IS_DELETED equal to 1. Missing values
	 * become "-". The keys "reoveryGuid" and "recoverPassword" are read under these exact
	 * spellings.
	 */
	public static ArrayList getBitlockerInfo(String computerName, String domainName)
	{
		ArrayList bitlokcerInfo = new ArrayList();
		try{
			Criteria criteria=new Criteria(Column.getColumn("ADSMBitlockerGeneralDetails", "COMPUTER_NAME"),computerName, 0);
			criteria=criteria.and(new Criteria(Column.getColumn("ADSMBitlockerGeneralDetails", "DOMAIN_NAME"), domainName, 0));
			criteria=criteria.and(new Criteria(Column.getColumn("ADSMBitlockerGeneralDetails", "IS_DELETED"),1, 0));

			DataObject datobject = CommonUtil.getPersistence().get("ADSMBitlockerGeneralDetails", criteria);
			Iterator iterator = datobject.getRows("ADSMBitlockerGeneralDetails");
			while(iterator.hasNext())
			{
					Properties p1 = new Properties();
					Row r = (Row)iterator.next();
				
					
					p1.setProperty("name", r.get("DISTINGUISHED_NAME") != null? StrUtil.getNameFromDN((String)r.get("DISTINGUISHED_NAME")) : "-");
					p1.setProperty("reoveryGuid", r.get("RECOVERY_GUID") != null ? (String)r.get("RECOVERY_GUID") : "-");
					p1.setProperty("recoverPassword", r.get("RECOVERY_PASSWORD") != null ? (String)r.get("RECOVERY_PASSWORD") : "-");
					bitlokcerInfo.add(p1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bitlokcerInfo;
	}
	public ArrayList getSubreportDetails(){
		ArrayList propList = new ArrayList();
		Properties prop=new Properties();
		prop.put("SUBREPORT_ID", "1");
		prop.put("NAME", "NTFS");
		prop.put("FILE_NAME", "SubReportDesign.xml");
		prop.put("HEADING", "Test");
		propList.add(prop);
		
		return propList;	
	}
	
	/**
	 * Only sub-report ids "1" and "2" are mapped, both to the same attribute ids.
	 */
	public ArrayList getSubReportAttributes(String subReportId){
		Integer[] subAttrs1={10162,10163};
		Integer[] subAttrs2={10162,10163};
		
		Hashtable attrs=new Hashtable();
		attrs.put("1", subAttrs1);
		attrs.put("2", subAttrs2);
		
		ArrayList<Properties> attributePropsList=new ArrayList<Properties>();
		Integer attrIds[]=(Integer[])attrs.get(subReportId);
		
		for(Integer  attrId:attrIds){
			Properties props=ReportAttributeHandler.getInstance().getAttributeProps(attrId);
			attributePropsList.add(props);
		}
		
		return attributePropsList;	
	}	
	
	public ArrayList getSecurityAttributes(){
		Integer[] subAttrs1={11161,11162,11163,11164};
		ArrayList<Properties> attributePropsList=new ArrayList<Properties>();
				
		for(Integer  attrId:subAttrs1){
			Properties props=ReportAttributeHandler.getInstance().getAttributeProps(attrId);
			attributePropsList.add(props);
		}
		
		return attributePropsList;	
	}
	
	/**
	 * Copies each attribute map into a new Properties, so the input maps are not changed. The copy
	 * whose ATTRIB_COLUMN_NAME equals columnName gets replaceColValue instead.
	 */
	public ArrayList getAttributes(ArrayList attributePropsList,String columnName,String replaceColValue){
		
		
		ArrayList list=new ArrayList();
		
		for(int i=0;i<attributePropsList.size();i++)
		{
			Properties attributeProp=(Properties)attributePropsList.get(i);
			Properties prop=new Properties();			
		
			prop.putAll(attributeProp);
			if(columnName.equals(attributeProp.get("ATTRIB_COLUMN_NAME")))
			{
				prop.put("ATTRIB_COLUMN_NAME",replaceColValue);
			}
			list.add(prop);
		}
		
		return list;	
		
	}
	
	/**
	 * Returns distinct main headings in UNIQUE_ID order. A heading is added only the first time it
	 * appears, so the first occurrence fixes its place.
	 */
	public ArrayList getMainHeadingData(String objectClass, String tabId, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured, boolean isWindowsLapsPresent)
	{
		ArrayList<String> mainHeading = new ArrayList<>();
		try
		{
		
			// Retrieve hierarchial structure
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPADExplorerObjectsViewData"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "MAIN_HEADING"));
			Criteria criteria= new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "OBJECT_CLASS"), objectClass, 0);	
			
			// Users without a Google Apps setup never see category 53. Criteria operator 1 is
			// not-equal and operator 0 is equal.
			if(objectClass.equalsIgnoreCase("User") && !hasGAppsConfigured)
			{
				criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 53, 1));
			}
			
			if(objectClass.equalsIgnoreCase("Computer"))
			{
				// With LAPS not configured, computers hide both 83 and 84. With it configured,
				// exactly one of the two is hidden, chosen by isWindowsLapsPresent.
				if (!isLapsSettingsConfigured)
					{
						criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 83, 1));
						criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 84, 1));
					}
				else
					{	
						if(isWindowsLapsPresent)
						{
							criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 83, 1));
						}
						else
						{
							criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 84, 1));
						}
					}
			}
				
			// A null tabId returns headings from every tab.
			if(tabId != null)
				criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "TAB_ID"), tabId, 0));
			query.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"), true);
			query.addSortColumn(sortcolumn);
			query.setDistinct(true);
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			if (!dataObj.isEmpty()) {
				String row;
				Iterator it = dataObj.get("ADMPADExplorerObjectsViewData", "MAIN_HEADING");
				
				while (it.hasNext()) {
				 row = (String) it.next();
				 if(!(mainHeading.contains(row)))
				 {
					 mainHeading.add(row);
				 }
			}
		}
			reportLogger.log(Level.INFO,"rbvalue: " + mainHeading);
		
		
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}		
		return mainHeading;
	}
	
	/**
	 * Maps each given main heading to its category id and sub-heading pairs. Headings with no rows
	 * map to an empty list. Nothing is filled when the query returns no rows.
	 */
	public Properties getSubHeadingData(ArrayList mainHeading, String objectClass, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured, Boolean isWindowsLapsPresent)
	{
		Properties subHeading = new Properties();
		try
		{
			// Retrieve hierarchial structure
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPADExplorerObjectsViewData"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "SUB_HEADING"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "MAIN_HEADING"));
						
			Criteria criteria= new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "OBJECT_CLASS"), objectClass, 0);
			if(objectClass.equalsIgnoreCase("User") && !hasGAppsConfigured)
			{
				criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 53, 1));
			}
			if(objectClass.equalsIgnoreCase("Computer"))
			{
				// Here 83 and 84 are excluded independently, not as in getMainHeadingData. With
				// LAPS configured and Windows LAPS present, neither is hidden.
				// isWindowsLapsPresent is unboxed, so it must not be null.
				if (!isLapsSettingsConfigured)
				{
					criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 83, 1));			
				}
				
				if(!isWindowsLapsPresent)
				{
					criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 84, 1));					
				}
			}
				
			query.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"), true);
			query.addSortColumn(sortcolumn);
			query.setDistinct(true);
								
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			if (!dataObj.isEmpty())
			{
				for (int i=0;i<mainHeading.size();i++)
				{
					ArrayList<Properties> list = new ArrayList<Properties>();
					Row row;
					// Filters the fetched rows in memory for each heading, without a new query.
					// Rows keep the UNIQUE_ID sort.
					criteria= new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "MAIN_HEADING"), mainHeading.get(i), 0);
					Iterator it = dataObj.getRows("ADMPADExplorerObjectsViewData", criteria);

					while (it.hasNext())
					{
						row = (Row) it.next();

						Properties prop = new Properties();
						prop.put("CATEGORY_ID", row.get("CATEGORY_ID"));
						prop.put("CATEGORY_NAME", row.get("SUB_HEADING"));
						list.add(prop);
					}
					subHeading.put(mainHeading.get(i), list);
				}
			}
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}		
		return subHeading;
	}

	
}
