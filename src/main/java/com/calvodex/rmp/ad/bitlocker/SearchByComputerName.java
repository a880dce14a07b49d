/*
 * Lists BitLocker recovery entries for one computer, or for every computer whose name matches a
 * search text, 100 distinct OBJECT_GUID values per page. The computer ids come either from
 * COMPUTER_ID or from retrieveParentIdMappings, which reads id-to-name pairs from the domain's
 * object table. Those ids filter PARENT_GUID in a single Elasticsearch request. That request
 * carries a cardinality count for totalHits and a composite aggregation keyed on OBJECT_GUID. The
 * composite's after key is returned so the caller can send it back as START for the next page, and
 * the same id-to-name map fills COMPUTER_NAME on each row.
 */
package com.calvodex.rmp.ad.bitlocker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class to handle bitlocker search by computer
 */
public class SearchByComputerName implements BitlockerSearchMethod {
    /**
     * Exceptions are printed and swallowed, so the returned object may lack data, afterKey or
     * totalHits.
     */
    @Override
    public JSONObject getBitlockerDetails(long domainId, JSONObject req) {

        /**
         * query parameters
         * 'START' : pagination index offset
         * 'COMPUTER_ID' : computer id (optional)
         * 'SEARCH_STRING' : search text (computer name, case insensitive)
         */
        JSONObject resultObject = new JSONObject();

        try {

            Hashtable dateTimeTable = DateTimeUtil.getDateTimeFormats();
            // START is the afterKey of the previous response, an OBJECT_GUID string, not a numeric
            // offset.
            String from = req.optString("START", null);
            int computerId = req.optInt("COMPUTER_ID", -1);
            Map<Integer, String> computerIdVsNameMap = new HashMap<>();

            // A COMPUTER_ID of -1, or no COMPUTER_ID at all, switches to name search, and
            // SEARCH_STRING is then required.
            if (computerId == -1) {
                String computerSearchString = req.getString("SEARCH_STRING");
                computerIdVsNameMap = retrieveParentIdMappings(domainId, computerSearchString);
            } else {
                // Only this id goes into the map, so the filter below becomes a single term query.
                computerIdVsNameMap.put(computerId, BitlockerSearchUtil.getComputerName(computerId, domainId));
            }

            BoolQueryBuilder query = new BoolQueryBuilder();
            ESRetriever retriever = new ESRetriever("bitlockerkey_" + domainId + "_*");

            // A single id uses a term query. Zero or several ids use a terms query over the whole
            // key set.
            if (computerIdVsNameMap.size() == 1) {
                query.must(ESQueryUtil.getTermQueryBuilder("PARENT_GUID", computerIdVsNameMap.keySet().iterator().next()));
            } else {
                query.must(ESQueryUtil.getTermsQueryBuilder("PARENT_GUID", computerIdVsNameMap.keySet()));
            }


            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("total_unique_count", "OBJECT_GUID"));

            retriever.setSize(0);

            //sub aggregator to get distinct bitlocker guids in bucket & topmost result for bucket.
            AggregationBuilder objectGuidAggregation = AggregationBuilders.terms("OBJECT_GUID").field("OBJECT_GUID")
                    .size(10000).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top_hit").size(100).
                            fetchSource(new String[]{"RECOVERY_KEY", "OBJECT_GUID","PARENT_GUID"}, null));

            //composite aggregation to do elastic side paginations
            CompositeValuesSourceBuilder compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_NAME")
                    .field("OBJECT_GUID").order("asc");
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
            sources.add(compositeValuesSourceBuilder);

            // With no START the after key is "0", so the first page holds the guids that sort
            // after "0" in ascending key order.
            if (from == null)
                from = "0";

