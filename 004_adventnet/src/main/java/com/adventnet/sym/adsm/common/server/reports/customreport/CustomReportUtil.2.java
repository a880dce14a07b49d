package com.adventnet.sym.adsm.common.server.reports.customreport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class CustomReportUtil
{
	/**
	 * Loads attribute metadata for the given ids from the cached persistence. Order follows the
	 * stored rows, not the input list, and ids with no row are silently dropped. Any failure gives
	 * an empty or partial list.
	 */
	public static ArrayList getViewColumns(ArrayList reportColumnList, AdventNetResourceBundle rb)
	{
		ArrayList columnList = new ArrayList();
		try {	
				Integer[] colIds = new Integer[reportColumnList.size()];
				reportColumnList.toArray(colIds);
				// 8: IN comparator
				Criteria colCrit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),colIds,8);
				DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",colCrit);
			    if(!attributeDO.isEmpty())
				{
					Iterator it = attributeDO.getRows("ADSMAttributeDetails");
					while(it.hasNext())
					{
					Row attrRow = (Row)it.next();
					Properties prop = new Properties();
					prop.put("ATTRIB_ID",attrRow.get("ATTRIB_ID"));
					prop.put("ATTRIB_DISP_NAME",attrRow.get("ATTRIB_DISP_NAME"));
					prop.put("ATTRIB_LDAP_NAME",attrRow.get("ATTRIB_LDAP_NAME"));
					prop.put("RELATIONAL_TYPE",attrRow.get("RELATIONAL_TYPE"));
					prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
					prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
					prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
					prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
					prop.put("IS_SORT", attrRow.get("IS_SORT"));
					prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
					prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
					// HELP_TEXT is blank and IAMAPP_ID is 1 when absent, because Properties
					// rejects null values.
					prop.put("HELP_TEXT", attrRow.get("HELP_TEXT") != null ? attrRow.get("HELP_TEXT") : "");
					// Properties.put throws on a null value, so the other columns must never be
					// null in stored rows; otherwise the loop aborts at that row.
					prop.put("IAMAPP_ID", attrRow.get("IAMAPP_ID") != null ? attrRow.get("IAMAPP_ID") : Integer.valueOf(1));
					columnList.add(prop);
					}
				}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	/**
	 * Returns the attributes of the report and object that are not yet visible, found by comparing
	 * ATTRIB_ID against the entries in viewList. The order follows getAttributes.
	 */
	public static ArrayList getEditColumn(Integer reportId, Integer objectId, ArrayList viewList) {
		ArrayList totalList = CustomReportUtil.getAttributes(reportId, objectId);
		ArrayList nonVisibleList = new ArrayList();
		ArrayList<Integer> visibleListAttrbIds = new ArrayList<Integer>();
		for(int i=0;i<viewList.size();i++) {
			Properties attrProp = (Properties) viewList.get(i);			
			visibleListAttrbIds.add((Integer)attrProp.get("ATTRIB_ID"));
		}

		for(int i=0;i<totalList.size();i++) {
			Properties prop = (Properties)totalList.get(i);			
			if(!visibleListAttrbIds.contains((Integer)prop.get("ATTRIB_ID")))
			{
				nonVisibleList.add(prop);
			}
		}
		
		return nonVisibleList;
	}

	/**
	 * Returns the report's domains as seen by a delegated user. Items are either the caller's
	 * Properties objects or new Hashtables, so readers must not assume one type.
	 */
	public static ArrayList getDomainList(Integer reportId, ArrayList delegatedDomainList) {
		ArrayList domainList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRDomainMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMDomainConfiguration"),
				new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					// Same handling as in getDomainDetails: the delegated entries lose "ouList" in
					// place and are added unchanged.
					if(domainName.equalsIgnoreCase("ALL DOMAINS"))
					{
						for (int i=0;i<delegatedDomainList.size();i++) {
							Properties domainProp = (Properties)delegatedDomainList.get(i);
							domainProp.remove("ouList");
							domainList.add(domainProp);
						}
					}
				}
				
				it = dataObj.getRows("ADSMDomainConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					Hashtable domainProp = new Hashtable();
					String domainName = (String) r.get("DOMAIN_NAME");
					if(isDomainDelegated(delegatedDomainList,domainName)){
						domainProp.put("DOMAIN_NAME", domainName);
						domainProp.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
						domainProp.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
						domainProp.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));
						domainList.add(domainProp);
					}
				}
				
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}
	
	public static ArrayList getDomainList(Integer reportId) {
		ArrayList domainList = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRDomainMapping", criteria);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					domainList.add((String) r.get("DOMAIN_NAME"));
				}
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}
	
	/**
	 * Builds the edit data of a report's domain scope, limited to domains in delegatedDomainList.
	 * Keys are "domains", "selectedDomains", "domainVsExcludeChildOU", "domainVsOUList" and
	 * "domainVsExcludeOUList". On no mapping rows or on failure the table may be empty or partly
	 * filled.
	 */
	public static Hashtable getDomainDetails(Integer reportId, ArrayList delegatedDomainList) {
		Hashtable domainData = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRDomainMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMDomainConfiguration"),
				new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCROUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCRExcludeOUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				ArrayList domainList = new ArrayList();
				Iterator it = dataObj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					// For "ALL DOMAINS" the caller's delegated entries are added as they are,
					// after their "ouList" key is removed. This changes the objects in the
					// caller's list.
					if(domainName.equalsIgnoreCase("ALL DOMAINS"))
					{
						for (int i=0;i<delegatedDomainList.size();i++) {
							Properties domainProp = (Properties)delegatedDomainList.get(i);
							domainProp.remove("ouList");
							domainList.add(domainProp);
						}
					}
				}
				
				// Rows joined from ADSMDomainConfiguration add each delegated domain once more as
				// a Hashtable. If "ALL DOMAINS" was also mapped, a domain can appear twice in
				// "domains".
				it = dataObj.getRows("ADSMDomainConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					Hashtable domainProp = new Hashtable();
					String domainName = (String) r.get("DOMAIN_NAME");
					if(isDomainDelegated(delegatedDomainList,domainName)){
						domainProp.put("DOMAIN_NAME", domainName);
						domainProp.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
						domainProp.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
						domainProp.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));
						domainList.add(domainProp);
					}
				}
				
				domainData.put("domains", domainList);
				
				it = dataObj.getRows("ADSMCRDomainMapping");
				ArrayList domains = new ArrayList();
				Hashtable domainVsOUList = new Hashtable();
				Hashtable domainVsExcludeOUList = new Hashtable();
				Hashtable domainVsExcludeChildOU = new Hashtable();
				while(it.hasNext())
				{
					Row domainRow = (Row) it.next();
					Long crDomainId = (Long) domainRow.get("CR_DOMAIN_MAPPING_ID");
					String domainName = (String)domainRow.get("DOMAIN_NAME");
					// An "ALL DOMAINS" row replaces the selection with every delegated domain name
					// and stops the loop. OU and exclude-OU maps then hold only entries for domain
					// rows met before it.
					if(domainName.equalsIgnoreCase("ALL DOMAINS"))
					{
						domains = getDomainNameList(delegatedDomainList);
						break;
					}
					
					if(!isDomainDelegated(delegatedDomainList,domainName))
					{
						continue;
					}
					
					// The OU maps are keyed by the naming context from DomainInfoCache, not by the
					// domain name. A domain missing from the cache is stored under a null key,
					// which Hashtable rejects, and the whole method then returns only what was put
					// before the exception.
					String domainDNName = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
					domains.add(domainName);
					domainVsExcludeChildOU.put(domainDNName, (Boolean) domainRow.get("IS_EXCLUDE_CHILD_OU"));
					ArrayList ouList = new ArrayList();
					Iterator ouItr = dataObj.getRows("ADSMCROUMapping", new Criteria(Column.getColumn("ADSMCROUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						Hashtable ouProp = new Hashtable();
						// An OU entry equal to the domain's own naming context stands for the
						// whole domain, so its path and name are the domain name instead of a
						// lookup through OUUtil.
						if(ouDN.equalsIgnoreCase(domainDNName))
						{
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", domainName);
							ouProp.put("ouName", domainName);
						}
						else
						{						
							Properties prop = OUUtil.getOULocationProp(domainName, ouDN, domainDNName);
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", prop.getProperty("OU_PATH"));
							ouProp.put("ouName", prop.getProperty("OU_NAME"));
						}
						
						ouList.add(ouProp);
					}
					domainVsOUList.put(domainDNName, ouList);

					ArrayList excludeOuList = new ArrayList();
					ouItr = dataObj.getRows("ADSMCRExcludeOUMapping", new Criteria(Column.getColumn("ADSMCRExcludeOUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						Hashtable ouProp = new Hashtable();
						if(ouDN.equalsIgnoreCase(domainDNName))
						{
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", domainName);
							ouProp.put("ouName", domainName);
						}
						else
						{						
							Properties prop = OUUtil.getOULocationProp(domainName, ouDN, domainDNName);
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", prop.getProperty("OU_PATH"));
							ouProp.put("ouName", prop.getProperty("OU_NAME"));
						}
						
						excludeOuList.add(ouProp);
					}
					domainVsExcludeOUList.put(domainDNName, excludeOuList);
				}
				domainData.put("selectedDomains",  domains);
				domainData.put("domainVsExcludeChildOU", domainVsExcludeChildOU);
				domainData.put("domainVsOUList", domainVsOUList);
				domainData.put("domainVsExcludeOUList", domainVsExcludeOUList);
				return domainData;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainData;
	}
	
	/**
	 * Returns, per mapped domain name, a Hashtable with "excludeChildOU", "ouList" and
	 * "excludeOuList". The lists hold raw OU distinguished names. There is no delegation filtering
	 * here, and "ALL DOMAINS" is kept as an ordinary key.
	 */
	public static Hashtable getDomainDetails(Integer reportId) {
		Hashtable domainDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRDomainMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCROUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCRExcludeOUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if(!obj.isEmpty()) {
				Iterator it = obj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Hashtable domainHash = new Hashtable();
					Row domainRow = (Row) it.next();
					Long crDomainId = (Long) domainRow.get("CR_DOMAIN_MAPPING_ID");
					String domainName = (String)domainRow.get("DOMAIN_NAME");
					domainHash.put("excludeChildOU", (Boolean) domainRow.get("IS_EXCLUDE_CHILD_OU"));
					ArrayList ouList = new ArrayList();
					Iterator ouItr = obj.getRows("ADSMCROUMapping", new Criteria(Column.getColumn("ADSMCROUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						ouList.add(ouDN);
					}
					domainHash.put("ouList", ouList);

					ArrayList excludeOuList = new ArrayList();
					ouItr = obj.getRows("ADSMCRExcludeOUMapping", new Criteria(Column.getColumn("ADSMCRExcludeOUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						excludeOuList.add(ouDN);
					}
					domainHash.put("excludeOuList", excludeOuList);
					domainDetails.put(domainName, domainHash);
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainDetails;
	}
	
	/**
	 * Collects DOMAIN_NAME from each Properties entry in order. A null input gives an empty list.
	 */
	public static ArrayList getDomainNameList(ArrayList domainList) {
		ArrayList domainNameList = new ArrayList();
		if(domainList !=null)
		{
			for(int i=0;i<domainList.size();i++)
			{
				Properties domainProp = (Properties) domainList.get(i);
				String domain = domainProp.getProperty("DOMAIN_NAME");
				domainNameList.add(domain);
			}
		}
		return domainNameList;
	}
	
	/**
	 * Domain names are compared ignoring case. A null list means nothing is delegated, and an
	 * entry without DOMAIN_NAME throws.
	 */
	public static boolean isDomainDelegated(ArrayList domainList,String domainName) {
		if(domainList !=null){
			for(int i=0;i<domainList.size();i++)
			{
				Properties domainProp = (Properties) domainList.get(i);
				String domain = domainProp.getProperty("DOMAIN_NAME");
				if(domain.equalsIgnoreCase(domainName)){
					return true;
				}
			}
		}
		return false; 
	}
	
	/**
	 * Lists domain names the login may act on for custom reports. "ALL DOMAINS" in the report
	 * expands to every configured domain, whether or not it is delegated. Other domains pass if
	 * delegated by exact name or if delegation holds "All Domains".
	 */
	public static ArrayList getDelegatedDomainList(Integer reportId, Long loginId) {
		ArrayList domainList = new ArrayList();
		try {
			ArrayList configuredDomainList = getDomainList(reportId);
			ArrayList delegatedDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID);
			for(int i=0;i<configuredDomainList.size();i++) {
				String domainName = (String) configuredDomainList.get(i);
				// This match ignores case, but the checks against the delegation list are exact,
				// case-sensitive contains calls.
				if(domainName.equalsIgnoreCase("ALL DOMAINS")) {
					domainList.addAll(DomainUtil.getConfiguredDomainNamesList());
				}
				else if(delegatedDomainList.contains(domainName) || delegatedDomainList.contains("All Domains")){
					domainList.add(domainName);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return domainList;
	}
	
	/**
	 * True if any filter's "columnId" is in multiDCAttribIds. The scan continues after a match,
	 * and a failure mid-list keeps whatever was found so far.
	 */
	public static boolean isMultiDCAttribsInFilters(ArrayList filters)
	{
		boolean isMultiDC = false;
		
		try
		{
			for(int i=0; i<filters.size(); i++)
			{
				Hashtable filter = (Hashtable) filters.get(i);
				Integer columnId = (Integer) filter.get("columnId");
				if(multiDCAttribIds.contains(columnId))
				{
					isMultiDC = true;
				}
			}
		
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}

		
		return isMultiDC;
		
	}

	/**
	 * Answers from the stored filters of the report rather than an in-memory list. It is true when
	 * any filter row of the report uses a column in multiDCAttribIds, and false on no match or on
	 * any query failure.
	 */
	public static boolean isMultiDCAttribsInFilters(Integer reportId)
	{
		boolean isMultiDC = false;
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRObjectMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRFilterDetails"),
				new String[]{"CR_OBJECT_MAPPING_ID"}, new String[]{"CR_OBJECT_MAPPING_ID"}, 1));
			Criteria c = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
			Integer[] multiDCAttribsArray = new Integer[multiDCAttribIds.size()];
			multiDCAttribIds.toArray(multiDCAttribsArray);
			// Filter rows are restricted to the multi-DC ids with the IN comparator (8), so a
			// non-empty result alone proves a match.
			c = c.and(new Criteria(Column.getColumn("ADSMCRFilterDetails","COLUMN_ID"),multiDCAttribsArray,8));
				
			query.setCriteria(c);
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				isMultiDC = true;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		return isMultiDC;
		
	}
}
