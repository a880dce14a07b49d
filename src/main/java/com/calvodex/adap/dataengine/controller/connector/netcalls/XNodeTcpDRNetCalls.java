package com.calvodex.adap.dataengine.controller.connector.netcalls;

import com.calvodex.adap.dataengine.controller.connector.client.transport.XNodeTcpClient;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.adap.dataengine.controller.engine.node.XNode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DR calls to one XNode over TCP. Each request is a JSON object whose "action" names the
 * operation. A reply must carry a "response" object, which checkForError inspects and callers
 * receive unwrapped. Most calls open a new client for each request; data adds share one long-lived
 * client, and searches share another.
 */
public class XNodeTcpDRNetCalls implements DRNetCalls {
private XNode xnode;	
/**
 * The index and query clients are kept apart, so indexing and searching never share a connection.
 */
private XNodeTcpClient xnodeIndexLiveClient;
private XNodeTcpClient xnodeQueryLiveClient;
	

  
  private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
  
  /**
   * Process-wide counters shared by all instances. They are updated only by addData and reported
   * by printMetrics.
   */
  public static volatile int totalReq = 0;
  public static volatile int totalRecords = 0;
	
  public XNodeTcpDRNetCalls(XNode xnode) {
	this.xnode = xnode;
    // Both live clients are created here but connected only when first used.
    xnodeIndexLiveClient = new XNodeTcpClient(xnode);
    xnodeQueryLiveClient = new XNodeTcpClient(xnode);
  }
  
  
  //DR General Calls
  @Override
  public JSONObject syncDR(JSONArray drList) throws Exception {
    JSONObject drSyncObject = new JSONObject();
    // syncDR and updateDR send the same body and differ only in the action.
    drSyncObject.put("dr_list", drList);
    
    drSyncObject.put("action","dr:/dr_sync");
    return executeQuery(drSyncObject);
  }

 
  
  @Override
  public JSONObject updateDR(JSONArray drList) throws Exception {
    JSONObject drSyncObject = new JSONObject();
    drSyncObject.put("dr_list", drList);
    
    drSyncObject.put("action","dr:/dr_update");
    return executeQuery(drSyncObject);
  }

  
  
  @Override
  public JSONObject syncDRSchema(JSONObject drSchemaList) throws Exception {
    JSONObject schemaSyncObject = new JSONObject();
    schemaSyncObject.put("dr_schema_list", drSchemaList);
    
    schemaSyncObject.put("action","dr:/dr_schema_sync");
    return executeQuery(schemaSyncObject);
  }

  
  
  @Override
  public JSONObject syncDRBlocksMetaInfo(JSONObject drBlocksList) throws Exception {
    JSONObject blockSyncObject = new JSONObject();
    blockSyncObject.put("dr_list", drBlocksList);
    
    blockSyncObject.put("action","dr:/dr_blocks_meta_sync");
    return executeQuery(blockSyncObject);
  }

  
  
  @Override
  public JSONObject fetchDRBlocksMetaInfo(JSONArray drList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
    JSONObject fetchObj = new JSONObject();
    // from is sent as offset unchanged, with no 1-based adjustment like the one the search paths
    // apply.
    fetchObj.put("dr_is_main", isMain);
    fetchObj.put("from_time", startDate);
    fetchObj.put("to_time", endDate);
    fetchObj.put("sort_field", sortColumn);
    fetchObj.put("sort_order", sortOrder);
    fetchObj.put("size", range);
    fetchObj.put("offset", from);
    fetchObj.put("dr_name_list", drList);
    // search_text is omitted entirely when it is null or empty, rather than sent as an empty
    // value.
    if(searchText != null && !searchText.isEmpty()) fetchObj.put("search_text", searchText);

    fetchObj.put("action","dr:/dr_blocks_meta_fetch");
    return executeQuery(fetchObj);
  }

  
  
