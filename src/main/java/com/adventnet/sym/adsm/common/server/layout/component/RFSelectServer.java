package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Report filter server selection; holds the name and ID of the selected server.
 */
public class RFSelectServer extends Component {

	/**
	 * Both are "" until set, and the setters store a null as given.
	 */
	private String serverName = "";
	private String serverID = "";

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}
}
