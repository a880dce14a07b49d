/*
 * Builds a search description from a transport request. build first requires query and
 * dr_name_list, resolves each named repository and gathers its blocks for the optional time range,
 * then fills the optional select, paging, sort, time zone, business-hour, search-after and
 * aggregation settings. Client field names pass through the alias helpers, which search the
 * resolved repositories in list order, so the repositories are stored before any field is
 * converted. The outer setters are private, so only build fills a request. The nested Aggregation
 * holds at most one aggregation, chosen by a per-kind builder.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import com.calvodex.adap.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.adap.dataengine.xnode.datarepository.DRBlock;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come only from build because the constructor is private; any field whose request key
 * is absent keeps its null initial value.
 */
public class SearchRequest {

    /**
     * Both identifiers are copied unchanged from the incoming transport request and are final.
     */
    private final long requestId;
    private final String actionType;

    private String query = null;

    /**
     * Both bounds are set together or not at all, so either both are null or both hold the
     * request's values.
     */
    private Long rangeFrom = null;
    private Long rangeTo = null;

    /**
     * Paging is likewise set only when offset and size are both present.
     */
    private Integer offset = null;
    private Integer size = null;

    private List<String> sortFields = null;
    private List<String> sortOrders = null;
    /**
     * Holds the blocks of every listed repository within the range, appended in the order the
     * repositories were named.
     */
    private List<DRBlock> refDRBlocks = null;
    private List<String> selectFields = null;

    private String searchAfter = null;

    /* BIZ HR Search */
    private Integer businessHour = null;
    private Integer businessHourFrom = null;
    private Integer businessHourTo = null;
    private List<Integer> businessDays = null;
    private String timeZoneId = null;

    /**
     * The order of this list matters, because alias resolution stops at the first repository that
     * knows a field.
     */
    private List<DataRepository> dataRepositories = null;

    /**
     * Created eagerly so aggregation() never returns null; with no aggr key it stays at type NONE.
     */
    private Aggregation aggregation = new Aggregation();

    private SearchRequest(long requestId, String actionType) {
        this.requestId = requestId;
        this.actionType = actionType;
    }