  @Override
  public int fetchDRBlocksCount(JSONArray drList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception {
    JSONObject fetchObj = new JSONObject();
    fetchObj.put("dr_is_main", isMain);
    fetchObj.put("from_time", startDate);
    fetchObj.put("to_time", endDate);
    fetchObj.put("dr_name_list", drList);
    if(searchText != null && !searchText.isEmpty()) fetchObj.put("search_text", searchText);

    fetchObj.put("action","dr:/dr_blocks_count_fetch");
    // Throws a JSON exception if the unwrapped reply has no dr_blocks_count.
    return executeQuery(fetchObj).getInt("dr_blocks_count");
  }

  
  
  @Override
  public JSONObject fetchMainDRBlocksDiskSize(JSONArray drList) throws Exception {
	JSONObject fetchObj = new JSONObject();
    fetchObj.put("dr_name_list", drList);

    fetchObj.put("action","dr:/dr_main_blocks_disk_size_fetch");
    return executeQuery(fetchObj);
  }
  
  
  
  @Override
  public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray drList) throws Exception {
    JSONObject fetchObj = new JSONObject();
    fetchObj.put("dr_name_list", drList);

    fetchObj.put("action","dr:/dr_main_blocks_disk_size_older_than_fetch");
    return executeQuery(fetchObj);
  }
  
  
  
  @Override
  public boolean archiveOldBlocks() throws Exception {
	// The reply content is ignored. The method returns true whenever executeQuery does not throw.
	executeQuery(new JSONObject().put("action","dr:/dr_archive_old_blocks"));
	return true;
  }
  
  

  @Override
  public boolean loadArchiveBlocks(CtlrDataRepository dataRepo, String fileName) throws Exception {
    return loadUnloadArchiveBlocks(dataRepo, fileName, true);
  }
  
 
  
  @Override
  public boolean unloadArchiveBlocks(CtlrDataRepository dataRepo, String fileName) throws Exception {
    return loadUnloadArchiveBlocks(dataRepo, fileName, false);
  }
  
 
  
  /**
   * Load and unload share this body. The only difference is the action string. A dedicated client
   * is opened and closed here, not the shared live clients. Server-side errors throw. A non-zero
   * error_count only logs a warning and returns false.
   */
  private boolean loadUnloadArchiveBlocks(CtlrDataRepository dataRepo, String fileName, boolean isLoad) throws Exception {
    XNodeTcpClient client = null;
    JSONObject jResp;
    boolean isSuccess = true;
    try {
      JSONObject jobj = new JSONObject();
      jobj.put("action", isLoad ? "dr:/dr_archive_blocks_load" : "dr:/dr_archive_blocks_unload");
      jobj.put("dr_name", dataRepo.getRepositoryName());
      // fileName is sent as the block name, not as a path to a file.
      jobj.put("dr_block_name", fileName);
      
      client = new XNodeTcpClient(xnode);
      // The finally block disconnects this client even when connect or sendMessage throws.
      client.connect();
      jResp = client.sendMessage(jobj);
      
      checkForError(jResp);
      // From here on, jResp is the inner response object.
      jResp = jResp.getJSONObject("response");
      
      // error_count is optional in the reply. When it is absent or 0, the call counts as a
      // success.
      if(jResp.has("error_count") && jResp.getInt("error_count") != 0) {
        isSuccess = false;
        LOGGER.warning("WARNING : Parsing exception while defrosting file : "+fileName+", error line count : "+jResp.getInt("error_count"));
      }
    }
    finally {
      if (client != null)
        client.disConnect(); 
    } 
    return isSuccess;
  }
  
  
  
  @Override
  public boolean updateArchiveLocation(JSONArray locationList, boolean clean) throws Exception {
	JSONObject locationObj = new JSONObject();
    locationObj.put("archive_location_list", locationList);
    locationObj.put("action","dr:/dr_archive_locations_sync");
    locationObj.put("archive_location_clean", clean);
    // The reply is discarded. Failures surface only as exceptions from executeQuery.
    executeQuery(locationObj);
    return true;
  }
  
  
  
  // DR DataLoad Calls
  @Override
  public JSONObject addData(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
	JSONObject jobj = new JSONObject();
	jobj.put("action", "dr:/dr_data_add");
    // A local node reads the file directly from the given path. For a remote node the whole file
    // is parsed into memory and sent inline as rows.
    if(xnode.isLocal())
      jobj.put("data_file_path", fileAbsName);
    else
      jobj.put("data_doc_list", convertFileContentToArray(dataRepo, fileAbsName));
    jobj.put("dr_name", dataRepo.getRepositoryName());
    jobj.put("file_encoding", DE_ENCODING);
    // The split character is sent as a one-character string. The server is told the same encoding
    // and separator that convertFileContentToArray uses.
    jobj.put("file_line_split_by", DE_SPLIT_BY + "");
    return addData(dataRepo, jobj);
  }
  
        
  
