/*
 * Exposes data repository administration: repository create, delete, update, schema listing and
 * lookups are handed to the manager given to the constructor. The inner NodeActions relays data,
 * query, archive and block-metadata calls through DE.deNode(name).DR() or DE.deNodes().nodes().
 * Which nodes are called depends on the operation. addData, migration, deleteData and query calls
 * loop over every node listed for a repository, while block metadata, counts and sizes use only
 * one node. updateDR, archiveOldBlocks and updateArchiveLocation use getDENode() when it is set,
 * and every node otherwise. Subclasses supply the migration steps, the NodeActions factories and
 * getDENode().
 */
package com.calvodex.adap.dataengine.controller.actions;

import com.calvodex.adap.dataengine.commons.datarepository.DRType;
import com.calvodex.adap.dataengine.controller.DE;
import com.calvodex.adap.dataengine.controller.connector.netcalls.DRNetCalls;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.adap.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CtlrDataRepositoryActions {

	/**
	 * Set only by the constructor and dereferenced by the delegating methods here and in
	 * NodeActions, so a null manager makes those calls fail with a NullPointerException.
	 */
	private CtlrDataRepositoryManager		dataRepositoryManager	= null;
	
	private static final Logger 			LOGGER 					= Logger.getLogger("DataEngineLogger");
	
	/* ===================== CLUSTER OPERATIONS INITIALIZATION ======================== */

	public CtlrDataRepositoryActions(CtlrDataRepositoryManager dataRepositoryManager) {
		this.dataRepositoryManager 	= dataRepositoryManager;
	}
	
	/* ===================== CLUSTER OPERATIONS INITIALIZATION ======================== */
	
	
	/* ===================== CLUSTER OPERATIONS ======================== */
	
	public void createDataRepository (JSONObject dataRepoObj) throws Exception {
		dataRepositoryManager.createDataRepository (dataRepoObj);
	}

	public void deleteDataRepository (String dataRepoName) throws Exception {
		dataRepositoryManager.deleteDataRepository (dataRepoName);
	}
	
	/**
	 * Takes an array of per-repository update records; updateDRArchiveLoadedRetentionDays below
	 * builds one such array.
	 */
	public void updateDataRepository (JSONArray repoList) throws Exception {
		dataRepositoryManager.updateDataRepository (repoList);
	}
	
	public abstract void migrateLegacyConf () throws Exception;

	public abstract void migrateLegacyData () throws Exception;
	
	public JSONObject getDRSchemasAsJSON () throws Exception {
		return dataRepositoryManager.getDRSchemasAsJSON ();
	}
	
	/* ===================== CLUSTER OPERATIONS ======================== */
	
	/* ===================== NODE OPERATIONS ======================== */
	
	public abstract NodeActions			nodeActions () throws Exception;

	public abstract NodeActions			nodeActions (DENode deNode) throws Exception;

	/**
	 * Implements DRNetCalls by choosing node names and calling the same operation on each of them.
	 * As an inner class it reads the outer dataRepositoryManager, so an instance only exists
	 * alongside a CtlrDataRepositoryActions. getDENode() chooses the target for the maintenance
	 * calls: null means every node from DE.deNodes().nodes(), otherwise that node alone.
	 */
	public abstract class NodeActions implements DRNetCalls {
		
		/* =================== EXTERNAL METHODS ================ */
		
		@Override
		public JSONObject addData (CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
			// Stays null when the repository lists no nodes, so callers then get null rather than
			// an empty object.
			JSONObject					jRes 		= null;
			ArrayList <String>			nodes		= dataRepo.getNodes ();
			
			// Each node receives the same file and only the last node's response survives the
			// loop. An exception from one node stops the loop, leaving earlier nodes already
			// called.
			for (String node : nodes) {
				jRes = DE.deNode (node).DR ().addData (dataRepo, fileAbsName);
			}
			
			return jRes;
		}

		@Override
		public JSONObject addData (CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception {
			JSONObject					jRes 		= null;
			ArrayList <String>			nodes		= dataRepo.getNodes ();
			
			for (String node : nodes) {
				// Same fan-out as the file variant: every node gets the whole array and the last
				// response is returned.
				jRes = DE.deNode (node).DR ().addData (dataRepo, dataArr);
			}
			
			return jRes;
		}
		
		@Override
		public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy) throws Exception {
			JSONObject					jRes 		= null;
			ArrayList <String>			nodes		= dataRepo.getNodes ();
			
			for (String node : nodes) {
				// Every listed node gets the same file list, creation time, encoding and split
				// character; the returned object is the last node's reply.
				jRes = DE.deNode (node).DR ().addMigrationData (dataRepo, fileList, creationTime, encoding, splitBy);
			}
			
			return jRes;
		}

		@Override
		public JSONObject validateMigrationData (CtlrDataRepository dataRepo, long creationTime) throws Exception {
			JSONObject					jRes 		= null;
			ArrayList <String>			nodes		= dataRepo.getNodes ();
			
			for (String node : nodes) {
				// Validation runs on each node for the given creationTime, and the result reflects
				// only the last node.
				jRes = DE.deNode (node).DR ().validateMigrationData (dataRepo, creationTime);
			}
			
			return jRes;
		}
		
		@Override
		public JSONObject deleteData (CtlrDataRepository dataRepo, String queryText) throws Exception {
			JSONObject					jRes 		= null;
			ArrayList <String>			nodes		= dataRepo.getNodes ();
			
			for (String node : nodes) {
				// The same query text goes to every node; the last reply is returned, or null when
				// the node list is empty.
				jRes = DE.deNode (node).DR ().deleteData (dataRepo, queryText);
			}
			
			return jRes;
		}

		@Override
		public HashMap<String, Object> executeSearchQuery (DEParams deParams) throws Exception {
			HashMap<String, Object> respObj = new HashMap<>();
			
			DRQuery drQuery = deParams.viw.query.obj;
			
			ArrayList <CtlrDataRepository> repoList = drQuery.getRefDataRepositoryList ();
			
			// Only the first referenced repository decides which nodes are queried, and an empty
			// repository list throws IndexOutOfBoundsException here.
			ArrayList<String> 		nodes		= repoList.get (0).getNodes ();
			
			for (String node : nodes) {
				// Each node's result map replaces the previous one, so the caller sees the last
				// node's map, or the empty map created above if no nodes are listed.
				respObj	= DE.deNode (node).DR ().executeSearchQuery (deParams);
			}
			
			return respObj;
		}

		@Override
		public JSONObject executeSearchQuery (JSONObject queryObj) throws Exception {
			JSONObject					respObj 	= new JSONObject ();
			
			String						drName		= null;
			
			// dr_name_list wins over dr_name when both are present, and only its first entry picks
			// the nodes. For example {"dr_name_list":["a","b"]} routes to the nodes of "a", while
			// the full query object is still sent to them unchanged.
			if (queryObj.has ("dr_name_list")) {
				JSONArray				drInstances = queryObj.getJSONArray ("dr_name_list");
				drName 	= drInstances.getString (0);
				
			}
			else if (queryObj.has ("dr_name")) {
				drName 	= queryObj.getString ("dr_name");
			}
			else {
				throw new Exception ("Missing mandatory parameter[dr_name_list|dr_name] for executeQuery()");
			}
			
			ArrayList<String> 		nodes		= dataRepositoryManager.getDataRepository (drName).getNodes ();
			
			for (String node : nodes) {
				respObj	= DE.deNode (node).DR ().executeSearchQuery (queryObj);
			}
			
			return respObj;
		}
		
		@Override
		public JSONObject executeQuery (JSONObject queryObj) throws Exception {
			JSONObject					respObj 	= new JSONObject ();
			
			String						drName		= null;
			
			// Same name selection as executeSearchQuery(JSONObject): the list's first entry, else
			// dr_name, else an exception before any node is contacted.
			if (queryObj.has ("dr_name_list")) {
				JSONArray				drInstances = queryObj.getJSONArray ("dr_name_list");
				drName 	= drInstances.getString (0);
				
			}
			else if (queryObj.has ("dr_name")) {
				drName 	= queryObj.getString ("dr_name");
			}
			else {
				throw new Exception ("Missing mandatory parameter[dr_name_list|dr_name] for executeQuery()");
			}
			
			ArrayList<String> 		nodes		= dataRepositoryManager.getDataRepository (drName).getNodes ();
			
			for (String node : nodes) {
				// The response from the last node wins; with no nodes the empty object created
				// above is returned.
				respObj	= DE.deNode (node).DR ().executeQuery (queryObj);
			}
			
			return respObj;
		}

		@Override
		public JSONObject updateDR (JSONArray drList) throws Exception {
			
			JSONObject 				respObj 	= new JSONObject ();
			
			// Without a bound node the update goes to all known nodes, logging each host, and the
			// last node's reply is returned.
			if(getDENode () == null){
				ArrayList<DENode> 	nodeList 	= DE.deNodes ().nodes ();
				
				for(DENode deNode : nodeList){
					respObj			= deNode.DR ().updateDR(drList);
					LOGGER.info ("UPDATED datarepository to xnode "+deNode.getNodeHost ());
				}
			}
			else{
				respObj 			= getDENode ().DR ().updateDR(drList);
				LOGGER.info ("UPDATED datarepository to xnode "+getDENode ().getNodeHost ());
			}
			
			return respObj;
		}
		
		@Override
		public JSONObject fetchDRBlocksMetaInfo (JSONArray repoList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
			
			// Only the first node of the first named repository is asked, even when repoList names
			// several repositories; the whole list is still passed to it.
			String 					node 		= dataRepositoryManager.getDataRepository (repoList.getString (0)).getNodes ().get (0);
			
			return DE.deNode(node).DR ().fetchDRBlocksMetaInfo (repoList, startDate, endDate, from, range, sortColumn, sortOrder, searchText, isMain);
		}

		public JSONObject fetchDRBlocksMetaInfo (CtlrDataRepository repo, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {

			// Wraps the single repository's name in a one-element array and reuses the JSONArray
			// variant.
			return fetchDRBlocksMetaInfo(new JSONArray().put(repo.getRepositoryName()), startDate, endDate, from, range, sortColumn, sortOrder, searchText, isMain);
		}
		
		@Override
		public int fetchDRBlocksCount (JSONArray repoList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception {
			
			// As with fetchDRBlocksMetaInfo, the count comes from a single node: the first one of
			// the first repository.
			String 					node 		= dataRepositoryManager.getDataRepository (repoList.getString (0)).getNodes ().get (0);
			return DE.deNode(node).DR ().fetchDRBlocksCount (repoList, startDate, endDate, isMain, searchText);
		}

		public int fetchDRBlocksCount (List<CtlrDataRepository> list, long startDate, long endDate, boolean isMain, String searchText) throws Exception {

			// Collects repository names in list order. An empty list leaves the array empty, and
			// the delegate's getString(0) then throws.
			JSONArray repoList = new JSONArray();
			
			for (CtlrDataRepository repo : list) {
				repoList.put(repo.getRepositoryName());
			}
			
			return fetchDRBlocksCount(repoList, startDate, endDate, isMain, searchText);
		}

		
		
		/*
		 * api to query drs size with the drNames (instead of one dr for now)
		 * for "all", pick it from any of the nodes
		 */
		@Override
		public JSONObject fetchMainDRBlocksDiskSize (JSONArray drList) throws Exception {
			JSONObject 				respObj 	= new JSONObject ();

			String defaultRepo = drList.getString(0);
			// The first entry is a repository name or the keyword ALL in any case. For ALL the
			// first node in DE.deNodes().nodes() answers, otherwise the first node of that
			// repository answers, and in both cases the full drList is sent.
			if (defaultRepo.equalsIgnoreCase("ALL") ) {

				respObj 	= DE.deNodes ().nodes ().get(0).DR ().fetchMainDRBlocksDiskSize(drList);
			}
			else {
				String 					node 		= dataRepositoryManager.getDataRepository (drList.getString (0)).getNodes ().get (0);
				respObj 	= DE.deNode(node).DR ().fetchMainDRBlocksDiskSize (drList);
			}
			
			return respObj;
		}
		
		@Override
		public JSONObject fetchMainDRBlocksDiskSizeOlderThan (JSONArray drList) throws Exception {
			JSONObject 				respObj 	= new JSONObject ();
			
			// Here entries are objects and the name is read from their dr_name key, e.g.
			// [{"dr_name":"all"}] goes to the first known node.
			String defaultRepo = drList.getJSONObject(0).getString("dr_name");
			if (defaultRepo.equalsIgnoreCase("ALL") ) {
				respObj 	= DE.deNodes ().nodes ().get(0).DR ().fetchMainDRBlocksDiskSizeOlderThan(drList); 
			}
			else {
				String 					node 		= dataRepositoryManager.getDataRepository (drList.getJSONObject (0).getString ("dr_name")).getNodes ().get (0);
				respObj 	= DE.deNode(node).DR ().fetchMainDRBlocksDiskSizeOlderThan (drList);
			}
			
			return respObj;
		}
		

		@Override
		public boolean archiveOldBlocks () throws Exception {
			
			// A null getDENode() means archiving on every node; a failing node call propagates and
			// stops the loop.
			if (getDENode () == null) {
				ArrayList<DENode> 	deNodes = DE.deNodes ().nodes ();
				
				for (DENode deNode : deNodes) {
					deNode.DR ().archiveOldBlocks ();
				}
			}
			else {
				getDENode ().DR ().archiveOldBlocks ();
			}
			
			// Always true once no exception has been thrown; failures surface only as exceptions.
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
			
			// a null repo is treated as not enabled
			boolean isEnabled = repo == null ? false : repo.getRepositoryState().equalsIgnoreCase("ENABLED");
			
			// Only an ENABLED repository (compared ignoring case) is touched. Otherwise no node is
			// called and false is returned, so the boolean tells the caller whether the work was
			// sent.
			if(isEnabled) {
				ArrayList<String>	nodes	= repo.getNodes();

				for (String node : nodes) {
					// isLoad picks the operation for each node, so loadArchiveBlocks and
					// unloadArchiveBlocks share the state check and the node loop.
					if(isLoad)
						DE.deNode(node).DR ().loadArchiveBlocks (repo, fileName);
					else 
						DE.deNode(node).DR ().unloadArchiveBlocks (repo, fileName);
				}
			}
			return isEnabled;
		}
		
		@Override
		public boolean updateArchiveLocation (JSONArray locationList, boolean clean) throws Exception {
			LOGGER.info ("UPDATING archive locations...");
			// Same target choice as archiveOldBlocks. clean is passed through untouched, and the
			// result is true unless a node call throws.
			if (getDENode () == null) {
				ArrayList<DENode> 	nodeList = DE.deNodes ().nodes ();
				
				for (DENode deNode : nodeList) {
					deNode.DR ().updateArchiveLocation(locationList, clean);
				}
			}
			else {
				getDENode ().DR ().updateArchiveLocation(locationList, clean);
			}
			
			return true;
		}
		
		
		/* =================== INTERNAL METHODS ================ */
		
		public abstract DENode getDENode ();

	}


	/* ===================== NODE OPERATIONS ======================== */
	
	/* ===================== DATA OPERATIONS ======================== */
	

	public CtlrDataRepository getDataRepository (String repositoryName) {
		// These lookups pass straight through to the manager, with no checks or caching in this
		// class.
		return dataRepositoryManager.getDataRepository (repositoryName);
	}
	
	public CtlrDataRepository getDataRepositoryByLegacyName (String repositoryName) {
		return dataRepositoryManager.getDataRepositoryByLegacyName (repositoryName);
	}
	
	public CtlrDataRepository getDataRepositoryIfExists (String repositoryName) {
		return dataRepositoryManager.getDataRepositoryIfExists (repositoryName);
	}

	public CtlrDataRepository getDataRepositoryWithPrefixIfExists(String repositoryName) {
		return dataRepositoryManager.getDataRepositoryWithPrefixIfExists(repositoryName);
	}

	
	public boolean hasDataRepositoryForLegacyTable (String legacyTableName) {
		return dataRepositoryManager.hasDataRepositoryForLegacyTable (legacyTableName);
	}

	public ArrayList<CtlrDataRepository> getDataRepositories () {
		return dataRepositoryManager.getDataRepositories ();
	}

	public JSONArray getDataRepositoriesAsJSON () throws Exception {
		return dataRepositoryManager.getDataRepositoriesAsJSON ();
	}
	
	/**
	 * Sets the defrost retention days of every AUDIT_LOG repository through one
	 * updateDataRepository call.
	 */
	public void updateDRArchiveLoadedRetentionDays(int retentionDays) throws Exception {
		ArrayList<CtlrDataRepository> repoList = getDataRepositories();
		
		JSONArray jArr = new JSONArray();
		
		for(CtlrDataRepository repo : repoList) {
			// Only AUDIT_LOG repositories get a record. For example, with retentionDays 30 and one
			// audit repository named x the array becomes
			// [{"repository_name":"x","block_defrost_retention_days":30}].
			if(repo.getRepositoryType() == DRType.AUDIT_LOG) {
				JSONObject recObj = new JSONObject();
				
				recObj.put("repository_name", repo.getRepositoryName());
				recObj.put("block_defrost_retention_days", retentionDays);
				jArr.put(recObj);
			}
				
		}
		
		// Called even when there is no audit repository, in which case an empty array is passed to
		// the manager.
		updateDataRepository(jArr);
	}
	
	/* ===================== DATA OPERATIONS ======================== */
	
}
