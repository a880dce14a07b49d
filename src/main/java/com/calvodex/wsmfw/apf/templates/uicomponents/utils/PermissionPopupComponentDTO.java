/*
 * Holds one permission entry for a permission popup: ACE type, access mask and applies-to setting,
 * each as a number with a display string, plus the target object's DN and name and a
 * share-permission flag. It converts between three forms. A FcPermissionValues row is read by the
 * Row constructor and written by getPermissionRow with the same columns. A JSON object is read by
 * the JSON constructor and written by toJSON with the same keys. Plain constructor arguments are
 * the third form.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents.utils;

import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionPopupComponentDTO {

  private static final Logger LOGGER = Logger.getLogger(PermissionPopupComponentDTO.class.getName());

  /**
   * These initial values remain for any field the JSON constructor does not reach before a
   * failure.
   */
  private long aceTypeVal = 0;
  private String aceTypeStr = "";
  private String objectDN = "";
  private String objectName = "";
  private long accessMaskVal = 0;
  private String accessMaskStr = "";
  private long appliesToVal = 0;
  private String appliesToStr = "";
  private boolean isSharePermission = false;
  
  public PermissionPopupComponentDTO(long aceTypeVal, String aceTypeStr, String objectDN, String objectName,
      long accessMaskVal, String accessMaskStr, long appliesToVal, String appliesToStr, boolean isSharePermission) {
    this.aceTypeVal = aceTypeVal;
    this.aceTypeStr = aceTypeStr;
    this.objectDN = objectDN;
    this.objectName = objectName;
    this.accessMaskVal = accessMaskVal;
    this.accessMaskStr = accessMaskStr;
    this.appliesToVal = appliesToVal;
    this.appliesToStr = appliesToStr;
    this.isSharePermission = isSharePermission;
  }

  /**
   * Keys are read in order, and the first missing or mistyped one stops the reading. The exception
   * is logged and not rethrown, so the object is built with earlier fields set and later ones at
   * their defaults.
   */
  public PermissionPopupComponentDTO(JSONObject jsonObject) {
    try {
      this.aceTypeVal = jsonObject.getLong("aceTypeVal");
      this.aceTypeStr = jsonObject.getString("aceTypeStr");
      this.objectDN = jsonObject.getString("objectDN");
      this.objectName = jsonObject.getString("objectName");
      this.accessMaskVal = jsonObject.getLong("accessMaskVal");
      this.accessMaskStr = jsonObject.getString("accessMaskStr");
      this.appliesToVal = jsonObject.getLong("appliesToVal");
      this.appliesToStr = jsonObject.getString("appliesToStr");
      this.isSharePermission = jsonObject.getBoolean("isSharePermission");
      
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error occurred in PermissionPopupComponentDTO constructor while accessing a certain key ", e);
    }
  }

  /**
   * Unlike the JSON constructor this one catches nothing, so any failure here reaches the caller.
   */
  public PermissionPopupComponentDTO(Row row) {
    // The Long and Boolean casts unbox. A null in ACE_TYPE, ACCESS_MASK or IS_SHARE_PERMISSION
    // throws NullPointerException, and another boxed type throws ClassCastException.
    this.aceTypeVal = (Long) row.get("ACE_TYPE");
    this.aceTypeStr = (String) row.get("ACE_TYPE_STRING");
    this.objectDN = (String) row.get("DISTINGUISHED_NAME");
    this.objectName = (String) row.get("OBJECT_NAME");
    this.accessMaskVal = (Long) row.get("ACCESS_MASK");
    this.accessMaskStr = (String) row.get("ACCESS_MASK_STRING");
    // INHERIT_TYPE_FLAG passes through its text, so any numeric type with a plain integer form is
    // accepted: an Integer 2 becomes "2" and then 2L. A null becomes "null" and throws
    // NumberFormatException.
    this.appliesToVal = Long.parseLong(String.valueOf(row.get("INHERIT_TYPE_FLAG")));
    this.appliesToStr = (String) row.get("APPLIES_TO_STRING");
    this.isSharePermission = (Boolean) row.get("IS_SHARE_PERMISSION");
  }

  public long getAceTypeVal() {
    return this.aceTypeVal;
  }

  public String getAceTypeStr() {
    return this.aceTypeStr;
  }

  public String getObjectDN() {
    return this.objectDN;
  }

  public String getObjectName() {
    return this.objectName;
  }

  public long getAccessMaskVal() {
    return this.accessMaskVal;
  }

  public String getAccessMaskStr() {
    return this.accessMaskStr;
  }

  public long getAppliesToVal() {
    return this.appliesToVal;
  }

  public String getAppliesToStr() {
    return this.appliesToStr;
  }
  
  public boolean getIsSharePermission() {
    return this.isSharePermission;
  }

  public void setAceTypeVal(long userValue) {
    this.aceTypeVal = userValue;
  }

  public void setAceTypeStr(String userValue) {
    this.aceTypeStr = userValue;
  }

  public void setObjectDN(String userValue) {
    this.objectDN = userValue;
  }

  public void setObjectName(String userValue) {
    this.objectName = userValue;
  }

  public void setAccessMaskVal(long userValue) {
    this.accessMaskVal = userValue;
  }

  public void setAccessMaskStr(String userValue) {
    this.accessMaskStr = userValue;
  }

  public void setAppliesToVal(long userValue) {
    this.appliesToVal = userValue;
  }

  public void setAppliesToStr(String userValue) {
    this.appliesToStr = userValue;
  }
  
  public void setIsSharePermission(boolean userValue) {
    this.isSharePermission = userValue;
  }

  /**
   * Builds a fresh row on each call from the current field values. INHERIT_TYPE_FLAG receives
   * appliesToVal as a long whatever type the column held when read.
   */
  public Row getPermissionRow() {
    Row fcPermissionValueRow = new Row("FcPermissionValues");
    fcPermissionValueRow.set("ACE_TYPE", this.aceTypeVal);
    fcPermissionValueRow.set("ACE_TYPE_STRING", this.aceTypeStr);
    fcPermissionValueRow.set("DISTINGUISHED_NAME", this.objectDN);
    fcPermissionValueRow.set("OBJECT_NAME", this.objectName);
    fcPermissionValueRow.set("ACCESS_MASK", this.accessMaskVal);
    fcPermissionValueRow.set("ACCESS_MASK_STRING", this.accessMaskStr);
    fcPermissionValueRow.set("INHERIT_TYPE_FLAG", this.appliesToVal);
    fcPermissionValueRow.set("APPLIES_TO_STRING", this.appliesToStr);
    fcPermissionValueRow.set("IS_SHARE_PERMISSION", this.isSharePermission);
    return fcPermissionValueRow;
  }

  /**
   * Writes the same nine keys the JSON constructor reads, so passing this result back to that
   * constructor restores every field when no string field is null. put drops a key whose value is
   * null, and getString then fails on it.
   */
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();

    try {

      result.put("aceTypeVal", this.aceTypeVal);
      result.put("aceTypeStr", this.aceTypeStr);
      result.put("accessMaskVal", this.accessMaskVal);
      result.put("accessMaskStr", this.accessMaskStr);
      result.put("appliesToVal", this.appliesToVal);
      result.put("appliesToStr", this.appliesToStr);
      result.put("objectName", this.objectName);
      result.put("objectDN", this.objectDN);
      result.put("isSharePermission", this.isSharePermission);
    } catch (JSONException e) {
      LOGGER.log(Level.INFO, e.getMessage(), e);
    }

    return result;
  }
}
