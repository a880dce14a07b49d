/*
 * Models one row of the APFApplications table, built from a given row, by querying for an app id
 * through the lite persistence, or by picking the row out of a DataObject the caller already
 * holds. Each constructor ends in init, which copies six columns into fields. toJSON writes all
 * six fields, while toRestJSON writes the id as a string, the display name translated through the
 * resource bundle and the app name as serviceName.
 */
package com.calvodex.wsmfw.apf.integration.bean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFApplication implements ModelInterface, Serializable {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final long serialVersionUID = 6297320837995850671L;
	
	private Long appId;
	private String displayName;
	private String appName;
	private Long appType;
	private String description;
	private String logoClass;

	/**
	 * Takes the row as given and declares no checked exception; a null row fails inside init.
	 */
	public APFApplication(Row applicationRow) {
		init(applicationRow);
	}
	
	public APFApplication(Long appId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFApplications"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "DESCRIPTION"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));
		sq.setCriteria(new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
		// Failures from the query or from init are logged and rethrown wrapped, with the app id in
		// the message.
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
			Row applicationRow = dataObject.getFirstRow("APFApplications");
			init(applicationRow);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while loading APFApplicationsModel for appId - " + appId, e);
			throw new Exception("Exception while loading APFApplicationsModel for appId - " + appId, e);
		}
	}
	
	/**
	 * Looks the row up in a DataObject that was already fetched instead of querying;
	 * APFAppConfig.init takes this path when it is given a DataObject.
	 */
	public APFApplication(Long appId, DataObject dataObject) throws Exception {
		try {
			Row applicationRow = dataObject.getRow("APFApplications", new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
			init(applicationRow);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching APFApplicationsModel from dataObject for appId - " + appId, e);
			throw new Exception("Exception while fetching APFApplicationsModel from dataObject for appId - " + appId, e);
		}
	}

	public Long getAppId() {
		return appId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAppName() {
		return appName;
	}

	public Long getAppType() {
		return appType;
	}

	public String getDescription() {
		return description;
	}

	public String getLogoClass() {
		return logoClass;
	}

	/**
	 * The casts expect APP_ID and APP_TYPE as Long and the other four columns as String.
	 */
	private void init(Row applicationRow) {
		appId = (Long) applicationRow.get("APP_ID");
		displayName = (String) applicationRow.get("DISPLAY_NAME");
		appName = (String) applicationRow.get("APP_NAME");
		appType = (Long) applicationRow.get("APP_TYPE");
		description = (String) applicationRow.get("DESCRIPTION");
		logoClass = (String) applicationRow.get("LOGO_CLASS");
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// appId is written only when set.
		if(appId != null)
			json.put("appId", appId);
		json.put("displayName", displayName);
		json.put("description", description);
		json.put("appName", appName);
		json.put("appType", appType);
		json.put("logoClass", logoClass);
		return json;
	}

	/**
	 * The display name is used as a resource bundle key and replaced by its localized text; if the
	 * bundle cannot be loaded, the method throws an ADSException with RESOURCE_BUNDLE_ERROR.
	 */
	public JSONObject toRestJSON() {
		ADSResourceBundle rb;
		try {
			rb = I18N.getInstance().getBundle();
		} catch (Exception e) {
			throw new ADSException(ADSInternalError.RESOURCE_BUNDLE_ERROR);
		}
		JSONObject json = new JSONObject();
		// Requires a non-null appId, which is written as a string.
		json.put("id", appId.toString());
		json.put("name", rb.getString(displayName));
		json.put("serviceName", appName);
		return json;
	}
}
