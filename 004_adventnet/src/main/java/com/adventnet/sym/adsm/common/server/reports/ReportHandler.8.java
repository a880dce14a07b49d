package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

public class ReportHandler
{
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	//runMgmtReport method for generating autoRequest report based on given params.
	public static ArrayList runMgmtReport(AutoRequestInterface robo,Integer reportId,Hashtable containerList,Hashtable excludedOUListHash,Hashtable domainVsExcludeChildOU,boolean isADGuid, ReportFilterConfig reportFilterConfig)
	{
		
		ArrayList guidList = new ArrayList();
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
			Long generationId = 0l; 
			// Stays 0 when the report task is never run or fails, and is still passed on to
			// updateMgmtReport below.
			if(reportId !=0)
			{
				ReportTask listener = null;
				DataObject obj=getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String)r.get("CLASS_NAME");				 
				// CLASS_NAME must name a ReportTask with a public no-arg constructor. Otherwise
				// the outer catch swallows the error and an empty list is returned.
				Class classToInvoke = Class.forName(className.trim());								
				listener = (ReportTask)classToInvoke.newInstance();
				listener.init(r);
				
				// The delegated OU map is set only when OU-based delegation is switched on.
				// Otherwise the listener keeps whatever init(r) gave it.
				if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
					Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(robo.getCreatedBy(),AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
					listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
				}
				
				Criteria reportFilterCriteria = null; 
				ArrayList<String> tableNames = new ArrayList<String>();
				// Failures here are logged and ignored, so shutDownQueue and updateMgmtReport
				// still run with whatever criteria and table names were built up to that point.
				try{
					String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
					String domainName=robo.getDomainName();
					Hashtable dnDomainNameMap = new Hashtable();
					Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(robo.getCreatedBy());
					dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");
					
					// A caller-supplied config is used as is. Only a missing one is built and
					// initialised from the request's sub-category and scheduler id.
					if(reportFilterConfig == null){
						reportFilterConfig = new ReportFilterConfig();
						reportFilterConfig.setRb(rb);
						reportFilterConfig.init(reportId,robo.getSubCategory(),robo.getSchedulerId());
					}
					Long initialTime = robo.getInitialTimeForRegenerateReport();
					// -1 marks a normal run, not a regeneration, so the config keeps its own
					// initial time.
					if(!initialTime.equals(-1L)) {
						reportFilterConfig.setInitialTimeForRegenerateReport(initialTime);
					}
					
					
					reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId+", Domain: "+robo.getDomainName()+", Domain :"+dn+", inputParams: "+reportFilterConfig.serializeToJsonObject());
					
					// Containers are keyed by the domain's default naming context, not by domain
					// name. A missing key gives null, and addAll then throws into the catch above.
					ArrayList containers=(ArrayList)containerList.get(dn);
					Boolean excludeChildOU = (Boolean) domainVsExcludeChildOU.get(domainName);
					ArrayList<String> excludedOUList = new ArrayList<String>();
					// Excluded OUs from every key are merged into one flat list, whatever domain
					// each key belongs to.
					Set<String> keys = excludedOUListHash.keySet();
					Iterator<String> itr = keys.iterator();
					while (itr.hasNext()) {
						String UnSelectedOUDNKey = itr.next();
						ArrayList UnSelectedOUDNList = (ArrayList) excludedOUListHash.get(UnSelectedOUDNKey);
						excludedOUList.addAll(UnSelectedOUDNList);
					}
					ArrayList selectedOUs = new ArrayList();
					// With child OUs excluded, the containers are used exactly as selected.
					// Otherwise they are reduced to parent OUs, with the excluded OUs taken into
					// account when there are any.
					if(excludeChildOU != null && excludeChildOU) {
						selectedOUs.addAll(containers);
					}
					else if(excludedOUList == null || excludedOUList.isEmpty()){
						selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(containers));
					}
					else{
						selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(containers, excludedOUList));
					}
						
					reportFilterConfig.setAutomationId(robo.getAutomationId());
					listener.setReportFilterConfig(reportFilterConfig);
					listener.setIsScheduler(true);
					listener.executeTask(selectedOUs,dnDomainNameMap, excludedOUListHash, domainVsExcludeChildOU, reportFilterConfig);
					generationId = listener.getGenerationId();
					
					String error = listener.getErrorMessageKeys();
					if(error != null){
						HashMap errorMap = new HashMap();
						errorMap.put("reportMsg", error);
						robo.setErrorCodeValues(AutomationConstants.EMPTY_REPORT_RESULT,errorMap);
					}

					// tableNames is filled as a side effect of these two calls and is later passed
					// on to updateMgmtReport.
					reportFilterCriteria = listener.getScheduledReportFilterCriteria(reportFilterCriteria, reportFilterConfig, tableNames);
					Criteria columnFilterCriteria = reportFilterConfig.getColumnFilterCriteria(tableNames,robo.getDomainName(),robo.getCreatedBy(),reportId,r,generationId,true, rb);
					// Merges the two filters: if both are null the result is null; if only one is
					// set, that one is used; if both are set, they are ANDed together.
					reportFilterCriteria = reportFilterCriteria==null?(columnFilterCriteria!=null?columnFilterCriteria:reportFilterCriteria):(columnFilterCriteria!=null?reportFilterCriteria.and(columnFilterCriteria):reportFilterCriteria);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}				
				                        
				// Runs even when task execution failed, so the listener's queue is always shut
				// down once a task was created.
				listener.shutDownQueue();
				updateMgmtReport(robo.getCreatedBy(),reportId,robo.getDomainName(),r,guidList,generationId,reportFilterCriteria,tableNames,isADGuid, reportFilterConfig);
			}
				                      
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return guidList;
	}

	/**
	 * Appends to guidList the OBJECT_GUID of every row in resultTableName stored under this
	 * generation id. Errors are printed, and the list keeps whatever was added before the failure.
	 */
	public static void updateMgmtReport(Long loginId ,Integer reportId,String propertyName,String resultTableName, ArrayList guidList, 
			Long generationId){

		try {
			Column col = Column.getColumn(resultTableName,"REPORT_GENERATION_ID");
			Criteria criteria = new Criteria (col,generationId,QueryConstants.EQUAL);

			DataObject dataObj = CommonUtil.getPersistence().get(resultTableName,criteria);
			CommonUtil.getPersistence().constructDataObject();
			Row r=null;
			
			//Collect the object GUIDs from the result table
			Iterator it = dataObj.getRows(resultTableName);
			while (it.hasNext()) {
				r = (Row) it.next();
				String guid = (String) r.get("OBJECT_GUID");
				guidList.add(guid);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to guidList the GROUP_ID of every O365 group not flagged as deleted that matches the
	 * filter.
	 */
	public static void updateO365MgmtReportForGroup(AutoRequestInterface robo,Integer reportId,String domainName,Row reportRow, ArrayList guidList, 
			Long generationId,Criteria reportsFilterCriteria,ArrayList<String> tableNames,ReportFilterConfig rfConfig){

		try {
			String baseTableName = "O365Groups";
			String reportName = (String)reportRow.get("REPORT_NAME");
			String adTableName = "ADSMGroupGeneralDetails";
			String key = "GROUP_ID";
			Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
			String splJoinTableName = (String)keyProps.get("TABLE_NAME");
			String splJoinKey = (String)keyProps.get("ATTRIB_COLUMN_NAME");
			ArrayList adTableNames = new ArrayList();
			
			//List of tables from ADSM which doesn't need additional Multi value join if present
			ObjectClass groupObjClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
			adTableNames.addAll(groupObjClass.getChildTables());
			adTableNames.addAll(groupObjClass.getMultiValueTables());

			if(!adTableNames.contains(adTableName)){
				adTableNames.add(adTableName);
			}
			
			boolean isExtraJoinNeeded = false;
			boolean isSplJoinNeeded = false;
			boolean useOUFilter = false;
			
			
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
			
			if(splJoinTableName !=null && !splJoinTableName.equalsIgnoreCase(adTableName)){
				isExtraJoinNeeded = true;
			}
			
			Criteria splJoinCrit = new Criteria(Column.getColumn(adTableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			ArrayList authOUList = new ArrayList();
			JSONArray selectedOUsJsonArray = new JSONArray();
			JSONArray unSelectedOUsJsonArray  = new JSONArray();
				
				
			sq.addSelectColumn(Column.getColumn(baseTableName,key));
			Criteria criteria = new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),true,QueryConstants.NOT_EQUAL);

			// A caller filter takes precedence. The built-in group-type filters for reports 49
			// (Security) and 50 (DistributionList) apply only when no filter is given.
			if(reportsFilterCriteria!=null){
				
				criteria = criteria.and(reportsFilterCriteria);
			}
			else if(reportId == 49){
				criteria = criteria.and(new Criteria(Column.getColumn(baseTableName,"GROUP_TYPE"),"Security",QueryConstants.EQUAL));
			}
			else if(reportId == 50){
				criteria = criteria.and(new Criteria(Column.getColumn(baseTableName,"GROUP_TYPE"),"DistributionList",QueryConstants.EQUAL));
			}
			sq.setCriteria(criteria);
			
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows(baseTableName);
			Row r;
			while (it.hasNext()) {
				r = (Row) it.next();
				String guid = (String) r.get(key);
				guidList.add(guid);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds one query over O365Users, optionally joined to AD, mailbox and filter tables, and
	 * appends the OBJECT_ID of each matching user to guidList.
	 */
	public static void updateO365MgmtReport(AutoRequestInterface robo,Integer reportId,String domainName,Row reportRow, ArrayList guidList, 
			Long generationId,Criteria reportsFilterCriteria,ArrayList<String> tableNames,ReportFilterConfig rfConfig){

		try {
			String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
			String baseTableName = "O365Users";
			String reportName = (String)reportRow.get("REPORT_NAME");
			String adTableName = "ADSMUserGeneralDetails";
			String key = "OBJECT_ID";//OBJECT_ID is on o365 table
			Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
			String splJoinTableName = (String)keyProps.get("TABLE_NAME");
			String splJoinKey = (String)keyProps.get("ATTRIB_COLUMN_NAME");
			String baseTableJoinKey = "IMMUTABLE_ID";
			ArrayList adTableNames = new ArrayList();
			
			//List of tables from ADSM which doesn't need additional Multi value join if present
			ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
			adTableNames.addAll(userObjClass.getChildTables());
			adTableNames.addAll(userObjClass.getMultiValueTables());

			if(!adTableNames.contains(adTableName)){
				adTableNames.add(adTableName);
			}
			
			boolean isExtraJoinNeeded = false;
			boolean isSplJoinNeeded = false;
			boolean useOUFilter = false;
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
			
			// When the AD mapping table is not the user general-details table, the link takes two
			// hops. The first goes from O365Users to the mapping table on IMMUTABLE_ID, and the
			// second from the mapping table to the AD table on OBJECT_GUID.
			if(splJoinTableName !=null && !splJoinTableName.equalsIgnoreCase(adTableName)){
				isExtraJoinNeeded = true;
			}
			
			Criteria splJoinCrit = new Criteria(Column.getColumn(adTableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			ArrayList authOUList = new ArrayList();
			JSONArray selectedOUsJsonArray = new JSONArray();
			JSONArray unSelectedOUsJsonArray  = new JSONArray();
			//if automation using ou filter then only need to filter OUs in criteria.
			for (Object container: robo.getContainerList())
			{
				selectedOUsJsonArray.put(container);
			}
			for (Object exContainer: robo.getExcludedContainerList())
			{
				unSelectedOUsJsonArray.put(exContainer);
			}
			boolean excludeChildOU = robo.getExcludeChildContainer();
			// The OU filter is skipped only when child OUs are included and no OU is selected. In
			// every other case, the OU scope is applied.
			if (excludeChildOU || (selectedOUsJsonArray==null || selectedOUsJsonArray.length() == 0)) {
				if (excludeChildOU)
				{
					useOUFilter = true;
				}
			}
			else
			{
				useOUFilter = true;
			}
			Criteria ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray,unSelectedOUsJsonArray,authOUList, excludeChildOU);
			if(ouCrit != null){
				splJoinCrit = splJoinCrit.and(ouCrit);
			}
			
			// Join type 2 is used when the OU scope must limit the result; otherwise type 1 is
			// used. The values are passed to Join unchanged.
			Integer joinType = 2;
			if(!useOUFilter){
				joinType = 1;
			}
			
			Criteria isDeletedCrit = new Criteria(Column.getColumn(adTableName,"IS_DELETED"),1,QueryConstants.EQUAL);
			Join splJoin = null;
			Join extraJoin = null;
			Criteria joinCrit = new Criteria(Column.getColumn(baseTableName,baseTableJoinKey),Column.getColumn(splJoinTableName,splJoinKey),QueryConstants.EQUAL);
			// The domain, OU and IS_DELETED criteria are placed on the last join that reaches the
			// AD table: the direct join, or the second hop when two hops are needed.
			if(isExtraJoinNeeded){
				splJoin = new Join(baseTableName, splJoinTableName,joinCrit, joinType);
			}
			else{
				splJoin = new Join(baseTableName, splJoinTableName,joinCrit.and(isDeletedCrit).and(splJoinCrit), joinType);
			}
			if(isExtraJoinNeeded){
				joinCrit = new Criteria(Column.getColumn(splJoinTableName,"OBJECT_GUID"),Column.getColumn(adTableName,"OBJECT_GUID"),QueryConstants.EQUAL);
				extraJoin = new Join(baseTableName, adTableName,joinCrit.and(isDeletedCrit).and(splJoinCrit), joinType);
			}
			
			
			// Moves the base table to index 0, so the loop below, which starts at 1, never joins
			// the base table to itself.
			tableNames.remove(baseTableName);
			tableNames.add(0,baseTableName);
			
			boolean isADJoinRequired = false;
			//Add A/D table to report filter if exclude A/D user opted.
			if(rfConfig != null){
				List<AdmpInput> inputList = rfConfig.getInputList();
				for(AdmpInput admpInput:inputList){
					// Only a single-valued "excludeADUser" input turns on the AD table join. If it
					// occurs more than once, the last one wins.
					if(!admpInput.getIsMultiple() && admpInput.getName().equalsIgnoreCase("excludeADUser")){
						isADJoinRequired = Boolean.valueOf(admpInput.getValue());
					}
				}
			}
			if(isADJoinRequired && !tableNames.contains(adTableName)){
				tableNames.add(adTableName);
			}
			
			ArrayList joinsList = new ArrayList();
			ArrayList<Join> adTableJoins = new ArrayList<Join>();
			//Join each filter table to the report query.
			for (int tableNameIndex = 1;tableNameIndex < tableNames.size();tableNameIndex++) {
				String table = tableNames.get(tableNameIndex);
				// Tables outside the user's AD tables are joined directly to O365Users on
				// OBJECT_ID. O365Mailboxes is the exception and links through EXT_OBJECT_ID.
				if(!adTableNames.contains(table)){
					if(table.equalsIgnoreCase(adTableName) || table.equalsIgnoreCase(splJoinTableName)){
						continue;
					}
					if(table.equalsIgnoreCase("O365Mailboxes")){
						joinCrit = new Criteria(Column.getColumn(baseTableName,key),Column.getColumn(table,"EXT_OBJECT_ID"),QueryConstants.EQUAL);
						joinsList.add(new Join(baseTableName, table,joinCrit, 2));
					}
					else{
						joinCrit = new Criteria(Column.getColumn(baseTableName,key),Column.getColumn(table,key),QueryConstants.EQUAL);
						joinsList.add(new Join(baseTableName, table,joinCrit, 2));
					}
				}
				else{
					// Any AD-side table requires the AD join. The AD table and the mapping table
					// themselves are skipped here because the special joins add them.
					isSplJoinNeeded = true;
					if(table.equalsIgnoreCase(adTableName) || table.equalsIgnoreCase(splJoinTableName)){
						continue;
					}
					joinCrit = new Criteria(Column.getColumn(adTableName,"UNIQUE_ID"),Column.getColumn(table,"UNIQUE_ID"),QueryConstants.EQUAL);
					joinCrit = joinCrit.and(isDeletedCrit).and(splJoinCrit);
					adTableJoins.add(new Join(adTableName,table,joinCrit,1));
				}
			}
			// AD child-table joins go after the other filter joins, since they depend on
			// adTableName being joined first.
			joinsList.addAll(adTableJoins);
			
			if(isSplJoinNeeded || useOUFilter){//AD join is needed for AD table columns or for the OU scope
				// The special join is put first, with the second hop right after it, so the AD
				// table is joined before any join that refers to it.
				joinsList.add(0,splJoin);
				if(isExtraJoinNeeded){
					joinsList.add(1,extraJoin);
				}
			}
			// Report 53 needs mailbox size data. The mailbox join is placed at index 0, then the
			// size join at 1, so each table is joined before it is used.
			if(reportId == 53){
				
				joinCrit = new Criteria(Column.getColumn(baseTableName,key),Column.getColumn("O365Mailboxes","EXT_OBJECT_ID"),QueryConstants.EQUAL);
				joinsList.add(0,new Join(baseTableName,"O365Mailboxes",joinCrit,2));
				joinCrit = new Criteria(Column.getColumn("O365Mailboxes",key),Column.getColumn("O365MailboxSize",key),QueryConstants.EQUAL);
				joinsList.add(1,(new Join("O365Mailboxes","O365MailboxSize",joinCrit,2)));
			}
			sq.addSelectColumn(Column.getColumn(baseTableName,key));
			for(Object join:joinsList){
				sq.addJoin((Join) join);
			}
			RVReqParams reqParams = new RVReqParams();
			reqParams.setRFConfig(rfConfig);
			Criteria criteria = new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),true,QueryConstants.NOT_EQUAL);
			if(reportId == 44 || reportId == 45){
				// For report 44, IS_LICENSED must be true; for report 45, it must be false.
				criteria = criteria.and(new Criteria(Column.getColumn("O365Users","IS_LICENSED"),reportId.equals(44),QueryConstants.EQUAL));
			}
			else if(reportId == 53){
				Criteria inactiveUserCriteria = TableViewQueryHandler.waadInactiveUserReportCriteria(reqParams,(long) reportId.intValue());
				if(inactiveUserCriteria != null){
					criteria = criteria.and(inactiveUserCriteria);
				}
			}
			else if(reportId == 78){
				Criteria inactiveUserCriteria = TableViewQueryHandler.waadInactiveUserReportCriteria(reqParams,(long) reportId.intValue());
				if(inactiveUserCriteria != null){
					criteria = criteria.and(inactiveUserCriteria);
				}
			}
			if(reportsFilterCriteria != null){
				
				criteria = criteria.and(reportsFilterCriteria);
			}
			Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			Long o365AccountId = (Long)o365AccProps.get("O365_ACCOUNT_ID");
			// Limits the result to users of the O365 account mapped to this domain.
			criteria = criteria.and(new Criteria(Column.getColumn("O365Users","O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL));
			String ompReportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
			// When the AD report has a matching O365 report, the result is also restricted by that
			// report's generation criteria, if there are any.
			if(ompReportName != null){
				Long ompReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(ompReportName);
				Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, ompReportId);
				if(reportGenIdCriteria != null){
					criteria = criteria.and(reportGenIdCriteria);
				}
			}
			
			
			sq.setCriteria(criteria);
			
			System.out.println("Final Query for scheduled Automation task :: "+RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows(baseTableName);
			Row r;
			
			//Collect the object ids from the query result
			while (it.hasNext()) {
				r = (Row) it.next();
				String guid = (String) r.get(key);
				guidList.add(guid);
			}
			reportLogger.log(Level.FINE, "Automation updateO365MgmtReport, filtered guid list: "+guidList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
