package com.calvodex.ads.fw.dbsync;

import org.json.JSONObject;

/**
 * An interface to execute the DB Operation log into the database
 * 
 */

public interface Executor {

	/**
	 * To check whether a DB Operation in the log can be executed in the
	 * database. If all the dependent DB Operations are done, then it is
	 * possible to execute the DB operation
	 * @param row
	 *            A json object of a DB operation in the log
	 * 
	 * @return True if it can be executed else false . True by default
	 */
	public boolean canExecute(JSONObject row);

	/**
	 * To execute a DB operation in the database
	 * 
	 * @param rowObj
	 *            A json object of a DB operation in the log
	 * @return Status message of the execution like success/failure
	 */
	public String execute(JSONObject rowObj);
}
