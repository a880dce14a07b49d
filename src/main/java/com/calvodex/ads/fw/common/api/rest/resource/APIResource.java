/*
 * Loads resource definitions from JSON files under a configuration directory, builds one
 * APIResource per file and registers each with APIResourceHolder along with its source file path.
 * Each instance parses its fields into a case-insensitive APIResourceFields map and its relational
 * mappings into join descriptions. It then offers filtered field views, identifier and reference
 * lookups, lazy transformer creation and JSON export. Loading is guarded by a class-level lock and
 * a static flag, so after one complete load any later initialize call returns early. Fields that
 * point at other resources hold only a name and resolve it through the holder each time they are
 * asked.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.adventnet.ds.query.Join;
import com.calvodex.ads.fw.common.api.rest.resource.transformer.APIResourceTransformer;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIResource {
    private static final Logger LOGGER = Logger.getLogger(APIResource.class.getName());
    private final String name;
    private final String path;
    private final String description;
    private final String handler;
    private final String transformer;
    private final String filter;
    private APIResourceTransformer resourceTransformer;
    private final APIResourceFields fields;
    private final List<RelationalMapping> relationalMappings;
    /**
     * Shared by all instances and both initialize overloads. It is set only after every resource
     * has been built and registered, so it stays false if the directory yields nothing or if a
     * resource fails to parse.
     */
    private static boolean isInitialized = false;

    /**
     * Parses one resource definition; the entity name must match ENTITY_NAME_REGEX, so
     * "user_account" passes while "UserAccount" or "user__account" throws. Path, description and
     * handler fall back to an empty string when absent.
     */
    APIResource(JSONObject resourceJson) {
        String rawName = resourceJson.getString(APIResourceConstants.Resource.ENTITY_NAME);
        if (!rawName.matches(APIResourceConstants.Resource.ENTITY_NAME_REGEX)) {
            throw new ADSException(ADSInternalError.ILLEGAL_ARGUMENT, "Invalid resource," + APIResourceConstants.Resource.ENTITY_NAME + " format: " + rawName + ". Must be snake_case and lowercase.");
        }
        this.name = rawName;
        this.path = resourceJson.optString(APIResourceConstants.Resource.PATH);
        this.description = resourceJson.optString(APIResourceConstants.Resource.DESCRIPTION);
        this.handler = resourceJson.optString(APIResourceConstants.Resource.HANDLER);
        // When no transformer is configured, the base transformer class name is stored, so
        // getTransformer instantiates the base class by default.
        this.transformer = resourceJson.optString(APIResourceConstants.Resource.TRANSFORMER, APIResourceTransformer.class.getCanonicalName());
        this.filter = resourceJson.optString(APIResourceConstants.Resource.FILTER, "com.calvodex.ads.fw.common.api.rest.resource.APIResourceFilter");

        // Fields
        JSONArray fieldsArray = resourceJson.getJSONArray(APIResourceConstants.Resource.FIELDS);
        this.fields = new APIResourceFields();
        if (fieldsArray != null) {
            for (Object fieldObj : fieldsArray) {
                if (fieldObj instanceof JSONObject) {
                    APIResourceField field = new APIResourceField((JSONObject) fieldObj, this.name);
                    this.fields.add(field);
                }
            }
        }

        // Relational Mapping
        this.relationalMappings = new ArrayList<>();
        // Relational mappings are optional; optJSONArray yields null when the key is absent,
        // leaving the list empty.
        JSONArray relationalMappingsArray = resourceJson.optJSONArray(APIResourceConstants.Resource.RELATIONAL_MAPPING);
        if (relationalMappingsArray != null && !relationalMappingsArray.isEmpty()) {
            for (Object mappingObj : relationalMappingsArray) {
                if (mappingObj instanceof JSONObject) {
                    RelationalMapping mapping = new RelationalMapping((JSONObject) mappingObj);
                    this.relationalMappings.add(mapping);
                }
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getDescription() {
        return this.description;
    }

    public String getHandler() {
        return this.handler;
    }

    /**
     * Creates the transformer on first call and caches it for later calls. The class needs a
     * no-argument constructor and must extend or implement APIResourceTransformer. The wrong-type
     * exception is thrown inside the try, so it reaches the caller wrapped as an instantiation
     * error.
     */
    public APIResourceTransformer getTransformer() {
        if (this.resourceTransformer != null) {
            return this.resourceTransformer;
        }
        if (this.transformer != null && !this.transformer.isEmpty()) {
            try {
                Class<?> transformerClass = Class.forName(this.transformer);
                if (!APIResourceTransformer.class.isAssignableFrom(transformerClass)) {
                    throw new ADSException("Invalid transformer class for resource: " + this.name);
                }
                this.resourceTransformer = (APIResourceTransformer) transformerClass.getDeclaredConstructor().newInstance();
                return this.resourceTransformer;
            } catch (Exception e) {
                throw new ADSException("Error instantiating transformer for resource: " + this.name, e);
            }
        } else {
            throw new ADSException("Transformer not defined for resource: " + this.name);
        }
    }

    public String getFilterClassName() {
        return this.filter;
    }

    public APIResourceFields getFields() {
        return this.fields;
    }

    /**
     * Excludes collection fields. The collector builds a fresh APIResourceFields; addAll acts only
     * as the combiner when parallel partial results are merged.
     */
    public APIResourceFields getListViewFields() {
        return this.fields.values().stream()
                .filter(field -> !field.isCollection())
                .collect(APIResourceFields::new, APIResourceFields::add, APIResourceFields::addAll);
    }

    public APIResourceFields getListViewDefaultFields() {
        // Keeps only the fields whose listview_default flag is true.
        return this.fields.values().stream()
                .filter(APIResourceField::isListViewDefault)
                .collect(APIResourceFields::new, APIResourceFields::add, APIResourceFields::addAll);
    }

    // Get the list of partial fields
    public APIResourceFields getPartialFields() {
        // Builds a new map holding only the fields flagged partial_field, leaving the resource's
        // own map unchanged.
        return this.fields.values().stream()
                .filter(APIResourceField::isPartialField)
                .collect(APIResourceFields::new, APIResourceFields::add, APIResourceFields::addAll);
    }

    // Get the identifier field
    public APIResourceField getIdentifierField() {
        // Returns the first identifier field met in the map's iteration order. If several fields
        // are flagged as identifier, this code does not fix which one wins; if none is flagged, it
        // throws.
        for (Map.Entry<String, APIResourceField> entry : this.fields.entrySet()) {
            if (entry.getValue().isIdentifier()) {
                return entry.getValue();
            }
        }
        throw new ADSException("Identifier field not found in resource: " + this.name);
    }

    public List<RelationalMapping> getRelationalMappings() {
        return this.relationalMappings;
    }

    public APIResourceField getReferenceFieldForResource(String resourceName) {
        // Get the reference field for the given resource
        for (Map.Entry<String, APIResourceField> entry : this.fields.entrySet()) {
            APIResourceField field = entry.getValue();
            // Only fields declared with an entity have a reference resource. The match is an
            // exact, case-sensitive comparison of the resolved resource's name.
            if (field.getReferenceResource() != null && field.getReferenceResource().getName().equals(resourceName)) {
                return field;
            }
        }
        throw new ADSException("Reference field for resource " + resourceName + " not found in resource: " + this.name);
    }

    /**
     * Builds one Join per relational mapping, in declaration order, pairing baseCols with refCols
     * by position and passing the stored join type through unchanged.
     */
    public List<Join> getUserDefinedJoins() {
        List<Join> joins = new ArrayList<>();
        for (RelationalMapping mapping : this.relationalMappings) {
            Join join = new Join(mapping.getBaseTable(), mapping.getRefTable(),
                    mapping.getBaseCols(), mapping.getRefCols(), mapping.getJoinType());
            joins.add(join);
        }
        return joins;
    }

    /**
     * Exports only the name, the description and the fields; path, handler, transformer, filter
     * and relational mappings are left out.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(APIResourceConstants.Resource.ENTITY_NAME, this.name);
        jsonObject.put(APIResourceConstants.Resource.DESCRIPTION, this.description);
        jsonObject.put(APIResourceConstants.Resource.FIELDS, this.fields.toJSON());
        return jsonObject;
    }

    /**
     * Derives the conf directory from the server.home system property. For example,
     * server.home=/opt/app gives /opt/app/conf, and resources are then read from
     * /opt/app/conf/resource_conf. If the property is unset, currentDir is null and concat throws
     * NullPointerException.
     */
    public static void initialize() {
        synchronized (APIResource.class) {
            if (isInitialized) {
                LOGGER.log(Level.INFO, "APIResources are already initialized. Skipping re-initialization.");
                return;
            }
            String currentDir = System.getProperty("server.home");
            String confPath = currentDir.concat(File.separator + "conf");
            // The nested call locks the same class monitor again; Java monitors are reentrant, so
            // this does not deadlock.
            initialize(confPath);
        }
    }

    public static void initialize(String confDirStr) {
        synchronized (APIResource.class) {
            if (isInitialized) {
                LOGGER.log(Level.INFO, "APIResources are already initialized. Skipping re-initialization.");
                return;
            }
            File confDir = new File(confDirStr + File.separator + APIResourceConstants.Resource.RESOURCE_CONF);
            Map<String, JSONObject> resourceJSONMap = new HashMap<>();
            readFiles(confDir, resourceJSONMap);

            // Returns without setting isInitialized, so a later call scans the directory again. A
            // missing directory also ends here, since readFiles only logs it as an unknown file.
            if (resourceJSONMap.isEmpty()) {
                LOGGER.log(Level.WARNING, "No resource files found in directory: {0}", confDir.getAbsolutePath());
                return;
            }

            // HashMap iteration makes the registration order unspecified. If a constructor throws
            // partway through, the resources already registered stay in the holder while the flag
            // remains false.
            for (Map.Entry<String, JSONObject> entry : resourceJSONMap.entrySet()) {
                String resourceName = entry.getKey();
                JSONObject resourceJson = entry.getValue();
                APIResource resource = new APIResource(resourceJson);

                // FILE_PATH is not expected in the file itself; loadResourceJSONs adds it while
                // loading.
                APIResourceHolder.getInstance().registerResource(resource, resourceJson.getString(APIResourceConstants.Resource.FILE_PATH));
                LOGGER.log(Level.INFO, "Registered resource: {0}", resourceName);
            }
            isInitialized = true;
        }

    }

    /**
     * Walks the tree depth-first and loads every file ending in ".json"; any other file is logged
     * and skipped. requireNonNull throws if listFiles returns null for a directory it cannot list.
     */
    private static void readFiles(File file, Map<String, JSONObject> resourceJSONMap) {
        if (file != null) {
            if (file.isDirectory()) {
                for (File files : Objects.requireNonNull(file.listFiles())) {
                    readFiles(files, resourceJSONMap);
                }
            } else if (file.getName().endsWith(".json")) {
                LOGGER.log(Level.INFO, "Going to load resource file : {0}", file.getName());
                loadResourceJSONs(file, resourceJSONMap);
                LOGGER.log(Level.INFO, "Loaded resource file : {0}", file.getName());
            } else {
                LOGGER.log(Level.INFO, "Dropping since unknown file format : {0}", file.getName());
            }
        }
    }

    /**
     * Indexes each file's JSON by entity_name. A name found in two files throws, and any exception
     * here, including that duplicate error, is rethrown wrapped as a read error for this file.
     * Empty JSON objects are skipped with a warning.
     */
    private static void loadResourceJSONs(File file, Map<String, JSONObject> resourceJSONMap) {
        try {
            JSONObject resourceJson = JSONUtil.loadJSONObjectFromFile(file);
            if (resourceJson == null || resourceJson.isEmpty()) {
                LOGGER.log(Level.WARNING, "Resource JSON is null for file: {0}", file.getName());
                return;
            }
            String resourceName = resourceJson.getString(APIResourceConstants.Resource.ENTITY_NAME);
            if (resourceName != null && !resourceName.isEmpty()) {
                if (resourceJSONMap.containsKey(resourceName)) {
                    throw new ADSException("Duplicate resource name found: " + resourceName + " in file: " + file.getName());
                } else {
                    resourceJson.put(APIResourceConstants.Resource.FILE_PATH, file.getAbsolutePath());
                    resourceJSONMap.put(resourceName, resourceJson);
                }
            } else {
                LOGGER.log(Level.WARNING, "Resource name is missing in file: {0}", file.getName());
            }
        } catch (Exception e) {
            throw new ADSException("Error reading resource file: " + file.getName(), e);
        }
    }

    /**
     * Describes one join between two tables. The base and ref column arrays are copied from the
     * JSON arrays element by element, and the join type is checked when the mapping is built.
     */
    public static class RelationalMapping {
        private final String baseTable;
        private final String refTable;
        private final String[] baseCols;
        private final String[] refCols;
        private final int joinType;

        /**
         * Private, so mappings are created only while an APIResource is being parsed. All five
         * keys are required: getString, getJSONArray and getInt throw when a key is missing.
         */
        private RelationalMapping(JSONObject relationalMappingJson) {
            this.baseTable = relationalMappingJson.getString(APIResourceConstants.RelationalMappingConstants.BASE_TABLE);
            this.refTable = relationalMappingJson.getString(APIResourceConstants.RelationalMappingConstants.REF_TABLE);
            JSONArray baseColsArray = relationalMappingJson.getJSONArray(APIResourceConstants.RelationalMappingConstants.BASE_COLS);
            this.baseCols = new String[baseColsArray.length()];
            for (int i = 0; i < baseColsArray.length(); i++) {
                this.baseCols[i] = baseColsArray.getString(i);
            }
            JSONArray refColsArray = relationalMappingJson.getJSONArray(APIResourceConstants.RelationalMappingConstants.REF_COLS);
            this.refCols = new String[refColsArray.length()];
            for (int i = 0; i < refColsArray.length(); i++) {
                this.refCols[i] = refColsArray.getString(i);
            }

            this.joinType = relationalMappingJson.getInt(APIResourceConstants.RelationalMappingConstants.JOIN_TYPE);
            // Only join types 1 and 2 are accepted
            if (this.joinType != 2 && this.joinType != 1) {
                throw new ADSException("Invalid join type in relational mapping: " + this.joinType);
            }
        }

        public String getBaseTable() {
            return baseTable;
        }

        public String getRefTable() {
            return refTable;
        }

        public String[] getBaseCols() {
            return baseCols;
        }

        public String[] getRefCols() {
            return refCols;
        }

        public int getJoinType() {
            return joinType;
        }
    }
}
