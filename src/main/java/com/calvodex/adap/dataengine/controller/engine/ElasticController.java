/*
 * Drives a group of Elastic nodes described in the engine configuration file. The constructor
 * reads the node count and builds one node per index. start and stop delegate to the node group,
 * and start also copies the group's resulting health state into the controller. create and destroy
 * only log.
 */
package com.calvodex.adap.dataengine.controller.engine;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.adap.dataengine.controller.DataEngineController;
import com.calvodex.adap.dataengine.controller.engine.node.ElasticNodes;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ElasticController extends DataEngineController {
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	/**
	 * Property read for how many node blocks to load; absent means one node.
	 */
	public static final String ELASTIC_CONF_NODE_COUNT = "elastic.nodes.count";
	
	// there can be multiple nodes
	private ElasticNodes elasticNodes;

	public ElasticController() throws Exception {
		
		// checking if conf file exists
		if (!AdapEnvironment.DE_E_CONF_FILE.value().toFile().exists()) {
			throw new FileNotFoundException("EXCEPTION : " + AdapEnvironment.DE_E_CONF_FILE.value() + " file not found!");
		}
		
		PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(), false);
		
		// loading elastic nodes
		elasticNodes = new ElasticNodes();
		// A count of 0 or less skips the loop, leaving no nodes.
		int nodeCount = propFileHandler.getInt(ELASTIC_CONF_NODE_COUNT, 1);
		
		// loop
		for (int i=1; i <= nodeCount; ++i) {
			// Indexes start at 1, so node properties are looked up with prefixes such as
			// "1.elastic.host", "2.elastic.host".
			elasticNodes.addNode(propFileHandler, i);
		}
	}

	@Override
	public void create() throws Exception {
		LOGGER.log(Level.INFO, "CREATED Elastic Controller!");
	}

	@Override
	public void destroy() throws Exception {
		LOGGER.log(Level.INFO, "DESTROYED Elastic Controller!");
	}

	@Override
	public void start() throws Exception {
		LOGGER.log(Level.INFO, "STARTING ALL Elastic nodes...");
		elasticNodes.start();
		// Reads the state only after start has finished counting running nodes; an exception in
		// start skips this update.
		setState(elasticNodes.getState());
		LOGGER.log(Level.INFO, "STARTED ALL Elastic nodes!");
	}

	@Override
	public void stop() throws Exception {
		LOGGER.log(Level.INFO, "STOPPING ALL Elastic nodes...");
		// Stopping does not change the recorded state.
		elasticNodes.stop();
		LOGGER.log(Level.INFO, "STOPPED ALL Elastic nodes!");
	}

	@Override
	public ElasticNodes deNodes() {
		return this.elasticNodes;
	}
}
