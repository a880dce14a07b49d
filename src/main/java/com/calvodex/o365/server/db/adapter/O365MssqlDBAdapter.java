/*
 * Overrides the MSSQL adapter so that stopDB stops nothing and only prints that stopping is not
 * supported.
 */
package com.calvodex.o365.server.db.adapter;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.mfw.ConsoleOut;

public class O365MssqlDBAdapter extends MssqlDBAdapter {
	
	@Override
	public void stopDB(String connectionURL,String userName, String password) throws Exception {
		ConsoleOut.println("StopDB not supported for MSSQL Database.");
	}
}
