/*
 * Contract for handlers that build a component list from detail maps, save a batch of JSON values
 * and return a list of ids, and delete values by id.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface TemplateComponentHandlerAdapter {

	public Object getTemplateComponentList(ArrayList<HashMap<String, Object>> componentdetailsList) throws Exception;

	public void deleteValues(ArrayList<Long> ids) throws DataAccessException;

	public ArrayList<Long> saveValues(ArrayList<JSONObject> common_values) throws Exception;

}
