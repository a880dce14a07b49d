/*
 * Sends admin requests to an Elasticsearch cluster through the low-level REST client taken from
 * the ElasticNode when the instance is built. Node state is the status field of the cluster health
 * response, and verifyNodeState compares that status with a value the caller expects.
 * fetchNodeInfo and updateSecuritySettings return null, and shutdownNode sends nothing. Three
 * extra methods create, delete and check for a file-system snapshot repository by name. The
 * methods that send requests log a failure and rethrow it to the caller.
 */
package com.calvodex.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.engine.node.ElasticNode;

import java.util.Collections;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * Represent ALL network calls related to Server/DB Admin (task/cluster management,
 * node health & stats, index/index-type metadata modifications, etc...)
 */
public class ElasticRestAdminNetCalls implements AdminNetCalls { 
	
	/**
	 * Instance fields, so each instance keeps the node and client it was constructed with.
	 */
	private ElasticNode node = null;
	private RestClient client = null;
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	
	public ElasticRestAdminNetCalls(ElasticNode elasticNode) throws Exception{
		node = elasticNode;
		// The client is looked up only once, here, so every request this instance makes goes
		// through that same client; no method in this class closes it.
		client = node.getRestClient();
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#fetchNodeState()
	 */
	@Override
	public String fetchNodeState() throws Exception{
		
		String aStatus = null;
		
		try{
			LOGGER.info("ES :: Fetching ES cluster status...");
			
			// Sends no query parameters or headers. For an error HTTP status the low-level client
			// throws ResponseException, which the catch below logs and rethrows.
			Response response = client.performRequest("GET", "/_cluster/health", Collections.emptyMap(), new Header[0]);
			
			String jsonStr = EntityUtils.toString(response.getEntity());
			
			JSONObject jsonObj = new JSONObject(jsonStr);
			
			// getString throws when the body has no status field, so a normal return always
			// carries a non-null status such as green, yellow or red.
			aStatus = jsonObj.getString("status");
			
			LOGGER.info("ES :: Current ES Cluster status : " + aStatus);
			
		} catch(Exception e){
			LOGGER.severe("EXCEPTION while verifying ES cluster status! :: " + e.getMessage());
			throw e;
		}
	
		return aStatus;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#verifyNodeState(java.lang.String)
	 */
	@Override
	public boolean verifyNodeState(String expectedStatus) throws Exception{
		boolean statusMatch = false;
		
		LOGGER.info("ES :: Checking ES Cluster status, expected status : " + expectedStatus);
		
		String aStatus = fetchNodeState();
		
		// The comparison is case-sensitive and is called on expectedStatus, so a null argument
		// throws NullPointerException after the health request has already been sent.
		statusMatch = expectedStatus.equals(aStatus);
		
		return statusMatch;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#fetchNodeInfo()
	 */
	@Override
	public JSONObject fetchNodeInfo() throws Exception{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#updateSecuritySettings(org.json.JSONObject)
	 */
	@Override
	public JSONObject updateSecuritySettings(JSONObject conf) throws Exception {
		// No need to implement for ES
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#shutdownNode()
	 */
	@Override
	public void shutdownNode() throws Exception {
		// No need to implement for ES REST
	}
	
	/**
	 * Create a file system snapshot repository
	 * 
	 * @param repositoryName
	 * @param location
	 * @return
	 * @throws Exception
	 */
	public Response createSnapshotRepository(String repositoryName, String location) throws Exception{
		
		Response response = null;
		
		try{
			
			LOGGER.info("Going to create snapshot repository '" + repositoryName + "', location : " + location);
			
			// The body registers a compressed repository of type fs. JSONObject.quote escapes the
			// location and wraps it in quotes, so a path that contains quotes or backslashes still
			// forms a valid JSON string.
			HttpEntity entity = new NStringEntity("{\"type\": \"fs\",\"settings\": {\"compress\" : true,\"location\": " + JSONObject.quote(location) + "}}", ContentType.APPLICATION_JSON);
			
			// The Response is returned to the caller without its body being read.
			response = client.performRequest("PUT", "/_snapshot/"+repositoryName, Collections.emptyMap(), entity, new Header[0]);
					
			LOGGER.info("Snapshot repository '" + repositoryName + "' created successfully!");
			
		} catch(Exception re){
			LOGGER.severe("EXCEPTION while creating index snapshot repository '" + repositoryName + "'!");
			throw re;
		}
		
		return response;
		
	}
	
	/**
	 * Delete a snapshot repository
	 * 
	 * @param repositoryName
	 * @return
	 * @throws Exception
	 */
	public Response deleteSnapshotRepository(String repositoryName) throws Exception{
		
		Response response = null;
		
		try{
			
			LOGGER.info("Going to delete snapshot repository '" + repositoryName + "'");
			
			// Uses the overload that takes no parameter map. If the repository is missing, the
			// client throws ResponseException, which is logged and rethrown.
			response = client.performRequest("DELETE", "/_snapshot/"+repositoryName, new Header[0]);
					
			LOGGER.info("Snapshot repository '" + repositoryName + "' deleted successfully!");
			
		} catch(Exception e){
			LOGGER.severe("EXCEPTION while deleting snapshot repository '" + repositoryName + "'!");
			throw e;
		}
		
		return response;
		
	}
	
	/**
	 * Check whether a snapshot repository exists
	 * 
	 * @param repositoryName
	 * @return
	 * @throws Exception
	 */
	public boolean checkIfSnapshotRepositoryExists(String repositoryName) throws Exception{
		
		// Starts as true, so a GET that returns normally means the repository exists.
		boolean repoExists = true;
		
		try{
			
			LOGGER.info("Checking if snapshot repository '" + repositoryName + "' exists...");
			
			@SuppressWarnings("unused")
			Response response = client.performRequest("GET", "/_snapshot/"+repositoryName, Collections.emptyMap(), new Header[0]);
		
		} catch(ResponseException re){
			// Only a 404 status makes the result false. Any other error status, for example 500,
			// leaves it true.
			repoExists = re.getResponse().getStatusLine().getStatusCode()!=404;	// 404 no repository - entry not found				
		} catch(Exception e){
			LOGGER.severe("EXCEPTION while checking snapshot repository status, repository name : '" + repositoryName + "'!");
			LOGGER.severe(e.getMessage());
			repoExists = false;
			// Failures that are not an HTTP error status, such as connection errors, are rethrown
			// instead of being reported as false.
			throw e;
		}
		
		LOGGER.info("Snapshot repository '" + repositoryName + "' exists? : " + repoExists);
		
		return repoExists;
		
	}
	
}
