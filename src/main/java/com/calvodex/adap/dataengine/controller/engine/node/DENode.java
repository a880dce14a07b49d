/*
 * Contract each engine node meets: where it runs, its Windows service, how it is reached
 * (connector type and port), and its admin and repository call handles.
 */
package com.calvodex.adap.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.connector.ConnectorType;
import com.calvodex.adap.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.adap.dataengine.controller.connector.netcalls.DRNetCalls;
import com.calvodex.adap.dataengine.controller.engine.node.winservice.DENodeWinService;

public interface DENode {

	public String getNodeHost();

	public String getLocation();

	public String getServiceName();

	public boolean isLocal();

	public ConnectorType getConnectorType();

	public int getConnectorPort();

	public AdminNetCalls admin();

	public DRNetCalls DR();

	public DENodeWinService getWinService();
}
