/*
 * Single-line SharePoint field whose JSON carries the account's SharePoint endpoint followed by
 * "sites/" as both its URL value and its placeholder.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePointSingleLineComponent extends AbstractComponent {
	
	/**
	 * Stays null if setUrl throws, since init silently ignores the exception; toJSON then puts
	 * null.
	 */
	String urlValue = null;
	
	
	@Override
	public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
		super.init(taskLayoutGroups, fieldGroupId);
		try {
			// Runs after super.init because setUrl reads the inherited accountId.
			setUrl();
		}catch(Exception e) {
			
		}
	}

	
	private void setUrl() {
		urlValue = MSRestAPIHandler.getSharePointEndPoint(super.accountId)+"sites/";
		
	}
	
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("URL_VALUE",urlValue);
			result.put("URL_PLACEHOLDER", urlValue);
		} catch (JSONException e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return result;
	}

}
