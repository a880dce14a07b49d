/*
 * Builds the most frequent and least frequent values of the field being viewed. It runs one
 * aggregation query twice, first sorted by count descending and then ascending, and turns each
 * response into screen rows or export rows. getClientData asks for both lists. getExportData asks
 * for exactly one list, chosen by the request's IS_TOP_DATA flag. getData sets up a single query
 * executor and reuses it for both runs, changing only the sort order, and formatTopLeastData
 * shapes each response. A failed query ends the call early and returns a status flag object
 * instead of any data.
 */
package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logsourceconfig.SearchTopLeastDataHandlerAdapter;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.queryexecutor.QueryResult;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopLeastDataModel implements SearchDataModel {

    private static final Logger LOGGER = Logger.getLogger(TopLeastDataModel.class.getName());

    @Override
    public JSONObject getClientData(SearchRequest request) throws Exception {
        // The screen view always gets both the top and the least lists, in display format rather
        // than export format.
        return getData(request,false,true,true);
    }

    @Override
    public JSONObject getExportData(SearchRequest request) throws Exception {
        // optBoolean gives false when the key is absent, so an export without IS_TOP_DATA gets the
        // least list. Either way, exactly one of the two lists is produced.
        boolean isTop = request.getRequestJSON().optBoolean("IS_TOP_DATA");
        return getData(request,true,isTop,!isTop);
    }

    private JSONObject getData(SearchRequest request, boolean isExportData, boolean isTopData, boolean isLeastData) throws Exception {
        QueryExecutor queryExecutor = SearchDataFactory.getSearchQueryExecutorImpl(false);
        queryExecutor.clear();
        queryExecutor.setLogType(ObjectFactory.getServiceProperty("ads.zlogs.logtype",null));

        String reqCriteria = request.getStringCriteria();
        queryExecutor.setCriteria(reqCriteria);
        // When there are no criteria, or SearchUtil accepts the criteria for it, the query goes to
        // "/searchApi". Otherwise the executor keeps whatever API name it already has.
        if (reqCriteria == null || SearchUtil.couldSearchApiUsed(reqCriteria)) {
            queryExecutor.setApiName("/searchApi");
        }
        queryExecutor.setRange(request.getStartIndex(), request.getLimit());

        queryExecutor.setDate(request.getStartDate(), request.getEndDate());
        queryExecutor.setTimeZone(request.getTimeZone());
        queryExecutor.setDayHours(request.getDayHours());
        // The query aggregates 10 values by default. When a product customization adapter is
        // available, its top-N range replaces that default.
        long aggregrationLimit = 10;
        SearchCustomizationAdapter searchCustomizationAdapter = SearchDataFactory.getSearchProductCustomizationImpl(false);
        if (searchCustomizationAdapter != null) {
            aggregrationLimit = searchCustomizationAdapter.getTopNRowsRange();
        }
        JSONObject topLeastData = new JSONObject();
        // The export type defaults to "pdf". Only "csv" (matched in any case) changes the row
        // shape in formatTopLeastData.
        String exportType = request.getRequestJSON().optString("EXPORT_TYPE","pdf");
        SearchTopLeastDataHandlerAdapter topLeastHandler = SearchDataFactory.getTopLeastDataHandlerImpl();
        // The aggregation and the field map are set up once and shared by both query runs.
        topLeastHandler.setAggregation(queryExecutor,aggregrationLimit, request.getViewField());
        Map<String,String> mapObj = topLeastHandler.getObjFieldMap(request.getViewField());
        if (isTopData) {
            // Sorting on "_count" descending yields the top values; the least block below sorts
            // ascending instead.
            queryExecutor.setSortCriteria("_count", false);
            QueryResult topResponse = queryExecutor.execute();
            // A failure returns no partial data. ErrorCode 100 together with the rolling-throttle
            // message sets THROTTLES_LIMIT_EXCEEDED, and any other failure sets showNoDataMessage.
            if (!topResponse.isSuccess()) {
                JSONObject respJson = topResponse.getContent();
                LOGGER.log(Level.FINE, "Result Url : {0}", respJson);
                int statusCode = respJson.optInt("ErrorCode");
                String errorMessage = respJson.optString("Message");
                JSONObject clientResponse = new JSONObject();
                if (statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
                    clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
                } else {
                    clientResponse.put("showNoDataMessage",true);
                }
                return clientResponse;
            }
            JSONObject topData = topResponse.getContent();
            topLeastData.put("TOPDATA",formatTopLeastData(request, topData, isExportData, exportType, mapObj));
        }
        if (isLeastData) {
            queryExecutor.setSortCriteria("_count", true);
            QueryResult leastResponse = queryExecutor.execute();
            // A failure here returns a fresh object, so any TOPDATA already built in this call is
            // dropped.
            if (!leastResponse.isSuccess()) {
                JSONObject respJson = leastResponse.getContent();
                LOGGER.log(Level.FINE, "Result Url : {0}", respJson);
                int statusCode = respJson.optInt("ErrorCode");
                String errorMessage = respJson.optString("Message");
                JSONObject clientResponse = new JSONObject();
                if (statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
                    clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
                } else {
                    clientResponse.put("showNoDataMessage",true);
                }
                return clientResponse;

            }
            JSONObject leastData = leastResponse.getContent();
            topLeastData.put("LEASTDATA",formatTopLeastData(request,leastData,isExportData, exportType, mapObj));
        }
        // Holds TOPDATA, LEASTDATA or both, depending on the flags. If both flags are false, the
        // object is empty.
        return topLeastData;

    }

    /**
     * Shapes one aggregation response into COLUMN (the view field and "count") and ROWS. ROWS is a
     * JSONArray of export entries when exporting, and otherwise a list of three-cell rows for
     * display.
     */
    private JSONObject formatTopLeastData(SearchRequest request,JSONObject data, boolean isExportData, String exportType, Map<String,String> mapObj) throws Exception {
        DecimalFormat twoDigit = new DecimalFormat("0.00");
        JSONObject formattedData = new JSONObject();
        String field = request.getViewField();
        List<List<JSONObject>> rows = new ArrayList<>();

        JSONArray exportData = new JSONArray();

        List<String> columns = new ArrayList<>();
        columns.add(field);
        columns.add("count");
        formattedData.putOpt("COLUMN", columns);
        // A nonzero ErrorCode inside the content still yields the column list, with an empty ROWS,
        // instead of throwing.
        if (data.optInt("ErrorCode") != 0) {
            LOGGER.log(Level.INFO, "Data with ErrorCode: {0}", data);
            if (isExportData) {
                formattedData.put("ROWS", exportData);
            } else {
                formattedData.putOpt("ROWS", rows);
            }
            return formattedData;
        }
        // numFound is the denominator for every percentage. For example, a count of 25 out of a
        // numFound of 200 gives 25 / 200.0 * 100, which formats as "12.50".
        long numFound = data.getLong("numFound");
        JSONArray zlResponseValues = data.getJSONArray("tableValues");
        // A CSV export starts with a header line of the localized FIELD, COUNT and PERCENT labels.
        // Each label is quoted and followed by a comma, the same shape as the data lines.
        if (isExportData && "csv".equalsIgnoreCase(exportType)) {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            String csvData = "\"" + resourceBundle.handleGetObject("FIELD").toString() + "\"," +
                    "\"" + resourceBundle.handleGetObject("COUNT").toString() + "\"," +
                    "\"" + resourceBundle.handleGetObject("PERCENT").toString() + "\",";
            exportData.put(new JSONObject().put("data", csvData));
        }
        for (int i = 0; i < zlResponseValues.length(); i++) {
            JSONObject zlResponseValue = zlResponseValues.getJSONObject(i);
            // The value stored under the "_zlf_"-prefixed key is preferred. If that key is absent,
            // the plain field value is used as a string, and get() throws if that key is missing
            // too.
            Object fieldValue = zlResponseValue.opt("_zlf_" + field);
            if (fieldValue == null) {
                fieldValue = zlResponseValue.get(field).toString();
            }
            long count = zlResponseValue.getLong("count");
            // Dividing as a double means a numFound of zero does not throw; the result is not a
            // finite number, and it is passed to the formatter as is.
            String percent = twoDigit.format(zlResponseValue.getLong("count") / (double) numFound * 100);
            SearchTopLeastDataHandlerAdapter searchHandler = SearchDataFactory.getTopLeastDataHandlerImpl();
            String onClickValue = searchHandler.getOnClickValue(zlResponseValue, field,mapObj);
            JSONObject obj = new JSONObject();
            // There are three output shapes: one quoted "data" line per value for CSV, a
            // FIELD/COUNT/PERCENT object for other exports, and a three-cell row for display.
            if (isExportData) {
                if ("csv".equalsIgnoreCase(exportType)) {
                    // Values are wrapped in quotes, and a quote inside the field value is doubled
                    // so the CSV line keeps its columns.
                    String csvData = "\"" + String.valueOf(fieldValue).replace("\"", "\"\"") + "\"," +
                            "\"" + count + "\"," +
                            "\"" + percent + "\",";
                    exportData.put(new JSONObject().put("data",csvData));
                } else {
                    obj.put("FIELD", fieldValue);
                    obj.put("COUNT", count);
                    obj.put("PERCENT", percent);
                    exportData.put(obj);
                }
            } else {
                // The cell order is fixed: first the field cell with its key, value and optional
                // on-click value, then the count cell, then the percent cell.
                List<JSONObject> fieldData = new ArrayList<>();;
                obj.put("FIELD", field);
                obj.put("KEY", field);
                obj.put("VALUE", fieldValue);
                if (onClickValue != null) {
                    obj.put("ONCLICKVALUE", onClickValue);
                }
                fieldData.add(obj);
                obj = new JSONObject();
                obj.put("VALUE", count);
                fieldData.add(obj);
                obj = new JSONObject();
                obj.put("PERCENT", percent);
                fieldData.add(obj);
                rows.add(fieldData);
            }
        }
        if (isExportData) {
            formattedData.put("ROWS", exportData);
        } else {
            formattedData.putOpt("ROWS", rows);
        }
        return formattedData;
    }
}
