/*
 * Gives callers one entry point for data repositories: configuration calls pass straight to the
 * CtlrDataRepositoryManager, while data and archive work goes through the inner NodeActions class
 * to the engine nodes. Most NodeActions methods look up the node names a repository is assigned to
 * and call the same operation on each node's DR() interface through DE.deNode. They then return
 * the reply of the last node called. Cluster-wide operations loop over DE.deNodes().nodes() when
 * getDENode() returns null, and otherwise target only that node. Fetch-style calls route to the
 * first node of the first named repository only.
 */
package com.calvodex.dataengine.controller.actions;

import com.calvodex.adap.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.DRNetCalls;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* CtlrDataRepositoryActions - Abstract class
**/
public abstract class CtlrDataRepositoryActions {
  /**
   * Set once by the constructor and read both by the outer delegating methods and by NodeActions,
   * which resolves repository names to node lists through it.
   */
  private CtlrDataRepositoryManager dataRepositoryManager;

  private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

  public CtlrDataRepositoryActions(CtlrDataRepositoryManager dataRepositoryManager) {
	this.dataRepositoryManager = dataRepositoryManager;
  }

  abstract public void migrateLegacyConf() throws Exception;

  abstract public void migrateLegacyData() throws Exception;

  public void createDataRepository(JSONObject dataRepoObj) throws Exception {
	dataRepositoryManager.createDataRepository(dataRepoObj);
  }

  public void deleteDataRepository(String dataRepoName) throws Exception {
	dataRepositoryManager.deleteDataRepository(dataRepoName);
  }

  public void updateDataRepository(JSONArray repoList) throws Exception {
	dataRepositoryManager.updateDataRepository(repoList);
  }

  public JSONObject getDRSchemasAsJSON() throws Exception {
	return dataRepositoryManager.getDRSchemasAsJSON();
  }

  public CtlrDataRepository getDataRepository(String repositoryName) {
	return dataRepositoryManager.getDataRepository(repositoryName);
  }

  public CtlrDataRepository getDataRepositoryByLegacyName(String repositoryName) {
	return dataRepositoryManager.getDataRepositoryByLegacyName(repositoryName);
  }

  public CtlrDataRepository getDataRepositoryIfExists(String repositoryName) {
	return dataRepositoryManager.getDataRepositoryIfExists(repositoryName);
  }

  public CtlrDataRepository getDataRepositoryWithPrefixIfExists(String repositoryName) {
	return dataRepositoryManager.getDataRepositoryWithPrefixIfExists(repositoryName);
  }

  public boolean hasDataRepositoryForLegacyTable(String legacyTableName) {
	return dataRepositoryManager.hasDataRepositoryForLegacyTable(legacyTableName);
  }

  public ArrayList<CtlrDataRepository> getDataRepositories() {
	return dataRepositoryManager.getDataRepositories();
  }

  public JSONArray getDataRepositoriesAsJSON() throws Exception {
	return dataRepositoryManager.getDataRepositoriesAsJSON();
  }

  /**
   * Subclasses decide how a NodeActions is bound; inside NodeActions, a null getDENode() means
   * "apply to every registered node".
   */
  abstract public NodeActions nodeActions() throws Exception;

  abstract public NodeActions nodeActions(DENode deNode) throws Exception;

  /**
   * Non-static inner class, so every instance is tied to an outer CtlrDataRepositoryActions and
   * uses that object's dataRepositoryManager.
   */
  abstract public class NodeActions implements DRNetCalls {
	abstract public DENode getDENode();

	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
	  // Stays null if the repository has no nodes; otherwise each node's reply overwrites it, so
	  // nodes [a, b] return b's reply. The same last-reply rule applies to the other per-node
	  // loops below.
	  JSONObject jRes = null;
	  ArrayList<String> nodes = dataRepo.getNodes();
	  for (String node : nodes) { jRes = DE.deNode(node).DR().addData(dataRepo, fileAbsName); }
	  return jRes;
	}

	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception {
	  JSONObject jRes = null;
	  ArrayList<String> nodes = dataRepo.getNodes();
	  for (String node : nodes) { jRes = DE.deNode(node).DR().addData(dataRepo, dataArr); }
	  return jRes;
	}

