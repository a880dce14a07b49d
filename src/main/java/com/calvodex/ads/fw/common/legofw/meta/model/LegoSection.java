/*
 * Builds the optional top or bottom section of a table lego from its config map and turns it back
 * into JSON for the client. The constructor looks for a "Link" and a "Select" entry, passes each
 * list through LegoMetaUtil.flattenSingleElementToObject, and builds at most one Links and one
 * Select from the resulting map; Select in turn builds a Keys from its own "Keys" entry. toJSON
 * walks the same tree and writes only the parts that were built, so a missing config key leaves no
 * key in the output.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.legofw.meta.LegoMetaUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LegoSection
{
    /*
    Type of the section (TOP or BOTTOM).
     */
    enum SectionType
    {
        TOP,
        BOTTOM;
    }

    private final SectionType sectionType;
    /**
     * Both links and select stay null when their key is missing or flattens to null, and toJSON
     * then leaves out "link" or "select".
     */
    private Links links;
    private Select select;

    LegoSection(Map<String, Object> sectionConfig, SectionType sectionType)
    {
        this.sectionType = sectionType;

        // The key check lets a section carry only a Select, only a Link, or neither, without the
        // flatten call ever being reached for an absent entry.
        if(sectionConfig.containsKey("Link"))
        {
            Map<String, Object> linksConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject( (List<Map<String, Object>>) sectionConfig.get("Link"));

            if(linksConfig != null)
            {
                this.links = new Links(linksConfig);
            }
        }

        if(sectionConfig.containsKey("Select"))
        {
            Map<String, Object> selectConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject( (List<Map<String, Object>>) sectionConfig.get("Select"));

            if(selectConfig != null)
            {
                this.select = new Select(selectConfig);
            }
        }
    }

    /**
     * A new object is built on each call; a section with neither part serializes as {}.
     */
    JSONObject toJSON()
    {
        JSONObject sectionJSON = new JSONObject();
        if(links != null)
        {
            sectionJSON.put("link", links.toJSON());
        }
        if(select != null)
        {
            sectionJSON.put("select", select.toJSON());
        }

        return sectionJSON;
    }

    /*
    Links class is used to define the links to be displayed in the section (top section or bottom section) of the table lego type.
 */
    private static class Links
    {
        private final String label;
        private final String icon;
        private final String confirmationMessage;
        private final String action;
        private final String lego;
        private final String sidePane;
        private final String redirectionUrl;
        private final String name;
        private Map<String, Object> data;

        private Map<String, Object> dataKeyTransformationMap;

        /**
         * Every string field is cast straight from the map, so a missing key gives null and a
         * non-string value fails with ClassCastException.
         */
        private Links(Map<String, Object> linkConfig)
        {
            this.label = (String) linkConfig.get("label");
            this.icon = (String) linkConfig.get("icon");
            this.confirmationMessage = (String) linkConfig.get("confirmationMessage");
            this.action = (String) linkConfig.get("action");
            this.lego = (String) linkConfig.get("lego");
            this.sidePane = (String) linkConfig.get("sidePane");
            this.redirectionUrl = (String) linkConfig.get("redirectionUrl");
            this.name = (String) linkConfig.get("name");

            Map<String, Object> flattenedData = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) linkConfig.get("Data"));
            // An empty Data map is stored as null, the same as a missing one, so toJSON never
            // emits "data": {}.
            if(flattenedData != null && !flattenedData.isEmpty())
            {
                this.data = flattenedData;
            }
            else
            {
                this.data = null;
            }

            // The same empty-to-null rule applies to the key transformation map.
            Map<String, Object> flattenedDataKeyTransform = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) linkConfig.get("DataKeyTransformationMap"));

            if(flattenedDataKeyTransform != null && !flattenedDataKeyTransform.isEmpty())
            {
                this.dataKeyTransformationMap = flattenedDataKeyTransform;
            }
            else
            {
                this.dataKeyTransformationMap = null;
            }
        }

        /**
         * Only non-null fields are written. label and confirmationMessage are treated as message
         * keys and go through I18NUtil.getMessage, while the other strings are copied as they are;
         * data and dataKeyTransformationMap are wrapped in new JSONObjects built from the stored
         * maps.
         */
        private JSONObject toJSON()
        {
            JSONObject linksJSON = new JSONObject();
            if(label != null)
            {
                linksJSON.put("label", I18NUtil.getMessage(label));
            }

            if(icon != null)
            {
                linksJSON.put("icon", icon);
            }

            if(confirmationMessage != null)
            {
                linksJSON.put("confirmationMessage", I18NUtil.getMessage(confirmationMessage));
            }

            if(action != null)
            {
                linksJSON.put("action", action);
            }

            if(lego != null)
            {
                linksJSON.put("lego", lego);
            }

            if(sidePane != null)
            {
                linksJSON.put("sidePane", sidePane);
            }

            if(redirectionUrl != null)
            {
                linksJSON.put("redirectionUrl", redirectionUrl);
            }

            if(name != null)
            {
                linksJSON.put("name", name);
            }

            if(data != null)
            {
                linksJSON.put("data", new JSONObject(data));
            }

            if(dataKeyTransformationMap != null)
            {
                linksJSON.put("dataKeyTransformationMap", new JSONObject(dataKeyTransformationMap));
            }

            return linksJSON;
        }
    }

    /*
    Select class is used to define the select box to be displayed in the section (top section or bottom section) of the table lego type.
 */
    private static class Select
    {
        private final String label;
        private final String name;
        private final String optionsEndpoint;
        private Keys keys;

        /**
         * Keys is built only when the "Keys" entry exists and flattens to a non-null map;
         * otherwise keys stays null and toJSON leaves out "keys".
         */
        private Select(Map<String, Object> selectConfig)
        {
            this.label = (String) selectConfig.get("label");
            this.name = (String) selectConfig.get("name");
            this.optionsEndpoint = (String) selectConfig.get("optionsEndpoint");

            if(selectConfig.containsKey("Keys"))
            {
                Map<String, Object> keyConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) selectConfig.get("Keys"));

                if(keyConfig != null)
                {
                    this.keys = new Keys(keyConfig);
                }
            }
        }

        /**
         * Only label is localised here; name and optionsEndpoint, like every field of Keys, are
         * written verbatim.
         */
        private JSONObject toJSON()
        {
            JSONObject selectJSON = new JSONObject();
            if(label != null)
            {
                selectJSON.put("label", I18NUtil.getMessage(label));
            }

            if(name != null)
            {
                selectJSON.put("name", name);
            }

            if(optionsEndpoint != null)
            {
                selectJSON.put("optionsEndpoint", optionsEndpoint);
            }

            if(keys != null)
            {
                selectJSON.put("keys", keys.toJSON());
            }

            return selectJSON;
        }
    }

    /*
    Keys class is used to define the keys(options, label, value) to be displayed in the select box of the section (top section or bottom section) of the table lego type.
 */
    private static class Keys
    {
        private final String options;
        private final String label;
        private final String value;

        /**
         * Missing entries become null and are skipped by toJSON, so an empty Keys config
         * serializes as {}.
         */
        private Keys(Map<String, Object> keyConfig)
        {
            this.options = (String) keyConfig.get("options");
            this.label = (String) keyConfig.get("label");
            this.value = (String) keyConfig.get("value");
        }

        private JSONObject toJSON()
        {
            JSONObject keyJSON = new JSONObject();
            if(options != null)
            {
                keyJSON.put("options", options);
            }

            if(label!= null)
            {
                keyJSON.put("label", label);
            }

            if(value != null)
            {
                keyJSON.put("value", value);
            }

            return keyJSON;
        }
    }
}
