/*
 * Reads and writes the risk-assessment tables: it loads category, subcategory and risk
 * definitions, stores each run's figures in ADSMRiskResults or ADSMO365RiskResults, and turns
 * stored results into list and tile view maps, a weighted overall score and a gauge chart config.
 * Whether the result table is filtered by DOMAIN_NAME and LOGIN_ID or by WAAD_DOMAIN_ID alone
 * depends on whether iamAppId equals FcLayoutConstants.OFFICE_365_APPID, and several methods
 * repeat that choice, so they must be changed together. Report-to-risk lookups use static maps
 * filled once when the class loads. Privileged SID and GUID lists are cached per domain in a
 * static map that the shadow-admin search consumes.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the class holds shared state only in the static maps below, which every
 * caller in the JVM sees.
 */
public class RiskReportUtil {
	
	/**
	 * All methods here log to or print through this shared named logger or printStackTrace, so
	 * failures are reported but not rethrown except where a DataAccessException is wrapped.
	 */
	private static Logger logger = Logger.getLogger("ADMangLogger");
	/**
	 * Cache keyed by domain name only, filled by privilegedObjectsDetailsMap with "SID_LIST" and
	 * "GUID_LIST" entries; once a domain is stored its lists are reused for every later report or
	 * risk id until the map is changed elsewhere.
	 */
	public static HashMap<String, HashMap<String, ArrayList>> domainVsPrivilegedObjectDetailsCache = new HashMap<String, HashMap<String, ArrayList>>();

	/**
	 * Icon class names indexed by riskLevel / 100 * 6 in getRiskReportResults; the seventh entry
	 * repeats the sixth so that a risk level of exactly 100, which gives index 6, still finds an
	 * icon.
	 */
	public static final String[] RISK_PERCENTAGE_IMAGE_MAPPING = {
		"icn-risk-chart-1",
		"icn-risk-chart-2",
		"icn-risk-chart-3",
		"icn-risk-chart-4",
		"icn-risk-chart-5",
		"icn-risk-chart-6",
		"icn-risk-chart-6"
	};

	/**
	 * Distinct ADMP_REPORT_ID values from ADMPVsOMPReportMapping, loaded by
	 * initADMPReportIdForO365Reports.
	 */
	public static final ArrayList<Integer> O365_RISK_REPORT_IDS = new ArrayList<>();
	/**
	 * Both maps are filled from ADSMRiskReportMapping by initADMPRiskIdVsReportIds; if several
	 * risks share one report id, REPORT_ID_VS_RISK_ID keeps the risk read last.
	 */
	public static final HashMap<Long, Integer> RISK_ID_VS_REPORT_ID = new HashMap<Long, Integer>();
	public static final HashMap<Integer, Long> REPORT_ID_VS_RISK_ID = new HashMap<Integer, Long>();
	
	static {
		// The static block is placed after the three collection fields, so they are already
		// created when these loaders clear and refill them; moving the block above the fields
		// would make the loaders see null collections.
		initADMPReportIdForO365Reports();
		initADMPRiskIdVsReportIds();
	}
	
	/**
	 * Builds one RiskCategory per ADSMRiskCategory row for the given app id, in ascending PRIORITY
	 * order; a DataAccessException is rethrown unchecked, so callers get an exception rather than
	 * an empty list.
	 */
	public static List<RiskCategory> getRiskCategoryList(Integer iamAppId)
	{
		List<RiskCategory> riskCategoryList = new ArrayList<RiskCategory>();
		try
		{			
			SelectQuery query	= new SelectQueryImpl(Table.getTable("ADSMRiskCategory"));
			query.addSelectColumn(Column.getColumn("ADSMRiskCategory", "*"));
			query.addSortColumn(new SortColumn("ADSMRiskCategory", "PRIORITY", true));
			query.setCriteria(new Criteria(Column.getColumn("ADSMRiskCategory","IAM_APP_ID"),iamAppId,QueryConstants.EQUAL));
			DataObject datobject	= CommonUtil.getPersistence().get(query);
			Iterator iterator;
			for(iterator = datobject.getRows("ADSMRiskCategory");iterator.hasNext();)
			{
				Row row	= (Row)iterator.next();
				RiskCategory riskCategory	= new RiskCategory();
				riskCategory.init(row);
				riskCategoryList.add(riskCategory);
			}

		}
		catch(DataAccessException e)
		{
			throw new RuntimeException(e);
		}
		
		return riskCategoryList;
	}
	
