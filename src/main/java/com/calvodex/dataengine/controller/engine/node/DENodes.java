/*
 * Abstract node collection with whole-set and by-name start and stop. It gives by-name access to
 * nodes and their network-call objects, plus a local node and the full list.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.DRNetCalls;

import java.util.ArrayList;

public abstract class DENodes {
	public abstract String getState();
	public abstract String refreshState();
	
	public abstract void start() throws Exception;
	public abstract void stop() throws Exception;
	
	public abstract void start(String nodeName) throws Exception;
	public abstract void stop(String nodeName) throws Exception;
	
	public abstract AdminNetCalls admin(String nodeName);
	public abstract DRNetCalls DR(String nodeName);
	
	/**
	 * Callers pass the properties handle and a 1-based node index, counting up to the configured
	 * node count.
	 */
	public abstract void addNode(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception;
	
	public abstract DENode node(String nodeName);
	public abstract DENode localNode();
	public abstract ArrayList<DENode> nodes();
}
