/*
 * Turns the view parameters in DEParams into Elasticsearch request bodies, built as JSON strings,
 * and picks a builder by the query object's type. Each builder follows one shape: an optional
 * query_string clause from query_text, then either sorted, paged hits or a zero-size search that
 * carries only aggregations. Values placed in JSON go through jsonString, and column names placed
 * in painless scripts go through painlessString, so quotes in the text stay escaped.
 */
package com.calvodex.adap.dataengine.controller.connector.client.rest;

import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;

import org.json.JSONObject;

public class ElasticRestQueryBuilder {
    /**
     * Returns null when there is no query object or the type reaches the default branch. COUNT,
     * AGGR_DATE_HISTOGRAM, AGGR_TERMS_STATS, AGGR_TERMS_DATE_HISTOGRAM and AGGR_TERMS_SUMMARY
     * throw instead of returning a body.
     */
    public static String getRestQueryString(DEParams deParams) throws Exception {
        String esRestQueryStr = null;
        if (deParams.viw.query.obj != null) {
            switch (deParams.viw.query.obj.getQueryType()) {
                case SEARCH_ONLY:
                    esRestQueryStr = getSearchOnlyRestQueryString(deParams);
                    break;
                case COUNT:
                    throw new Exception("Query type not handled!");
                case UNIQUE_COUNT:
                    esRestQueryStr = getUniqueCountRestQueryString(deParams);
                    break;
                case AGGR_STATS:
                    esRestQueryStr = getMinMaxRestQueryString(deParams);
                    break;
                case AGGR_DATE_HISTOGRAM:
                    throw new Exception("Query type not handled!");
                case AGGR_TERMS_COUNT:
                    esRestQueryStr = getNavGroupByRestQueryString(deParams);
                    break;
                case AGGR_TERMS_STATS:
                    throw new Exception("Query type not handled!");
                case AGGR_TERMS_DATE_HISTOGRAM:
                    throw new Exception("Query type not handled!");
                case AGGR_TERMS_SUMMARY:
                    throw new Exception("Query type not handled!");
                default:
                    break;
            }
        }
        return esRestQueryStr;
    }

    /**
     * Builds a paged hit search: match_all when query_text is null, otherwise query_string. For
     * sort_col_list ["ts"], sort_col_order ["desc"] and page_size 50, the result is {"query" :
     * {"match_all" : {}},"sort" : [{"ts" : "desc"}],"from" : 0,"size" : 50}.
     */
    private static String getSearchOnlyRestQueryString(DEParams deParams) {
        String searchAfterStr = "";
        String sortColStr = "";
        if (deParams.viw.query.search_after != null) {
            // search_after is inserted as its toString text without quoting; from stays 0, so
            // later pages come from search_after and not from an offset.
            searchAfterStr = ",\"search_after\":" + deParams.viw.query.search_after.toString();
        }
        // sort_col_order is read by the same index, so it needs at least as many entries as
        // sort_col_list or get throws IndexOutOfBoundsException.
        int sortColCount = deParams.viw.query.sort_col_list.size();
        for (int i = 0; i < sortColCount; i++) {
            sortColStr = sortColStr + ",{" + jsonString(deParams.viw.query.sort_col_list.get(i)) + " : " + jsonString(deParams.viw.query.sort_col_order.get(i)) + "}";
        }
        if (sortColCount > 0) {
            // Each entry was built with a leading comma; substring(1) drops the first one. No sort
            // key is emitted when the list is empty.
            sortColStr = ",\"sort\" : [" + sortColStr.substring(1) + "]";
        }

        String queryStr =
                "{\"query\" : {" +
                        (deParams.viw.query.query_text == null ? "\"match_all\" : {}" :
                        "\"query_string\" : {" +
                        "\"query\" : " + jsonString(deParams.viw.query.query_text) +
                        "}") +
                        "}" +
                        sortColStr +
                        searchAfterStr +
                        ",\"from\" : 0" +
                        ",\"size\" : " + deParams.viw.rtable.page_size +
                        "}";
        return queryStr;
    }

    /**
     * Counts distinct combinations of the group-by columns with a cardinality aggregation over a
     * painless script that joins their values with a space; size 0 returns no hits. For columns a
     * and b the script is doc['a'].value + ' ' + doc['b'].value.
     */
    private static String getUniqueCountRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggStr = "";
        String scriptStr = "";

        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {\"query_string\" : {\"query\" : " + jsonString(deParams.viw.query.query_text) + "}" + "},";
        }

        ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
        int colCount = groupByColList.size();
        for (int i = 0; i < colCount; i++) {
            if (i == 0) {
                scriptStr = scriptStr + "doc[" + painlessString(groupByColList.get(i)) + "].value";
            } else {
                scriptStr = scriptStr + " + ' ' + doc[" + painlessString(groupByColList.get(i)) + "].value";
            }
        }

        aggStr = aggStr +
                ",\"aggs\": {" +
                "\"unique_col_val_count_1\": {" +
                "\"cardinality\": {" +
                "\"script\": {" +
                "\"lang\": \"painless\"" +
                ",\"inline\": " + jsonString(scriptStr) +
                "}" +
                "}" +
                "}" +
                "}";

