/*
 * Runs Elasticsearch searches over a set of indices and returns either plain hit maps or grouped
 * rows built from a composite aggregation with one top hit per bucket. Callers set the range, sort
 * fields, query and group-by columns, then call a search method; each search method calls
 * formESRetriever first to build a fresh ESRetriever from that state. Pages starting past row 3000
 * use search-after keys kept in scrollProps, and grouped pages resume from composite after-keys
 * kept in afterKeyProps. Both JSON objects are updated in place so the next call can continue from
 * them. Requests for more than 3000 rows or buckets are fetched in 3000-sized batches until the
 * requested total or the data runs out.
 */
package com.adventnet.sym.adsm.common.server.elasticsearch;

import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESSearchRetriever {

    private static Logger logger = Logger.getLogger(ESSearchRetriever.class.getName());
    private ESRetriever esRetriever;
    private String[] indices;
    /**
     * 1-based: formESRetriever passes startIndex - 1 as the offset, so 1 means the first hit; -1
     * means no range was set.
     */
    private int startIndex = -1;
    private int numOfObjects = -1;
    /**
     * Holds the full requested count when it is above 3000 and -1 otherwise; each batch subtracts
     * its size, and a value above -1 selects the batching loop in retrieveAsList and
     * retrieveGroupByResult.
     */
    private int tempNumOfObjects = -1;
    private boolean isNeedID;
    private BoolQueryBuilder queryBuilder;
    /**
     * Each entry maps FIELD_NAME to a field and SORT_ORDER to a Boolean where true means
     * ascending, as getSortOrder shows; entries keep the order in which they were added.
     */
    private List<HashMap<String, Object>> sortFields = new ArrayList<>();
    private JSONObject scrollProps; //{startIndex=,numOfObjects=,count=,currentPageKey:[],nextPageKey:[]}

    private List<String> groupByCols;
    private List<String> groupBySelectColumns;
    /**
     * Composite after-key from the last grouped response; the next composite aggregation is built
     * with it so it resumes after that bucket.
     */
    private Map<String, Object> afterKey;
    private JSONObject afterKeyProps; //afterKeyProps = {startIndex, numOfObjects, "currentAfterKey", "nextAfterKey"}
    /**
     * Bucket page size for grouped searches; -1 until setAggAfterKeyProps or setAggregationBuilder
     * sets it.
     */
    private int sizeOfGroupByResult = -1;
    private String aggName = "GROUP_BY_COLUMN";

    public ESSearchRetriever (String indexPattern){
        this(indexPattern,false);
    }

    public ESSearchRetriever(String indexPattern, boolean isNeedID){
        // The pattern is resolved to the indices that currently exist, and only those are
        // searched.
        HashSet<String> indicesList = ESUtil.getExistingIndices(indexPattern);
        this.indices = indicesList.toArray(new String[indicesList.size()]);
        this.isNeedID = isNeedID;
    }

    public ESSearchRetriever(String[] indices){
        this(indices,false);
    }

    public ESSearchRetriever(String[] indices,boolean isNeedID){
        this.indices = indices;
        this.isNeedID = isNeedID;
    }

    /**
     * indices stays null here, and every search path calls formESRetriever, which replaces the
     * given retriever.
     */
    public ESSearchRetriever(ESRetriever esRetriever){
        this.esRetriever = esRetriever;
    }

    /**
     * Counts above 3000 keep numOfObjects at 3000 and store the full count in tempNumOfObjects,
     * which turns on batching. Resetting it to -1 first clears batching left over from an earlier
     * call.
     */
    public void setRange(Integer startIndex, Integer numOfObjects){
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
        tempNumOfObjects = -1;
        if(numOfObjects>3000){
            this.numOfObjects = 3000;
            tempNumOfObjects = numOfObjects;
        }


    }

    public void addSortField(String fieldName, boolean sortOrder) {
        HashMap<String, Object> sortField = new HashMap<String, Object>();
        sortField.put("FIELD_NAME",fieldName);
        sortField.put("SORT_ORDER",sortOrder);
        this.sortFields.add(sortField);
    }

    public void setQuery(BoolQueryBuilder queryBuilder){
        this.queryBuilder = queryBuilder;
    }

    /**
     * scrollProps must be non-null before a ranged retrieveAsList call, because page keys are
     * written into it whenever hits come back.
     */
    public void setSearchAfterObjs(JSONObject scrollProps) {
        this.scrollProps = scrollProps;
    }

    public JSONObject getSearchAfter() {
        return this.scrollProps;
    }

    /**
     * A null array gives an empty result; elements are copied in order, and a read error is
     * printed and leaves the elements copied so far.
     */
    private static Object[] toObjectArray(JSONArray array) {
        ArrayList<Object> data = new ArrayList<Object>();
        try {
            if(array != null) {
                for (int i = 0; i < array.length(); i++) {
                    data.add(array.get(i));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return data.toArray();
    }

    /**
     * Compares the requested start with the stored previous page, using the current page size for
     * both steps. For example, with a previous start of 3001 and a size of 3000, a request for
     * 6001 is NEXT. If the stored start was 9001, the same request is PREV. A start whose page
     * reaches count is LAST, and anything else gives an empty string.
     */
    private String getPageOperation() throws JSONException{
        String pageOperation = "";
        Integer prevStartIndex = scrollProps.getInt("startIndex");
        scrollProps.getInt("numOfObjects");
        Integer totalCount = scrollProps.getInt("count");
        if(prevStartIndex + numOfObjects == startIndex) {
            pageOperation = "NEXT";
        }else if(prevStartIndex - numOfObjects== startIndex){
            pageOperation = "PREV";
        }else if(startIndex + numOfObjects >= totalCount) {
            pageOperation = "LAST";
        }
        return pageOperation;
    }

    /**
     * For NEXT the stored nextPageKey is reused. Otherwise a search with every sort reversed is
     * run, and the sort values of the hit just before the requested page become the search-after
     * key. If that search or the hit lookup fails, an empty array is returned.
     */
    private Object[] getSearchAfterObjs() throws JSONException{
        JSONArray objArray = new JSONArray();
        String pageOperation = getPageOperation();
        if(!pageOperation.equalsIgnoreCase("NEXT")) {
            // Search in reverse order to find the sort values that precede the requested page
            ESRetriever retriever = ESHandler.getESRetriever(indices);
            retriever.setQuery(queryBuilder);
            // Two hits beyond a page are fetched so that the index chosen below, at most
            // numOfObjects + 1, can exist.
            retriever.setRange(0, numOfObjects + 2);
            for (HashMap<String, Object> sortField : sortFields) {
                String sortFieldName = (String) sortField.get("FIELD_NAME");
                boolean sortOrder = (Boolean) sortField.get("SORT_ORDER");
                retriever.addSortField(sortFieldName, !sortOrder);
            }
            if(isNeedID) {
                // _id sorts descending here and ascending in formESRetriever, so the tie-breaker
                // is reversed along with the other fields.
                retriever.addSortField("_id", false);
            }
            if(pageOperation.equalsIgnoreCase("PREV")) {
                // For PREV the reversed search starts after the first hit of the current page, so
                // it walks backwards from that page.
                JSONArray currentPageKey = scrollProps.getJSONArray("currentPageKey");
                retriever.setSearchAfter(toObjectArray(currentPageKey));
            }

            try {
                ArrayList<SearchHit> searchHits = retriever.searchAndRetrieve();
                Integer totalCount = scrollProps.getInt("count");
                int lastPageResultCount = (totalCount-startIndex);
                // On a short last page, the key is taken one past the remaining count. For
                // example, with count=7500 and start=6001, the page has 1499 hits, so index 1500
                // is used. Counted from the end, this also holds for a full page that stops one
                // record before the end, so two hits more than a page are fetched.
                int indexToFetch = (lastPageResultCount<numOfObjects || (lastPageResultCount==numOfObjects && !pageOperation.equalsIgnoreCase("PREV")))?lastPageResultCount+1:numOfObjects;
                // PREV with full pages: for a current start of 9001 and a request for 6001,
                // reversed index 0 is hit 9000 and index 3000 is hit 6000. Searching forward after
                // hit 6000 begins at 6001.
                return searchHits.get(indexToFetch).getSortValues();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // NEXT: this is the sort-value list that retrieveAsList stored from the previous page.
            objArray = scrollProps.getJSONArray("nextPageKey");
        }
        return toObjectArray(objArray);
    }

    public void setGroupByColumns(List<String> groupByCols){
        this.groupByCols = groupByCols;
    }

    public void setGroupBySelectColumns(List<String> groupBySelectColumns) {
        this.groupBySelectColumns = groupBySelectColumns;
    }

    /**
     * The aggregation name replaces the default GROUP_BY_COLUMN for later composite aggregations.
     */
    public void setGroupByColumns(List<String> groupByCols,String aggName){
        this.groupByCols = groupByCols;
        this.aggName = aggName;
    }

    /**
     * Uses the same 3000 cap as setRange. afterKeyProps must be non-null, because setAfterKeyMap
     * reads it and the grouped search writes to it.
     */
    public void setAggAfterKeyProps(Integer startIndex, Integer numOfObjects, JSONObject afterKeyProps){
        this.startIndex = startIndex;
        this.sizeOfGroupByResult = numOfObjects;
        tempNumOfObjects = -1;
        if(numOfObjects>3000){
            this.sizeOfGroupByResult = 3000;
            tempNumOfObjects = numOfObjects;
        }
        this.afterKeyProps = afterKeyProps;
    }

    /**
     * When a previous page is recorded and startIndex is above 1, a step back reuses
     * currentAfterKey and any other step uses nextAfterKey. The chosen key is then written back as
     * currentAfterKey. Otherwise afterKey is left unchanged and currentAfterKey is cleared.
     */
    private void setAfterKeyMap(){
        if(!afterKeyProps.isEmpty() && startIndex > 1) {
            String pageOperation = "";
            Integer prevStartIndex = afterKeyProps.getInt("startIndex");
            Integer range = afterKeyProps.getInt("numOfObjects");
            if(prevStartIndex + range == startIndex) {
                pageOperation = "NEXT";
            }else if(prevStartIndex - range == startIndex) {
                pageOperation = "PREV";
            }

            if (pageOperation.equalsIgnoreCase("PREV")){
                afterKey = getMapFromJSONObject(new JSONObject((String) afterKeyProps.get("currentAfterKey")));
            } else {
                afterKey = getMapFromJSONObject(new JSONObject((String) afterKeyProps.get("nextAfterKey")));
            }
            afterKeyProps.put("currentAfterKey", getJSONObjectFromMap(afterKey).toString());
        }else{
            afterKeyProps.put("currentAfterKey","");
        }
    }

    public JSONObject getAggAfterKeyProps(){
        return afterKeyProps;
    }

    /**
     * Records the page just read and then advances startIndex by the page size, so the next
     * formESRetriever sees a NEXT step. For example, start 1 with size 3000 is stored as 1 and
     * startIndex becomes 3001. A null afterKey is stored as an empty JSON object.
     */
    private void updateAfterKeyProps(){
        afterKeyProps.put("startIndex", startIndex);
        afterKeyProps.put("numOfObjects", sizeOfGroupByResult);
        afterKeyProps.put("nextAfterKey", getJSONObjectFromMap(afterKey).toString());
        startIndex = startIndex + sizeOfGroupByResult;
    }

    /**
     * Only top-level keys are copied, and values keep their JSON types; null or empty input gives
     * an empty map.
     */
    private Map<String, Object> getMapFromJSONObject(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        if(obj!=null && !obj.isEmpty()) {
            Iterator iter = obj.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                map.put(key, obj.get(key));
            }
        }
        return map;
    }

    private JSONObject getJSONObjectFromMap(Map<String, Object> map) {
        JSONObject obj = new JSONObject();
        if(map!=null && !map.isEmpty()) {
            for (String key : map.keySet()) {
                obj.put(key, map.get(key));
            }
        }
        return obj;
    }

    /**
     * Returns ASC when exactly one of the stored flag and isInverse is true, otherwise DESC. The
     * first matching entry decides, and a column with no sort entry gives null.
     */
    private SortOrder getSortOrder(String columnName, boolean isInverse){
        for (HashMap<String, Object> sortField : sortFields) {
            String sortFieldName = (String) sortField.get("FIELD_NAME");
            boolean sortOrder = (Boolean) sortField.get("SORT_ORDER");
            if (sortFieldName.equals(columnName)) {
                return ((!isInverse && sortOrder) || (!sortOrder && isInverse))?SortOrder.ASC:SortOrder.DESC;
            }
        }
        return null;
    }

    /**
     * Each group-by column becomes a terms source that keeps a bucket for documents missing the
     * field. Sorted columns are inserted at the front, so for [a,b,c] with a and c sorted the
     * sources come out as [c,a,b].
     */
    private List<CompositeValuesSourceBuilder<?>> constructSourceBuilder(boolean isInverse){
        List<CompositeValuesSourceBuilder<?>> sourceBuilders = new ArrayList<>();
        for(int i=0;i<groupByCols.size();i++){
            String column = groupByCols.get(i);
            SortOrder sortOrder = getSortOrder(column,isInverse);
            SortOrder sortOrderForData = SortOrder.ASC;
            if(sortOrder!=null) {
                sortOrderForData = sortOrder;
            }
            CompositeValuesSourceBuilder builder = (CompositeValuesSourceBuilder) ESQueryUtil.getTermsValuesSourceBuilder(column,sortOrderForData);
            builder.missingBucket(true);
            if(sortOrder!=null) {
                sourceBuilders.add(0, builder); // Sorted columns go first; unsorted columns follow in ascending order.
            }else{
                sourceBuilders.add(builder);
            }
        }
        return sourceBuilders;
    }

    /**
     * When no bucket size was set (-1), grouping starts from the first bucket with pages of 3000
     * and a new afterKeyProps. groupBySelectColumns must be set before this runs, because it is
     * converted to an array.
     */
    private void setAggregationBuilder(){

        if(sizeOfGroupByResult > -1) {
            setAfterKeyMap();
        }else if(sizeOfGroupByResult <= 0){
            sizeOfGroupByResult = 3000;
            afterKeyProps = new JSONObject();
        }
        List<CompositeValuesSourceBuilder<?>> sourceBuilders = constructSourceBuilder(false);
        String[] includeColumns = groupBySelectColumns.toArray(new String[groupBySelectColumns.size()]);

        CompositeAggregationBuilder compositeAgg = (CompositeAggregationBuilder) ESQueryUtil.getCompositeAggregationBuilder(aggName,sourceBuilders,sizeOfGroupByResult,afterKey);
        // Each bucket carries one top hit limited to the select columns; its source becomes
        // COLUMN_VALUES in groupByResultList.
        TopHitsAggregationBuilder topHitsAgg = ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, includeColumns, new String[0]);
        compositeAgg.subAggregation(topHitsAgg);

        esRetriever.addAggregation(compositeAgg);

    }

    /**
     * Builds a new retriever on every call in this order: query, range, sort fields, _id
     * tie-breaker, search-after, then aggregation. An exception is printed and swallowed, so the
     * retriever may be left only partly configured.
     */
    private void formESRetriever(){
        try {
            esRetriever = ESHandler.getESRetriever(indices);
            if(queryBuilder!=null) {
                esRetriever.setQuery(queryBuilder);
            }
            if(startIndex >- 1 && numOfObjects > -1) {
                // A start of 1 maps to offset 0.
                esRetriever.setRange(startIndex - 1, numOfObjects);
            }
            for (HashMap<String, Object> sortField : sortFields) {
                String sortFieldName = (String) sortField.get("FIELD_NAME");
                boolean sortOrder = (Boolean) sortField.get("SORT_ORDER");
                esRetriever.addSortField(sortFieldName, sortOrder);
            }
            if(isNeedID) {
                esRetriever.addSortField("_id", true);
            }
            // Search-after keys are used only for starts past 3000, and only when page keys from
            // an earlier call are present.
            if (startIndex > 3000 && scrollProps != null && scrollProps.length()!=0){
                esRetriever.setSearchAfter(getSearchAfterObjs());
            }
            if(groupByCols!=null && groupByCols.size()>0){
                setAggregationBuilder();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An index past the end falls back to the last hit, and no hits gives null. Callers pass
     * numOfObjects, which is one past a full page, so 3000 hits use index 2999.
     */
    private static Object[] getSortValues(ArrayList<SearchHit> searchHits,int index){
        if(searchHits.size()>0){
            if(index <=searchHits.size()-1) {
                return searchHits.get(index).getSortValues();
            }else {
                return searchHits.get(searchHits.size() - 1).getSortValues();
            }
        }else{
            return null;
        }
    }

    public ArrayList<Map<String, Object>> searchAndRetrieveAsList() {
        formESRetriever();
        return retrieveAsList();
    }

    /**
     * There are three modes: batching when more than 3000 rows were asked for, a single ranged
     * page, or every hit in pages of 3000 when no range was set.
     */
    public ArrayList<Map<String, Object>> retrieveAsList(){
        ArrayList<Map<String, Object>> resultList = new ArrayList<>();
        try {
            if(tempNumOfObjects > -1){
                while(true){
                    ArrayList<SearchHit> searchHits = esRetriever.searchAndRetrieve();

                    if(searchHits.size() > 0) {
                        // The first hit's sort values become currentPageKey and the last hit's
                        // become nextPageKey. These are stored with this page's start so the next
                        // request can be recognised as NEXT or PREV.
                        JSONArray currentPageKey = new JSONArray(Arrays.asList(getSortValues(searchHits,0)));
                        JSONArray nextPageKey = new JSONArray(Arrays.asList(getSortValues(searchHits,numOfObjects)));
                        scrollProps.put("startIndex", startIndex);
                        scrollProps.put("numOfObjects", numOfObjects);
                        scrollProps.put("currentPageKey", currentPageKey);
                        scrollProps.put("nextPageKey", nextPageKey);
                    }

                    resultList.addAll(esRetriever.searchAndRetrieveAsList());
                    // The start is advanced before the retriever is rebuilt. For a request of
                    // 7500, the second batch starts at 3001, and since 1 + 3000 equals 3001,
                    // getSearchAfterObjs takes the stored nextPageKey.
                    startIndex = startIndex+numOfObjects;
                    tempNumOfObjects = tempNumOfObjects-numOfObjects;

                    // Stops on a short batch or once the requested total has been reached.
                    if(searchHits.size()<numOfObjects || tempNumOfObjects <= 0){
                        break;
                    }else {
                        formESRetriever();
                    }
                }
            }else if(startIndex > -1 && numOfObjects > -1) {
                ArrayList<SearchHit> searchHits = esRetriever.searchAndRetrieve();

                if(searchHits.size() > 0) {
                    JSONArray currentPageKey = new JSONArray(Arrays.asList(getSortValues(searchHits,0)));
                    JSONArray nextPageKey = new JSONArray(Arrays.asList(getSortValues(searchHits,numOfObjects)));
                    scrollProps.put("startIndex", startIndex);
                    scrollProps.put("numOfObjects", numOfObjects);
                    scrollProps.put("currentPageKey", currentPageKey);
                    scrollProps.put("nextPageKey", nextPageKey);
                }

                resultList = esRetriever.searchAndRetrieveAsList();
            }else{
                // No range given: fetch everything in pages of 3000 using search-after
                startIndex = 1;
                numOfObjects = 3000;
                JSONArray nextPageKey = new JSONArray();
                esRetriever.setRange(startIndex - 1, numOfObjects);
                while (true) {
                    if(nextPageKey.length()!=0) {
                        // From the second page on, the search continues after the last hit of the
                        // previous page.
                        esRetriever.setSearchAfter(toObjectArray(nextPageKey));
                    }
                    ArrayList<SearchHit> searchHits = esRetriever.searchAndRetrieve();
                    if(searchHits.size() > 0) {
                        nextPageKey = new JSONArray(Arrays.asList(getSortValues(searchHits,numOfObjects)));
                    }
                    resultList.addAll(esRetriever.searchAndRetrieveAsList());
                    startIndex = startIndex + numOfObjects;
                    if (searchHits.size() < numOfObjects) {
                        break;
                    } else {
                        formESRetriever();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * The retriever is rebuilt first; any failure gives 0.
     */
    public Long getResultCount(){
        Long count = 0L;
        try{
            formESRetriever();
            count = esRetriever.getResultSize();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts the distinct combinations of the group-by columns, with no value type given for any
     * column; any failure gives 0.
     */
    public Long getGroupByResultCount(){
        Long count = 0L;
        try{
            formESRetriever();
            Map<String, ValueType> fields = new HashMap<String, ValueType>();
            for(int i=0;i<groupByCols.size();i++){
                fields.put(groupByCols.get(i),null);
            }

            count = esRetriever.getAggregationResultSize(fields);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the configured retriever without running a search.
     */
    public ESRetriever getESRetriever(){
        formESRetriever();
        return esRetriever;
    }

    public ArrayList<Map<String, Object>> searchAndRetrieveGroupByResult() {
        formESRetriever();
        return retrieveGroupByResult();
    }

    /**
     * Uses the same three modes as retrieveAsList. Between batches, formESRetriever resumes from
     * the afterKey that groupByResultList has just recorded.
     */
    public ArrayList<Map<String, Object>> retrieveGroupByResult(){
        ArrayList<Map<String, Object>> resultList = new ArrayList<>();
        try{
            if(tempNumOfObjects>-1){
                while(true){
                    ArrayList<Map<String, Object>> temp = groupByResultList();
                    resultList.addAll(temp);
                    tempNumOfObjects = tempNumOfObjects - sizeOfGroupByResult;
                    if(temp.size() < sizeOfGroupByResult || tempNumOfObjects <= 0){
                        break;
                    }else{
                        formESRetriever();
                    }
                }
            }else if(startIndex > -1 && sizeOfGroupByResult > -1) {
                // A single page of buckets, starting from the after-key chosen in setAfterKeyMap.
                return groupByResultList();
            }else{
                startIndex = 1;
                sizeOfGroupByResult = 3000;
                while(true) {
                    ArrayList<Map<String, Object>> temp = groupByResultList();
                    resultList.addAll(temp);
                    startIndex = startIndex + sizeOfGroupByResult;
                    if(temp.size() < sizeOfGroupByResult) {
                        break;
                    }else{
                        formESRetriever();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Each composite aggregation's buckets become maps holding COLUMN_VALUES, the source of the
     * bucket's single top hit, and COUNT, the bucket's document count. The after-key is saved and
     * the page is recorded before returning. A failure returns whatever rows were built.
     */
    private ArrayList<Map<String, Object>> groupByResultList() {
        ArrayList<Map<String, Object>> resultList = new ArrayList<>();
        try {
            esRetriever.searchAndRetrieve();
            Aggregations aggregations = esRetriever.getAggregations();

            for (Aggregation agg : aggregations.asList()) {
                if (agg instanceof CompositeAggregation) {
                    CompositeAggregation compAggs = (CompositeAggregation) agg;
                    afterKey = compAggs.afterKey();
                    List<? extends CompositeAggregation.Bucket> buckets = compAggs.getBuckets();
                    for (int i = 0; i < buckets.size(); i++) {
                        Map<String, Object> bucketData = new HashMap<>();
                        Map<String, Object> colValues = ((ParsedTopHits) buckets.get(i).getAggregations().get("TOP_HITS")).getHits().getHits()[0].getSourceAsMap();
                        long count = buckets.get(i).getDocCount();
                        bucketData.put("COLUMN_VALUES", colValues);
                        bucketData.put("COUNT", count);
                        resultList.add(bucketData);
                    }
                    updateAfterKeyProps();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return resultList;
    }

}
