/*
 * Holds the JSON keys and name patterns used to read resource definition files, grouped into
 * resource-level keys, per-field keys and relational-mapping keys.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

public class APIResourceConstants {
    public static class Resource {
        /**
         * Lowercase letters and digits in groups joined by single underscores: "user_account2"
         * matches, while "_user", "user__account" and "User" do not.
         */
        public static final String ENTITY_NAME_REGEX = "^[a-z0-9]+(?:_[a-z0-9]+)*$";
        public static final String ENTITY_NAME = "entity_name";
        /**
         * The loader writes this key into the parsed JSON; it is not read from the file's own
         * content.
         */
        public static final String FILE_PATH = "file_path";
        public static final String PATH = "path";
        public static final String DESCRIPTION = "description";
        public static final String HANDLER = "handler";
        public static final String TRANSFORMER = "transformer";
        public static final String FILTER = "filter";
        public static final String FIELDS = "fields";
        /**
         * Name of the subdirectory under the conf directory that is searched recursively for
         * resource files.
         */
        public static final String RESOURCE_CONF = "resource_conf";
        public static final String RELATIONAL_MAPPING = "relational_mapping";
    }
    public static class Field {
        /**
         * Accepts either lowercase snake_case made of letters only, or camelCase that starts
         * lowercase. "first_name" and "firstName" match; "first_name2" and "FirstName" do not.
         */
        public static final String NAME_REGEX = "^(?:[a-z]+(?:_[a-z]+)*|[a-z]+(?:[A-Z][a-z]*)*)$";
        public static final String NAME = "name";
        /**
         * The same key string as at resource level, but on a field it holds a "table.column"
         * string instead of an array of join objects.
         */
        public static final String RELATIONAL_MAPPING = "relational_mapping";
        public static final String TABLE_NAME = "table_name";
        public static final String COLUMN_NAME = "column_name";
        public static final String IDENTIFIER = "identifier";
        public static final String TYPE = "type";
        public static final String ENTITY = "entity";
        public static final String PARTIAL_FIELD = "partial_field";
        public static final String COLLECTION = "collection";
        public static final String LISTVIEW_DEFAULT = "listview_default";
    }
    public static class RelationalMappingConstants {
        public static final String BASE_TABLE = "base_table";
        public static final String REF_TABLE = "ref_table";
        public static final String BASE_COLS = "base_cols";
        public static final String REF_COLS = "ref_cols";
        public static final String JOIN_TYPE = "join_type";
    }
}
