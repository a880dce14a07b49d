/*
 * Abstract group of engine nodes that a controller starts, stops and queries as a unit. It builds
 * nodes from indexed configuration properties, looks them up by host, and reports one aggregate
 * state string.
 */
package com.calvodex.adap.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.adap.dataengine.controller.connector.netcalls.DRNetCalls;

import java.util.ArrayList;

public abstract class DENodes {
	
	public abstract String getState();
	
	public abstract void start() throws Exception;
	
	public abstract void stop() throws Exception;
	
	public abstract void start(String host) throws Exception;
	
	public abstract void stop(String host) throws Exception;
	
	public abstract AdminNetCalls admin(String host);
	
	public abstract DRNetCalls DR(String host);
	
	/**
	 * index picks the numbered property block the node is built from.
	 */
	public abstract void addNode(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception;
	
	public abstract DENode node(String host);
	
	public abstract DENode localNode();
	
	public abstract ArrayList<DENode> nodes();
}
