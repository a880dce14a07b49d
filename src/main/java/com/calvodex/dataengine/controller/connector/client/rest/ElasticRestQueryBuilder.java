/*
 * Turns the view parameters' query settings into Elasticsearch search request bodies, written as
 * JSON text. getRestQueryString picks a builder from the query type: plain search, min/max stats,
 * a scripted terms grouping or a scripted cardinality count. The other listed types throw, and a
 * missing query object or an unlisted type yields null. Each builder assembles the body by string
 * concatenation and JSON-escapes the values it quotes. The aggregation builders share one shape:
 * an optional query_string clause, then size 0 so that only aggregations come back, then an aggs
 * block.
 */
package com.calvodex.dataengine.controller.connector.client.rest;

import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;

import org.json.JSONObject;

public class ElasticRestQueryBuilder {

    public static String getRestQueryString(DEParams deParams) throws Exception {

        String esRestQueryStr = null;

            if (deParams.viw.query.obj != null) {
                switch (deParams.viw.query.obj.getQueryType()) {
                    case SEARCH_ONLY:
                        esRestQueryStr = getSearchOnlyRestQueryString(deParams);
                        break;
                    case COUNT:
                        throw new Exception("Query type not handled!");
                    case AGGR_STATS:
                        esRestQueryStr = getMinMaxRestQueryString(deParams);
                        break;
                    case AGGR_TERMS_COUNT:
                        // AGGR_TERMS_COUNT is served by the navigation builder, which groups on
                        // one scripted key rather than on nested per-column terms.
                        esRestQueryStr = getNavGroupByRestQueryString(deParams);
                        break;
                    case AGGR_TERMS_STATS:
                        throw new Exception("Query type not handled!");
                    case UNIQUE_COUNT:
                        esRestQueryStr = getUniqueCountRestQueryString(deParams);
                        break;
                    case AGGR_TERMS_DATE_HISTOGRAM:
                        throw new Exception("Query type not handled!");
                    case AGGR_DATE_HISTOGRAM:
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
     * Produces a quoted and escaped JSON string literal. Non-string values go through
     * String.valueOf first, so a null becomes the quoted text null rather than a JSON null.
     */
    private static String quote(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Escapes a field name for use inside a single-quoted Painless string. Backslashes are doubled
     * before quotes are escaped, because otherwise the backslash added for a quote would itself be
     * doubled; for example it's becomes it\'s.
     */
    private static String scriptFieldName(String name) {
        return name.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String getSearchOnlyRestQueryString(DEParams deParams) {

        String searchAfterStr = "";
        String sortColStr = "";

        // search_after is inserted as its own toString output, unquoted, so that output must
        // already be valid JSON, such as an array of sort values.
        if (deParams.viw.query.search_after != null) {
            searchAfterStr = ",\"search_after\":" + deParams.viw.query.search_after.toString();
        }

        int sortColCount = deParams.viw.query.sort_col_list.size();

        // sort_col_order is read at the same index, so it needs at least as many entries as
        // sort_col_list. Columns a,b with orders asc,desc give ,{"a" : "asc"},{"b" : "desc"}.
        for (int i = 0; i < sortColCount; i++) {
            sortColStr += ",{" + quote(deParams.viw.query.sort_col_list.get(i)) + " : " + quote(deParams.viw.query.sort_col_order.get(i)) + "}";
        }

        // substring(1) drops the comma in front of the first entry before the entries are wrapped
        // in the sort array.
        if (sortColCount > 0) {
            sortColStr = ",\"sort\" : [" + sortColStr.substring(1) + "]";
        }

        // With no query text the search matches every document. from is fixed at 0, so paging past
        // the first page relies on search_after, and page_size sets how many hits come back.
        String queryStr = "{" +
                "\"query\" : {" +
                (deParams.viw.query.query_text == null ? "\"match_all\" : {}" :
                "\"query_string\" : {" +
                "\"query\" : " + quote(deParams.viw.query.query_text) +
                "}") +
                "}" +
                sortColStr +
                searchAfterStr +
                ",\"from\" : 0," +
                "\"size\" : " + deParams.viw.rtable.page_size +
                "}";
        return queryStr;
    }

    /**
     * Counts distinct combinations of the group-by columns with a cardinality aggregation over a
     * Painless script that joins the column values with a space; columns x and y give
     * doc['x'].value + ' ' + doc['y'].value.
     */
    private static String getUniqueCountRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggStr = "";
        String scriptStr = "";

        // When present, queryStr ends with a comma so the size entry can follow it directly; when
        // it is absent the body starts at size.
        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {" +
                    "\"query_string\" : {" +
                    "\"query\" : " + quote(deParams.viw.query.query_text) +
                    "}" +
                    "},";
        }

        ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
        int colCount = groupByColList.size();

        for(int i = 0; i < colCount; i++) {
            if (i == 0) {
                scriptStr += "doc['" + scriptFieldName(groupByColList.get(i)) + "'].value" ;
            } else {
                scriptStr += " + ' ' + doc['" + scriptFieldName(groupByColList.get(i)) + "'].value" ;
            }
        }

        aggStr += ",\"aggs\": {" +
                "\"unique_col_val_count_1\": {" +
                "\"cardinality\": {" +
                "\"script\": {" +
                "\"lang\": \"painless\"," +
                "\"inline\": " + quote(scriptStr) +
                "}" +
                "}" +
                "}" +
                "}";

        esRestQueryStr = "{" +
                queryStr +
                "\"size\" : 0" +
                aggStr +
                "}";

        return esRestQueryStr;
    }

    /**
     * Builds one terms aggregation per group-by column, each nested in the previous one's aggs,
     * and every level keeps page_size buckets ordered by descending document count.
     */
    private static String getGroupByRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggOpenStr = "";
        String aggCloseStr = "";
        String aggStr = "";

        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {" +
                    "\"query_string\" : {" +
                    "\"query\" : " + quote(deParams.viw.query.query_text) +
                    "}" +
                    "},";
        }

        ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
        int colCount = groupByColList.size();

        // Opening text builds up in aggOpenStr and two closing braces per level build up in
        // aggCloseStr, and the two are joined only after the loop. For columns a and b this gives
        // group_by_field_1 on a containing group_by_field_2 on b, followed by four closing braces.
        for(int i = 0; i < colCount; i++) {
            aggOpenStr += ",\"aggs\": {" +
                    "\"group_by_field_" + (i+1) + "\": {" +
                    "\"terms\": {" +
                    "\"field\": " + quote(groupByColList.get(i)) + "," +
                    "\"size\": " + deParams.viw.rtable.page_size + "," +
                    "\"order\" : {\"_count\" :\"desc\"}" +
                    "}";

            aggCloseStr += "}}";

            // When group_by_get_hit_doc is set, the innermost bucket also gets a top_hits
            // aggregation that returns one sample document per final group. That block closes
            // itself, so it needs no entry in aggCloseStr.
            if (i == (colCount-1) && deParams.viw.query.group_by_get_hit_doc) {
                aggOpenStr += ",\"aggs\": {" +
                        "\"top_doc_hits\": {" +
                            "\"top_hits\": {\"size\" : 1}" +
                        "}" +
                        "}";
            }
        }

        aggStr = aggOpenStr +
                    aggCloseStr;

        esRestQueryStr = "{" +
                queryStr +
                "\"size\" : 0" +
                aggStr +
                "}";

        return esRestQueryStr;
    }

    /**
     * Groups with a single terms aggregation keyed by a Painless script that joins all group-by
     * column values with '-', so each bucket is one combination of values, e.g. doc['x'].value +
     * '-' + doc['y'].value.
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
            queryStr = "\"query\" : {" +
                    "\"query_string\" : {" +
                    "\"query\" : " + quote(deParams.viw.query.query_text) +
                    "}" +
                    "},";
        }

        ArrayList<String> groupByColList = deParams.viw.query.obj.getGroupByColList();
        int sortColCount = deParams.viw.query.sort_col_list.size();

        // Bucket order follows the first sort column only when that column is also the first
        // group-by column. Its trimmed direction then replaces desc, and the key switches from
        // _count to _term unless the column is named count (in any case); sorting on region asc
        // groups as {"_term" : "asc"}. With sort columns present, groupByColList must be non-empty
        // or get(0) throws.
        if (sortColCount > 0 && deParams.viw.query.sort_col_list.get(0).equals(groupByColList.get(0))) {
            order = deParams.viw.query.sort_col_order.get(0).trim();
            if (!groupByColList.get(0).equalsIgnoreCase("count")) {
                orderByType = "_term";
            }
        }

        int colCount = groupByColList.size();

        for(int i = 0; i < colCount; i++) {
            // An empty scriptStr marks the first column, which is added without a separator.
            if (scriptStr.trim().isEmpty()) {
                scriptStr += "doc['" + scriptFieldName(groupByColList.get(i)) + "'].value" ;
            } else {
                scriptStr += " + '-' + doc['" + scriptFieldName(groupByColList.get(i)) + "'].value" ;
            }
        }

        // The exclude list is written out through its own toString, unquoted, so its entries must
        // already print as JSON values.
        if (deParams.viw.query.group_by_exclude_list.size() > 0) {
            excludeStr = ",\"exclude\": " + deParams.viw.query.group_by_exclude_list.toString();
        }

        // shard_size 100000 asks each shard for up to that many candidate buckets before the top
        // page_size are kept, which makes counts more accurate across shards.
        aggStr += ",\"aggs\": {" +
                "\"group_by_field_1\": {" +
                "\"terms\": {" +
                "\"script\": " + quote(scriptStr) + "," +
                "\"size\": " + deParams.viw.rtable.page_size + "," +
                "\"shard_size\" : 100000," +
                "\"order\" : {" + quote(orderByType) + " : " + quote(order) + "}" + excludeStr +
                "}" +
                "}" +
                "}";

        esRestQueryStr = "{" +
                queryStr +
                "\"size\" : 0" +
                aggStr +
                "}";

        return esRestQueryStr;
    }

    /**
     * Returns the smallest and largest value of aggr_field among the matching documents, as the
     * min_value and max_value aggregations.
     */
    private static String getMinMaxRestQueryString(DEParams deParams) {
        String esRestQueryStr = "";
        String queryStr = "";
        String aggStr = "";

        if (deParams.viw.query.query_text != null) {
            queryStr = "\"query\" : {" +
                    "\"query_string\" : {" +
                    "\"query\" : " + quote(deParams.viw.query.query_text) +
                    "}" +
                    "},";
        }

        aggStr += ",\"aggs\": {" +
                    "\"min_value\": {" +
                        "\"min\": {" +
                            "\"field\": " + quote(deParams.viw.query.aggr_field) +
                        "}" +
                    "}," +
                    "\"max_value\": {" +
                        "\"max\": {" +
                            "\"field\": " + quote(deParams.viw.query.aggr_field) +
                        "}" +
                    "}" +
                "}";

        esRestQueryStr = "{" +
                queryStr +
                "\"size\" : 0" +
                aggStr +
                "}";

        return esRestQueryStr;
    }
}
