/*
 * Edits a template field that holds a profile path together with folder permissions, exchanged
 * with the client as one JSON string. Reading starts from the field's ADSTemplateFieldValues row,
 * then loads the linked row in the table named by dataTableName and the FcPermissionValues rows,
 * merging them into one JSON object. Saving splits that JSON back across the same tables, all
 * linked by FIELD_VALUES_ID. The profile flag and profile version are packed into a PROFILE_INFO
 * bit mask by setProfileDirectoryInfo and unpacked again by getProfileDirectoryInfo. Both the
 * merged JSON and the default JSON receive the appConfigId of the AD_DIRECTORY app from the layout
 * data provider.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.APFLayoutDataProvider;
import com.calvodex.wsmfw.apf.templates.uicomponents.utils.PermissionPopupComponentDTO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilePathWithPermComponent extends TemplateUIComponent {


    @Override
    public void init(DataObject valueDO, Long fieldGroupId) throws Exception {
        super.init(valueDO, fieldGroupId);
        //set default value
        value = getDefaultPermissionValues().toString();
    }

    public void setValue(DataObject valueDO) {
        // A null result leaves both value and isDefaultValue as they were; any non-null string,
        // including the default JSON returned when no field row exists, clears isDefaultValue.
        String value = getPermissionValues(valueDO);
        if (value != null) {
            this.value = value;
            isDefaultValue = false;
        }
    }

    /**
     * There are four outcomes. With no field row it returns the default JSON, and with no
     * dataTableName it returns the raw VALUE column. When the data row exists it returns the
     * merged JSON. When the data row is missing or any step throws, it returns the current
     * this.value.
     */
    public String getPermissionValues(DataObject valueDO) {
        try {
            // The field row must match both the value map and this component definition.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), uiComponentDefinitionId, 0)));

            if (row == null) {
                JSONObject permissionValues = getDefaultPermissionValues();
                return permissionValues.toString();
            }

            Long filedValId = (Long) row.get("FIELD_VALUES_ID");
            if (dataTableName == null) {
                return row.get("VALUE").toString();
            } else {
                JSONObject permissionValues = new JSONObject();
                Row valueRow = valueDO.getRow(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                if (valueRow != null) {
                    getProfilePathValues(permissionValues, valueRow);
                    Criteria criteria = new Criteria(Column.getColumn("FcPermissionValues", "FIELD_VALUES_ID"), filedValId, 0);
                    // Only non-share permission rows are loaded here.
                    criteria = criteria.and(new Criteria(Column.getColumn("FcPermissionValues", "IS_SHARE_PERMISSION"), false, 0));
                    // These rows come from cached persistence rather than from valueDO.
                    DataObject permissionsDO = CommonUtil.getCachedPersistence().get("FcPermissionValues", criteria);
                    // When there are no rows, the folderPermissions key is left out entirely
                    // rather than set to an empty array.
                    if(!permissionsDO.isEmpty()) {
                        getPermissionValues(permissionValues, permissionsDO);
                    }
                    // If no AD_DIRECTORY app id is found this throws, and the catch below falls
                    // back to this.value.
                    permissionValues.put("appConfigId", getCurrentAppConfigId());
                    return permissionValues.toString();
                }
            }

        } catch (Exception e) {
            // Failures are logged and swallowed so that the caller still gets a string.
            LOGGER.log(Level.SEVERE, e.getMessage() + " : " + e);
        }
        return this.value;
    }


    public void getProfilePathValues(JSONObject permissionValues, Row valueRow) {
        permissionValues.put("inputValue", valueRow.get("INPUT_VALUE"));
        // A null PROFILE_INFO is treated as 0, so no flag is set from the mask.
        Long profileInfo = (Long) valueRow.get("PROFILE_INFO") != null ? (Long) valueRow.get("PROFILE_INFO") : 0;

        // This runs first, so flags decoded from PROFILE_INFO win, and the CREATE_PROFILE and
        // CREATE_VISTA_PROFILE columns only fill keys that are still missing. For example,
        // PROFILE_INFO 17 (1+16) sets createProfile true and createVistaProfile "V5", and both
        // columns are ignored.
        getProfileDirectoryInfo(profileInfo, permissionValues);

        if (!permissionValues.has("createProfile")) {
            permissionValues.put("createProfile", valueRow.get("CREATE_PROFILE"));
        }
        if (!permissionValues.has("createVistaProfile")) {
            permissionValues.put("createVistaProfile", valueRow.get("CREATE_VISTA_PROFILE"));
        }

        permissionValues.put("inheritPermissions", valueRow.get("INHERIT_PERMISSIONS"));

    }

    /**
     * Each FcPermissionValues row is turned into JSON by the DTO. The array replaces any existing
     * folderPermissions key, and the same object passed in is returned.
     */
    public JSONObject getPermissionValues(JSONObject permissionValues, DataObject permissionsDO) throws DataAccessException {
        JSONArray folderPermissions = new JSONArray();
        Iterator permissions = permissionsDO.getRows("FcPermissionValues");
        while (permissions.hasNext()) {
            Row row = (Row) permissions.next();
            PermissionPopupComponentDTO permissionPopupComponentDTO = new PermissionPopupComponentDTO(row);
            folderPermissions.put(permissionPopupComponentDTO.toJSON());
        }
        permissionValues.put("folderPermissions", folderPermissions);
        return permissionValues;
    }


    /**
     * get default permission values
     */
    private JSONObject getDefaultPermissionValues() {
        // Builds one folder permission entry for the %userName% placeholder with both flags off
        // and an empty input value. appConfigId is put last, so if it fails, every other key is
        // still present.
        JSONObject permissionValues = new JSONObject();
        try {
            JSONObject folderPermission = new JSONObject();
            folderPermission.put("aceTypeVal", 1);
            folderPermission.put("aceTypeStr", "idmpod.universal-directory.user_creation_templates.ad.permissions.accesstype_allow");
            folderPermission.put("accessMaskVal", 2032127);
            folderPermission.put("accessMaskStr", "idmpod.universal-directory.user_creation_templates.ad.permissions.accessperm_fullcontrol");
            folderPermission.put("appliesToVal", 3);
            folderPermission.put("appliesToStr", "idmpod.universal-directory.user_creation_templates.ad.permissions.appliesto_this_folder_and_subfolders");
            folderPermission.put("isSharePermission", false);
            folderPermission.put("objectName", "%userName%");
            folderPermission.put("objectDN", "%userName%");

            permissionValues.put("createProfile", false);
            permissionValues.put("inheritPermissions", false);
            permissionValues.put("createVistaProfile", "");
            permissionValues.put("inputValue", "");
            permissionValues.put("folderPermissions", new JSONArray().put(folderPermission));
            permissionValues.put("appConfigId", getCurrentAppConfigId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            LOGGER.log(Level.SEVERE, "error occurred while getting default permission values : " + e);
        }
        return permissionValues;
    }


    private String getCurrentAppConfigId() throws Exception {
        String appConfigId = "";
        // Scans all template app details; if several are AD_DIRECTORY, the last one wins.
        for (HashMap<String, Object> appDetail : ((APFLayoutDataProvider) layoutDataProvider).getTemplateAppDetails()) {
            if (appDetail.get("APP_NAME").equals("AD_DIRECTORY")) {
                appConfigId = appDetail.get("APP_CONFIG_ID").toString();
            }
        }
        // A missing or blank id is an error, because callers embed it in every JSON they build.
        if (appConfigId.trim().equals("")) {
            throw new Exception("AppConfigId can't be null");
        }
        return appConfigId;
    }


    //profile info bits: 1 - create profile ; 2 - V2; 16 - V5; 32 - V6
    public void getProfileDirectoryInfo(Long profileInfo, JSONObject permissionValues) {
        // Only set bits write keys, and clear bits leave existing keys alone. The version checks
        // run in order, so the later match wins: a mask of 18 (2|16) yields "V5".
        if ((profileInfo & 1) == 1) {
            permissionValues.put("createProfile", true);
        }
        if ((profileInfo & 2) == 2) {
            permissionValues.put("createVistaProfile", "V2");
        }
        if ((profileInfo & 16) == 16) {
            permissionValues.put("createVistaProfile", "V5");
        }
        if ((profileInfo & 32) == 32) {
            permissionValues.put("createVistaProfile", "V6");
        }
    }


    /**
     * setProfileDirectoryInfo() will return a long value based on given ProfileDir info
     */
    //profile info bits: 1 - create profile ; 2 - V2; 16 - V5; 32 - V6
    public Long setProfileDirectoryInfo(boolean createProfile, String createVistaProfile) {
        // This is the inverse of getProfileDirectoryInfo. For example, createProfile true with
        // "v6" gives 1+32 = 33, because case is ignored. A null or unrecognised version adds
        // nothing.
        Long ret = 0l;

        if (createProfile) {
            ret = 1l;
        }
        if (createVistaProfile != null) {
            if (createVistaProfile.equalsIgnoreCase("V2")) {//No I18N
                ret = ret + 2l;
            } else if (createVistaProfile.equalsIgnoreCase("V5")) {//No I18N
                ret = ret + 16l;
            } else if (createVistaProfile.equalsIgnoreCase("V6")) {//No I18N
                ret = ret + 32l;
            }
        }
        return ret;
    }

    /**
     * Returns the FIELD_VALUES_ID of the field row, or null when value is null or any step throws.
     * The field row is looked up by component definition only, and its VALUE column is set to
     * null.
     */
    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            if (value == null) {
                return null;
            }

            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), uiComponentDefinitionId, 0));
            if (row != null) {
                row.set("VALUE", null);
                valueDO.updateRow(row);
            } else {
                row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", uiComponentDefinitionId);
                row.set("FIELD_VALUE_MAP_ID", valueMapId);
                row.set("VALUE", null);
                valueDO.addRow(row);
            }
            Object fieldValueID = row.get("FIELD_VALUES_ID");

            if (dataTableName != null) {
                // The value must be a JSON object string; a parse failure is caught and yields
                // null.
                JSONObject permissionValues = new JSONObject(value);
                Row valueRow = new Row(dataTableName);
                valueRow.set("FIELD_VALUES_ID", fieldValueID);
                setProfilePathValues(permissionValues, valueRow);
                // The data row is added before the permission rows, and all of them share
                // fieldValueID.
                valueDO.addRow(valueRow);
                // A missing folderPermissions key saves no permission rows.
                setPermissionValues(valueDO, permissionValues.has("folderPermissions") ? (JSONArray) permissionValues.get("folderPermissions") : new JSONArray(), fieldValueID);
            }

            return fieldValueID;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The keys inputValue, createProfile, createVistaProfile and inheritPermissions are required.
     * createProfile must be a Boolean and createVistaProfile a String, otherwise the exception
     * makes saveValue return null.
     */
    private void setProfilePathValues(JSONObject permissionValues, Row valueRow) throws Exception {
        valueRow.set("INPUT_VALUE", permissionValues.get("inputValue"));
        valueRow.set("CREATE_PROFILE", permissionValues.get("createProfile"));
        valueRow.set("CREATE_VISTA_PROFILE", permissionValues.get("createVistaProfile"));
        // PROFILE_INFO is recomputed from the two flags, so it stays consistent with the separate
        // columns.
        valueRow.set("PROFILE_INFO", setProfileDirectoryInfo((boolean) permissionValues.get("createProfile"), (String) permissionValues.get("createVistaProfile")));
        valueRow.set("INHERIT_PERMISSIONS", permissionValues.get("inheritPermissions"));

    }

    private void setPermissionValues(DataObject valueDO, JSONArray folderPermissions, Object fieldValueID) throws DataAccessException {
        // Each element must be a JSON object; the DTO builds the row, which is then linked to the
        // field row.
        for (Object eachFolderPermission : folderPermissions) {
            PermissionPopupComponentDTO permissionPopupComponentDTO = new PermissionPopupComponentDTO ((JSONObject )eachFolderPermission);
            Row permissionsRow = permissionPopupComponentDTO.getPermissionRow();
            permissionsRow.set("FIELD_VALUES_ID",fieldValueID);
            valueDO.addRow(permissionsRow);
        }
    }
}
