/*
 * Holds one app config's name, icons, primary-source priority and attribute priority. The values
 * are filled once from an app config row and a priorities row and are turned into JSON by toJSON
 * for ModelInterface callers.
 */
package com.calvodex.wsmfw.apf.applications.primarysource.models;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import org.json.JSONObject;

public class APFAppPriorityModel implements ModelInterface {
    private Long appConfigId;
    private String appConfigName;
    private String appBigIcon;
    private String appSmallIcon;
    private Integer primarySrcPriority;
    private Integer attributePriority;

    /**
     * Both rows must be non-null because init reads from each. Any read or conversion failure
     * propagates out, and no object is made.
     */
    public APFAppPriorityModel(Row appConfigRow, Row prioritiesRow) throws Exception {
        init(appConfigRow, prioritiesRow);
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public String getAppConfigName() {
        return appConfigName;
    }

    public String getAppBigIcon() {
        return appBigIcon;
    }

    public Integer getPrimarySrcPriority() {
        return primarySrcPriority;
    }

    public Integer getAttributePriority() {
        return attributePriority;
    }

    public String getAppSmallIcon() {
        return appSmallIcon;
    }

    private void init(Row appConfifRow, Row prioritiesRow) throws Exception {
        this.appConfigId = (Long) appConfifRow.get("APP_CONFIG_ID");
        this.appConfigName = (String) appConfifRow.get("APP_CONFIG_NAME");
        this.appBigIcon = APFAppHandler.getBase64AppIcon(appConfifRow.getString("APP_BIG_ICON")); // converting to base64
        this.appSmallIcon = APFAppHandler.getBase64AppIcon(appConfifRow.getString("APP_SMALL_ICON"));
        // The value is unboxed and then boxed again, so a null column throws NullPointerException
        // and the constructor fails.
        this.primarySrcPriority = ((Integer) prioritiesRow.get("PRIMARY_SOURCE_PRIORITY")).intValue();
        this.attributePriority = ((Integer) prioritiesRow.get("ATTRIBUTE_PRIORITY")).intValue();
    }

    /*
     * @return JSON
     */
    @Override
    public JSONObject toJSON() {
        // A null field, such as a missing name, is left out of the JSON, because org.json's put
        // removes the key when given a null value.
        JSONObject appPriorityJSON = new JSONObject();
        appPriorityJSON.put("appConfigId", this.appConfigId);
        appPriorityJSON.put("appConfigName", this.appConfigName);
        appPriorityJSON.put("appBigIcon", this.appBigIcon);
        appPriorityJSON.put("appSmallIcon", this.appSmallIcon);
        appPriorityJSON.put("primarySrcPriority", this.primarySrcPriority);
        appPriorityJSON.put("attributePriority", this.attributePriority);

        return appPriorityJSON;
    }
}
