/*
 * Carries out node admin calls against an Elasticsearch cluster through the low-level REST client
 * taken from an ElasticNode at construction. Cluster health is read from /_cluster/health, and its
 * status string is compared to an expected value. Snapshot repositories are created, deleted or
 * probed under /_snapshot/ followed by the repository name. Each call logs its outcome, and
 * failures are logged and rethrown to the caller.
 */
package com.calvodex.adap.dataengine.controller.connector.netcalls;

import com.calvodex.adap.dataengine.controller.engine.node.ElasticNode;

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

public class ElasticRestAdminNetCalls implements AdminNetCalls {

	/**
	 * Instance fields, so each instance keeps the node and client it was constructed with.
	 */
	private ElasticNode node = null;
	private RestClient client = null;

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	/**
	 * The client is fetched once here and reused by every request, so later calls use whatever
	 * client the node returned at this point.
	 */
	public ElasticRestAdminNetCalls(ElasticNode elasticNode) throws Exception {
		node = elasticNode;
		client = node.getRestClient();
	}

	@Override
	public String fetchNodeState() throws Exception {

		String aStatus = null;

		try {

			LOGGER.info("ES :: Fetching ES cluster status...");

			Response response = client.performRequest("GET", "/_cluster/health", Collections.emptyMap(),
					new Header[0]);

			String jsonStr = EntityUtils.toString(response.getEntity());

			JSONObject jsonObj = new JSONObject(jsonStr);

			// getString throws if the health body has no status field; that exception lands in the
			// catch below and is rethrown.
			aStatus = jsonObj.getString("status");

			LOGGER.info("ES :: Current ES Cluster status : " + aStatus);

			return aStatus;

		} catch (Exception e) {
			LOGGER.severe("EXCEPTION while verifying ES cluster status! :: " + e.getMessage());

			throw e;
		}
	}

	@Override
	public boolean verifyNodeState(String eStatus) throws Exception {

		boolean statusMatch = false;

		LOGGER.info("ES :: Checking ES Cluster status, expected status : " + eStatus);

		String aStatus = fetchNodeState();

		// The comparison is case-sensitive, and a null expected status throws NullPointerException
		// here.
		statusMatch = eStatus.equals(aStatus);

		return statusMatch;

	}

	public Response createSnapshotRepository(String repositoryName, String location) throws Exception {

		Response response = null;

		try {

			LOGGER.info("Going to create snapshot repository '" + repositoryName + "', location : " + location);

			// The body registers a repository of type fs with compression on, and the location is
			// placed into the JSON text exactly as passed in.
			HttpEntity entity = new NStringEntity("{\"type\": \"fs\"," + "\"settings\": {" + "\"compress\" : true,"
					+ "\"location\": \"" + location + "\"" + "}" + "}", ContentType.APPLICATION_JSON);

			response = client.performRequest("PUT", "/_snapshot/" + repositoryName,
					Collections.emptyMap(), entity, new Header[0]);

			LOGGER.info("Snapshot repository '" + repositoryName + "' created successfully!");

			return response;

		} catch (Exception re) {
			LOGGER.severe("EXCEPTION while creating index snapshot repository '" + repositoryName + "'!");

			throw re;
		}
	}

	public Response deleteSnapshotRepository(String repositoryName) throws Exception {

		Response response = null;

		try {

			LOGGER.info("Going to delete snapshot repository '" + repositoryName + "'");

			response = client.performRequest("DELETE", "/_snapshot/" + repositoryName, new Header[0]);

			LOGGER.info("Snapshot repository '" + repositoryName + "' deleted successfully!");

			return response;

		} catch (Exception e) {
			LOGGER.severe("EXCEPTION while deleting snapshot repository '" + repositoryName + "'!");

			throw e;
		}
	}

	public boolean checkIfSnapshotRepositoryExists(String repositoryName) throws Exception {

		// Starts true so that a GET that returns normally reports the repository as present.
		boolean repoExists = true;

		try {

			LOGGER.info("Checking if snapshot repository '" + repositoryName + "' exists...");

			client.performRequest("GET", "/_snapshot/" + repositoryName, Collections.emptyMap(),
					new Header[0]);

		} catch (ResponseException re) {
			// Only a 404 response marks the repository absent; any other error status is still
			// reported as existing.
			repoExists = !(re.getResponse().getStatusLine().getStatusCode() == 404);
		} catch (Exception e) {
			// Failures that are not HTTP error responses, such as a connection error, are logged
			// and rethrown rather than answered with false.
			LOGGER.severe("EXCEPTION while checking snapshot repository status, repository name : '" + repositoryName
					+ "'!");
			LOGGER.severe(e.getMessage());
			repoExists = false;
			throw e;
		}

		LOGGER.info("Snapshot repository '" + repositoryName + "' exists? : " + repoExists);
		return repoExists;

	}

	@Override
	public JSONObject updateSecuritySettings(JSONObject conf) throws Exception {
		return null;
	}

	@Override
	public JSONObject fetchNodeInfo() throws Exception {
		return null;
	}

	@Override
	public void shutdownNode() throws Exception {

	}

}
