/*
 * Builds the table variant of a lego from its config map and serializes it for the client. The
 * constructor copies identifierField and selection, builds a LegoTable from the flattened "Table"
 * entry, a LegoColumns from the lego and tab names, the endpoint list from the flattened
 * "Endpoints" entry, and the optional top and bottom LegoSections. toJSON emits these under fixed
 * keys, turns the endpoint list into a name-to-url object, and adds summaryColumns, topSection and
 * bottomSection only when present.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.legofw.meta.LegoMetaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    LegoTableType class is used to define the table type for the lego type.
 */

class LegoTableType extends LegoType
{
    private final String identifierField;
    private final String selection;
    private final List<LegoEndpoint> endpoints;
    private final LegoTable legoTable;
    private final LegoColumns legoColumns;

    private LegoSection legoTopSection;
    private LegoSection legoBottomSection;

    LegoTableType(String legoName, String tabName, Map<String, Object> tableTypeConfig)
    {
        super(Type.TABLE_TYPE);

        this.identifierField = (String) tableTypeConfig.get("identifierField");
        this.selection = (String) tableTypeConfig.get("selection");

        this.legoTable = new LegoTable((Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) tableTypeConfig.get("Table")));
        // Column definitions are not read from tableTypeConfig; LegoColumns is built from the lego
        // and tab names alone.
        this.legoColumns = new LegoColumns(legoName, tabName);
        this.endpoints = new ArrayList<>();

        List<Map<String, Object>> endpointsList = (List<Map<String, Object>>) tableTypeConfig.get("Endpoints");

        Map<String, Object> endpointsMap = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject(endpointsList);

        if(endpointsMap == null)
        {
            return;
        }

        List<Map<String, Object>> endpointList = (List<Map<String, Object>>) endpointsMap.get("Endpoint");
        if(endpointList == null)
        {
            return;
        }

        for(Map<String, Object> endpointMap : endpointList)
        {
            LegoEndpoint endpoint = new LegoEndpoint(endpointMap);
            endpoints.add(endpoint);
        }


        Map<String, Object> topSectionConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) tableTypeConfig.get("TopSection"));

        if(topSectionConfig != null)
        {
            this.legoTopSection = new LegoSection(topSectionConfig, LegoSection.SectionType.TOP);
        }


        Map<String, Object> bottomSectionConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) tableTypeConfig.get("BottomSection"));

        if(bottomSectionConfig != null)
        {
            this.legoBottomSection = new LegoSection(bottomSectionConfig, LegoSection.SectionType.BOTTOM);
        }

    }
    @Override
    JSONObject toJSON()
    {
        JSONObject tableTypeJSON = new JSONObject();
        // org.json removes a key whose value is null, so an unset identifierField or selection is
        // simply absent from the output.
        tableTypeJSON.put("identifierField", this.identifierField);
        tableTypeJSON.put("selection", this.selection);

        JSONObject endpointsJSON = new JSONObject();

        // Endpoints become one object keyed by action name, e.g. entries (list, /a) and (export,
        // /b) give {"list":"/a","export":"/b"}; a repeated name keeps the URL of the later entry.
        for (LegoEndpoint endpoint : this.endpoints)
        {
            endpointsJSON.put(endpoint.getActionName(), endpoint.getUrl());
        }
        tableTypeJSON.put("endpoints", endpointsJSON);
        tableTypeJSON.put("table", this.legoTable.toJSON());

        tableTypeJSON.put("tableColumns", this.legoColumns.getTableColumnsAsJSON());
        JSONArray summaryColumnsArray = this.legoColumns.getSummaryColumnsAsJSON();
        // tableColumns is always written, but summaryColumns only when there is at least one, so
        // tables without them carry no "summaryColumns" key.
        if(summaryColumnsArray != null && !summaryColumnsArray.isEmpty())
        {
            tableTypeJSON.put("summaryColumns", summaryColumnsArray);
        }

        if (this.legoTopSection != null)
        {
            tableTypeJSON.put("topSection", this.legoTopSection.toJSON());
        }

        if (this.legoBottomSection != null)
        {
            tableTypeJSON.put("bottomSection", this.legoBottomSection.toJSON());
        }

        return tableTypeJSON;
    }



    /*
    LegoEndpoint class is to store the endpoint URL details.
     */

    private static class LegoEndpoint
    {
        private final String actionName;
        private final String url;

        private LegoEndpoint(Map<String, Object> endpointMap)
        {
            this.actionName = (String) endpointMap.get("name");
            this.url = (String) endpointMap.get("url");
        }
        private String getActionName()
        {
            return actionName;
        }

        private String getUrl()
        {
            return url;
        }
    }

    /*
    LegoTable class is to store the table details.
     */
    private static class LegoTable
    {
        private final String searchType;
        private final boolean hasColumnViewSelection;
        private final boolean hasRefresh;
        private final Pagination pagination;

        /**
         * searchType is read from the "search" key and written back under that same key.
         */
        private LegoTable(Map<String, Object> tableMap)
        {
            this.searchType = (String) tableMap.get("search");
            // A flag is true only when the key is present and its value's text is "true" in any
            // case, e.g. "TRUE" or Boolean.TRUE; "yes", "1" or an absent key give false.
            this.hasColumnViewSelection = tableMap.containsKey("hasColumnViewSelection") && Boolean.parseBoolean(tableMap.get("hasColumnViewSelection").toString());
            this.hasRefresh = tableMap.containsKey("hasRefresh") && Boolean.parseBoolean(tableMap.get("hasRefresh").toString());
            this.pagination = new Pagination((Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) tableMap.get("Pagination")));
        }

        private JSONObject toJSON()
        {
            JSONObject tableJSON = new JSONObject();
            tableJSON.put("search", this.searchType);
            tableJSON.put("hasColumnViewSelection", this.hasColumnViewSelection);
            tableJSON.put("hasRefresh", this.hasRefresh);
            if(this.pagination != null)
            {
                tableJSON.put("pagination", this.pagination.toJSON());
            }
            return tableJSON;
        }

        private static class Pagination
        {
            private final List<Integer> ranges;

            /**
             * ranges is a comma-separated string, e.g. "10, 25,50" becomes [10, 25, 50]; spaces
             * around each item are trimmed, and an empty or non-numeric item makes
             * Integer.parseInt throw NumberFormatException.
             */
            Pagination(Map<String, Object> paginationMap)
            {
                String rangesStr = (String) paginationMap.get("ranges");
                String[] rangesArr = rangesStr.split(",");
                this.ranges = new ArrayList<>();
                for (String range : rangesArr)
                {
                    this.ranges.add(Integer.parseInt(range.trim()));
                }
            }

            JSONObject toJSON()
            {
                JSONObject paginationJSON = new JSONObject();
                // The integer list is handed to JSONObject, which writes it as a JSON array of
                // numbers.
                paginationJSON.put("ranges", this.ranges);
                return paginationJSON;
            }
        }
    }
}
