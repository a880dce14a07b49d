/*
 * Builds audit report data from the audit tables. getRowsForAuditReport and getRowsForNotification
 * query ADSMAuditDetails joined to ADSMAuditObjs and turn each row into a Hashtable of display
 * strings keyed by attribute id. getProperties reads each audited object's report id, user index,
 * folder index and workflow flags, sorts the ids into groups, hands each group to its own loader
 * and merges the results into one Hashtable. When isArchiveData is set, audit table names get "_"
 * plus archiveTime appended, so the same queries read an archived copy. Public entry points assign
 * the static bundle first because fillDetailsHashTable and fillUserProperties read that field, and
 * failures are printed and swallowed, so callers get partial or empty results instead of
 * exceptions.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;

public class HDTAuditSchedulerUtil {
	/**
	 * Only fillDetailsHashTable and fillUserProperties read this field directly; the other methods
	 * take a bundle parameter of the same name that shadows it. It holds whichever bundle the
	 * latest public call assigned.
	 */
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	// Report ids whose audited objects carry a user index
	static String[] creationIds = new String[]{"6001","6002","2006","3001","5004","10015"};
	/**
	 * Returns a Hashtable whose "resultList" key holds one Hashtable per audit row inside the time
	 * window. If anything throws, that key is absent and an empty Hashtable comes back. Values of
	 * attribute 11150 are also appended to object_ids as a side effect.
	 */
	public static Hashtable getRowsForAuditReport(Long[] resourceID,
		      long startTime, long endTime, ArrayList attributeList,
		      int startIndex, int range, boolean sortOrder, String sortColumn,
		      Criteria critval, Long webcentralID, ArrayList object_ids,
		      AdventNetResourceBundle rb, boolean isArchiveData, Long archiveTime) {
		
		// Set before querying so helpers that read the static bundle use this caller's bundle.
		HDTAuditSchedulerUtil.rb = rb;
		Hashtable result = new Hashtable();
	    ArrayList resultList = new ArrayList();
	    Connection connection = null;
	    DataSet dataSet = null;
	    try
	    {
	      // For archived data the table names carry the archive time as a suffix, e.g. archiveTime
	      // 42 gives ADSMAuditDetails_42 and ADSMAuditObjs_42. The attribute tables below get the
	      // same suffix.
	      String auditDetailsTable = isArchiveData ? "ADSMAuditDetails_"+archiveTime: "ADSMAuditDetails";
	      String auditObjsTable = isArchiveData ? "ADSMAuditObjs_"+archiveTime : "ADSMAuditObjs";
	      
	      SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
	      // AUDIT_TIME is bounded by two criteria, one built from startTime and one from endTime,
	      // combined with and.
	      Criteria criteria = new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(startTime), 4);
	      criteria = criteria.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(endTime), 6));
	      
	      // An empty resourceID array skips the LOGIN_ID filter, so rows from every login are
	      // returned. A null array throws on length, which leaves the result empty.
	      int resourcearrLen = resourceID.length;
	      if (resourcearrLen > 0)
	    	  criteria = criteria.and(new Criteria(Column.getColumn(auditDetailsTable, "LOGIN_ID"), resourceID, 8));
	      
	      // Extra caller criteria are and-ed onto the time and login filter.
	      if(critval != null){
	    	  criteria = criteria.and(critval);
	      }
	      
	      // The join on AUDIT_ID lets attribute columns come from either the details table or the
	      // objects table.
	      Join join = new Join(Table.getTable(auditDetailsTable), Table.getTable(auditObjsTable), new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, 2);
	      sq.setCriteria(criteria);
	      sq.addJoin(join);
	      Properties attributeProperties;
	      String table;
	      String columnName;
	      Column column;
	      ArrayList selectColumnList = new ArrayList();
	      // Each attribute Properties names a TABLE_NAME and an ATTRIB_COLUMN_NAME. Columns are
	      // selected in list order, and the same Properties later tell
	      // fillResultHashForAuditReport which column to read.
	      for (int i = 0; i < attributeList.size(); i++)
	      {
	    	table = "";
	    	attributeProperties = (Properties)attributeList.get(i);
	    	table = isArchiveData ? attributeProperties.getProperty("TABLE_NAME")+"_"+archiveTime : attributeProperties.getProperty("TABLE_NAME");
	    	columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
	    	column = Column.getColumn(table, columnName);
	    	// The requested sort is applied only when sortColumn equals one of the attribute
	    	// column names. Any other name falls through to the AUDIT_TIME default below.
	    	if ((sortColumn != null) && (sortColumn.equals(columnName))) {
	    		sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), sortOrder));
	    	}
	    	selectColumnList.add(column);
	      }
	      if (sq.getSortColumns().isEmpty()) {
	    	  sq.addSortColumn(new SortColumn(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), sortOrder));
	      }
	      // LOGIN_ID is always selected because fillResultHashForAuditReport reads it to resolve a
	      // full name for attribute 11151.
	      selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
	      sq.addSelectColumns(selectColumnList);
	      // A startIndex of -1 returns every matching row. Otherwise startIndex and range go
	      // straight into Range.
	      if (startIndex != -1) {
	    	  sq.setRange(new Range(startIndex, range));
	      }
	      RelationalAPI relationalAPI = RelationalAPI.getInstance();
	      connection = relationalAPI.getConnection();
	      dataSet = relationalAPI.executeQuery(sq, connection);
	      
	      ArrayList columnList = null;
	      // Each result row becomes its own Hashtable, and resultList keeps the query's sort
	      // order.
	      while (dataSet.next())
	      {
	    	Hashtable resultHash = new Hashtable();
	        fillResultHashForAuditReport(dataSet, resultHash, attributeList, webcentralID, object_ids, rb);
	        resultList.add(resultHash);
	      }
	      result.put("resultList", resultList);
	    }
		catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the data set and connection on both success and failure.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	    return result;
	}
	  
  	/**
  	 * Converts one DataSet row into resultHash, keyed by ATTRIB_ID. Attributes whose column is
  	 * null get no key. Each attribute runs in its own try, so a failure on one still lets later
  	 * attributes fill.
  	 */
  	private static void fillResultHashForAuditReport(DataSet dataSet, Hashtable resultHash, ArrayList attributeList, 
  			Long webcentralID, ArrayList objectIdList, AdventNetResourceBundle rb) {

  		Properties attributeProperties;
  		String columnName;
  		Integer attributeId;
  		Object obj = null;
  		String str;
  		Boolean isOrchestrationStatusToBeUpdated =  false;
  		for (int i = 0; (attributeList != null) && (i < attributeList.size()); i++) {
	  		try {
	  			attributeProperties = (Properties)attributeList.get(i);
	  			columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
	  			// ATTRIB_ID is read with get and cast, since it is stored as an Integer rather
	  			// than as a String property.
	  			attributeId = ((Integer)attributeProperties.get("ATTRIB_ID"));
	  			obj = null;
	  			if (dataSet.getValue(columnName) != null) {
	  				obj = dataSet.getValue(columnName);
	  			
	  				// Attribute 11151 with an empty or single-space value is replaced by the full
	  				// name for the row's LOGIN_ID.
	  				if ((attributeId.intValue() == 11151) && ((obj.toString().equalsIgnoreCase(" ")) || (obj.toString().equalsIgnoreCase("")))) {
	  					obj = rb.getString(WorkFlowUtil.getFullName((Long) dataSet.getValue("LOGIN_ID")));
	  				} else if (attributeId.intValue() == 11149) {
	  					str=obj.toString();
	  					if (NumberUtils.isNumber(str)) {
	  						str = OrchestrationUtil.getExecutionHistoryStatus(str, rb);
	  						if (str.equals(rb.getString("ads.incident_workflow.success"))) {
	  							isOrchestrationStatusToBeUpdated = true;
	  						}
	  					}
	  					str = str.replaceAll("\\<.*?>", "");
	  					str = EscapeUtil.deEscapeNewLineChars(str);
	  					obj = str;
	  				} else if (attributeId.intValue() == 11147) {
	  					// Only values containing the :BACKSLASH: marker go through scriptEscape;
	  					// other values pass unchanged.
	  					if (obj.toString().contains(":BACKSLASH:")) {
	  						obj = ClientUtil.scriptEscape(obj.toString());
	  					}
	  				} else if (attributeId.intValue() == 11150) {
	  					// Values of attribute 11150 go into the caller-supplied list and are also
	  					// stored in resultHash below.
	  					objectIdList.add(obj);
	  				} else if (attributeId.equals(11153)) {
	  					// Attribute 11153 becomes a bundle key: a value equal to Integer 1 gives
	  					// the success key, and any other value gives the failure key.
	  					if (obj.equals(1)) {
	  						obj = "admp.support.supportpage.success";
	  					} else {
	  						obj = "admp.support.supportpage.failure";
	  					}
	  				}
	  				// Every stored value, including the replaced ones, goes through the UI
	  				// customization and then a bundle lookup, so the 11153 keys above resolve to
	  				// their text here.
	  				resultHash.put(attributeId, rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj)));
	  			}
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  		}
  		}
  		// Runs after all attributes, so the forced success text overwrites whatever the loop
  		// stored under 11153.
  		if (isOrchestrationStatusToBeUpdated) {
  			resultHash.put(11153, rb.getString("admp.support.supportpage.success"));
  		}
  	}
  	
  	/**
  	 * Shortcut with no view-column filter and live tables only. The full overload still assigns
  	 * the static bundle.
  	 */
  	public static Hashtable getProperties(ArrayList<Long> objectIds, Long auditId, AdventNetResourceBundle rb, Hashtable resultList){
  		return getProperties(objectIds,auditId,rb,resultList,null,false,null);
  	}
  
  
  	/**
  	 * Returns one Hashtable that merges the per-object property rows from the layout, management,
  	 * file-server and user loaders. It also holds the keys orchestrationProps,
  	 * reqIdVsObjIdMapping, requestorDetails and wfDetails. When viewColumnList is given, it limits
  	 * which properties appear.
  	 */
  	public static Hashtable getProperties(ArrayList<Long> objectIds, Long auditId, AdventNetResourceBundle rb, Hashtable resultList, ArrayList viewColumnList, boolean isArchiveData, Long archiveTime) {
  		// Must be set first, because getMgmtProps and getUserProps reach helpers that read this
  		// static field.
  		HDTAuditSchedulerUtil.rb = rb;
  		Long[] listObjId = new Long[objectIds.size()];
  		listObjId = objectIds.toArray(listObjId);
  		
  		HashMap availableServerList = new HashMap();
  		Long userIndex = null;
  		Long auditId1 = null;

  		Hashtable layoutDetailsHash = new Hashtable();
  		Hashtable layoutWFDetailsHash = new Hashtable();
  		ArrayList mgmtObjectsList = new ArrayList();
  		Hashtable userDetailsHash = new Hashtable();
  		ArrayList objectIdList = new ArrayList();
  		Hashtable wfRequestvsObjectIdHash = new Hashtable();
  		Hashtable<Long, Long> fsmDetailsHash = new Hashtable<Long, Long>();
  		Hashtable<Long, Long> fsmWFDetailsHash = new Hashtable<Long, Long>();
  		Hashtable<Long, String> objectIdVsName = new Hashtable<Long, String>();

  		DataSet dataSet = null;
  		RelationalAPI relAPI = RelationalAPI.getInstance();
  		Connection connection = null;

  		try {
  			connection = relAPI.getConnection();
  			boolean hasRequestColumn = false;
  			String detailsTable = isArchiveData ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";
  			// The details table may lack REQUEST_ID. This flag stops fillHashValues from reading a
  			// column that checkCreateAction did not select.
  			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(detailsTable);
  			if (tableDef.hasColumn("REQUEST_ID")) {
  				hasRequestColumn = true;
  			}
  			// More than 5000 ids are queried in chunks of at most 5000, all filling the same group
  			// tables. For example, 12000 ids run as 0-5000, 5000-10000 and 10000-12000.
  			int chunkSize = 5000;
  			if (listObjId != null & listObjId.length > chunkSize) {
  				int objArraySize = listObjId.length;
  				for (int index = 0; index < objArraySize; index += chunkSize) {
  					Long[] subObjArray = Arrays.copyOfRange(listObjId, index, Math.min(index + chunkSize, objArraySize));
  					dataSet = checkCreateAction(subObjArray, connection, isArchiveData, archiveTime);
  					fillHashValues(dataSet, layoutDetailsHash, layoutWFDetailsHash, mgmtObjectsList, userDetailsHash, objectIdList, wfRequestvsObjectIdHash, fsmDetailsHash, fsmWFDetailsHash, objectIdVsName, hasRequestColumn);
  				}
  			} else {
  				dataSet = checkCreateAction(listObjId, connection, isArchiveData, archiveTime);
  				fillHashValues(dataSet, layoutDetailsHash, layoutWFDetailsHash, mgmtObjectsList, userDetailsHash, objectIdList, wfRequestvsObjectIdHash, fsmDetailsHash, fsmWFDetailsHash, objectIdVsName, hasRequestColumn);
  			}
  		} catch (Exception ex)  {
  			ex.printStackTrace();
  		} finally {
  			DBUtil.closeDataSetAndConnection(dataSet, connection);
  		}

  		ArrayList columnNameList = null;
  		ArrayList displayNameList = null;
  		ArrayList ldapNameList =null;
  		// With no viewColumnList, all three lists stay null, which getUserProps and
  		// fillDetailsHashTable treat as "include every property".
  		if(viewColumnList != null){
  			columnNameList = new ArrayList();
  			displayNameList = new ArrayList();
  			ldapNameList =new ArrayList();
  			for(Object listCol : viewColumnList){
  				// Entries come in two shapes: a HashMap keyed COL_NAME, LDAP_NAME and COLUMN_NAME,
  				// or a Hashtable keyed with the ATTRIB_ prefixes. A column goes to ldapNameList
  				// when it has an LDAP name; otherwise its display name goes to displayNameList.
  				if(listCol instanceof HashMap){
  					HashMap mapCol = (HashMap)listCol;
  					columnNameList.add(mapCol.get("COL_NAME").toString());
  					if(mapCol.get("LDAP_NAME")!= null){
  						ldapNameList.add(mapCol.get("LDAP_NAME").toString());
  					}else{
  						displayNameList.add(mapCol.get("COLUMN_NAME").toString());
  					}
  				}else{
  					Hashtable mapCol = (Hashtable)listCol;
  					columnNameList.add(mapCol.get("ATTRIB_COLUMN_NAME").toString());
  					if(mapCol.get("ATTRIB_LDAP_NAME")!= null){
  						ldapNameList.add(mapCol.get("ATTRIB_LDAP_NAME").toString());
  					}else{
  						displayNameList.add(mapCol.get("ATTRIB_DISP_NAME").toString());
  					}
  				}
  			}
  		}

  		// Later putAll calls replace earlier entries with the same key, so for an object id
  		// present in more than one group the last loader wins.
  		Hashtable resultHashTable = FcExecuteFormFlow.getMultipleObjPropsForAudit(layoutDetailsHash, auditId, rb, columnNameList, isArchiveData, archiveTime, resultList);
  		// Workflow layout details are read without the archive suffix, so the archive arguments
  		// are passed as false and null here.
  		resultHashTable.putAll(FcExecuteFormFlow.getMultipleObjPropsForAudit(layoutWFDetailsHash, auditId, rb, columnNameList,false,null, resultList));
  		resultHashTable.putAll(getMgmtProps(mgmtObjectsList, rb, auditId, resultList, objectIdVsName, displayNameList, ldapNameList, isArchiveData, archiveTime));
  		resultHashTable.putAll(FileServerMgmtUtil.getModificationResultForAuditExport(fsmDetailsHash, rb, isArchiveData, archiveTime));
  		resultHashTable.putAll(FileServerMgmtUtil.getWFModificationResultForAuditExport(fsmWFDetailsHash, rb));
  		resultHashTable.putAll(getUserProps(userDetailsHash, rb, auditId, resultList, columnNameList, isArchiveData, archiveTime));
  		resultHashTable.put("orchestrationProps", OrchestrationUtil.getOrchestrationPropsForReport(objectIdList, isArchiveData, archiveTime, auditId));
  		resultHashTable.put("reqIdVsObjIdMapping", wfRequestvsObjectIdHash);
  		// The set removes duplicate request ids before the workflow lookups, so three objects from
  		// one request yield one id.
  		HashSet<Long> reqIdSet = new HashSet(wfRequestvsObjectIdHash.values());
  		ArrayList<Long> reqIdList = new ArrayList(reqIdSet);
  		reqIdSet.clear();
  		resultHashTable.put("requestorDetails", WorkFlowUtil.getRequestsDetails(reqIdList, auditId, rb));
  		resultHashTable.put("wfDetails", WorkFlowUtil.getRequestWorkFlowDetails(reqIdList, auditId, rb));
  		return resultHashTable;
  	}

  	/**
  	 * Loads stored property rows for management objects. Property rows are appended by
  	 * fillDetailsHashTable in chunks of 5000 ids. When the details table has AUTHTOKEN_USED, one
  	 * more row carrying the token is appended.
  	 */
  	private static Hashtable getMgmtProps(ArrayList objectIdList, AdventNetResourceBundle rb, Long auditId, Hashtable resultList, Hashtable<Long, String> objectIdVsName, ArrayList displayNameList, ArrayList ldapNameList, boolean isArchiveData, Long archiveTime) {
  		Connection connection = null;
  		DataSet dataSet = null;
  		Long[] objIds = new Long[objectIdList.size()];
  		objIds = (Long[]) objectIdList.toArray(objIds);
  		Hashtable detailsHashTable = new Hashtable();
  		// Pre-seeding each id with an empty list lets fillDetailsHashTable append without checking
  		// for a missing list.
  		for (int i = 0; i < objIds.length; i++) {
  			detailsHashTable.put(objIds[i], new ArrayList());
  		}
  		try {
  			String objsTable = isArchiveData ? "ADSMAuditObjs_"+ archiveTime : "ADSMAuditObjs";
  			String propsTable = isArchiveData ? "ADSMAuditObjProps_"+ archiveTime : "ADSMAuditObjProps";
  			String detailsTable = isArchiveData ? "ADSMAuditDetails_"+ archiveTime : "ADSMAuditDetails";
  			SelectQuery sq = new SelectQueryImpl(Table.getTable(objsTable));
  			sq.addSelectColumn(Column.getColumn(propsTable, "PROP_LDAP_NAME"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "OBJECT_ID"));
  			sq.addSelectColumn(Column.getColumn(propsTable, "PROP_VALUE"));
  			sq.addSelectColumn(Column.getColumn(propsTable, "PROP_DISP_NAME"));
  			Join join = new Join(Table.getTable(objsTable), Table.getTable(propsTable), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
  			sq.addJoin(join);

  			RelationalAPI relAPI = RelationalAPI.getInstance();
  			connection = relAPI.getConnection();
  			Criteria crit = null;
  			int chunkSize = 5000;
  			// With an empty id list the loop runs zero times and every object keeps its empty
  			// list.
  			if (objIds != null) {
  				int objArraySize = objIds.length;
  				for (int index = 0; index < objArraySize; index += chunkSize) {
  					Long[] subObjArray = Arrays.copyOfRange(objIds, index, Math.min(index + chunkSize, objArraySize));
  					crit = new Criteria(Column.getColumn(objsTable, "OBJECT_ID"), subObjArray, 8);
  					// The same query object is reused; only its criteria changes per chunk.
  					sq.setCriteria(crit);

  					dataSet = relAPI.executeQuery(sq, connection);
  					fillDetailsHashTable(dataSet, detailsHashTable, displayNameList, resultList, ldapNameList,auditId);
  				}
  			} else {
  				dataSet = relAPI.executeQuery(sq, connection);
  				fillDetailsHashTable(dataSet, detailsHashTable, displayNameList, resultList, ldapNameList,auditId);
  			}

  			// Checked on the table definition because the AUTHTOKEN_USED column is not assumed to
  			// exist in every details table.
  			if (MetaTableHandler.getTableDefinitionByName(detailsTable).hasColumn("AUTHTOKEN_USED")) {
  				SelectQuery query = new SelectQueryImpl(new Table(detailsTable));
  				Criteria criteria = null;
  				if (objIds != null) {
  					criteria = new Criteria(Column.getColumn(detailsTable, "AUDIT_ID"), objIds, 8);
  				}
  				if (criteria == null) {
  					// The AUTHTOKEN_USED criterion is built against null and and-ed with the id
  					// filter when one exists.
  					criteria = new Criteria(Column.getColumn(detailsTable, "AUTHTOKEN_USED"), null, 1);
  				} else {
  					criteria = criteria.and(new Criteria(Column.getColumn(detailsTable, "AUTHTOKEN_USED"), null, 1));
  				}
  				query.setCriteria(criteria);
  				query.addSelectColumn(Column.getColumn(detailsTable, "AUTHTOKEN_USED"));
  				query.addSelectColumn(Column.getColumn(detailsTable, "AUDIT_ID"));
  				dataSet = relAPI.executeQuery(query, connection);
  				while (dataSet.next()) {
  					String authToken = (String) dataSet.getValue("AUTHTOKEN_USED");
  					Long auditId1 = (Long) dataSet.getValue("AUDIT_ID");
  					// The token row is appended to the list stored under the row's AUDIT_ID and
  					// labelled with the bundle's auth-token text.
  					ArrayList<Hashtable> arr = (ArrayList<Hashtable>) detailsHashTable.get(auditId1);
  					Hashtable row = new Hashtable();
  					row.put("AttrName", rb.getString("admp.auth_token_audit"));
  					row.put("AttrValue", authToken);
  					arr.add(row);
  					detailsHashTable.put(auditId1, arr);
  				}
  			}

  		} catch (Exception ex) {
  			ex.printStackTrace();
  		} finally {
  			DBUtil.closeDataSetAndConnection(dataSet, connection);
  		}
  		return detailsHashTable;
  	}

  	/**
  	 * Appends one or more AttrName/AttrValue rows per property row to the object's list, after
  	 * filtering by view columns and formatting by LDAP name. The loginId parameter receives the
  	 * audit id from getMgmtProps and is passed to the date and logon-hours formatters. A failure
  	 * on one row is printed and the loop continues.
  	 */
  	private static void fillDetailsHashTable(DataSet dataSet, Hashtable detailsHashTable, ArrayList displayNameList, Hashtable resultList, ArrayList ldapNameList,Long loginId) {
  		try {
  			while (dataSet.next()) {
  				try {
  				// The LDAP name is looked up in the static bundle, so rb must already hold the
  				// caller's bundle. The name checks below compare this looked-up text.
  				String ldapName = rb.getString((String) dataSet.getValue("PROP_LDAP_NAME"));
  				String dispName = (String) dataSet.getValue("PROP_DISP_NAME");
  				Long objid = (Long) dataSet.getValue("OBJECT_ID");
  				String propValue = (String) dataSet.getValue("PROP_VALUE");
  				ArrayList<Hashtable> objHashMap = (ArrayList) detailsHashTable.get(objid);
  				boolean isViewAvailableColumn = false;
  				// With no filter lists, every property is kept. Otherwise a property is kept when
  				// its display name, or its looked-up LDAP name, is listed.
  				if(displayNameList == null && ldapNameList==null){
  					isViewAvailableColumn = true;
  				}else if(displayNameList!= null && displayNameList.contains(dispName)){
  					isViewAvailableColumn = true;
  				}else if(ldapNameList!=null && ldapNameList.contains(ldapName)){
  					isViewAvailableColumn = true;
  				}

  				if(isViewAvailableColumn){
  					if (ldapName.equalsIgnoreCase("accountExpires")) {
  						// accountExpires values 0 and -1 become the never-expires text. Other
  						// all-digit values are treated as a file-time number and turned into a
  						// date. Non-digit values pass unchanged to localization.
  						if (!propValue.equals("0") && !propValue.equals("-1")) {
  							if (propValue.matches("\\d+")) {
  								propValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(propValue), rb, loginId);
  							}
  						} else {
  							propValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
  						}
  						propValue = ClientUtil.getLocalizedString(rb, propValue);
  					} else if (ldapName.equalsIgnoreCase("pwdLastSet")) {
  						propValue = DateTimeUtil.getDaysSincePasswordSetForAudi(propValue);
  						propValue = ClientUtil.getLocalizedString(rb, propValue);
  					} else if (ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("members")) {
  						int flag = 0;
  						for (int i = 0; i < objHashMap.size(); i++) {
  							if (objHashMap.get(i).get("AttrName").equals("memberOf")) {
  								Hashtable tmp = objHashMap.get(i);
  								tmp.put("AttrValue", (tmp.get("AttrValue") + ", " + "[" + propValue + "]"));
  								flag = 1;
  								break;
  							} 
  						}
  						if (flag == 1) {
  							continue;
  						}					
  						propValue = "[" + propValue + "]";
  					} else if (ldapName.equalsIgnoreCase("userWorkstations")) {
  						// An empty or null workstation list is shown as the bundle's
  						// allow-all-computers text.
  						if (propValue == null || propValue.equalsIgnoreCase("")) {
  							propValue = rb.getString("admp.mgmt.user_mgmt.user_workstats.input.allow_all_computers");
  						}
  					} else if (ldapName.equalsIgnoreCase("password")) {
  						// Passwords are decrypted, then masked character for character when hiding
  						// is on and either resultList is null or the share-after-workflow
  						// parameter is not true. For example, "abc" shows as "***", and an empty
  						// password shows as "*****".
  						propValue = CommonUtil.decrypt(propValue);
  						if (PasswordUtil.getHidePasswordValue() && (resultList == null || (resultList != null && !Boolean.valueOf(ADSMPersUtil.getSyMParameter("SHARE_PASSWORD_AFTER_WFTASK_EXECUTION"))))) {
  							propValue = propValue.replaceAll(".", "*");
  							if (propValue.length() == 0) {
  								propValue = "*****";
  							}
  						}
  					} else if (ldapName.equalsIgnoreCase("logonHours")) {
  						propValue = FcExecuteFormFlow.convertlogonHoursText(loginId, propValue, rb);
  					} else if (ldapName.equalsIgnoreCase("gPLink")) {
  						// gPLink values have their statusIcon arrow entries removed before
  						// display.
  						propValue = propValue.replaceAll(",\"statusIcon\":\"icn-line-arrow-(up|down)\"", "");
  					} else {
  						// All other values are localized and have escaped newlines restored.
  						propValue = ClientUtil.getLocalizedString(rb, propValue);
  						propValue = EscapeUtil.deEscapeNewLineChars(propValue);
  					}

  					// Split long values into rows of roughly 1000 characters, breaking at spaces
  					int i = 0;
  					// Values over 1000 characters are cut at the first space at or after each
  					// 1000-character mark. If there is no such space, or it lies within 500
  					// characters of the end, the rest goes in one piece. For example, length 2300
  					// with spaces at 1004 and 2010 gives 0-1004 and 1004-2300.
  					if (propValue.length() > 1000) {
  						while (i + 1000 < propValue.length()) {
  							Integer index = Integer.valueOf(propValue.indexOf(' ', i + 1000));
  							if (index.equals(Integer.valueOf(-1)) || index.intValue() + 500 > propValue.length()) {
  								index = Integer.valueOf(propValue.length());
  							}
  							String value = propValue.substring(i, index.intValue());
  							Hashtable row = new Hashtable();
  							row.put("AttrName", ldapName);
  							row.put("AttrValue", value);
  							objHashMap.add(row);
  							i = index.intValue();
  						}
  					}

  					// Writes any remainder the split did not cover. It still writes one row for an
  					// empty value, so the property appears with a blank.
  					if ((i < propValue.length()) || (propValue.length() == 0)) {
  						Hashtable row = new Hashtable();
  						row.put("AttrName", ldapName);
  						row.put("AttrValue", propValue.substring(i, propValue.length()));
  						objHashMap.add(row);
  					}
  				}
  				} catch (Exception ex) {
  					ex.printStackTrace();
  				}
  			}
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		}
  	}

  	/**
  	 * Runs one query over details joined to objects for the given object ids and returns the open
  	 * DataSet for fillHashValues to walk; the caller closes it. A null id array drops the filter,
  	 * and an exception returns null.
  	 */
  	private static DataSet checkCreateAction(Long[] listObjId, Connection connection, boolean isArchiveData, Long archiveTime) {
  		DataSet dataSet = null;
  		try {
  			String detailsTable = isArchiveData ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";
  			String objsTable = isArchiveData ? "ADSMAuditObjs_" + archiveTime : "ADSMAuditObjs";
  			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(detailsTable);

  			SelectQuery sq = new SelectQueryImpl(Table.getTable(detailsTable));
  			sq.addSelectColumn(Column.getColumn(objsTable, "OBJECT_ID"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "OBJECT_NAME"));
  			sq.addSelectColumn(Column.getColumn(detailsTable, "REPORT_ID"));
  			sq.addSelectColumn(Column.getColumn(detailsTable, "AUDIT_ID"));
  			// These optional columns are selected only when the details table defines them,
  			// matching the hasRequestColumn flag in getProperties.
  			if (tableDef.hasColumn("REQUEST_ID")) {
  				sq.addSelectColumn(Column.getColumn(detailsTable, "REQUEST_ID"));
  			}
  			if (tableDef.hasColumn("AUTHTOKEN_USED")) {
  				sq.addSelectColumn(Column.getColumn(detailsTable, "AUTHTOKEN_USED"));
  			}
  			sq.addSelectColumn(Column.getColumn(detailsTable, "MODULE_NAME"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "USER_INDEX"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "FOLDER_INDEX"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "IS_WORKFLOW_MODE"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "OBJECT_DOMAIN"));
  			sq.addSelectColumn(Column.getColumn(objsTable, "TEMPLATE_CATEGORY_ID"));

  			Criteria crit = null;
  			Join join = new Join(Table.getTable(detailsTable), Table.getTable(objsTable), new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, 2);
  			if (listObjId != null) {
  				crit = new Criteria(Column.getColumn(objsTable, "OBJECT_ID"), listObjId, 8);
  			}
  			sq.addJoin(join);
  			sq.setCriteria(crit);

  			RelationalAPI relAPI = RelationalAPI.getInstance();
  			dataSet = relAPI.executeQuery(sq, connection);
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		}
  		return dataSet;
  	}

  	/**
  	 * Sorts each row's object into one group: user-creation layouts (split by WORKFLOW module),
  	 * plain user details, file-server folders (split by workflow mode) or management objects.
  	 * Every object id also goes to objectIdList and objectIdVsName. A duplicate object id
  	 * overwrites its earlier entry in the hash groups but repeats in the lists.
  	 */
  	private static void fillHashValues(DataSet dataSet, Hashtable layoutDetailsHash, Hashtable layoutWFDetailsHash, ArrayList mgmtObjectsList, Hashtable userDetailsHash, ArrayList objectIdList, Hashtable wfRequestvsObjectIdHash, Hashtable<Long, Long> fsmDetailsHash, Hashtable<Long, Long> fsmWFDetailsHash, Hashtable<Long, String> objectIdVsName, Boolean hasRequestColumn) {
  		try {
  			Long userIndex = null;
  			while (dataSet.next()) {
  				Hashtable details = new Hashtable();
  				// Only non-zero request ids are mapped, so audits outside a workflow request stay
  				// out of reqIdVsObjIdMapping.
  				if (hasRequestColumn && dataSet.getValue("REQUEST_ID") != null && ((Long) dataSet.getValue("REQUEST_ID")).longValue() != 0) {
  					wfRequestvsObjectIdHash.put((Long) dataSet.getValue("OBJECT_ID"), (Long) dataSet.getValue("REQUEST_ID"));
  				}
  				details.put("OBJECT_ID", (Long) dataSet.getValue("OBJECT_ID"));
  				objectIdVsName.put((Long) dataSet.getValue("OBJECT_ID"), dataSet.getValue("OBJECT_NAME").toString());
  				String reportId = dataSet.getValue("REPORT_ID").toString();
  				if (reportId != null) {
  					details.put("REPORT_ID", new Integer(reportId));
  				}
  				String domainName = dataSet.getValue("OBJECT_DOMAIN").toString();
  				if (reportId != null) {
  					details.put("OBJECT_DOMAIN", domainName);
  				}
  				Long folderIndex = (Long) dataSet.getValue("FOLDER_INDEX");
  				if (folderIndex != null) {
  					details.put("FOLDER_INDEX", folderIndex);
  				}
  				Boolean isWorkFlowMode = (Boolean) dataSet.getValue("IS_WORKFLOW_MODE");
  				String module = (String) dataSet.getValue("MODULE_NAME");
  				// USER_INDEX and AUDIT_ID are copied only for report ids in creationIds. For other
  				// reports, details has no USER_INDEX, which routes the object to the branches
  				// below.
  				for (int i = 0; i < creationIds.length; i++) {
  					if (creationIds[i].equals(reportId)) {
  						details.put("USER_INDEX", (Long) dataSet.getValue("USER_INDEX"));
  						details.put("AUDIT_ID", (Long) dataSet.getValue("AUDIT_ID"));
  						if (dataSet.getValue("TEMPLATE_CATEGORY_ID") != null) {
  							details.put("TEMPLATE_CATEGORY_ID", (Long) dataSet.getValue("TEMPLATE_CATEGORY_ID"));
  						}
  					}
  				}
  				if (details != null) {
  					// userIndex is reread from details on every row, so a value from an earlier
  					// row never carries over.
  					userIndex = (Long) details.get("USER_INDEX");
  				}

  				if (userIndex != null) {
  					// A template category sends the object to the layout maps. The module name is
  					// compared without case to pick the workflow layout map.
  					if (details.get("TEMPLATE_CATEGORY_ID") != null) {
  						if (module.equalsIgnoreCase("WORKFLOW")) {
  							layoutWFDetailsHash.put((Long) details.get("OBJECT_ID"), details);
  						} else {
  							layoutDetailsHash.put((Long) details.get("OBJECT_ID"), details);	
  						}
  					} else {
  						userDetailsHash.put((Long) details.get("OBJECT_ID"), details);
  					}
  				} else if (folderIndex != null) {
  					if (isWorkFlowMode) {
  						fsmWFDetailsHash.put((Long) details.get("OBJECT_ID"), folderIndex);
  					} else {
  						fsmDetailsHash.put((Long) details.get("OBJECT_ID"), folderIndex);
  					}
  				} else {
  					mgmtObjectsList.add((Long) details.get("OBJECT_ID"));
  				}
  				objectIdList.add((Long) details.get("OBJECT_ID"));
  			}
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		}
  	}

  	/**
  	 * Builds a list of AttrName/AttrValue rows for each object id that has a user index, using the
  	 * naming-attribute tables. Attributes come from getAttributeDetails for the collected audit
  	 * ids. Single-valued columns are joined onto the base naming table, and multi-valued ones are
  	 * fetched separately by getMultValues.
  	 */
  	private static Hashtable getUserProps(Hashtable detailsTable, AdventNetResourceBundle rb, Long auditId, Hashtable resultList, ArrayList columnNameList, boolean isArchiveData, Long archiveTime) {
  		ArrayList userProperties = null;
  		Connection connection = null;
  		DataSet dataSet = null;
  		SelectQuery sq = null;
  		ArrayList<Long> userIndexVals = new ArrayList<Long>();
  		ArrayList<Long> auditIdVals = new ArrayList<Long>();
  		ArrayList<Long> objectIdVals = new ArrayList<Long>();
  		Hashtable objToUserindex = new Hashtable();
  		Hashtable objToResult = new Hashtable();

  		for (Object ent : detailsTable.entrySet()) {
  			Map.Entry<Long, Hashtable> entry = (Map.Entry) ent;
  			Long key = entry.getKey();
  			Hashtable value = entry.getValue();
  			if (value.get("USER_INDEX") != null) {
  				userIndexVals.add((Long) value.get("USER_INDEX"));
  				auditIdVals.add((Long) value.get("AUDIT_ID"));
  				// Keyed by user index with the object id as value, so fillUserProperties can find
  				// the owning object from a naming row. Two objects with the same user index keep
  				// only the later object id.
  				objToUserindex.put((Long) value.get("USER_INDEX"), (Long) value.get("OBJECT_ID"));
  				objectIdVals.add((Long) value.get("OBJECT_ID"));
  			}
  		}

  		Long[] userIndexArr = new Long[userIndexVals.size()];
  		userIndexArr = userIndexVals.toArray(userIndexArr);

  		Long[] objectIdArr = new Long[objectIdVals.size()];
  		objectIdArr = objectIdVals.toArray(objectIdArr);

  		// Each object starts with an empty list, which is what comes back if no attributes are
  		// found.
  		for (int i = 0; i < objectIdArr.length; i++) {
  			objToResult.put(objectIdArr[i], new ArrayList());
  		}

  		try {
  			ArrayList attributeList = getAttributeDetails(auditIdVals, isArchiveData, archiveTime);
  			if (attributeList.isEmpty()) {
  				return objToResult;
  			}
  			ArrayList selectColumnList = new ArrayList();
  			ArrayList tableNameList = new ArrayList();
  			HashMap multipleTableNameList = new HashMap();

  			String baseTable = isArchiveData ? "ADSMAUNamingAttributes_"+archiveTime : "ADSMAUNamingAttributes";
  			sq = new SelectQueryImpl(Table.getTable(baseTable));
  			Column columnTmp = Column.getColumn(baseTable, "USER_INDEX");
  			selectColumnList.add(columnTmp);

  			for (int i = 0; i < attributeList.size(); i++) {
  				Properties attributeProps = (Properties)attributeList.get(i);
  				String tableName = isArchiveData ? attributeProps.getProperty("AU_TABLE_NAME")+"_"+archiveTime : attributeProps.getProperty("AU_TABLE_NAME");
  				String columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");

  				// Attributes outside columnNameList are dropped; a null list keeps them all.
  				if (columnNameList == null || columnNameList.contains(columnName)) {
  					Integer relationalType = (Integer) attributeProps.get("RELATIONAL_TYPE");
  					// RELATIONAL_TYPE 1 marks a multi-valued column kept in its own table. Only
  					// the first such column seen per table is recorded, and its values come from
  					// getMultValues instead of the main query.
  					if (relationalType.equals(new Integer(1))) {
  						if (!multipleTableNameList.containsKey(tableName)) {
  							multipleTableNameList.put(tableName, columnName);
  						}
  					} else {
  						// Single-valued columns are added to the query on the base naming table.
  						Column column = Column.getColumn(tableName, columnName);
  						selectColumnList.add(column);
  						if (!tableNameList.contains(tableName)) {
  							tableNameList.add(tableName);
  						}
  					}
  				}
  			}
  			sq.addSelectColumns(selectColumnList);

  			// Every other table is joined to the base naming table. The base naming table is never
  			// joined to itself.
  			for (int j = 0; (tableNameList != null) && (j < tableNameList.size()); j++) {
  				String joinTable = (String)tableNameList.get(j);
  				if (tableNameList.contains(baseTable) && baseTable.equals(joinTable)) {
  					continue;
  				}
  				// Each joined table is matched to the base naming table on USER_CREATION_ID.
  				Join join = new Join(baseTable, joinTable, new String[] { "USER_CREATION_ID" }, new String[] { "USER_CREATION_ID" }, 2);
  				sq.addJoin(join);
  			}

  			RelationalAPI relAPI = RelationalAPI.getInstance();
  			connection = relAPI.getConnection();
  			dataSet = relAPI.executeQuery(sq, connection);
  			// Multi-valued columns are loaded once for all user indexes, before the chunked
  			// queries.
  			Hashtable multValues = getMultValues(multipleTableNameList, userIndexArr);
  			Criteria crit = null;
  			int chunkSize = 5000;
  			if (userIndexArr != null) {
  				int objArraySize = userIndexArr.length;
  				// User indexes are queried 5000 at a time against USER_INDEX, and each chunk
  				// appends into the same objToResult lists.
  				for (int index = 0; index < objArraySize; index += chunkSize) {
  					Long[] subObjArray = Arrays.copyOfRange(userIndexArr, index, Math.min(index + chunkSize, objArraySize));
  					crit = new Criteria(Column.getColumn(baseTable, "USER_INDEX"), subObjArray, 8);
  					sq.setCriteria(crit);
  					dataSet = relAPI.executeQuery(sq, connection);
  					fillUserProperties(dataSet, archiveTime, userProperties, objToResult, attributeList, objToUserindex, multValues, columnNameList, isArchiveData);
  				}
  			} else {
  				dataSet = relAPI.executeQuery(sq, connection);
  				fillUserProperties(dataSet, archiveTime, userProperties, objToResult, attributeList, objToUserindex, multValues, columnNameList, isArchiveData);
  			}
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		} finally {
  			DBUtil.closeDataSetAndConnection(dataSet, connection);
  		}
  		return objToResult;
  	}

  	/**
  	 * For each naming row, finds the owning object's list through the user index and appends one
  	 * row per kept attribute with a non-empty value. Each row is labelled with the bundle text of
  	 * ATTRIB_DISP_NAME. The userProperties argument is replaced on every row.
  	 */
  	private static void fillUserProperties(DataSet dataSet, Long archiveTime, ArrayList userProperties, Hashtable objToResult, ArrayList attributeList, Hashtable objToUserindex, Hashtable multValues, ArrayList columnNameList, Boolean isArchiveData) {
  		try {
  			while (dataSet.next()) {
  				userProperties = (ArrayList) objToResult.get((Long) objToUserindex.get(dataSet.getValue("USER_INDEX")));
  				String samAccountName = "";
  				String fullName = "";
  				for (int i = 0; i < attributeList.size(); i++) {
  					Properties props = (Properties)attributeList.get(i);
  					String displayName = props.getProperty("ATTRIB_DISP_NAME");
  					String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
  					if (columnNameList == null || columnNameList.contains(columnName)) {
  						String mulTable = isArchiveData ? props.getProperty("AU_TABLE_NAME")+"_"+archiveTime : props.getProperty("AU_TABLE_NAME");
  						displayName = rb.getString(displayName);
  						Integer relType = (Integer)props.get("RELATIONAL_TYPE");
  						String value = "";
  						if (relType.equals(new Integer(1))) {
  							// Multi-valued text comes from the per-column map built by
  							// getMultValues, keyed by user index. A user with no values there
  							// yields null and gets no row.
  							value = (String)((HashMap)multValues.get(columnName)).get((Long)dataSet.getValue("USER_INDEX"));
  						} else if (columnName.equalsIgnoreCase("PREVENT_DELETION")) {
  							// PREVENT_DELETION is turned into text with String.valueOf instead of
  							// a String cast.
  							value = String.valueOf(dataSet.getValue(columnName));
  						} else {
  							value = (String) dataSet.getValue(columnName);
  							// The Password column is replaced by the common mask value when hiding
  							// is enabled.
  							if (columnName.equalsIgnoreCase("Password") && PasswordUtil.getHidePasswordValue()) {
  								value = CommonUtil.getMaskValue();
  							}
  						}
  						// Null and empty values add no row.
  						if (value != null && !value.equals("")) {
  							Hashtable row = new Hashtable();
  							row.put("AttrName", displayName);
  							row.put("AttrValue", value);
  							userProperties.add(row);
  						}
  					}
  				}
  			}
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		}
  	}

  	/**
  	 * Returns a map from column name to a map of user index to joined values, running one query
  	 * per multi-valued table. Values for one user are bracketed and comma-joined: "a" then "b"
  	 * gives "[a] , [b]". Empty values are ignored.
  	 */
  	private static Hashtable getMultValues(HashMap multipleTableNameList, Long[] userIndexArr) {
  		Hashtable multValues = new Hashtable();
  		for (Object ent : multipleTableNameList.entrySet()) {
  			Map.Entry<String, String> entry = (Map.Entry) ent;
  			String tableName = entry.getKey();
  			String colName = entry.getValue();
  			try {
  				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
  				sq.addSelectColumn(Column.getColumn(tableName, colName));
  				sq.addSelectColumn(Column.getColumn(tableName, "USER_INDEX"));
  				// Restricted to the user indexes collected by getUserProps, compared against the
  				// whole array.
  				sq.setCriteria(new Criteria(Column.getColumn(tableName, "USER_INDEX"), userIndexArr, 8));
  				DataObject dob = CommonUtil.getPersistence(new boolean[0]).get(sq);
  				Iterator it = dob.getRows(tableName);
  				HashMap<Long, String> indexToVal = new HashMap<Long, String>();
  				multValues.put(colName, indexToVal);
  				while (it.hasNext()) {
  					Row row = (Row)it.next();
  					String value = (String)row.get(colName);
  					Long useridx = (Long)row.get("USER_INDEX");
  					if (!value.equalsIgnoreCase("")) {
  						if (indexToVal.containsKey(useridx)) {
  							String tmp = indexToVal.get(useridx);
  							if (tmp == null) {
  								tmp = "";
  							}
  							indexToVal.put(useridx, tmp + ", [" + value + "]");
  						} else {
  							value = "[" +value+ "] ";
  							indexToVal.put(useridx, value);
  						}
  					}
  				}
  			} catch (Exception ex) {
  				ex.printStackTrace();
  			}
  		}
  		return multValues;
  	}

	/**
	 * Loads one Properties per attribute referenced by the given audit ids, reading
	 * ADSMAttributeDetails joined to the audit attribute table. Values are stored with put as the
	 * raw column objects, so ATTRIB_ID and RELATIONAL_TYPE must be read with get, since
	 * getProperty returns null for non-String values.
	 */
	private static ArrayList getAttributeDetails(ArrayList<Long> auditIdVals, boolean isArchive, Long archiveTime) {
	  	Long[] auditIdArr = new Long[auditIdVals.size()];
	  	auditIdArr = auditIdVals.toArray(auditIdArr);
	  	ArrayList attributeList = new ArrayList();
	  	Connection connection = null;
	  	DataSet dataSet = null;
	  	try {
	  		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
	  		sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	  		// Grouping by ATTRIB_ID with maximum on the other columns returns each attribute once,
	  		// even when many audits reference it. The aliases keep the original column names for
	  		// getValue.
	  		Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME").maximum();
	  		column.setColumnAlias("ATTRIB_DISP_NAME");
	  		sq.addSelectColumn(column);
	  		column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME").maximum();
	  		column.setColumnAlias("ATTRIB_COLUMN_NAME");
	  		sq.addSelectColumn(column);
	  		column = Column.getColumn("ADSMAttributeDetails", "AU_TABLE_NAME").maximum();
	  		column.setColumnAlias("AU_TABLE_NAME");
	  		sq.addSelectColumn(column);
	  		column = Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE").maximum();
	  		column.setColumnAlias("RELATIONAL_TYPE");
	  		sq.addSelectColumn(column);
	  		// Sorted by ATTRIB_ID, which fixes the attribute order and so the row order produced
	  		// by fillUserProperties.
	  		SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true);
	  		sq.addSortColumn(sortColumn);
	  		// Only the audit attribute table takes the archive suffix; ADSMAttributeDetails is
	  		// always read under its plain name.
	  		String auditAttribsTable = isArchive ? "ADSMAuditAttribs_" + archiveTime : "ADSMAuditAttribs";
	  		Criteria criteria = new Criteria(Column.getColumn(auditAttribsTable, "AUDIT_ID"), auditIdArr, 8);
	  		Table baseTable = Table.getTable("ADSMAttributeDetails");
	  		Table joinTable = Table.getTable(auditAttribsTable);
	  		sq.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
	  		sq.setCriteria(criteria);
	  		List groupList = new ArrayList();
	  		groupList.add(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	  		GroupByClause gr = new GroupByClause(groupList);
	  		sq.setGroupByClause(gr);
	  
	  		RelationalAPI relAPI = RelationalAPI.getInstance();
	  		connection = relAPI.getConnection();
	  		dataSet = relAPI.executeQuery(sq, connection);
	  		while (dataSet.next()) {
	  			Properties prop = new Properties();
	  			prop.put("ATTRIB_ID", dataSet.getValue("ATTRIB_ID"));
	  			prop.put("ATTRIB_DISP_NAME", dataSet.getValue("ATTRIB_DISP_NAME"));
	  			prop.put("ATTRIB_COLUMN_NAME", dataSet.getValue("ATTRIB_COLUMN_NAME"));
	  			prop.put("AU_TABLE_NAME", dataSet.getValue("AU_TABLE_NAME"));
	  			prop.put("RELATIONAL_TYPE", dataSet.getValue("RELATIONAL_TYPE"));
	  			attributeList.add(prop);
	  		}
	  	} catch (Exception ex) {
	  		ex.printStackTrace();
	  	} finally {
	  		DBUtil.closeDataSetAndConnection(dataSet, connection);
	  	}
	  	return attributeList;
	}
	
	/**
	 * Builds rows the same way as getRowsForAuditReport, but selects audit rows by object id from
	 * the live tables only, with no time, login or paging filter. The sort is always AUDIT_TIME,
	 * because no other sort column is added before the check.
	 */
	public static Hashtable getRowsForNotification(Long[] objectIds, ArrayList attributeList, 
			Boolean sortOrder, Long webcentralID, ArrayList<Long> object_ids, 
			AdventNetResourceBundle rb) {
		HDTAuditSchedulerUtil.rb = rb;
	    Hashtable result = new Hashtable();
	    ArrayList resultList = new ArrayList();
	    Connection connection = null;
	    DataSet dataSet = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
		      
			// Object ids are matched on the ADSMAuditObjs side of the join.
			Criteria criteria = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectIds, 8);
			
		    Join join = new Join(Table.getTable("ADSMAuditDetails"), Table.getTable("ADSMAuditObjs"), new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, 2);
		    sq.setCriteria(criteria);
		    sq.addJoin(join);
		      
		    Properties attributeProperties;
		    String table;
		    String columnName;
		    Column column;
		    ArrayList selectColumnList = new ArrayList();
		    for (int i = 0; i < attributeList.size(); i++) {
		        attributeProperties = (Properties)attributeList.get(i);
		        // TABLE_NAME is used without an archive suffix here.
		        table = attributeProperties.getProperty("TABLE_NAME");
		        columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
		        column = Column.getColumn(table, columnName);
		        selectColumnList.add(column);
		    }
		      if (sq.getSortColumns().isEmpty()) {
		          sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), sortOrder.booleanValue()));
		      }
		      // LOGIN_ID is selected for the attribute 11151 name lookup, as in
		      // getRowsForAuditReport.
		      selectColumnList.add(Column.getColumn("ADSMAuditDetails", "LOGIN_ID"));
		      sq.addSelectColumns(selectColumnList);

		      RelationalAPI relationalAPI = RelationalAPI.getInstance();
		      connection = relationalAPI.getConnection();
		      dataSet = relationalAPI.executeQuery(sq, connection);

		      ArrayList columnList = null;
		      while (dataSet.next())
		      {
		          Hashtable resultHash = new Hashtable();
		          fillResultHashForAuditReport(dataSet, resultHash, attributeList, webcentralID, object_ids, rb);
		          resultList.add(resultHash);
		      }
		      result.put("resultList", resultList);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	    return result;
	}
}
