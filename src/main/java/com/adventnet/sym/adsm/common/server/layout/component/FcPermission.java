/*
 * Holds one permission entry for an object identified by its distinguished name: ACE type, access
 * mask and applies-to value, each as a number plus a display string, along with the object name
 * and a share-permission flag. Values come in through the setters, a JSON object or a persisted
 * row. They go out as JSON, as a FcPermissionVals row or as a Properties map.
 * serializeToJSONObject and the JSON constructor use the same nine keys, and getDataRow and
 * setValuesFromDataRow the same column names, so each pair round-trips. The share flag decides
 * which values getPermissionProperties and toString emit.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.Row;

import java.util.Properties;

import org.json.JSONObject;

/**
 * @brief This class represents a Permission associated with a particular object.
 */
public class FcPermission extends Component {

    /**
     * Numbers default to 0 and strings to empty, so a no-arg instance, or one whose JSON load
     * stopped early, still has non-null strings.
     */
    private long aceTypeVal = 0L;
    private String aceTypeStr = "";
    private String objectDN = "";
    private String objectName = "";
    private long accessMaskVal = 0L;
    private String accessMaskStr = "";
    private long appliesToVal = 0L;
    private String appliesToStr = "";
    /**
     * When true, getPermissionProperties returns a reduced share-style map and toString omits the
     * applies-to values; equals does not compare this flag.
     */
    private boolean isSharePermission = false;

    public FcPermission(){}

    /**
     * Assigns all nine values through the public setters, in field order.
     */
    public FcPermission(long aceTypeVal, String aceTypeStr, String objectDN, String objectName,
                    long accessMaskVal, String accessMaskStr, long appliesToVal, String appliesToStr, boolean isSharePermission){
        setAceTypeVal(aceTypeVal);
        setAceTypeStr(aceTypeStr);
        setObjectDN(objectDN);
        setObjectName(objectName);
        setAccessMaskVal(accessMaskVal);
        setAccessMaskStr(accessMaskStr);
        setAppliesToVal(appliesToVal);
        setAppliesToStr(appliesToStr);
        setIsSharePermission(isSharePermission);
    }

