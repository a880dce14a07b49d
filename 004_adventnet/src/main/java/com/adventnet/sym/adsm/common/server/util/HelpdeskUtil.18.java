package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HelpdeskUtil implements FcLayoutConstants
{
	/**
	 * The logger is registered under ADMPUserHandler's name, so output from this class appears
	 * under that logger.
	 */
	private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

	public static ArrayList getDeletedorDisabledAcc(ArrayList samAccNameList, String domainName)
	{
		ArrayList deletedorDisabledAcc = new ArrayList();
		try
		{
			String tableName = "ADSMUserGeneralDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "IS_DELETED"));
			// Only the given names in the given domain are read. A name with no row in
			// ADSMUserGeneralDetails is never returned, so it is not treated as deleted or
			// disabled.
			Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccNameList.toArray(), 8);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			Criteria statusCrit = new Criteria(Column.getColumn(tableName, "ACCOUNT_STATUS"), "admp.reports.user.customized_column_values.Disabled", 0);
			// The calls chain left to right, so rows match when (status Disabled AND IS_DELETED 1)
			// OR IS_DELETED 0. Every IS_DELETED 0 row is read whatever its status, and the loop
			// below sorts them.
			statusCrit = statusCrit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			statusCrit = statusCrit.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 0, 0));
			crit = crit.and(statusCrit);
			query.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator it = obj.getRows(tableName);
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				String sAMAccName = (String) r.get("SAM_ACCOUNT_NAME");
				Integer isDeleted = (Integer) r.get("IS_DELETED");
				// IS_DELETED 0 rows still count as usable if isHDTADAccActive finds an enabled row
				// for the same name. Any other row reaching the else branch came from the Disabled
				// clause, so it is added at once.
				if (isDeleted == 0)
				{
					if (!isHDTADAccActive(sAMAccName, domainName))
					{
						deletedorDisabledAcc.add(sAMAccName);
					}
				}
				else
				{
					deletedorDisabledAcc.add(sAMAccName);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return deletedorDisabledAcc;
	}
	/**
	 * Keeps technician logins in step with the account table for one domain. Logins whose account
	 * is deleted or disabled are forced out. Forced-out logins whose account is usable again are
	 * passed to checkAndUpdateForcedOut with TRUE. Logins in neither case are left as they are.
	 */
	public static void forceOutDeletedorDisabledAcc(String domainName)
	{
		try
		{
			logger.log(Level.INFO, "ForceOut deleted/DisabledAcc for the domain :" + domainName);
			ArrayList<String> samAccNameList = new ArrayList<String>();
			ArrayList<Long> forceOutLoginIdList = new ArrayList<Long>();
			// A null STATUS in any entry throws in the loops below and stops the whole pass.
			ArrayList<Hashtable> technicianList = getActiveAndForcedOutHDT(domainName);
			for (int i = 0; i < technicianList.size(); i++)
			{
				Hashtable hash = technicianList.get(i);
				String samAccountName = (String) hash.get("LOGIN_NAME");
				String status = (String) hash.get("STATUS");
				if (!status.equalsIgnoreCase("DEACTIVATED"))
				{
					samAccNameList.add(samAccountName);
				}
			}
			ArrayList<String> deletedorDisabledAcc = getDeletedorDisabledAcc(samAccNameList, domainName);
			// The second pass needs the full result of getDeletedorDisabledAcc first, so it cannot
			// be merged with the loop above.
			for (int i = 0; i < technicianList.size(); i++)
			{
				Hashtable hash = technicianList.get(i);
				Long loginID = (Long) hash.get("LOGIN_ID");
				String samAccountName = (String) hash.get("LOGIN_NAME");
				String status = (String) hash.get("STATUS");
				// Already forced-out accounts are skipped so they are not forced out a second
				// time.
				if (deletedorDisabledAcc.contains(samAccountName) && !status.equalsIgnoreCase("FORCEDOUT"))
				{
					forceOutLoginIdList.add(loginID);
				}
				else if (!deletedorDisabledAcc.contains(samAccountName) && status.equalsIgnoreCase("FORCEDOUT"))
				{
					TechnicianDataHandler.checkAndUpdateForcedOut(loginID, Boolean.TRUE);
				}
			}
			// forcedOutHDT is called only when there is at least one login to force out.
			if (forceOutLoginIdList.size() > 0)
			{
				logger.log(Level.INFO, "User Account deleted and going to forcedout : " + forceOutLoginIdList);
				forcedOutHDT(forceOutLoginIdList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns TRUE for the built-in "ADManager Plus Authentication" domain without a query.
	 * Otherwise it returns TRUE only for a row with the Enabled status and IS_DELETED 1. Any
	 * exception, including a null domainName, gives FALSE.
	 */
	public static Boolean isHDTADAccActive(String userName, String domainName)
	{
		Boolean isHDTAccActive = Boolean.FALSE;
		try
		{
			if (domainName.equalsIgnoreCase("ADManager Plus Authentication"))
			{
				return Boolean.TRUE;
			}
			String tableName = "ADSMUserGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), userName, 0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			Criteria statusCrit = new Criteria(Column.getColumn(tableName, "ACCOUNT_STATUS"), "admp.reports.user.customized_column_values.Enabled", 0);
			statusCrit = statusCrit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			crit = crit.and(statusCrit);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if (!obj.isEmpty())
			{
				isHDTAccActive = Boolean.TRUE;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isHDTAccActive;
	}

	/**
	 * Each entry is a Hashtable holding LOGIN_ID (Long), LOGIN_NAME and STATUS. Only NEW, ACTIVE
	 * and FORCEDOUT logins are listed, sorted by LOGIN_ID ascending.
	 */
	public static ArrayList<Hashtable> getActiveAndForcedOutHDT(String domainName)
	{
		ArrayList<Hashtable> list = new ArrayList<Hashtable>();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Table aaaLoginTable = Table.getTable("AaaLogin");
			Table aaaAccountTable = Table.getTable("AaaAccount");
			Table aaaAccountStatusTable = Table.getTable("AaaAccountStatus");
			SelectQuery query = new SelectQueryImpl(aaaLoginTable);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaAccountStatus", "STATUS"));
			Join join = new Join(aaaLoginTable, aaaAccountTable, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
			query.addJoin(join);
			join = new Join(aaaAccountTable, aaaAccountStatusTable, new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1);
			query.addJoin(join);
			Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
			// AaaLogin is filtered by the domain's DOMAIN_FLAT_NAME, not the name passed in, so
			// the parameter is overwritten here. If no domain details are found, the exception
			// ends the query and an empty list is returned.
			domainName = domainproperties.getProperty("DOMAIN_FLAT_NAME");
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
			query.addSortColumn(new SortColumn("AaaLogin", "LOGIN_ID", true));
			crit = crit.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[] { "NEW", "ACTIVE", "FORCEDOUT" }, 8));
			query.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				Hashtable<String, Object> hash = new Hashtable<String, Object>();
				hash.put("LOGIN_ID", (Long) dataSet.getValue("LOGIN_ID"));
				hash.put("LOGIN_NAME", (String) dataSet.getValue("NAME"));
				hash.put("STATUS", (String) dataSet.getValue("STATUS"));
				list.add(hash);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike, so the data set and connection are closed in both
			// cases.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	// If the passed OU is not found, its parent OU is checked in the DB
	public static Properties getDomainControllerForOU(String ouName, String domainName)
	{
		DataObject dataObject = null;
		ArrayList dcList = new ArrayList();
		Properties dcInfoProp = new Properties();
		String ouNameTemp = ouName;
		String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
		try
		{
			Table dcMappedTable = Table.getTable("ADSMOUMappedDCs");
			Table ouTable = Table.getTable("ADSMOUMapping");
			SelectQuery query = new SelectQueryImpl(ouTable);
			Criteria criteria = new Criteria(Column.getColumn("ADSMOUMapping", "DOMAIN_NAME"), domainName, 0);
			query.setCriteria(criteria);
			// All mappings for the domain are loaded once. Each step up the chain then filters
			// this DataObject in memory instead of querying again.
			query.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(query);
			criteria = new Criteria(Column.getColumn("ADSMOUMapping", "OU_DISTINGUISHED_NAME"), ouName, 0);
			Row r = dataObject.getRow("ADSMOUMapping", criteria);
			boolean isSubOuSearched = false;
			while (r == null && !ouNameTemp.equalsIgnoreCase(defaultNamingContext))
			{
				String newOuName = StrUtil.getContainerDNFromDN(ouNameTemp);
				criteria = new Criteria(Column.getColumn("ADSMOUMapping", "OU_DISTINGUISHED_NAME"), newOuName, 0);
				r = dataObject.getRow("ADSMOUMapping", criteria);
				isSubOuSearched = true;
				ouNameTemp = newOuName;
				// Stops after the naming context itself has been checked, so the walk never goes
				// above the domain root.
				if (newOuName.equalsIgnoreCase(defaultNamingContext) || ouName == null || ouName.equals(""))
				{
					break;
				}
			}
			if (r != null)
			{
				boolean isInherited = (Boolean) r.get("IS_INHERIT_TO_CHILD");
				if (isInherited && isSubOuSearched)
				{
					dcInfoProp.put("isInherited", isInherited);
					dcInfoProp.put("dcList", new ArrayList());
					dcInfoProp.put("parentOU", ouNameTemp);
					return dcInfoProp;
				}
				// A mapped DC list is read only for an exact match. A parent that does not inherit
				// contributes nothing.
				if (!isSubOuSearched)
				{
					query = new SelectQueryImpl(dcMappedTable);
					criteria = new Criteria(Column.getColumn("ADSMOUMappedDCs", "MAPPED_OU_ID"), r.get("UNIQUE_ID"), 0);
					query.setCriteria(criteria);
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUMappedDCs", "PRIORITY_ID"), true));
					dataObject = CommonUtil.getPersistence().get(query);
					if (!dataObject.isEmpty())
					{
						Row row;
						for (Iterator it = dataObject.getRows("ADSMOUMappedDCs"); it.hasNext();)
						{
							row = (Row) it.next();
							dcList.add((String) row.get("DC_NAME"));
						}
					}
					dcInfoProp.put("isInherited", isInherited);
					dcInfoProp.put("dcList", dcList);
					dcInfoProp.put("parentOU", ouNameTemp);
					return dcInfoProp;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return dcInfoProp;
	}

	/**
	 * Maps each id to a list of its SHARE_PATH values. Ids with no shares have no key. For
	 * GROUP_DATA the ids are matched against GROUP_ID and TYPE_OF_DATA is not filtered. For other
	 * types they are matched against LOGIN_ID with TYPE_OF_DATA equal to typeOfData.
	 */
	public static Hashtable getDelegatedSharesForTech(Long[] loginIds, Integer typeOfData)
	{
		Hashtable sharesHash = new Hashtable();
		String shareTableName = (typeOfData == DelegationUtil.GROUP_DATA) ? "ADMPGroupShareMap" : "ADMPUsersShareMap";
		try
		{
			String columnName = "LOGIN_ID";
			if (typeOfData == DelegationUtil.GROUP_DATA)
			{
				columnName = "GROUP_ID";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(shareTableName));
			Criteria criteria = new Criteria(Column.getColumn(shareTableName, columnName), loginIds, 8);
			if (typeOfData != DelegationUtil.GROUP_DATA)
			{
				criteria = criteria.and(new Criteria(Column.getColumn(shareTableName, "TYPE_OF_DATA"), typeOfData, 0));
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(shareTableName, "UNIQUE_SHARE_ID"));
			query.addSelectColumn(Column.getColumn(shareTableName, "SHARE_PATH"));
			query.addSelectColumn(Column.getColumn(shareTableName, columnName));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				Row row;
				ArrayList sharesList;
				for (Iterator iterator = dataObject.getRows(shareTableName); iterator.hasNext();)
				{
					row = (Row) iterator.next();
					Long loginId = (Long) row.get(columnName);
					if (sharesHash.containsKey(loginId))
					{
						sharesList = (ArrayList) sharesHash.get(loginId);
						sharesList.add((String) row.get("SHARE_PATH"));
					}
					else
					{
						sharesList = new ArrayList();
						sharesList.add((String) row.get("SHARE_PATH"));
						sharesHash.put(loginId, sharesList);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sharesHash;
	}

	/**
	 * Result keys are department, distinguishedName and manager. Each key is set only when the
	 * stored value is present and not the "-" placeholder. Only rows with IS_DELETED 1 are
	 * considered, for both the technician and the manager.
	 */
	public static Properties getTechnicianDetails(String samAccountName, String domainName, ArrayList attributeList)
	{
		String baseTable = "ADSMUserGeneralDetails";
		Properties prop = new Properties();
		try
		{
			String managerDN = null;
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
			query.addSelectColumn(Column.getColumn(baseTable, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(baseTable, "DEPARTMENT"));
			query.addSelectColumn(Column.getColumn(baseTable, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(baseTable, "MANAGER"));
			query.addSelectColumn(Column.getColumn(baseTable, "MANAGER_DN"));
			query.addSelectColumn(Column.getColumn(baseTable, "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
			Criteria crit = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0);
			crit = crit.and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1, 0));
			crit = crit.and(new Criteria(Column.getColumn(baseTable, "SAM_ACCOUNT_NAME"), samAccountName, 0));
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(baseTable);
				String dept = (String) row.get("DEPARTMENT");
				if (dept != null && !dept.equals("-"))
				{
					prop.setProperty("department", dept);
				}
				String dn = (String) row.get("DISTINGUISHED_NAME");
				if (dn != null && !dn.equals("-"))
				{
					prop.setProperty("distinguishedName", dn);
				}
				managerDN = (String) row.get("MANAGER_DN");
			}
			// The manager is found by looking up MANAGER_DN as a DISTINGUISHED_NAME in the same
			// domain. Its SAM_ACCOUNT_NAME is stored, not the DN.
			if (managerDN != null)
			{
				crit = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0);
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1, 0));
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "DISTINGUISHED_NAME"), managerDN, 0));
				// This reuses the first query's select columns and replaces only its criteria.
				query.setCriteria(crit);
				dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty())
				{
					Row row = dataObject.getFirstRow(baseTable);
					String manager = (String) row.get("SAM_ACCOUNT_NAME");
					if (manager != null && !manager.equals("-"))
					{
						prop.setProperty("manager", manager);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}

}
