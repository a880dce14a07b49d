/*
 * Builds the column metadata of one lego, optionally narrowed to one tab, from two kinds of XML
 * files read through LegoFileManager. First every LegoColumnMapping for the lego is collected by
 * columnId across all mapping files. Then the LegoColumn definitions with those ids are looked up
 * across the column files, and each becomes a LegoColumn; the mapping's showInSummary flag decides
 * whether that column's name also joins the summary list. The nested Search, Enums, Icon and Image
 * classes each parse one optional part of a column definition and render it back as JSON, passing
 * display labels through I18NUtil.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSToolkitError;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.legofw.meta.LegoFileManager;
import com.calvodex.ads.fw.common.legofw.meta.LegoMetaUtil;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.AttributeCriteria;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.SortAttribute;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.TagCriteria;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.XmlCriteria;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.XmlQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both lists are filled once by the constructor and only read afterwards by the two JSON getters.
 */
class LegoColumns {
    /**
     * One entry per resolved column definition, in the order the column files and their elements
     * are read, not in mapping priority order.
     */
    private final List<LegoColumn> tableColumns;
    /**
     * Holds the column names, not the ids, of mapped columns whose mapping has showInSummary set
     * to true.
     */
    private final List<String> summaryColumns;

    LegoColumns(String legoName, String tabName) {
        tableColumns = new ArrayList<>();
        summaryColumns = new ArrayList<>();
        initialize(legoName, tabName);
    }

