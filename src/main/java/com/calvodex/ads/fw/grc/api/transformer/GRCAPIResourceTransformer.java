/*
 * Provides one shared transformer that resolves API resource fields by entity and dotted field
 * path. It also converts the state field's REST value into the number stored for it. Resource
 * definitions under the server's conf directory are loaded lazily, once, on the first field
 * lookup, so callers need no separate setup step. Both the instance and the load use
 * double-checked locking on the class, and the fields are volatile so a thread that sees them set
 * also sees the finished work.
 */
package com.calvodex.ads.fw.grc.api.transformer;

import com.calvodex.ads.fw.common.api.rest.resource.APIResource;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFields;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceHolder;
import com.calvodex.ads.fw.common.api.rest.resource.transformer.APIResourceTransformer;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;

import java.io.File;

import static com.calvodex.ads.fw.grc.constants.GRCCommonConstants.STATE;

/**
 * This is the custom api resource transformer class for GRC
 * So if any custom transformation need to be done, that will be implemented in this class
 */
public class GRCAPIResourceTransformer extends APIResourceTransformer {

    private static volatile GRCAPIResourceTransformer instance = null;
    /**
     * Set only after APIResource.initialize returns, so if loading throws, the next lookup tries
     * again.
     */
    private static volatile boolean initialized = false;

    public static GRCAPIResourceTransformer getInstance() {
        if (instance == null) {
            synchronized (GRCAPIResourceTransformer.class) {
                if (instance == null) {
                    instance = new GRCAPIResourceTransformer();
                }
            }
        }

        return instance;
    }

    /**
     * Loads the APIResources defined in the conf directory using APIResource.initialize()
     * The initialization runs only once, guarded by the initialized flag.
     */
    private static void ensureResourceInitialization() {
        if (!initialized) {
            synchronized (GRCAPIResourceTransformer.class) {
                if (!initialized) {
                    // Requires the server.home system property; without it getProperty returns
                    // null and concat throws a NullPointerException.
                    String currentDir = System.getProperty("server.home");
                    String confPath = currentDir.concat(File.separator + "conf");
                    APIResource.initialize(confPath);
                    initialized = true;
                }
            }
        }
    }

    /**
     * Throws ADSException with INVALID_FIELD_VALUE naming the entity when no resource has that
     * name. It throws the same error naming the whole field path when any part of the path fails
     * to resolve.
     */
    public APIResourceField getFieldFromFieldName(String entityName, String fieldName) {
        ensureResourceInitialization();
        APIResource apiResource = APIResourceHolder.getInstance().getResourceByName(entityName);
        if (apiResource == null) {
            throw new ADSException(ADSError.INVALID_FIELD_VALUE, "Entity " + entityName);
        }
        APIResourceFields apiResourceFields = apiResource.getFields();
        APIResourceField field = getField(fieldName, apiResourceFields);
        if (field == null) {
            throw new ADSException(ADSError.INVALID_FIELD_VALUE, "Field " + fieldName);
        }
        return field;
    }

    /**
     * Walks a dotted path across referenced resources. For "owner.email" it finds owner among the
     * entity's fields, moves to the fields of owner's reference resource, and returns the email
     * field found there. A missing segment, or a middle segment without a reference resource,
     * yields null; the last segment need not reference anything.
     */
    private APIResourceField getField(String fieldName, APIResourceFields apiResourceFields) {
        String[] fieldParts = fieldName.split("\\.");
        APIResourceFields currentFields = apiResourceFields;
        APIResourceField field = null;
        for (int i = 0; i < fieldParts.length; i++) {
            field = currentFields.get(fieldParts[i]);
            if (field == null) {
                return null;
            }
            if (i < fieldParts.length - 1) {
                APIResource refResource = field.getReferenceResource();
                if (refResource == null) {
                    return null;
                }
                currentFields = refResource.getFields();
            }
        }
        return field;
    }

    @Override
    public Object getValueToStore(APIResourceField field, Object restValue) {
        // The field name match is exact. Only the string "active" stores 1, so "Active", any other
        // value and null all store 0.
        if (field.getName().equals(STATE)) {
            return restValue != null && restValue.equals("active") ? 1 : 0;
        }
        return super.getValueToStore(field, restValue);
    }
}
