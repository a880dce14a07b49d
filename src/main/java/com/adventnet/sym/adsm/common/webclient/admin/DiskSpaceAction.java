/*
 * Answers disk-space queries for the admin UI in JSON, guarded by the disk-space action id;
 * callers who fail the check get only isAuthorized false. getDiskSpaceDetails gathers database,
 * ES, root-directory and drive figures from DiskSpaceAnalyseHandler into one object.
 * getGraphOfDiskSpace passes the client's params to the handler, adding the current cluster node
 * name when clustering is on, and turns the returned data into graph JSON through GraphGenerator.
 * Exceptions are printed and not reported to the client.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.DiskSpaceAnalyseHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.graphs.GraphGenerator;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DiskSpaceAction {
	
	/**
	 * Declared volatile so that the double-checked lock in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile DiskSpaceAction instance = null;
	
	public static DiskSpaceAction getInstance() {
		if (instance == null) {
			synchronized (DiskSpaceAction.class) {
				if (instance == null) {
					instance = new DiskSpaceAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * This method is used for getting the value of Disk Space Analyser.
	 * 
	 * @param request - object of HttpServletRequest interface
	 * @param response - object of HttpServletResponse interface
	 * @throws Exception
	 */
	public void getDiskSpaceDetails(HttpServletRequest request,HttpServletResponse response)throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DISK_SPACE_ACTION_ID)){
				responseObj.put("isAuthorized",false);

			}else{
				// The bundle goes to the three handlers that take it; getDBDetails is called
				// without one.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				responseObj.put("DBStorage", DiskSpaceAnalyseHandler.getDBDetails());
				responseObj.put("ESStorage", DiskSpaceAnalyseHandler.getESDetails(rb));
				responseObj.put("RootDirectoryStorage", DiskSpaceAnalyseHandler.getRootDirectoryDetails(rb));
				responseObj.put("DriveStorage", DiskSpaceAnalyseHandler.getDriveDetails(rb));

			}
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getGraphOfDiskSpace(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DISK_SPACE_ACTION_ID)) {
				responseObj.put("isAuthorized",false);
			} else {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				// The params parameter must hold a JSON object string; a missing or malformed
				// value throws into the catch before anything is written.
				JSONObject params = new JSONObject(request.getParameter("params"));
				if(ClusterUtil.isClusteringEnabled()){
					// Any clusterNodeName the client sent is overwritten, so the handler always
					// receives the name of the node serving this request.
					params.put("clusterNodeName",ClusterUtil.getCurrNodeName());
				}
				JSONObject graphData = DiskSpaceAnalyseHandler.getGraphData(params,rb);
				// The generated graph object replaces responseObj entirely, so a successful
				// response carries no isAuthorized key.
				responseObj = new GraphGenerator().generateGraph(graphData);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