    /**
     * Reads the keys in a fixed order because every field conversion needs dataRepositories, which
     * is set before the select, sort and aggregation steps. If query or dr_name_list is missing,
     * nothing is read and the exception at the end is thrown.
     */
    public static SearchRequest build(TransportRequest request) throws Exception {

        SearchRequest searchRequest = new SearchRequest(request.requestId(), request.actionType());

        /* validate all required parameters */
        if (request.has("query")
                && request.has("dr_name_list")) {

            searchRequest.query(request.getString("query"));

            if (request.has("range_from")
                    && request.has("range_to")) {

                // Read before the repository loop, so the blocks below are filtered by these
                // values, or by nulls when the pair is incomplete.
                searchRequest.rangeFrom(request.getLong("range_from"));
                searchRequest.rangeTo(request.getLong("range_to"));
            }

            JSONArray jDrInstanceList = request.getJSONArray("dr_name_list");
            int instanceCount = jDrInstanceList.length();
            List<DRBlock> refDRBlockList = new ArrayList<>();
            List<DataRepository> drList = new ArrayList<>();
            DataRepository dataRepository = null;
            // For dr_name_list ["a","b"], blocks of "a" come first, then blocks of "b", and the
            // repository list is [a, b].
            for (int i = 0; i < instanceCount; i++) {
                dataRepository = DataRepositoryManager.getDataRepository(jDrInstanceList.getString(i));
                refDRBlockList.addAll(dataRepository.getBlocksInRange(searchRequest.rangeFrom(), searchRequest.rangeTo()));
                drList.add(dataRepository);
            }
            searchRequest.refDRBlocks(refDRBlockList);
            searchRequest.dataRepositories(drList);

            if (request.has("select_fields")) {
                JSONArray jSelectFieldList = request.getJSONArray("select_fields");
                List<String> selectFieldList = new ArrayList<>();
                for (int i = 0; i < jSelectFieldList.length(); i++) {
                    selectFieldList.add(jSelectFieldList.getString(i));
                }
                // Unresolvable names are kept as given by the list overload, so a bad select field
                // does not fail the request.
                searchRequest.selectFields(convertAliasToActualColName(selectFieldList, searchRequest.dataRepositories()));
            } else {
                // With no select_fields, the default is the index field names of the first listed
                // repository only. These are still run through alias conversion, which can resolve
                // them against an earlier repository in the list. An empty dr_name_list makes
                // get(0) throw IndexOutOfBoundsException here.
                DataRepository repo = drList.get(0);
                searchRequest.selectFields(convertAliasToActualColName(repo.schema().getIndexFieldNames(), searchRequest.dataRepositories()));
            }

            if (request.has("time_zone_id")) {
                searchRequest.timeZoneId(request.getString("time_zone_id"));
            }

            /* BIZ HOUR Search */
            if (request.has("business_hour")) {
                int businessHour = request.getInt("business_hour");
                // Only the values 1 and 2 enable business-hour filtering; any other value leaves
                // all four business-hour fields null. Once enabled, business_hour_from,
                // business_hour_to and business_days are all read.
                if (businessHour == 1 || businessHour == 2) {
                    searchRequest.businessHour(businessHour);
                    searchRequest.businessHourFrom(request.getInt("business_hour_from"));
                    searchRequest.businessHourTo(request.getInt("business_hour_to"));
                    JSONArray jDayList = request.getJSONArray("business_days");
                    List<Integer> dayList = new ArrayList<>();
                    for (int i = 0; i < jDayList.length(); i++) {
                        dayList.add(jDayList.getInt(i));
                    }
                    searchRequest.businessDays(dayList);
                }
            }

            // A lone offset or a lone size is ignored.
            if (request.has("offset")
                    && request.has("size")) {
                searchRequest.offset(request.getInt("offset"));
                searchRequest.size(request.getInt("size"));
            }

            // Only sort_fields gates this block, so sort_orders is read whenever sort fields are
            // given. The two lists are kept separately and their lengths are not compared.
            if (request.has("sort_fields")) {

                JSONArray jSortColList = request.getJSONArray("sort_fields");
                List<String> sortColList = new ArrayList<>();

                for (int i = 0; i < jSortColList.length(); i++) {
                    sortColList.add(jSortColList.getString(i));
                }

                JSONArray jSortOrderList = request.getJSONArray("sort_orders");
                List<String> sortOrderList = new ArrayList<>();

                for (int i = 0; i < jSortOrderList.length(); i++) {
                    sortOrderList.add(jSortOrderList.getString(i));
                }

                // Sort fields are converted like select fields, keeping any name that cannot be
                // resolved, while the sort orders are stored as given.
                searchRequest.sortFields(convertAliasToActualColName(sortColList, searchRequest.dataRepositories()));
                searchRequest.sortOrders(sortOrderList);
            }

            if (request.has("search_after")) {
                searchRequest.searchAfter(request.getString("search_after"));
            }

            // Only one aggregation is built: the first key returned by keys(). Any other keys in
            // the object are ignored, and an unrecognised first key leaves the aggregation at
            // NONE.
            if (request.has("aggr")) {
                JSONObject jAggr = request.getJSONObject("aggr");
                if (jAggr.length() > 0) {
                    String aggrKey = jAggr.keys().next();
                    if (aggrKey.equals("min")) {
                        buildMinAggregation(searchRequest, jAggr);
                    } else if (aggrKey.equals("max")) {
                        buildMaxAggregation(searchRequest, jAggr);
                    } else if (aggrKey.equals("sum")) {
                        buildSumAggregation(searchRequest, jAggr);
                    } else if (aggrKey.equals("avg")) {
                        buildAvgAggregation(searchRequest, jAggr);
                    } else if (aggrKey.equals("stats")) {
                        buildStatsAggregation(searchRequest, jAggr);
                    } else if (aggrKey.equals("date_histogram")) {
                        buildDateHistogramAggregation(searchRequest, jAggr);
                    } else if (aggrKey.equals("terms_count")) {
                        buildTermsAggregation(searchRequest, jAggr, "terms_count");
                    } else if (aggrKey.equals("terms_stats")) {
                        buildTermsAggregation(searchRequest, jAggr, "terms_stats");
                    } else if (aggrKey.equals("terms_date_histogram")) {
                        buildTermsAggregation(searchRequest, jAggr, "terms_date_histogram");
                    } else if (aggrKey.equals("terms_summary")) {
                        buildTermsAggregation(searchRequest, jAggr, "terms_summary");
                    }
                }
            }

            return searchRequest;
        }
        // Reached only when the mandatory pair is incomplete; a successful build returns inside
        // the if block.
        throw new Exception("Error while processing search-request, missing some mandatory request parameters(query|dr_name_list)");
    }

