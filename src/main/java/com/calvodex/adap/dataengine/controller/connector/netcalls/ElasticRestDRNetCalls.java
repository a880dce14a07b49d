package com.calvodex.adap.dataengine.controller.connector.netcalls;

import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.datarepository.DRBlockUtil;
import com.calvodex.adap.dataengine.controller.connector.client.rest.ElasticRestQueryBuilder;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.adap.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Elasticsearch implementation of DRNetCalls over the low-level REST client; every request goes
 * through the RestClient taken from the ElasticNode at construction. Methods that the
 * Elasticsearch side does not support throw an Exception instead of returning.
 */
public class ElasticRestDRNetCalls implements DRNetCalls
{
	private ElasticNode elasticNode=null;
	private RestClient client = null;
 	
 	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
 	
 	public ElasticRestDRNetCalls (ElasticNode elasticNode) throws Exception
 	{
 		this.elasticNode=elasticNode;
 		this.client = elasticNode.getRestClient();
 	}
 	
 	public JSONObject createIndex(String repoName) throws Exception
 	{
 		JSONObject jResponse = null;
 		
 		try
 		{
 			LOGGER.info("ES :: Going to create index '"+repoName+"'...");
 			
 			Response response = client.performRequest("PUT", "/"+repoName, Collections.emptyMap(), new BasicHeader[] {});
 			
 			jResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
 			
 			LOGGER.info("ES :: Index '"+repoName+"' created succesfully! : "+jResponse);
 			
 			// Refresh makes the new index visible to searches right away.
 			client.performRequest("POST", "/"+repoName+"/_refresh", Collections.emptyMap(), new BasicHeader[] {});
 		}
 		catch(Exception re)
 		{
 			LOGGER.severe("EXCEPTION while creating index '"+repoName+"'!");
 			
 			throw re;
 		}
 		
 		return jResponse;
 	}
 	
 	public JSONObject deleteIndex(String repoName) throws Exception
 	{
 		try
 		{
 			LOGGER.info("ES :: Going to delete index '"+repoName+"'...");
 			
 			client.performRequest("DELETE", (repoName), new BasicHeader[] {});
 			
 			LOGGER.info("ES :: Successfully deleted index '"+repoName+"'!");
 		}
 		catch(Exception e)
 		{
 			LOGGER.severe("EXCEPTION while deleting index '"+repoName+"'!");
 			
 			throw e;
 		}
 		
 		return null;
 	}
 	
 	public JSONObject rolloverIndex(String indexName, int maxDocCount) throws Exception
 	{
 		JSONObject jResponse = null;
 		
 		try
 		{
 			LOGGER.info("ES :: Going to rollover index '"+indexName+"'...");
 			
 			// Elasticsearch rolls the alias or index over only once it holds at least maxDocCount
 			// documents; otherwise the response reports that rollover did not happen.
 			HttpEntity entity = new NStringEntity("{\"conditions\" : {\"max_docs\" : "+maxDocCount+"}}", ContentType.APPLICATION_JSON);
 			
 			Response response = client.performRequest("POST", "/"+indexName+"/_rollover", Collections.emptyMap(), entity, new BasicHeader[] {});
 			
 			jResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
 			
 			LOGGER.info("ES :: Index '"+indexName+"' rolled over!! "+jResponse);
 		}
 		catch(Exception re)
 		{
 			LOGGER.severe("EXCEPTION while rolling index '"+indexName+"'!");
 			
 			throw re;
 		}
 		
 		return jResponse;
 	}
 	
