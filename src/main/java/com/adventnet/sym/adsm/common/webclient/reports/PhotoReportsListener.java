/*
 * Builds an LDAP filter for user accounts that have, or lack, one chosen photo attribute, runs
 * that search on a background Action thread for each selected container, and reads the stored rows
 * back through a joined database query. start serves an interactive request from request and
 * session attributes and returns once the thread is started. executeTask serves a scheduled run
 * from a ReportFilterConfig and sleeps in 200 ms steps until isCompleted is true, then records the
 * generation as finished. Both build the same filter and register the queue and result table
 * before starting Action. getRows pages, sorts and filters the rows of one generation, and
 * fillResult turns their columns into display values, swapping photo file names for image content
 * or a default avatar.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoListener;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PhotoReportsListener extends AbstractListener  {
	/**
	 * Codes for the attrType input; each picks which attribute the filter tests for presence.
	 */
	public static final int THUMBNAILPHOTO_ATTR = 1;
	public static final int THUMBNAILLOGO_ATTR = 2;
	public static final int JPEGPHOTO_ATTR = 3;
	public static final int PHOTO_ATTR = 4;
	
	/**
	 * Values of the reportType input: 1 keeps users where the chosen attribute is present, 0
	 * negates that test.
	 */
	public static final int USERS_WITH_PHOTO = 1;
	public static final int USERS_WITHOUT_PHOTO = 0;
	
	/**
	 * Action.run calls the six-argument overload with the built filter, so this variant has no
	 * work here.
	 */
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

	}
	
	
	/**
	 * Hands the filter built in start or executeTask to ADHandler.getUsersWithPhoto, which is
	 * given the listener to report through.
	 */
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, String searchString, NativeListener listener) throws Exception {
		ADHandler.getUsersWithPhoto(domainName, loginId, distinguishedName, attributeList, searchString, listener);
	}

	protected void checkAttributeList(ArrayList attributeList) {

	}
	/**
	 * Any missing request attribute or unparsable input throws inside the try, is printed, and the
	 * report thread is never started.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			// The outer AND is left open here; the photo clause appended below closes both itself
			// and this AND.
			String query = "(&(" + "objectCategory=person" + ")(" + "objectClass=user" + ")(!(" + "sAMAccountType=805306370" + "))";
			ArrayList attrTypeInputList = (ArrayList) request.getAttribute("attrType");
			// attrType comes from the first entry of the "attrType" input list; a null or
			// non-numeric value makes parseInt throw.
			int attrType = Integer.parseInt((String) ((Hashtable) attrTypeInputList.get(0)).get("INPUT_PROPERTY_VALUE"));
			int reportType = USERS_WITH_PHOTO;
			ArrayList reportTypeList = (ArrayList) request.getAttribute("reportType");
			// A null reportType value keeps the default of 1, so the filter then matches users
			// that have the photo.
			if(((Hashtable) reportTypeList.get(0)).get("INPUT_PROPERTY_VALUE") != null) {
				reportType = Integer.parseInt((String) ((Hashtable) reportTypeList.get(0)).get("INPUT_PROPERTY_VALUE"));
			}
			// With reportType 1 and attrType 3 the filter ends "(jpegPhoto=*))". With reportType 0
			// it ends "(!(jpegPhoto=*)))".
			if(USERS_WITH_PHOTO == reportType) {
				query = query+"(";
			}
			else if(USERS_WITHOUT_PHOTO == reportType) {
				query = query+"(!(";
			}
			
			if(attrType == THUMBNAILPHOTO_ATTR){
				query = query + "thumbnailPhoto=*))";
			}else if(attrType == THUMBNAILLOGO_ATTR){
				query = query + "thumbnailLogo=*))";
			}else if(attrType == JPEGPHOTO_ATTR){
				query = query + "jpegPhoto=*))";
			}else if(attrType == PHOTO_ATTR){
				query = query+"photo=*))";
			}
			if(USERS_WITHOUT_PHOTO == reportType) {
				query = query+")";
			}
			
			
            

			
			// getDescription is called with the report's domain list as its single argument, and
			// its return value is not used.
			String reportDomains = getReportDomains(domains);
			getDescription(new Object[] {reportDomains});
			ArrayList objectIds = getObjIdList();
			// Both registration IDs are stored in fields before the Action thread is started.
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// Falls back to server.home when product.home is not set.
			String productHome = System.getProperty("product.home");
			if(productHome == null){
				productHome = System.getProperty("server.home");
			}
			// One folder is created for every photo attribute in every domain, not just the chosen
			// attribute: two domains give eight folders. mkdirs returns false for a folder that
			// already exists, and that result is ignored.
			String photoAttribute[] = {"thumbnailPhoto", "thumbnailLogo", "jpegPhoto", "photo"};
			for(int index=0; index < domains.size(); index++){
				for(int pAttrIndex = 0; pAttrIndex < photoAttribute.length; pAttrIndex++){
					String domainDN = (String)domains.get(index);
					String path = "webapps"+File.separator+"adsm"+File.separator+"temp"+File.separator+"userPhotos"+File.separator+photoAttribute[pAttrIndex]+File.separator+domainDN;
					File file = new File(productHome + File.separator+ path);
					file.mkdirs();
				}
			}

			// The attribute list passed in and the container exclusions from the request go to the
			// thread; start does not wait for it to finish.
			Action action = new Action(rb, loginId, containerList, attributeList, this, dnDomainNameMap, query, excludeContainerHash);
			action.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Scheduled form of start: inputs come from the config, the generation is recorded, and this
	 * thread blocks until the search completes.
	 */
	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig){
		try 
		{
			reportLogger.log(Level.INFO,"Execute Task Started ");
			this.loginId = reportFilterConfig.getLoginId();
			// Reset before the thread starts, so the wait loop below cannot exit on a true value
			// left over from an earlier run.
			isCompleted = false;        
			
			int reportType = USERS_WITH_PHOTO;
			int attrType = 1;
			// Inputs are matched by name; a missing reportType or attrType keeps its default of 1,
			// so the report looks for users with a thumbnailPhoto. Integer.valueOf throws on a
			// non-numeric value, and the outer catch then ends the task.
			for(AdmpInput admpInput : reportFilterConfig.getInputList())
			{
				if(admpInput.getName().equals("reportType")){
					reportType = Integer.valueOf(admpInput.getValue());
				}
				if(admpInput.getName().equals("attrType")){
					attrType = Integer.valueOf(admpInput.getValue());
				}
			}
			
			String query = "(&(" + "objectCategory=person" + ")(" + "objectClass=user" + ")(!(" + "sAMAccountType=805306370" + "))";
			if(USERS_WITH_PHOTO == reportType) {
				query = query+"(";
			}
			else if(USERS_WITHOUT_PHOTO == reportType) {
				query = query+"(!(";
			}
			
			if(attrType == THUMBNAILPHOTO_ATTR){
				query = query + "thumbnailPhoto=*))";
			}else if(attrType == THUMBNAILLOGO_ATTR){
				query = query + "thumbnailLogo=*))";
			}else if(attrType == JPEGPHOTO_ATTR){
				query = query + "jpegPhoto=*))";
			}else if(attrType == PHOTO_ATTR){
				query = query+"photo=*))";
			}
			if(USERS_WITHOUT_PHOTO == reportType) {
				query = query+")";
			}
			
            System.out.println("PhotoReportListener.java - executeTask - query :: " + query);

			String schedulerDomains =  getSchedulerDomains(containerList,dnDomainNameMap);
			getDescription(new Object[] {schedulerDomains});
			// The generation id is set here, before any rows are produced; getRows later limits
			// the result table to this id.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// The exclusions come from the scheduler's OU settings, not from a request as in
			// start.
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
			// The attribute list returned here is used in place of one passed in by a caller.
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			
			Action action = new Action(rb, loginId, containerList, attrList, this, dnDomainNameMap, query, excludeContainerHash);
			action.start();
			// Only a true isCompleted ends this loop; an interrupted sleep is printed and the loop
			// keeps polling.
			while(!isCompleted)
			{	try
				{
					Thread.sleep(200);
				}
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
        }
		// Marks the generation with status 1 only after the wait; an exception earlier in the try
		// skips this update.
		ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
		reportLogger.log(Level.INFO,"Execute Task Completed ");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Worker thread that searches each container in turn through one shared listener, setting that
	 * listener's domain and child-OU flag before each search.
	 */
	private class Action extends Thread
	{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private AbstractListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		private AdventNetResourceBundle rb = null;
		private String searchString = null;
		private Hashtable excludeChildOUHash = null;

		public Action(AdventNetResourceBundle rb,Long loginId, ArrayList list, ArrayList attributeList, AbstractListener li, Hashtable map, String query, Hashtable excludeChildOUHash) {
			this.loginId = loginId;
			this.containerList = list;
			this.excludeChildOUHash = excludeChildOUHash;
			this.attributeList = attributeList;
			this.listener = li;
			// A null or empty filter leaves searchString null and only prints a message;
			// construction still succeeds.
			if(query != null && !query.equals("")){
				searchString = query;
			}else{
				System.out.println("Error in Getting searchString");
			}
			this.dnDomainNameMap = map;
			this.rb = rb;
			super.setName("PhotoReportsActionThread");
		}

		public void run() {
			// Variables are initialised once, and the queue properties are read once and reused
			// for every container.
			listener.initializeActionVariables();
			Hashtable tableProps = ListenerUtil.getQueueProps(listener);
			for (int i = 0; i < containerList.size(); i++) {
				try {
					String dn = (String) containerList.get(i);
					String domainName = (String) dnDomainNameMap.get(dn);
					// A container whose DN has no domain in the map is skipped with a printed
					// message.
					if(domainName != null)
					{
					// Defaults to false when the DN has no entry in the exclusion hash.
					Boolean isExcludeChildOU = false;
					if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn))
					{
						isExcludeChildOU = (Boolean) excludeChildOUHash.get(dn);
					}
					listener.setIsExcludeChildOU(isExcludeChildOU);
					listener.setDomainName(domainName);
					// The base table is registered for this generation before each container's
					// search, and updateQueue runs after the search returns.
					DBQueue.getInstance().registerForUpdation(listener.baseTableName, listener.getGenerationId(), tableProps);
                                        reportLogger.log(Level.INFO, "Getting the Photo based reports from the domain "+domainName);
					doAction(domainName, loginId, dn, attributeList, searchString, listener);
					listener.updateQueue();
					}
					else // DomainName = null
					{
						System.out.println("Error - Selected OU has been moved in Ad manually"+dn);
					}
				}
				catch (LocalizedException e) {
	                e.printStackTrace();
	                listener.setErrorMessage(e.getMessage(rb));
	                System.out.println("LocalizedException: - "+listener.errorMessage);
	            }
				catch (Exception e) {
					e.printStackTrace();
					listener.setErrorMessage(e.getMessage());
				}
			}
                        reportLogger.log(Level.INFO, "Completed the Reports Count : " + listener.totalCount);	
			// Reached after every container has been tried, including containers that failed.
			listener.completedAction();
		}
	}
	
    //Results
	public ArrayList getRows(ArrayList attributeList, java.util.Properties attributeProp, boolean ascending,
			int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria,
			Criteria columnSearchCriteria, ArrayList reportFilterTableNames)
	{
		// Delegates with this listener and its own generation, table and key, with no request
		// parameters, no intersect and not as a scheduled report.
		return getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects,
				multipleValuesSids, reportFilterCriteria,columnSearchCriteria, tableKey, reportFilterTableNames, null, null, false);
	}

	/**
	 * Builds a query on the table of the first non-relational attribute, joins each other needed
	 * table on tableKey, and joins a derived table of result-table keys so that only this
	 * generation's rows come back. Returns null if anything throws.
	 */
	public static ArrayList getRows(AbstractListener listener, Long generationId,String resultTableName, ArrayList attributeList,
						java.util.Properties attributeProp, boolean ascending, int startIndex, int numOfObjects,
						Hashtable multipleValuesSids, Criteria reportFiltercriteria, Criteria columnSearchCriteria,String tableKey,
						 ArrayList<String> reportFilterTableNames, ReportReqParams reqParams, String interSect, boolean isScheduledReport)
	{
		
		Connection connection = null;
		ArrayList resultList = null;
		DataSet dataSet = null;
		try
		{
			ArrayList selectColumnList = new ArrayList();
			String baseTableName = null;
			ArrayList tableNames = new ArrayList();
			boolean relationalTypePresent = false;
			Boolean isTempTableResult = Boolean.FALSE;
			// When a temp result table exists for the generation, it is read instead, keyed by
			// UNIQUE_ID, and the generation criterion below is not applied to it.
			if (ReportHandler.useTableName(resultTableName)){
				String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				if(tempTableName != null)
				{
					isTempTableResult = Boolean.TRUE;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
			}
			// Attributes without a column definition are removed from the caller's own list before
			// the loop.
			ReportAttributeHandler.getInstance().removeAttribsWithoutColDef(attributeList);
			for(int i = 0; i < attributeList.size(); i++)
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				// Attributes of relational type 1 add no column; they only set the flag that gives
				// each row an entry in multipleValuesSids.
				if(relationalType.equals(new Integer(1)))
				{
					relationalTypePresent = true;
				}
				else
				{	
					String table = attributeProperties.getProperty("TABLE_NAME");
					if(baseTableName == null)
					{
						baseTableName = table;
					}
					Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
					selectColumnList.add(column);
					if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
					{
						tableNames.add(table);
					}
				}
			}
			// Columns needed for the on-click text are added without duplicates, along with their
			// tables.
			ArrayList onClickTextAttributeList = ReportResultUtil.getOnClickTextAttributes(listener.onClickText);
			for(int i = 0; onClickTextAttributeList != null && i < onClickTextAttributeList.size(); i++)
			{
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				
				// For ADSMFolderDetails the table of the sort attribute is used instead, so this
				// path reads attributeProp.
				if (table.equalsIgnoreCase("ADSMFolderDetails")) {
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = new Column(table, columnName);
				if(!selectColumnList.contains(column))
				{
					selectColumnList.add(column);
				}
				if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
				{
					tableNames.add(table);
				}
			}
			for(String reportFilterTableName : reportFilterTableNames)
			{
				if(!tableNames.contains(reportFilterTableName) && !reportFilterTableName.equalsIgnoreCase(baseTableName))
				{
					tableNames.add(reportFilterTableName);
				}
			}
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			String listenerBaseTable = listener.baseTableName;
			// The listener's base table is always joined, since the key column is read from it
			// below.
			if(!tableNames.contains(listenerBaseTable) && !listenerBaseTable.equalsIgnoreCase(baseTableName))
			{
				tableNames.add(listenerBaseTable);
			}
			for(int i = 0; i < tableNames.size(); i++)
			{
				String table = (String)tableNames.get(i);
				Join join= new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey}, 1);
				query.addJoin(join);
			}
			// The key column is added if absent; its position in selectColumnList later finds the
			// key in each row. With three attribute columns the key is fourth and is read as value
			// 4, because DataSet columns count from 1.
			Column keyColumn = Column.getColumn(listener.baseTableName,tableKey);
			if(!selectColumnList.contains(keyColumn))
			{
				selectColumnList.add(keyColumn);
			}
			Column objectGuidColumn = Column.getColumn(listener.baseTableName,"OBJECT_GUID");
			if(listener.reportId == 957){
				selectColumnList.add(objectGuidColumn);
			}
			query.addSelectColumns(selectColumnList);
			if(columnSearchCriteria != null)
			{
				query.setCriteria(columnSearchCriteria);
			}

			// Outside the intersect case, the subquery lists the result table's keys for this
			// generation, ANDed with any report filter, and the grouping leaves each key once.
			SelectQuery subInnerQuery = null;
			if(interSect != null && interSect.equalsIgnoreCase("true")) {
				subInnerQuery = ReportResultUtil.getIntersectSubquery(reqParams,resultTableName,generationId,tableKey);
			} else {
				subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
				subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
				Criteria resultTableCriteria = null;
				// For a temp table only the report filter applies; with no filter the subquery has
				// no criteria.
				if(isTempTableResult)
				{
					if(reportFiltercriteria != null)
					{
						resultTableCriteria = reportFiltercriteria;
					}
				}
				else
				{
					 resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
					 if(reportFiltercriteria != null)
					{
						resultTableCriteria = resultTableCriteria.and(reportFiltercriteria);
					}
				}
				subInnerQuery.setCriteria(resultTableCriteria);
				ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
				groupByColumnsList.add(Column.getColumn(resultTableName, tableKey));
				GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
				subInnerQuery.setGroupByClause(groupByClause);
			}
			// A startIndex of -1 means no range, so every matching row is returned.
			if(startIndex != -1)
			{
				query.setRange(new Range(startIndex, numOfObjects));
			}
			// Rows are sorted only when attributeProp names a table.
			if(attributeProp!=null && attributeProp.getProperty("TABLE_NAME")!=null)
			{
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"), attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
				query.addSortColumn(sortcolumn);
			}
			DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
			// This join is what restricts the main query to the keys the subquery returns.
			query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[]{tableKey}, new String[]{tableKey}, 2));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			resultList = new ArrayList();
			String tempTableKeyValue = "";
			while(dataSet.next())
			{
				Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn)+1);
				
                                // For scheduled reports a row is skipped when its key equals the
                                // string kept from the previous kept row, so only adjacent repeats
                                // are dropped: keys A, A, B, A give A, B, A.
                                if(isScheduledReport
					  && guid != null) {
					//check if the existing guid is not same as previous one then only add the record in the list
					if(tempTableKeyValue.equals(guid))
					{
						continue;
					}
					tempTableKeyValue = guid.toString();
				}
				
				Hashtable resultTable = new Hashtable();

				fillResult(dataSet, resultTable, attributeList);
				ReportResultUtil.fillResult(dataSet, resultTable, onClickTextAttributeList);
				if(guid != null){
			        resultTable.put(tableKey, guid);
				}
				if(relationalTypePresent)
				{
					// Each row's key gets an empty Hashtable here, replacing any entry the map
					// already had for that key.
					multipleValuesSids.put(guid, new Hashtable());
				}
	            ReportResultUtil.fillOnClickText(listener.onClickText, resultTable);
				resultList.add(resultTable);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The DataSet and connection are closed whether the query succeeds or fails.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultList;
	}

	/**
	 * Relational attributes and columns with null values leave no entry in the result; an
	 * exception on one attribute is printed and the rest are still filled.
	 */
	public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList)
	{
		   for(int i=0; attributeList!=null && i < attributeList.size(); i++){
			   try{
				   Properties attributeProperties = (Properties)attributeList.get(i);

					Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
					if(!relationalType.equals(new Integer(1)))
					{
						String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

						if(dataSet.getValue(columnName)!=null){
							Object  obj = dataSet.getValue(columnName);
							// photo attributes hold a file name that is resolved to the image, with a default avatar fallback
							if(attributeId.intValue()==1203 || attributeId.intValue()==1221 || attributeId.intValue()==1222 || attributeId.intValue()==1223){
								String fileName = obj.toString();
								String hexValOfImage = "";
								if(fileName != null)
								{
									// The photo path joins the working directory and the stored
									// name with a backslash.
									String photo = (System.getProperty("user.dir")+"\\"+fileName);
									hexValOfImage = ModifyPhotoListener.getPhotoFileAsHexForReport(photo);
								}
								// When the file yields no hex content, the default avatar path is
								// passed on in place of the stored name.
								if(hexValOfImage ==null || hexValOfImage.equals(""))
								{
									fileName ="../webapps/adsm/emberapp/assets/images/avatar.png";
								}
                                result.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, fileName));
							}
							else{
                                result.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
							}
						}
					}
			   }
				catch(Exception e){
					e.printStackTrace();
				}
		   }
	}
	
	

}