    /**
     * Any failure inside is caught by the final handler and rethrown as
     * ERROR_FETCHING_LEGO_COLUMNS with the original as its cause. This includes the no-mapping,
     * duplicate and missing-definition errors raised here.
     */
    private void initialize(String legoName, String tabName) {
        LegoFileManager fileManager = LegoFileManager.getInstance();
        try {
            // Get all column mappings for this lego/tab combination
            Map<String, Map<String, Object>> mappingByColumnId = new HashMap<>();
            // columnId -> mapping map
            for (String mappingFile : fileManager.getLegoColumnMappingFiles()) {
                // Without a tab name the mappings match on legoName alone, so mappings for every
                // tab of the lego are collected together.
                XmlCriteria legoColumnCriteria = new AttributeCriteria("legoName", legoName);
                if(tabName!=null){
                    legoColumnCriteria = legoColumnCriteria.and(new AttributeCriteria("tabName", tabName));
                }
                TagCriteria mappingCriteria = new TagCriteria("LegoColumnMapping", legoColumnCriteria);
                XmlQueryBuilder mappingBuilder = new XmlQueryBuilder(mappingFile, mappingCriteria);
                // Mappings come back in ascending priority and the put below overwrites by
                // columnId, so for a repeated columnId the last one read wins. Two mappings for
                // column c1 with priorities 1 and 5 in one file leave the priority-5 mapping, and
                // a mapping in a later file replaces one from an earlier file.
                mappingBuilder.setSortAttribute(new SortAttribute("priority", SortAttribute.SortOrder.ASCENDING));
                List<Map<String, Object>> columnMappings = mappingBuilder.getElements();
                for (Map<String, Object> mapping : columnMappings) {
                    String columnId = (String) mapping.get("columnId");
                    // Mappings with no columnId attribute are dropped without an error.
                    if(columnId!=null){
                        mappingByColumnId.put(columnId, mapping);
                    }
                }
            }

            // Raised when no mapping file has a usable mapping for this lego and tab; the catch
            // below wraps it like any other failure.
            if (mappingByColumnId.isEmpty()) {
                throw new ADSException(ADSToolkitError.NO_LEGO_COLUMN_MAPPINGS_FOUND, "No column mappings found for lego: " + legoName + ", tabName: " + tabName);
            }

            // Now find the actual column definitions
            Set<String> resolvedColumnIds = new HashSet<>();
            for (String columnFile : fileManager.getLegoColumnFiles()) {
                // Stops scanning column files once every mapped id has a definition. The check
                // runs before each file, so a file is only queried while ids are still missing.
                if (resolvedColumnIds.size() == mappingByColumnId.size()) {
                    break; //break if all columns are resolved
                }
                // The query asks for all mapped ids, not only the unresolved ones. A definition
                // already taken from an earlier file is therefore matched again in a later file
                // and reported as a duplicate below.
                AttributeCriteria nameOrCriteria = new AttributeCriteria("id", new ArrayList<>(mappingByColumnId.keySet()));
                TagCriteria columnCriteria = new TagCriteria("LegoColumn", nameOrCriteria);
                XmlQueryBuilder columnBuilder = new XmlQueryBuilder(columnFile, columnCriteria);
                List<Map<String, Object>> legoColumnConfig = columnBuilder.getAllElementsNested();
                if(legoColumnConfig.isEmpty()){
                    continue;
                }
                // The nested result is reduced with LegoMetaUtil.flattenSingleElementToObject, and
                // its LegoColumn entry holds the matching definitions; a file without that entry
                // is skipped.
                List<Map<String, Object>> columnDefinitions = ((List<Map<String, Object>>) ((Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject(legoColumnConfig)).get("LegoColumn"));
                if (columnDefinitions == null || columnDefinitions.isEmpty()) {
                    continue;
                }

                for (Map<String, Object> columnDefinition : columnDefinitions) {
                    String columnId = (String) columnDefinition.get("id");
                    // Catches the same id appearing twice, whether within one file or across
                    // files.
                    if (resolvedColumnIds.contains(columnId)) {
                        throw new ADSException(ADSToolkitError.DUPLICATE_LEGO_COLUMN_DEFINITIONS, "Duplicate column definition found for columnId: " + columnId);
                    }
                    LegoColumn legoColumn = new LegoColumn(columnDefinition);
                    tableColumns.add(legoColumn);
                    // Summary membership comes from the mapping, not the definition. It needs the
                    // attribute to be the string true in any letter case; an absent attribute or
                    // any other value means false.
                    boolean showInSummary = mappingByColumnId.get(columnId).containsKey("showInSummary") && Boolean.parseBoolean((String) mappingByColumnId.get(columnId).get("showInSummary"));
                    String name =(String) columnDefinition.get("name");
                    resolvedColumnIds.add(columnId);
                    if (showInSummary) {
                        summaryColumns.add(name);
                    }
                }
            }

            // Verify all columns are resolved
            for (String columnId : mappingByColumnId.keySet()) {
                if (!resolvedColumnIds.contains(columnId)) {
                    throw new ADSException(ADSToolkitError.MISSING_LEGO_COLUMN_DEFINITION, "Column definition not found for columnId: " + columnId);
                }
            }
        } catch (Exception e) {
            throw new ADSException(ADSToolkitError.ERROR_FETCHING_LEGO_COLUMNS, "Error fetching columns for lego: " + legoName + ", tabName: " + tabName, e);
        }
    }

    /**
     * Each column renders itself through LegoColumn.toJSON, and the array keeps the order of
     * tableColumns.
     */
    JSONArray getTableColumnsAsJSON() {
        JSONArray tableColumnsJSON = new JSONArray();
        for (LegoColumn column : tableColumns) {
            tableColumnsJSON.put(column.toJSON());
        }
        return tableColumnsJSON;
    }

    /**
     * Yields a plain array of column name strings, not column objects.
     */
    JSONArray getSummaryColumnsAsJSON() {
        JSONArray summaryColumnsJSON = new JSONArray();
        for (String columnName : summaryColumns) {
            summaryColumnsJSON.put(columnName);
        }
        return summaryColumnsJSON;
    }

    /**
     * Holds one LegoColumn element. Scalar attributes are read directly, and the optional Search,
     * Enums, Icon and Image parts are built only when the configuration calls for them; otherwise
     * they stay null, so toJSON leaves them out.
     */
    private static class LegoColumn {
        private final String id;
        private final String name;
        private final String label;
        private final String type;
        private final boolean isViewMandatory;
        private final boolean isSortable;
        private final String legoColumnName;
        private Search search;
        private Enums enums;
        private Icon icon;
        private Image image;

        private LegoColumn(Map<String, Object> columnConfig) {
            id = (String) columnConfig.get("id");
            name = (String) columnConfig.get("name");
            label = (String) columnConfig.get("label");
            type = (String) columnConfig.get("type");
            // Boolean flags default to false unless the attribute is present and reads true,
            // ignoring case.
            isViewMandatory = columnConfig.containsKey("isViewMandatory") && Boolean.parseBoolean((String) columnConfig.get("isViewMandatory"));
            isSortable = columnConfig.containsKey("isSortable") && Boolean.parseBoolean((String) columnConfig.get("isSortable"));
            legoColumnName = (String) columnConfig.get("legoColumnName");
            // Boolean.parseBoolean returns false for null, so a missing isSearchable attribute
            // needs no containsKey check.
            boolean isSearchable = Boolean.parseBoolean((String) columnConfig.get("isSearchable"));
            //Search
            if (isSearchable) {
                // A searchable column without a nested Search element still gets a default text
                // search.
                if (columnConfig.containsKey("Search") ) {
                    Map<String, Object> searchConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) columnConfig.get("Search"));
                    search = new Search(searchConfig);
                }else{
                    search = new Search();
                }
            }
            // Enums
            if (type != null && type.equals("enum")) {
                Map<String, Object> flattenedMappings =(Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) columnConfig.get("Enums"));
                if(flattenedMappings!=null && !flattenedMappings.isEmpty()){
                    // If the Enums element has no Enum children this is null, and Enums ends up
                    // with an empty map.
                    List<Map<String, Object>> enums = (List<Map<String, Object>>) flattenedMappings.get("Enum");
                    this.enums = new Enums(enums);
                }
            }
            // The simpleIcon attribute takes precedence over a nested Icon element; for a nested
            // element only the first one is used.
            if(columnConfig.containsKey("simpleIcon")){
                icon = new Icon((String) columnConfig.get("simpleIcon"));
            }else if(columnConfig.containsKey("Icon")){
                Map<String, Object> iconConfig = ((List<Map<String, Object>>) columnConfig.get("Icon")).get(0);
                icon = new Icon(iconConfig);
            }
            // Images follow the same precedence: simpleImage wins, otherwise the first nested
            // Image element is used.
            if(columnConfig.containsKey("simpleImage")){
                image = new Image((String) columnConfig.get("simpleImage"));
            }else if(columnConfig.containsKey("Image")){
                Map<String, Object> imageConfig = ((List<Map<String, Object>>) columnConfig.get("Image")).get(0);
                image = new Image(imageConfig);
            }
        }

        private JSONObject toJSON() {
            JSONObject columnJSON = new JSONObject();
            columnJSON.put("id", id);
            columnJSON.put("name", name);
            // The stored label is treated as a message key and replaced by its translated text.
            columnJSON.put("label", I18NUtil.getMessage(label, new String[0]));
            columnJSON.put("type", type);
            columnJSON.put("isViewMandatory", isViewMandatory);
            columnJSON.put("isSortable", isSortable);
            columnJSON.put("legoColumnName", legoColumnName);
            if (search != null) {
                columnJSON.put("search", search.toJSON());
            }
            if (enums != null) {
                // Enum mappings appear under the singular key enum.
                columnJSON.put("enum", enums.toJSON());
            }
            if (icon != null) {
                // A simple icon is written as a bare string and a mapped one as an object, so
                // consumers must accept both shapes under icon; image works the same way.
                if(icon.isSimpleIcon()){
                    columnJSON.put("icon", icon.getDefaultIcon());
                }else{
                    columnJSON.put("icon", icon.toJSON());
                }
            }
            if (image != null) {
                if(image.isSimpleImage()){
                    columnJSON.put("image", image.getDefaultImage());
                }else{
                    columnJSON.put("image", image.toJSON());
                }
            }
            return columnJSON;
        }

        /**
         * Search settings of a column: a type plus an optional options list and an optional
         * settings map.
         */
        private static class Search {
            private final String type;
            private List<Map<String, Object>> options;
            private Map<String, Object> settings;

            /**
             * Used when a column is searchable but has no Search element: type text, with no
             * options or settings.
             */
            Search(){
                type = "text";
            }

            private Search(Map<String, Object> searchConfig) {
                type = (String) searchConfig.get("type");
                // Options
                Map<String, Object> flattenedOptions = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) searchConfig.get("Options"));
                if(flattenedOptions==null || flattenedOptions.isEmpty()){
                    options = null;
                }else{
                    // Each option map is read in toJSON for its value and label attributes.
                    options = (List<Map<String, Object>>) flattenedOptions.get("Option");
                }
                // Settings
                Map<String, Object> flattenedSettings = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) searchConfig.get("Settings"));
                if(flattenedSettings==null || flattenedSettings.isEmpty()){
                    settings = null;
                }else{
                    settings = flattenedSettings;
                }
            }

            private JSONObject toJSON() {
                JSONObject searchJSON = new JSONObject();
                searchJSON.put("type", this.type);
                if (this.options == null || this.options.isEmpty()) {
                    // Do nothing
                } else {
                    JSONArray optionsArray = new JSONArray();
                    for (Map<String, Object> option : this.options) {
                        JSONObject optionJSON = new JSONObject();
                        optionJSON.put("value", option.get("value"));
                        // Option values pass through unchanged, while option labels are
                        // translated.
                        optionJSON.put("label", I18NUtil.getMessage((String)option.get("label"), new String[0]));
                        optionsArray.put(optionJSON);
                    }
                    searchJSON.put("options", optionsArray);
                }
                if(this.settings==null || settings.isEmpty()){
                    // Do nothing
                }else{
                    // Settings are written as the flattened map itself, without translation.
                    searchJSON.put("settings", settings);
                }
                    return searchJSON;
            }
        }

        //  Enums
        private static class Enums {
            /**
             * Maps each enum key to its label message key; a repeated key keeps the last value
             * read.
             */
            private final Map<String, String> allowedEnumVsLabel;

            /**
             * A null list yields an empty mapping, which toJSON renders as an empty object.
             */
            private Enums(List<Map<String, Object>> enumList) {
                allowedEnumVsLabel = new HashMap<>();
                if (enumList == null) {
                   return;
                }
                for (Map<String, Object> enumMap : enumList) {
                    String key = (String) enumMap.get("key");
                    String value = (String) enumMap.get("value");
                    allowedEnumVsLabel.put(key, value);
                }
            }
            private JSONObject toJSON() {
                JSONObject enumsJSON = new JSONObject();
                for (java.util.Map.Entry<String, String> entry : allowedEnumVsLabel.entrySet()) {
                    // Labels are translated at render time. Key order in the output follows
                    // HashMap iteration, not the configuration.
                    enumsJSON.put(entry.getKey(), I18NUtil.getMessage(entry.getValue(), new String[0]));
                }
                return enumsJSON;
            }
        }

        //  Icon
        private static class Icon {
            /**
             * Either a single fixed icon from simpleIcon, or a default icon plus a field whose
             * values select icons through the mappings.
             */
            private final boolean isSimpleIcon;
            private final String defaultIcon;
            private final String field;
            private final Map<String, String> mappings;

            /**
             * Simple form: only the icon string is kept, and field and mappings stay null.
             */
            private Icon(String icon) {
                isSimpleIcon = true;
                defaultIcon = icon;
                field = null;
                mappings = null;
            }

            /**
             * Mapped form: mappings start empty and stay empty when the Mappings element or its
             * Mapping children are missing.
             */
            private Icon(Map<String, Object> iconConfig) {
                isSimpleIcon = false;
                defaultIcon = (String) iconConfig.get("default");
                field = (String) iconConfig.get("field");
                mappings = new HashMap<>();
                Map<String, Object> flattenedMappings = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) iconConfig.get("Mappings"));
                if(flattenedMappings==null || flattenedMappings.isEmpty()){
                    return;
                }
                List<Map<String, Object>> mappingList = (List<Map<String, Object>>) flattenedMappings.get("Mapping");
                if (mappingList == null) {
                   return;
                }
                for (Map<String, Object> mapping : mappingList) {
                    String key = (String) mapping.get("key");
                    String value = (String) mapping.get("value");
                    mappings.put(key, value);
                }
            }

            private boolean isSimpleIcon() {
                return this.isSimpleIcon;
            }

            private String getDefaultIcon() {
                return this.defaultIcon;
            }

            private JSONObject toJSON() {
                JSONObject iconJSON = new JSONObject();
                // org.json removes a key whose value is null, so a missing default or field leaves
                // that key out of the output.
                iconJSON.put("default", this.defaultIcon);
                iconJSON.put("field", this.field);
                JSONObject mappingsJSON = new JSONObject();
                // The mappings key is added only when there is at least one mapping.
                if (mappings == null || mappings.isEmpty()) {
                    //Do nothing
                } else {
                    for (java.util.Map.Entry<String, String> entry : mappings.entrySet()) {
                        mappingsJSON.put(entry.getKey(), entry.getValue());
                    }
                    iconJSON.put("mappings", mappingsJSON);
                }

                return iconJSON;
            }
        }

        //  Image
        private static class Image {
            private final boolean isSimpleImage;
            private final String defaultImage;
            private final String field;
            private final String width;
            private final Map<String, String> mappings;

            private Image(String image) {
                isSimpleImage = true;
                defaultImage = image;
                field = null;
                mappings = null;
                width = null;
            }
            /**
             * Parses the same way as the mapped Icon form, plus an optional width attribute kept
             * as a string.
             */
            private Image(Map<String, Object> imageConfig) {
                isSimpleImage = false;
                defaultImage = (String) imageConfig.get("default");
                field = (String) imageConfig.get("field");
                width = (String) imageConfig.get("width");
                mappings = new HashMap<>();
                Map<String, Object> flattenedMappings = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) imageConfig.get("Mappings"));
                if(flattenedMappings==null || flattenedMappings.isEmpty()){
                    return;
                }
                List<Map<String, Object>> mappingList = (List<Map<String, Object>>) flattenedMappings.get("Mapping");
                if (mappingList == null) {
                   return;
                }
                for (Map<String, Object> mapping : mappingList) {
                    String key = (String) mapping.get("key");
                    String value = (String) mapping.get("value");
                    mappings.put(key, value);
                }
            }
            private boolean isSimpleImage() {
                return this.isSimpleImage;
            }
            private String getDefaultImage() {
                return this.defaultImage;
            }

            private JSONObject toJSON(){
                JSONObject imageJSON = new JSONObject();
                imageJSON.put("default", this.defaultImage);
                imageJSON.put("field", this.field);
                imageJSON.put("width", this.width);
                // Returns early without a mappings key when there are none; a null default, field
                // or width is left out by org.json.
                if (mappings == null || mappings.isEmpty()) {
                    return imageJSON;
                }
                JSONObject mappingsJSON = new JSONObject();
                for (java.util.Map.Entry<String, String> entry : mappings.entrySet()) {
                    mappingsJSON.put(entry.getKey(), entry.getValue());
                }
                imageJSON.put("mappings", mappingsJSON);
                return imageJSON;
            }
        }
    }
}
