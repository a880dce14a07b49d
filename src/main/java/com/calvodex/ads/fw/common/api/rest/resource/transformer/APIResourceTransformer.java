/*
 * Converts field values between REST JSON and stored database form according to each field's
 * declared type. Each FieldType constant overrides getValueToStore to check and convert request
 * values, and a few also override getTransformedValue to format stored values for responses. The
 * transformer's public methods look up the field's FieldType and delegate to it, except that
 * reference and collection fields pass through unconverted. Across both directions,
 * JSONObject.NULL in JSON corresponds to Java null in storage. Type names are resolved without
 * regard to case through a map built once when the enum class loads.
 */
package com.calvodex.ads.fw.common.api.rest.resource.transformer;

import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class APIResourceTransformer {
    /**
     * Supported Field Types
     */
    public static enum FieldType {
        /**
         * Any non-NULL JSON value is stored as its toString text, so the number 5 is stored as
         * "5"; responses use the default pass-through.
         */
        STRING("string", 1023,null) {
            @Override
            public Object getValueToStore(Object restValue) {
                return restValue != JSONObject.NULL ? restValue.toString() : null;
            }
        },
        /**
         * The value's text is parsed, so JSON 7 and "7" both store 7, while "7.5" or a value
         * beyond int range raises INVALID_FIELD_VALUE with the original text and the
         * NumberFormatException as cause.
         */
        INTEGER("int", 995, null) {
            @Override
            public Object getValueToStore(Object restValue) {
                if (restValue == JSONObject.NULL) {
                    return null;
                }
                try {
                    return Integer.parseInt(restValue.toString());
                } catch (NumberFormatException e) {
                    throw new ADSException(ADSError.INVALID_FIELD_VALUE,I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()), e);
                }
            }
        },
        LONG("long", 995, null) {
            @Override
            public Object getTransformedValue(Object dbValue) {
                if (dbValue == null) {
                    return JSONObject.NULL;
                }
                return dbValue.toString();
            }

            @Override
            public Object getValueToStore(Object restValue) {
                if (restValue == JSONObject.NULL) {
                    return null;
                }
                try {
                    return Long.parseLong(restValue.toString());
                } catch (NumberFormatException e) {
                    throw new ADSException(ADSError.INVALID_FIELD_VALUE, I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()), e);
                }
            }
        },
        FLOAT("float", 995, null) {
            @Override
            public Object getValueToStore(Object restValue) {
                if (restValue == JSONObject.NULL) {
                    return null;
                }
                try {
                    return Float.parseFloat(restValue.toString());
                } catch (NumberFormatException e) {
                    throw new ADSException(ADSError.INVALID_FIELD_VALUE, I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()), e);
                }
            }
        },
        DOUBLE("double", 995, null) {
            @Override
            public Object getValueToStore(Object restValue) {
                if (restValue == JSONObject.NULL) {
                    return null;
                }
                try {
                    return Double.parseDouble(restValue.toString());
                } catch (NumberFormatException e) {
                    throw new ADSException(ADSError.INVALID_FIELD_VALUE, I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()), e);
                }
            }
        },
        BOOLEAN("boolean", 35, null) {
            @Override
            public Object getValueToStore(Object restValue) {
                if (restValue == JSONObject.NULL) {
                    return null;
                }
                if (restValue instanceof Boolean) {
                    return restValue;
                }
                if (restValue instanceof String) {
                    String strValue = ((String) restValue).trim().toLowerCase();

                    if ("true".equals(strValue)) {
                        return true;
                    }

                    if ("false".equals(strValue)) {
                        return false;
                    }
                }
                throw new ADSException(ADSError.INVALID_FIELD_VALUE, I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()));
            }
        },
        DATETIME("datetime", 992, null) {
            @Override
            public Object getTransformedValue(Object dbValue) {
                if (dbValue == null) {
                    return JSONObject.NULL;
                }

                Instant instant;
                if (dbValue instanceof Long) {
                    instant = Instant.ofEpochMilli((Long) dbValue);
                } else if (dbValue instanceof String) {
                    // An empty stored string is returned as an empty string rather than
                    // JSONObject.NULL.
                    if (((String) dbValue).isEmpty()) {
                        return "";
                    }
                    instant = Instant.ofEpochMilli(Long.parseLong((String) dbValue));
                } else {
                    // Any other stored type raises an ADSException that carries only a message,
                    // with no field-value error code.
                    throw new ADSException("Invalid data type for datetime field: " + dbValue.getClass().getName());
                }

                return APIResourceUtil.getDateTime(instant);
            }

            @Override
            public Object getValueToStore(Object restValue) {
                if (restValue == JSONObject.NULL) {
                    return null;
                }
                if (restValue instanceof String) {
                    Instant instant = APIResourceUtil.getInstant((String)restValue);
                    if (instant == null) {
                        throw new ADSException(ADSError.INVALID_FIELD_VALUE, I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()));
                    }
                    return instant.toEpochMilli();
                }
                throw new ADSException(ADSError.INVALID_FIELD_VALUE, I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_value", restValue.toString()));
            }
        },
        /**
         * Stored the same way as STRING, but on the way out the stored text is treated as a
         * message key and resolved through I18NUtil.getMessage.
         */
        I18N_STRING("i18n_string", 1023,  null){
            @Override
            public Object getValueToStore(Object restValue) {
                return restValue != JSONObject.NULL ? restValue.toString() : null;
            }

            @Override
            public Object getTransformedValue(Object dbValue) {
                return dbValue == null ? JSONObject.NULL : I18NUtil.getMessage(dbValue.toString());
            }
        };

        private final String type;

        private final int supportedFilterOperatorsBitmask;

        /**
         * Every constant passes null here, so defaultDbValue currently returns null for all types.
         */
        private final Object defaultDbValue;

        /**
         * Filled in the static block, because enum constructors run before static fields are
         * initialised and so cannot register themselves here.
         */
        private static final Map<String, FieldType> FIELD_TYPE_MAP = new HashMap<>();

        static {
            for (FieldType fieldType : values()) {
                // Keys are lowercased, so getFieldType can match names in any case.
                FIELD_TYPE_MAP.put(fieldType.getTypeName().toLowerCase(), fieldType);
            }
        }

        FieldType(String type, int supportedFilterOperatorsBitmask, Object defaultDbValue) {
            this.type = type;
            this.supportedFilterOperatorsBitmask = supportedFilterOperatorsBitmask;
            this.defaultDbValue = defaultDbValue;
        }

        /**
         * This method returns the transformed value of data for API Response
         *
         * @param dbValue value from the database
         * @return formatted value
         */
        public Object getTransformedValue(Object dbValue) {
            // Null becomes JSONObject.NULL so the key stays in the JSON output as null, since
            // org.json removes a key when it is put with Java null.
            return dbValue == null ? JSONObject.NULL : dbValue;
        }

        /**
         * This method returns the value to store from the REST API for DB operation
         *
         * @param restValue value from the RESTAPI request
         * @return value to store in db
         */
        public Object getValueToStore(Object restValue) {
            // Every constant overrides this method, so it is reached only by a new constant that
            // adds no override of its own.
            throw new ADSException("Unsupported field type: " + name());
        }

        public String getTypeName() {
            return type;
        }

        public int getSupportedFilterOperatorsBitmask() {
            return supportedFilterOperatorsBitmask;
        }

        public Object defaultDbValue() {
            return defaultDbValue;
        }

        /**
         * This method returns the corresponding FieldType for the given field type name.
         *
         * @param typeName the name of the field type
         * @return the corresponding FieldType enum
         * @throws ADSException if the field type is not supported
         */
        public static FieldType getFieldType(String typeName) {
            if (typeName == null || typeName.isEmpty()) {
                throw new ADSException("Field type cannot be null or empty");
            }

            // The lookup ignores case, so "DateTime" resolves to DATETIME; a name that is not in
            // the map raises ADSException.
            if (FIELD_TYPE_MAP.containsKey(typeName.toLowerCase())) {
                return FIELD_TYPE_MAP.get(typeName.toLowerCase());
            } else {
                throw new ADSException("Unsupported field type: " + typeName);
            }
        }
    }

    /**
     * This method determines the transformed value of data for API Response
     *
     * @param field   table field
     * @param dbValue value from the database
     * @return formatted value
     */
    public Object getTransformedValue(APIResourceField field, Object dbValue) {
        // Reference and collection fields skip type conversion entirely and are returned as they
        // came from the database.
        if (field.getReferenceResource() != null || field.isCollection()) {
            return dbValue;
        }
        return field.getFieldType().getTransformedValue(dbValue);
    }

    /**
     * This method determines the value to store from the REST API for DB operation
     *
     * @param field     table field
     * @param restValue value from the RESTAPI request
     * @return value to store in db
     */
    public Object getValueToStore(APIResourceField field, Object restValue) {
        // Reference and collection values are stored exactly as received, with no type check.
        if (field.getReferenceResource() != null || field.isCollection()) {
            return restValue;
        }
        return field.getFieldType().getValueToStore(restValue);
    }

    /**
     * This method determines the supported filter operators bitmask for the field
     *
     * @param field table field
     * @return bitmask of supported filter operators
     */
    public int supportedFilterOperatorsBitmask(APIResourceField field) {
        // Unlike the two conversion methods, this one has no reference or collection bypass and
        // always uses the field's declared type.
        return field.getFieldType().getSupportedFilterOperatorsBitmask();
    }

    /**
     * This method determines the default db value for the field
     *
     * @param field table field
     * @return default db value of the field type
     */
    public Object defaultDbValue(APIResourceField field) {
        return field.getFieldType().defaultDbValue();
    }
}
