package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password attribute value; it holds a type tag and the text, and is never stored or returned
 * through the DB or REST getters.
 */
public class APFPassword extends APFAttributeDataObject {
    private enum PasswordType {
        RANDOM_PASSWORD("randomPassword"), OWN_PASSWORD("ownPassword"), NAMING_FORMAT("namingFormat"), BLANK_PASSWORD("blankPassword");

        /**
         * Returns null for an unknown or null tag rather than throwing.
         */
        public static PasswordType getType(String value) {
            PasswordType[] passwordTypes = PasswordType.values();
            for (PasswordType type : passwordTypes) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }

        PasswordType(String value) {
            this.value = value;
        }

        private final String value;

        public String getValue() {
            return value;
        }
    }

    PasswordType type;
    String value;

    private static final String VALUE = "VALUE";
    private static final String TYPE = "TYPE";

    public APFPassword() {
    }

    @Override
    public Object setValue(Object value) {
        if (value == null) {
            return null;
        }
        PasswordType jsonType = value instanceof JSONObject ? PasswordType.getType(((JSONObject) value).optString(TYPE, null)) : null;
        if (jsonType != null) {
            // A JSON object with a known type tag carries its own type and password text.
            this.type = jsonType;
            String text = ((JSONObject) value).optString(VALUE, null);
            this.value = text == null ? null : text.trim();
            return getValue();
        }
        // Any other non-null value set here is tagged as an own password, whatever its content.
        this.type = PasswordType.OWN_PASSWORD;
        // The value is stored as its text, trimmed.
        this.value = value.toString().trim();
        return getValue();
    }

    @Override
    public Object getValue() {
        // With no value set, the result is a map with only the random-password type and no VALUE
        // key.
        if (type == null) {
            HashMap<String, String> randomPassword = new HashMap<String, String>();
            randomPassword.put(TYPE, PasswordType.RANDOM_PASSWORD.getValue());
            return randomPassword;
        }
        HashMap<String, String> hashMap = new HashMap<String, String>();

        hashMap.put(TYPE, type.getValue());
        hashMap.put(VALUE, this.value);
        return hashMap;
    }

    @Override
    public Object setDBValue(Object value) {
        return null;
    }

    @Override
    public Object getDBValue() {
        return null;
    }

    @Override
    public Object setRestValue(Object value) {
        // Rejects JSON null and blank strings before any parsing, so setValue never sees an empty
        // password from REST. A Java null here throws NullPointerException.
        if (value.equals(JSONObject.NULL) || (value instanceof String && ((String) value).trim().isEmpty())) {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.password_null_or_empty_error_msg");
        } else if (value instanceof String || value instanceof JSONObject) {
            if (value instanceof String) {
                try {
                    // A string that parses as JSON is replaced by the object; setValue then
                    // reads its type and value when the type is known.
                    value = new JSONObject(value.toString());
                } catch (JSONException ignored) {
                    // not JSON: the plain string is used as is
                }
            }
            return setValue(value);
        } else {
            // Numbers, booleans and arrays are refused.
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
        }
    }

    @Override
    public String getDisplayValue() {
        // The password is never shown; the display is always a dash.
        return "-";
    }

    @Override
    public Object getRestValue() {
        return null;
    }
}
