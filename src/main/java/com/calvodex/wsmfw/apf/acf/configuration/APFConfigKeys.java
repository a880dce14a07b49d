/*
 * Maps each JSON endpoint key, written as the enum constant's name, to the database column that
 * stores it, such as endpoint_name to URL_NAME.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

public enum APFConfigKeys {
    endpoint_name("URL_NAME"),
    base_url("BASE_URL"),
    url_path("URL_PATH"),
    scopes("SCOPES"),
    method("METHOD"),
    url_keys("URL_KEYS"),
    has_payload("IS_PAYLOAD_NEEDED"),
    is_null_check("CHECK_IS_NULL"),
    result_type("RESULT_TYPE"),
    is_success_check("CHECK_IS_SUCCESS"),
    failure_patterm("PATTERN_TO_CHECK_IS_FAILURE");

    private final String columnName;
    private APFConfigKeys(String columnName){
        this.columnName = columnName;
    }
    public String getColumnName(){
        return columnName;
    }
    /**
     * valueOf matches exactly and is case-sensitive, so an unknown key throws
     * IllegalArgumentException rather than returning null.
     */
    public static String getColumnNamebyKey(String keyName){
        return valueOf(keyName).getColumnName();
    }
}
