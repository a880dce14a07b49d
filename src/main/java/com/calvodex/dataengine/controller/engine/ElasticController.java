/*
 * Builds the set of Elastic nodes from the engine properties file and drives them through the
 * controller lifecycle. The constructor fails with FileNotFoundException when that file is
 * missing. It then reads the node count and adds one node per index. start and stop delegate to
 * the node set, and start also copies the set's state into the controller; create and destroy only
 * log.
 */
package com.calvodex.dataengine.controller.engine;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DataEngineController;
import com.calvodex.dataengine.controller.engine.node.ElasticNodes;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ElasticController extends DataEngineController {
	private static final Logger LOGGER=Logger.getLogger("DataEngineLogger");
	public static final String ELASTIC_CONF_NODE_COUNT="elastic.nodes.count";
	private ElasticNodes elasticNodes;
	
	public ElasticController() throws Exception {
		if (!AdapEnvironment.DE_E_CONF_FILE.<Path>value().toFile().exists()) {
			throw new FileNotFoundException("EXCEPTION : "+AdapEnvironment.DE_E_CONF_FILE.<Path>value()+" file not found!");
		}
		
		PropertiesFileUtil.PropertiesFileHandle propFileHandler=PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.<Path>value().toAbsolutePath().toString(), false);
		elasticNodes=new ElasticNodes();
		
		// Defaults to 1 when the key is absent. For a count of 3, addNode receives indices 1, 2
		// and 3; a count of 0 or less adds no nodes, because the loop starts at 1.
		int nodeCount=propFileHandler.getInt(ELASTIC_CONF_NODE_COUNT, 1);
		
		for (int i=1; i<=nodeCount; ++i) {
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
		this.elasticNodes.start();
		// The state is read after start returns, so it reflects the nodes as they stand once
		// starting is done.
		this.setState(this.elasticNodes.getState());
		LOGGER.log(Level.INFO, "STARTED ALL Elastic nodes!");
	}

	@Override
	public void stop() throws Exception {
		LOGGER.log(Level.INFO, "STOPPING ALL Elastic nodes...");
		this.elasticNodes.stop();
		LOGGER.log(Level.INFO, "STOPPED ALL Elastic nodes!");
	}

	@Override
	public String refreshState() {
		// Returns the node set's value directly; the controller's stored state is set only in
		// start.
		return this.elasticNodes.refreshState();
	}
	
	@Override
	public ElasticNodes deNodes() {
		return this.elasticNodes;
	}

}