  @Override
  public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception {
	JSONObject jobj = new JSONObject();
	jobj.put("action", "dr:/dr_data_add");
	// The rows are sent exactly as given. Unlike the file path route, they are not padded to the
	// field count.
	jobj.put("data_doc_list", dataArr);
	jobj.put("dr_name", dataRepo.getRepositoryName());
	jobj.put("file_encoding", DE_ENCODING);
	// The encoding and separator are sent here too, even though the rows are already split.
	jobj.put("file_line_split_by", DE_SPLIT_BY + "");
	return addData(dataRepo, jobj);
  }

        
  
  @Override
  public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy) throws Exception {
    JSONObject jobj = new JSONObject();
    jobj.put("action", "dr:/dr_migration_data_add");
    // Only file paths are sent, with no inline fallback for remote nodes as in addData.
    jobj.put("data_file_path_list", fileList);
    jobj.put("dr_name", dataRepo.getRepositoryName());
    jobj.put("creation_time", creationTime);
    jobj.put("file_encoding", encoding);
    jobj.put("file_line_split_by", splitBy + "");
    return executeQuery(jobj);
  }
  
        
  
  @Override
  public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long creationTime) throws Exception {
    JSONObject jobj = new JSONObject();
    jobj.put("action", "dr:/dr_migration_data_validate");
    jobj.put("dr_name", dataRepo.getRepositoryName());
    jobj.put("creation_time", creationTime);
    return executeQuery(jobj);
  }
  
        
  
  /**
   * Shared path for both public addData overloads. It reuses the long-lived index client,
   * connecting it only if it is not already connected, so the connection persists across calls.
   * The caller receives the unwrapped "response" object.
   */
  private JSONObject addData(CtlrDataRepository dataRepo, JSONObject jobj) throws Exception {
	if(!xnodeIndexLiveClient. isConnected())
	  xnodeIndexLiveClient.connect();
	// The time covers only sendMessage and is logged in seconds. For example, 2500 ms logs as 2.5
	// secs.
	long startTime = System.currentTimeMillis();
    JSONObject jResp = xnodeIndexLiveClient.sendMessage(jobj);
    // The count is read from the raw reply before checkForError runs. A reply with no "response"
    // or no indexed_doc_count therefore fails here with a JSON exception, not with the XNode error
    // message.
    LOGGER.info("XNode Total Add Time : " + ((System.currentTimeMillis() - startTime)/1000.0) + " secs, Count : " + jResp.getJSONObject("response").getInt("indexed_doc_count"));
    
    // totalReq is incremented even when the reply turns out to carry an error. totalRecords grows
    // only after checkForError passes. These are plain increments on static volatile ints, so
    // concurrent callers are not counted atomically.
    totalReq++;
    checkForError(jResp);
    jResp = jResp.getJSONObject("response");
    totalRecords += jResp.getInt("indexed_doc_count");
    return jResp;
  }
  


  @Override
  public JSONObject deleteData(CtlrDataRepository dataRepo, String queryText) throws Exception {
	JSONObject jobj = new JSONObject();
	jobj.put("action", "dr:/dr_data_delete");
    jobj.put("dr_name", dataRepo.getRepositoryName());
    // queryText is passed through unchanged and is interpreted on the node.
    jobj.put("query", queryText);
    
	return executeQuery(jobj);
  }

 
  
  // DR Query Calls
  @Override
  public JSONObject executeQuery(JSONObject jsonObject) throws Exception {
	XNodeTcpClient client = null;
    JSONObject jResp = null;
    try {
      // A new connection for each call keeps these one-off requests off the shared live clients.
      client = new XNodeTcpClient(xnode);
      client.connect();      
      
      long startTime = System.currentTimeMillis();
      // The full request and reply are logged only at FINE. The timing line is logged at INFO on
      // every call.
      LOGGER.fine("XNode REQUEST : " + jsonObject);
      jResp = client.sendMessage(jsonObject);
      LOGGER.fine("XNode RESPONSE : " + jResp);
      LOGGER.info("XNode Total Time : " + (System.currentTimeMillis() - startTime)/1000.0 + " secs");
      
      checkForError(jResp);
      jResp = jResp.getJSONObject("response");
    }
    finally {
      if (client != null)
        client.disConnect(); 
    } 
    return jResp;
  }

  
  
  /**
   * Uses the shared query client, which stays connected after the call. Concurrent searches
   * therefore go over the same connection.
   */
  @Override
  public JSONObject executeSearchQuery(JSONObject jsonObject) throws Exception {
    JSONObject jResp = null;
    try {
      if(!xnodeQueryLiveClient.isConnected())
        xnodeQueryLiveClient.connect();
      
      long startTime = System.currentTimeMillis();
      LOGGER.fine("XNode REQUEST : " + jsonObject);
      jResp = xnodeQueryLiveClient.sendMessage(jsonObject);
      LOGGER.fine("XNode RESPONSE : " + jResp);
      LOGGER.info("XNode Total Time : " + (System.currentTimeMillis() - startTime)/1000.0 + " secs");
      
      checkForError(jResp);
      jResp = jResp.getJSONObject("response");
    }
    catch (Throwable e) { throw e; }      
    return jResp;
  }
  
  
  
  
  
  /**
   * Returns null when no query object is set or the query type hits the default branch. The plain
   * count, unique-count, stats and date-histogram types throw without sending anything.
   */
  @Override
  public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception {
    // Stays null when the query type reaches the default branch.
    HashMap<String, Object> queryResult = null;

    // deParams.viw.query.obj must be set for any request to be sent.
    if (deParams.viw.query.obj != null) {
      switch (deParams.viw.query.obj.getQueryType()) {
        case SEARCH_ONLY:
          queryResult = getSearchOnlyQueryResultType(deParams);
          break;
        case COUNT:
        case UNIQUE_COUNT:
        case AGGR_STATS:
        case AGGR_DATE_HISTOGRAM:
          throw new Exception("Query type not handled!");
        case AGGR_TERMS_COUNT:
        case AGGR_TERMS_STATS:
        case AGGR_TERMS_SUMMARY:
        case AGGR_TERMS_DATE_HISTOGRAM:
          queryResult = getGroupQueryResultType(deParams);
          break;
        default:
          break;
      } 
    }
    return queryResult;
  }
  
  
  
  private HashMap<String, Object> getSearchOnlyQueryResultType(DEParams deParams) throws Exception {
    HashMap<String, Object> retMap = new HashMap<String, Object>();
    JSONArray hitsArr = new JSONArray();
    int totalHits = 0;
    try {
      JSONArray jSortCols = new JSONArray();
      // Sort columns and orders are sent as two arrays and are paired by index.
      for (String col : deParams.viw.query.sort_col_list)
        jSortCols.put(col); 
      JSONArray jSortOrders = new JSONArray();
      for (String order : deParams.viw.query.sort_col_order)
        jSortOrders.put(order); 
      JSONArray jInstances = new JSONArray();
      for(String dataRepositoryName: deParams.viw.query.obj.getRefDataRepositoryNameList())
        jInstances.put(dataRepositoryName);
      
      JSONObject jReq = new JSONObject();
      jReq.put("action", "dr:/dr_search");
      jReq.put("query", deParams.viw.query.obj.getParsedQueryStr(deParams));
      jReq.put("select_fields", deParams.viw.rtable.select_cols);
      // An explicit range_from/range_to overrides the view's from_time/to_time. The view times
      // apply only when the range is null.
      jReq.put("range_from", (deParams.viw.range_from == null) ? deParams.viw.from_time : deParams.viw.range_from);
      jReq.put("range_to", (deParams.viw.range_to == null) ? deParams.viw.to_time : deParams.viw.range_to);
      // row_from is 1-based while offset is 0-based. For example, row_from 21 gives offset 20.
      // This path does not treat -1 specially, unlike the group query.
      jReq.put("offset", Integer.valueOf(deParams.viw.rtable.row_from.intValue() - 1));
      // page_size is sent as it is. Unlike the group query, -1 is not replaced with 10 here.
      jReq.put("size", deParams.viw.rtable.page_size);
      jReq.put("sort_fields", jSortCols);
      jReq.put("sort_orders", jSortOrders);
      jReq.put("dr_name_list", jInstances);
      jReq.put("time_zone_id", deParams.viw.time_zone_id);
      // search_after is sent only when it is set. The reply's search_after is returned as
      // searchAfter, so the caller can pass it back in.
      if (deParams.viw.query.search_after != null)
        jReq.put("search_after", deParams.viw.query.search_after);
      // Business-hour fields are sent only for modes 1 and 2. Any other value omits all four keys.
      if (deParams.viw.business_hour == 1 || deParams.viw.business_hour == 2) {
        jReq.put("business_hour", deParams.viw.business_hour);
        jReq.put("business_hour_from", deParams.viw.business_hour_from);
        jReq.put("business_hour_to", deParams.viw.business_hour_to);
        jReq.put("business_days", deParams.viw.business_days);
      } 
      // Logged at INFO without the request body, unlike the FINE dump in executeQuery.
      LOGGER.info("XNode REQUEST : search");
      if(!xnodeQueryLiveClient.isConnected())
        xnodeQueryLiveClient.connect();
      
      long startTime = System.currentTimeMillis();
      JSONObject jResp = xnodeQueryLiveClient.sendMessage(jReq);
      long endTime = System.currentTimeMillis();
      LOGGER.info("XNode RESPONSE received, Total Time : " + ((endTime - startTime)/1000.0) + " secs");
      
      checkForError(jResp);
      jResp = jResp.getJSONObject("response");
      // Both keys are required. A reply with only one of them is treated as having no results.
      if (jResp.has("search_result") && jResp.has("total_hits")) {
        hitsArr = jResp.getJSONArray("search_result");
        totalHits = jResp.getInt("total_hits");
        // index_count is read only for this log line, yet a reply without it throws a JSON
        // exception here.
        LOGGER.info("QUERY TIME : [Hits : " + totalHits + "] [Total Indices : " + jResp.getInt("index_count") + "] [Total Time : " + ((endTime - startTime)/1000.0) + " secs]");
      } else {
        LOGGER.info("QUERY : No results for the query! [Total Time : " + ((endTime - startTime)/1000.0) + " secs]");
      } 
      retMap.put("hitsArr", hitsArr);
      retMap.put("totalHits", Integer.valueOf(totalHits));
      // optString yields an empty string when the reply has no search_after. The map is still
      // populated with an empty hits array and 0 hits when no results come back.
      retMap.put("searchAfter", jResp.optString("search_after"));
      return retMap;
    }
    catch (Throwable e) { throw e; }
  }
  
  
  
  private HashMap<String, Object> getGroupQueryResultType(DEParams deParams) throws Exception {
    HashMap<String, Object> retMap = new HashMap<String, Object>();
    try {
      JSONObject jReq = new JSONObject();
      // Defaults to a plain terms count. Only the first matching branch below sets stats,
      // histogram or summary, in the order min, max, sum, time interval, primary group-by. So if
      // both a min and a sum column are set, only min is used.
      String termKey = "terms_count";
      
      JSONArray jInstances = new JSONArray();
      for(String dataRepositoryName: deParams.viw.query.obj.getRefDataRepositoryNameList())
        jInstances.put(dataRepositoryName); 
      
      jReq.put("action", "dr:/dr_search");
      jReq.put("query", deParams.viw.query.obj.getParsedQueryStr(deParams));
      jReq.put("range_from", (deParams.viw.range_from == null) ? deParams.viw.from_time : deParams.viw.range_from);
      jReq.put("range_to", (deParams.viw.range_to == null) ? deParams.viw.to_time : deParams.viw.range_to);
      jReq.put("dr_name_list", jInstances);
      jReq.put("time_zone_id", deParams.viw.time_zone_id);
      if (deParams.viw.business_hour == 1 || deParams.viw.business_hour == 2) {
        jReq.put("business_hour", deParams.viw.business_hour);
        jReq.put("business_hour_from", deParams.viw.business_hour_from);
        jReq.put("business_hour_to", deParams.viw.business_hour_to);
        jReq.put("business_days", deParams.viw.business_days);
      } 
      // The request nests as aggr, then termKey, then jTermsAggr. For example, with a max column
      // the result is {"terms_stats": {"fields": [...], "stats_type": "max", ...}}.
      JSONObject jAggr = new JSONObject();
      JSONObject jTermsAggr = new JSONObject();
      JSONArray jGroupBy = new JSONArray();
      for (String colName : deParams.viw.query.obj.getGroupByColList()) {
        // Group-by column names are upper-cased before sending. Sort and stats fields are passed
        // unchanged.
        jGroupBy.put(colName.toUpperCase());
      } 
      jTermsAggr.put("fields", jGroupBy);
      jTermsAggr.put("count_col_alias", deParams.viw.query.obj.getCountColAlias());
      if (deParams.viw.query.obj.getMinCol() != null) {
        jTermsAggr.put("stats_field", deParams.viw.query.obj.getMinCol());
        jTermsAggr.put("stats_type", "min");
        termKey = "terms_stats";
      } else if (deParams.viw.query.obj.getMaxCol() != null) {
        jTermsAggr.put("stats_field", deParams.viw.query.obj.getMaxCol());
        jTermsAggr.put("stats_type", "max");
        termKey = "terms_stats";
      } else if (deParams.viw.query.obj.getSumCol() != null) {
        jTermsAggr.put("stats_field", deParams.viw.query.obj.getSumCol());
        jTermsAggr.put("stats_type", "sum");
        termKey = "terms_stats";
      } else if (deParams.viw.query.obj.getTimeInterval() != null) {
        // The time field is taken from getTimeCol, although this branch is chosen by
        // getTimeInterval.
        jTermsAggr.put("time_field", deParams.viw.query.obj.getTimeCol());
        jTermsAggr.put("time_interval", deParams.viw.query.obj.getTimeInterval());
        termKey = "terms_date_histogram";
      } else if (deParams.viw.query.obj.getPrimGroupByCol() != null) {
        // terms_summary changes only the key. The primary group-by column itself is not sent.
        termKey = "terms_summary";
      } 
      // Sorting by any first column other than the count alias sorts groups by term. With no sort
      // column, or with the count alias first, groups sort by count.
      if (deParams.viw.query.sort_col_list.size() > 0 && !deParams.viw.query.sort_col_list.get(0).equalsIgnoreCase(deParams.viw.query.obj.getCountColAlias())) {
        jTermsAggr.put("sort_field", "_term");
      } else {
        jTermsAggr.put("sort_field", "_count");
      } 
      // Only an explicit "asc" on the first order entry gives ascending order. A missing order, or
      // any other value, defaults to DESC.
      if (deParams.viw.query.sort_col_order.size() > 0 && deParams.viw.query.sort_col_order.get(0).equalsIgnoreCase("asc")) {
        jTermsAggr.put("sort_order", "ASC");
      } else {
        jTermsAggr.put("sort_order", "DESC");
      } 
      // -1 means unset. Offset then falls back to 0 and size to 10. Otherwise row_from is 1-based,
      // so row_from 11 gives offset 10.
      jTermsAggr.put("offset", (deParams.viw.rtable.row_from.intValue() == -1) ? 0 : (deParams.viw.rtable.row_from.intValue() - 1));
      jTermsAggr.put("size", (deParams.viw.rtable.page_size.intValue() == -1) ? 10 : deParams.viw.rtable.page_size.intValue());
      jAggr.put(termKey, jTermsAggr);
      jReq.put("aggr", jAggr);
      if(!xnodeQueryLiveClient.isConnected())
        xnodeQueryLiveClient.connect();
      
      LOGGER.info("XNode REQUEST : search-group");
      long startTime = System.currentTimeMillis();
      JSONObject jResp = xnodeQueryLiveClient.sendMessage(jReq);
      long endTime = System.currentTimeMillis();
      
      checkForError(jResp);
      jResp = jResp.getJSONObject("response");
      // aggrResult is put in the map only when total_groups exists. Otherwise the returned map is
      // empty, not null.
      if (jResp.has("aggr_result") && jResp.getJSONObject("aggr_result").has("total_groups")) {
        LOGGER.info("QUERY(aggr) TIME : [Hits : " + jResp.getJSONObject("aggr_result").getInt("total_groups") + "] [Total Indices : " + jResp.getInt("index_count") + "] [Total Time : " + ((endTime - startTime)/1000.0) + " secs]");
        // The whole aggr_result object is returned, not just the group list.
        retMap.put("aggrResult", jResp.getJSONObject("aggr_result"));
      } else {
        LOGGER.info("QUERY(aggr) TIME : No results for the query! [Total Time : " + ((endTime - startTime)/1000.0) + " secs]");
      } 
      return retMap;
    }
    catch (Throwable e) { throw e; }
  }
  

  
  public static void printMetrics() {
    // Logs the process-wide totals since the class was loaded. Nothing here resets them.
    LOGGER.info("INDEX Metrics : totalReq : " + totalReq + " :: totalRecords : " + totalRecords);
  }
  
  

  /**
   * Returns normally only when a "response" object is present. It throws if the outer object is
   * null or lacks "response", or if error_code is non-zero. The message is taken from error_msg
   * when that key exists. The return value is false when error_code is 0 and true when error_code
   * is absent. No caller here reads it.
   */
  private boolean checkForError(JSONObject jResp) throws Exception {
    boolean errStatus = true;
    if (jResp != null && jResp.has("response")) {      
      if (jResp.has("response")) {
        jResp = jResp.getJSONObject("response");
        if (jResp.has("error_code")) {
          int errorCode = jResp.getInt("error_code");        
          if (errorCode != 0) {
            if(jResp.has("error_msg"))
              throw new Exception("EXCEPTION while processing request on XNode, Msg : " + jResp.getString("error_msg"));
            else
              throw new Exception("EXCEPTION while processing request on XNode, Error Code : " + errorCode);
          }
          errStatus = false;
        } 
      } 
    } else {
      throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
    } 
    return errStatus;
  }
  

  
  /**
   * Changing either constant changes what addData tells the node as well as how
   * convertFileContentToArray parses lines.
   */
  public static final char DE_SPLIT_BY = '\t';
  public static final String DE_ENCODING = "UTF-8";
  
  /**
   * Builds rows for a remote node, which cannot read a local file path. Each line is split on
   * DE_SPLIT_BY, and empty cells are sent as "-". Rows shorter than the repository's index field
   * list are padded with "-" up to its size. Longer rows are kept as they are, not truncated.
   */
  private JSONArray convertFileContentToArray(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
    JSONArray retArr = new JSONArray();
    // UTF-8 is a charset every JVM must support, so this lookup does not fail.
    Charset encoding = Charset.forName(DE_ENCODING);
    // split treats its argument as a regex. A tab matches itself, but a separator such as '|' or
    // '.' would need Pattern.quote.
    String splitBy = DE_SPLIT_BY + "";
    String line = null;
    ArrayList<String> fieldList = dataRepo.getIndexFieldNameList();
    
    // The reader is opened outside the try, so if opening fails there is nothing to close.
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileAbsName), encoding));
    try {
      // readLine ends a line at \n, \r or \r\n, so CRLF files parse the same as LF files. A blank
      // line still yields a row: one "-", padded to the field count.
      while ((line = br.readLine()) != null) {
        JSONArray jArr = new JSONArray(); 
        // The -1 limit keeps trailing empty fields. For example "a\t\tb\t" gives four cells,
        // ["a","","b",""], which become ["a","-","b","-"]. Without it the final empty cell would
        // be dropped and later filled in only by the padding loop.
        String[] aColStr = line.split(splitBy, -1);
        int actualColLen = aColStr.length;
        int totalCols = fieldList.size();
        
        for (int i = 0; i < actualColLen; i++) {
          if (aColStr[i] == null || aColStr[i].isEmpty())
            jArr.put("-"); 
          else 
            jArr.put(aColStr[i]);
        } 
        
        // Pads to the repository field count. For example, with 5 fields and a 3-cell line, two
        // "-" are appended, so the row has 5 entries.
        for (int i = actualColLen; i < totalCols; i++)
          jArr.put("-"); 
        
        retArr.put(jArr);
      } 
    }
    finally {
      if (br != null)
        br.close(); 
    } 
    return retArr;
  }




}
