/*
 * Turns raw stored field values into what the UI or an export shows, choosing the handling from a
 * numeric column data type. Dates are formatted, select codes are looked up in the
 * ADSTemplateCompDefaultValues table and turned into client values or resource-bundle text, sizes
 * and day counts get units, and boolean-like strings become i18n keys. getLongOfObject is the
 * shared number parser that isUnlimitedValue and the KB/MB helpers build on. The two shorter
 * getDisplayValueForDBValue overloads fetch the user's default resource bundle and delegate to the
 * full one. defaultUserId is filled once when the class loads; a failure there is logged and
 * leaves it null.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIDataHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static Long defaultUserId = null;

    static {
        try {
            defaultUserId= RoleHandler.getDefaultAdminUserId();
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Returns 0 for null, for strings PowerShellUtil treats as null, for strings that do not start
     * with an optional sign and a digit, and for any other type. Matching strings are parsed as a
     * double and truncated, so "12.9" gives 12 and "-1" gives -1. A string like "5abc" passes the
     * pattern but makes the Double constructor throw NumberFormatException, which reaches the
     * caller.
     */
    public static Long getLongOfObject(Object value){
        if(value != null) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            else if (value instanceof String && !PowerShellUtil.isNullString((String) value) && ((String) value).matches("[+-]?[0-9].*")) {
                Double val = new Double((String)value);
                return val.longValue();
            }
        }
        return 0L;
    }
    
    /**
     * Unlimited means the text "unlimited" in any case, or anything that parses to -1, so both
     * "-1" and -1L count; null parses to 0 and is not unlimited.
     */
    public static boolean isUnlimitedValue(Object value) {
        if (value instanceof String && ((String) value).equalsIgnoreCase("unlimited")) {
            return true;
        }
        return getLongOfObject(value) == -1;
    }
    
    /**
     * Integer division truncates, so 2047 bytes gives "1 KB"; zero, negative or unparsable input
     * gives "0 KB".
     */
    public static String getBytesInKB(Object value){
        Long val= getLongOfObject(value);
        return  (val > 0 ? (val/1024) + " KB" : "0 KB");
    }

    /**
     * 1048576 is 1024*1024, so 3145728 gives "3 MB"; anything under one MB rounds down to "0 MB".
     */
    public static String getBytesInMB(Object value){
        Long val= getLongOfObject(value);
        return  (val > 0 ? (val/1048576) + " MB" : "0 MB");
    }
    
    /**
     * Passes null as fieldID, so a SINGLE_SELECT lookup can only use the row whose
     * TEMPLATE_COMP_UNIQUE_ID is null.
     */
    public static Object getDisplayValueForDBValue(int dataType, String fieldValue, String paramName, Long UserId, boolean isExport) {
        return getDisplayValueForDBValue(dataType, fieldValue,paramName,null,UserId, isExport, HDTAuthHandler.getDefaultADSResourceBundle(UserId));
    }
    
    public static Object getDisplayValueForDBValue(int dataType, String fieldValue, String paramName, Long fieldID, Long UserId, boolean isExport) {
        return getDisplayValueForDBValue(dataType, fieldValue,paramName,fieldID,UserId, isExport, HDTAuthHandler.getDefaultADSResourceBundle(UserId));
    }
    
    /**
     * Blank values short-circuit to an empty string, and unknown type codes return the value
     * unchanged before the switch. Several cases fall through into the next one, and most lookups
     * return the original fieldValue when nothing matches or the database call fails. The result
     * is an Object: usually a String, but a JSONArray for non-export license and user/group
     * values, a bare i18n key for booleans and unlimited values, or null if the MULTI_SELECT query
     * fails.
     */
    public static Object getDisplayValueForDBValue(int dataType, String fieldValue, String paramName, Long fieldID, Long UserId, boolean isExport, ADSResourceBundle rb) {

        if (StringUtils.isBlank(fieldValue)) {
            return "";
        }
        if(!ColumnDataType.isValidEnum(dataType)){
            return fieldValue;
        }
        switch (ColumnDataType.getColumnDataType(dataType)) {

        case NCHAR: {
                return fieldValue;

        }
        case GMT_DATE_FUTURE:
        case FUTURE_DATE: {
           
                // Drops everything after the last comma. A value that has no comma is kept
                // whole.
                if (fieldValue.lastIndexOf(",") >= 0) {
                    fieldValue=fieldValue.substring(0, fieldValue.lastIndexOf(","));
                }
                // falls through to format the remaining dates like ALL_DATE
        }
        case ALL_DATE: {
                String val ="";
                try {
                    // When PowerShellUtil.isNumberArray accepts the value, each comma part is read
                    // as epoch milliseconds and formatted with the user's date pattern, joined by
                    // " - "; otherwise the comma parts are joined as they are, e.g. "a,b" becomes
                    // "a - b".
                    if (PowerShellUtil.isNumberArray(fieldValue)) {
                        String[] dates= fieldValue.split(",");
                        for(int itr=0;itr<dates.length;itr++) {
                            // A formatter is fetched for each date and forced to GMT, overriding
                            // whatever zone the returned formatter had.
                            SimpleDateFormat gmtDateFormat = TimeZoneHandler.getSimpleDateFormat(UserId);
                            gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            if(itr!=dates.length-1) {
                                val=val+gmtDateFormat.format(new Date(Long.parseLong(dates[itr])))+" - ";
                            }else {
                                val=val+gmtDateFormat.format(new Date(Long.parseLong(dates[itr])));
                            }
                        }
                    }else {
                        String[] dates= fieldValue.split(",");
                        for(int itr=0;itr<dates.length;itr++) {
                            if(itr!=dates.length-1) {
                                val=val+dates[itr]+" - ";
                            }else {
                                val=val+dates[itr];
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or format failure returns the raw value rather than a partially
                    // built string.
                    return fieldValue;
                }
            return val;
        }
        // Formats exactly like ALL_DATE; no fall-through reaches this case, so the whole value is
        // always used.
        case DATE_RANGE: {
                String val ="";
                try {
                    if (PowerShellUtil.isNumberArray(fieldValue)) {
                        String[] dates= fieldValue.split(",");
                        for(int itr=0;itr<dates.length;itr++) {
                            SimpleDateFormat gmtDateFormat = TimeZoneHandler.getSimpleDateFormat(UserId);
                            gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            if(itr!=dates.length-1) {
                                val=val+gmtDateFormat.format(new Date(Long.parseLong(dates[itr])))+" - ";
                            }else {
                                val=val+gmtDateFormat.format(new Date(Long.parseLong(dates[itr])));
                            }

                        }
                    }else {
                        String[] dates= fieldValue.split(",");
                        for(int itr=0;itr<dates.length;itr++) {
                            if(itr!=dates.length-1) {
                                val=val+dates[itr]+" - ";
                            }else {
                                val=val+dates[itr];
                            }
                        }
                    }
                } catch (Exception e) {
                    return fieldValue;
                }
            return val;
        }
        case SINGLE_FUTURE_DATE:{
                // Only the first comma part is used, shown as yyyy-MM-dd in the server's default
                // zone rather than GMT; e.g. "0,123" gives 1970-01-01 in zones at or east of GMT
                // and 1969-12-31 west of it. A non-numeric first part throws
                // NumberFormatException, which is not caught here.
                Long millis = Long.parseLong(fieldValue.split(",")[0]);
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                Instant instant = Instant.ofEpochMilli(millis);
                ZoneId currentZone = ZoneId.systemDefault();
                ZonedDateTime zdt = instant.atZone(currentZone);
                fieldValue = fmt.format(zdt);
                return fieldValue;
        }
        case SINGLE_SELECT: {
            // Fetches rows whose SERVER_VALUE and PARAM_NAME match, then prefers the row tied to
            // this fieldID and falls back to one with a null TEMPLATE_COMP_UNIQUE_ID.
            Criteria selectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), fieldValue, QueryConstants.EQUAL);
            Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            selectCriteria = selectCriteria.and(c);
            Criteria fieldIdCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), fieldID, QueryConstants.EQUAL);
            DataObject obj;
            try {
                obj = (DataObject) CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", (Criteria) selectCriteria);
                Row row = obj.getRow("ADSTemplateCompDefaultValues", fieldIdCriteria);
				if (row == null) {
					row = obj.getRow("ADSTemplateCompDefaultValues",
							new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null,
									QueryConstants.EQUAL));
				}
				if (row != null)
				{
					// A bundle key of the form "<client value>_action" takes priority over the raw
					// CLIENT_VALUE when the bundle contains it.
					String actionKey = row.get("CLIENT_VALUE") + "_action";
					if (rb.containsKey(actionKey)) {
						return rb.getString(actionKey);
					}
					else {
						return row.get("CLIENT_VALUE");
					}
				}
            }
            catch (DataAccessException e) {
                logger.log(Level.INFO, e.getMessage(), e);
                return fieldValue;
            }
            // no matching row: falls through to the country lookup
        }
        case ISO2_COUNTRY_CODE: {
            Criteria selectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), fieldValue, QueryConstants.EQUAL);
            // PARAM_NAME is fixed to UsageLocation, so only the country list is searched whatever
            // paramName was passed; the first matching row's CLIENT_VALUE is returned
            // untranslated.
            Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), "UsageLocation", QueryConstants.EQUAL);
            selectCriteria = selectCriteria.and(c);
            DataObject obj;
            try {
                obj = (DataObject) CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", (Criteria) selectCriteria);
                if(!obj.isEmpty()) {
                    Row row = obj.getFirstRow("ADSTemplateCompDefaultValues");
                    return row.get("CLIENT_VALUE");
                }
            }
            catch (DataAccessException e) {
                logger.log(Level.INFO, e.getMessage(), e);
                return fieldValue;
            }
            // no match: falls through to the multi-select lookup
        }
        case MULTI_SELECT: {
            // All comma parts are matched in one IN query. Each matched CLIENT_VALUE is used as a
            // bundle key, and the translated texts are joined with commas. The HashSet drops
            // duplicates and does not keep input order, and parts with no matching row are left
            // out.
            String[] vals = fieldValue.split(",");
            Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            Criteria multiSelectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), vals, QueryConstants.IN).and(c);
            try {
                DataObject obj = (DataObject) CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", (Criteria) multiSelectCriteria);
                if (!obj.isEmpty()) {
                    Iterator<Row> rows = obj.getRows("ADSTemplateCompDefaultValues");
                    Set<String> valsSet = new HashSet<>();
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        valsSet.add(rb.getString((String) row.get("CLIENT_VALUE")));
                    }
                    String clientValue = "";
                    Iterator<String> valsItr = valsSet.iterator();
                    while (valsItr.hasNext()) {
                        clientValue = clientValue + valsItr.next();
                        if (valsItr.hasNext()) {
                            clientValue = clientValue + ",";
                        }
                    }
                    return clientValue;
                }
                else {
                    return fieldValue;
                }
            }
            catch (DataAccessException e) {
                // A failed query yields null here, whereas the other lookups return fieldValue.
                logger.log(Level.INFO,"UIDataHandler::While customizing data for UI::MULTI_SELECT::"+paramName, e);
                return null;
            }
        }
        case NO_OF_DAYS: {
            
            // The unlimited case returns the bare key, while the day count is translated here;
            // e.g. "30" becomes "30 " followed by the bundle's days text.
            if(isUnlimitedValue(fieldValue)) {
                return "o365.mgmt.input.common.unlimited";
            }
            return (fieldValue+" "+rb.getString("o365.mgmt.input.common.days"));
            

        }
        case SIZE_IN_MB:
        case SIZE_IN_KB:
        case SIZE_IN_BYTES: {
            // All three size types are parsed to one number and passed to
            // DataHandler.getUICustomizedSize without any unit, so the case label alone does not
            // change what is passed.
            if (isUnlimitedValue(fieldValue)) {
                return "o365.mgmt.input.common.unlimited";
            }
            Long size = UIDataHandler.getLongOfObject(fieldValue);
            return DataHandler.getUICustomizedSize(size, rb);
        }
        case USER_PRINCIPAL_NAME: {
            return fieldValue;
        }
        case TRUE_OR_FALSE_NA:
        case TRUE_OR_FALSE:
        case BOOLEAN: {
            // Values that are neither true, false nor n_a are returned unchanged; the results are
            // i18n keys, not translated text.
            if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
                return "o365.input_fields.true";
            }
            else if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
                return "o365.input_fields.false";
            }
            else if(fieldValue.equalsIgnoreCase("n_a")) {
                return "o365.input_fields.n_a";
            }
            return fieldValue;
        }
        case YES_OR_NO: {
            if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
                return "o365.input_fields.yes";
            }
            else if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
                return "o365.input_fields.no";
            }
            
            return fieldValue;
        }
        case ENABLED_OR_DISABLED_NA:
        case ENABLED_OR_DISABLED: {
            // Here n_a is tested before the false check, unlike the TRUE_OR_FALSE group.
            if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
                return "o365.input_fields.enabled";
            }
            else if(fieldValue.equalsIgnoreCase("n_a")) {
                return "o365.input_fields.n_a";
            }
            else if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
                return "o365.input_fields.disabled";
            }
            return fieldValue;
        }
        case O365_LICENSE_SERVICES: {

            try {
                // For the UI, the stored JSON array is returned with a translated CLIENT_VALUE
                // added to each license and SERVICES replaced by objects holding translated names.
                // The SKU part after the last colon is upper-cased before lookup, so
                // "tenant:enterprisepack" looks up ENTERPRISEPACK.
                if (!isExport) {
                    JSONArray licenses = new JSONArray(fieldValue);
                    for (int i = 0; i < licenses.length(); i++) {
                        JSONObject license = licenses.getJSONObject(i);
                        // LICENSE_NAME is preferred and SERVER_VALUE is the fallback; if both are
                        // missing, licenseName is null and the outer catch handles the resulting
                        // exception.
                        String licenseName = license.optString("LICENSE_NAME", license.optString("SERVER_VALUE", null));
                        license.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));

                        JSONArray services = new JSONArray(license.optString("SERVICES", new JSONArray().toString()));
                        JSONArray serviceDetails = new JSONArray();
                        for (int j = 0; j < services.length(); j++) {
                            String serviceCode = services.optString(j, null);
                            serviceDetails.put(new JSONObject().put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(serviceCode))));
                        }
                        // An empty service list leaves the original SERVICES value in place.
                        if (serviceDetails.length() > 0) {
                            license.put("SERVICES", serviceDetails);
                        }
                    }
                    return licenses;
                }
                else {
                    // For export, the licenses are flattened into text such as "Name (Service1,
                    // Service2), Name2 ()". Any failure in this block is swallowed and control
                    // reaches the break, so the raw fieldValue is returned.
                    try {
                        StringBuilder builder = new StringBuilder();
                        JSONArray licenses = new JSONArray(fieldValue);
                        for (int i = 0; i < licenses.length(); i++) {
                            JSONObject license = licenses.getJSONObject(i);
                            String licenseName = license.optString("LICENSE_NAME", null);
                            builder.append(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));

                            JSONArray services = new JSONArray(license.optString("SERVICES", null));
                            builder.append(" ").append("(");
                            int k = 0;
                            for (int j = 0; j < services.length(); j++) {
                                String serviceCode = services.optString(j, null);
                                if(k > 0){
                                    builder.append(", ");
                                }
                                builder.append(rb.getString(DataHandler.getDispNameForAccountSKU(serviceCode)));
                                k++;
                            }
                            builder.append(")");
                            if(i < licenses.length() - 1){
                                builder.append(", ");
                            }
                        }
                        return builder.toString();
                    }
                    catch (Exception e) {

                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "getDisplayValueForDBValue -> O365_LICENSE_SERVICES", e);
            }
            // After a failure in either branch, the break leads to the final return of the raw
            // fieldValue.
            break;
        }
        case USERS_LIST:
        case GROUPS: {
            try {
                // Exports keep the comma string, while the UI gets a JSONArray of its comma parts,
                // e.g. "a,b" becomes ["a","b"].
                if (isExport) {
                    return fieldValue;
                }
                else {
                    return new JSONArray(Arrays.asList(fieldValue.split(",")));
                }
            }
            catch (Exception e) {
                return fieldValue;
            }
        }
        default: {
                return fieldValue;

        }
        }
        // Reached only through the break in the license case.
        return fieldValue;
    }
}