        esRestQueryStr = "{" + queryStr + "\"size\" : 0" + aggStr + "}";
        return esRestQueryStr;
    }

    /**
     * Nests one terms aggregation per group-by column inside the previous one, each ordered by
     * descending count and capped at the page size. aggCloseStr collects two closing braces per
     * level, for the group_by_field object and its aggs object, and is appended after all
     * openings. When group_by_get_hit_doc is true, the innermost level also gets a top_hits
     * aggregation that returns one document.
     */
    private static String getGroupByRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggOpenStr = "";
        String aggCloseStr = "";
        String aggStr = "";
        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {\"query_string\" : {\"query\" : " + jsonString(deParams.viw.query.query_text) + "}" + "},";
        }

        ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
        int colCount = groupByColList.size();
        for (int i = 0; i < colCount; i++) {
            aggOpenStr = aggOpenStr +
                    ",\"aggs\": {" +
                    "\"group_by_field_" + (i + 1) + "\": {" +
                    "\"terms\": {" +
                    "\"field\": " + jsonString(groupByColList.get(i)) +
                    ",\"size\": " + deParams.viw.rtable.page_size +
                    ",\"order\" : {\"_count\" :\"desc\"}" +
                    "}";
            aggCloseStr = aggCloseStr + "}" + "}";

            if (i == colCount - 1 && deParams.viw.query.group_by_get_hit_doc == true) {
                aggOpenStr = aggOpenStr +
                        ",\"aggs\": {" +
                        "\"top_doc_hits\": {" +
                        "\"top_hits\": {" +
                        "\"size\" : 1" +
                        "}" +
                        "}" +
                        "}";
            }
        }

        aggStr = aggOpenStr + aggCloseStr;
        esRestQueryStr = "{" + queryStr + "\"size\" : 0" + aggStr + "}";
        return esRestQueryStr;
    }

    /**
     * Uses a single terms aggregation whose script joins the group-by values with '-'; columns
     * city and state give doc['city'].value + '-' + doc['state'].value. shard_size 100000 lets
     * each shard return many candidate buckets before the top page_size are kept.
     */
    private static String getNavGroupByRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggStr = "";
        String scriptStr = "";
        String includeStr = "";
        String excludeStr = "";
        String orderByType = "_count";
        String order = "desc";

        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {\"query_string\" : {\"query\" : " + jsonString(deParams.viw.query.query_text) + "}" + "},";
        }
        ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
        int sortColCount = deParams.viw.query.sort_col_list.size();
        // Ordering defaults to _count desc. Only when the first sort column equals the first
        // group-by column is its trimmed order used, by _term unless that column is named count
        // (case ignored); sort ["city"] with ["asc "] gives _term asc.
        if (sortColCount > 0) {
            if (deParams.viw.query.sort_col_list.get(0).equals(groupByColList.get(0))) {
                order = deParams.viw.query.sort_col_order.get(0).trim();
                if (!groupByColList.get(0).equalsIgnoreCase("count")) {
                    orderByType = "_term";
                }
            }
        }

        int colCount = groupByColList.size();
        for (int i = 0; i < colCount; i++) {
            if (scriptStr.trim().isEmpty()) {
                scriptStr = scriptStr + "doc[" + painlessString(groupByColList.get(i)) + "].value";
            } else {
                scriptStr = scriptStr + " + '-' + doc[" + painlessString(groupByColList.get(i)) + "].value";
            }
        }

        if (deParams.viw.query.group_by_exclude_list.size() > 0) {
            // The exclude list is inserted as its toString text; nothing is added when it is
            // empty.
            excludeStr = ",\"exclude\": " + deParams.viw.query.group_by_exclude_list.toString();
        }

        aggStr = aggStr +
                ",\"aggs\": {" +
                "\"group_by_field_1\": {" +
                "\"terms\": {" +
                "\"script\": " + jsonString(scriptStr) +
                ",\"size\": " + deParams.viw.rtable.page_size +
                ",\"shard_size\" : 100000" +
                ",\"order\" : {\"" + orderByType + "\" : " + jsonString(order) + "}" +
                excludeStr +
                "}" +
                "}" +
                "}";

        esRestQueryStr = "{" + queryStr + "\"size\" : 0" + aggStr + "}";
        return esRestQueryStr;
    }

    /**
     * Requests the minimum and maximum of aggr_field in one call through the sibling aggregations
     * min_value and max_value, with size 0 so only those values come back.
     */
    private static String getMinMaxRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggStr = "";
        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {\"query_string\" : {\"query\" : " + jsonString(deParams.viw.query.query_text) + "}" + "},";
        }

        aggStr = aggStr +
                ",\"aggs\": {" +
                "\"min_value\": {" +
                "\"min\": {" +
                "\"field\": " + jsonString(deParams.viw.query.aggr_field) +
                "}" +
                "}," +
                "\"max_value\": {" +
                "\"max\": {" +
                "\"field\": " + jsonString(deParams.viw.query.aggr_field) +
                "}" +
                "}" +
                "}";

        esRestQueryStr = "{" + queryStr + "\"size\" : 0" + aggStr + "}";
        return esRestQueryStr;
    }

    /**
     * String.valueOf turns null into the text null before quoting, so a null value becomes the
     * JSON string "null" and not a JSON null.
     */
    private static String jsonString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Wraps a column name in single quotes for painless. Backslashes are escaped before quotes, so
     * the backslashes added for quotes are not doubled. O'Neil becomes 'O\'Neil', which jsonString
     * escapes again for JSON.
     */
    private static String painlessString(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