	public Response snapshotIndex(String indexName, String snapshotName, String repositoryName, boolean waitForCompletion) throws Exception
	{
		Response response = null;
		
		try
		{
			LOGGER.info("Going to take snapshot for index '"+indexName+"'");
			
			// ignore_unavailable lets the snapshot proceed when the index is missing, and the
			// cluster global state is left out of the snapshot.
			HttpEntity entity = new NStringEntity("{\"indices\": \""+indexName+"\",\"ignore_unavailable\": true,\"include_global_state\": false}", ContentType.APPLICATION_JSON);
			
			// Without wait_for_completion the call returns once the snapshot has been started, not
			// when it has finished.
			response = client.performRequest("PUT", "/_snapshot/"+repositoryName+"/"+snapshotName+(waitForCompletion?"?wait_for_completion=true":""), Collections.emptyMap(), entity, new BasicHeader[] {});
			
			LOGGER.info("Snapshot for index '"+indexName+"' taken successfully!");
		}
		catch(Exception e)
		{
			LOGGER.severe("EXCEPTION while taking index snapshot '"+snapshotName+"'!");
			
			throw e;
		}
		
		return response;
	}
	
	public Response deleteSnapshot(String snapshotName, String repositoryName) throws Exception
	{
		Response response = null;
		
		try
		{
			LOGGER.info("Going to delete index snapshot '"+snapshotName+"' from repository '"+repositoryName+"'");
			
			response = client.performRequest("DELETE", "/_snapshot/"+repositoryName+"/"+snapshotName, new BasicHeader[] {});
			
			LOGGER.info("Index snapshot '"+snapshotName+"' deleted successfully from repository '"+repositoryName+"'");
		}
		catch(Exception e)
		{
			LOGGER.severe("EXCEPTION while deleting index snapshot, Snapshot name : '"+snapshotName+"'!");
			
			throw e;
		}
		
		return response;
	}
	
	public Response restoreIndex(String indexName, String indexRestoreName, String snapshotName, String repositoryName, boolean waitForCompletion) throws Exception
	{
		Response response = null;
		
		try
		{
			LOGGER.info("Going to restore index '"+indexName+"' from snapshot '"+snapshotName+"'");
			
			// rename_pattern and rename_replacement restore indexName under the name
			// indexRestoreName, so an existing index with the original name is left alone.
			HttpEntity entity = new NStringEntity("{\"indices\": \""+indexName+"\",\"ignore_unavailable\": true,\"include_global_state\": false,\"rename_pattern\": \""+indexName+"\",\"rename_replacement\": \""+indexRestoreName+"\"}", ContentType.APPLICATION_JSON);
			
			response = client.performRequest("POST", "/_snapshot/"+repositoryName+"/"+snapshotName+"/_restore"+(waitForCompletion?"?wait_for_completion=true":""), Collections.emptyMap(), entity, new BasicHeader[] {});
			
			LOGGER.info("Restored index snapshot '"+snapshotName+"' successfully! Restore Index Name : '"+indexRestoreName+"'");
		}
		catch(Exception e)
		{
			LOGGER.severe("EXCEPTION while restoring index snapshot, Snapshot name : '"+snapshotName+"'!");
			
			throw e;
		}
		
		return response;
	}
	
	public Response createIndexTemplate(String templateName, String templateStr) throws Exception
	{
		Response response = null;
		
		try
		{
			LOGGER.info("ES :: Going to create index template '"+templateName+"'...");
			
			HttpEntity entity = new NStringEntity(templateStr, ContentType.APPLICATION_JSON);
			
			response = client.performRequest("PUT", "/_template/"+templateName, Collections.emptyMap(), entity, new BasicHeader[] {});
			
			LOGGER.info("ES :: Index template '"+templateName+"' created succesfully!");
		}
		catch(Exception re)
		{
			LOGGER.severe("EXCEPTION while creating index template '"+templateName+"'!");
			
			throw re;
		}
		
		return response;
	}
	