	/**
	 * Saves one result row per login id for the report's risk and selected domain, reading every
	 * existing row for those logins in one query and then matching each login in memory.
	 */
	public static void updateRiskResults(RiskReport riskReport,HashSet<Long> loginIds)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMRiskResults","RISK_ID"), riskReport.getRiskId(), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults","DOMAIN_NAME"), riskReport.getSelectedDomain(), QueryConstants.EQUAL));
			// The IN criteria uses the whole login set, so the fetched DataObject already holds
			// every row that the loop below may update.
			crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults","LOGIN_ID"), loginIds.toArray(), QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRiskResults",crit);
			// A run that failed with no error message leaves nothing worth showing, so all
			// matching rows are removed instead of being written.
			if( riskReport.getFailtoRunStatus(riskReport.getSelectedDomain()) && riskReport.getErrorMessage().isEmpty())
            {
                CommonUtil.getPersistence().delete(crit);
            }
			else 
			{
				// Without a generation id nothing is written, not even rows for new logins.
				if (riskReport.getGenerationId() != null) 
				{
					for (Long loginId : loginIds) 
					{
						Criteria dataObjCrit = new Criteria(Column.getColumn("ADSMRiskResults", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
						// Filters the rows already loaded into the DataObject; no further database
						// query is made per login.
						Iterator it = dataObject.getRows("ADSMRiskResults", dataObjCrit);
						Row reportResultRow = null;
						if (!it.hasNext()) 
						{
							// A login with no stored row gets a new row carrying the key columns
							// RISK_ID and LOGIN_ID; existing rows keep their keys and only have
							// the result columns overwritten.
							reportResultRow = new Row("ADSMRiskResults");
							reportResultRow.set("RISK_ID", riskReport.getRiskId());
							reportResultRow.set("LOGIN_ID", loginId);
							reportResultRow.set("GENERATION_ID", riskReport.getGenerationId());
							reportResultRow.set("RISK_LEVEL", riskReport.getPercentage());
							reportResultRow.set("TOTAL_OBJECTS", riskReport.getTotalObjects());
							reportResultRow.set("RISKY_OBJECTS", riskReport.getRiskyObjects());
							reportResultRow.set("DOMAIN_NAME", riskReport.getSelectedDomain());
							reportResultRow.set("STATUS_MESSAGE", riskReport.getErrorMessage());
							dataObject.addRow(reportResultRow);
						} else 
						{
							reportResultRow = (Row) it.next();
							reportResultRow.set("GENERATION_ID", riskReport.getGenerationId());
							reportResultRow.set("RISK_LEVEL", riskReport.getPercentage());
							reportResultRow.set("TOTAL_OBJECTS", riskReport.getTotalObjects());
							reportResultRow.set("RISKY_OBJECTS", riskReport.getRiskyObjects());
							reportResultRow.set("DOMAIN_NAME", riskReport.getSelectedDomain());
							reportResultRow.set("STATUS_MESSAGE", riskReport.getErrorMessage());
							dataObject.updateRow(reportResultRow);
						}
					}
				// One update call persists all added and changed rows together after the loop.
				CommonUtil.getPersistence().update(dataObject);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps a single row per RISK_ID and WAAD_DOMAIN_ID; synchronized so that two callers in this
	 * JVM cannot both find no row and both insert one for the same pair.
	 */
	public static synchronized void updateO365RiskResults(RiskReport riskReport, Long loginId)
	{
		try
		{
			logger.log(Level.INFO, "RiskId:"+ riskReport.getRiskId());
			logger.log(Level.INFO, "WaadDomainId:"+ riskReport.getWAADomainId());
			Criteria crit = new Criteria(Column.getColumn("ADSMO365RiskResults","RISK_ID"), riskReport.getRiskId(), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMO365RiskResults","WAAD_DOMAIN_ID"), riskReport.getWAADomainId(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMO365RiskResults",crit);
			Iterator<?> it = dataObject.getRows("ADSMO365RiskResults");
			Row reportResultRow = null;
			if(!it.hasNext())
			{
				logger.log(Level.INFO, "##########-Started adding new o365 risk results-##########");
				reportResultRow = new Row("ADSMO365RiskResults");
				reportResultRow.set("RISK_ID", riskReport.getRiskId());
				// LOGIN_ID is written only when the row is first created; later updates leave the
				// original login in place.
				reportResultRow.set("LOGIN_ID", loginId);
				reportResultRow.set("RISK_LEVEL", riskReport.getPercentage());
				reportResultRow.set("TOTAL_OBJECTS", riskReport.getTotalObjects());
				reportResultRow.set("RISKY_OBJECTS", riskReport.getRiskyObjects());
				reportResultRow.set("WAAD_DOMAIN_ID", riskReport.getWAADomainId());
				reportResultRow.set("STATUS_MESSAGE", riskReport.getErrorMessage());
				dataObject.addRow(reportResultRow);
			}
			else
			{
				logger.log(Level.INFO, "##########-Started updating o365 risk results-##########");
				reportResultRow = (Row)it.next();
				reportResultRow.set("RISK_LEVEL", riskReport.getPercentage());
				reportResultRow.set("TOTAL_OBJECTS", riskReport.getTotalObjects());
				reportResultRow.set("RISKY_OBJECTS", riskReport.getRiskyObjects());
				reportResultRow.set("WAAD_DOMAIN_ID", riskReport.getWAADomainId());
				reportResultRow.set("STATUS_MESSAGE", riskReport.getErrorMessage());
				dataObject.updateRow(reportResultRow);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Loads subcategories of one category in ascending PRIORITY order and calls initReportList on
	 * each so the returned objects carry their reports; a DataAccessException is rethrown
	 * unchecked.
	 */
	public static List<RiskSubCategory> getRiskSubCategoryList(Long catId)
	{
		List<RiskSubCategory> riskSubCategoryList = new ArrayList<RiskSubCategory>();
		try
		{			
			SelectQuery query	= new SelectQueryImpl(Table.getTable("ADSMRiskSubCategory"));
			query.addSelectColumn(Column.getColumn("ADSMRiskSubCategory", "*"));
			query.addSortColumn(new SortColumn("ADSMRiskSubCategory", "PRIORITY", true));
			query.setCriteria(new Criteria(Column.getColumn("ADSMRiskSubCategory","RISK_CATEGORY_ID"),catId,QueryConstants.EQUAL));
			DataObject datobject	= CommonUtil.getPersistence().get(query);
			Iterator iterator = datobject.getRows("ADSMRiskSubCategory");
			while (iterator.hasNext()) 
			{
				Row row = (Row) iterator.next();
				RiskSubCategory riskSubCategory = new RiskSubCategory();
				riskSubCategory.init(row);
				riskSubCategory.initReportList();
				riskSubCategoryList.add(riskSubCategory);
			}

		}
		catch(DataAccessException e)
		{
			throw new RuntimeException(e);
		}
		
		return riskSubCategoryList;
	}
	
	/**
	 * Returns domain name mapped to the ids of help desk technicians, from
	 * HelpdeskUtil.getAllHDTs, whose role holds the AD_SECURITY_RISK_ASSESSMENT action; the map is
	 * empty when there are no technicians or when every query fails.
	 */
	public static HashMap<String, ArrayList> getRiskEnabledHdts(boolean onlyEnabledHDTs)
	{
		ArrayList allEnabledHDTs = HelpdeskUtil.getAllHDTs(onlyEnabledHDTs);
		HashMap<String, ArrayList> enabledHDTs = new HashMap<String, ArrayList>();
		Connection connection = null;
		DataSet dataSet = null;
		try 
		{
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADMPRolePermissions"));
			subQuery.addSelectColumn(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"),DelegationUtil.AD_SECURITY_RISK_ASSESSMENT, QueryConstants.EQUAL));
			// Subquery of role ids granted the risk assessment action, used as the right-hand side
			// of the IN on ADMP_ROLE_ID.
			DerivedColumn column = new DerivedColumn("ADMPRolePermissions", subQuery);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"));
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"),column,QueryConstants.IN);
			if(allEnabledHDTs!=null && !allEnabledHDTs.isEmpty())
			{
				// Login ids are sent in batches of 100 to keep each IN list bounded; for example
				// 250 ids are queried as 0–99, 100–199 and 200–249.
				int chunk = 100;
				Long[] enabledHDTsListArray = (Long[]) (Long[]) allEnabledHDTs.toArray(new Long[allEnabledHDTs.size()]);
				Long[] chunkArray = null;
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				for (int i = 0; i < enabledHDTsListArray.length; i += chunk) 
				{
					chunkArray = Arrays.copyOfRange(enabledHDTsListArray, i,Math.min(enabledHDTsListArray.length, i + chunk));
					// Each chunk is queried on its own login ids only
					Criteria chunkCrit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), chunkArray,QueryConstants.IN));
					query.setCriteria(chunkCrit);
					try 
					{
						// Each batch gets its own connection, closed in the finally below before
						// the next batch starts, so a failure in one batch is printed and the
						// remaining batches still run.
						connection = relationalAPI.getConnection();
						dataSet = relationalAPI.executeQuery(query,connection);
						while (dataSet.next()) 
						{
							Long loginID = (Long) dataSet.getValue("LOGIN_ID");
							String domainName = (String) dataSet.getValue("ADMP_DOMAIN_NAME");
							if (!enabledHDTs.containsKey(domainName)) 
							{
								enabledHDTs.put(domainName,new ArrayList<Long>());
							}
							// A login can map to the same domain through more than one role, so
							// ids are checked before adding to keep each domain's list free of
							// duplicates.
							if (!enabledHDTs.get(domainName).contains(loginID)) 
							{
								enabledHDTs.get(domainName).add(loginID);
							}
						}
					} catch (Exception ex)
					{
						ex.printStackTrace();
					} 
					finally 
					{
						DBUtil.closeDataSetAndConnection(dataSet, connection);
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return enabledHDTs;
	}
	
	
	/**
	 * Creates the risk report handler whose class name is stored in the report's CLASS_NAME
	 * property, using its public no-argument constructor; any lookup, load or cast failure is
	 * printed and null is returned.
	 */
	public static RiskReportInterface initListener(Integer reportId)
	{
		RiskReportInterface listener = null;
		try 
		{
			Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(reportId), "ADSMReports");
			String listenerClass = reportDetails.getProperty("CLASS_NAME");
			listener = (RiskReportInterface) Class.forName(listenerClass.trim()).getConstructor().newInstance();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return listener;
	}
	
	/**
	 * Builds a RiskReport for each risk in a subcategory, joining the report mapping and risk
	 * level rows to each risk row; the query goes through the cached persistence.
	 */
	public static List<RiskReport> getReportList(Long categoryId)
	{
		List<RiskReport> riskReportList = new ArrayList<RiskReport>();
		Hashtable hashReportDetails = null;
		try
		{			
			SelectQuery query	= new SelectQueryImpl(Table.getTable("ADSMRisk"));
			query.addSelectColumn(Column.getColumn("ADSMRisk", "*"));
			query.addSelectColumn(Column.getColumn("ADSMRiskLevel", "*"));
			query.addSelectColumn(Column.getColumn("ADSMRiskReportMapping", "*"));
			query.addJoin(new Join("ADSMRisk","ADSMRiskReportMapping",new String[]{"RISK_ID"},new String[]{"RISK_ID"},Join.INNER_JOIN));	
			query.addJoin(new Join("ADSMRisk","ADSMRiskLevel",new String[]{"RISK_LEVEL_ID"},new String[]{"RISK_LEVEL_ID"},Join.INNER_JOIN));
			query.addSortColumn(new SortColumn("ADSMRisk", "PRIORITY", true));
			Criteria crit = new Criteria(Column.getColumn("ADSMRisk","RISK_SUBCATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dataObject	= CommonUtil.getCachedPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				Iterator riskTableIterator = dataObject.getRows("ADSMRisk");
				while(riskTableIterator.hasNext())
				{
					Row riskTableRow = (Row)riskTableIterator.next();
					Long riskId = (Long)riskTableRow.get("RISK_ID");
					Integer riskLevelId = (Integer)riskTableRow.get("RISK_LEVEL_ID");
					// The joined rows of all risks sit in one DataObject, so the mapping and level
					// rows for this risk are picked out by RISK_ID and RISK_LEVEL_ID.
					Row riskReportTableRow = dataObject.getRow("ADSMRiskReportMapping", new Criteria(Column.getColumn("ADSMRiskReportMapping","RISK_ID"),riskId,QueryConstants.EQUAL));
					Row riskLevelTableRow = dataObject.getRow("ADSMRiskLevel",new Criteria(Column.getColumn("ADSMRiskLevel","RISK_LEVEL_ID"),riskLevelId,QueryConstants.EQUAL));
					hashReportDetails = new Hashtable<String,Object>();
					hashReportDetails.put("riskId", riskId);
					hashReportDetails.put("riskSubCategoryId", riskTableRow.get("RISK_SUBCATEGORY_ID"));
					hashReportDetails.put("riskName", riskTableRow.get("RISK_NAME"));
					hashReportDetails.put("riskDesc", riskTableRow.get("DESCRIPTION"));
					hashReportDetails.put("priority", riskTableRow.get("PRIORITY"));
					hashReportDetails.put("isCustomReport", riskReportTableRow.get("IS_CUSTOM_REPORT"));
					hashReportDetails.put("reportId", riskReportTableRow.get("REPORT_ID"));
					hashReportDetails.put("riskLevel", riskLevelTableRow.get("RISK_LEVEL_NAME"));
					RiskReport riskReport = new RiskReport();
					riskReport.init(hashReportDetails);
					riskReportList.add(riskReport);
				}
			}
		}
		catch(DataAccessException e)
		{
			throw new RuntimeException(e);
		}
		
		return riskReportList;
	}
	
	/**
	 * Stores and returns riskyObjects as a percent of totalObjects, for example 3 risky of 12
	 * gives 3 / 12 * 100 = 25.0; a total of zero yields 0.0 instead of dividing.
	 */
	public static Float calculatePercentageAndRiskLevel(RiskReport riskReport)
	{
		Long riskyObjects = riskReport.getRiskyObjects();
		Long totalObjects = riskReport.getTotalObjects();
		Float percentage = 0.0f;
		if(totalObjects != 0)
		{
			percentage =  ((float)riskyObjects/totalObjects) * 100;
			riskReport.setPercentage(percentage);
		}
		else
		{
			riskReport.setPercentage(percentage);
		}
		return percentage;
	}
	
	/**
	 * Returns the risk, its report mapping and its level as one Hashtable with fixed keys such as
	 * "riskId", "reportId" and "riskLevelImg"; null when no joined row exists or the query throws.
	 */
	public static Hashtable getRiskDetails(Long riskId)
	{
		Hashtable riskDetails = null;
		try
		{	
			SelectQuery query	= new SelectQueryImpl(Table.getTable("ADSMRisk"));
			query.addSelectColumn(Column.getColumn("ADSMRisk", "*"));
			query.addSelectColumn(Column.getColumn("ADSMRiskLevel", "*"));
			query.addSelectColumn(Column.getColumn("ADSMRiskReportMapping", "*"));
			query.addJoin(new Join("ADSMRisk","ADSMRiskReportMapping",new String[]{"RISK_ID"},new String[]{"RISK_ID"},Join.INNER_JOIN));	
			query.addJoin(new Join("ADSMRisk","ADSMRiskLevel",new String[]{"RISK_LEVEL_ID"},new String[]{"RISK_LEVEL_ID"},Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ADSMRiskReportMapping","RISK_ID"),riskId,QueryConstants.EQUAL));
			DataObject dataObject	= CommonUtil.getCachedPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				// The criteria selects a single RISK_ID, so the first row of each table belongs to
				// that risk.
				Row riskTableRow = dataObject.getFirstRow("ADSMRisk");
				Row riskReportTableRow = dataObject.getFirstRow("ADSMRiskReportMapping");
				Row riskLevelTableRow = dataObject.getFirstRow("ADSMRiskLevel");
				riskDetails = new Hashtable<String,Object>();
				riskDetails.put("riskId", riskTableRow.get("RISK_ID"));
				riskDetails.put("riskSubCategoryId", riskTableRow.get("RISK_SUBCATEGORY_ID"));
				riskDetails.put("riskName", riskTableRow.get("RISK_NAME"));
				riskDetails.put("riskDesc", riskTableRow.get("DESCRIPTION"));
				riskDetails.put("priority", riskTableRow.get("PRIORITY"));
				riskDetails.put("weight", riskTableRow.get("WEIGHT"));
				riskDetails.put("riskRemediationMeasure",
						riskTableRow.get("REMEDIATION_MEASURES"));
				riskDetails.put("riskLikelihoodOfOccurrence",
						riskTableRow.get("LIKELIHOOD_OF_OCCURRENCE"));
				riskDetails.put("riskShortDesc", riskTableRow.get("SHORT_DESCRIPTION"));
				riskDetails.put("reportId", riskReportTableRow.get("REPORT_ID"));
				riskDetails.put("isCustomReport", riskReportTableRow.get("IS_CUSTOM_REPORT"));
				riskDetails.put("riskLevel", riskLevelTableRow.get("RISK_LEVEL_NAME"));
				riskDetails.put("riskLevelImg", riskLevelTableRow.get("RISK_LEVEL_IMG"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return riskDetails;
	}
	
	/**
	 * Combines getRiskDetails with the domain and login of one run; the Hashtable passed to init
	 * is null when the risk has no joined rows.
	 */
	public static RiskReport getRiskReport(Long riskId,String domainName,Long loginId)
	{
		RiskReport riskReport = new RiskReport();
		Hashtable reportValues = getRiskDetails(riskId);
		riskReport.init(reportValues);
		riskReport.initOtherDetails(domainName,loginId);
		return riskReport;
	}
	
	/**
	 * Sets LAST_GENERATED on one subcategory row, or clears it when lastGenerated is null; an
	 * unknown id changes nothing.
	 */
	public static void updateLastGeneratedTime(Long catId,Long lastGenerated)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMRiskSubCategory","RISK_SUBCATEGORY_ID"), catId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("ADSMRiskSubCategory",crit);
			if(dob != null && !dob.isEmpty())
			{
				Row catRow = dob.getFirstRow("ADSMRiskSubCategory");
				if(lastGenerated!=null)
				{
					catRow.set("LAST_GENERATED", lastGenerated);
				}
				else
				{
					catRow.set("LAST_GENERATED", null);
				}
				dob.updateRow(catRow);
				CommonUtil.getPersistence().update(dob);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the data for the risk dashboard: "ListViewResult" maps category id to its
	 * subcategories and their result rows, "TileViewResult" groups the same rows by risk level id,
	 * and two more maps give each level id its name and image. The caller's riskLevelsCounts is
	 * incremented in place per level id.
	 */
	public static HashMap getRiskReportResults(Long loginId, String domainName, JSONObject riskLevelsCounts, Integer riskLevelIDfilter, Integer iamAppId, AdventNetResourceBundle rb)
	{   
	    new DecimalFormat("#0.00");
	    List<RiskCategory> riskCatList = getRiskCategoryList(iamAppId);
	    ArrayList<RiskCategory> categoryList = (ArrayList<RiskCategory>) riskCatList;
	    DataSet dataSet = null;
	    Connection connection = null;
	    HashMap riskResultDetails = new LinkedHashMap();
	    HashMap riskListViewResultDetails = new LinkedHashMap();
	    JSONObject tileViewResults = new JSONObject();
	    JSONObject tileViewRiskLevelImgMapping = new JSONObject();
	    JSONObject riskLevelIDvsLevelName = new JSONObject();
	    try 
	    {
	      // The result table is chosen once here and reused in every query built below.
	      String riskResultTable = "ADSMRiskResults";
	      if (iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID)) 
	      {
	    	  riskResultTable = "ADSMO365RiskResults";
	      }
	      // When no usable results exist, the four returned entries are still added below but hold
	      // empty maps.
	      if (isRiskReportResultsAvailable(loginId, domainName, iamAppId)) 
	      {
	    	 
			for (Iterator iterator = categoryList.iterator(); iterator.hasNext();)
			{
				RiskCategory catagory = (RiskCategory) iterator.next();
				HashMap riskSubCatResults = new HashMap();
				HashMap riskSubCatResultDetails = new HashMap();
				// One query per subcategory; its connection is closed at the end of each pass and
				// again in the finally.
				for (Iterator iterator1 = catagory.getRiskSubCategories().iterator(); iterator1.hasNext();)
				{
					RiskSubCategory subCatagory = (RiskSubCategory) iterator1.next();
					ArrayList riskResults = new ArrayList();
					Hashtable riskResultsValues = new Hashtable();
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRisk"));
					query.addSelectColumn(Column.getColumn("ADSMRisk", "*"));
					query.addSelectColumn(Column.getColumn(riskResultTable, "*"));
					query.addSelectColumn(Column.getColumn("ADSMRiskLevel", "*"));
					query.addSelectColumn(Column.getColumn("ADSMRiskCategory", "*"));
					query.addSelectColumn(Column.getColumn("ADSMRiskSubCategory", "*"));
					query.addSelectColumn(Column.getColumn("ADSMRiskReportMapping", "*"));
					Criteria crit = new Criteria(Column.getColumn("ADSMRiskCategory", "IAM_APP_ID"), iamAppId,QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("ADSMRisk", "RISK_SUBCATEGORY_ID"),subCatagory.getSubcategoryId(), QueryConstants.EQUAL));
					// A filter of null or -1 means every risk level is shown.
					if (riskLevelIDfilter != null && !riskLevelIDfilter.equals(Integer.valueOf(-1))) 
					{
						crit = crit.and(new Criteria(Column.getColumn("ADSMRiskLevel", "RISK_LEVEL_ID"),riskLevelIDfilter, QueryConstants.EQUAL));
					}
					query.setCriteria(crit);
					SelectQuery riskResultsQuery = new SelectQueryImpl(Table.getTable(riskResultTable));
					riskResultsQuery.addSelectColumn(Column.getColumn(riskResultTable, "*"));
					// The derived table filters results before the join, so each risk row meets at
					// most the results of this domain and login, or of the WAAD domain when
					// iamAppId is the OFFICE_365_APPID value.
					Criteria riskResultsCrit = new Criteria(Column.getColumn(riskResultTable, "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
					if (iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID)) 
					{
						long waadDomainId = O365MgmtHandler.getWaadDomainId(domainName);
						// For that app the domain-name criteria above is replaced, not combined,
						// so LOGIN_ID is not part of the filter and results are shared by all
						// logins of the WAAD domain.
						riskResultsCrit = new Criteria(Column.getColumn(riskResultTable, "WAAD_DOMAIN_ID"),waadDomainId, QueryConstants.EQUAL);
					} 
					else 
					{
						riskResultsCrit = riskResultsCrit.and(new Criteria(Column.getColumn(riskResultTable,"LOGIN_ID"), loginId, QueryConstants.EQUAL));
					}
					riskResultsQuery.setCriteria(riskResultsCrit);
					DerivedTable riskResultsTable = new DerivedTable(riskResultTable, riskResultsQuery);
					query.addSortColumn(new SortColumn(Column.getColumn("ADSMRisk", "PRIORITY"), true));
					// The left join keeps risks that have no stored result; their RISK_LEVEL comes
					// back null and drives the status messages below.
					query.addJoin(new Join(Table.getTable("ADSMRisk"), riskResultsTable, new String[] { "RISK_ID" },
							new String[] { "RISK_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("ADSMRisk", "ADSMRiskSubCategory",
							new String[] { "RISK_SUBCATEGORY_ID" }, new String[] { "RISK_SUBCATEGORY_ID" },
							Join.INNER_JOIN));
					query.addJoin(new Join("ADSMRiskSubCategory", "ADSMRiskCategory",
							new String[] { "RISK_CATEGORY_ID" }, new String[] { "RISK_CATEGORY_ID" },
							Join.INNER_JOIN));
					query.addJoin(new Join("ADSMRisk", "ADSMRiskReportMapping", new String[] { "RISK_ID" },
							new String[] { "RISK_ID" }, Join.INNER_JOIN));
					query.addJoin(new Join("ADSMRisk", "ADSMRiskLevel", new String[] { "RISK_LEVEL_ID" },
							new String[] { "RISK_LEVEL_ID" }, Join.INNER_JOIN));
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query, connection);
					while (dataSet.next()) 
					{
						Hashtable riskResultDetail = new Hashtable();
						Long riskId = (Long) dataSet.getValue("RISK_ID");
						Long riskCategoryId = (Long) dataSet.getValue("RISK_CATEGORY_ID");
						riskResultDetail.put("riskId", riskId);
						riskResultDetail.put("riskCategoryId", riskCategoryId);
						riskResultDetail.put("riskSubCategoryId",
								(Long) dataSet.getValue("RISK_SUBCATEGORY_ID"));
						Double riskLevel = (Double) dataSet.getValue("RISK_LEVEL");
						String statusMessage = (String) dataSet.getValue("STATUS_MESSAGE");
						Integer reportId = (Integer) dataSet.getValue("REPORT_ID");
						Long recentlyGeneratedReportId = ReportHandler.getRecentlyGeneratedReportId(reportId,loginId);
						// No level and no generated report means the risk has never run; no level
						// but a generated report means the run failed.
						if ((riskLevel == null) && (recentlyGeneratedReportId == null)) 
						{
							riskResultDetail.put("statusMessage",
									rb.getString("admp.risk.reports.yet_to_run"));
						} 
						else if (riskLevel == null) 
						{
							riskResultDetail.put("statusMessage",
									rb.getString("admp.risk.reports.fail_to_run"));
						}
						else 
						{
							riskResultDetail.put("riskyObjs",
									dataSet.getValue("RISKY_OBJECTS"));
							riskResultDetail.put("totalObjs",
									dataSet.getValue("TOTAL_OBJECTS"));
							if (!iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID))
							{
								riskResultDetail.put("genId",
										dataSet.getValue("GENERATION_ID"));
							}
							// Levels between 0 and 1 show as "< 1" so a small nonzero risk is not
							// rounded to "0"; others are rounded with %.0f, for example 45.6 gives
							// "46".
							if ((riskLevel > 0.0) && (riskLevel < 1.0))
							{
								riskResultDetail.put("riskLevel", "< 1");
							} 
							else
							{
								riskResultDetail.put("riskLevel",String.format("%.0f", new Object[] { riskLevel }));
							}
							if ((statusMessage != null)&& (!statusMessage.equalsIgnoreCase("")))
							{
								riskResultDetail.put("statusMessage", statusMessage);
							}
							// The icon index is the level scaled to 0–6 and truncated, capped at
							// the last index; for example 45 gives (int) 2.7 = 2, the third icon,
							// and 100 gives 6, the last.
							String tileViewChartIcon = Arrays.asList(RISK_PERCENTAGE_IMAGE_MAPPING).get(Math.min((int) (riskLevel / 100.0 * 6.0),RISK_PERCENTAGE_IMAGE_MAPPING.length - 1));
							riskResultDetail.put("tileViewChartIcon", tileViewChartIcon);
						}
						riskResultDetail.put("riskCategoryName",
								dataSet.getValue("RISK_CATEGORY_NAME"));
						if (dataSet.getValue("RISK_SUBCATEGORY_NAME") != null) 
						{
							riskResultDetail.put("riskSubCategoryName", dataSet.getValue("RISK_SUBCATEGORY_NAME"));
						}
						riskResultDetail.put("riskName",
								dataSet.getValue("RISK_NAME"));
						riskResultDetail.put("reportId",
								dataSet.getValue("REPORT_ID"));
						riskResultDetail.put("Description",dataSet.getValue("DESCRIPTION"));
						riskResultDetail.put("isCustomReport",dataSet.getValue("IS_CUSTOM_REPORT"));
						String riskLevelName = (String) dataSet.getValue("RISK_LEVEL_NAME");
						String riskLevelImg = (String) dataSet.getValue("RISK_LEVEL_IMG");
						String riskLevelID = String.valueOf(dataSet.getValue("RISK_LEVEL_ID"));
						riskResultDetail.put("riskLevelName", riskLevelName);
						riskResultDetail.put("riskLevelImg", riskLevelImg);
						// optLong returns 0 for a level not yet counted, so the first risk of a
						// level stores 1.
						long riskCount = riskLevelsCounts.optLong(riskLevelID);
						riskLevelsCounts.put(riskLevelID, ++riskCount);
						// An empty name means the level id is seen for the first time, so its
						// name, image and a new tile array are registered; later risks of that
						// level are appended to the stored array.
						if (riskLevelIDvsLevelName.optString(riskLevelID).equalsIgnoreCase(""))
						{
							riskLevelIDvsLevelName.put(riskLevelID,
									riskLevelName);
							tileViewRiskLevelImgMapping.put(riskLevelID,
									riskLevelImg);
							JSONArray riskResultArray = new JSONArray();
							riskResultArray.put(riskResultDetail);
							tileViewResults.put(riskLevelID,riskResultArray);
						} 
						else 
						{
							JSONArray riskResultArray = tileViewResults.optJSONArray(riskLevelID);
							riskResultArray.put(riskResultDetail);
							tileViewResults.put(riskLevelID, riskResultArray);
						}
						riskResults.add(riskResultDetail);
						// The same list is put again on each row; the key is set only once a row
						// exists, so riskResultsValues stays empty for a subcategory with no rows.
						riskResultsValues.put("ResultRows", riskResults);
						if (subCatagory.getCategoryName() != null) 
						{
							riskResultsValues.put("SubCatName",subCatagory.getCategoryName());
						}
					}
					// Subcategories without rows, and below categories without any kept
					// subcategory, are left out of the list view.
					if (riskResultsValues.size() != 0) 
					{
						riskSubCatResultDetails.put(subCatagory.getSubcategoryId(),riskResultsValues);
						riskSubCatResults.put("SubCatDetails",riskSubCatResultDetails);
						riskSubCatResults.put("CatName",catagory.getCategoryName());
					}

					DBUtil.closeDataSetAndConnection(dataSet, connection);
				}
				if (riskSubCatResults.size() != 0)
				{
					riskListViewResultDetails.put(catagory.getCategoryId(),riskSubCatResults);
	            }
	         }
            }
			riskResultDetails.put("ListViewResult",riskListViewResultDetails);
			riskResultDetails.put("TileViewResult",tileViewResults);
			riskResultDetails.put("TileViewLevelImgMapping",tileViewRiskLevelImgMapping);
			riskResultDetails.put("RiskLevelIDvsLevelName", riskLevelIDvsLevelName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
	    {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return riskResultDetails;
	}
	
	/**
	 * The UpdateQuery has no criteria, so every ADSMRiskSubCategory row gets the new
	 * SCHEDULE_INTERVAL.
	 */
	public static void updateRiskIntervalsForCategory(Integer interval)
	{
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSMRiskSubCategory");
			updateQuery.setUpdateColumn("SCHEDULE_INTERVAL", interval);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Turns the overall risk score into gauge settings for the dashboard canvas; scores 0–35 are
	 * labelled low in green, 36–70 medium in orange and 71–100 critical in red, and a score
	 * outside 0–100 leaves label and color empty. For example 33 is low.
	 */
	public static JSONObject getRiskReportScoreChartConfig(Long loginId,String domainName, Integer iamAppId, AdventNetResourceBundle rb)
	{   
		Integer riskScore = getRiskScore(loginId,domainName,iamAppId);
		String riskScoreSeverity = "";
		String riskScoreSeverityColor = "";
		if (riskScore >= 0 && riskScore <= 35)
		{
			riskScoreSeverity = rb.getString("admp.workflow.view_request.priority.low");
			riskScoreSeverityColor = "#7AB814";
		} 
		else if (riskScore >= 36 && riskScore <= 70) 
		{
			riskScoreSeverity = rb.getString("admp.workflow.view_request.priority.medium");
			riskScoreSeverityColor = "#DD8626";
		} 
		else if (riskScore >= 71 && riskScore <= 100) 
		{
			riskScoreSeverity = rb.getString("admp.common.text.critical");
			riskScoreSeverityColor = "#D52221";
		}

		JSONObject chartConfig = new JSONObject();
		chartConfig.put("radius", 200);
		chartConfig.put("appendTo", "#riskDashboardChart");
		chartConfig.put("canvasId", "riskDashboardCanvasChart");
		chartConfig.put("lineOuterWidth", 24);
		chartConfig.put("arcGap", 0.5);
		chartConfig.put("handleRadius", 20);
		chartConfig.put("handleLineWidth", 10);
		chartConfig.put("value", riskScore);
		chartConfig.put("height", 280);
		chartConfig.put("scale", 0.5);

		JSONArray chartText = new JSONArray();
		JSONObject riskValue = new JSONObject();
		riskValue.put("font", "600 90px Lato,Helvetica Neue,Helvetica,Arial,sans-serif");
		riskValue.put("textAlign", "left");
		riskValue.put("fillStyle", "#000000");
		// The value text starts at 0 while the actual score is passed separately in "value".
		riskValue.put("text", 0);

		JSONObject riskTotal = new JSONObject();
		riskTotal.put("font", "26px Lato,Helvetica Neue,Helvetica,Arial,sans-serif");
		riskTotal.put("textAlign", "left");
		riskTotal.put("fillStyle", "#666666");
		riskTotal.put("text", "/100");

		chartText.put(riskValue);
		chartText.put(riskTotal);
		chartConfig.put("text", chartText);

		JSONArray chartTagLineText = new JSONArray();
		JSONObject riskScoreText = new JSONObject();
		riskScoreText.put("font", "400 24px Lato,Helvetica Neue,Helvetica,Arial,sans-serif");
		riskScoreText.put("textAlign", "left");
		riskScoreText.put("fillStyle", "#000000");
		// The message's placeholder is filled with a single space, since the severity follows as a
		// separate text item.
		riskScoreText.put("text", MessageFormat.format(rb.getString("admp.risk.reports.risk_chart_risk_score"), " "));

		JSONObject riskScoreSeverityText = new JSONObject();
		riskScoreSeverityText.put("font", "400 24px Lato,Helvetica Neue,Helvetica,Arial,sans-serif");
		riskScoreSeverityText.put("textAlign", "left");
		riskScoreSeverityText.put("fillStyle", riskScoreSeverityColor);
		riskScoreSeverityText.put("text", riskScoreSeverity);

		chartTagLineText.put(riskScoreText);
		chartTagLineText.put(riskScoreSeverityText);
		chartConfig.put("tagline_text", chartTagLineText);

		return chartConfig;
	}

	/**
	 * Computes a weighted score from 0 to 100: each result row adds WEIGHT * RISK_LEVEL / 100 and
	 * its weight to running totals, and the result is totalScore / totalWeight * 100 rounded. For
	 * example weights 10 and 20 with levels 50.0 and 25.0 give 5.0 + 5.0 = 10.0 over 30, so 33.
	 */
	public static Integer getRiskScore(Long loginId, String domainName, Integer iamAppId) {
		// US symbols keep '.' as the decimal separator, so the strings produced by format can be
		// read back by Double.valueOf in any default locale.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
		DecimalFormat df = new DecimalFormat("#0.00", symbols);
		DecimalFormat df1 = new DecimalFormat("#0.0", symbols);
		DataSet dataSet = null;
		Connection connection = null;
		Integer overallRiskScore = 0;
		try {
			String riskResultTable = "ADSMRiskResults";
			if(iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID))
			{
				riskResultTable = "ADSMO365RiskResults";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRisk"));
			query.addSelectColumn(Column.getColumn("ADSMRisk", "WEIGHT"));
			query.addSelectColumn(Column.getColumn(riskResultTable, "RISK_LEVEL"));
			query.addJoin(new Join("ADSMRisk",riskResultTable, new String[] { "RISK_ID" },
					new String[] { "RISK_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(
					Column.getColumn(riskResultTable,"LOGIN_ID"), loginId,
					QueryConstants.EQUAL);
			// For the OFFICE_365_APPID value the login criteria is replaced, so rows are matched
			// by WAAD domain only.
			if(!iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID))
			{
				criteria = criteria.and(new Criteria(
						Column.getColumn(riskResultTable,
								"DOMAIN_NAME"),
						domainName, QueryConstants.EQUAL));
			}
			else
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(domainName);
				criteria =  new Criteria(Column.getColumn(riskResultTable,"WAAD_DOMAIN_ID"),waadDomainId, QueryConstants.EQUAL);
			}
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			Integer totalWeight = 0;
			Double totalRiskScore = 0.0;
			while (dataSet.next()) {
				Integer weight = (Integer) dataSet.getValue("WEIGHT");
				// Levels are rounded to two decimals and each weighted score to one decimal before
				// summing, and the total is rounded to one decimal again, so the score follows
				// these rounded figures.
				Double riskLevel = Double.valueOf(df.format(dataSet.getValue("RISK_LEVEL")));
				Double riskScore =  Double.valueOf(df1.format((weight * riskLevel) / 100)) ;
				totalRiskScore = totalRiskScore + riskScore;
			    totalWeight = totalWeight + weight;
			}
			totalRiskScore = Double.valueOf(df1.format(totalRiskScore));
			// With no rows the division is 0.0 / 0, which is NaN, and Math.round returns 0 for
			// NaN, so the score is 0; an exception also leaves 0.
			overallRiskScore = (int) (Math.round(totalRiskScore/totalWeight * 100));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return overallRiskScore;
	}
	
	/**
	 * Adds a score history row for every technician in every domain of the map, computing each
	 * score now; the key "All Domains" is expanded to every configured domain name for that key's
	 * technicians.
	 */
	public static void setRiskScoreForHDTsInDelegatedDomains(HashMap<String, ArrayList> domainVsEnabledHDTs) {

		try {
			Table riskScoreHistorytable = Table.getTable("ADSMRiskScoreHistory");
			SelectQuery query = new SelectQueryImpl(riskScoreHistorytable);
			query.addSelectColumn(Column.getColumn(null, "*"));
			// Every existing history row is loaded into dataObj before the new rows are added, and
			// the final update persists the whole object.
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			for (Map.Entry entry : domainVsEnabledHDTs.entrySet()) {
				String domainName = (String) entry.getKey();
				ArrayList domainHDTs = (ArrayList) entry.getValue();
				if (domainName.equalsIgnoreCase("All Domains"))
				{
					ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
					for (int i = 0; i < domainNameList.size(); i++) 
					{
						for (int j = 0; j < domainHDTs.size(); j++)
						{
							// These calls pass the literal 1 as the app id to
							// addRowForRiskGraphChartDataObj.
							addRowForRiskGraphChartDataObj(dataObj, (Long) domainHDTs.get(j), domainNameList.get(i), 1);
						}
					}
				} 
				else 
				{
					for (int i = 0; i < domainHDTs.size(); i++)
					{
						addRowForRiskGraphChartDataObj(dataObj, (Long) domainHDTs.get(i), domainName, 1);
					}
				}
			}
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts one new history row for one login; earlier rows are kept, building a time series.
	 */
	public static void setRiskScoreHistoryForLoginId(Long loginId,String domainName, Integer iamAppId) 
	{
		try 
		{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			addRowForRiskGraphChartDataObj(dataObj, loginId, domainName, iamAppId);
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds an ADSMRiskScoreHistory row with the score from getRiskScore and the current time in
	 * milliseconds; the row is only added to dataObj, and the caller decides when it is written.
	 */
	public static void addRowForRiskGraphChartDataObj(DataObject dataObj, Long loginId,String domainName, Integer iamAppId) {
		try {
			Row row = new Row("ADSMRiskScoreHistory");
			Integer riskScore = getRiskScore(loginId, domainName, iamAppId);
			row.set("RISK_SCORE", riskScore);
			row.set("LOGIN_ID", loginId);
			row.set("DOMAIN_NAME", domainName);
			row.set("UPDATED_TIME", System.currentTimeMillis());
			dataObj.addRow(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the history rows of every login for the domain.
	 */
	public static void deleteRiskScoreHistroyEntries(String domainName) {
		try {
			Criteria deleteCrit = new Criteria(Column.getColumn("ADSMRiskScoreHistory","DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(deleteCrit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one JSON object per security framework linked to the risk, mapping the framework's
	 * localized name to a list of its localized technique names; names in the table are resource
	 * keys resolved through rb.
	 */
	public static JSONArray getRiskSecurityFrameworkDetails(Long riskId,AdventNetResourceBundle rb)
	{
		JSONArray securityFW = new JSONArray();
		try
		{
			SelectQuery query	= new SelectQueryImpl(Table.getTable("ADSMRiskToSecurityTechniques"));
			query.addSelectColumn(Column.getColumn("ADSMRiskSecurityFramework", "*"));
			query.addSelectColumn(Column.getColumn("ADSMRiskSecurityTechniques","*"));
			query.addSelectColumn(Column.getColumn("ADSMRiskToSecurityTechniques","*"));
			Criteria crit = new Criteria(Column.getColumn("ADSMRiskToSecurityTechniques","RISK_ID"), riskId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.addJoin(new Join("ADSMRiskToSecurityTechniques","ADSMRiskSecurityTechniques",new String[]{"TECHNIQUE_KEY_ID"},new String[]{"TECHNIQUE_KEY_ID"},Join.LEFT_JOIN));	
			query.addJoin(new Join("ADSMRiskSecurityTechniques","ADSMRiskSecurityFramework",new String[]{"SEC_FRAMEWORK_ID"},new String[]{"SEC_FRAMEWORK_ID"},Join.LEFT_JOIN));
			DataObject dao = CommonUtil.getCachedPersistence().get(query);
			Iterator securityFrameworkIterator = dao.getRows("ADSMRiskSecurityFramework");
			while(securityFrameworkIterator.hasNext())
			{
				ArrayList techiniquesName = new ArrayList();
				Row r = (Row) securityFrameworkIterator.next();
				Long frameWorkid = (Long) r.get("SEC_FRAMEWORK_ID");
				String frameworkName = rb.getString((String)r.get("SEC_FRAMEWORK_NAME"));
				// The DataObject holds only techniques joined to this risk, so filtering it by
				// framework id gives that framework's techniques for this risk alone.
				Iterator securityFWTechniqueIterator = dao.getRows("ADSMRiskSecurityTechniques", new Criteria(Column.getColumn("ADSMRiskSecurityTechniques","SEC_FRAMEWORK_ID"),frameWorkid,QueryConstants.EQUAL));
				while(securityFWTechniqueIterator.hasNext())
				{
					Row r1 = (Row) securityFWTechniqueIterator.next();
					String techName = rb.getString((String)r1.get("TECHNIQUE_NAME"));
					techiniquesName.add(techName);
				}
				JSONObject securityFramework = new JSONObject();
				securityFramework.put(frameworkName, techiniquesName);
				securityFW.put(securityFramework);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return securityFW;
	}
	
	/**
	 * Finds the INPUT_VALUE stored under the given INPUT_PROPERTIES name, compared ignoring case,
	 * among the risk's inputs for the domain; the last match wins and null means none was found.
	 */
	public static String getRiskTempTableName(Long riskId,String domainName,String inputProperties)
	{
		String tableName = null;
		try
		{
			SelectQuery selectQueryelQuery = new SelectQueryImpl(Table.getTable("ADSMRiskReportInputMapping"));
			selectQueryelQuery.addJoin(new Join("ADSMRiskReportInputMapping","ADSMRiskReportInputs",new String[]{"RISK_REPORT_INPUT_ID"},new String[]{"REPORT_INPUT_ID"},
						 	Join.LEFT_JOIN));	
			Column column = Column.getColumn("ADSMRiskReportInputMapping", "RISK_ID");
			Column column1 = Column.getColumn("ADSMRiskReportInputMapping", "DOMAIN_NAME");
			Criteria crit = new Criteria(column, riskId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(column1, domainName, QueryConstants.EQUAL));
			selectQueryelQuery.setCriteria(crit);
			selectQueryelQuery.addSelectColumn(Column.getColumn("ADSMRiskReportInputMapping", "*"));
			selectQueryelQuery.addSelectColumn(Column.getColumn("ADSMRiskReportInputs", "*"));
			DataObject dao = CommonUtil.getPersistence().get(selectQueryelQuery);
			Iterator it = dao.getRows("ADSMRiskReportInputs");
			while (it.hasNext())
			{
				Row r = (Row)it.next();
				String inputProp = (String)r.get("INPUT_PROPERTIES");
				if(inputProp.equalsIgnoreCase(inputProperties))
				{
					tableName = (String)r.get("INPUT_VALUE");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tableName;
	}

	/**
	 * Groups logins by equal RiskReport objects per domain and risk, so logins whose reports
	 * compare equal can share one run. Login ids of all domains in domainVsEnabledHDT are merged
	 * first, so every login is paired with every domain in domainNameList. Risks outside the given
	 * subcategory are skipped.
	 */
	public static HashMap<String, HashMap<Long, HashMap<RiskReport, HashSet<Long>>>> getDomainvsSameRiskInputs(List<Long> riskIdsWithInputs, ArrayList<String> domainNameList, HashMap<String, ArrayList> domainVsEnabledHDT, RiskSubCategory riskSubCategory) {
		HashMap<String, HashMap<Long, HashMap<RiskReport, HashSet<Long>>>> domainVsRiskIdVsValueVsLoginIds = new HashMap<String, HashMap<Long, HashMap<RiskReport, HashSet<Long>>>>();
		HashSet loginIdSet = new HashSet();
		for (ArrayList loginIds : domainVsEnabledHDT.values())
		{
			loginIdSet.addAll(loginIds);
		}
		for (Long riskId : riskIdsWithInputs)
		{
			boolean containsRiskId = riskSubCategory.getRiskReportList()
					.stream()
					.anyMatch(r -> r.getRiskId().equals(riskId));
			if(containsRiskId)
			{
				for (String domainName : domainNameList) {
					for (Object loginId : loginIdSet)
					{
						RiskReport riskReport = new RiskReport();
						// getRiskDetails runs once per domain and login pair, going through the
						// cached persistence each time.
						riskReport.init(getRiskDetails(riskId));
						riskReport.initOtherDetails(domainName, (Long) loginId);
						if (!domainVsRiskIdVsValueVsLoginIds.containsKey(domainName)) 
						{
							domainVsRiskIdVsValueVsLoginIds.put(domainName, new HashMap<Long, HashMap<RiskReport, HashSet<Long>>>());
						}
						HashMap<Long, HashMap<RiskReport, HashSet<Long>>> domainvsRiskIds = domainVsRiskIdVsValueVsLoginIds.get(domainName);
						if (!domainvsRiskIds.containsKey(riskId))
						{
							domainvsRiskIds.put(riskId, new HashMap<RiskReport, HashSet<Long>>());
						}
						HashMap<RiskReport, HashSet<Long>> valueVsLoginIds = domainvsRiskIds.get(riskId);
						// Grouping depends on RiskReport's equals and hashCode; logins share a key
						// only when those methods treat the two reports as the same.
						if (!valueVsLoginIds.containsKey(riskReport))
						{
							valueVsLoginIds.put(riskReport, new HashSet<Long>());
						}
						valueVsLoginIds.get(riskReport).add((Long) loginId);
					}
				}
			}
		}
		return domainVsRiskIdVsValueVsLoginIds;
	}
	
	/**
	 * Licensed installations get a SCHEDULE_INTERVAL of 1 for all subcategories, others get 7.
	 */
	public static void updateRiskLicenseDetails()
	{
		if(isRALicensed())
		{
			updateRiskIntervalsForCategory(1);
		}
		else
		{
			updateRiskIntervalsForCategory(7);
		}
	}
	
	/**
	 * True only when at least one result row exists for the domain and login, or for the WAAD
	 * domain when iamAppId is the OFFICE_365_APPID value, and at least one of those rows has an
	 * empty STATUS_MESSAGE. If the query throws, the initial true is returned.
	 */
	public static boolean isRiskReportResultsAvailable(Long loginId,String domainName, Integer iamAppId)
	{
		boolean isRiskReportResultsAvailable = true; 
		try
		{
			String riskResultTable = "ADSMRiskResults";
			Criteria crit;	
			if (iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID)) 
			{
				riskResultTable = "ADSMO365RiskResults";
				Long o365DomainId = O365MgmtHandler.getWaadDomainId(domainName);
				crit = new Criteria(Column.getColumn(riskResultTable, "WAAD_DOMAIN_ID"),o365DomainId, QueryConstants.EQUAL);
			} else
			{
				crit = new Criteria(Column.getColumn(riskResultTable, "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn(riskResultTable, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(riskResultTable,crit);
			if(dataObject.isEmpty())
			{
				isRiskReportResultsAvailable = false;				
			}
			else 
			{
				// Rows carrying a status message are treated as failed runs; only rows with an
				// empty message count as results.
				Iterator iterator = dataObject.getRows(riskResultTable, new Criteria(Column.getColumn(riskResultTable, "STATUS_MESSAGE"),"", QueryConstants.EQUAL));
				if(!iterator.hasNext())
				{
					isRiskReportResultsAvailable = false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isRiskReportResultsAvailable;
	}
	
	/**
	 * Adds the domain of every result row with this generation id, so a domain appears once per
	 * stored row, not once overall.
	 */
	public static ArrayList getRiskDomainNamesByGenerationId(Long generationId)
	{
		ArrayList domainNames = new ArrayList();
		try
		{
			Column col = Column.getColumn("ADSMRiskResults", "GENERATION_ID");
			Criteria crit = new Criteria(col, generationId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("ADSMRiskResults",crit);
			if(!dob.isEmpty())
			{   
				Iterator it = dob.getRows("ADSMRiskResults");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
				    domainNames.add((String)row.get("DOMAIN_NAME"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return domainNames;
	}
	
	/**
	 * Maps each OMP_REPORT_NAME linked to the ADMP report id to its id through the other
	 * ReportHandler class named in full below; no rows gives an empty list.
	 */
	public static ArrayList<Long> getADMPVsOMPReportMapping(Integer reportId)
	{
		ArrayList<Long>  ompReports = new ArrayList<Long>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADMPVsOMPReportMapping","ADMP_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPVsOMPReportMapping", criteria);
			if (!dataObject.isEmpty())
			{
				Iterator<?> iterator = dataObject.getRows("ADMPVsOMPReportMapping");
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
				    String ompReportName = (String)row.get("OMP_REPORT_NAME");
				    Long ompReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(ompReportName);
				    ompReports.add(ompReportId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ompReports;
	}
	
	/**
	 * True for a professional license with no RiskAndCompliance add-on property. When an AMS
	 * expiry date exists and the license is not standard, today must also be on or before that
	 * yyyy-MM-dd date. A date that cannot be parsed gives false.
	 */
	public static boolean isRAComplimentary()
	{
		 String licenseRAPropertyStr = LicenseMgr.getInstance().getAddonLicenseProperty("RiskAndCompliance", LicenseUtil.RISK_ASSESSEMENT);
		 boolean isRAModuleLicense = LicenseMgr.getInstance().isProfessionalLicense() && licenseRAPropertyStr == null;
		 if(isRAModuleLicense)
		 {
			 String amsExpiryString = LicenseMgr.getInstance().getAddonLicenseProperty("AMS", "Expiry");
			 if (amsExpiryString != null && !LicenseMgr.getInstance().isStandardLicense()) 
			 {
				 try	
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date amsExpiryDate = dateFormat.parse(amsExpiryString);
					Date currentDate = new Date();
					// compareTo ≤ 0 keeps the expiry day itself valid.
					isRAModuleLicense = currentDate.compareTo(amsExpiryDate)<=0;
				} catch (Exception de) 
				{
					de.printStackTrace();
					isRAModuleLicense = false;
				}
			 }
		 }
		 return isRAModuleLicense;
	}
	
	/**
	 * True for a professional license whose add-on property is absent or "false" in any case.
	 */
	public static boolean isLimitedRisk()
	{
		 String licenseRAPropertyStr = LicenseMgr.getInstance().getAddonLicenseProperty("RiskAndCompliance", LicenseUtil.RISK_ASSESSEMENT);
		 boolean isLimitedRisk =LicenseMgr.getInstance().isProfessionalLicense() && (licenseRAPropertyStr ==  null || (licenseRAPropertyStr!=null && licenseRAPropertyStr.equalsIgnoreCase("false")));
		 return isLimitedRisk;
	}
	
	/**
	 * Returns the value of the first input that does not accept multiple values, for the risk
	 * mapped to the report id; null when there is none or on failure.
	 */
	public static String getSingleValueInputForRiskReport(Integer reportId) 
	{
		try 
		{
			Long riskIndicatorId = REPORT_ID_VS_RISK_ID.get(reportId);
			ArrayList<AdmpInput> riskReportInputs = RiskReportInputUtil.getReportInputsList(riskIndicatorId, null, reportId, null);
			for(AdmpInput admpInput : riskReportInputs)
			{
				// isMultiple is unboxed for the test, so a null flag raises an exception that the
				// catch turns into a null return.
				Boolean isMultiple = admpInput.getIsMultiple();
				if(!isMultiple)
				{
					String admpInputValue = admpInput.getValue();
					return admpInputValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Refills O365_RISK_REPORT_IDS from the mapping table; the alias keeps the distinct column
	 * readable under its plain name in the DataSet.
	 */
	public static void initADMPReportIdForO365Reports()
	{
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			String columnName = "ADMP_REPORT_ID";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADMPVsOMPReportMapping"));
			Column distinct = Column.getColumn("ADMPVsOMPReportMapping", columnName).distinct();
			distinct.setColumnAlias(columnName);
			selectQuery.addSelectColumn(distinct);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			// The list is cleared only after the query runs, so a failed connection or query
			// leaves the previous contents in place.
			O365_RISK_REPORT_IDS.clear();
			while (dataSet.next())
			{
				O365_RISK_REPORT_IDS.add((Integer) dataSet.getValue(columnName));
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	/**
	 * Refills both risk and report id maps in one pass over ADSMRiskReportMapping; as above, the
	 * maps are cleared only after the query succeeds.
	 */
	public static void initADMPRiskIdVsReportIds()
	{
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			String riskIdColumnName = "RISK_ID";
			String reportIdColumnName = "REPORT_ID";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMRiskReportMapping"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMRiskReportMapping", "*"));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			RISK_ID_VS_REPORT_ID.clear();
			REPORT_ID_VS_RISK_ID.clear();
			while (dataSet.next()) 
			{
				RISK_ID_VS_REPORT_ID.put((Long) dataSet.getValue(riskIdColumnName),(Integer) dataSet.getValue(reportIdColumnName));
				REPORT_ID_VS_RISK_ID.put((Integer) dataSet.getValue(reportIdColumnName),(Long) dataSet.getValue(riskIdColumnName));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Any one of the four sources enables the risk feature: the add-on module, the complimentary
	 * rule, the limited-risk rule, or the ADMP_LIMITED_FEATURE_UPDATE parameter when it parses as
	 * true.
	 */
	public static boolean isRALicensed() 
	{
		boolean isRAAddonLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.RISK_ASSESSEMENT);
		boolean isRAComplimentary = RiskReportUtil.isRAComplimentary();
		boolean isLimitedRisk = RiskReportUtil.isLimitedRisk();
		boolean isLimited = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ADMP_LIMITED_FEATURE_UPDATE"));

		if(isRAAddonLicensed || isRAComplimentary || isLimitedRisk || isLimited)
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Decides by id range alone: 30000 and above is true, 29999 is false.
	 */
	public static boolean isRiskReport(Integer reportId) 
	{
		return reportId>=30000;
	}
	
	/**
	 * Describes the risk's first input component as "<localized title> <selected value>", adding "
	 * - <subtitle> <more options value>" when more options exist; for example a title key
	 * resolving to "Days" with selection "30" gives "Days 30". Returns "" when there are no
	 * components or on failure.
	 */
	public static String getRiskReportSettingsInputTextForExport(Long riskId,Long loginId,String domainName,Integer reportId,AdventNetResourceBundle rb) 
	{
		String settingsInputText = "";
		try 
		{
			JSONObject riskInputDetails = new JSONObject();
			ArrayList<AdmpInput> reportInputs = RiskReportInputUtil.getReportInputsList(riskId, domainName, reportId, loginId);
			riskInputDetails.put("fieldValues", RiskReportInputUtil.getAdmpInputJSONArray(reportInputs));
			// Both fill calls work on riskInputDetails in place, adding the "inputComponents"
			// array read below.
			RiskReportInputUtil.fillReportInputs(riskId, riskInputDetails,rb);
			RiskReportInputUtil.fillSelectedValues(riskId, riskInputDetails, rb);
			JSONArray inputComponentsArray = riskInputDetails.optJSONArray("inputComponents");
			if (inputComponentsArray != null && !inputComponentsArray.isEmpty()) 
			{
				JSONObject dataObject = inputComponentsArray.getJSONObject(0).getJSONObject("data");
				String inputTitle = dataObject.optString("TITLE");
				String selectedValue = dataObject.optString("selectedValue");
				// An empty selection is shown as "0".
				if (selectedValue.equalsIgnoreCase("")) {
					selectedValue = "0";
				}
				settingsInputText = rb.getString(inputTitle) + " " + selectedValue;
				JSONObject moreOptionsDetails = dataObject.optJSONObject("moreOptionsDetails");
				if (moreOptionsDetails != null) {
					String subTitle = moreOptionsDetails.optString("subtitle");
					String moreOptionsSelectedValue = moreOptionsDetails.optString("moreOptionsSelectedValue");
					settingsInputText = settingsInputText + " - " + subTitle + " " + moreOptionsSelectedValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settingsInputText;
	}
	
	/**
	 * Inserts one ADSMReportDomainDetails row per domain, all carrying the same generation id, in
	 * a single add call.
	 */
	public static void fillDomainDetails(Long generationId, ArrayList domains) {

		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < domains.size(); i++) {
				Row r = new Row("ADSMReportDomainDetails");
				r.set("DOMAIN_NAME", (String) domains.get(i));
				r.set("REPORT_GENERATION_ID", generationId);
				dataObj.addRow(r);}
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Returns the privileged SID and GUID lists for a domain, built from the members listed in the
	 * risk's privilege temp table. A cached entry is returned at once, regardless of reportId and
	 * riskId. Otherwise users and computers are matched through BACKLINK_OBJECT_ID and groups
	 * through either link column, and the union result is cached.
	 */
	public static HashMap privilegedObjectsDetailsMap(String domainName, Integer reportId, Long riskId)
	{
		HashMap privilegedObjectsDetailsMap = domainVsPrivilegedObjectDetailsCache.get(domainName);
		if (privilegedObjectsDetailsMap != null && !privilegedObjectsDetailsMap.isEmpty())
		{
			return privilegedObjectsDetailsMap;
		}
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			privilegedObjectsDetailsMap = new HashMap();
			ArrayList privilegedObjectsSidList = new ArrayList();
			ArrayList privilegedObjectsGUIDList = new ArrayList();
			if (riskId == null) {
				// Without a risk id, the one mapped to the report id is used to find the temp
				// table.
				riskId = REPORT_ID_VS_RISK_ID.get(reportId);
			}
			// The name comes from the risk's stored inputs; the three queries below join that
			// table by name.
			String riskTempTableName = getRiskTempTableName(riskId,domainName,"PRIVILEGE_MEMBER_TEMP_TABLE_NAME");
			Column frontLinkObjectIdCol = Column.getColumn(riskTempTableName, "FRONTLINK_OBJECT_ID");
			Column backLinkObjectIdCol = Column.getColumn(riskTempTableName, "BACKLINK_OBJECT_ID");
			SelectQuery userQuery = new SelectQueryImpl(new Table("ADSMUserGeneralDetails", "ADSMUserGeneralDetails"));
			Column userUniqueIdCol = Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID");
			userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
			userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
			userQuery.addSelectColumn(userUniqueIdCol);
			userQuery.addJoin(new Join(Table.getTable("ADSMUserGeneralDetails"),
					Table.getTable(riskTempTableName),
					new Criteria(backLinkObjectIdCol, userUniqueIdCol,QueryConstants.EQUAL), Join.INNER_JOIN));
			userQuery.setCriteria(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			
			SelectQuery groupQuery	= new SelectQueryImpl(new Table("ADSMGroupGeneralDetails", "ADSMGroupGeneralDetails"));
			groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
			groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			Column groupUniqueIdCol = Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID");
			groupQuery.addSelectColumn(groupUniqueIdCol);
			groupQuery.addJoin(new Join(Table.getTable("ADSMGroupGeneralDetails"),
					Table.getTable(riskTempTableName),
					new Criteria(frontLinkObjectIdCol, groupUniqueIdCol, QueryConstants.EQUAL)
					.or(new Criteria(backLinkObjectIdCol, groupUniqueIdCol, QueryConstants.EQUAL)), Join.INNER_JOIN));
			groupQuery.setCriteria(new	Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			
			SelectQuery computerQuery	= new SelectQueryImpl(new Table("ADSMComputerGeneralDetails"));
			Column computerUniqueIdCol = Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID");
			computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "SID_STRING"));
			computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "OBJECT_GUID"));
			computerQuery.addSelectColumn(computerUniqueIdCol);
			computerQuery.addJoin(new Join(Table.getTable("ADSMComputerGeneralDetails"),
					Table.getTable(riskTempTableName),
					new Criteria(backLinkObjectIdCol, computerUniqueIdCol, QueryConstants.EQUAL), Join.INNER_JOIN));
			computerQuery.setCriteria(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));	

			UnionQuery userGroupUnionQuery = new UnionQueryImpl(userQuery, groupQuery, false);
			UnionQuery unionQuery = new UnionQueryImpl(userGroupUnionQuery, computerQuery, false);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(unionQuery, connection);
			if(dataSet!=null)
			{
				while (dataSet.next())
				{
					String sidString = (String) dataSet.getValue("SID_STRING");
					String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
					privilegedObjectsSidList.add(sidString);
					privilegedObjectsGUIDList.add(objectGuid);
				}
			}
			// Well-known SIDs that are always treated as privileged
			privilegedObjectsSidList.add("S-1-5-9");
			privilegedObjectsSidList.add("S-1-5-10");
			privilegedObjectsSidList.add("S-1-5-18");
			privilegedObjectsSidList.add("S-1-3-0");
			// The SID list always has the four fixed entries, so a stored map is never empty and
			// the cache check at the top returns it on every later call for the domain.
			privilegedObjectsDetailsMap.put("SID_LIST", privilegedObjectsSidList);
			privilegedObjectsDetailsMap.put("GUID_LIST", privilegedObjectsGUIDList);
			domainVsPrivilegedObjectDetailsCache.put(domainName, privilegedObjectsDetailsMap);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return privilegedObjectsDetailsMap;
	}
	
	/**
	 * Groups the stored input values of the risk mapped to the report id by their INPUT_PROPERTIES
	 * name, keeping repeated names as several values in row order; only the first input mapping
	 * row is used.
	 */
	public static HashMap<String,ArrayList<String>> getReportFieldsCriteriaParams(Integer reportID)
	{
		HashMap<String,ArrayList<String>> fieldVsValue = new HashMap<String,ArrayList<String>>();
		try
		{
			Long riskId = REPORT_ID_VS_RISK_ID.get(reportID);
			DataObject dataObj = RiskReportInputUtil.getInputReportMappingId(riskId, null, null);
			if(!dataObj.isEmpty())
			{
				Row row = dataObj.getFirstRow("ADSMRiskReportInputMapping");
				Long reportInputMappingId = (Long)row.get("RISK_REPORT_INPUT_ID");
				Column column = Column.getColumn("ADSMRiskReportInputs","REPORT_INPUT_ID");
				Criteria criteria = new Criteria(column, reportInputMappingId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMRiskReportInputs", criteria);
				if(!dataObject.isEmpty())
                {	
					Iterator it = dataObject.getRows("ADSMRiskReportInputs");
					while(it.hasNext())
					{   
						ArrayList<String> fieldValuesList = new ArrayList<String>();
						Row inputTableRow = (Row)it.next();
						String fieldName = (String)inputTableRow.get("INPUT_PROPERTIES");
						String fieldValue = (String)inputTableRow.get("INPUT_VALUE");
						if(fieldVsValue.containsKey(fieldName))
						{
							fieldValuesList = fieldVsValue.get(fieldName);
						}
						fieldValuesList.add(fieldValue);
						fieldVsValue.put(fieldName, fieldValuesList);
					}
                }
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fieldVsValue;
		
	}
	
	/**
	 * Lists DNs of domain controller computers in the domain, matched through ROLE values stored
	 * as resource keys, plus the distinct OU DNs that contain them.
	 */
	public static HashMap getDCandDCOuDnList(String domainName)
	{   
		HashMap dcObjectDetails = new HashMap();
		ArrayList dcDNList = new ArrayList();
		ArrayList dcOUDNList = new ArrayList();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails","ROLE"), new String[]{"admp.reports.computer.customized_column_values.comp_role.domaincontroller","admp.reports.computer.customized_column_values.comp_role.rodc"}, QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", criteria);
			Iterator it = dataObject.getRows("ADSMComputerGeneralDetails");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				String dn = (String)row.get("DISTINGUISHED_NAME");
				String ouDN = (String)row.get("OU_DN_NAME");
				dcDNList.add(dn);
				if(!dcOUDNList.contains(ouDN))
				{
					dcOUDNList.add(ouDN);
				}
			}
			dcObjectDetails.put("DC_DN_LIST", dcDNList);
			dcObjectDetails.put("DC_OU_DN_LIST", dcOUDNList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return dcObjectDetails;
		
	}
	
	/**
	 * Widens the privileged set step by step: each round searches the index for entries whose
	 * TRUSTEE_SID is privileged and whose OBJECT_GUID is in the current GUID set, and their
	 * trustee GUIDs not seen before become the next round's set. The loop ends when a round finds
	 * no new GUID, which must happen since found GUIDs are never returned again.
	 */
	public static ArrayList getShadowAdmin(String indexName,HashMap<String,ArrayList> privilegedTrusteesDetails)
	{   
		ArrayList allShadowAdminGuids = new ArrayList();
		try
		{
			// The SID list stays the same in every round; only the GUID set changes.
			ArrayList privilegedTrusteesSIDList = privilegedTrusteesDetails.get("SID_LIST");
			ArrayList shadowAdminGuid = privilegedTrusteesDetails.get("GUID_LIST");
			Integer count;
			do {
				count = 0;
				ESQueryBuilder queryBuilder = new ESQueryBuilder("TRUSTEE_SID", privilegedTrusteesSIDList.toArray(),
						Integer.valueOf(9));
				queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder,
						new ESQueryBuilder("OBJECT_GUID", shadowAdminGuid.toArray(), Integer.valueOf(8)), "AND");
				ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexName, true);
				esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
				ArrayList resultList = esSearchRetriever.searchAndRetrieveAsList();
		        shadowAdminGuid = getShadowAdminsDetails(resultList, allShadowAdminGuids);
				allShadowAdminGuids.addAll(shadowAdminGuid);
				// count drives the loop, so a round with no new GUIDs ends it; an exception also
				// ends the search with the GUIDs gathered so far.
				if (shadowAdminGuid.size() > 0) {count = shadowAdminGuid.size();}
			}while (count!= 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return allShadowAdminGuids;
		
	}
	
	/**
	 * Collects TRUSTEE_OBJECT_GUID values from the search results that occur neither earlier in
	 * this batch nor in the running list, so each GUID is reported once across all rounds.
	 */
	public static ArrayList getShadowAdminsDetails( ArrayList<Map<String, Object>> resultList,ArrayList allShadowAdminGUIDList)
	{    
		ArrayList shadowAdminsGUIDList = new ArrayList();
		try
		{
		  for(int i=0; i<resultList.size();i++)
		  {
			 Map<String,Object> resultMap = resultList.get(i);
			 String trusteeObjectGuid = (String)resultMap.get("TRUSTEE_OBJECT_GUID");
			 if(!shadowAdminsGUIDList.contains(trusteeObjectGuid) && !allShadowAdminGUIDList.contains(trusteeObjectGuid))
			 {
				 shadowAdminsGUIDList.add(trusteeObjectGuid);
			 }
		  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return shadowAdminsGUIDList;
	}
	
	/**
	 * Looks up the subcategory name by risk id; with a Long argument Java picks the Long overload
	 * below, which expects a subcategory id, so a risk id must be passed typed as Object to reach
	 * this method. Returns "" when no row exists, because the failed lookup is caught.
	 */
	public static String getRiskSubCategoryName(Object riskId) 
	{
		String subCategoryName = "";
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRisk"));
			query.addJoin(new Join("ADSMRisk", "ADSMRiskSubCategory",new String[] { "RISK_SUBCATEGORY_ID" }, 
					new String[] { "RISK_SUBCATEGORY_ID" },Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("ADSMRiskSubCategory", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMRisk","RISK_ID"), riskId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil
					.getCachedPersistence().get(query);
			Row subcategoryRows = dataObject.getFirstRow("ADSMRiskSubCategory");
			subCategoryName = (String) subcategoryRows.get("RISK_SUBCATEGORY_NAME");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return subCategoryName;
	}
	
	/**
	 * Bulk loads values by writing them to product.home/temp/<tableName>.txt, one line per value
	 * as "<id><delimiter><value>" with ids counting up from 1, then handing the file to
	 * DBUtil.dumpToDatabase with columnOrder and deleting it. For example values a and b become
	 * lines for ids 1 and 2.
	 */
	public static void addDataToDBUsingFileDumpMethod(String tableName, String columnOrder, ArrayList valueList) 
	{
		try {
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String dirName = System.getProperty("product.home")+File.separator+"temp"+File.separator;
			String fileName = dirName + tableName + ".txt";
			// The try-with-resources closes and flushes the writer before the dump reads the file.
			try (FileOutputStream fStream = new FileOutputStream(fileName, false); 
					OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding()); 
					PrintWriter writer = new PrintWriter(oStreamWriter, false);) 
			{
				AtomicInteger uniqueIdIndex = new AtomicInteger(1);
				String delimiter = queryGenerator.getFieldDelimiter();
				for (Object value : valueList) 
				{
					StringBuilder rowString = new StringBuilder(queryGenerator.getEscapedString(uniqueIdIndex));

					rowString.append(delimiter).append(queryGenerator.getEscapedString(String.valueOf(value)));
					uniqueIdIndex.incrementAndGet();
					writer.println(rowString);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			DBUtil.dumpToDatabase(tableName, fileName, queryGenerator, columnOrder);
			FileManager.deleteFile(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a random number from 0 to 999999999 after an underscore, for example
	 * "RiskTemp_123456789", and draws again until no table of that name exists.
	 */
	public static String getTempTableNme(String tableName)
	{
		SecureRandom secureRandom = new SecureRandom();
		Long generationId = (long) secureRandom.nextInt(1000000000);
		String generatedTableName = tableName + "_" + generationId;
		while (DynamicTableUtil.isTableExists(generatedTableName)) 
		{
			secureRandom = new SecureRandom();
			generationId = (long) secureRandom.nextInt(1000000000);
			generatedTableName = tableName + "_" + generationId;
		}
		return generatedTableName;
	}
	
	/**
	 * Returns the subcategory's name by its id, "" when the id is unknown or the lookup fails; the
	 * query goes through the cached persistence.
	 */
	public static String getRiskSubCategoryName(Long riskSubCatId) 
	{
		String subCategoryName = "";
		try 
		{
			DataObject dataObject = CommonUtil
					.getCachedPersistence()
					.get("ADSMRiskSubCategory",
							new Criteria(Column.getColumn("ADSMRiskSubCategory",
									"RISK_SUBCATEGORY_ID"), riskSubCatId,
									QueryConstants.EQUAL));
			Row subcategoryRows = dataObject.getFirstRow("ADSMRiskSubCategory");
			subCategoryName = (String) subcategoryRows.get("RISK_SUBCATEGORY_NAME");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return subCategoryName;
	}
	
	/**
	 * When the request's excludePermAttrs is true and the report is not the broken inheritance
	 * report, appends to subList every Security view column that is neither already present nor a
	 * trustee attribute. New entries get PRIORITY_ID values that continue after cols, for example
	 * 6, 7 and so on when cols has 5 entries.
	 */
	public static void updateSaveViewCosList(HttpServletRequest request,Integer reportId,Long loginId,AdventNetResourceBundle rb,ArrayList<Properties> subList,JSONArray cols) 
	{
		try {
			boolean excludePermAttrs = Boolean.FALSE;
			boolean includeOnlyTrusteeAttribute = Boolean.FALSE;
			if (request.getParameter("excludePermAttrs") != null) 
			{
				excludePermAttrs = Boolean.parseBoolean(request.getParameter("excludePermAttrs"));
			}
			if (!reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID))
			{
				includeOnlyTrusteeAttribute = excludePermAttrs;
			}
			if(includeOnlyTrusteeAttribute)
			{
					JSONArray columns = ReportAttributeHandler.getInstance().getViewIndexFieldColumns(reportId,"Security", loginId, rb, new JSONArray());
					int j = 1;
					for (int i = 0; i < columns.length(); i++) {
						JSONObject attributeProp = (JSONObject) columns.get(i);
						Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
						// A column counts as present when any property value of any existing entry
						// equals its attribute id.
						boolean isExsits = subList.stream()
								.anyMatch(p -> p.entrySet().stream()
								.anyMatch(en -> en.getValue().equals(attribId)));
						if (!isExsits && !Arrays.asList(RiskAssessmentConstants.TRUSTEE_ATTRIBUTE_IDS).contains(attribId)) {
							Properties properties = new Properties();
							properties.put("ATTRIB_ID", attribId);
							properties.put("PRIORITY_ID", (new Integer(cols.length() + j)));
							j++;
							subList.add(properties);
						}
					}
				}
			
		} catch (Exception e) {e.printStackTrace();}
	}
}
