/*
 * Models one application configuration row, loaded from a given row, by querying APFAppConfig for
 * an id, or by picking the row out of a DataObject the caller already holds. Every constructor
 * ends in init, which copies the columns into fields, turns both icon columns into base64 text
 * through the app handler and builds the linked APFApplication. That application is read from the
 * same DataObject when one is supplied and is queried separately otherwise. toJSON writes the full
 * field set, while toRestJSON gives a narrower view with a string id and formatted times.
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
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.util.APFRestUtil;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFAppConfig implements ModelInterface, Serializable {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final long serialVersionUID = -5881463923112133127L;

	private Long appConfigId;
	private APFApplication application;
	private String appConfigName;
	private String description;
	private String appBigIcon;
	private String appSmallIcon;
	private Boolean isEnabled;
	private Long creationTime;
	private String createdBy;
	private Long modifiedTime;
	private String modifiedBy;
	private Integer appAttributePriority;
	private Integer appPriority;
	
	/**
	 * No DataObject is passed, so init runs a separate query for the application.
	 */
	public APFAppConfig(Row appConfigRow) throws Exception {
		init(appConfigRow, null);
	}
	
	public APFAppConfig(Long appConfigId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "DESCRIPTION"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_BIG_ICON"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_SMALL_ICON"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "CREATION_TIME"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "MODIFIED_TIME"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ATTRIBUTE_PRIORITY"));
		sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_PRIORITY"));
		sq.setCriteria(new Criteria(new Column("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		// Any failure while fetching or in init is logged and rethrown as a checked Exception
		// carrying the id.
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Row appConfigRow = dataObject.getFirstRow("APFAppConfig");
			init(appConfigRow, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while loading AppConfigModel for appConfigId - " + appConfigId, e);
			throw new Exception("Exception while loading AppConfigModel for appConfigId - " + appConfigId, e);
		}
	}
	
	/**
	 * Reuses a DataObject the caller already fetched; init then reads the application row from
	 * this same object instead of querying, so the object should hold the matching APFApplications
	 * row too.
	 */
	public APFAppConfig(Long appConfigId, DataObject dataObject) throws Exception {
		try {
			Row appConfigRow = dataObject.getRow("APFAppConfig", new Criteria(new Column("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			init(appConfigRow, dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching APFAppConfigModel from dataObject for appConfigId - " + appConfigId, e);
			throw new Exception("Exception while fetching APFAppConfigModel from dataObject for appConfigId - " + appConfigId, e);
		}
	}

	/**
	 * The row supplies the config fields; a null DataObject falls back to querying the
	 * application, while a non-null one supplies its row.
	 */
	public APFAppConfig(Row appConfigRow, DataObject appConfigDO) throws Exception {
		init(appConfigRow, appConfigDO);
	}

	public Long getAppConfigId() {
		return appConfigId;
	}

	public APFApplication getApplication() {
		return application;
	}

	public String getAppConfigName() {
		return appConfigName;
	}

	public String getDescription() {
		return description;
	}
	
	public String getAppBigIcon() {
		return appBigIcon;
	}
	
	public String getAppSmallIcon() {
		return appSmallIcon;
	}

	public Boolean isEnabled() {
		return isEnabled;
	}

	public Long getCreationTime() {
		return creationTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}
	
	public Long getModifiedTime() {
		return modifiedTime;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Integer getAppAttributePriority() {
		return appAttributePriority;
	}

	public Integer getAppPriority() {
		return appPriority;
	}

	/**
	 * The casts expect APP_ID and the times as Long, the names as String, IS_ENABLED as Boolean
	 * and the priorities as Integer. An exception from building the application escapes before the
	 * later fields are set.
	 */
	private void init(Row appConfigRow, DataObject dataObject) throws Exception {
		appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");

		Long appId = (Long) appConfigRow.get("APP_ID");
		// For example, new APFAppConfig(row) reaches here with null and queries APFApplications by
		// appId, while the (id, dataObject) constructor takes the second branch.
		if (dataObject == null) {
			application = new APFApplication(appId);
		} else {
			application = new APFApplication(appId, dataObject);
		}

		appConfigName = (String) appConfigRow.get("APP_CONFIG_NAME");
		description = (String) appConfigRow.get("DESCRIPTION");
		// The getters return the base64 text produced by the handler, not the raw column value.
		appBigIcon = APFAppHandler.getBase64AppIcon(appConfigRow.getString("APP_BIG_ICON"));
		appSmallIcon = APFAppHandler.getBase64AppIcon(appConfigRow.getString("APP_SMALL_ICON"));
		isEnabled = (Boolean) appConfigRow.get("IS_ENABLED");
		creationTime = (Long) appConfigRow.get("CREATION_TIME");
		modifiedTime = (Long) appConfigRow.get("MODIFIED_TIME");
		appAttributePriority = (Integer) appConfigRow.get("APP_ATTRIBUTE_PRIORITY");
		appPriority = (Integer) appConfigRow.get("APP_PRIORITY");
	}

	/**
	 * The nested application JSON is added only when an application exists, and the priority is
	 * written under the key attributePriority.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("appConfigId", appConfigId);
		if (application != null)
			json.put("application", application.toJSON());
		json.put("appConfigName", appConfigName);
		json.put("description", description);
		json.put("appBigIcon", appBigIcon);
		json.put("appSmallIcon", appSmallIcon);
		json.put("isEnabled", isEnabled);
		json.put("creationTime", creationTime);
		json.put("createdBy", createdBy);
		json.put("modifiedTime", modifiedTime);
		json.put("modifiedBy", modifiedBy);
		json.put("attributePriority", appAttributePriority);
		json.put("appPriority", appPriority);
		return json;
	}

	/**
	 * Requires a non-null appConfigId because toString is called on it. Times go through
	 * APFRestUtil.getDateTime, and the icons and priorities are left out of this view.
	 */
	public JSONObject toRestJSON() {
		JSONObject json = new JSONObject();
		json.put("id", appConfigId.toString());
		if (application != null)
			json.put("applicationService", application.toRestJSON());
		json.put("applicationName", appConfigName);
		json.put("description", description);
		json.put("isEnabled", isEnabled);
		json.put("creationTime", APFRestUtil.getDateTime(creationTime));
		json.put("modifiedTime", APFRestUtil.getDateTime(modifiedTime));
		return json;
	}
}