    /**
     * Like the other single-field builders, this uses the String overload of alias conversion, so
     * an unknown field throws NoSuchElementException rather than being kept. The varargs fields
     * setter then stores it as a one-element list.
     */
    private static void buildMinAggregation(SearchRequest searchRequest, JSONObject jAggr) throws Exception {
        JSONObject jMinAggr = jAggr.getJSONObject("min");
        if (!jMinAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.MIN_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jMinAggr.getString("field"), searchRequest.dataRepositories()));
    }

    private static void buildMaxAggregation(SearchRequest searchRequest, JSONObject jAggr) throws Exception {
        JSONObject jMaxAggr = jAggr.getJSONObject("max");
        if (!jMaxAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.MAX_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jMaxAggr.getString("field"), searchRequest.dataRepositories()));
    }

    private static void buildSumAggregation(SearchRequest searchRequest, JSONObject jAggr) throws Exception {
        JSONObject jSumAggr = jAggr.getJSONObject("sum");
        if (!jSumAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.SUM_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jSumAggr.getString("field"), searchRequest.dataRepositories()));
    }

    private static void buildAvgAggregation(SearchRequest searchRequest, JSONObject jAggr) throws Exception {
        JSONObject jAvgAggr = jAggr.getJSONObject("avg");
        if (!jAvgAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.AVG_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jAvgAggr.getString("field"), searchRequest.dataRepositories()));
    }

    private static void buildStatsAggregation(SearchRequest searchRequest, JSONObject jAggr) throws Exception {
        JSONObject jStatsAggr = jAggr.getJSONObject("stats");
        if (!jStatsAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.STATS_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jStatsAggr.getString("field"), searchRequest.dataRepositories()));
    }

    /**
     * time_interval is mandatory. time_field is optional and is converted only when present;
     * otherwise timeField stays null.
     */
    private static void buildDateHistogramAggregation(SearchRequest searchRequest, JSONObject jAggr) throws Exception {
        JSONObject jDateAggr = jAggr.getJSONObject("date_histogram");
        if (!jDateAggr.has("time_interval")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(time_interval)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.DATE_HISTOGRAM_AGGREGATION);
        searchRequest.aggregation().timeInterval(jDateAggr.getString("time_interval"));
        if (jDateAggr.has("time_field")) {
            searchRequest.aggregation().timeField(convertAliasToActualColName(jDateAggr.getString("time_field"), searchRequest.dataRepositories()));
        }
    }

    /**
     * The fields array must exist and be non-empty. Only the first field's data type is looked up,
     * using the name as sent before conversion, and that one type drives the numeric and
     * floating-point choice for the whole aggregation.
     */
    private static void buildTermsAggregation(SearchRequest searchRequest, JSONObject jAggr, String termKey) throws Exception {
        JSONObject jTermsAggr = jAggr.getJSONObject(termKey);
        if (!jTermsAggr.has("fields")
                || jTermsAggr.getJSONArray("fields").length() == 0) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(fields)");
        }
        JSONArray jFields = jTermsAggr.getJSONArray("fields");
        int fieldsLen = jFields.length();
        // NOTE: Assuming first field datatype corresponds to rest of the fields
        DRFieldDataType firstFieldDataType = DataRepositoryManager.getFieldType(jFields.getString(0), searchRequest.dataRepositories());
        if (firstFieldDataType == null) {
            throw new Exception("Meta info for field '" + jFields.getString(0) + "' not found!");
        }
        boolean isFirstFieldNumeric = firstFieldDataType.isNumeric();
        boolean hasFirstFieldFloatingPoint = firstFieldDataType.hasFloatingPoint();
        List<String> fieldsList = new ArrayList<>();
        // The raw names are copied into a list so the lenient list overload can convert them,
        // keeping any it cannot resolve.
        for (int i = 0; i < fieldsLen; i++) {
            fieldsList.add(jFields.getString(i));
        }
        searchRequest.aggregation().fields(convertAliasToActualColName(fieldsList, searchRequest.dataRepositories()));
        // Sorting changes only when both keys are present; otherwise the default COUNT_DESC set in
        // Aggregation applies.
        if (jTermsAggr.has("sort_field")
                && jTermsAggr.has("sort_order")) {
            String sortField = jTermsAggr.getString("sort_field");
            String sortOrder = jTermsAggr.getString("sort_order");
            // The literal "_count" selects count ordering, and any other sort field selects term
            // ordering. For the order, only "asc" in any letter case means ascending: "ASC" gives
            // ascending, while "up" or "desc" give descending.
            if (sortField.equals("_count")) {
                if (sortOrder.equalsIgnoreCase("asc")) {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.COUNT_ASC);
                } else {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.COUNT_DESC);
                }
            } else {
                if (sortOrder.equalsIgnoreCase("asc")) {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.TERM_ASC);
                } else {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.TERM_DESC);
                }
            }
        }
        // These go through the Aggregation setters, which keep defaults of offset 0 and size 10
        // when the keys are absent.
        if (jTermsAggr.has("offset")) {
            searchRequest.aggregation().offset(jTermsAggr.getInt("offset"));
        }
        if (jTermsAggr.has("size")) {
            searchRequest.aggregation().size(jTermsAggr.getInt("size"));
        }
        // The type is chosen from the field count, then the first field's type. For example,
        // ["host","port"] gives MULTI_TERMS. A single field with a numeric floating-point type
        // gives DOUBLE_TERMS, a single field with a numeric non-floating type gives LONG_TERMS,
        // and anything else gives STRING_TERMS.
        if (termKey.equalsIgnoreCase("terms_count")) {
            if (fieldsLen > 1) {
                searchRequest.aggregation().aggregationType(AggregationType.MULTI_TERMS_AGGREGATION);
            } else {
                if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                    searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_AGGREGATION);
                } else if (isFirstFieldNumeric) {
                    searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_AGGREGATION);
                } else {
                    searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_AGGREGATION);
                }
            }
        } else if (termKey.equalsIgnoreCase("terms_stats")) {
            // Both stats keys are required. The stats field is resolved strictly, so an unknown
            // name throws. Its data type is then looked up by the converted name stored just
            // before.
            if (!jTermsAggr.has("stats_field")
                    || !jTermsAggr.has("stats_type")) {
                throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(stats_field|stats_type)");
            }
            searchRequest.aggregation().statsField(convertAliasToActualColName(jTermsAggr.getString("stats_field"), searchRequest.dataRepositories()));
            searchRequest.aggregation().statsType(jTermsAggr.getString("stats_type"));
            searchRequest.aggregation().statsFieldDataType(DataRepositoryManager.getFieldType(searchRequest.aggregation().statsField(), searchRequest.dataRepositories()));
            // Same choice as terms_count: several fields give MULTI_TERMS_STATS, and otherwise the
            // first field's type picks DOUBLE, LONG or STRING.
            if (fieldsLen > 1) {
                searchRequest.aggregation().aggregationType(AggregationType.MULTI_TERMS_STATS_AGGREGATION);
            } else {
                if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                    searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_STATS_AGGREGATION);
                } else if (isFirstFieldNumeric) {
                    searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_STATS_AGGREGATION);
                } else {
                    searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_STATS_AGGREGATION);
                }
            }
        } else if (termKey.equalsIgnoreCase("terms_date_histogram")) {
            // Unlike terms_count and terms_stats, this kind does not look at the field count, so
            // several fields still get a DOUBLE, LONG or STRING type based on the first field
            // alone.
            if (!jTermsAggr.has("time_interval")) {
                throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(time_interval)");
            }
            searchRequest.aggregation().timeInterval(jTermsAggr.getString("time_interval"));
            if (jTermsAggr.has("time_field")) {
                searchRequest.aggregation().timeField(convertAliasToActualColName(jTermsAggr.getString("time_field"), searchRequest.dataRepositories()));
            }
            if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION);
            } else if (isFirstFieldNumeric) {
                searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_DATE_HISTOGRAM_AGGREGATION);
            } else {
                searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION);
            }
        } else if (termKey.equalsIgnoreCase("terms_summary")) {
            // terms_summary also ignores the field count and needs no extra keys beyond fields.
            if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_SUMMARY_AGGREGATION);
            } else if (isFirstFieldNumeric) {
                searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_SUMMARY_AGGREGATION);
            } else {
                searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_SUMMARY_AGGREGATION);
            }
        }
    }

    /**
     * Resolves an alias to the actual index field name, using the first repository that knows it.
     * @throws NoSuchElementException if no repository has the field
     */
    public static String convertAliasToActualColName(String colName, List<DataRepository> drList) {

        // The loop breaks at the first non-null index field. An empty repository list leaves
        // drIndexField null and leads to the exception below.
        DRIndexField drIndexField = null;
        for (DataRepository dataRepo : drList) {
            drIndexField = dataRepo.getIndexField(colName);
            if (drIndexField != null) {
                break;
            }
        }
        if (drIndexField == null) {
            throw new NoSuchElementException("IndexField for " +colName+ " not found!");
        }
        // Returns the index field's own name, so a name that is already actual and known resolves
        // to that field's name.
        return drIndexField.getFieldName();
    }

    /**
     * Resolves each alias; names that cannot be resolved are kept as given.
     */
    public static ArrayList<String> convertAliasToActualColName(List<String> colList, List<DataRepository> drList) {
        ArrayList<String> newCols = new ArrayList<>();
        for (String colName : colList) {
            try {
                // Each failure is caught one name at a time, so the output always has the same
                // length and order as the input.
                newCols.add(convertAliasToActualColName(colName, drList));
            } catch (Exception e) {
                newCols.add(colName);
                e.printStackTrace();
            }
        }
        return newCols;
    }

    /**
     * Resolves each alias; names that cannot be resolved are kept as given.
     */
    public static JSONArray convertAliasToActualColName(JSONArray colList, List<DataRepository> drList) throws Exception {
        // Same per-name fallback as the List overload, but the result is built as a JSONArray.
        JSONArray newCols = new JSONArray();
        String colName = null;
        for (int i = 0; i < colList.length(); i++) {
            try {
                colName = colList.getString(i);
                newCols.put(convertAliasToActualColName(colName, drList));
            } catch (Exception e) {
                newCols.put(colName);
                e.printStackTrace();
            }
        }
        return newCols;
    }

    //region Getters & Setters
    public long requestId() {
        return requestId;
    }

    public String actionType() {
        return actionType;
    }

    public Long rangeFrom() {
        return rangeFrom;
    }

    /**
     * The setters in this region are private, so values enter only through build and the getters
     * expose what build stored.
     */
    private void rangeFrom(Long rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public Long rangeTo() {
        return rangeTo;
    }

    private void rangeTo(Long rangeTo) {
        this.rangeTo = rangeTo;
    }

    public Integer offset() {
        return offset;
    }

    private void offset(Integer offset) {
        this.offset = offset;
    }

    public Integer size() {
        return size;
    }

    private void size(Integer size) {
        this.size = size;
    }

    public String query() {
        return query;
    }

    private void query(String query) {
        this.query = query;
    }

    public List<String> sortFields() {
        return sortFields;
    }

    private void sortFields(List<String> sortFields) {
        this.sortFields = sortFields;
    }

    public List<String> sortOrders() {
        return sortOrders;
    }

    private void sortOrders(List<String> sortOrders) {
        this.sortOrders = sortOrders;
    }

    public List<String> selectFields() {
        return selectFields;
    }

    private void selectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<DRBlock> refDRBlocks() {
        return refDRBlocks;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array; the List overload below
     * stores the caller's list itself.
     */
    private void refDRBlocks(DRBlock... refDRBlockList) {
        this.refDRBlocks = Arrays.asList(refDRBlockList);
    }

    private void refDRBlocks(List<DRBlock> refDRBlockList) {
        this.refDRBlocks = refDRBlockList;
    }

    public List<DataRepository> dataRepositories() {
        return dataRepositories;
    }

    private void dataRepositories(List<DataRepository> dataRepositories) {
        this.dataRepositories = dataRepositories;
    }

    public Aggregation aggregation() {
        return aggregation;
    }

    private void aggregation(Aggregation aggregation) {
        this.aggregation = aggregation;
    }

    public String searchAfter() {
        return searchAfter;
    }

    private void searchAfter(String searchAfter) {
        this.searchAfter = searchAfter;
    }

    public Integer businessHour() {
        return businessHour;
    }

    private void businessHour(Integer businessHour) {
        this.businessHour = businessHour;
    }

    public Integer businessHourFrom() {
        return businessHourFrom;
    }

    private void businessHourFrom(Integer businessHourFrom) {
        this.businessHourFrom = businessHourFrom;
    }

    public Integer businessHourTo() {
        return businessHourTo;
    }

    private void businessHourTo(Integer businessHourTo) {
        this.businessHourTo = businessHourTo;
    }

    public List<Integer> businessDays() {
        return businessDays;
    }

    private void businessDays(List<Integer> businessDays) {
        this.businessDays = businessDays;
    }

    public String timeZoneId() {
        return timeZoneId;
    }

    private void timeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
    //endregion

    public class Aggregation {

        /**
         * The defaults here describe "no aggregation", with count-descending order and a page of
         * offset 0 and size 10. Each builder overwrites only the parts its kind needs.
         */
        private AggregationType aggregationType = AggregationType.NONE;
        /**
         * Stays null until a builder sets it, so it is null while the type is NONE.
         */
        private List<String> fields;
        private AggregationSortOrder sortOrder = AggregationSortOrder.COUNT_DESC;
        private String statsField = null;
        private DRFieldDataType statsFieldDataType = null;
        private String timeField = null;
        private String statsType = null;
        /**
         * Set only by the date-histogram and terms_date_histogram builders; null for other kinds.
         */
        private String timeInterval;

        private Integer offset = 0;
        private Integer size = 10;

        //region Getters & setters
        public AggregationType aggregationType() {
            return aggregationType;
        }

        public void aggregationType(AggregationType aggregationType) {
            this.aggregationType = aggregationType;
        }

        public List<String> fields() {
            return fields;
        }

        /**
         * Used by the single-field builders, which wrap one converted name into a one-element
         * fixed-size list.
         */
        public void fields(String... fields) {
            this.fields = Arrays.asList(fields);
        }

        public void fields(List<String> fields) {
            this.fields = fields;
        }

        public String statsField() {
            return statsField;
        }

        public void statsField(String statsField) {
            this.statsField = statsField;
        }

        public DRFieldDataType statsFieldDataType() {
            return statsFieldDataType;
        }

        public void statsFieldDataType(DRFieldDataType statsFieldDataType) {
            this.statsFieldDataType = statsFieldDataType;
        }

        public String timeField() {
            return timeField;
        }

        public void timeField(String timeField) {
            this.timeField = timeField;
        }

        public String statsType() {
            return statsType;
        }

        public void statsType(String statsType) {
            this.statsType = statsType;
        }

        public String timeInterval() {
            return timeInterval;
        }

        public void timeInterval(String timeInterval) {
            this.timeInterval = timeInterval;
        }

        public AggregationSortOrder sortOrder() {
            return sortOrder;
        }

        public void sortOrder(AggregationSortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        public Integer offset() {
            return this.offset;
        }

        public void offset(Integer offset) {
            // A null offset is replaced by 0, matching the field default, so offset() never
            // returns null.
            if (offset == null) {
                offset = 0;
            }
            this.offset = offset;
        }

        public Integer size() {
            return this.size;
        }

        public void size(Integer size) {
            // A null size is replaced by 10, the same value as the field default, so size() never
            // returns null.
            if (size == null) {
                size = 10;
            }
            this.size = size;
        }
        //endregion
    }
}
