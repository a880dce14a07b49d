/*
 * Contract for returning pre- and post-migration validation results as JSON.
 */
package com.calvodex.ads.fw.db.changedb;

import org.json.JSONObject;

public interface ChangeDBInterface {

	JSONObject preValidate() throws Exception;

	JSONObject postValidate() throws Exception;
}