    /**
     * Reads the nine keys written by serializeToJSONObject, in order, inside one try. If a key is
     * missing or has the wrong type, the exception is printed and swallowed: fields read before it
     * keep their JSON values and the rest stay at their defaults.
     */
    public FcPermission(JSONObject jsonObject){
        try{
            aceTypeVal = jsonObject.getLong("aceTypeVal");
            aceTypeStr = jsonObject.getString("aceTypeStr");
            objectDN = jsonObject.getString("objectDN");
            objectName = jsonObject.getString("objectName");
            accessMaskVal = jsonObject.getLong("accessMaskVal");
            accessMaskStr = jsonObject.getString("accessMaskStr");
            appliesToVal = jsonObject.getLong("appliesToVal");
            appliesToStr = jsonObject.getString("appliesToStr");
            isSharePermission = jsonObject.getBoolean("isSharePermission");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads the same columns getDataRow writes, except LAYOUT_FIELD_ID. The casts expect Long and
     * Boolean column values; a null in ACE_TYPE, ACCESS_MASK, INHERIT_TYPE_FLAG or
     * IS_SHARE_PERMISSION throws NullPointerException on unboxing.
     */
    public void setValuesFromDataRow(Row r) {
        aceTypeVal = (Long) r.get("ACE_TYPE");
        aceTypeStr = (String) r.get("ACE_TYPE_STRING");
        objectDN = (String) r.get("DISTINGUISHED_NAME");
        objectName = (String) r.get("OBJECT_NAME");
        accessMaskVal = (Long) r.get("ACCESS_MASK");
        accessMaskStr = (String) r.get("ACCESS_MASK_STRING");
        appliesToVal = (Long) r.get("INHERIT_TYPE_FLAG");
        appliesToStr = (String) r.get("APPLIES_TO_STRING");
        isSharePermission = (Boolean) r.get("IS_SHARE_PERMISSION");
    }

    /**
     * DN and ACCESS_MASK are always present. Ordinary permissions add the ACE type, name, display
     * strings and inherit flag, while share permissions get ACCESS_TYPE and TRUSTEE_TYPE instead.
     * Properties is a Hashtable, so a null DN or null string stored through a setter makes put
     * throw NullPointerException.
     */
    public Properties getPermissionProperties() {
        Properties prop = new Properties();
        prop.put("DN", objectDN);
        prop.put("ACCESS_MASK", accessMaskVal);
        if(!isSharePermission) {
            prop.put("ACE_TYPE", aceTypeVal);
            prop.put("OBJECT_NAME", objectName);
            prop.put("ACE_TYPE_STRING", aceTypeStr);
            prop.put("ACCESS_MASK_STRING", accessMaskStr);
            prop.put("INHERIT_TYPE_FLAG", appliesToVal);
            prop.put("APPLIES_TO_STRING", appliesToStr);
        }
        else {
            // Example: aceTypeVal 0 gives ACCESS_TYPE 2L; any other value, such as 1, gives 3L.
            // Both sides are Long, so this is a plain numeric test.
            if(Long.valueOf(aceTypeVal).equals(0L)) {
                prop.put("ACCESS_TYPE", 2L);
            }
            else {
                prop.put("ACCESS_TYPE", 3L);
            }
            // Every share permission carries TRUSTEE_TYPE 1L whatever its other fields hold.
            prop.put("TRUSTEE_TYPE", 1L);
        }
        return prop;
    }

    /**
     * Writes the keys the JSON constructor reads, so new FcPermission(json) rebuilds the same
     * values. Put failures are printed, and the partly filled object is still returned.
     */
    public JSONObject serializeToJSONObject(){
        JSONObject permissionJsonObject = new JSONObject();
        try{
            permissionJsonObject.put("aceTypeVal", aceTypeVal);
            permissionJsonObject.put("aceTypeStr", aceTypeStr);
            permissionJsonObject.put("objectDN", objectDN);
            permissionJsonObject.put("objectName", objectName);
            permissionJsonObject.put("accessMaskVal", accessMaskVal);
            permissionJsonObject.put("accessMaskStr", accessMaskStr);
            permissionJsonObject.put("appliesToVal", appliesToVal);
            permissionJsonObject.put("appliesToStr", appliesToStr);
            permissionJsonObject.put("isSharePermission", isSharePermission);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return permissionJsonObject;
    }

    /**
     * Builds a new FcPermissionVals row tied to its layout field by copying LAYOUT_FIELD_ID from
     * fcFieldRow; nothing is stored here. The longs are boxed so that the Long casts in
     * setValuesFromDataRow read them back.
     */
    public Row getDataRow(Row fcFieldRow) {
        Row r = new Row("FcPermissionVals");
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("ACE_TYPE", Long.valueOf(aceTypeVal));
        r.set("ACE_TYPE_STRING", aceTypeStr);
        r.set("DISTINGUISHED_NAME", objectDN);
        r.set("OBJECT_NAME", objectName);
        r.set("ACCESS_MASK", Long.valueOf(accessMaskVal));
        r.set("ACCESS_MASK_STRING", accessMaskStr);
        r.set("INHERIT_TYPE_FLAG", Long.valueOf(appliesToVal));
        r.set("APPLIES_TO_STRING", appliesToStr);
        r.set("IS_SHARE_PERMISSION", isSharePermission);
        return r;
    }

    /**
     * Joins label:value pairs back to back; the applies-to pair is left out for share permissions.
     */
    public String toString(){
        String returnStr = "";
        returnStr += "OBJECT_NAME:" + objectName;
        returnStr += "DN:" + objectDN;
        returnStr += "ACCESS_MASK:" + accessMaskVal;
        returnStr += "ACE_TYPE:" + aceTypeVal;
        returnStr += "ACE_TYPE_STRING:" + aceTypeStr;
        if(!isSharePermission) {
            returnStr += "APPLIES_TO_STRING:" + appliesToStr;
            returnStr += "INHERIT_TYPE_FLAG:" + appliesToVal;
        }
        returnStr += "ACCESS_MASK_STRING" + accessMaskStr;
        return returnStr;
    }

    /**
     * Two permissions match when ACE type, access mask and applies-to value are equal and their
     * DNs match ignoring case. Name, display strings and share flag are not compared, so a share
     * and a non-share entry with those four values are equal.
     */
    public boolean equals(Object toCompare){
        boolean returnValue = false;
        FcPermission permToCompare = (FcPermission)toCompare;
        if(aceTypeVal == permToCompare.getAceTypeVal()){
            if(objectDN.equalsIgnoreCase(permToCompare.getObjectDN())){
                if(accessMaskVal == permToCompare.getAccessMaskVal()) {
                    if(appliesToVal == permToCompare.getAppliesToVal()){
                        returnValue = true;
                    }
                }
            }
        }
        return returnValue;
    }

    public long getAceTypeVal() {
        return aceTypeVal;
    }

    public String getAceTypeStr() {
        return aceTypeStr;
    }

    public String getObjectDN() {
        return objectDN;
    }

    public String getObjectName() {
        return objectName;
    }

    public long getAccessMaskVal() {
        return accessMaskVal;
    }

    public String getAccessMaskStr() {
        return accessMaskStr;
    }

    public long getAppliesToVal() {
        return appliesToVal;
    }

    public String getAppliesToStr() {
        return appliesToStr;
    }

    public boolean getIsSharePermission() {
        return isSharePermission;
    }

    /**
     * Setters store values as given, with no validation; a null DN makes this instance's equals
     * and getPermissionProperties throw.
     */
    public void setAceTypeVal(long userValue) {
        aceTypeVal = userValue;
    }

    public void setAceTypeStr(String userValue) {
        aceTypeStr = userValue;
    }

    public void setObjectDN(String userValue) {
        objectDN = userValue;
    }

    public void setObjectName(String userValue) {
        objectName = userValue;
    }

    public void setAccessMaskVal(long userValue) {
        accessMaskVal = userValue;
    }

    public void setAccessMaskStr(String userValue) {
        accessMaskStr = userValue;
    }

    public void setAppliesToVal(long userValue) {
        appliesToVal = userValue;
    }

    public void setAppliesToStr(String userValue) {
        appliesToStr = userValue;
    }

    /**
     * Changing this after construction changes which keys getPermissionProperties returns.
     */
    public void setIsSharePermission(boolean userValue) {
        isSharePermission = userValue;
    }
}