            // Example: the first call has no START and continues after "0". If the last bucket
            // returned has key G, the response afterKey is G, and a call with START G returns the
            // next 100 guids after G.
            Map<String, Object> afterKey = new HashMap<>();
            afterKey.put("BY_OBJECT_NAME", from);
            CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
            aggregation.size(100);
            aggregation.aggregateAfter(afterKey);
            // Each composite bucket covers one OBJECT_GUID, so the nested terms aggregation has
            // one bucket. Its top hits supply the source document, and only the first hit is read
            // below.
            aggregation.subAggregation(objectGuidAggregation);

            retriever.setAggregation(aggregation);
            retriever.setQuery(query);

            // One request produces both the cardinality and the composite results, and both are
            // read from the same aggregations afterwards.
            retriever.executeWithRetry();
            JSONArray resultList = new JSONArray();
            ParsedComposite aggregationResult = retriever.getAggregations().get("RESULT");

            for (ParsedComposite.ParsedBucket bucket : aggregationResult.getBuckets()) {
                String bitlockerGuid = bucket.getKey().get("BY_OBJECT_NAME").toString();

                Terms byGuid = bucket.getAggregations().get("OBJECT_GUID");
                ParsedTopHits topHits = byGuid.getBuckets().get(0).getAggregations().get("top_hit");
                SearchHit hit = topHits.getHits().getAt(0);

                Map<String, Object> data = hit.getSourceAsMap();
                String recoveryObject = String.valueOf(data.get("RECOVERY_KEY"));
                // The query filters on PARENT_GUID with the map's keys, so this id is expected to
                // be one of those keys.
                Integer parentId = Integer.parseInt(String.valueOf(data.get("PARENT_GUID")));

                JSONObject parsedObject = BitlockerSearchUtil.parseRecoveryKey(new JSONObject(recoveryObject), bitlockerGuid, dateTimeTable);

                parsedObject.put("COMPUTER_NAME", computerIdVsNameMap.get(parentId));

                resultList.put(parsedObject);
            }

            resultObject.put("data", resultList);

            // When Elasticsearch returns no after key, JSON null is written, so the field is
            // present but holds no key to continue from.
            resultObject.put("afterKey", aggregationResult.afterKey() == null ? JSONObject.NULL
                    : aggregationResult.afterKey().get("BY_OBJECT_NAME"));

            ParsedCardinality totalUniqueCount = retriever.getAggregations().get("total_unique_count");

            resultObject.put("totalHits", totalUniqueCount.value());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObject;
    }

    /**
     * method to retrieve the computer id to name mappings
     *
     * @param domainId domain id
     * @param computerName computer name
     * @return hashmap of computer id to computer name
     */
    public Map<Integer, String> retrieveParentIdMappings(long domainId, String computerName) {

        // Maps CURRENTINFO_ID to OBJECT_NAME for rows of the domain's RMPObjCurrentInfo table that
        // match the given name and an OBJECT_TYPE condition. The caller uses these ids as
        // PARENT_GUID filter values in the search.
        Map<Integer, String> computerIdVsNameMap = new HashMap<>();

        String tableName = "RMPObjCurrentInfo_" + domainId;
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "CURRENTINFO_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "OBJECT_NAME"));

        Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_NAME"), computerName, 22, false);
        crit = crit.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), 2, 0));

        query.addSortColumn(new SortColumn(new Column(tableName, "OBJECT_NAME"), true));

        query.setCriteria(crit);

        try {

            // Rows are read through the cached persistence layer, and an empty result leaves the
            // map empty.
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);

            if (!dataObject.isEmpty()) {

                Iterator<Row> rows = dataObject.getRows(tableName);

                while (rows.hasNext()) {

                    Row row = rows.next();

                    // A repeated id would overwrite the earlier name. On any failure the error is
                    // printed and the method returns whatever was mapped so far, which may be an
                    // empty map.
                    Integer parentId = Integer.parseInt(row.get("CURRENTINFO_ID").toString());
                    String objectName = row.get("OBJECT_NAME").toString();

                    computerIdVsNameMap.put(parentId, objectName);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return computerIdVsNameMap;
    }

}
