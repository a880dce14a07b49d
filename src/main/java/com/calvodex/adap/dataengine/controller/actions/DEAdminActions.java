/*
 * Provides administrative node operations: a shared NodeActions with no bound node is created up
 * front, while nodeActions(DENode) builds a new one bound to the given node. The bound node's
 * admin() serves state, info and shutdown calls, whereas security settings are pushed to every
 * node regardless of binding. Subclasses decide node compatibility.
 */
package com.calvodex.adap.dataengine.controller.actions;

import com.calvodex.adap.dataengine.controller.DE;
import com.calvodex.adap.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.adap.dataengine.controller.engine.node.DENode;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DEAdminActions {

	private static final Logger 	LOGGER 			= Logger.getLogger("DataEngineLogger");
	private NodeActions 			nodeActions		= null;
	
	
	/* =================== INITIALIZATION ================ */
	
	public DEAdminActions() { 
		// The shared instance has a null deNode, so only updateSecuritySettings works on it; the
		// other calls need an instance from nodeActions(deNode).
		nodeActions 		= new NodeActions ();
	}
	
	
	/* =================== EXTERNAL METHODS ================ */
	
	public NodeActions	nodeActions () {
		return nodeActions;
	}

	public NodeActions	nodeActions (DENode deNode) {
		return new NodeActions (deNode);
	}
	
	public abstract boolean isNodeCompatible (DENode deNode) throws Exception;
	
	
	/* =================== INTERNAL METHODS ================ */

	public class NodeActions implements AdminNetCalls {

		private DENode 	deNode 					= null;

		public NodeActions() {}
		
		public NodeActions(DENode deNode) {
			this.deNode 				= deNode;
		}
		
		
		/* =================== EXTERNAL METHODS ================ */


		@Override
		public String fetchNodeState () throws Exception {
			return deNode.admin ().fetchNodeState ();
		}

		@Override
		public boolean verifyNodeState (String eStatus) throws Exception {
			return deNode.admin ().verifyNodeState (eStatus);
		}

		@Override
		public JSONObject fetchNodeInfo () throws Exception {
			return deNode.admin ().fetchNodeInfo ();
		}
		
		@Override
		public JSONObject updateSecuritySettings(JSONObject conf) throws Exception {
			JSONObject jResp = new JSONObject();
			ArrayList<DENode> 	deNodes 	= DE.deNodes ().nodes ();
			// Sent to every node from DE.deNodes().nodes(), ignoring this instance's deNode; only
			// the last node's reply is returned.
			for(DENode deNode : deNodes){
				jResp = deNode.admin ().updateSecuritySettings(conf);
			}
			
			return jResp;
		}
		
		@Override
		public void shutdownNode () throws Exception {
			deNode.admin ().shutdownNode ();
		}
	}

	
}