	@Override
	public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy) throws Exception {
		JSONObject jRes = null;
		ArrayList<String> nodes = dataRepo.getNodes();
		for (String node : nodes) { jRes = DE.deNode(node).DR().addMigrationData(dataRepo, fileList, creationTime, encoding, splitBy); }
		return jRes;
	}

	@Override
	public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long creationTime) throws Exception {
		JSONObject jRes = null;
		ArrayList<String> nodes = dataRepo.getNodes();
		for (String node : nodes) { jRes = DE.deNode(node).DR().validateMigrationData(dataRepo, creationTime); }
		return jRes;
	}

	@Override
	public JSONObject deleteData(CtlrDataRepository dataRepo, String queryText) throws Exception {
	  JSONObject jRes = null;
	  ArrayList<String> nodes = dataRepo.getNodes();
	  for (String node : nodes) {
		jRes = DE.deNode(node).DR().deleteData(dataRepo, queryText);
	  }
	  return jRes;
	}

	@Override
	public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception {
	  // Only the first repository referenced by the query decides which nodes run it, and an empty
	  // reference list fails at get(0); with no nodes the empty map is returned.
	  HashMap<String, Object> respObj = new HashMap<>();
	  DRQuery drQuery = deParams.viw.query.obj;
	  ArrayList<CtlrDataRepository> repoList = drQuery.getRefDataRepositoryList();
	  ArrayList<String> nodes = repoList.get(0).getNodes();
	  for (String node : nodes) { respObj = DE.deNode(node).DR().executeSearchQuery(deParams); }
	  return respObj;
	}

	@Override
	public JSONObject executeSearchQuery(JSONObject queryObj) throws Exception {
	  JSONObject respObj = new JSONObject();
	  String drName = null;
	  // "dr_name_list" wins over "dr_name" when both are present, and only its first entry is used
	  // to find nodes. For example, {"dr_name_list":["x","y"]} runs on x's nodes, but the whole
	  // queryObj, including y, is forwarded to each of them.
	  if (queryObj.has("dr_name_list")) {
		JSONArray drInstances = queryObj.getJSONArray("dr_name_list");
		drName = drInstances.getString(0);
	  }
	  else if (queryObj.has("dr_name")) {
		drName = queryObj.getString("dr_name");
	  }
	  else {
		throw new Exception("Missing mandatory parameter[dr_name_list|dr_name] for executeQuery()");
	  }
	  // If the repository has no nodes, the empty JSONObject created above is returned.
	  ArrayList<String> nodes = dataRepositoryManager.getDataRepository(drName).getNodes();
	  for (String node : nodes) { respObj = DE.deNode(node).DR().executeSearchQuery(queryObj); }

	  return respObj;
	}

	@Override
	public JSONObject executeQuery(JSONObject queryObj) throws Exception {
	  JSONObject respObj = new JSONObject();
	  String drName = null;
	  // Uses the same name resolution and error as executeSearchQuery(JSONObject) but calls
	  // executeQuery on the nodes.
	  if (queryObj.has("dr_name_list")) {
		JSONArray drInstances = queryObj.getJSONArray("dr_name_list");
		drName = drInstances.getString(0);
	  }
	  else if (queryObj.has("dr_name")) {
		drName = queryObj.getString("dr_name");
	  }
	  else {
		throw new Exception("Missing mandatory parameter[dr_name_list|dr_name] for executeQuery()");
	  }
	  ArrayList<String> nodes = dataRepositoryManager.getDataRepository(drName).getNodes();
	  for (String node : nodes) { respObj = DE.deNode(node).DR().executeQuery(queryObj); }

	  return respObj;
	}

	@Override
	public JSONObject updateDR(JSONArray drList) throws Exception {
	JSONObject respObj = new JSONObject();
	// With no bound node, every registered node is updated and only the last node's response is
	// returned.
	if (getDENode() == null) {
		ArrayList<DENode> nodeList = DE.deNodes().nodes();
		for (DENode deNode : nodeList) {
		respObj = deNode.DR().updateDR(drList);
		LOGGER.info("UPDATED datarepository to xnode " + deNode.getNodeHost());
		}
	}
	else {
		respObj = getDENode().DR().updateDR(drList);
		LOGGER.info("UPDATED datarepository to xnode " + getDENode().getNodeHost());
	}
	return respObj;
	}

	public JSONObject fetchDRBlocksMetaInfo(CtlrDataRepository repo, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
	  // Wraps the single repository name in a one-element JSONArray so both overloads share the
	  // routing below.
	  return fetchDRBlocksMetaInfo(new JSONArray().put(repo.getRepositoryName()), startDate, endDate, from, range, sortColumn, sortOrder, searchText, isMain);
	}

	@Override
	public JSONObject fetchDRBlocksMetaInfo(JSONArray repoList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
	  // Routing uses only the first node of the first repository; the other names in repoList are
	  // forwarded but do not affect which node is asked.
	  String node = dataRepositoryManager.getDataRepository(repoList.getString(0)).getNodes().get(0);
	  return DE.deNode(node).DR().fetchDRBlocksMetaInfo(repoList, startDate, endDate, from, range, sortColumn, sortOrder, searchText, isMain);
	}

	public int fetchDRBlocksCount(List<CtlrDataRepository> list, long startDate, long endDate, boolean isMain, String searchText) throws Exception {
	  // Names keep the list's order, so the first element decides the node; an empty list makes
	  // getString(0) throw a JSONException in the overload below.
	  JSONArray repoList = new JSONArray();
	  for (CtlrDataRepository repo : list) {
		repoList.put(repo.getRepositoryName());
	  }
	  return fetchDRBlocksCount(repoList, startDate, endDate, isMain, searchText);
	}

	@Override
	public int fetchDRBlocksCount(JSONArray repoList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception {
	  String node = dataRepositoryManager.getDataRepository(repoList.getString(0)).getNodes().get(0);
	  return DE.deNode(node).DR().fetchDRBlocksCount(repoList, startDate, endDate, isMain, searchText);
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSize(JSONArray drList) throws Exception {
		JSONObject respObj = new JSONObject();
		String repoName = drList.getString(0);
		// The name "all", in any letter case, skips the repository lookup and sends the request to
		// the first registered node.
		if (repoName.equalsIgnoreCase("all")) {
			respObj = DE.deNodes().nodes().get(0).DR().fetchMainDRBlocksDiskSize(drList);
		} else {
			String node = dataRepositoryManager.getDataRepository(drList.getString(0)).getNodes().get(0);
			respObj = DE.deNode(node).DR().fetchMainDRBlocksDiskSize(drList);
		}
		return respObj;
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray drList) throws Exception {
		JSONObject respObj = new JSONObject();
		// Unlike fetchMainDRBlocksDiskSize, entries here are JSON objects, and the "dr_name" of
		// the first one chooses the node or the "all" path.
		String defaultRepo = drList.getJSONObject(0).getString("dr_name");
		if (defaultRepo.equalsIgnoreCase("all")) {
			respObj = DE.deNodes().nodes().get(0).DR().fetchMainDRBlocksDiskSizeOlderThan(drList);
		} else {
			String node = dataRepositoryManager.getDataRepository(defaultRepo).getNodes().get(0);
			respObj = DE.deNode(node).DR().fetchMainDRBlocksDiskSizeOlderThan(drList);
		}
		return respObj;
	}

	@Override
	public boolean archiveOldBlocks() throws Exception {
	  if (getDENode() == null) {
		ArrayList<DENode> deNodes = DE.deNodes().nodes();
		for (DENode deNode : deNodes) { deNode.DR().archiveOldBlocks(); }
	  } else { getDENode().DR().archiveOldBlocks(); }
	  // Reports true whenever no node call threw; there is no per-node result.
	  return true;
	}

	@Override
	public boolean loadArchiveBlocks(CtlrDataRepository repo, String fileName) throws Exception {
	  return loadOrUnloadArchiveBlocks(repo, fileName, true);
	}

	@Override
	public boolean unloadArchiveBlocks(CtlrDataRepository repo, String fileName) throws Exception {
	  return loadOrUnloadArchiveBlocks(repo, fileName, false);
	}

	private boolean loadOrUnloadArchiveBlocks(CtlrDataRepository repo, String fileName, boolean isLoad) throws Exception {
	  // A null repository, or one whose state is not "ENABLED" (any letter case), makes no node
	  // calls and yields false. Otherwise every node of the repository is called and true is
	  // returned.
	  boolean isEnabled = repo == null ? false : repo.getRepositoryState().equalsIgnoreCase("ENABLED");
	  if (isEnabled) {
		ArrayList<String> nodes = repo.getNodes();
		for (String node : nodes) {
		  if (isLoad) { DE.deNode(node).DR().loadArchiveBlocks(repo, fileName); }
		  else { DE.deNode(node).DR().unloadArchiveBlocks(repo, fileName); }
		}
	  }
	  return isEnabled;
	}

	@Override
	public boolean updateArchiveLocation(JSONArray locationList, boolean clean) throws Exception {
	  LOGGER.info("UPDATING archive locations...");
	  if (getDENode() == null) {
		ArrayList<DENode> nodeList = DE.deNodes().nodes();
		for (DENode deNode : nodeList) { deNode.DR().updateArchiveLocation(locationList, clean); }
	  } else { getDENode().DR().updateArchiveLocation(locationList, clean); }
	  // Like archiveOldBlocks, returns true unless a node call throws.
	  return true;
	}
  }

  /**
   * Builds one update record per AUDIT_LOG repository, with keys "repository_name" and
   * "block_defrost_retention_days", and leaves other repository types out.
   */
  public void updateDRArchiveLoadedRetentionDays(int retentionDays) throws Exception {
    ArrayList<CtlrDataRepository> repoList = getDataRepositories();
	JSONArray jArr = new JSONArray();
	for (CtlrDataRepository repo : repoList) {
	  if (repo.getRepositoryType() == DRType.AUDIT_LOG) {
		JSONObject recObj = new JSONObject();
		recObj.put("repository_name", repo.getRepositoryName());
		recObj.put("block_defrost_retention_days", retentionDays);
		jArr.put(recObj);
	  }
	}
	// Called even when no AUDIT_LOG repository exists, in which case an empty array is passed to
	// the manager.
	updateDataRepository(jArr);
  }
}
