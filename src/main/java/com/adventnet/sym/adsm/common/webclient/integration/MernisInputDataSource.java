/*
 * Declares holders for configuration and CSV rows; the test lookup ignores all three arguments and
 * returns a new table whose only entry maps name to testname.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class MernisInputDataSource {
	Hashtable<String, String> configData = null;
	ArrayList<Vector> csvData = null;

	public MernisInputDataSource(final int configId) throws Exception {
		
	}

	// Returns fixed sample details for testing
	public Hashtable testGetMernisUserDetails(Long tcNumber, String username, String pwd) {
		Hashtable details = new Hashtable();
		details.put("name", "testname");
		return details;
		
	}

}