	public JSONObject getIndexTemplateList() throws Exception
	{
		JSONObject templateObj = null;
		
		try
		{
			LOGGER.info("ES :: Fetching ES index templates...");
			
			Response indexResponse = client.performRequest("GET", "/_template", Collections.emptyMap(), new BasicHeader[] {});
			
			String jsonStr = EntityUtils.toString(indexResponse.getEntity());
			
			templateObj = new JSONObject(jsonStr);
			
			LOGGER.info(jsonStr);
		}
		catch(Exception e)
		{
			LOGGER.severe("EXCEPTION while fetching index templates!");
			
			throw e;
		}
		
		return templateObj;
	}
	
	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, String fileAbsName) throws Exception
	{
		JSONObject jRes=new JSONObject();
		BufferedReader br = null;
        StringBuilder bulkStr = null;
        JSONObject docObj = null;
         
        String line=null;
         
        String url="/_bulk";
		String instanceName="DefaultInstance";
		
		try
		{
			int batchCount=1000;
			int processedCount=0;
			int totalProcessedCount=0;
			int processedCountTotal=0;
			
			bulkStr=new StringBuilder();
			Header[] headers={new BasicHeader("Content-Type", "application/x-ndjson")};
			
			Charset encoding=Charset.forName("UTF-8");
			String splitBy="\\^";
	        
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileAbsName),encoding));
			processedCount=0;
			
			while ((line = br.readLine()) != null)
            {
				
				docObj=getElasticDoc(line, splitBy, dataRepo.getIndexFieldNameList());
				
				String indexName;
				// SIZE rotation always writes to hot block 0. Other rotation types pick the block
				// from the document's range field, which must parse as a long.
				if(dataRepo.getHotBlockRotationType().compareTo(DRBlockRotationType.SIZE)==0)
				{
					indexName = dataRepo.getHotBlockName(0);
				}
				else
				{
					indexName = DRBlockUtil.getBlockName(Long.parseLong(docObj.getString(dataRepo.getRangeField())), dataRepo.getBlockPrefix(), dataRepo.getHotBlockRotationType());
				}
				
				// Bulk action line: the target index and type for the document on the next line,
				// in NDJSON form.
				bulkStr.append("{ \"index\" : { \"_index\" : \""+ indexName +"\", \"_type\" : \""+instanceName+"\" } }\n");
				
	            bulkStr.append(docObj.toString()+"\n");
	            
	            processedCount++;
	            totalProcessedCount++;
	            
	            // Sends a bulk request every 1000 documents to keep each request body bounded.
	            if(processedCount>=batchCount)
	            {
	            	if(!bulkStr.toString().trim().isEmpty())
	            	{
	            		// The bulk API requires the body to end with a newline.
	            		bulkStr.append("\n");
	            		HttpEntity entity = new NStringEntity(bulkStr.toString(), ContentType.create("application/x-ndjson", encoding));
	            		sendRequest(url, entity, headers);
	            	}
	            	bulkStr=new StringBuilder();
	            	processedCount=0;
	            }
            }
			
			if(!bulkStr.toString().trim().isEmpty())
        	{
				bulkStr.append("\n");
        		HttpEntity entity = new NStringEntity(bulkStr.toString(), ContentType.create("application/x-ndjson", encoding));
        		sendRequest(url, entity, headers);
        	}
			
			// Counts every line that was read; a failed bulk request throws before this point.
			dataRepo.incrHotBlockDocCount(totalProcessedCount);
			
			// Rollover is checked only once per file, after all of its batches have been sent.
			if(dataRepo.reachedMaxBlockDocCount())
			{
				dataRepo.rolloverBlock();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			LOGGER.severe("EXCEPTION indexFiles :: bulkStr :: "+bulkStr);
			LOGGER.severe("EXCEPTION indexFiles :: docObj :: "+docObj);
			LOGGER.severe("EXCEPTION indexFiles :: line :: "+line);
			
			// Any failure while reading, parsing or sending is logged, together with the pending
			// batch, document and line, and rethrown. Batches sent before the failure stay indexed,
			// the doc count is not updated and the uploaded file is kept.
			throw ex;
		}
		finally 
		{
            try
            {
            	if (br != null) 
            	{
            		br.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
		
		//Delete the uploaded file
		new File(fileAbsName).delete();
		
		return jRes;
	}

	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception
	{
		throw new Exception("index(CtlrDataRepository, JSONArray) method not implemented for elastic!");
	}

	@Override
	public JSONObject deleteData(CtlrDataRepository dataRepo, String queryText) throws Exception
	{
		throw new Exception("deleteData(CtlrDataRepository, String) method not implemented for elastic!");
	}

	public ArrayList<String> getIndexNameList(String indexPattern) throws Exception
	{
		ArrayList<String>  indexList=new ArrayList<String>();
		
		try
		{
			LOGGER.info("ES :: Fetching index list...");
			
			// A null or blank pattern lists every index.
			Response indexResponse = client.performRequest("GET", "_cat/indices/"+(indexPattern==null||indexPattern.trim().isEmpty()?"":indexPattern), Collections.emptyMap(), new BasicHeader[] {});
			
			if(indexResponse!=null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(indexResponse.getEntity().getContent()));
				String line;
				
				while ((line = br.readLine()) != null)
				{
					// The third whitespace-separated token of each _cat/indices line is taken as the
					// index name.
					indexList.add(line.trim().split("\\s+")[2]);
				}
			}
			
		}
		catch(Exception e)
		{
			LOGGER.severe("EXCEPTION while fetching index list!");
			
			throw e;
		}
		
		return indexList;
	}
	
	@Override
	public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception
	{
		HashMap<String, Object> queryResult=null;
		
		// When no query object is set, the method returns null. Types that are not handled throw
		// an Exception.
		if(deParams.viw.query.obj!=null)
		{
			switch(deParams.viw.query.obj.getQueryType())
	        {
	        	case SEARCH_ONLY:
	        		
	        		queryResult=getSearchOnlyQueryResult(deParams);
	        		
	        	break;
	        	
	        	case UNIQUE_COUNT:
	        		
	        		queryResult=getUniqueCountQueryResult(deParams);
	        		
	        	break;
	        	
	        	case AGGR_STATS:
	        		
	        		queryResult=getMinMaxQueryResult(deParams);
	        		
	        	break;
	        	
	        	case AGGR_TERMS_COUNT:
	        		
	        		queryResult=getNavGroupQueryResult(deParams);
	        		
	        	break;
	        	
	        	case AGGR_TERMS_STATS:
	        		
	        		throw new Exception("Query type not handled!");
	        	
	        	case AGGR_TERMS_DATE_HISTOGRAM:
	        		
	        		throw new Exception("Query type not handled!");
	        		
	        	case AGGR_TERMS_SUMMARY:
	        	case COUNT:
	        	case AGGR_DATE_HISTOGRAM:
	        	
	        		throw new Exception("Query type not handled!");
	        	
	        	default:
	        		
	        	break;
	    	}
		}
		
		return queryResult;
	}
	
	@Override
	public JSONObject executeSearchQuery(JSONObject jsonObject) throws Exception
	{
		throw new Exception("Elastic query(JSONObject) functionality not implemented!");
	}
	
	@Override
	public JSONObject executeQuery(JSONObject jsonObject) throws Exception
	{
		throw new Exception("Elastic query(JSONObject) functionality not implemented!");
	}
	
	protected HashMap<String, Object> getSearchOnlyQueryResult(DEParams deParams) throws Exception 
	{
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		
		deParams.viw.query.query_text = deParams.viw.query.obj.getParsedElasticQueryStr(deParams, null);
		
		JSONObject hitsObj = null;
		JSONArray hitsArr = null;
		
		int pageSize = deParams.viw.rtable.page_size;
		int reportFrom = deParams.viw.rtable.row_from;
		
		int maxResultCount = 10000;
		// Rows before row_from are skipped with search_after round trips of at most maxResultCount
		// hits each, then one request fetches the page. Example: row_from 10001 and page_size 50
		// skip 10000 rows, so (10000 + 9999) / 10000 + 1 = 2 requests.
		int skipCount = reportFrom - 1;
		int queryCount = ((skipCount + maxResultCount - 1) / maxResultCount) + 1;
		
		int hitsLen = 0;
		
		changeSortColNameByType(deParams);
		
		long startTime = System.currentTimeMillis();
		
		// Page through results in batches, continuing from the sort values of the last hit
		for(int i = 0; i < queryCount; i++)
		{
			// The last request fetches the page itself, the earlier ones fetch the rows to skip.
			// In the example the first request fetches 10000 rows and the second fetches 50. This
			// overwrites the caller's page_size on deParams.
			if(i == queryCount - 1)
			{
				deParams.viw.rtable.page_size = pageSize;
			}
			else
			{	
				deParams.viw.rtable.page_size = Math.min(maxResultCount, skipCount - (i * maxResultCount));
			}
			
			hitsObj = queryIndex(deParams);
			
			hitsObj = hitsObj.getJSONObject("hits");
			
			hitsArr = hitsObj.getJSONArray("hits");
			
			hitsLen = hitsArr.length();
			
			if(hitsLen > 0)
			{
				JSONObject lastRecObj = hitsArr.getJSONObject(hitsLen - 1);
				
				// The sort values of the last hit become the search_after point for the next
				// request. Only the hits of the final request are kept in hitsObj.
				deParams.viw.query.search_after_arr = lastRecObj.optJSONArray("sort");
				deParams.viw.query.search_after = deParams.viw.query.search_after_arr == null ? null : deParams.viw.query.search_after_arr.toString();
			}
		}
		
		long endTime = System.currentTimeMillis();
		
		// The final batch starts at the first requested row.
		int actualFrom = 0;
		int actualTo = (hitsLen - 1);
		
		retMap.put("actualFrom", actualFrom);
		retMap.put("actualTo", actualTo);
		retMap.put("hitsObj", hitsObj);
		
		LOGGER.info("QUERY TIME : [Hits : "+hitsObj.getInt("total")+"] [Total Indices : "+deParams.viw.query.obj.getTotalIndices()+"] [Total Time : "+((double)(endTime-startTime)/1000.0)+" secs]");
		
		return retMap;
	}
	
	protected HashMap<String, Object> getUniqueCountQueryResult(DEParams deParams) throws Exception
	{
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		
		deParams.viw.query.query_text = deParams.viw.query.obj.getParsedElasticQueryStr(deParams, null);
		
		int count = -1;
		
		changeGroupByColNameByType(deParams);
		
		long startTime = System.currentTimeMillis();
		
		JSONObject respObj = queryIndex(deParams);
		
		JSONObject aggsObj = respObj.optJSONObject("aggregations");
		
		if(aggsObj != null)
		{
			aggsObj = aggsObj.optJSONObject("unique_col_val_count_1");
			
			count = aggsObj.optInt("value");
		}
		
		long endTime = System.currentTimeMillis();
		
		retMap.put("uniqueColValCount", count);
		
		LOGGER.info("QUERY TIME : [Hits : "+respObj.optJSONObject("hits").getInt("total")+"] [Total Indices : "+deParams.viw.query.obj.getTotalIndices()+"] [Total Time : "+((double)(endTime-startTime)/1000.0)+" secs]");
		
		return retMap;
	}
	
	protected HashMap<String, Object> getGroupQueryResult(DEParams deParams) throws Exception
	{
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		
		deParams.viw.query.query_text = deParams.viw.query.obj.getParsedElasticQueryStr(deParams, null);
		
		changeGroupByColNameByType(deParams);
		
		long startTime = System.currentTimeMillis();
		
		JSONObject respObj = queryIndex(deParams);
		
		JSONObject aggsObj = respObj.optJSONObject("aggregations");
		
		if(aggsObj != null)
		{
			aggsObj = aggsObj.optJSONObject("group_by_field_1");
		}
		
		long endTime = System.currentTimeMillis();
		
		retMap.put("aggrResult", aggsObj);
		
		LOGGER.info("QUERY TIME : [Hits : "+respObj.optJSONObject("hits").getInt("total")+"] [Total Indices : "+deParams.viw.query.obj.getTotalIndices()+"] [Total Time : "+((double)(endTime-startTime)/1000.0)+" secs]");
		
		return retMap;
	}
	
	protected HashMap<String, Object> getNavGroupQueryResult(DEParams deParams) throws Exception 
	{
		int batchSize;
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		JSONObject respObj = null;
		JSONObject aggsObj = null;
		
		JSONArray bucketList = null;
		JSONObject bucketObj = null;
		
		deParams.viw.query.query_text = deParams.viw.query.obj.getParsedElasticQueryStr(deParams, null);
		
		changeSortColNameByType(deParams);
		changeGroupByColNameByType(deParams);
		
		int pageSize = deParams.viw.rtable.page_size;
		int reportFrom = deParams.viw.rtable.row_from;
		int reportTo = reportFrom + pageSize - 1;
		
		// queryCount is computed with the page size. Example: row_from 51 and page_size 25 give
		// reportTo 75 and (74 / 25) + 1 = 3 requests.
		int queryCount = ((reportTo - 1) / pageSize) + 1;
		
		int bucketSize = 0;
		
		batchSize = deParams.viw.rtable.page_size;
		
		// Starts empty on every call so that keys excluded by an earlier query do not leak into
		// this one.
		deParams.viw.query.group_by_exclude_list = new ArrayList<String>();
		
		long startTime = System.currentTimeMillis();
		
		// Each batch excludes the bucket keys already fetched by earlier batches
		for(int i = 0; i < queryCount; i++)
		{
			if(reportTo <= batchSize * (i + 1))
			{
				deParams.viw.rtable.page_size = reportTo - (i * batchSize);
			}
			else
			{	
				deParams.viw.rtable.page_size = batchSize;
			}
			
			respObj = queryIndex(deParams);
			
			aggsObj = respObj.optJSONObject("aggregations");
			
			bucketSize = 0;
			
			if(aggsObj != null)
			{
				aggsObj = aggsObj.optJSONObject("group_by_field_1");
				
				bucketList = aggsObj.getJSONArray("buckets");
				
				bucketSize = bucketList.length();
			}
			
			for(int bi = 0; bi < bucketSize; bi++)
			{
				bucketObj = bucketList.getJSONObject(bi);
				
				// Each fetched key is stored wrapped in double quotes, so the next request skips
				// buckets that were already returned. Only the buckets of the last request end up
				// in aggrResult.
				deParams.viw.query.group_by_exclude_list.add("\"" + bucketObj.getString("key") + "\"");
			}
		}
		
		long endTime = System.currentTimeMillis();
		
		// Example: row_from 51 with a page size of 25 gives 51 % 25 - 1 = 0.
		int actualFrom = (reportFrom % batchSize) - 1;
		int actualTo = bucketSize - 1;
		
		retMap.put("aggrResult", aggsObj);
		retMap.put("actualFrom", actualFrom);
		retMap.put("actualTo", actualTo);
		
		LOGGER.info("QUERY TIME : [Hits : "+respObj.optJSONObject("hits").getInt("total")+"] [Total Indices : "+deParams.viw.query.obj.getTotalIndices()+"] [Total Time : "+((double)(endTime-startTime)/1000.0)+" secs]");
		
		return retMap;
	}
	
	protected HashMap<String, Object> getMinMaxQueryResult(DEParams deParams) throws Exception
	{
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		JSONObject respObj = null;
		
		// -1 remains as the result when there are no aggregations or when min/max come back null,
		// for example when no document matched.
		retMap.put("minValue", -1L);
		retMap.put("maxValue", -1L);
		
		if(deParams.viw.query.obj!=null)
		{
			deParams.viw.query.query_text=deParams.viw.query.obj.getParsedElasticQueryStr(deParams, null);
		}
		
		long startTime=System.currentTimeMillis();
		
		respObj = queryIndex(deParams);
		
		JSONObject aggsObj = respObj.optJSONObject("aggregations");
		
		if(aggsObj != null)
		{
			if(aggsObj.has("min_value") && !(aggsObj.getJSONObject("min_value").isNull("value")))
			{
				retMap.put("minValue", aggsObj.getJSONObject("min_value").getLong("value"));
			}
			
			if(aggsObj.has("max_value") && !(aggsObj.getJSONObject("max_value").isNull("value")))
			{
				retMap.put("maxValue", aggsObj.getJSONObject("max_value").getLong("value"));
			}
		}
		
		long endTime=System.currentTimeMillis();
		
		LOGGER.info("QUERY TIME : [Hits : "+respObj.optJSONObject("hits").getInt("total")+"] [Total Indices : "+deParams.viw.query.obj.getTotalIndices()+"] [Total Time : "+((double)(endTime-startTime)/1000.0)+" secs]");
		
		return retMap;
	}
	
	/**
	 * Returns null when building or running the search fails; the exception is logged and not
	 * rethrown.
	 */
	public JSONObject queryIndex(DEParams deParams)
	{
		JSONObject respObj = null;
		String esQueryStr = null;
		
		try
		{
			esQueryStr = ElasticRestQueryBuilder.getRestQueryString(deParams);
			
			HttpEntity entity = new NStringEntity(esQueryStr, ContentType.APPLICATION_JSON);
			
			LOGGER.info("Querying ES, Query(Type "+deParams.viw.query.obj.getQueryType()+") : "+ esQueryStr);
			
			// A GET with a JSON body on /_search searches across all indices, unless the body
			// built from deParams limits them.
			Response indexResponse = client.performRequest("GET", "/_search", Collections.emptyMap(), entity, new BasicHeader[] {});
			
			respObj = new JSONObject(EntityUtils.toString(indexResponse.getEntity()));
			
		}
		catch (Exception e)
		{
			LOGGER.severe("EXCEPTION while querying ES, Query(Type "+deParams.viw.query.obj.getQueryType()+") : "+esQueryStr);
			LOGGER.severe(e.getMessage());
			
			e.printStackTrace();
		}
		
		return respObj;
	}

	/**
	 * Errors are logged with the request body and rethrown unchecked, so callers stop after a
	 * failed bulk request.
	 */
	private void sendRequest(String url, HttpEntity entity, Header[] headers)
	{
        try
        {
			client.performRequest("POST", url, Collections.emptyMap(), entity, headers);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				LOGGER.severe("Err Entity : "+EntityUtils.toString(entity));
			}
			catch (Exception er)
			{
				er.printStackTrace();
			}
			throw new RuntimeException(e);
		}
	}
	
	private JSONObject getElasticDoc(String line, String splitBy, ArrayList<String> fieldList) throws Exception
	{
		JSONObject docObj=new JSONObject();
		
		// The pattern is escaped because ^ is a regex anchor. A limit of -1 keeps trailing empty
		// fields, so "a^^b^" yields four columns and the empty ones become "-".
		String[] aColStr = line.split(splitBy,-1);
        int actualColLen=aColStr.length;
        int totalCols=fieldList.size();
        
        for(int i=0;i<actualColLen;i++)
        {
        	if(aColStr[i]!=null && !aColStr[i].isEmpty())
        	{
        		// Columns map to fieldList by position. A line with more columns than fieldList
        		// has entries fails with IndexOutOfBoundsException.
        		docObj.put(fieldList.get(i), aColStr[i]);
        	}
        	else
        	{
        		docObj.put(fieldList.get(i), "-");
        	}
        }
        
        // Fields missing from the line are filled with the placeholder value
        for(int i=actualColLen;i<totalCols;i++)
        {
        	// Columns missing at the end of a short line are filled with "-" so that every field
        	// in fieldList is present.
        	docObj.put(fieldList.get(i), "-");
        }
        
        return docObj;
	}
	
	private void changeSortColNameByType(DEParams deParams)
	{
		int sortColCount = deParams.viw.query.sort_col_list.size();
		String type = null;
		
		ArrayList<CtlrDataRepository> refRepoList = deParams.viw.query.obj.getRefDataRepositoryList();
		
		for(int i = 0; i < sortColCount; i++)
		{
			for(CtlrDataRepository deRepo : refRepoList)
			{
				type = deRepo.getIndexField(deParams.viw.query.sort_col_list.get(i).toUpperCase()).getDataType();
				
				// A repository that does not know the column passes it on to the next one. The
				// first repository with a type decides the name.
				if(type == null)
				{
					continue;
				}
				
				// Text columns are sorted on their .NA subfield, keeping the column's original
				// case.
				if(type.equals("text"))
				{
					deParams.viw.query.sort_col_list.set(i, deParams.viw.query.sort_col_list.get(i) + ".NA");
				}
				
				break;
			}
		}
	}
	
	private void changeGroupByColNameByType(DEParams deParams)
	{
		ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
		int groupColCount = groupByColList.size();
		
		String type = null;
		
		ArrayList<CtlrDataRepository> refRepoList = deParams.viw.query.obj.getRefDataRepositoryList();
		
		//Get group_by cols and check type
		for(int i = 0; i < groupColCount; i++)
		{
			for(CtlrDataRepository deRepo : refRepoList)
			{
				type = deRepo.getIndexField(groupByColList.get(i).toUpperCase()).getDataType();
				
				if(type == null)
				{
					continue;
				}
				
				// Group-by text columns are upper-cased before the .NA suffix is added, unlike
				// sort columns.
				if(type.equals("text"))
				{
					groupByColList.set(i, groupByColList.get(i).toUpperCase() + ".NA");
				}
				
				break;
			}
		}
	}
	
	@Override
	public JSONObject syncDR(JSONArray drList) throws Exception
	{
		throw new Exception("syncDR(JSONArray) method not implemented for elastic!");
	}

	@Override
	public JSONObject updateDR(JSONArray drList) throws Exception
	{
		throw new Exception("updateDR method not implemented for elastic!");
	}

	@Override
	public JSONObject syncDRSchema(JSONObject drSchemaList) throws Exception
	{
		throw new Exception("syncDRSchema method not implemented for elastic!");
	}

	@Override
	public JSONObject syncDRBlocksMetaInfo(JSONObject drList) throws Exception
	{
		throw new Exception("syncDRBlocksMetaInfo method not implemented for elastic!");
	}

	@Override
	public JSONObject fetchDRBlocksMetaInfo(JSONArray drList, Long startDate, Long endDate, int from, int range, String sortField, String sortOrder, String searchText, boolean isMain) throws Exception
	{
		throw new Exception("fetchDRBlocksMetaInfo method not implemented for elastic!");
	}

	@Override
	public int fetchDRBlocksCount(JSONArray drList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception
	{
		throw new Exception("fetchDRBlocksCount method not implemented for elastic!");
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSize(JSONArray drList) throws Exception
	{
		throw new Exception("fetchMainDRBlocksDiskSize method not implemented for elastic!");
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray drList) throws Exception
	{
		throw new Exception("fetchRetentionCrossedMainDRBlocksDiskSize method not implemented for elastic!");
	}

	@Override
	public boolean archiveOldBlocks() throws Exception
	{
		throw new Exception("archiveOldBlocks method not implemented for elastic!");
	}

	@Override
	public boolean loadArchiveBlocks(CtlrDataRepository dataRepo, String fileName) throws Exception
	{
		throw new Exception("loadArchiveBlocks method not implemented for elastic!");
	}

	@Override
	public boolean unloadArchiveBlocks(CtlrDataRepository dataRepo, String fileName) throws Exception
	{
		throw new Exception("unloadArchiveBlocks method not implemented for elastic!");
	}

	@Override
	public boolean updateArchiveLocation(JSONArray locationList, boolean clean) throws Exception 
	{
		throw new Exception("updateArchiveLocation method not implemented for elastic!");
	}
	
	@Override
	public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding,  Character splitBy) throws Exception
	{
		throw new Exception("addMigrationData method not implemented for elastic!");
	}

	@Override
	public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long creationTime) throws Exception
	{
		throw new Exception("validateMigrationData method not implemented for elastic!");
	}
}
