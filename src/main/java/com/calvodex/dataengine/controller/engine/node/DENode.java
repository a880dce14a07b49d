/*
 * Contract for a single engine node: where it runs and how to reach it, start and stop, per-node
 * admin and DR network-call objects, a DENodeWinService wrapper, and state and down-time
 * reporting.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.connector.ConnectorType;
import com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.DRNetCalls;
import com.calvodex.dataengine.controller.engine.node.winservice.DENodeWinService;

public interface DENode {
	
	/**
	 * The three state strings shared by implementations; the interface itself does not restrict
	 * getState to them.
	 */
	public static final String STATE_GREEN="GREEN";
	public static final String STATE_ORANGE="ORANGE";
	public static final String STATE_RED="RED";
	
	public void start() throws Exception;
	public void stop() throws Exception;
	
	public String getNodeHost();
	public String getLocation();
	public String getServiceName();
	public boolean isLocal();
	public ConnectorType getConnectorType();
	public int getConnectorPort();
	
	public AdminNetCalls admin();
	public DRNetCalls DR();
	public DENodeWinService getWinService();
	
	public String getState();
	public String refreshState();
	public long getDownTime();
}
