/*
 * Builds the set of XNodes from the engine properties file and drives them through the controller
 * lifecycle. Construction fails with FileNotFoundException when the file is missing. Otherwise it
 * adds one node per index from 1 up to xnodes.count. start and stop delegate to the node set, with
 * start copying its state into the controller. create and destroy only log.
 */
package com.calvodex.dataengine.controller.engine;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DataEngineController;
import com.calvodex.dataengine.controller.engine.node.XNodes;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XNodeController extends DataEngineController {
	private static final Logger LOGGER=Logger.getLogger("DataEngineLogger");
	public static final String XNODE_CONF_NODE_COUNT="xnodes.count";
	private XNodes xnodes;
	
	
	public XNodeController() throws Exception {
		if (!AdapEnvironment.DE_E_CONF_FILE.<Path>value().toFile().exists()) {
			throw new FileNotFoundException("EXCEPTION : "+AdapEnvironment.DE_E_CONF_FILE.<Path>value()+" file not found!");
		}
		
		PropertiesFileUtil.PropertiesFileHandle propFileHandler=PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.<Path>value().toAbsolutePath().toString(), false);
		xnodes=new XNodes();
		
		// A missing key gives one node with index 1; a value of 2 gives indices 1 and 2. Zero or a
		// negative value adds none, since the loop begins at 1.
		int nodeCount=propFileHandler.getInt(XNODE_CONF_NODE_COUNT, 1);
		
		for (int i=1; i<=nodeCount; ++i) {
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
		this.xnodes.start();
		// State is taken from the node set only after its start has returned.
		this.setState(this.xnodes.getState());
		LOGGER.log(Level.INFO, "STARTED All DataEngine-XNode Services!");
	}

	@Override
	public void stop() throws Exception {
		LOGGER.log(Level.INFO, "STOPPING All DataEngine-XNode Services...");
		this.xnodes.stop();
		LOGGER.log(Level.INFO, "STOPPED All DataEngine-XNode Services!");
	}

	@Override
	public void destroy() throws Exception {
		LOGGER.log(Level.INFO, "DESTROYED DataEngine-XNode Controller!");
	}

	@Override
	public String refreshState() {
		// Stores the refreshed value before returning it, so a later getState gives the same
		// result without querying the nodes again.
		this.setState(this.xnodes.refreshState());
		return this.getState();
	}
	
	@Override
	public XNodes deNodes() {
		return this.xnodes;
	}
}
