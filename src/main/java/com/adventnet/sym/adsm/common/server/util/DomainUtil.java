/*
 * Static helpers that read and update configured Active Directory domain data. They draw on the
 * domain, trust, GC and policy tables, the name maps in DomainInfoCache and the per-domain
 * property cache in DomainCacheManager. Many lookups start from getConfiguredDomainNamesList,
 * which caps the cached configured domains by the license, and then read each domain's properties
 * from the cache. setDefaultDomain and updateLDAPSSL write rows first and then re-initialise the
 * matching DomainInfoCache lists, so later reads see the change. The trust walks recurse through
 * ADSMDomainTrustDetails, sharing a visited list and a realm-trust list across calls. Most methods
 * print and swallow exceptions and return empty or default values.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainUtil
{
	/**
	 * Table of domain controller rows; getDomainDetails(String,String) reads
	 * DOMAIN_CONTROLLER_NAME from it by DOMAIN_CONTROLLER_ID when no cached domain matches.
	 */
	public static final String DC_TABLE_NAME = "ADSMDCConfiguration";
	/**
	 * Domain configuration table; its columns fill DOMAIN_TABLE_COLUMNS, and its IS_DEFAULT_DOMAIN
	 * and IS_LDAP_SSL_ENABLED flags are written here as the strings "true" and "false".
	 */
	public static final String DOMAIN_TABLE_NAME = "ADSMDomainConfiguration";
	
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";
	
	/**
	 * All column names of the domain configuration table, filled once by the static block and
	 * passed to getSelectedProps by getConfiguredDomains; it stays null if the metadata lookup
	 * fails.
	 */
	public static String[] DOMAIN_TABLE_COLUMNS = null;
	
	/**
	 * Runs when the class loads, so the column list is ready before any method runs; a failure is
	 * only printed and leaves the array null.
	 */
	static
	{
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(DOMAIN_TABLE_NAME);
			List domainTableColumns = tableDef.getColumnNames();
			DOMAIN_TABLE_COLUMNS = new String[domainTableColumns.size()];
			domainTableColumns.toArray(DOMAIN_TABLE_COLUMNS);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Reads the local forest's root domain naming context and saves it as the LOCAL_ROOT_DN
	 * parameter only when it is non-empty, so an empty read never overwrites a saved value.
	 * Returns the value read, which may be null, or "" when the read throws.
	 */
	public static String addLocalRootDomainNamingContext()
	{
		String rootDN = "";
		try {
			rootDN = ADHandler.getRootDomainNamingContext(); //No I18N
			if(rootDN != null && !rootDN.equals("") )
			{
				ADSMPersUtil.updateSyMParameter("LOCAL_ROOT_DN", rootDN);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return rootDN;
	}
	
	/**
	 * Rebuilds the UPN_SUFFIX rows for one domain. The existing suffix rows are deleted from the
	 * fetched DataObject, one row is added for each suffix ADHandler returns, and a final row
	 * holds the domain's DNS name, so that name is added even when ADHandler returns null.
	 * Everything is written by the single update at the end, and an exception before it skips that
	 * write.
	 */
	public static void updateUpnSuffixes(String domainName,Long loginId)
	{
		try{			
			Criteria crit = new Criteria(Column.getColumn("ADSMOrgAttributes","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);//No I18N
			crit = crit.and(new Criteria(Column.getColumn("ADSMOrgAttributes","ORG_ATTRIB_TYPE"),"UPN_SUFFIX",QueryConstants.EQUAL));//No I18N
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMOrgAttributes",crit);//No i18N
			dataObj.deleteRows("ADSMOrgAttributes",crit);//No i18N
			String domainDNSName = DomainHandler.getDomainDNSName(domainName);
			ArrayList upnSuffixes = ADHandler.updateUpnSuffixes(domainName,loginId);
			if(upnSuffixes != null)
			{
				for(int i=0;i<upnSuffixes.size();i++)
				{
					Row upnRow = new Row("ADSMOrgAttributes");//No i18N
					upnRow.set("ORG_ATTRIB_NAME",upnSuffixes.get(i));//No i18N
					upnRow.set("ORG_ATTRIB_TYPE","UPN_SUFFIX");//No i18N
					upnRow.set("DOMAIN_NAME",domainName);//No i18N
					dataObj.addRow(upnRow);
				}
			}
			Row upnRow = new Row("ADSMOrgAttributes");//No i18N
			upnRow.set("ORG_ATTRIB_NAME",domainDNSName);//No i18N
			upnRow.set("ORG_ATTRIB_TYPE","UPN_SUFFIX");//No i18N
			upnRow.set("DOMAIN_NAME",domainName);//No i18N
			dataObj.addRow(upnRow);
			CommonUtil.getPersistence().update(dataObj);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A domain counts as cross-forest unless its cached ROOT_DOMAIN_NAMING_CONTEXT equals the
	 * local root DN, ignoring case. The local value comes from the LOCAL_ROOT_DN parameter and,
	 * when that is blank, is fetched and saved through addLocalRootDomainNamingContext. Any
	 * exception leaves the default of true.
	 */
	public static boolean isCrossForest(String domainName)
	{
		boolean isCrossForest = true;
		try {
			Properties prop = getDomainCacheMgr().getDomainDataAsProps(domainName);
			String rootDomainNamingContext = prop.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");//No i18N
			String localRootDn = ADSMPersUtil.getSyMParameter("LOCAL_ROOT_DN");//No i18N
			if(localRootDn == null || localRootDn.equals(""))
			{
				localRootDn = addLocalRootDomainNamingContext();
			}
			if(localRootDn != null && rootDomainNamingContext.equalsIgnoreCase(localRootDn))
			{
				isCrossForest = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCrossForest;
	}
	/**
	 * Refreshes only the Group and Others data categories of the domain through DomainHandler.
	 */
	public static void addSIDs(String domainName,Long loginId,boolean deleteAndUpdate)//No i18N
	{
			DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"Group","Others"});//No i18N
	}
	
	
	/**
	 * Removes a domain's data in a fixed order: matching configuration rows, a DB sync, the
	 * domain's SID table, forest details, and finally the ADSync data. Only the forest step is
	 * guarded, so its failure still lets the ADSync data be deleted; an exception from any other
	 * step propagates and stops the steps after it.
	 */
	public static void deleteDomainDatas(String domainName) throws Exception
	{
		Column column = Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME");
		Criteria criteria = new Criteria(column,domainName,QueryConstants.EQUAL);
		DataAccess.delete(criteria);
		DBSyncHandler.synchronizeNow("Domain delete Sync");
		SidTableUtil.deleteSIDTable(domainName);
		try
		{
			ForestHandler.deleteForestDetails(domainName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		ADSyncHandler.deleteDomainData(domainName);
	}
	
	/**
	 * Collects the DOMAIN_NAME of every ADSMReportDomainDetails row stored for one report
	 * generation; an unknown id or a query error gives an empty list.
	 */
	public static ArrayList getDomainList(Long generationId)
	{
		ArrayList domainList = new ArrayList();
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSMReportDomainDetails","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);//No I18N
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMReportDomainDetails",c);//No I18N
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMReportDomainDetails");//No I18N
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					domainList.add((String)r.get("DOMAIN_NAME"));//No I18N
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Returns the cached configured domains capped by the license. The free edition allows one,
	 * "unlimited" in any case allows all, and otherwise NumberOfDomains is parsed as the cap.
	 * Example: a cap of 3 with 5 configured domains keeps the first 3 in cache order, while a cap
	 * of 5 with 3 domains keeps all 3. Any exception, including an unparsable count, yields an
	 * empty list. Several other methods build on this list, so the cap applies to them too.
	 */
	public static ArrayList<String> getConfiguredDomainNamesList()
    {
	    ArrayList<String> domainList = new ArrayList<String>();
	    try {
	    	ArrayList allConfiguredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
			String noOfDomains = LicenseMgr.getInstance().getLicenseProperty("Domains","NumberOfDomains");
			int noOfLicensedDomains = LicenseMgr.getInstance().isFreeEdition() ? 1 : (noOfDomains.equalsIgnoreCase("unlimited")) ? Integer.MAX_VALUE : Integer.parseInt(noOfDomains); // No I18N
			if( noOfLicensedDomains < allConfiguredDomainList.size())
			{
				domainList.addAll(allConfiguredDomainList.subList(0, noOfLicensedDomains));
			}
			else  
			{
				domainList.addAll(allConfiguredDomainList);
			}

	    } 
	    catch (Exception e) {
		    e.printStackTrace();
	    }
	    return domainList;
    }
	
	/**
	 * Maps each licensed domain's DEFAULT_NAMING_CONTEXT to a Properties holding all
	 * configuration-table columns from the cache; if two domains share a naming context, the later
	 * one replaces the earlier. Unlike its neighbours, it rethrows any exception after printing
	 * it.
	 */
	public static Hashtable getConfiguredDomains() throws Exception
	{
		Hashtable domains = new Hashtable();
		try
		{
			ArrayList domainList = getConfiguredDomainNamesList();

			for (int k = 0;k < domainList.size();k++)
			{
					String domainName = (String) domainList.get(k);
					Properties p = new Properties();
					p.putAll(getDomainCacheMgr().getSelectedProps(domainName,DOMAIN_TABLE_COLUMNS));
					String distinguishedName=(String)p.get("DEFAULT_NAMING_CONTEXT");//No i18N
					domains.put(distinguishedName, p); 
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return domains;
	}
	/**
	 * One Properties per licensed domain, holding only DOMAIN_NAME and DOMAIN_FLAT_NAME, in the
	 * order of getConfiguredDomainNamesList.
	 */
	public static ArrayList<Properties> getConfiguredDomainsList()
	{
		ArrayList<Properties> arrayList = new ArrayList<Properties>();
		try {
			ArrayList domainList = getConfiguredDomainNamesList();
			for(int k=0;k<domainList.size();k++)
			{
				String domainName = (String)domainList.get(k);
				Properties domainProps = new Properties();
				domainProps.putAll(getDomainCacheMgr().getSelectedProps(domainName,new String[]{DOMAIN_NAME,DOMAIN_FLAT_NAME}));
				arrayList.add(domainProps);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return arrayList;
	}
	/**
	 * Flat names of the licensed domains, each resolved through getDomainDetails(String).
	 */
	public static List<String> getConfiguredDomainFlatNameList()
	{
		return getDomainFlatNameList(getConfiguredDomainNamesList());
	}
	/**
	 * Keeps the session's ADMP_AUTH_OBJECT domains whose action list contains actionId; the
	 * session must already hold that object.
	 */
	public static ArrayList<String> getAuthorizedDomainList(HttpServletRequest request,Long actionId)
	{
		HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList<String> authorizedDomainList = new ArrayList<String>();
		ArrayList<String> domainNameList = authObject.getDomainNameList();
		for(String domainName : domainNameList)
		{
			if(authObject.getActionList(domainName).contains(actionId))
				authorizedDomainList.add(domainName);
		}
		return authorizedDomainList;
	}
	/**
	 * First licensed domain in cache order, or "" when none is configured.
	 */
	public static String getDefaultDomain()
	{
		String domainName = "";
		try
		{
			if(!getConfiguredDomainNamesList().isEmpty())
			{
				domainName = getConfiguredDomainNamesList().get(0);
			}
		}
		catch(Exception e)
		{e.printStackTrace();}
		return domainName;
	}
	
	
	/**
	 * Selects every configuration row flagged IS_DEFAULT_DOMAIN "true" whose DOMAIN_NAME differs
	 * from the given one, i.e. the other domains that would clash with a new default; returns null
	 * if the query fails.
	 */
	public static DataObject getDefaultDomainDO(String domainName)
	{
		DataObject dataObj = null;
		try
		{							
			Table table = Table.getTable(DOMAIN_TABLE_NAME);		
			Column col1 = Column.getColumn(DOMAIN_TABLE_NAME,"IS_DEFAULT_DOMAIN");			
			Criteria criteria = new Criteria(col1,"true",QueryConstants.EQUAL);	//No i18N		
			Column domainCol = Column.getColumn(DOMAIN_TABLE_NAME,"DOMAIN_NAME");	//No i18N
			Criteria domainCriteria = new Criteria(domainCol,domainName,QueryConstants.NOT_EQUAL);
			Criteria res = criteria.and(domainCriteria);
			
			SelectQueryImpl query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(res);
			dataObj = CommonUtil.getPersistence().get(query);
		}
		catch(Exception e)
		{e.printStackTrace();}
		return dataObj;
	}
	/**
	 * Direct lookup in the cached map from domain name to naming context; it does not touch the
	 * database.
	 */
	public static String getDefaultNamingContext(String domainName)
	{
		return DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
	}
	/**
	 * Flat name for each given domain, in input order; because the lookup goes through
	 * getDomainDetails(String), the input may also hold flat or DNS names.
	 */
	public static List<String> getDomainFlatNameList(List<String> domainNameList)
	{
		List<String> domainFlatNameList = new ArrayList<String>();
		for(String domainName:domainNameList)
		{
			domainFlatNameList.add(getDomainDetails(domainName).getProperty(DOMAIN_FLAT_NAME));
		}
		return domainFlatNameList;
	}
	
	/**
	 * Like getConfiguredDomainsList, but each element is a Properties holding only DOMAIN_NAME,
	 * not a string.
	 */
	public static ArrayList getDomainList()
	{
		ArrayList domainList = new ArrayList();
		try
		{
			ArrayList configuredDomainList = getConfiguredDomainNamesList();
			for(int k=0;k<configuredDomainList.size();k++)
			{
				String domainName = (String)configuredDomainList.get(k);
				Properties domainProps = new Properties();
				domainProps.putAll(getDomainCacheMgr().getSelectedProps(domainName,new String[]{DOMAIN_NAME}));
				domainList.add(domainProps);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Reverse lookup from a naming context to a domain name; the Hashtable needs an exact,
	 * case-sensitive key, unlike the case-insensitive scan in getDomainNamefromDN.
	 */
	public static String getDomainName(String defaultNamingContext){
		String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(defaultNamingContext);
		return domainName;
	}

	/**
	 * Makes one domain the default. Its own row is set to "true", then every other row still
	 * flagged true is set to "false", then the configured-domain list and domain cache are reset
	 * so readers see the change. flags are passed to getPersistence for both writes. Returns true
	 * on success; any failure, including no row for the name, returns false, possibly after
	 * earlier writes went through.
	 */
	public static  boolean setDefaultDomain(String domainName,boolean... flags) throws Exception
	{		
		try
		{
			Column col = Column.getColumn(DOMAIN_TABLE_NAME,"DOMAIN_NAME");
			Criteria criteria = new Criteria(col, domainName,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(DOMAIN_TABLE_NAME, criteria);
			Row r = dataObj.getRow(DOMAIN_TABLE_NAME);
			r.set("IS_DEFAULT_DOMAIN", "true");		
			dataObj.updateRow(r);
			CommonUtil.getPersistence(flags).update(dataObj);
			updateOtherDomainDefaultStatus(domainName,"false",flags);
			DomainInfoCache.getInstance().reInitConfiguredDomainList();
			getDomainCacheMgr().clearCacheData();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Sets IS_DEFAULT_DOMAIN to status on each row from getDefaultDomainDO, i.e. the other domains
	 * flagged as default, and saves them in one update; if that query returned null, the catch
	 * block is reached and nothing is written.
	 */
	public static void updateOtherDomainDefaultStatus(String domainName,String status,boolean... flags)
	{
		try
		{
			DataObject dataObj = getDefaultDomainDO(domainName); 
			Iterator it = dataObj.getRows(DOMAIN_TABLE_NAME);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				r.set("IS_DEFAULT_DOMAIN", status);
				dataObj.updateRow(r);
			}
			CommonUtil.getPersistence(flags).update(dataObj);
		}catch(Exception e)
		{e.printStackTrace();}
	}
	
	/**
	 * Rewrites IS_LDAP_SSL_ENABLED for every configuration row: "true" when JSONUtil.hasObject
	 * finds the domain name in selectedDomains, "false" otherwise, so domains left out are
	 * switched off. Example: rows A, B and C with selectedDomains ["B"] end as false, true, false.
	 * A null array writes nothing, but the SSL domain list in DomainInfoCache is still
	 * re-initialised.
	 */
	public static void updateLDAPSSL(JSONArray selectedDomains)
	{
		try 
		{
			if(selectedDomains != null)
			{
				DataObject dataObject = CommonUtil.getPersistence().get(DOMAIN_TABLE_NAME, (Criteria) null);
				Iterator<?> itr = dataObject.getRows(DOMAIN_TABLE_NAME, (Criteria) null);
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					String domainName = (String) row.get("DOMAIN_NAME");

					if(com.calvodex.ads.fw.common.util.JSONUtil.hasObject(selectedDomains, domainName))
					{
						row.set("IS_LDAP_SSL_ENABLED", "true");
					}
					else
					{
						row.set("IS_LDAP_SSL_ENABLED", "false");
					}

					dataObject.updateRow(row);
				}

				CommonUtil.getPersistence().update(dataObject);
			}
			
			DomainInfoCache.getInstance().reInitLdapSSLEnabledDomainList();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sets IS_LDAP_SSL_ENABLED for one domain to value and refreshes the cached SSL list; a
	 * missing row raises an exception that is printed, which skips both the write and the refresh.
	 */
	public static void updateLDAPSSL(String domainName,String value,boolean... flags)
	{
		try 
		{
			Criteria crit = new Criteria(Column.getColumn(DOMAIN_TABLE_NAME, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence(flags).get(DOMAIN_TABLE_NAME, crit);
			Row r = dataObject.getRow(DOMAIN_TABLE_NAME);
			r.set("IS_LDAP_SSL_ENABLED", value);
			dataObject.updateRow(r);
			CommonUtil.getPersistence(flags).update(dataObject);
			DomainInfoCache.getInstance().reInitLdapSSLEnabledDomainList();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Accepts a domain name or a flat name; a known flat name is mapped to its domain name before
	 * the cache is read. SERVER_NAME is the first entry of the cached DOMAIN_CONTROLLER_LIST, and
	 * a failure there, such as an empty list, returns an empty result because SERVER_NAME is set
	 * first.
	 */
	public static Properties getDomainProperties(String domainName)
	{
		Properties properties = new Properties();
		try 
		{
			String cachedDomainName = domainName;
			if(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName) != null)
			{
				cachedDomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName);
			}
			Properties p = getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
			properties.setProperty("SERVER_NAME",(String)((ArrayList)p.get("DOMAIN_CONTROLLER_LIST")).get(0));//No I18N
			properties.setProperty(DOMAIN_FLAT_NAME, (String) p.get("DOMAIN_FLAT_NAME"));
			properties.setProperty(DOMAIN_NAME, (String) p.get("DOMAIN_NAME"));
			properties.put("DEFAULT_NAMING_CONTEXT", (String) p.get("DEFAULT_NAMING_CONTEXT"));
			properties.put("ROOT_DOMAIN_NAMING_CONTEXT", (String) p.get("ROOT_DOMAIN_NAMING_CONTEXT"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return properties;
	}

	/**
	 * Finds a licensed cached domain whose property columnName equals domainName ignoring case;
	 * for example, DOMAIN_FLAT_NAME "corp" matches a domain with flat name "CORP". If several
	 * match, the last one in list order overwrites the others. The result adds DOMAIN_GUID to the
	 * fields that getDomainProperties returns.
	 */
	public static Properties getDomainDetails(String domainName,String columnName)
	{
		Properties properties = new Properties();
		try
		{
			ArrayList configuredDomainList = getConfiguredDomainNamesList();
			
			for(int k=0;k<configuredDomainList.size();k++)
			{
				String cachedDomainName = (String)configuredDomainList.get(k);
				Properties p = getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
				if(((String)p.get(columnName)).equalsIgnoreCase(domainName))
				{
					properties.setProperty("SERVER_NAME",(String)((ArrayList)p.get("DOMAIN_CONTROLLER_LIST")).get(0));//No I18N
					properties.setProperty(DOMAIN_FLAT_NAME, (String) p.get("DOMAIN_FLAT_NAME"));
					properties.setProperty(DOMAIN_NAME, (String) p.get("DOMAIN_NAME"));
					properties.put("DEFAULT_NAMING_CONTEXT", (String) p.get("DEFAULT_NAMING_CONTEXT"));
					properties.put("ROOT_DOMAIN_NAMING_CONTEXT", (String) p.get("ROOT_DOMAIN_NAMING_CONTEXT"));
					properties.put("DOMAIN_GUID", (String) p.get("DOMAIN_GUID"));
					
				}
			}
			// No cached match means the stored rows are searched instead, by exact equality, which
			// also reaches domains outside the license cap.
			if(properties.size() == 0)
			{	
				Column column = Column.getColumn(DOMAIN_TABLE_NAME,columnName);
				Criteria criteria = new Criteria(column,domainName,QueryConstants.EQUAL);
				DataObject dataObject = DataAccess.get(DOMAIN_TABLE_NAME,criteria);
				if(dataObject.size(DOMAIN_TABLE_NAME) > 0)
				{				
					Row row = dataObject.getFirstRow(DOMAIN_TABLE_NAME);
					String domainFlatName = (String)row.get("DOMAIN_FLAT_NAME");
					String domainDispName = (String)row.get("DOMAIN_NAME");
					Long domainControllerId = (Long)row.get("DOMAIN_CONTROLLER_ID");//No i18N 				
				
					// On this path SERVER_NAME comes from the controller row that
					// DOMAIN_CONTROLLER_ID points to, not from a controller list.
					Column column2 = Column.getColumn(DC_TABLE_NAME,"DOMAIN_CONTROLLER_ID");//No i18N
					Criteria criteria2 = new Criteria(column2,domainControllerId,QueryConstants.EQUAL);
					DataObject dataObject2 = DataAccess.get(DC_TABLE_NAME,criteria2);//No i18N
				
					Row row2 = dataObject2.getFirstRow(DC_TABLE_NAME);
					String serverName = (String)row2.get("DOMAIN_CONTROLLER_NAME");//No i18N
				
					properties.setProperty("SERVER_NAME",serverName);//No I18N
					properties.setProperty(DOMAIN_FLAT_NAME,domainFlatName);
					properties.setProperty(DOMAIN_NAME,domainDispName);
					properties.put("DEFAULT_NAMING_CONTEXT",row.get("DEFAULT_NAMING_CONTEXT"));
					properties.put("ROOT_DOMAIN_NAMING_CONTEXT",row.get("ROOT_DOMAIN_NAMING_CONTEXT"));
					properties.put("DOMAIN_GUID",row.get("DOMAIN_GUID"));
					getDomainCacheMgr().getDomainData(domainDispName);
				}
			}				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Fills in GUIDs for configuration rows whose DOMAIN_GUID is still "-", asking AD for each one
	 * with the admin login. Each row has its own try, so one failing domain does not stop the
	 * rest. The whole DataObject is written after each successful row, so GUIDs already set are
	 * kept if a later row fails. A null GUID leaves the row unchanged and prints the domain name.
	 */
	public static void updateDomainGuids()
	{
		try
		{	
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",new Criteria(Column.getColumn("ADSMDomainConfiguration","DOMAIN_GUID"),"-",QueryConstants.EQUAL));//No i18N
		
			if(!dataObj.isEmpty())
			{
				Iterator iter = dataObj.getRows("ADSMDomainConfiguration");
				while(iter.hasNext())
				{
					Row curRow = (Row) iter.next();
					String domName = (String) curRow.get("DOMAIN_NAME");
					try
					{
						String domGuid = ADHandler.getDomainGuid(domName,CommonUtil.ADMIN_LOGIN_ID);
						if(domGuid!=null)
						{
							curRow.set("DOMAIN_GUID",domGuid);
							dataObj.updateRow(curRow);
							CommonUtil.getPersistence().update(dataObj);
						}
						else
							System.out.println("Received GUID as null for domain name: "+domName);
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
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
	 * Maps each licensed domain's DEFAULT_NAMING_CONTEXT to a Properties holding DC_LIST and, when
	 * authentication is required, USER_NAME and PASSWORD taken from the helpdesk-configured values
	 * for loginId.
	 */
	public static Properties getDomainDCMapping(Long loginId)
	{
		Properties p = new Properties();
		try
		{			
			ArrayList configuredDomainList = getConfiguredDomainNamesList();
			for(int k=0;k<configuredDomainList.size();k++)
			{
				Properties domainProps = new Properties();
				String domainName = (String)configuredDomainList.get(k);
				Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
				String defaultNaimgContext = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
				ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
				if(dcList != null)
				{
					// The clone is a shallow copy, so later changes to the returned DC_LIST do not
					// alter the list held in domainDetails.
					domainProps.put("DC_LIST",dcList.clone());	
				}
				String userDistName = (String)domainDetails.get("USER_DISTINGUISHED_NAME");//No I18N
				String userName = null;
				String password = null;
				String isAuthenticationRequired = domainDetails.get("IS_AUTHENTICATION_REQUIRED") != null ? (String)domainDetails.get("IS_AUTHENTICATION_REQUIRED") : "";
				if(isAuthenticationRequired.equalsIgnoreCase("true")) { //No I18N
					if(userDistName != null && (userDistName.contains("\\") || userDistName.contains("@"))){ //No I18N
						userName = userDistName;
					}
					else if(domainDetails.get("USER_DOMAIN_NAME") != null && domainDetails.get("USER_NAME") != null){ //No I18N
						userName = (String)domainDetails.get("USER_DOMAIN_NAME") + "\\" + (String)domainDetails.get("USER_NAME"); //No I18N
					}
					password = (String)domainDetails.get("PASSWORD"); //No I18N
				}
				if(userName != null && password != null) {
					domainProps.setProperty("USER_NAME",userName);
					domainProps.setProperty("PASSWORD",password);
				}
				p.put(defaultNaimgContext,domainProps);
			}
		}catch(Exception e)
		{e.printStackTrace();
		}
		return p;
	}
	
	/**
	 * Maps each licensed domain's DOMAIN_NAME to its DOMAIN_FLAT_NAME, read from the per-domain
	 * cache.
	 */
	public static Properties getConfiguredDomainNamesVsDomainFLatNames()
	{
		Properties prop = new Properties();
		try {
			ArrayList configuredDomainList = getConfiguredDomainNamesList();

			for (int k = 0;k < configuredDomainList.size();k++)
			{
				String cachedDomainName = (String) configuredDomainList.get(k);
				Properties p = getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
				prop.setProperty((String) p.get("DOMAIN_NAME"), (String) p.get("DOMAIN_FLAT_NAME"));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Returns the FOREST_DOMAINS value from the domain's cached properties; a null or empty name,
	 * or a lookup error, gives an empty list.
	 */
	public static ArrayList<String> getForestDomains(String domainName)
	{
		ArrayList<String> domainNames = new ArrayList<String>();
		try 
		{
			if(domainName != null && !domainName.equals(""))
			{
				Properties domainProps = getDomainCacheMgr().getDomainDataAsProps(domainName);
				domainNames = (ArrayList)domainProps.get("FOREST_DOMAINS");
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return domainNames;
	}
	
	/**
	 * Same as the three-argument form, with no OU.
	 */
	public static String getValidDC(String domainName, Long loginId) {
		return getValidDC(domainName, loginId, null);
	}
	
	/**
	 * Asks ADHandler for a reachable controller FQDN and, when that is null or blank, falls back
	 * to the first entry of DOMAIN_CONTROLLER_LIST from ADHandler.getDomainDetails; if the
	 * fallback fails, the result is "". loginId must not be null, because it is unboxed before the
	 * try block.
	 */
	public static String getValidDC(String domainName, Long loginId, String ouName){
		String dcFqdn = ADHandler.getValidDcFQDN(domainName, loginId.longValue(), ouName);
		try {
			if(dcFqdn==null || dcFqdn.trim().length() ==0 ){
				Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId, ouName);
				ArrayList domainControllersList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");//No i18n
				dcFqdn = (String) domainControllersList.get(0);
			}
		} catch (Exception ex){
			ex.printStackTrace();
			dcFqdn = "";
		}
		return dcFqdn;
	}
	
	/**
	 * Returns the flat-name to domain-name table held by DomainInfoCache.
	 */
	public static Hashtable getConfiguredDomainFLatNamesVsDomainNames()
	{	
		return DomainInfoCache.getInstance().getDomainFlatNameVsDomainName();
	}
    /**
     * Accepts a domain name, flat name or DNS name: a flat-name match is tried first, then a
     * DNS-name match, and otherwise the input is used as is. The result includes DOMAIN_DNS_NAME
     * and the first controller as SERVER_NAME but, unlike getDomainProperties, no
     * ROOT_DOMAIN_NAMING_CONTEXT; a failure returns the fields set before it.
     */
    public static Properties getDomainDetails(String domainName){
		Properties domainProp = new Properties();
		try {
			String cachedDomainName = domainName;
			if(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName) != null){
				cachedDomainName =  DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName);
			}else if(DomainInfoCache.getInstance().getDomainDNSNameVsDomainName().get(domainName) != null){
				cachedDomainName =  DomainInfoCache.getInstance().getDomainDNSNameVsDomainName().get(domainName);
			}
			Properties prop = getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
			domainProp.setProperty("DOMAIN_FLAT_NAME", (String) prop.get("DOMAIN_FLAT_NAME")); //No i18N
			domainProp.setProperty("DOMAIN_NAME", (String) prop.get("DOMAIN_NAME")); //No i18N
			domainProp.put("DEFAULT_NAMING_CONTEXT", (String) prop.get("DEFAULT_NAMING_CONTEXT")); //No i18N
			domainProp.setProperty("SERVER_NAME",(String)((ArrayList)prop.get("DOMAIN_CONTROLLER_LIST")).get(0)); //No i18N
			domainProp.setProperty("DOMAIN_DNS_NAME", (String) prop.get("DOMAIN_DNS_NAME")); //No i18N
			
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return domainProp;
    }
	
	/**
	 * Takes the domain part of a DN and maps it to a configured domain name. LdapName lists RDNs
	 * from right to left, so scanning from the last index finds the leftmost DC component, and
	 * getPrefix(ind+1) keeps it and everything to its right. Example:
	 * "CN=user1,OU=Sales,DC=corp,DC=example,DC=com" has RDNs [DC=com, DC=example, DC=corp,
	 * OU=Sales, CN=user1]; the scan stops at index 2 and yields "DC=corp,DC=example,DC=com", which
	 * is matched case-insensitively against the cached naming contexts. Errors are swallowed
	 * without output and give "".
	 */
	public static String getDomainNamefromDN(String distinguishedName){
		String domainName="";
		try {
			LdapName ldapDn=	new LdapName(distinguishedName);
			List rdnslist=ldapDn.getRdns();
			int ind=0;
			for(ind =  rdnslist.size()-1; ind>=0; ind-- ){
				Rdn rdn = (Rdn)rdnslist.get(ind);
				if (rdn.getType().equalsIgnoreCase("dc")){
					break;
				}
			}
			String defaultNC = ldapDn.getPrefix(ind+1).toString();
			Hashtable domainList = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName();
				Iterator keyItr = domainList.keySet().iterator();
				while(keyItr.hasNext()){
					String defNC = (String)keyItr.next();
					if(defNC.equalsIgnoreCase(defaultNC)){
						domainName = (String) domainList.get(defNC);
						break;
					}
				}
		} catch (Exception e) {
		}
		return domainName;
	}

    /**
     * Collects distinct SITE_ASSOCIATED values from the cached DC_DETAILS, skipping "-"; when no
     * site is found, it returns the result of DomainHandler.updateDCSiteInfo instead. On an
     * exception, the sites collected so far are returned.
     */
    public static ArrayList<String> getDCSiteList(String domainName){
    	ArrayList<String> sites = new ArrayList<String>();
    	try {
    		Properties prop = new Properties();
			prop.putAll(getDomainCacheMgr().getDomainDataAsProps(domainName));
			ArrayList dcPropList = (ArrayList)prop.get("DC_DETAILS");
    		for(int k=0;k<dcPropList.size();k++)
    		{
    			Properties dcProp = (Properties)dcPropList.get(k);
    			String site = (String)dcProp.get("SITE_ASSOCIATED");
    			if(!sites.contains(site) && !site.equals("-"))
    			{
    				sites.add(site);
    			}
    		}
    		if(!sites.isEmpty())
    		{
    			return sites;
    		}
    		else{
    			return DomainHandler.updateDCSiteInfo(domainName);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return sites;
    }
    
    /**
     * True when at least one of the auth object's domains has this flat name, ignoring case.
     */
    public static Boolean isDomainFlatName(ADMPAuthObject authObject,String domainFlatName) {
    	ArrayList<Properties> domainNameList  = getDominPropertiesFromFlatName(authObject,domainFlatName);
    	return !domainNameList.isEmpty();
    }
    
    /**
     * Maps a flat name to its domain name through the cache and returns the input unchanged when
     * it is not a known flat name.
     */
    public static String getDomainNameFromFlatName(String domainFlatName) {
    	String domainName = domainFlatName;
		if(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName) != null)
		{
			domainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName);
		}
    	return domainName;
    }
    
    /**
     * Exact-key check against the cached flat-name table; unlike the auth-object overloads, it is
     * case-sensitive and ignores the user's domain list.
     */
    public static boolean isValidDomainFlatName(String domainFlatName) {
    	return (DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName) != null);
    }

    /**
     * True only when exactly one of the user's domains has this flat name, so a flat name shared
     * by two domains is rejected even though isDomainFlatName accepts it.
     */
    public static Boolean isValidDomainFlatName(ADMPAuthObject authObject,String domainFlatName) {
    	ArrayList<Properties> domainNameList  = getDominPropertiesFromFlatName(authObject,domainFlatName);
    	return domainNameList.size() == 1;
    }
    
    /**
     * Domain name of the first of the user's domains with this flat name; with no match, get(0)
     * throws IndexOutOfBoundsException, so a match must exist before calling.
     */
    public static String getDomainNameFromFlatName(ADMPAuthObject authObject,String domainFlatName) {
    	return (String) getDominPropertiesFromFlatName(authObject,domainFlatName).get(0).get(DOMAIN_NAME);
    }
    
    
    
    /**
     * Returns the auth object's domain Properties whose DOMAIN_FLAT_NAME equals the argument
     * ignoring case; they are the same objects as in the list returned by getDomainList, so
     * changes made to them reach that list.
     */
    private static ArrayList<Properties> getDominPropertiesFromFlatName(ADMPAuthObject authObject,String domainFlatName) {
    	ArrayList<Properties> domainProps = new ArrayList<Properties>();
        ArrayList<Properties> domainList = authObject.getDomainList();
        for(Properties domainProp : domainList)
        {
                String flatName=(String)domainProp.get(DOMAIN_FLAT_NAME);
                String domName=(String)domainProp.get(DOMAIN_NAME);
                String domainDN=(String)domainProp.get("DEFAULT_NAMING_CONTEXT");
                if(flatName.equalsIgnoreCase(domainFlatName))
                {
                    Properties prop=new Properties();
                    domainProp.put(DOMAIN_NAME, domName);
                    domainProp.put("DEFAULT_NAMING_CONTEXT", domainDN);
                    domainProps.add(domainProp);
                }
        }
    	return domainProps;
    }
   
    /**
     * Returns the DEFAULT_NAMING_CONTEXT of the session user's domain whose name matches ignoring
     * case, or "" when there is none; the session must hold ADMP_AUTH_OBJECT.
     */
    public static String getDefaultNamingContext(HttpServletRequest request, String domainName)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); //No i18N
        ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"); //No i18N
        ArrayList<Properties> domainList = authObject.getDomainList();
        for(Properties domainProp : domainList)
        {
                String domName=(String)domainProp.get(DOMAIN_NAME);
                String domainDN=(String)domainProp.get("DEFAULT_NAMING_CONTEXT");
                if(domName.equalsIgnoreCase(domainName))
                {
                	return domainDN;
                }
        }
		return "";
    }
    
    /**
     * Single access point to the DomainCacheManager singleton, used by every DomainCacheManager
     * read in this class.
     */
    public static DomainCacheManager getDomainCacheMgr()
    {
    	return DomainCacheManager.getInstance();
    }
    
    /**
     * Turns Properties elements into JSON objects with the name, flat name, naming context and
     * default flag. org.json drops a key whose value is null, so a missing property is left out. A
     * null list gives an empty array, and a failure partway returns the objects built so far.
     */
    public static JSONArray getDomainJsonArray(ArrayList delegatedDomainList)
    {
    	JSONArray domainList = new JSONArray();
		try
		{
			if(delegatedDomainList != null)
			{
				for(int i=0;i<delegatedDomainList.size();i++)
				{
					JSONObject domainProp = new JSONObject();
					Properties prop = (Properties)delegatedDomainList.get(i);
					domainProp.put(DOMAIN_NAME,(String)prop.get(DOMAIN_NAME));
					domainProp.put(DOMAIN_FLAT_NAME,(String)prop.get(DOMAIN_FLAT_NAME));
					domainProp.put("DEFAULT_NAMING_CONTEXT",(String)prop.get("DEFAULT_NAMING_CONTEXT"));
					domainProp.put("IS_DEFAULT_DOMAIN",(String)prop.get("IS_DEFAULT_DOMAIN"));
					domainList.put(domainProp);
				}
			}
		}catch(Exception e)
		{e.printStackTrace();}
    	
    	return domainList;
    }
    
    /**
     * Builds a flat-name to domain-name map from the ADSDomainConfiguration table rather than from
     * the cache; when two rows share a flat name, the first row read is kept.
     */
    public static Properties getDomainFlatNamevsDomainName(){
		Properties domainObj = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("ADSDomainConfiguration");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
		        String domainFlatName = (String)row.get("DOMAIN_FLAT_NAME");
		        String domainName = (String)row.get("DOMAIN_NAME");
		        if (!domainObj.containsKey(domainFlatName)){
		        	domainObj.put(domainFlatName, domainName);
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainObj;
	}
    
    
    /**
     * Linear case-insensitive membership test, used by the trust walk for duplicate and
     * authorisation checks.
     */
    public static boolean containsEqualIgnoreCase(ArrayList<String> list, String value)
	{
    	for(String listStr: list) {
    		if(listStr.equalsIgnoreCase(value)) {
    			return true;
    		}
    	}
		return false;
	}
    
    /**
     * Chooses which domains the caller may see, then delegates. A workflow request uses the
     * requester's domains; a non-zero actionId with an auth object keeps the auth object's domains
     * that allow that action; any other case uses the helpdesk domain list for loginId. Inbound
     * trusts are excluded on the delegated path.
     */
    public static ArrayList<String> getDomainListByScope(String scope, String domainName, Long loginId, Long actionId, ADMPAuthObject authObject, ArrayList<String> transitiveList, boolean isWorkflow)
	{
    	ArrayList<String> authorisedDomainList = new ArrayList<String> ();
    	if(isWorkflow) {
    		authorisedDomainList = WFRequesterUtil.getDomainNamesList(loginId);
    	} else if(!actionId.equals(0L) && authObject != null) {
			ArrayList<String> domainNameList = authObject.getDomainNameList();
			for(String domain : domainNameList)	{
				if(authObject.getActionList(domain).contains(actionId)) {
					authorisedDomainList.add(domain);
				}
			}
		} else {
			authorisedDomainList = HDTDomainHandler.getDomainNamesList(loginId);
		}
		return getDomainListByScope(scope, domainName, loginId, authorisedDomainList, transitiveList);
	}
    
    /**
     * Default form: no precomputed realm list, and inbound trusts excluded.
     */
    public static ArrayList<String> getDomainListByScope(String scope, String domainName, Long loginId, ArrayList<String> authorisedDomainList, ArrayList<String> transitiveList)
	{
    	return getDomainListByScope(scope, domainName, loginId, authorisedDomainList, transitiveList, null, true);
	}
    
    /**
     * Same, but the caller decides whether inbound trusts are excluded.
     */
    public static ArrayList<String> getDomainListByScope(String scope, String domainName, Long loginId, ArrayList<String> authorisedDomainList, ArrayList<String> transitiveList, Boolean excludeInboundTrust)
   	{
       return getDomainListByScope(scope, domainName, loginId, authorisedDomainList, transitiveList, null, excludeInboundTrust);
   	}
    
    /**
     * Lists domainName plus the authorised domains reachable through its trusts. Scope "domain"
     * returns only the input, "forest" follows intra-forest trusts only, and "cross-forest" also
     * reads cross-forest trusts and recurses through the transitive ones. transitiveList records
     * each trusted domain already expanded and is shared through the recursion, so each is
     * expanded once and trust cycles end. realmTrustDomains is built on the top call and reused
     * below it. The input name is always first, whether or not it is authorised.
     */
    public static ArrayList<String> getDomainListByScope(String scope, String domainName, Long loginId, ArrayList<String> authorisedDomainList, ArrayList<String> transitiveList, ArrayList<String> realmTrustDomains, Boolean excludeInboundTrust)
	{
		ArrayList<String> domainList = new ArrayList<String> ();
		// The name is added before any DNS-name mapping, so the first element keeps the spelling
		// the caller passed.
		domainList.add(domainName);
		if("domain".equalsIgnoreCase(scope))	//No I18n
		{
			return domainList;
		}
		try
		{
			String trustTable = "ADSMDomainTrustDetails";//No i18N
			Hashtable<String, String> domainDnsNameVsDomainName = DomainInfoCache.getInstance().getDomainDNSNameVsDomainName();
    		Hashtable<String, String> domainNameVsDomainDNSName = DomainInfoCache.getInstance().getDomainNameVsDomainDNSName();
    		// A DNS name is replaced by its configured domain name only when the input is not
    		// itself a known domain name, so trust rows keyed by DOMAIN_NAME can be found.
    		if(!domainNameVsDomainDNSName.containsKey(domainName) && domainDnsNameVsDomainName.containsKey(domainName))
    		{
    			domainName = domainDnsNameVsDomainName.get(domainName);
    		}
			Criteria crossForestCrit = new Criteria(Column.getColumn(trustTable, "IS_CROSS_FOREST"), false, QueryConstants.EQUAL);//No i18N
			Criteria criteria = new Criteria(Column.getColumn(trustTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);//No i18N
			// Outside cross-forest scope, the query keeps only rows with IS_CROSS_FOREST false.
			if(!"cross-forest".equalsIgnoreCase(scope))	//No i18N
			{
				criteria = criteria.and(crossForestCrit);
			}
			DataObject dObj = CommonUtil.getPersistence().get(trustTable, criteria);
			// Rows with TRUST_TYPE 3 at this first level fill realmTrustDomains, and those names
			// are then skipped at every depth of the walk.
			if(realmTrustDomains == null)
			{
				realmTrustDomains = new ArrayList<String> ();
				Criteria realmTrustCrit = new Criteria(Column.getColumn(trustTable, "TRUST_TYPE"), 3, QueryConstants.EQUAL);//No i18N
					Iterator itr = dObj.getRows(trustTable,realmTrustCrit);
				while(itr.hasNext())
				{
					Row r = (Row) itr.next();
					String realmDomain = (String)r.get("TRUSTED_DOMAIN_NAME");//No i18N
					realmTrustDomains.add(realmDomain);
				}
			}
			if(transitiveList == null)
			{
				transitiveList = new ArrayList<String> ();
			}
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows(trustTable);
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					String trustedDomainName = (String)row.get("TRUSTED_DOMAIN_NAME");//No i18N
					boolean isCrossForest = (Boolean)row.get("IS_CROSS_FOREST");//No i18N
					boolean isTransitive = (Boolean)row.get("IS_TRANSITIVE");//No i18N
					int trustType = (int)row.get("TRUST_TYPE");
					int trustDirection = (int)row.get("TRUST_DIRECTION");
					// With Java precedence this reads as (direction 1 and excludeInboundTrust) or
					// type 3 or a name in realmTrustDomains; any of these skips the row entirely,
					// including the direct add below.
					if((trustDirection==1)&&(excludeInboundTrust)||trustType==3||containsEqualIgnoreCase(realmTrustDomains, trustedDomainName))//Skip inbound trusts when excluded, and realm trusts
					{
						continue;
					}
					// Intra-forest trusts are always expanded; a cross-forest trust is expanded
					// only in cross-forest scope and when it is transitive, and its recursion runs
					// with scope "forest", so the walk never crosses a second forest boundary.
					if(!isCrossForest || ("cross-forest".equalsIgnoreCase(scope) && isTransitive))	//No I18n
					{
						if(!transitiveList.contains(trustedDomainName))
						{
							transitiveList.add(trustedDomainName);
							String tempScope = scope;
							if(isCrossForest)
							{
								tempScope = "forest";//No i18N
							}
							// Trace with scope "forest", where A trusts B and B trusts C, all
							// intra-forest and authorised: A's call marks B as visited and
							// recurses, B's call returns [B, C], so A adds B and C, and the later
							// direct add of B is skipped as a duplicate.
							ArrayList<String> transDomainList = getDomainListByScope(tempScope, trustedDomainName, loginId, authorisedDomainList, transitiveList, realmTrustDomains, excludeInboundTrust);
							for(String transDomain : transDomainList)
							{
								// Recursive results are merged only when authorised and not
								// already present, ignoring case.
								if(!containsEqualIgnoreCase(domainList, transDomain) && containsEqualIgnoreCase(authorisedDomainList, transDomain))
								{
									domainList.add(transDomain);
								}
							}
						}
					}
					// The trusted domain itself is added even when it was not expanded, such as a
					// non-transitive cross-forest trust in cross-forest scope, subject to the same
					// authorisation and duplicate checks.
					if(!containsEqualIgnoreCase(domainList, trustedDomainName) && containsEqualIgnoreCase(authorisedDomainList, trustedDomainName))
					{
						domainList.add(trustedDomainName);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}
    
    /**
     * Returns a GC_NAME configured for the domain in ADSMGCConfiguration, reading rows sorted by
     * PRIORITY_ID; each row overwrites gcName, so the row that comes last in that order wins. No
     * rows gives "", which getTrustedDomainList treats as having no dedicated GC.
     */
    public static String getDomainGC(String domainName){
    	String gcName = "";
    	try 
    	{
    		String gcTableName = "ADSMGCConfiguration";
    		SelectQuery query = new SelectQueryImpl(new Table(gcTableName));
    		Criteria criteria = new Criteria(Column.getColumn(gcTableName,DOMAIN_NAME), domainName, QueryConstants.EQUAL);
    		query.addSelectColumn(Column.getColumn(null, "*"));
    		query.addSortColumn(new SortColumn(Column.getColumn(gcTableName, "PRIORITY_ID"),true)); //No I18N
    		query.setCriteria(criteria);
    		
    		DataObject dataObj = CommonUtil.getPersistence().get(query);
    		if(!dataObj.isEmpty())
    		{
    			Iterator itr = dataObj.getRows(gcTableName);
    			while (itr.hasNext()) 
    			{
    				Row row = (Row) itr.next();
    				gcName = (String) row.get("GC_NAME");
    			}
    		} 
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	return gcName;
    }
    
    /**
     * Builds connection details for each authorised domain reachable from domainName. dataLevel 1
     * means forest scope, 2 means cross-forest, and any other value means the domain itself only.
     * Each entry holds DOMAIN_NAME, optional credentials chosen as in getDomainDCMapping,
     * IS_CROSS_FOREST, GC_NAME, DC_NAME and IS_UNIQUE_GC.
     */
    public static ArrayList<Properties> getTrustedDomainList(String domainName, Long loginId, int dataLevel)
	{
		ArrayList<Properties> domainList = new ArrayList<Properties>();
		try
		{
			ArrayList<String> authorisedDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			String scope = "domain";//No i18N
			if(dataLevel == 1)
			{
				scope = "forest";//No i18N
			}
			else if(dataLevel == 2)
			{
				scope = "cross-forest";//No i18N
			}
			ArrayList<String> forestDomainList = getDomainListByScope(scope, domainName, loginId, authorisedDomainList, null);
			String rootDomainContxt = (String) DomainUtil.getDomainProperties(domainName).get("ROOT_DOMAIN_NAMING_CONTEXT");//No I18N
			for(String forestDomain : forestDomainList)
			{
				// The scope walk returns the starting domain whether or not it is authorised, so
				// this check also drops it when loginId may not use it.
				if(containsEqualIgnoreCase(authorisedDomainList, forestDomain))
				{
					Properties prop = new Properties();
					prop.setProperty("DOMAIN_NAME", forestDomain);//No I18N
					Properties domainDetails = HDTDomainHandler.getConfiguredValues(forestDomain,loginId);
					String userDistName = (String)domainDetails.get("USER_DISTINGUISHED_NAME");//No I18N
					String userName = null;
					String password = null;
					String isAuthenticationRequired = domainDetails.get("IS_AUTHENTICATION_REQUIRED") != null ? (String)domainDetails.get("IS_AUTHENTICATION_REQUIRED") : "";
					if(isAuthenticationRequired.equalsIgnoreCase("true")) {//No I18N
						if(userDistName != null && (userDistName.contains("\\") || userDistName.contains("@"))){ //No I18N
							userName = userDistName;
						}
						else if(domainDetails.get("USER_DOMAIN_NAME") != null && domainDetails.get("USER_NAME") != null){ //No I18N
							userName = (String)domainDetails.get("USER_DOMAIN_NAME") + "\\" + (String)domainDetails.get("USER_NAME"); //No I18N
						}
						password = (String)domainDetails.get("PASSWORD");//No I18N
					}
					if(userName != null && password != null) {
						prop.setProperty("USER_NAME",userName);
						prop.setProperty("PASSWORD",password);
					}
					ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");//No I18N
					// IS_CROSS_FOREST is false only when this domain's root naming context equals
					// the starting domain's, ignoring case.
					boolean isCrossForest = Boolean.TRUE;
					String forestDomainRootContxt = (String) DomainUtil.getDomainProperties(forestDomain).get("ROOT_DOMAIN_NAMING_CONTEXT");//No I18N
					if(forestDomainRootContxt.equalsIgnoreCase(rootDomainContxt))
					{
						isCrossForest = Boolean.FALSE;
					}
					prop.put("IS_CROSS_FOREST", isCrossForest);
					String forestGC = DomainUtil.getDomainGC(forestDomain);
					// With no configured GC, the first domain controller serves as both GC and DC
					// and IS_UNIQUE_GC is false; with one, the GC serves as both and IS_UNIQUE_GC
					// is true. Example: no GC rows and controllers [dc1, dc2] give GC_NAME and
					// DC_NAME dc1.
					if (forestGC.isEmpty())
					{
						prop.setProperty("GC_NAME", (String)dcList.get(0));//No I18N
						prop.setProperty("DC_NAME", (String)dcList.get(0));//No I18N
						prop.put("IS_UNIQUE_GC", Boolean.FALSE);
					} 
					else 
					{
						prop.setProperty("GC_NAME", forestGC);//No I18N
						prop.setProperty("DC_NAME", forestGC);//No I18N
						prop.put("IS_UNIQUE_GC", Boolean.TRUE);
					}
					domainList.add(prop);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}
    
    /**
     * When a trust row from domainName to trustedDomain exists, returns its TRUST_DIRECTION.
     * Otherwise it walks cross-forest trusts with getDomainTrustPropsByScope and returns the
     * TRUST_TYPE of the last entry whose name matches ignoring case. 0 is returned when nothing
     * matches or the lookup fails.
     */
    public static int getTrustType(String domainName, String trustedDomain)
	{
		int trustType = 0;
		try
		{
			String trustTable = "ADSMDomainTrustDetails";//No i18N
			Criteria crit = new Criteria(Column.getColumn(trustTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);//No i18N
			crit = crit.and( new Criteria(Column.getColumn(trustTable, "TRUSTED_DOMAIN_NAME"), trustedDomain, QueryConstants.EQUAL));//No i18N
			DataObject dObj = CommonUtil.getPersistence().get(trustTable, crit);
			if(dObj == null || dObj.isEmpty())
			{
				
				ArrayList<Properties> propsList = getDomainTrustPropsByScope("cross-forest", domainName, new ArrayList<String> (), new ArrayList<String> ());//No I18N
				for(Properties prop : propsList)
				{
					String domain = prop.getProperty("TRUSTED_DOMAIN_NAME");//No i18N
					if(domain.equalsIgnoreCase(trustedDomain))
					{
						trustType = (Integer) prop.get("TRUST_TYPE");
					}
				}
			}
			else
			{
				Row r = dObj.getFirstRow(trustTable);
				trustType = (Integer) r.get("TRUST_DIRECTION");//No I18N
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return trustType;
	}
    
    /**
     * Like getDomainListByScope, but returns one Properties per trust reached, holding
     * TRUSTED_DOMAIN_NAME and TRUST_TYPE, with no authorisation filter and without the starting
     * domain. Rows with TRUST_DIRECTION 1, TRUST_TYPE 3 or a name in realmTrustDomains are always
     * skipped. Duplicates are found by Properties equality, so the same name with a different
     * TRUST_TYPE appears twice.
     */
    public static ArrayList<Properties> getDomainTrustPropsByScope(String scope, String domainName, ArrayList<String> transitiveList, ArrayList<String> realmTrustDomains)
	{
		ArrayList<Properties> domainList = new ArrayList<Properties> ();
		if("domain".equalsIgnoreCase(scope))	//No I18n
		{
			return domainList;
		}
		try
		{
			String trustTable = "ADSMDomainTrustDetails";//No i18N
			Criteria crossForestCrit = new Criteria(Column.getColumn(trustTable, "IS_CROSS_FOREST"), false, QueryConstants.EQUAL);//No i18N
			Criteria criteria = new Criteria(Column.getColumn(trustTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);//No i18N
			if(!"cross-forest".equalsIgnoreCase(scope))	//No i18N
			{
				criteria = criteria.and(crossForestCrit);
			}
			DataObject dObj = CommonUtil.getPersistence().get(trustTable, criteria);
			if(realmTrustDomains == null)
			{
				realmTrustDomains = new ArrayList<String> ();
				Criteria realmTrustCrit = new Criteria(Column.getColumn(trustTable, "TRUST_TYPE"), 3, QueryConstants.EQUAL);//No i18N
					Iterator itr = dObj.getRows(trustTable,realmTrustCrit);
				while(itr.hasNext())
				{
					Row r = (Row) itr.next();
					String realmDomain = (String)r.get("TRUSTED_DOMAIN_NAME");//No i18N
					realmTrustDomains.add(realmDomain);
				}
			}
			if(transitiveList == null)
			{
				transitiveList = new ArrayList<String> ();
			}
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows(trustTable);
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					String trustedDomainName = (String)row.get("TRUSTED_DOMAIN_NAME");//No i18N
					boolean isCrossForest = (Boolean)row.get("IS_CROSS_FOREST");//No i18N
					boolean isTransitive = (Boolean)row.get("IS_TRANSITIVE");//No i18N
					int trustType = (int)row.get("TRUST_TYPE");
					int trustDirection = (int)row.get("TRUST_DIRECTION");
					Properties prop = new Properties();
					prop.put("TRUSTED_DOMAIN_NAME", trustedDomainName);
					prop.put("TRUST_TYPE", trustType);
					if(trustDirection!=1 && trustType!=3 && !containsEqualIgnoreCase(realmTrustDomains, trustedDomainName))//Skip inbound and realm trusts
					{
						if(!isCrossForest || ("cross-forest".equalsIgnoreCase(scope) && isTransitive))	//No I18n
						{
							if(!transitiveList.contains(trustedDomainName))
							{
								transitiveList.add(trustedDomainName);
								String tempScope = scope;
								if(isCrossForest)
								{
									tempScope = "forest";//No i18N
								}
								// The recursion shares transitiveList and realmTrustDomains, so
								// each trusted domain is expanded at most once per top-level call.
								ArrayList<Properties> transDomainList = getDomainTrustPropsByScope(tempScope, trustedDomainName, transitiveList, realmTrustDomains);
								for(Properties transDomain : transDomainList)
								{
									if(!domainList.contains(transDomain))
									{
										domainList.add(transDomain);
									}
								}
							}
						}
						if(!domainList.contains(prop))
						{
							domainList.add(prop);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}
    
    /**
     * True when a configuration row has exactly this DOMAIN_NAME; a query error gives false.
     */
    public static Boolean isValidDomainName(String domainName) {
    	Boolean valid = false;
    	try {
    		Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL); //No I18N
        	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration")); //No i18N
        	query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
        	query.setCriteria(crit);

    		DataObject dataObject = CommonUtil.getPersistence().get(query);
    		Iterator iterator = dataObject.getRows("ADSMDomainConfiguration"); //No i18N
    		valid = iterator.hasNext();
    	}
    	catch (Exception ex) {
    		 ex.printStackTrace();
    	}
        return valid;
    }
    
    /**
     * Returns the domain's MAX_PWD_AGE from ADSMDomainPolicies and falls back to 30 when no policy
     * row exists, the stored value is 0, or anything fails. The flat name is first mapped to a
     * domain name through the configuration table, except for the fixed label in the first branch,
     * which uses the default domain. Example: a stored "42" gives 42, and "0" gives 30.
     */
    public static Integer getMaxPasswordAge(String domainFlatName)
    {
    	Integer  maxPasswordAge = 30;
    	try {
    		String domainName = "";
    		
    		if(domainFlatName.equals("ADManager Plus Authentication")) 
    		{
    			domainName = getDefaultDomain();
    		}
    		else
    		{
    			String tableName = DomainUtil.DOMAIN_TABLE_NAME;
    			Table table             =                new Table( tableName );
    			SelectQuery selectQuery =                new SelectQueryImpl( table );
    			Criteria crit    =                new Criteria( Column.getColumn( tableName, "DOMAIN_FLAT_NAME" ), domainFlatName, QueryConstants.EQUAL );
    			DataObject dataObject = CommonUtil.getPersistence().get( tableName, crit );
    			Row row = dataObject.getRow( tableName );
    			if(row != null)
    				domainName = row.get("DOMAIN_NAME").toString();
    		}			
            
            String tableName        =                "ADSMDomainPolicies";//No I18N
            Table table             =                new Table( tableName );
            SelectQuery selectQuery =                new SelectQueryImpl( table );
            Criteria crit    =                new Criteria( Column.getColumn( tableName, "DOMAIN_NAME" ), domainName, QueryConstants.EQUAL );
            DataObject dataObject = CommonUtil.getPersistence().get( tableName, crit );
            Row row = dataObject.getRow( tableName );
            if(row != null)
            	maxPasswordAge = Integer.parseInt(row.get("MAX_PWD_AGE").toString());//No I18N
            
            if(maxPasswordAge == 0)
            	maxPasswordAge = 30;          	
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return maxPasswordAge;
    }
    
    /**
     * Rewrites a domain's connection settings and then refreshes its Exchange and Policy data. The
     * name is replaced by the one from DomainHandler.getDomainDetails when that returns a
     * non-empty object. The controller list comes from dcListParam, or from DomainHandler when
     * dcListParam is null or empty. Exceptions propagate to the caller.
     */
    public static void updateDomainDetails(AdventNetResourceBundle rb, String domainName, String isAuthenticated, String userName, String password, String dcListParam, Long loginId) throws Exception
	{		
		JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
		if(domainDetails.length() != 0) {
			domainName = domainDetails.getString("DOMAIN_NAME");
		}
		
		ArrayList dcNames;
		// A comma-separated value is split and each piece trimmed, e.g. "dc1.corp.local,
		// dc2.corp.local" gives two names.
		if(dcListParam != null && !dcListParam.equals("")) {
			dcNames = new ArrayList();
			String dcSplit[] = dcListParam.split(",");
			for(String s: dcSplit) {
				dcNames.add(s.trim());
			}
		}
		else {
			dcNames = DomainHandler.getDCNames(domainName);
		}

		Properties prop = new Properties();
		prop.put("DOMAIN_NAME",domainName);
		prop.put("IS_AUTHENTICATION_REQUIRED",isAuthenticated);
		prop.put("USER_DISTINGUISHED_NAME",userName);
		prop.put("DOMAIN_CONTROLLER_LIST",dcNames);
		prop.put("PASSWORD",password);
		
		// IS_DEFAULT_DOMAIN is copied from the current helpdesk-configured values into the update,
		// so the stored default flag is passed through with the new settings.
		Properties tempProp = HDTDomainHandler.getConfiguredValues(domainName,loginId);                
		prop.put("IS_DEFAULT_DOMAIN",tempProp.get("IS_DEFAULT_DOMAIN"));
		
		DomainHandler.updateDomainDetails(prop,rb);
		
		String[] selectedUpdates = {"Exchange","Policy"};//No I18N
		DomainHandler.updateDomain(domainName,loginId,selectedUpdates,false);
	}
}
