/*
 * Loads a group of XNodes from the engine configuration file and drives it. The constructor fails
 * fast when the file is missing, then adds one node per configured index. start runs the nodes and
 * takes over their reported state. stop forwards to the nodes, and create and destroy only log.
 */
package com.calvodex.adap.dataengine.controller.engine;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.adap.dataengine.controller.DataEngineController;
import com.calvodex.adap.dataengine.controller.engine.node.XNodes;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XNodeController extends DataEngineController {

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	/**
	 * Node count property; a missing value falls back to one.
	 */
	public static final String XNODE_CONF_NODE_COUNT = "xnodes.count";

	// there can be multiple nodes
	private XNodes xnodes;

	public XNodeController() throws Exception {
		
		// checking if conf file exists
		if (!AdapEnvironment.DE_E_CONF_FILE.value().toFile().exists()) {
			throw new FileNotFoundException("EXCEPTION : " + AdapEnvironment.DE_E_CONF_FILE.value() + " file not found!");
		}
		
		PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(), false);
		
		// loading xnodes
		xnodes = new XNodes();
		// Zero or a negative count means the loop adds nothing.
		int nodeCount = propFileHandler.getInt(XNODE_CONF_NODE_COUNT, 1);
		
		// loop
		for (int i=1; i <= nodeCount; ++i) {
			// Indexes run from 1 through nodeCount inclusive, and each one selects its own block
			// of node properties.
			xnodes.addNode(propFileHandler, i);
		}
	}

	@Override
	public void create() throws Exception {
		LOGGER.log(Level.INFO, "CREATED DataEngine-XNode Controller!");
	}

	@Override
	public void start() throws Exception {
		LOGGER.log(Level.INFO, "STARTING All DataEngine-XNode Services...");
		xnodes.start();
		// The controller state mirrors whatever XNodes reports right after starting.
		setState(xnodes.getState());
		LOGGER.log(Level.INFO, "STARTED All DataEngine-XNode Services!");
	}

	@Override
	public void stop() throws Exception {
		LOGGER.log(Level.INFO, "STOPPING All DataEngine-XNode Services...");
		// The stored state is left as it was after stop.
		xnodes.stop();
		LOGGER.log(Level.INFO, "STOPPED All DataEngine-XNode Services!");
	}

	@Override
	public void destroy() throws Exception {
		LOGGER.log(Level.INFO, "DESTROYED DataEngine-XNode Controller!");
	}
	
	@Override
	public XNodes deNodes() {
		return this.xnodes;
	}
}
