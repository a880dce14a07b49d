/*
 * Lists BitLocker recovery entries for one domain, one page of up to 100 distinct OBJECT_GUID
 * values at a time, optionally narrowed to a recovery key phrase. It sends two Elasticsearch
 * requests through one ESRetriever. The first counts distinct OBJECT_GUID values for totalHits.
 * The second buckets by OBJECT_GUID, keeps one stored document per bucket and slices the buckets
 * with a bucket sort. BitlockerSearchUtil turns each document into a result row, and each computer
 * name is looked up once per parent id.
 */
package com.calvodex.rmp.ad.bitlocker;

import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.DateTimeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class to handle bitlocker search by bitlocker recovery guid
 */
public class SearchByBitlockerId implements BitlockerSearchMethod {
    /**
     * Any exception, such as a missing SEARCH_STRING or a non-numeric START, is caught below, so
     * the caller gets back an empty or partly filled object instead of an error.
     */
    @Override
    public JSONObject getBitlockerDetails(long domainId, JSONObject req) {

        /**
         * query parameters
         * 'START' : pagination index offset
         * 'SEARCH_STRING' : search text bitlocker guid
         */
        JSONObject resultObject = new JSONObject();

        try {

            Hashtable dateTimeTable = DateTimeUtil.getDateTimeFormats();
            String fromString = req.optString("START", "0");
            // START is a bucket offset, not a page number: START "200" returns buckets 200 to 299
            // of the ordered terms list.
            int from = Integer.parseInt(fromString);
            String bitlockerIdSearchString = req.getString("SEARCH_STRING");

            ESRetriever retriever = new ESRetriever("bitlockerkey_" + domainId + "_*");

            BoolQueryBuilder query = new BoolQueryBuilder();

            // An empty search string leaves the retriever with no query set.
            if (!bitlockerIdSearchString.equals("")) {
                // escape backslashes and quotes so the text stays inside the quoted phrase
                String escapedSearchString = bitlockerIdSearchString.replace("\\", "\\\\").replace("\"", "\\\"");
                // For example, the input a"b becomes RECOVERY_KEY:"a\"b", so the quote stays
                // inside the phrase.
                String searchString = "RECOVERY_KEY:\"" + escapedSearchString + "\"";
                QueryStringQueryBuilder queryStringQuery = QueryBuilders.queryStringQuery(searchString).analyzeWildcard(true).field("RECOVERY_KEY");
                query.must(queryStringQuery);
                retriever.setQuery(query);
            }

            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("total_unique_count", "OBJECT_GUID"));

            // Size 0 asks only for aggregations, so no plain search hits are returned.
            retriever.setSize(0);

            retriever.executeWithRetry();
            ParsedCardinality totalUniqueCount = retriever.getAggregations().get("total_unique_count");

            // Paging can only reach the first 10000 terms buckets. The bucket_sort has no sort
            // fields, so it keeps the terms order and only applies from and a size of 100.
            TermsAggregationBuilder aggregation = AggregationBuilders.terms("unique_guids").field("OBJECT_GUID")
                    .size(10000).subAggregation(AggregationBuilders.topHits("top_hit").size(1).fetchSource(new String[]{"RECOVERY_KEY","OBJECT_GUID","PARENT_GUID"},null)).
                    subAggregation(PipelineAggregatorBuilders.bucketSort("pagination", Collections.emptyList()).from(from).size(100));

            retriever.setAggregation(aggregation);

            retriever.executeWithRetry();

            JSONArray resultList = new JSONArray();
            ParsedTerms aggregationResult = retriever.getAggregations().get("unique_guids");

            Map<Integer, String> cnIdVsNameMap = new HashMap<>();

            for (Terms.Bucket bucket : aggregationResult.getBuckets()) {
                String bitlockerGuid = bucket.getKeyAsString();
                ParsedTopHits topHits = bucket.getAggregations().get("top_hit");
                SearchHit hit = topHits.getHits().getAt(0);
                Map<String, Object> data = hit.getSourceAsMap();
                String recoveryObject = String.valueOf(data.get("RECOVERY_KEY"));
                // RECOVERY_KEY holds a JSON string and PARENT_GUID a numeric id. If either fails
                // to parse, the whole page is abandoned through the catch.
                Integer parentId = Integer.parseInt(String.valueOf(data.get("PARENT_GUID")));

                JSONObject parsedObject = BitlockerSearchUtil.parseRecoveryKey(new JSONObject(recoveryObject), bitlockerGuid, dateTimeTable);

                // Caches each name by parent id, so a computer with several keys needs only one
                // lookup.
                if (!cnIdVsNameMap.containsKey(parentId))
                    cnIdVsNameMap.put(parentId, BitlockerSearchUtil.getComputerName(parentId, domainId));

                parsedObject.put("COMPUTER_NAME", cnIdVsNameMap.get(parentId));

                resultList.put(parsedObject);
            }

            resultObject.put("data", resultList);

            // This count comes from the first request, and Elasticsearch cardinality is
            // approximate, so it can differ slightly from the number of rows reachable by paging.
            resultObject.put("totalHits", totalUniqueCount.value());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObject;

    }
}
