/*
 * Serves the restore search screen: doGet turns a JSON "req" parameter into dashboard tile counts,
 * the attribute filter list, or a page of backed-up object versions. Searches are Elasticsearch
 * queries on the domain's versioninfo indexes. getEsSearch assembles them from a SearchFilter, a
 * delegation query can narrow them, and ESRetriever reads them back. Paging continues after the
 * last OBJECT_GUID of the previous page, and static lists hold that state for every request.
 * Relational helpers read backup metadata, an SQL path builds version queries and their JSON, and
 * getRangedListFromEs lists linked-attribute members. Many public methods overwrite fields of the
 * SearchFilter they receive.
 */
package com.calvodex.rmp.restore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.ESExecutorUtil;
import com.calvodex.rmp.ad.rangedattributes.LinkType;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.util.Attribute;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static fields are shared by every request routed to this servlet. getRollbackReview and
 * updatePagedGUID are static synchronized, so those two hold the class lock while they read or
 * rewrite pageGuidArr. The other static lists are assigned outside any lock.
 */
public class Search extends HttpServlet
{
	private static Integer lastObjGuidArray[] = { 0, 0, 0, 0 };
	/**
	 * Per-page cache of the last OBJECT_GUID returned: entry k is the guid after which page k+1
	 * begins. getRollbackReview appends to it and updatePagedGUID fills it up to a requested page.
	 * One list serves every caller and every domain.
	 */
	private static ArrayList<String> pageGuidArr;
	private static ArrayList<String> pageObjectNamesList; // pages
	/**
	 * Replaced by an empty list whenever selectallRestoreData is asked for page null or 0; that
	 * method's later pages continue after searchFilter.lastObj.
	 */
	private static ArrayList<String> pageGuidArrSelectAll;
	/**
	 * Replaced by an empty list whenever rollbackRestoreData is asked for page null or 0; that
	 * method's later pages continue after searchFilter.lastObj.
	 */
	private static ArrayList<String> pageGuidArrRollback;
	
