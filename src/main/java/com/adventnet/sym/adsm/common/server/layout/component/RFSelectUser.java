package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Report filter user selection, bound to the domain the users are picked from.
 */
public class RFSelectUser extends Component {

	/**
	 * Null until set, and the setter stores the name as given.
	 */
	private String domainName = null;

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