	/**
	 * Every request carries one parameter, req, holding JSON. The exact tile URI returns tile
	 * counts. Otherwise a getFilters flag of true returns the attribute filter definitions, and
	 * anything else runs a restore search with the session's login id. Any exception is logged and
	 * swallowed, so the client gets a normal response holding whatever was written before the
	 * failure, possibly an empty body.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException, java.io.IOException 
	{
		try
		{
			// Each % is first rewritten to %25, so decoding turns it back into a plain % and
			// percent escapes in the parameter stay as written, while URLDecoder still turns +
			// into a space. A missing req parameter throws a NullPointerException here, which the
			// catch below logs.
			JSONObject reqParams=new JSONObject(URLDecoder.decode(req.getParameter("req").replaceAll("%", "%25"),"utf-8"));
			String data="";
			// getRequestURI includes any context path, so only a request to exactly this path gets
			// tile data; every other URI takes the search branch.
			if(req.getRequestURI().equals("/restore/getRestoreTileData"))
			{
				JSONArray infoBox=DashboardUtil.getInfoBoxObject(reqParams.getLong("domainId"));	// dashboard info box details of the requested domain
				JSONObject tileData=new JSONObject();
				Object objectsCount=new Object();
				Object json=null;
				JSONArray objArray=new JSONArray();
				if(infoBox.length()>0)	// check whether dashboard box object count values are there
				{
					// Slot 4 of the info box is taken as the per-type count list. Re-parsing its
					// string form accepts both a JSONArray and its JSON text, and anything that is
					// not an array makes the cast throw into the catch.
					objectsCount=infoBox.get(4);
					json=new JSONTokener(objectsCount.toString()).nextValue();
					objArray=(JSONArray) json;
				}		
				Long trackingCount=0L;
				// Nine slots, 0 to 8, are read. A slot with data reports its own OBJECT_TYPE. A
				// missing slot, or every slot when objArray is empty, keeps type i+1 with count 0
				// and skips both checks, so with no dashboard data all nine type names are written
				// as 0. Example: a slot holding OBJECT_TYPE 4 and COUNT_TRACKED 7 adds 7 to the
				// total and writes 7 under type 4's name.
				for(int i=0;i<=8;i++)
				{
					int objectType=i+1;
					int countTracked=0;
					if(objArray.length()>0 && !objArray.isNull(i))		// check if this object has object count
					{
						objectType=((JSONObject) objArray.get(i)).getInt("OBJECT_TYPE");
						countTracked=((JSONObject) objArray.get(i)).getInt("COUNT_TRACKED");
						if(objectType!=0 && objectType!=9 && objectType!=10)	// object types 0, 9 and 10 are left out of the total count
						{
							trackingCount=trackingCount+countTracked;
						}
						if(!(objectType==1 || objectType==4 || objectType==8))	// only object types 1, 4 and 8 are listed individually in the tile data
						{
							continue;
						}	
					}
					tileData.put(ObjectType.getObjectName(objectType),countTracked);
				}
				// The total also adds types that get no tile of their own, such as 2, 3, 5, 6 and
				// 7, so it can exceed the sum of the tile values.
				tileData.put("totalObjectsCount",trackingCount);
				resp.setContentType("application/json;charset=utf-8");
				resp.getWriter().println(tileData);
			}
			else 
			{
				if(reqParams.has("getFilters") && reqParams.getBoolean("getFilters"))
				{
					// Only a getFilters value of true takes this path; false or a missing flag
					// falls through to the search, which then requires a filter object.
					JSONArray filters=SearchFilter.getAttributeSearchFilters();
					data=filters.toString();
				}
				else
				{
					JSONObject filter=reqParams.getJSONObject("filter");
					// The raw filter JSON becomes the SearchFilter that every later query builder
					// reads and, in several places, overwrites.
					SearchFilter searchFilter=SearchFilter.parseRestoreFilter(filter);
					Object admpAuthObj=null;
					// The login id defaults to LOGIN_ID. When isRMPIntegratedToADMP or
					// isRMPIntegratedToADAP holds, the id and the auth object come from that
					// integration's own session keys; otherwise admpAuthObj stays null.
					Long loginId = (Long) req.getSession().getAttribute("LOGIN_ID");
					if(GeneralUtil.isRMPIntegratedToADMP())
					{
						loginId = (Long) req.getSession().getAttribute("SESSION_LOGIN_ID");
						admpAuthObj=req.getSession().getAttribute("ADMP_AUTH_OBJECT");
					}
					else if(GeneralUtil.isRMPIntegratedToADAP())
					{
						loginId = (Long) req.getSession().getAttribute("ADAP_SESSION_LOGIN_ID");
						admpAuthObj=req.getSession().getAttribute("ADAP_AUTH_OBJECT");
					}
					// Only the presence of filterLiveBackups matters, not its value. The first
					// selected backup decides: if its full backup is archived, read-only or both,
					// the client gets ["archived"] and no search runs. An empty backups array
					// throws here and ends in the catch.
					if(filter.has("filterLiveBackups"))
					{
						long fullBackupId=BackupUtil.getFullBackupId(searchFilter.domain, searchFilter.backups[0]);
						int backupStatus=BackupArchive.getBackupLiveStatus(fullBackupId, false);
						if(backupStatus==ArchiveConstants.FullbackupStatus.Archived.getId() || backupStatus==ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId() || backupStatus==ArchiveConstants.FullbackupStatus.ReadOnly.getId())
						{
							JSONArray result = new JSONArray();
							result.put("archived");
							data = result.toString();
						}
						else
						{
							data = doSearch(searchFilter,loginId,admpAuthObj);
						}
					}
					else
					{
						data = doSearch(searchFilter,loginId,admpAuthObj);
					}
				}
			}
			// Common output for the filter and search branches; in the tile branch data is still
			// empty, so nothing is added after the printed tile JSON.
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().write(data);
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doGet "+e);
			e.printStackTrace();
		}
	}
	/**
	 * Counts distinct OBJECT_GUID values in the per-domain version tables that pass the
	 * object-type, attribute, name and restore-filter criteria. It reads the relational tables,
	 * not the search index. A failed query is logged and yields 0, and the DataSet and connection
	 * are closed in every case.
	 */
	private static long getCount(SearchFilter searchFilter)
	{
		Long count = 0L;
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			// Table names carry the domain id as a suffix, so each domain has its own version
			// tables, while RMPOperationInfo has no suffix and holds all domains.
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_"+searchFilter.domain));
			query.addSelectColumn((Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_GUID").distinct()).count());
			// Meta rows join version rows on LINK_ID, and version rows join operations on
			// BACKUP_ID = OPERATION_ID, so a version is counted only when its backup operation has
			// a row.
			final Join baseBackupJoin = new Join("RMPObjMetaVerInfo_"+searchFilter.domain, "RMPObjVerInfo_"+searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
			final Join baseBackupIdJoin = new Join("RMPObjVerInfo_"+searchFilter.domain, "RMPOperationInfo", new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			query.addJoin(baseBackupJoin);
			query.addJoin(baseBackupIdJoin);
			// The attribute-backup table joins on both OBJECT_GUID and BACKUP_ID, so each version
			// meets only its own attribute rows.
			if(searchFilter.isAttrFilterEnabled)
			{
				Join attributesJoin=new Join("RMPObjVerInfo_"+searchFilter.domain,"RMPAttributesBackupInfo_"+searchFilter.domain,new String[] { "OBJECT_GUID","BACKUP_ID" }, new String[] { "OBJECT_GUID","BACKUP_ID"}, Join.INNER_JOIN);
				query.addJoin(attributesJoin);
			}
			// AND_OPERATOR combines OBJECT_TYPE with objectMask bit by bit, typed BIGINT so the
			// result compares as a number. Type 4 with mask 5 gives 4 and passes the > 0 test;
			// with mask 2 it gives 0 and is dropped.
			Column objType = Column.createFunction("AND_OPERATOR",new Object[] {Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain,"OBJECT_TYPE"), searchFilter.objectMask});
			objType.setType(Types.BIGINT);
			Criteria criteria = new Criteria(objType,0,QueryConstants.GREATER_THAN);
			criteria = SearchFilter.applyAttributeFilter(searchFilter, criteria);
			if(searchFilter.name != null && !searchFilter.name.equals(""))
			{
				criteria = searchFilter.GetNameCriteria(criteria);
			}
			criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, false);
			query.setCriteria(criteria);
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			// The count query yields one row. The loop keeps the last value read, and an empty
			// result leaves 0.
			while(dataSet.next())
			{
				count = dataSet.getAsLong(1);
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}
	/**
	 * Builds the select list and joins for the version listing without criteria; getSearchQuery
	 * adds the filters. ROW_NUMBER_DESC over OBJECT_GUID and BACKUP_ID supplies the row_number
	 * column that prepareResultSet uses to tell where one object's versions end.
	 */
	private static SelectQuery getMetaQuery(SearchFilter searchFilter)
	{
		SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_"+searchFilter.domain));
		Column rowNumberPartition = Column.createFunction("ROW_NUMBER_DESC",new Object[] {Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain,"OBJECT_GUID"),Column.getColumn("RMPObjVerInfo_"+searchFilter.domain,"BACKUP_ID")});
		rowNumberPartition.setType(Types.BIGINT);
		rowNumberPartition.setColumnName("row_number");
		rowNumberPartition.setColumnAlias("row_number");
		// Position is the contract with prepareResultSet, which reads columns by 1-based index: 1
		// row_number, 2 OBJECT_NAME, 3 OBJECT_LOCATION, 4 OBJECT_TYPE, 5 OBJECT_GUID, 6 BACKUP_ID,
		// 7 CHANGE_ID, 8 CHANGE_MASK, 9 and 10 the meta CHANGE_TYPE, 11 START_TIME. Inserting or
		// reordering a column shifts every later index there.
		ArrayList<Column> columns = new ArrayList<Column>();
		columns.add(rowNumberPartition);
		columns.add(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_NAME"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_LOCATION"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_TYPE"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_GUID"));
		columns.add(Column.getColumn("RMPObjVerInfo_"+searchFilter.domain, "BACKUP_ID"));
		columns.add(Column.getColumn("RMPObjVerInfo_"+searchFilter.domain, "CHANGE_ID"));
		columns.add(Column.getColumn("RMPObjVerInfo_"+searchFilter.domain, "CHANGE_MASK"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain,"CHANGE_TYPE"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain,"CHANGE_TYPE"));
		columns.add(Column.getColumn("RMPOperationInfo","START_TIME"));
		mainQuery.addSelectColumns(columns);
		// Added after the list, so ver_Change_Type lands at position 12, past every index
		// prepareResultSet reads.
		mainQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "CHANGE_TYPE","ver_Change_Type"));
		final Join baseBackupJoin = new Join("RMPObjMetaVerInfo_"+searchFilter.domain, "RMPObjVerInfo_"+searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
		final Join baseBackupIdJoin = new Join("RMPObjVerInfo_"+searchFilter.domain, "RMPOperationInfo", new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
		mainQuery.addJoin(baseBackupJoin);
		mainQuery.addJoin(baseBackupIdJoin);
		return mainQuery;
	}
	/**
	 * Two-stage paging. The inner query groups matching rows by OBJECT_GUID, sorts the guids
	 * ascending and keeps one window of them. The outer meta query then returns the version rows
	 * whose guid is in that window, so all versions of an object stay on one page and pageSize
	 * counts objects, not versions. Any exception is printed and null is returned.
	 */
	private static SelectQuery getSearchQuery(SearchFilter searchFilter)
	{
		try
		{
			SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_"+searchFilter.domain));
			Join baseBackupJoin = new Join("RMPObjMetaVerInfo_"+searchFilter.domain, "RMPObjVerInfo_"+searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
			innerQuery.addJoin(baseBackupJoin);
			if(searchFilter.isAttrFilterEnabled)
			{
				Join attributesJoin=new Join("RMPObjVerInfo_"+searchFilter.domain,"RMPAttributesBackupInfo_"+searchFilter.domain,new String[] { "OBJECT_GUID","BACKUP_ID" }, new String[] { "OBJECT_GUID","BACKUP_ID"}, Join.INNER_JOIN);
				innerQuery.addJoin(attributesJoin);
			}
			innerQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_GUID"));
			innerQuery.addGroupByColumn(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_GUID"));
			Column objType = Column.createFunction("AND_OPERATOR",new Object[] {Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain,"OBJECT_TYPE"), searchFilter.objectMask});
			objType.setType(Types.BIGINT);
			// The inner criteria join the type mask, attribute filter and restore filters, so only
			// objects with at least one qualifying version get a place in the window.
			Criteria innerCriteria = new Criteria(objType,0,QueryConstants.GREATER_THAN);
			innerCriteria = SearchFilter.applyAttributeFilter(searchFilter, innerCriteria);
			innerCriteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, innerCriteria, false);
			innerQuery.setCriteria(innerCriteria);
			// The window is set on the grouped guid rows after sorting, so the same
			// startingRowNumber always selects the same objects for an unchanged table.
			innerQuery.setRange(new Range(searchFilter.startingRowNumber, searchFilter.pageSize));
			innerQuery.addSortColumn(new SortColumn(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain, "OBJECT_GUID"), true));
			DerivedTable pagedGuidTable=new DerivedTable("PAGEDGUIDTABLE",innerQuery);
			SelectQuery pagedGuidQuery = new SelectQueryImpl(pagedGuidTable);
			pagedGuidQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));
			SelectQuery mainQuery = getMetaQuery(searchFilter);
			// The outer filter is guid IN the derived table plus the restore filters again. The
			// attribute filter is not repeated here, so an object in the window returns every
			// version that passes the restore filters.
			Criteria mainQueryCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+searchFilter.domain,"OBJECT_GUID"),new DerivedColumn("OBJECT_GUID",pagedGuidQuery),QueryConstants.IN); 
			mainQueryCriteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter,mainQueryCriteria,false);
			mainQuery.setCriteria(mainQueryCriteria);
			return mainQuery;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	private static String doSearch(SearchFilter searchFilter,Long loginId)
	{
		return doSearch(searchFilter, loginId, null);
	}
	
	/**
	 * Delegates to doEsSearch; if anything escapes it, the client gets an empty string rather than
	 * JSON.
	 */
	private static String doSearch(SearchFilter searchFilter,Long loginId,Object admpAuthObj)
	{
		try
		{
			return doEsSearch(searchFilter,loginId,admpAuthObj);
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
			return "";
		}
	}
	/**
	 * Each element of query is a pair [backupId, changeId]. For each pair, the version documents
	 * with that BACKUP_ID and with OBJECT_GUID equal to changeId are fetched in ascending
	 * ORG_OBJ_TYPE_PRIORITY order and folded into one entry. An empty id leaves that term out. An
	 * entry is added only when its collected attribute list is non-empty, and an exception stops
	 * the loop and returns the entries built so far.
	 */
	public static JSONArray getBackupEntities(Long domainId,JSONArray query)
	{
		JSONArray result=new JSONArray();
		JSONObject objects = new JSONObject();
		JSONObject backupData=new JSONObject();
		ArrayList attrList = new ArrayList();
		String backupId=null,changeId=null;
		try
		{
			for(Integer queryIndex=0;queryIndex<query.length();queryIndex++)
			{
				backupData = new JSONObject();
				BoolQueryBuilder finalQuery = new BoolQueryBuilder();
				JSONArray backupInfo=query.getJSONArray(queryIndex);
				backupId=backupInfo.get(0).toString();
				changeId=backupInfo.get(1).toString();
				BoolQueryBuilder mustBool = new BoolQueryBuilder();
				if(backupId!=null && !"".equals(backupId))
				{
					TermQueryBuilder backupIdentifierQuery = new TermQueryBuilder("BACKUP_ID",backupId);
					finalQuery.must(backupIdentifierQuery);
				}
				if(changeId!=null && !"".equals(changeId))
				{
					TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID",changeId);
					finalQuery.must(parentOus);
				}
				// The index wildcard searches every versioninfo index of the domain, whatever full
				// backup holds the version.
				ESRetriever retriever=new ESRetriever("versioninfo_" + domainId+"_*");
				List<Integer> list = new ArrayList<>();
				list.add(1);
				AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(
			    	    AggregationBuilders.topHits("top").size(100));
				TermsAggregationBuilder childAggregation = AggregationBuilders.terms("by_company").field("OBJECT_GUID");

				AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation2);
				retriever.setQuery(finalQuery);
				retriever.addSortField("ORG_OBJ_TYPE_PRIORITY", true);
				ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
				int loopCount = 0;
				String backupIdStr = null,changeIdStr = null,changeType = null;
				for( SearchHit hit:searchHits ) 
				{
					Map<String, Object> source = hit.getSourceAsMap();
					backupIdStr= source.get("BACKUP_ID").toString();
					changeIdStr = source.get("OBJECT_GUID").toString();
					String objStr = source.get("BACKUP_DATA").toString();
					changeType = source.get("CHANGE_TYPE").toString();
					// Each hit's BACKUP_DATA text is parsed and merged into the pair's object by
					// JSONObjectUtil.merge in sort order.
					backupData = (JSONObject) JSONObjectUtil.merge(backupData, new JSONObject(objStr));
					// The first hit's ATTR_LIST is taken as is, and later hits' lists are appended
					// to it; duplicates are removed only when the entry is built.
					if(loopCount==0)
					{
						attrList=(ArrayList)source.get("ATTR_LIST");
					}
					else
					{
						attrList.addAll((ArrayList)source.get("ATTR_LIST"));
					}
					loopCount++;
				}
				if(attrList.size()!=0) 
				{
					// LinkedHashSet drops repeated attribute ids while keeping first-seen order:
					// [5, 9, 5, 2] becomes [5, 9, 2].
					Set<String> attrSet = new LinkedHashSet<String>(attrList);
					objects = new JSONObject();
					objects.put("backupIdStr",backupIdStr);
					objects.put("changeIdStr",changeIdStr);
					objects.put("backupData",backupData);
					objects.put("attrList",(Object) new ArrayList<String>(attrSet));
					// CHANGE_TYPE, backupIdStr and changeIdStr hold the values of the last hit
					// read for the pair.
					objects.put("CHANGE_TYPE",changeType);
					result.put(objects);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
			
		}
		return result;
	}
	/**
	 * Returns one object version as backupData, preferenceData and attrList, using the same
	 * BACKUP_ID and OBJECT_GUID terms and priority order as getBackupEntities. With no hits the
	 * values are an empty object, an empty object and an empty list. Errors are logged, and result
	 * then holds only what was put before the failure.
	 */
	public static JSONObject getBackupEntity(Long domainId,String backupId,String changeId,boolean preferenceCount)
	{
		JSONObject result=new JSONObject();
		JSONObject backupData = new JSONObject();
		JSONObject preferenceData = new JSONObject();
		ArrayList attrList = new ArrayList();
		try
		{
			ESRetriever retriever=new ESRetriever("versioninfo_" + domainId+"_*");
			List<Integer> list = new ArrayList<>();
			list.add(1);
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			if(backupId!=null && !"".equals(backupId))
			{
				TermQueryBuilder backupIdentifierQuery = new TermQueryBuilder("BACKUP_ID",backupId);
				finalQuery.must(backupIdentifierQuery);
			}
			if(changeId!=null && !"".equals(changeId))
			{
				TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID",changeId);
				finalQuery.must(parentOus);
			}
			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(
		    	    AggregationBuilders.topHits("top").size(100));
			TermsAggregationBuilder childAggregation = AggregationBuilders.terms("by_company").field("OBJECT_GUID");

			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation2);
			BoolQueryBuilder mustBool = new BoolQueryBuilder();
			retriever.setQuery(finalQuery);
			retriever.addSortField("ORG_OBJ_TYPE_PRIORITY", true);
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			int loopCount = 0;
			for( SearchHit hit:searchHits ) 
			{
				Map<String,Object> source = hit.getSourceAsMap();
				Object attrListObj=source.get("ATTR_LIST");
				String objStr = source.get("BACKUP_DATA").toString();
				// PREFERENCE_DATA is read only when preferenceCount is false; each hit carrying it
				// replaces the previous value, so the last such hit wins.
				if(!preferenceCount && source.containsKey("PREFERENCE_DATA"))
				{
					preferenceData = new JSONObject(source.get("PREFERENCE_DATA").toString());
				}
				backupData = (JSONObject) JSONObjectUtil.merge(backupData, new JSONObject(objStr));
				if(loopCount==0)
				{
					attrList=(ArrayList)source.get("ATTR_LIST");
				}
				else
				{
					attrList.addAll((ArrayList)source.get("ATTR_LIST"));
				}
				loopCount++;
			}
			result.put("backupData",backupData);
			result.put("preferenceData",preferenceData);
			result.putOpt("attrList",attrList);
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
			
		}
		return result;
	}
	/**
	 * Splits objectMask into its single-bit values below 2 to the power highValue. Example: mask
	 * 13, binary 1101, gives [1, 4, 8]. An exception, such as a null mask, is logged and the bits
	 * found so far are returned.
	 */
	private static ArrayList<Integer> getObjectType(SearchFilter searchFilter)
	{
		ArrayList<Integer> objMaskArr = new ArrayList<Integer>();
		try
		{
			for(int i=0;i<ObjectType.highValue;i++)
			{
				if((searchFilter.objectMask.intValue() & (int)Math.pow(2, i))==(int)Math.pow(2, i))
				{
					objMaskArr.add((int)Math.pow(2, i));
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.getObjectType "+e);
		}
		return objMaskArr;
	}
	public static BoolQueryBuilder getEsSearch(SearchFilter searchFilter)
	{
		return getEsSearch(searchFilter,false);
	}
	/**
	 * Builds the version query from the filter. finalQuery requires three nested bool queries:
	 * mustBool for required terms, shouldBool for per-type alternatives and mustnotBool for OU
	 * exclusion. A bool query with no clauses matches every document, so a part left empty does
	 * not narrow the result. isGuidSearch swaps the name and attribute text clauses for an
	 * OBJECT_GUID terms clause.
	 */
	public static BoolQueryBuilder getEsSearch(SearchFilter searchFilter,Boolean isGuidSearch)
	{
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		BoolQueryBuilder mustBool = new BoolQueryBuilder();
		BoolQueryBuilder shouldBool = new BoolQueryBuilder();
		BoolQueryBuilder mustnotBool = new BoolQueryBuilder();
		// The three builders are attached before they are filled, so every clause added to them
		// later is part of finalQuery. The reassignments of mustBool below stay attached only
		// because getGuidsEsQuery and getAttributeEsQuery return the same builder they receive.
		finalQuery.must(mustBool).must(shouldBool).must(mustnotBool);
		try
		{
			// BACKUP_ID must be one of the selected backups; with none selected, versions from
			// every backup qualify.
			if(searchFilter.backups!=null && searchFilter.backups.length>0)
			{
				TermsQueryBuilder backupIdentifierQuery = new TermsQueryBuilder("BACKUP_ID", searchFilter.backups);
				mustBool.must(backupIdentifierQuery);
			}
			if(searchFilter.objectMask.intValue()!=1023)	// an object mask of 1023 skips the object type filter
			{
				ArrayList<Integer> objMaskArr=getObjectType(searchFilter); // substitute object type ids for respective mask values
				if(!searchFilter.isAttrFilterEnabled)	// check whether attribute filter is used or not
				{
					// Object types are required here only without an attribute filter; otherwise
					// the per-type should clauses built further down carry the type restriction.
					TermsQueryBuilder objectMaskQuery = new TermsQueryBuilder("OBJECT_TYPE",objMaskArr);
					mustBool.must(objectMaskQuery);
				}
			}
			if(searchFilter.isSelectedOuList != null && (searchFilter.isSelectedOuList||!searchFilter.isSelectedOuList))	// is used to determine OU scoping type (include or exclude)
			{
				// The OU GUIDs are first turned into DNs by getDNsFromGuids, then expanded: ous
				// with false and ousCascade with true as the last argument of
				// getChildrenFromParent. The merged list is matched against PARENT_GUID, so
				// scoping follows the container an object sits in.
				OUManager ouManager = new OUManager();
				ArrayList<String> guids = new ArrayList<String>();
				if(searchFilter.ous != null && searchFilter.ous.length > 0)
				{
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(),ouManager.getDNsFromGuids(searchFilter.domain.longValue(),searchFilter.ous), false));
				}
				if(searchFilter.ousCascade != null && searchFilter.ousCascade.length > 0)
				{
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(),ouManager.getDNsFromGuids(searchFilter.domain.longValue(),searchFilter.ousCascade), true));
				}
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
				if(searchFilter.isSelectedOuList){ 	 // include scoping
					mustBool.must(parentOus);
				}
				else{		// exclude scoping
					mustnotBool.mustNot(parentOus);
				}
			}
			else if(searchFilter.isSelectedOuList != null && !searchFilter.isSelectedOuList){
				OUManager ouManager = new OUManager();
				ArrayList<String> guids = new ArrayList<String>();
				if(searchFilter.ous != null && searchFilter.ous.length > 0)
				{
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(),ouManager.getDNsFromGuids(searchFilter.domain.longValue(),searchFilter.ous), false));
				}
				if(searchFilter.ousCascade != null && searchFilter.ousCascade.length > 0)
				{
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(),ouManager.getDNsFromGuids(searchFilter.domain.longValue(),searchFilter.ousCascade), true));
				}
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
				mustnotBool.mustNot(parentOus);
			}
			if(isGuidSearch)	// search by the previously collected object guids instead of name and attribute text
			{
				mustBool = getGuidsEsQuery(searchFilter,mustBool);
			}
			else
			{
				mustBool = getAttributeEsQuery(searchFilter,mustBool);
			}
			// The type list is computed again for the should clauses, independent of the 1023
			// check above, so it exists even when that check skipped the type filter.
			ArrayList<Integer> objMaskArrTemp=getObjectType(searchFilter);
			if(searchFilter.isAttrFilterEnabled)	// check whether attributes filter is used or not
			{
				new ArrayList<Integer>();
				for(int i=0;i<ObjectType.highValue;i++)	// for each object type
				{  
					BoolQueryBuilder tempQuery = new BoolQueryBuilder();		// attribute should query generation
					int objTypInt = (int)Math.pow(2,i);		// substitute respective object type in integer format
					TermQueryBuilder objectType = new TermQueryBuilder("OBJECT_TYPE",objTypInt);		// Object type term query setting
					// attr is indexed by bit position, so attr.get(3) goes with type mask 8, and
					// null means no attribute selection for that type. Example: objectMask 5 and a
					// bitset only at index 3 give three should clauses: type 1 alone, type 4
					// alone, and type 8 with ATTR_LIST in the selected ids. A document must
					// satisfy at least one of them.
					if(searchFilter.attr.get(i)!=null)
					{
						ArrayList<Integer> selectedAttributes=BitSetUtil.getSetBits(searchFilter.attr.get(i));	// get selected attributes from respective bitset mask
						TermsQueryBuilder attrList1 = new TermsQueryBuilder("ATTR_LIST",selectedAttributes);		// set attributes terms query using "terms" for OR operation of all selected attributes list
						tempQuery.must(attrList1);													// setting attributes term query as "must" condition of attributes count with the help of bool query
					}
					tempQuery.must(objectType);														// setting object type as "must" condition of object count with the help of bool query
					if(objMaskArrTemp.contains(objTypInt) || searchFilter.attr.get(i)!=null)	// check whether the object type is selected or has an attribute mask
					{
						shouldBool.should(tempQuery);									// then include the tempQuery (attributesquery,objecttypequery) as "should" condition of final query
					}
				}
			}
			if(searchFilter.changetyp!=null)	// check whether the search filter selected the change types and setting query accordingly
			{
				// The change types are tested bit by bit in a script. With changetyp 6, a
				// CHANGE_TYPE of 4 gives 4 & 6 = 4 and matches, while 1 gives 0 and is dropped.
				ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(new Script("(doc['CHANGE_TYPE'].value & "+searchFilter.changetyp+") > 0"));
				mustBool.must(scriptQueryBuilder);
			}
			if(searchFilter.guid!=null)		// restrict the search to a single object guid when given
			{
				TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID",searchFilter.guid);
				mustBool.must(parentOus);
			}
		}
		catch(Exception e)
		{
			// A failure is only logged; the builder returned then holds just the clauses added
			// before it.
			LogWriter.portal.severe("Restore.Search.getEsSearch "+e);
		}
		return finalQuery;
	}
	/**
	 * Adds an OBJECT_GUID terms clause for the guids collected by an earlier pass and returns the
	 * same builder, which keeps it attached to the caller's finalQuery.
	 */
	private static BoolQueryBuilder getGuidsEsQuery(SearchFilter searchFilter,BoolQueryBuilder query)
	{
		TermsQueryBuilder innerQuery = new TermsQueryBuilder("OBJECT_GUID", searchFilter.guids);
		query.must(innerQuery);
		return query;
	}
	/**
	 * Turns user text into a lowercase wildcard pattern for the mode chosen by nso. Example: "Adm"
	 * with nso 1 becomes adm*.
	 */
	private static String setQueryNso(String value, int nso)
	{
		value=ESQueryUtil.escapeStringForWildcardQuery(value.toLowerCase());	// escape the value for a wildcard query
		// Any nso other than 0, 1 or 2 adds no wildcard, so the pattern must match the whole
		// value.
		switch(nso)
		{
			case 0:
				value = "*"+value+"*";	// contains
				break;
			case 1:
				value = value+"*";	// starts with
				break;
			case 2:
				value = "*"+value;	// ends with
				break;
		}
		return value;
	}
	private static String getBackupDataSearchQuery(String attrId,String value, int nso)	// wildcard pattern matching the attribute value inside the stored BACKUP_DATA json
	{
		// Example: attrId b5, text Ann and nso 0 give *b5":"*ann*", a b5 key whose JSON string
		// value contains ann. The closing quote marks the value's end, which is what makes
		// ends-with and exact matches work. With an empty attrId the pattern accepts such a value
		// under any key.
		return "*"+attrId+"\":\""+setQueryNso(ESQueryUtil.escapeStringForWildcardQuery(value),nso)+"\"";
	}
	/**
	 * Adds the free-text parts of the filter to query. The object name is used only when both name
	 * and nso are set. Each attrQuery entry with non-empty text becomes one must clause of should
	 * alternatives, so every entry has to match while one alternative inside an entry is enough. A
	 * non-numeric attrId throws out of this method into getEsSearch's catch.
	 */
	private static BoolQueryBuilder getAttributeEsQuery(SearchFilter searchFilter,BoolQueryBuilder query)
	{
		String objectNameValue="";
		int objectNameNso=0;
		if(searchFilter.name!=null && !searchFilter.name.equals("") && searchFilter.nso!=null)
		{
			objectNameValue=searchFilter.name;
			objectNameNso=searchFilter.nso;
			objectNameValue=setQueryNso(objectNameValue,objectNameNso);
			query.must(ESQueryUtil.getCustomWildcardQueryBuilder("OBJECT_NAME", objectNameValue, false));
		}
		if(searchFilter.attrQuery!=null && searchFilter.attrQuery.size()>0)
		{
			for(int i=0;i<searchFilter.attrQuery.size();i++)
			{
				String searchText=searchFilter.attrQuery.get(i).getString("query");
				int nso=searchFilter.attrQuery.get(i).getInt("nso");
				String attrId=searchFilter.attrQuery.get(i).getString("attrId");
				BoolQueryBuilder innerQuery = new BoolQueryBuilder();
				if(searchText != null && !searchText.equals(""))
				{
					if(attrId.equals("all"))
					{
						String objectNameQuery=setQueryNso(searchText,nso);
						String searchTextQuery=getBackupDataSearchQuery("",searchText,nso);
						innerQuery.should(ESQueryUtil.getCustomWildcardQueryBuilder("BACKUP_DATA",searchTextQuery, false));
						innerQuery.should(ESQueryUtil.getCustomWildcardQueryBuilder("OBJECT_NAME",objectNameQuery, false));
					}
					else
					{
						// The id is looked up in the attribute filter list to get its
						// ldapDisplayName; Attribute then maps that name per object type to an
						// index, so one attribute can sit under different keys for different
						// types.
						String attrName=SearchFilter.getAttributeSearchFilterById(Long.parseLong(attrId)).getString("ldapDisplayName");
						
						// Any mask other than 4095 limits the patterns to the selected types; 4095
						// walks every type id from 1 to highValue.
						if(searchFilter.objectMask.intValue()!=4095)
						{
							ArrayList<Integer> objectTypeIds=getObjectType(searchFilter);
							for(Integer objectTypeId: objectTypeIds)	// generate query only for the selected object types.
							{
								// Type ids are one more than the bit position: mask 8 has three
								// trailing zeros, giving id 4.
								Attribute attrObject=new Attribute(Integer.numberOfTrailingZeros(objectTypeId)+1,attrName);
								// A type without this attribute yields a null index and adds no
								// pattern. If no type has it, innerQuery stays empty and, as a
								// bool query with no clauses, matches everything.
								if(attrObject.attributeMaskIndex!=null)
								{
									String attrKey="b"+attrObject.attributeMaskIndex;
									String searchTextQuery=getBackupDataSearchQuery(attrKey,searchText,nso);		// the backup data stores each attribute under its bitset mask index.
									innerQuery.should(ESQueryUtil.getCustomWildcardQueryBuilder("BACKUP_DATA",searchTextQuery, false));
								}
							}
						}
						else
						{
							for(int objectTypeId=1;objectTypeId<=ObjectType.highValue;objectTypeId++)	// generate the query for all the object types
							{
								Attribute attrObject=new Attribute(objectTypeId,attrName);
								if(attrObject.attributeMaskIndex!=null)
								{
									String attrKey="b"+attrObject.attributeMaskIndex;
									String searchTextQuery=getBackupDataSearchQuery(attrKey,searchText,nso);		// the backup data stores each attribute under its bitset mask index.
									innerQuery.should(ESQueryUtil.getCustomWildcardQueryBuilder("BACKUP_DATA",searchTextQuery, false));
								}
							}
						}
					}
					query.must(innerQuery);		// if search text is present append the query as must operator
				}
			}
		}
		return query;
	}
	/**
	 * Counts and summarises objects with rollback-flagged versions between two backups. backups[0]
	 * and backups[1] are taken as the inclusive low and high BACKUP_ID, so the array needs at
	 * least two entries in that order. The caller's filter keeps backups and changetyp null after
	 * return. Attribute text is resolved to guids first, and errors are logged and leave an empty
	 * array.
	 */
	public static JSONArray getRollbackObjCount(SearchFilter searchFilter)
	{
		JSONArray totalChangeTyps=new JSONArray();
		try {
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+"_*");
			Long[] backupsTemp=searchFilter.backups;
			// Clearing backups and changetyp keeps getEsSearch from adding a BACKUP_ID terms
			// clause or the change-type script; the range below takes the place of the former.
			searchFilter.backups=null;
			searchFilter.changetyp=null;
			BoolQueryBuilder finalQuery = getFinalQueryWithGuidForAttrQuery(searchFilter);
			RangeQueryBuilder backups = QueryBuilders.rangeQuery("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
			finalQuery.must(backups);
			TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG",true);
			finalQuery.must(rollbackQuery);
			ArrayList<Long> notChangeType=new ArrayList<Long>();
			// A terms query compares whole values, not bits, so only a CHANGE_TYPE of exactly 4,
			// 128 or 256 is excluded; a value of 132 is kept.
			notChangeType.add(4L);
			notChangeType.add(128L);
			notChangeType.add(256L);
			TermsQueryBuilder changeType=new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
			finalQuery.mustNot(changeType);
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery);
			// Cardinality is the Elasticsearch approximate distinct count; with a precision
			// threshold of 40000, counts below that are expected to be close to exact.
			CardinalityAggregationBuilder objCount = (AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID")).precisionThreshold(40000);
			CardinalityAggregationBuilder objtypeCount = AggregationBuilders.cardinality("OBJTYPE_COUNT").field("OBJECT_GUID");
			// One bucket per object guid, up to 100000000, each holding the single version with
			// the highest BACKUP_ID, fetched without BACKUP_DATA.
			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT").field("OBJECT_GUID").size(100000000).subAggregation(
		    	    AggregationBuilders.topHits("top").fetchSource("*","BACKUP_DATA").sort("BACKUP_ID", SortOrder.DESC).size(1));
			aggregation.subAggregation(objCount);
			aggregation.subAggregation(aggregation2);	
			retriever.setAggregation(aggregation);
			totalChangeTyps = retriever.getRollbackObjectCount();
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
		}
		return totalChangeTyps;
	}
	/**
	 * Two-pass query used by the rollback methods. Without attribute text the plain filter query
	 * is returned. With it, the first pass keeps only the OBJECT_GUID of every hit and stores the
	 * distinct guids in searchFilter.guids. The second pass rebuilds the query in guid mode, which
	 * drops the name and attribute text clauses, so every in-scope version of a matching object
	 * qualifies. Failures are rethrown unchecked.
	 */
	private static BoolQueryBuilder getFinalQueryWithGuidForAttrQuery(SearchFilter searchFilter) {
		BoolQueryBuilder guidQuery=new BoolQueryBuilder();
		try {
			//Attribute filter query used to collect the guids matching the attribute query
			BoolQueryBuilder query = new BoolQueryBuilder().must(getEsSearch(searchFilter));
			if(searchFilter.attrQuery==null || searchFilter.attrQuery.size()==0)
			{
				return query;
			}
			//Retrieve response object for extracting guid values
			ESRetriever guidRetriever=new ESRetriever("versioninfo_" + searchFilter.domain+"_*");
			// Only OBJECT_GUID is fetched in the first pass, which keeps each hit small.
			guidRetriever.setIncludeAndExcludeFields(new String[]{"OBJECT_GUID"}, new String[]{});
			guidRetriever.setQuery(query);
			guidRetriever.executeWithRetry(true);
			ArrayList<SearchHit> searchHits = guidRetriever.getSearchHits();
			// The HashSet removes guids repeated across versions, so each object appears once in
			// the terms clause.
			Set<Long> guidsSet=new HashSet<>();
			//Retrieve each searchHit to one by one for extracting guid and adding to the guids array
			for(int i=0;i<searchHits.size();i++)
			{
				// OBJECT_GUID arrives from the source as a JSON number of any width and is read
				// as a long. A failure here ends in the catch, which passes the exception on to
				// the caller.
				guidsSet.add(((Number)new JSONObject(searchHits.get(i).toString()).getJSONObject("_source").get("OBJECT_GUID")).longValue());
			}
			searchHits.clear();
			//Assign guids for the final guid based query.
			searchFilter.guids=new Long[guidsSet.size()];
			guidsSet.toArray(searchFilter.guids);
			guidQuery=new BoolQueryBuilder().must(getEsSearch(searchFilter,true));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return guidQuery;
	}
	/**
	 * Collects data for a select-all restore: the full filter query, plus a delegation query under
	 * either integration, with paging after searchFilter.lastObj for pages past the first. Up to
	 * 100 objects per call come back in ascending guid order, each split by backup with up to 100
	 * versions per backup. deselectedObjects, partiallySelectedObjs and the attribute bitsets go
	 * to executeAndRetrieveAggHitsSelectall.
	 */
	public static JSONArray selectallRestoreData(SearchFilter searchFilter,ArrayList deselectedObjects, JSONObject partiallySelectedObjs, long loginId)
	{
		JSONArray result=new JSONArray();
		try
		{
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+"_*");
			String pageGuid="";
			BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
			// Both integrations call the two-argument getDelegationQuery, which picks
			// getDelegationQuery or getDelegationQueryADAP itself and passes a null auth object.
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				finalQuery.must(getDelegationQuery(searchFilter,loginId));
			}
			else if(GeneralUtil.isRMPIntegratedToADAP())
			{
				finalQuery.must(getDelegationQuery(searchFilter,loginId));
			}
			if(searchFilter.page==null || searchFilter.page==0)
			{
				pageGuidArrSelectAll=new ArrayList<>();
			}
			else
			{
				// Guids sort ascending in the aggregation below, so the next page starts strictly
				// after the last guid of the previous one.
				RangeQueryBuilder guidRange = QueryBuilders.rangeQuery("OBJECT_GUID").gt(searchFilter.lastObj);
				finalQuery.must(guidRange);
			}
			// Both levels are named BY_OBJECT_GUID: the outer buckets by OBJECT_GUID and the inner
			// by BACKUP_ID.
			AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("BACKUP_ID").size(100000).
					subAggregation(AggregationBuilders.topHits("top").size(100));
			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(aggregation3);
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation2);
			retriever.setAggregation(aggregation);
			
			// Without an attribute filter, attr is cleared on the caller's filter, so the
			// retriever receives null instead of bitsets.
			if(!searchFilter.isAttrFilterEnabled)
				searchFilter.attr=null;
			result = retriever.executeAndRetrieveAggHitsSelectall(deselectedObjects, partiallySelectedObjs, searchFilter.attr);
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
			
		}
		return result;
	}
	/**
	 * Uses the same rollback scope as getRollbackObjCount: the inclusive range backups[0] to
	 * backups[1], ROLLBACKFLAG true, and CHANGE_TYPE 4, 128 and 256 excluded. It returns
	 * per-object detail, with pages after the first continuing past searchFilter.lastObj. The
	 * caller's filter keeps backups, changetyp and possibly attr cleared afterwards.
	 */
	public static JSONArray rollbackRestoreData(SearchFilter searchFilter,ArrayList deselectedObjects, JSONObject partiallySelectedObjs)
	{
		JSONArray result=new JSONArray();
		try
		{
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+"_*");
			String pageGuid="";
			searchFilter.changetyp=null;
			Long[] backupsTemp=searchFilter.backups;
			searchFilter.backups=null;
			BoolQueryBuilder finalQuery = getFinalQueryWithGuidForAttrQuery(searchFilter);
			RangeQueryBuilder backups = QueryBuilders.rangeQuery("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
			finalQuery.must(backups);
			ArrayList<Long> notChangeType=new ArrayList<Long>();
			notChangeType.add(4L);
			notChangeType.add(128L);
			notChangeType.add(256L);
			TermsQueryBuilder changeType=new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
			finalQuery.mustNot(changeType);
			TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG",true);
			finalQuery.must(rollbackQuery);
			if(searchFilter.page==null || searchFilter.page==0)
			{
				pageGuidArrRollback=new ArrayList<>();
			}
			else
			{
				RangeQueryBuilder guidRange = QueryBuilders.rangeQuery("OBJECT_GUID").gt(searchFilter.lastObj);
				finalQuery.must(guidRange);
			}
			// For each object, attributes are bucketed from ATTR_LIST, and each bucket gets the
			// smallest BACKUP_ID among the object's matching versions that list it. Example: an
			// attribute present in versions from backups 12 and 15 reports 12.
			MinAggregationBuilder aggregation4 = AggregationBuilders.min("minBackupId").field("BACKUP_ID");
			TermsAggregationBuilder aggregation2 = AggregationBuilders.terms("BY_ATTR").field("ATTR_LIST").size(10000).
					subAggregation(aggregation4);
			TermsAggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100000).order(BucketOrder.key(true)).subAggregation(aggregation2);
			// TOP_HITS adds one sample version per object next to its attribute buckets.
			aggregation3.subAggregation(AggregationBuilders.topHits("TOP_HITS").size(1));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation3);
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID");
			retriever.setAggregation(aggregation);
		
			if(!searchFilter.isAttrFilterEnabled)
				searchFilter.attr=null;
			result = retriever.getRollbackObjData(deselectedObjects,partiallySelectedObjs, searchFilter.attr);
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.rollbackRestoreData "+e);
		}
		return result;
	}
	/**
	 * Returns one page of up to 100 objects for the rollback review, with the same scope as
	 * rollbackRestoreData. Paging is kept on the server: after each non-empty page, the last row's
	 * slot 4 is appended to pageGuidArr as that page's last guid. The next page starts after it.
	 */
	public static synchronized JSONArray getRollbackReview(SearchFilter searchFilter)
	{
		JSONArray result=new JSONArray();
		try
		{
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+"_*");
			String pageGuid="";
			Long[] backupsTemp=searchFilter.backups;
			searchFilter.changetyp=null;
			searchFilter.backups=null;
			BoolQueryBuilder finalQuery = getFinalQueryWithGuidForAttrQuery(searchFilter);
			RangeQueryBuilder backups = QueryBuilders.rangeQuery("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
			finalQuery.must(backups);
			ArrayList<Long> notChangeType=new ArrayList<Long>();
			notChangeType.add(4L);
			notChangeType.add(128L);
			notChangeType.add(256L);
			TermsQueryBuilder changeType=new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
			finalQuery.mustNot(changeType);
			TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG",true);
			finalQuery.must(rollbackQuery);
			// The cache is reset on page 0, or when it holds fewer entries than the page number.
			// Otherwise entry page-1 is the last guid of the previous page. The cache is also
			// reset when no page is given or the cache does not exist yet.
			if(searchFilter.page == null || searchFilter.page == 0 || pageGuidArr == null || pageGuidArr.size()<searchFilter.page )
			{
				pageGuidArr = new ArrayList<String>();
			}
			else
			{
				// Example: page 0 resets the cache and appends g1; page 1 reads entry 0 = g1 and
				// appends g2; a jump to page 3 while only two entries exist resets the cache and
				// returns the first page.
				String lastObj = pageGuidArr.get(searchFilter.page-1);
				RangeQueryBuilder guidRange = QueryBuilders.rangeQuery("OBJECT_GUID").gt(lastObj);
				finalQuery.must(guidRange);
			}
			MinAggregationBuilder aggregation4 = AggregationBuilders.min("minBackupId").field("BACKUP_ID");
			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_ATTR").field("ATTR_LIST").size(10000).
					subAggregation(aggregation4);
			// Up to 100 guids in ascending order form the page, each with its attribute and
			// minimum-backup breakdown and one version without BACKUP_DATA.
			AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(aggregation2).subAggregation(
		    	    AggregationBuilders.topHits("TOP_HITS").size(1).fetchSource("*", "BACKUP_DATA"));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation3);
			retriever.setAggregation(aggregation);
		
			if(!searchFilter.isAttrFilterEnabled)
				searchFilter.attr=null;
			result = retriever.executeRollbackSearch(searchFilter.attr);
			if(result.length()>0)
			{
				int length_result = result.length();
				// Slot 4 of the last result row is read as that row's guid, so the row layout
				// produced by executeRollbackSearch has to keep it there.
				String pageGuidStr = result.getJSONArray(length_result-1).get(4).toString();
				pageGuidArr.add(pageGuidStr);
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
		}
		return result;
	}
	/**
	 * Chooses the index suffix. One selected backup narrows the search to that backup's
	 * full-backup index; none, several, or a failed lookup use _* for all the domain's indexes.
	 * Example: domain 3 with backups [57] whose full backup id is 50 gives versioninfo_3_50.
	 */
	private static String getSearchIndex(Long domainId,Long[] backupId)
	{
		String result="_*";
		try
		{
			if(backupId!=null && backupId.length==1)	// a single backup is searched only in its own full backup index
			{
				Long fullId=BackupUtil.getFullBackupId(domainId, backupId[0]);
				result="_"+fullId.toString();
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.getSearchIndex "+e);
		}
		return result;
	}
	/**
	 * Fills pageGuidArr with last-guid entries up to the requested page by scanning forward from
	 * the last cached entry. It returns "" when the cache already reaches the page, otherwise the
	 * JSON text of the guids found. Example: two cached entries and page 5 give difference 3, a
	 * terms size of 300 guids after entry 1, and three guids stored at indexes 2, 3 and 4.
	 */
	private static synchronized String updatePagedGUID(SearchFilter searchFilter)
	{
		JSONArray result=new JSONArray();
		try
		{
            String fullBackupIndex=getSearchIndex(searchFilter.domain, searchFilter.backups);
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+fullBackupIndex);
			String pageGuid="";
			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			// difference counts the missing pages. With an empty or null cache it is the page
			// number itself, and each missing page takes 100 guids.
			int difference = (searchFilter.page);
			if((pageGuidArr != null) && (pageGuidArr.size() != 0))
			{
				String lastObj = pageGuidArr.get(pageGuidArr.size()-1);
				difference = searchFilter.page-pageGuidArr.size();	//calculating the page number difference nearest with the cached pageGuidArr list.
				RangeQueryBuilder guidRange = QueryBuilders.rangeQuery("OBJECT_GUID").gt(lastObj);		//continue after the last cached page guid
				finalQuery.must(guidRange);
			}
			AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("BACKUP_ID").size(100000).order(BucketOrder.key(false)).
					subAggregation(AggregationBuilders.topHits("top").size(100));
			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size((difference*100)).order(BucketOrder.key(true)).subAggregation(aggregation3);
			TermsAggregationBuilder childAggregation = AggregationBuilders.terms("by_company").field("OBJECT_GUID");
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation2);
			if(!searchFilter.isAttrFilterEnabled)
				searchFilter.attr=null;
			retriever.setAggregation(aggregation);
			BoolQueryBuilder mustBool = new BoolQueryBuilder();
			// The coverage check comes after the query is built but before it runs, so a page the
			// cache already covers costs no search.
			if(pageGuidArr.size() >= searchFilter.page )
			{
				return "";
			}
			result = retriever.updatePagedGuidAgg();
			if(result.length()>0) 
			{
				int length_result = result.length();
				if(pageGuidArr.size() >= searchFilter.page )
				{
					return "";
				}
				for(int i=0;i<length_result;i++)		//Update the other page nearest Guid list from the retrieved result Guid list
				{
					String pageGuidStr = result.get(i).toString();
					pageGuidArr.add(searchFilter.page-length_result+i,pageGuidStr);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
		}
		return result.toString();
	}
	private static String doEsSearch(SearchFilter searchFilter,Long loginId)
	{
		return doEsSearch(searchFilter, loginId, null);
	}
	
	/**
	 * Main restore search. It picks the index with getSearchIndex, may resolve name and attribute
	 * text to guids first, and adds the delegation query. Objects are paged by a composite
	 * aggregation of 100 guids per call, resumed after searchFilter.afterKey, and each object's
	 * versions are grouped by BACKUP_ID, highest id first, up to 100 per backup. Errors are logged
	 * and give the array reached so far, often [].
	 */
	private static String doEsSearch(SearchFilter searchFilter,Long loginId,Object admpAuthObject)
	{
		JSONArray result=new JSONArray();
		try
		{
            String fullBackupIndex=getSearchIndex(searchFilter.domain, searchFilter.backups);
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+fullBackupIndex);
			String pageGuid="";
			String pageObjectName=searchFilter.afterKey;
			// The composite source is named BY_OBJECT_NAME but reads OBJECT_GUID, so the after key
			// holds a guid.
			CompositeValuesSourceBuilder itemIdBuilder = new TermsValuesSourceBuilder("BY_OBJECT_NAME").field("OBJECT_GUID");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
			sources.add(itemIdBuilder);
			Map<String,Object> afterKey=new HashMap<String, Object>();
			afterKey.put("BY_OBJECT_NAME", pageObjectName);
			String includeData[]= {"*"};
			String excludeData[]= {"BACKUP_DATA","PREFERENCE_DATA"};
			// Guid mode runs only when there is text to resolve; with no name and no attribute
			// query, the flag is switched off on the caller's filter and the plain query is used.
			if(searchFilter.isGuidSearch!=null && searchFilter.isGuidSearch==true)
			{
				if(searchFilter.name==null && (searchFilter.attrQuery==null || searchFilter.attrQuery.size()==0))
				{
					searchFilter.isGuidSearch=false;
				}
				else 
				{
					// Same first pass as getFinalQueryWithGuidForAttrQuery but on the chosen
					// index, so in the second pass every in-scope version of a matching object
					// qualifies.
					BoolQueryBuilder query = new BoolQueryBuilder().must(getEsSearch(searchFilter));
					ESRetriever guidRetriever=new ESRetriever("versioninfo_" + searchFilter.domain+fullBackupIndex);
					guidRetriever.setIncludeAndExcludeFields(new String[]{"OBJECT_GUID"}, new String[]{});
					guidRetriever.setQuery(query);
					guidRetriever.executeWithRetry(true);
					ArrayList<SearchHit> searchHits = guidRetriever.getSearchHits();
					Set<Long> guidsSet=new HashSet<>();
					for(int i=0;i<searchHits.size();i++)
					{
						guidsSet.add(((Number)new JSONObject(searchHits.get(i).toString()).getJSONObject("_source").get("OBJECT_GUID")).longValue());
					}
					searchHits.clear();
					searchFilter.guids=new Long[guidsSet.size()];
					guidsSet.toArray(searchFilter.guids);
				}
			}
			// Boolean.TRUE.equals treats a null isGuidSearch as false.
			BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter,Boolean.TRUE.equals(searchFilter.isGuidSearch)));
			// This path passes the session's auth object; the ADMP integration uses
			// getDelegationQuery and the ADAP integration getDelegationQueryADAP.
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				finalQuery.must(getDelegationQuery(searchFilter,loginId,admpAuthObject));
			}
			else if(GeneralUtil.isRMPIntegratedToADAP())
			{
				finalQuery.must(getDelegationQueryADAP(searchFilter,loginId,admpAuthObject));
			}
			// Within each object, versions are grouped by BACKUP_ID in descending order, up to 100
			// hits each, with BACKUP_DATA and PREFERENCE_DATA left out of the fetched sources.
			AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_BACKUP_ID").field("BACKUP_ID").size(100000).order(BucketOrder.key(false)).
					subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));
			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			// At most 100 objects come back per response; a later page resumes when the returned
			// LAST_OBJECT_GUID comes back as afterKey.
			aggregation.size(100);
			aggregation.aggregateAfter(afterKey).subAggregation(aggregation3);
			CardinalityAggregationBuilder objCount = (AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID")).precisionThreshold(40000);
			if(!searchFilter.isAttrFilterEnabled)
			{
				searchFilter.attr=null;
			}
			retriever.setAggregation(aggregation);
			// With isCountNeeded, the distinct-object count aggregation is also handed to the
			// retriever.
			if(searchFilter.isCountNeeded) {
				retriever.setAggregation(objCount);
			}
			retriever.setQuery(finalQuery);
			JSONObject receivedObject = retriever.executeAndRetrieveAggHits(searchFilter.attr);
			result=receivedObject.getJSONArray("result");
			// Result slots: 0 rows, 1 backup dates, 3 backup type, 4 paging info. An empty page
			// becomes an empty array, and slot 3 is set only when backups are selected.
			if(result.getJSONArray(0).length()>0) 
			{
				// Backup dates cover every operation of the domain, not only the backups on this
				// page.
				result.put(1, getBackupDates(searchFilter.domain));
				if(searchFilter.backups!=null && searchFilter.backups.length>0)
				{
					// Only the first selected backup's type is reported.
					Long operationId=searchFilter.backups[0];
					result.put(3,getBackupType(operationId));
				}
				//GUID for paging purposes
				JSONObject lastObjectDetails = new JSONObject();
				lastObjectDetails.put("PAGE", searchFilter.page);
				lastObjectDetails.put("LAST_OBJECT_GUID", (receivedObject.get("lastObjectName")).toString());
				result.put(4,lastObjectDetails);
			}
			else
			{
				// An empty first row turns the whole answer into [], dropping any other slots the
				// retriever filled.
				result=new JSONArray();
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
		}
		return result.toString();
	}	
	/**
	 * Approximate distinct object count for the filter, on the same index doEsSearch would use.
	 * Delegation is added only when a login id is given under an integration, and errors are
	 * logged and give 0.
	 */
	public static long getObjCount(SearchFilter searchFilter,Long loginId)
	{
		long totalCount=0L;
		try
		{ 
            String fullBackupIndex=getSearchIndex(searchFilter.domain, searchFilter.backups);
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+fullBackupIndex);
			String pageGuid="";
			BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
			if(GeneralUtil.isRMPIntegratedToADMP() && loginId!=null)
			{
				finalQuery.must(getDelegationQuery(searchFilter,loginId));
			}
			else if(GeneralUtil.isRMPIntegratedToADAP() && loginId!=null)
			{
				finalQuery.must(getDelegationQuery(searchFilter,loginId));
			}
			CardinalityAggregationBuilder objCount = (AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID")).precisionThreshold(40000);
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(objCount);
			retriever.setAggregation(aggregation);
			totalCount = retriever.getObjCount();
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.getObjCount "+e);
		}
		return totalCount;
	}
	public static Long getBackupType(Long operationId)
	{
		// get the back up type from RMPFullBackupInfo for the selected operation ID
		Long result=-1L;
		try
		{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
			selectQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));	
			Criteria criteria=new Criteria(Column.getColumn("RMPFullBackupInfo","OPERATION_ID"),operationId,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			// The result stays -1 when the operation has no RMPFullBackupInfo row or the lookup
			// fails.
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty())
			{
				Row row=dataObject.getFirstRow("RMPFullBackupInfo");
				result=Long.parseLong(row.get("BACKUP_TYPE").toString());
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Name suggestions: the filter query with at most 11 object buckets in ascending guid order
	 * and one version each, turned into the suggestion list by ESRetriever.getNameSugg. Every
	 * index of the domain is searched.
	 */
	public static JSONArray getNameSugg(SearchFilter searchFilter){
		JSONArray result=new JSONArray();
		try {
			ESRetriever retriever=new ESRetriever("versioninfo_" + searchFilter.domain+"_*");
			String pageGuid="";
			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(11).order(BucketOrder.key(true)).subAggregation(
		    		AggregationBuilders.topHits("top").size(1));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(aggregation2);
			retriever.setAggregation(aggregation);
			result=retriever.getNameSugg(searchFilter.domain);
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.doSearch "+e);
		}
		return result;		
	}
	/**
	 * Maps each OPERATION_ID of the domain, as a string key, to its START_TIME converted by
	 * DateUtil.getUtcDate; an error leaves the entries added before it.
	 */
	private static JSONObject getBackupDates(Long domainId)
	{
		DataSet dataSet=null;
		JSONObject backupDates=new JSONObject();
		try
		{
			SelectQuery objIdSelectionQuery=new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			objIdSelectionQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			Criteria criteria=new Criteria(Column.getColumn("RMPOperationInfo","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			objIdSelectionQuery.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(objIdSelectionQuery);
			Iterator iterator=dataObject.getRows("RMPOperationInfo");
			while(iterator.hasNext())
			{
				Row row=(Row) iterator.next();
				backupDates.put(row.get("OPERATION_ID").toString(),DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe("Restore.Search.getBackupDates "+e);
		}
		return backupDates;
	}
	/**
	 * Turns rows laid out by getMetaQuery into [versions, backupDates], plus the count when
	 * isCountNeeded, or null on error. Rows of one object must arrive together with row_number
	 * rising; a row whose number is not above the previous one starts a new object. Each object
	 * becomes [name, location, type, guid, change type, versionIds], and each version [BACKUP_ID,
	 * CHANGE_ID, change-mask bytes, BACKUP_ID, change type].
	 */
	private static String prepareResultSet(DataSet data,long domainId,SearchFilter searchFilter)
	{
		try
		{
			long initBackupId=BackupUtil.getInitBackupId(domainId);
			JSONArray versionIds = new JSONArray();
			JSONArray versionId = new JSONArray();
			JSONArray version = new JSONArray();
			JSONArray versions = new JSONArray();
			JSONObject backupDates=new JSONObject();
			JSONArray result=new JSONArray();
			// oldRowNum starts at 2, so the first row, numbered 1, opens an object. That opening
			// pushes the still-empty initial version into versions, and removing index 0 after the
			// loop drops it again.
			Long oldRowNum = 2L;
			while(data.next()) {
				// isinit marks rows from the domain's initial backup, whose change types are
				// replaced by or ORed with 512 below.
				boolean isinit=(initBackupId==data.getAsLong(6))?true:false;
				Long newRowNum = data.getLong(1);
				InputStream inputStream=data.getAsBlob(8);
				byte[] changeMaskByteArray=IOUtils.toByteArray(inputStream);
				BitSet changeMask = BitSetUtil.fromByteArray(changeMaskByteArray);
				if(searchFilter.attr!=null)
				{
					// The attribute bitset index is log2 of OBJECT_TYPE, rounded: type 8 gives 3,
					// the same layout getEsSearch uses for attr.
					int index = (new Long(Math.round(Math.log((data.getAsDecimal(4)).intValue()) / Math.log(2)))).intValue();
					if(searchFilter.attr.get(index)!=null)
					{
						BitSet changeMaskFilter=searchFilter.attr.get(index);
						// For group policy objects whose filter includes the Gpo attribute, every
						// set change-mask bit that GpoUtil reports as a GPO setting is added to a
						// copy of the filter, so those bits survive the AND. Working on the copy
						// leaves searchFilter.attr unchanged for later rows.
						if((index+1) == ObjectType.GroupPolicy.id && BitSetUtil.getSetBits(changeMaskFilter).contains(LdapAttribute.Gpo.ldapAttributeId)){
							BitSet changeMaskFilter1 = new BitSet();
							for(int i = changeMaskFilter.nextSetBit(0); i >= 0; i = changeMaskFilter.nextSetBit(i+1)) {
							    changeMaskFilter1.set(i);
							}	
							for(int i = changeMask.nextSetBit(0); i >= 0; i = changeMask.nextSetBit(i+1)) {
							    if(GpoUtil.isGPOSetting(ObjectType.GroupPolicy.id.intValue(),i)){
							        changeMaskFilter1.set(i);
								}
							}
							changeMask.and(changeMaskFilter1);
						}else{
							changeMask.and(changeMaskFilter);
						}
					}
				}
				// A version left with no bits is skipped. If it would have opened an object,
				// oldRowNum becomes newRowNum+1 so the object's next row opens it instead.
				// Example: rows 1 (empty), 2 and 3 of one object: row 1 sets oldRowNum to 2, row 2
				// is not above 2 and opens the object, row 3 is appended.
				if(changeMask.isEmpty())
				{
					if(newRowNum<=oldRowNum)
						oldRowNum=newRowNum+1;
					continue;
				}
				// A rising row_number continues the current object and appends the version;
				// otherwise the open object is closed and pushed, and a new one starts from this
				// row.
				if(newRowNum>oldRowNum) {
					versionId = new JSONArray();
					versionId.put(data.getAsLong(6));
					versionId.put(data.getAsDecimal(7));
					versionId.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask)));
					versionId.put(data.getAsLong(6));
					// Continuing initial-backup versions keep their change type with 0x200 ORed
					// in.
					if(isinit)
					{
						versionId.put(data.getAsLong(10)|0x200);
					}
					else
					{
						versionId.put(data.getAsDecimal(10));
					}
					if(!backupDates.has(data.getAsString(6)))
					{
						backupDates.put(data.getAsString(6), DateUtil.getUtcDate(data.getAsTimestamp(11)));
					}
					versionIds.put(versionId);
				}
				else
				{
					//insert into bulk
					version.put(versionIds);
					versions.put(version); 
					// The new object's header is [name, location, type, guid, change type]; its
					// versionIds are added when it is closed.
					version = new JSONArray();
					version.put(data.getAsString(2));
					version.put(data.getAsString(3));
					version.put(data.getAsDecimal(4));
					version.put(data.getAsString(5));
					// Initial-backup rows that are not deletions report 512 as the change type,
					// both for the object and for its first version.
					if(isinit && !(ChangeType.isDeleted(data.getAsDecimal(10).intValue())))
					{
						version.put(512);
					}
					else
					{
						version.put(data.getAsDecimal(9));
					}
					versionIds = new JSONArray();
					versionId = new JSONArray();
					versionId.put(data.getAsLong(6));
					versionId.put(data.getAsDecimal(7));
					versionId.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask)));
					versionId.put(data.getAsLong(6));
					if(isinit && !(ChangeType.isDeleted(data.getAsDecimal(10).intValue())))
					{
						versionId.put(512);
					}
					else
					{
						versionId.put(data.getAsDecimal(10));
					}
					if(!backupDates.has(data.getAsString(6)))
					{
						backupDates.put(data.getAsString(6), DateUtil.getUtcDate(data.getAsTimestamp(11)));
					}
					versionIds.put(versionId);
				}
				oldRowNum = newRowNum;
			}
			// The last object is still open after the loop and is pushed here.
			if(versionIds.length()>0)
			{
				version.put(versionIds);
				versions.put(version);
			}
			if(versions.length()>0)
			versions=JSONArrayUtil.remove(versions, 0);
			result.put(versions);
			result.put(backupDates);
			// The count comes from getCount, a separate SQL query with the filter's criteria.
			if(searchFilter.isCountNeeded)
				result.put(getCount(searchFilter));
			return result.toString(); 
		}
		catch(Exception e)
		{
			LogWriter.portal.log(Level.SEVERE, "Search.prepareResultSet {0}", e);
			return null;
		}
	}
	
	/**
	 * Reads FULLBACKUP_ID for the domain and operation from RMPFullBackupInfo; returns 0 when no
	 * row matches or the lookup fails.
	 */
	public static long getFullBackupIdFromDB(Long domainId,Long backupId)
	{
		long fullBackupId=0L;
		try
		{
			String tableName="RMPFullBackupInfo";
			SelectQuery query=new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName,"DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"OPERATION_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"FULLBACKUP_ID"));
			Criteria criteria=new Criteria(Column.getColumn(tableName,"DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn(tableName,"OPERATION_ID"),backupId,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				Row row=dataObject.getFirstRow(tableName);
				fullBackupId=Long.parseLong(row.get("FULLBACKUP_ID").toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fullBackupId;
	}
	
	/**
	 * Pages the linked objects of one object's ranged or group-policy link attribute in one full
	 * backup's index. Documents must hold objectGuid in the linkForeGuid field, FORWARD_LINK_ID
	 * equal to linkId, and a linkBackGuid value above startGuid. A single change type takes the
	 * links of exactly backupId; the total reduces all backups up to backupId to one document per
	 * linked object. Ids are then resolved through collectCurrentInfo, and errors return null.
	 */
	public static JSONObject getRangedListFromEs(String domain,Long backupId,int changes,String linkForeGuid ,String linkBackGuid,String objectGuid,int linkId,boolean isGPOLink,int startGuid,BackupImpl backupImpl)
	{
		 try
		 {
			 JSONArray guidArray=new JSONArray();
			 JSONArray dnArray=new JSONArray();
			 JSONArray objNameArray=new JSONArray();
			 JSONArray objTypeArray=new JSONArray();
			 Script script;
			 String index;
			 if(isGPOLink)
			 {
				 index="gplinkattr_";
			 }
			 else
			 {
				 index="rangedattr_";
			 }
			 Map<String,Object> afterKey=new HashMap<String, Object>();
			 afterKey.put("BY_GUID", startGuid);
	         // The index is the prefix, the domain and the full backup id; an unknown backup gives
	         // full backup id 0.
	         Long fullBackupId=getFullBackupIdFromDB(Long.parseLong(domain), backupId);
	         ESExecutorUtil retriever=new ESExecutorUtil(index + domain+"_"+fullBackupId);
	         Map<String, String> bucketsPathsMap = new HashMap<>();
		     script = new Script("params.bucketselector %2 == 1");
		     //final aggregation for computing the objects present in all backups
		     BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		     TermQueryBuilder query1=new TermQueryBuilder(linkForeGuid,objectGuid);
		     TermQueryBuilder query2=new TermQueryBuilder("FORWARD_LINK_ID",linkId);
		     RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(linkBackGuid).gt(startGuid);
		     finalQuery.must(query1).must(query2).must(rangeQuery);
		     JSONObject resultObject;
		     JSONArray esArray;
		     // Change-type mode: MERGED_LINKS_TYPE parity selects the documents, even for
		     // LinkType.Removed and odd for any other non-total type, and up to 100 come back in
		     // ascending linkBackGuid order.
		     if(changes!=LinkType.Total.memberTypeId)
		     {
		    	if(changes==LinkType.Removed.memberTypeId)
			    {
			    	script = new Script("doc['MERGED_LINKS_TYPE'].value %2 == 0");
			    }
			    else
			    {
			    	script = new Script("doc['MERGED_LINKS_TYPE'].value %2 == 1");
			    }
			    TermQueryBuilder query3=new TermQueryBuilder("BACKUP_ID",backupId);
			    ScriptQueryBuilder scriptQueryBuilder=new ScriptQueryBuilder(script);
			    finalQuery.must(scriptQueryBuilder).must(query3);
			    AggregationBuilder finalAggregation = AggregationBuilders.filter("filterAgg",finalQuery).subAggregation(AggregationBuilders.topHits("top").size(100).sort(linkBackGuid,SortOrder.ASC));
				retriever.setAggregation(finalAggregation);
				resultObject=retriever.executeAndRetrieveBSAggHits(linkBackGuid,changes,isGPOLink);
				esArray=resultObject.getJSONArray("result");
				if(esArray.length()>0)
				{
					// lastGuid is the final result value read as an int, the same type as
					// startGuid.
					resultObject.put("lastGuid", esArray.getInt(esArray.length()-1));
				}
		     }
		     else
		     {
		    	 resultObject=new JSONObject();
		    	 JSONArray objectData=new JSONArray();
		    	 JSONArray linksTypeArray=new JSONArray();
		    	 JSONArray frontLinkTypeArray=new JSONArray();
		    	 JSONArray frontLink=new JSONArray();
		    	 JSONArray backLink=new JSONArray();
		    	 JSONArray mergedLink=new JSONArray();
		    	 JSONArray statusArray=new JSONArray();
		    	 JSONArray priorityArray=new JSONArray();
		    	 // Total mode considers all backups up to and including backupId together.
		    	 RangeQueryBuilder backupRangeQuery = QueryBuilders.rangeQuery("BACKUP_ID").lte(backupId);
		    	 finalQuery.must(backupRangeQuery);
		    	 retriever.setQuery(finalQuery);
		    	 CompositeValuesSourceBuilder itemIdBuilder = new TermsValuesSourceBuilder("BY_GUID").field(linkBackGuid);
				 List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
				 sources.add(itemIdBuilder);
				 bucketsPathsMap.put("bucketselector", "test>eliminator");
				 // One composite bucket per linkBackGuid value after startGuid, up to 10000.
				 // Inside each, the test filter keeps documents holding objectGuid, takes the one
				 // with the highest MERGED_LINKS_TYPE, and records that maximum as eliminator. The
				 // bucket selector keeps a bucket only when that maximum is odd. Example: types 2
				 // and 3 give 3, so the object is kept; 2 and 4 give 4, so it is dropped.
				 AggregationBuilder finalAggregation = new CompositeAggregationBuilder("guidAggregation", sources).size(10000).aggregateAfter(afterKey)
				 .subAggregation(AggregationBuilders.filter("test",query1).subAggregation(AggregationBuilders.topHits("topDocs").sort("MERGED_LINKS_TYPE",SortOrder.DESC).size(1))
				 .subAggregation(AggregationBuilders.max("eliminator").field("MERGED_LINKS_TYPE")))
				 .subAggregation(PipelineAggregatorBuilders.bucketSelector("filter_bucket", bucketsPathsMap, script));
			     retriever.setSize(0);
			     retriever.setAggregation(finalAggregation);
			     retriever.executeWithRetry();
			     Aggregations aggregations = retriever.getAggregations();
			     ParsedComposite composite = aggregations.get("guidAggregation");
			     List terms = composite.getBuckets();
			     for(int j = 0; j < terms.size(); j++)
			     {
			    	ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) terms.get(j); 
			    	Filter termsFilter = bucket.getAggregations().get("test"); 
			    	TopHits topHits = termsFilter.getAggregations().get("topDocs");
			     	SearchHit hit = topHits.getHits().getHits()[0];
			     	Map<String, Object> source = hit.getSourceAsMap(); 
			     	// The arrays are filled in step, one value per bucket, so index i names the
			     	// same linked object in each; the GPO-only arrays stay empty for other links.
			     	if(isGPOLink)
		     		{
		     			statusArray.put(source.get("STATUS"));
		     			priorityArray.put(source.get("PRIORITY"));
		     			objectData.put(source.get(linkBackGuid));
		     			frontLink.put(source.get("FRONTLINK_OBJECT_GUID"));
		     			backLink.put(source.get("BACKLINK_OBJECT_GUID"));
		     			frontLinkTypeArray.put(source.get("FRONTLINK_TYPE"));
		     			linksTypeArray.put(source.get("LINKS_TYPE"));
		     			mergedLink.put(source.get("MERGED_LINKS_TYPE"));
		     		}
		     		else
		     		{
		     			objectData.put(source.get(linkBackGuid));
		     			frontLink.put(source.get("FRONTLINK_OBJECT_GUID"));
	     				backLink.put(source.get("BACKLINK_OBJECT_GUID"));
	     				mergedLink.put(source.get("MERGED_LINKS_TYPE"));
		     		}
			     }
			     afterKey = composite.afterKey();
			     resultObject.put("result",objectData);
			     resultObject.put("frontLink",frontLink);
			     resultObject.put("frontLinkTypeArray",frontLinkTypeArray);
			     resultObject.put("linksTypeArray",linksTypeArray);
			     resultObject.put("backLink",backLink);
			     resultObject.put("mergedLink",mergedLink);
			     resultObject.put("statusArray",statusArray);
			     resultObject.put("priorityArray",priorityArray);
			     esArray=resultObject.getJSONArray("result");
			     if(esArray.length()>0)
				 {
					// Here lastGuid comes from the composite after key, not from the last array
					// value.
					resultObject.put("lastGuid", afterKey.get("BY_GUID"));
				 }
		     }
		     // returnMap has one entry per distinct id, and the loop reads the first
		     // returnMap.size() ids of esArray in order.
		     HashMap<String,JSONObject> returnMap=collectCurrentInfo(esArray,domain,backupImpl);
		    	for(int i=0;i<returnMap.size();i++){
					JSONObject objectCurrentIDMapped = returnMap.get(esArray.get(i).toString());
					guidArray.put(objectCurrentIDMapped.get("OBJECT_GUID").toString());
					dnArray.put(objectCurrentIDMapped.get("OBJECT_DN").toString());
					objNameArray.put(objectCurrentIDMapped.get("OBJECT_NAME").toString());
					objTypeArray.put(objectCurrentIDMapped.get("OBJECT_TYPE").toString());
				}
		     resultObject.put("guidArray", guidArray);
		     resultObject.put("dnArray", dnArray);
		     resultObject.put("objNameArray", objNameArray);
		     resultObject.put("objTypeArray", objTypeArray);
		     return resultObject;
		 }
		 catch(Exception e)
		 {
			 LogWriter.portal.log(Level.SEVERE, "Search.getRangedListFromEs -> ", e);
		 }
		 return null;
	}
	
	/**
	 * Resolves current-info ids to OBJECT_GUID, OBJECT_DN, OBJECT_NAME and OBJECT_TYPE, keyed by
	 * the id as a string. Without a BackupImpl, each id costs one query on the domain's
	 * current-info table; with one, the backup's in-memory maps are read instead. An error stops
	 * the loop and returns the entries so far.
	 */
	public static HashMap collectCurrentInfo(JSONArray currentInfoId, String domain,BackupImpl backupImpl)
	{
		HashMap<String,JSONObject> returnMap = new HashMap<String,JSONObject>();
		try{
			if(backupImpl == null)
			{
				LogWriter.backup.info("backupImpl is NULL");
				for(int i=0;i<currentInfoId.length();i++)
				{
					JSONObject resultObject = new JSONObject();
					Criteria criteria=new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domain,"CURRENTINFO_ID"),currentInfoId.get(i),QueryConstants.EQUAL);	
					DataObject dataObject=CommonUtil.getPersistence().get("RMPObjCurrentInfo_"+domain,criteria);
					Row row=dataObject.getFirstRow("RMPObjCurrentInfo_"+domain);
					resultObject.put("OBJECT_GUID",row.get("OBJECT_GUID").toString());
					resultObject.put("OBJECT_DN",row.get("OBJECT_DN").toString());
					resultObject.put("OBJECT_NAME",row.get("OBJECT_NAME").toString());
					resultObject.put("OBJECT_TYPE",row.get("OBJECT_TYPE").toString()); 
					returnMap.put(currentInfoId.get(i).toString(),resultObject); 
				}
			}
			else
			{	
				for(int i=0;i<currentInfoId.length();i++)
				{
					JSONObject resultObject = new JSONObject();
					// allObjectsByCurrentId gives the guid and DN, and backedupObjectsData, keyed
					// by that guid, gives the name and type.
					JSONObject objData=backupImpl.forwardLinkManager.allObjectsByCurrentId.get(currentInfoId.getLong(i));
					String objGuid=objData.get("OBJECT_GUID").toString();
					JSONObject allObjData=backupImpl.backedupObjectsData.get(objGuid);
					resultObject.put("OBJECT_GUID",objGuid);
					resultObject.put("OBJECT_DN",objData.get("OBJECT_DN").toString());
					resultObject.put("OBJECT_NAME",allObjData.get("OBJECT_NAME").toString());
					resultObject.put("OBJECT_TYPE",allObjData.get("OBJECT_TYPE").toString());
					returnMap.put(currentInfoId.get(i).toString(),resultObject);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.log(Level.SEVERE, "Search.IDtoGUID -> ", e); 
		}
		return returnMap;
	}

	/**
	 * Highest BACKUP_ID among versions of linkGuid whose CHANGE_TYPE equals the Deleted mask
	 * value. A match query on a number compares the whole value, so a CHANGE_TYPE with further
	 * bits set does not count.
	 */
	public static long getLatestDeletedBackupIdFromES(long domainId,String linkGuid){
		ESExecutorUtil retriever=new ESExecutorUtil("versioninfo_"+domainId+ "_*");
		QueryBuilder query1 = QueryBuilders.matchQuery("OBJECT_GUID", linkGuid).operator(Operator.AND);
		QueryBuilder query2 = QueryBuilders.matchQuery("CHANGE_TYPE", ChangeType.Deleted.maskValue).operator(Operator.AND);
		AggregationBuilder maxAggregation = AggregationBuilders.max("maxAgg").field("BACKUP_ID");
		AggregationBuilder aggregation1=AggregationBuilders.filter("filter2", query2).subAggregation(maxAggregation);
		AggregationBuilder aggregation=AggregationBuilders.filter("filter1", query1).subAggregation(aggregation1);
		retriever.setAggregation(aggregation);
		long backupId=retriever.executeAndRetrieveLatestBackupId();
		return backupId;
	}
	
	
	
	/**
	 * Picks the delegation builder for the active integration with no auth object. It returns null
	 * when neither integration is active, and the callers here only call it inside those checks.
	 */
	public static BoolQueryBuilder getDelegationQuery(SearchFilter searchFilter, long loginId) throws Exception{
		if (GeneralUtil.isRMPIntegratedToADMP()){
			return getDelegationQuery(searchFilter, loginId, null);
		} else if (GeneralUtil.isRMPIntegratedToADAP()){
			return getDelegationQueryADAP(searchFilter,loginId , null);
		} else{
			return null;
		}
	}
	
	/**
	 * Builds the scope of objects the login may see. Should clauses list the allowed sets:
	 * included groups, groups under included-group OUs, all groups in one case, and objects in
	 * delegated OUs. Must_not clauses remove excluded groups and groups under excluded-group OUs,
	 * and when any should clause exists a hit must match at least one. Delegation data comes from
	 * Reflector methods looked up by the add-on domain name, while OU expansion uses the domain
	 * id.
	 */
	public static BoolQueryBuilder getDelegationQuery(SearchFilter searchFilter, long loginId, Object admpAuthObj) throws Exception{
		BoolQueryBuilder preFinalQuery = new BoolQueryBuilder();
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(searchFilter.domain);
		String domainName = domainDetails.get("DOMAIN_NAME").toString();
		String addonDomainName=RMPDomainHandler.getDomainFromAddonTables(domainName);
		OUManager ouManager=new OUManager();
		
		Boolean isDirectUser=(Boolean) Reflector.directUserMethod.invoke(null,loginId);		// checking whether user is directuser or not??
		Properties appendGroupProp=(Properties) Reflector.appendGroupMethod.invoke(null,loginId,isDirectUser);			// getting the append OU group property of the login user
		// APPEND_GROUPS is compared with true ignoring case, and a missing property throws.
		Boolean appendOUGroup=appendGroupProp.get("APPEND_GROUPS").toString().equalsIgnoreCase("true");
		
		ArrayList inGrpList=(ArrayList) Reflector.groupDelegationMethod.invoke(null,addonDomainName,loginId,"group","INCLUDE");		// Fetching the included groups of the login user
		if(inGrpList.size()!=0)		// validating whether the user has included any group
		{
			ArrayList<String> inGrpGuids=new ArrayList<String>();
			// Group DNs are turned into guids and matched against OBJECT_GUID_STRING, so the group
			// objects themselves are allowed.
			inGrpGuids.addAll(LinkedAttributesUtil.getGuidsForDNs((String[]) inGrpList.toArray(new String[inGrpList.size()]),searchFilter.domain));		// Fetching the respective guids for the group dns
			TermsQueryBuilder inGroups = new TermsQueryBuilder("OBJECT_GUID_STRING", inGrpGuids);			// set guids terms query of selected included groups			
			preFinalQuery.should(inGroups);		// append this query to the final query.
		}
		
		ArrayList inGrpOUList=(ArrayList) Reflector.groupDelegationMethod.invoke(null,addonDomainName,loginId,"organizationalUnit","INCLUDE");		// Fetching the OUs whose groups are included for the login user
		if(inGrpOUList.size()!=0)		// check whether included groups ous are present or not
		{
			ArrayList<String> inGrpOUGuids=new ArrayList<String>();
			BoolQueryBuilder inGrpOUQuery=new BoolQueryBuilder();
			inGrpOUGuids.addAll(ouManager.getChildrenFromParent(searchFilter.domain,inGrpOUList,true));		// the ous along with their child ous
			TermsQueryBuilder inGroupOUs = new TermsQueryBuilder("PARENT_GUID", inGrpOUGuids);		// groups whose parent is one of these ous
			inGrpOUQuery.must(inGroupOUs);
			inGrpOUQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE",ObjectType.Group.maskValue));
			preFinalQuery.should(inGrpOUQuery);
		}
		ArrayList exGrpList=(ArrayList) Reflector.groupDelegationMethod.invoke(null,addonDomainName,loginId,"group","EXCLUDE");
		ArrayList exGrpOUList=(ArrayList) Reflector.groupDelegationMethod.invoke(null,addonDomainName,loginId,"organizationalUnit","EXCLUDE");
		if(!appendOUGroup && inGrpList.size()==0 && inGrpOUList.size()==0 && (exGrpList.size()!=0 || exGrpOUList.size()!=0))		// with no included groups but some excluded ones, all other groups are allowed
		{
			preFinalQuery.should(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE",ObjectType.Group.maskValue));
		}
		ArrayList ouList=(ArrayList) Reflector.oUDelegationMethod.invoke(null,addonDomainName,loginId);		// fetching the included OUs of the login user
		// The OU_BASED_DELEGATION parameter picks the OU source. When true, it is the include and
		// exclude map from excludeOuDelegationMethod, called with the fixed value 100020L and the
		// auth object. Otherwise it is the login's OU list, expanded with true as the last
		// argument of getChildrenFromParent.
		Boolean isOUBasedDelegation=Boolean.parseBoolean((String) Reflector.sysParamMethod.invoke(null,"OU_BASED_DELEGATION"));	// validating whether OU based delegation is enabled or not
		if(isOUBasedDelegation)		// if OU based delegation is set as true means following block will be executed
		{
			HashMap ouAndExcludeMap=(HashMap) Reflector.excludeOuDelegationMethod.invoke(null,addonDomainName,100020L,admpAuthObj);		// Fetching the included and excluded ous of the login user
			if(ouAndExcludeMap.size()!=0)
			{
				ArrayList<String> guids = new ArrayList<String>();
				BoolQueryBuilder oUQuery=new BoolQueryBuilder();
				guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain,ouAndExcludeMap));			// fetching the Included OUs and its respective guids if available
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);  // objects located under the delegated OUs
				oUQuery.should(parentOus);
				// The delegated OUs themselves also qualify, matched by OBJECT_GUID_STRING.
				TermsQueryBuilder objOu=new TermsQueryBuilder("OBJECT_GUID_STRING",guids);
				oUQuery.should(objOu);
				if(!appendOUGroup && (inGrpList.size()!=0 || inGrpOUList.size()!=0))		// without appending OU groups, groups come only from the included group lists
				{
					oUQuery.mustNot(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE",ObjectType.Group.maskValue));
				}
				preFinalQuery.should(oUQuery);
			}
		}
		else if(ouList.size()!=0) 		// Fetching included ous along with its cascaded
		{
			ArrayList<String> guids = new ArrayList<String>();
			BoolQueryBuilder oUQuery=new BoolQueryBuilder();
			guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain,ouList,true));
			TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids); // guids terms query setted for included ous and the respective cascade ous
			oUQuery.should(parentOus);
			ArrayList<String> objGuids = new ArrayList<String>();
			// Only the listed OUs are matched as objects here; their sub-OUs are covered by the
			// PARENT_GUID clause.
			objGuids.addAll(ouManager.getGuidsFromDNs(searchFilter.domain,(String[]) ouList.toArray(new String[ouList.size()])));
			TermsQueryBuilder objOu=new TermsQueryBuilder("OBJECT_GUID_STRING",objGuids);	// the selected ous themselves are matched through OBJECT_GUID_STRING
			oUQuery.should(objOu);
			if(!appendOUGroup && (inGrpList.size()!=0 || inGrpOUList.size()!=0))	
			{
				oUQuery.mustNot(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE",ObjectType.Group.maskValue));
			}
			preFinalQuery.should(oUQuery);
		}
		if(exGrpList.size()!=0)		// excluded groups of the login user should not be appended in the search result.
		{
			ArrayList<String> exGrpGuids=new ArrayList<String>();
			exGrpGuids.addAll(LinkedAttributesUtil.getGuidsForDNs((String[]) exGrpList.toArray(new String[exGrpList.size()]),searchFilter.domain));
			TermsQueryBuilder exGroups = new TermsQueryBuilder("OBJECT_GUID_STRING", exGrpGuids);			 
			preFinalQuery.mustNot(exGroups);		// excluded groups guids should not be apended to the search result.
		}
		if(exGrpOUList.size()!=0)					// groups under the excluded group OUs should not be present in the search result
		{
			ArrayList<String> exGrpOUGuids=new ArrayList<String>();
			BoolQueryBuilder exGrpOUQuery=new BoolQueryBuilder();
			exGrpOUGuids.addAll(ouManager.getChildrenFromParent(searchFilter.domain,exGrpOUList,true));		// the ous along with their child ous
			TermsQueryBuilder exGroupOUs = new TermsQueryBuilder("PARENT_GUID", exGrpOUGuids);		// groups whose parent is one of these ous
			exGrpOUQuery.must(exGroupOUs);
			exGrpOUQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE",ObjectType.Group.maskValue));
			preFinalQuery.mustNot(exGrpOUQuery);
		}
		return preFinalQuery;
	}
	
	/**
	 * Reads the login's delegated OUs per domain through Reflector, picks the entry for this
	 * domain, and allows objects under those OUs or being those OUs. The entry is looked up by the
	 * full domain name first, then by the flat name, then by a key equal to either when case is
	 * ignored.
	 */
	public static BoolQueryBuilder getDelegationQueryADAP(SearchFilter searchFilter, long loginId, Object admpAuthObj) throws Exception{
		BoolQueryBuilder preFinalQuery = new BoolQueryBuilder();
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(searchFilter.domain);
		String domainName = domainDetails.get("DOMAIN_NAME").toString();
		OUManager ouManager = new OUManager();
		JSONObject ouLists = (JSONObject) Reflector.oUDelegationMethod.invoke(null, loginId, "ADAPTechOUBasedDelegation", "USER_ID");
		String domainFlatName=RMPDomainHandler.getDomainFlatName(domainName);
		String adapDelegatedDomain = null;
		Iterator<String> itr = ouLists.keys();
		// The loop remembers the first key equal to the domain name or the flat name ignoring
		// case; it is used only when the exact-case lookups below find nothing.
		while(itr.hasNext()){
			String domain = itr.next();
			if(domain.equalsIgnoreCase(domainName)){
				adapDelegatedDomain = domain;
				break;
			}
			else if(domain.equalsIgnoreCase(domainFlatName)){
				adapDelegatedDomain = domain;
				break;
			}
		}
		if(!ouLists.isEmpty())
		{
			ArrayList ouList=new ArrayList();
			JSONArray ouGuid = null;
			if(ouLists.has(domainName))
				ouGuid=(JSONArray)ouLists.get(domainName);
			else if(ouLists.has(domainFlatName))
				ouGuid=(JSONArray) ouLists.get(domainFlatName);
			else if(adapDelegatedDomain!=null)
				ouGuid=(JSONArray) ouLists.get(adapDelegatedDomain);
			if(ouGuid!=null)
			{
				Iterator<Object> iterator = ouGuid.iterator();
				while (iterator.hasNext()){
					JSONObject jsonObject = (JSONObject) iterator.next();
					String ouguid=(String)jsonObject.get("ouguid");
					// OU guids are normalised by removing braces and lowercasing, so {AB12-CD}
					// becomes ab12-cd before getParentGuidFromChild converts them.
					ouguid = ouguid.replaceAll("}", "");
					ouguid = ouguid.replaceAll("\\{","");
					ouguid=ouguid.toLowerCase();
					ouList.add(ouguid);
				}
				ArrayList guidouList = ouManager.getParentGuidFromChild(searchFilter.domain,ouList);
				BoolQueryBuilder oUQuery=new BoolQueryBuilder();
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guidouList);  // objects located under the delegated OUs
				oUQuery.should(parentOus);
				TermsQueryBuilder objOu=new TermsQueryBuilder("OBJECT_GUID_STRING",guidouList);
				oUQuery.should(objOu);
				preFinalQuery.should(oUQuery);
			}
		}
		return preFinalQuery;
	}
	
	/**
	 * POST is handled exactly like GET; getParameter also reads form-encoded POST bodies.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		doGet(req, resp);
	}
	
}
