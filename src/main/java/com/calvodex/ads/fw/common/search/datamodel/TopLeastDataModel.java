/*
 * Builds the top and least value tables for one field. getData configures the search query
 * executor from the request, aggregates on the view field and runs up to two queries that differ
 * only in sort order on _count. formatTopLeastData turns each response into a COLUMN/ROWS object,
 * either as UI cell lists or as export rows (quoted CSV lines or FIELD/COUNT/PERCENT objects).
 * Client calls get both tables, while export calls get only the one named by IS_TOP_DATA. A failed
 * query returns a status object in place of any tables.
 */
package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.queryexecutor.QueryResult;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopLeastDataModel implements SearchDataModel {

    private static final Logger LOGGER = Logger.getLogger(TopLeastDataModel.class.getName());

    /**
     * The UI needs both tables in one response, in cell-list form.
     */
    public JSONObject getClientData(SearchRequest request) throws Exception {
        return getData(request, false, true, true);
    }

    /**
     * An export item wants a single table, so the flag picks top or least, never both. A missing
     * flag means least.
     */
    public JSONObject getExportData(SearchRequest request) throws Exception {
        boolean isTop = request.getRequestJSON().optBoolean("IS_TOP_DATA");
        return getData(request, true, isTop, !isTop);
    }

    private JSONObject getData(SearchRequest request, boolean isExportData, boolean isTopData, boolean isLeastData) throws Exception {
        QueryExecutor queryExecutor = (QueryExecutor) ObjectFactory.getInstance().getImpl("SEARCH_QUERY_EXECUTOR");
        queryExecutor.clear();
        queryExecutor.setLogType(ObjectFactory.getServiceProperty("ads.zlogs.logtype", null));
        String reqCriteria = request.getStringCriteria();
        queryExecutor.setCriteria(reqCriteria);
        // A null criteria, or one that SearchUtil accepts, routes the query through /searchApi;
        // otherwise no API name is set here.
        if(reqCriteria == null || SearchUtil.couldSearchApiUsed(reqCriteria)) {
            queryExecutor.setApiName("/searchApi");
        }
        queryExecutor.setRange(request.getStartIndex(), request.getLimit());
        queryExecutor.setDate(request.getStartDate(), request.getEndDate());
        queryExecutor.setTimeZone(request.getTimeZone());
        // Results are grouped by the request's view field, which formatTopLeastData also reads
        // back as the value column name.
        queryExecutor.setAggregation(10L, request.getViewField());
        JSONObject topLeastData = new JSONObject();
        // The export format defaults to pdf; only csv, in any letter case, changes the row shape.
        String exportType = request.getRequestJSON().optString("EXPORT_TYPE", "pdf");

        if (isTopData) {
            // Both queries share every other executor setting. The sort flag on _count is false
            // here and true for the least query.
            queryExecutor.setSortCriteria("_count", false);
            QueryResult topResponse = queryExecutor.execute();
            // A failure returns a status object instead of tables. ErrorCode 100 with the
            // rolling-throttle message sets THROTTLES_LIMIT_EXCEEDED, and any other failure sets
            // showNoDataMessage.
            if(!topResponse.isSuccess()) {
                JSONObject respJson = new JSONObject(topResponse.getContent());
                LOGGER.log(Level.INFO, "Result Url : {0}", respJson);
                int statusCode =respJson.optInt("ErrorCode");
                String errorMessage = respJson.optString("Message");
                JSONObject clientResponse = new JSONObject();
                if(statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
                    clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
                } else {
                    clientResponse.put("showNoDataMessage", true);
                }
                return clientResponse;
            }
            JSONObject 	topData = new JSONObject(topResponse.getContent());
            topLeastData.put("TOPDATA", formatTopLeastData(request, topData, isExportData, exportType));
        }

        if (isLeastData) {
            queryExecutor.setSortCriteria("_count", true);
            QueryResult leastResponse = queryExecutor.execute();
            // Returning here drops any TOPDATA already built, so a failed least query hides the
            // top table as well.
            if(!leastResponse.isSuccess()) {
                JSONObject respJson = new JSONObject(leastResponse.getContent());
                LOGGER.log(Level.INFO, "Result Url : {0}", respJson);
                int statusCode =respJson.optInt("ErrorCode");
                String errorMessage = respJson.optString("Message");
                JSONObject clientResponse = new JSONObject();
                if(statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
                    clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
                } else {
                    clientResponse.put("showNoDataMessage", true);
                }
                return clientResponse;
            }
            JSONObject leastData = new JSONObject(leastResponse.getContent());
            topLeastData.put("LEASTDATA", formatTopLeastData(request, leastData, isExportData, exportType));
        }

        return topLeastData;
    }

    /**
     * Turns one aggregation response into COLUMN [field, count] and ROWS. For export, ROWS is a
     * JSONArray; for the client, it is a list of three-cell lists.
     */
    private JSONObject formatTopLeastData(SearchRequest request, JSONObject data, boolean isExportData, String exportType) throws Exception {
        DecimalFormat twoDigit = new DecimalFormat("0.00");
        JSONObject formattedData = new JSONObject();
        String field = request.getViewField();
        List<List<JSONObject>> rows = new ArrayList<>();
        JSONArray exportData = new JSONArray();
        List<String> columns = new ArrayList<>();
        columns.add(field);
        columns.add("count");
        formattedData.putOpt("COLUMN", columns);

        // A nonzero ErrorCode inside a successful response still yields the column list, but with
        // empty ROWS of the matching shape.
        if (data.optInt("ErrorCode") != 0) {
            LOGGER.log(Level.INFO, "Data with ErrorCode: {0}", data);
            if(isExportData) {
                formattedData.put("ROWS", exportData);
            } else {
                formattedData.putOpt("ROWS", rows);
            }
            return formattedData;
        }
        long numFound = data.getLong("numFound");
        JSONArray zlResponseValues = data.getJSONArray("tableValues");

        // A CSV export starts with a localized header line for field, count and percent, in the
        // same quoted, comma-terminated form as the data lines.
        if(isExportData && "csv".equalsIgnoreCase(exportType)) {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            String csvData = "\"" + resourceBundle.handleGetObject("FIELD").toString() + "\"," 
					+ "\"" + resourceBundle.handleGetObject("COUNT").toString()+ "\"," 
					+ "\"" + resourceBundle.handleGetObject("PERCENT").toString() + "\",";
            exportData.put(new JSONObject().put("data", csvData));
        }

        for (int i=0;i<zlResponseValues.length();i++) {
            JSONObject zlResponseValue = zlResponseValues.getJSONObject(i);
            // Each row must carry a key named after the view field; get throws if it is missing.
            String fieldValue = zlResponseValue.get(field).toString();
            long count = zlResponseValue.getLong("count");
            // This is the row's share of numFound as a two-decimal percentage: a count of 25 out
            // of a numFound of 200 gives 12.50.
            String percent = twoDigit.format(((double) zlResponseValue.getLong("count")/numFound)*100);
            JSONObject obj = new JSONObject();
            if(isExportData) {
                if("csv".equalsIgnoreCase(exportType)) {
                    // Every CSV cell is quoted and each line ends with a trailing comma; embedded
                    // quotes in fieldValue are doubled.
                    String csvData = "\"" + fieldValue.replace("\"", "\"\"") + "\"," + "\"" + count + "\"," + "\"" + percent + "\",";
                    exportData.put(new JSONObject().put("data", csvData));
                } else {
                    obj.put("FIELD", fieldValue);
                    obj.put("COUNT", count);
                    obj.put("PERCENT", percent);
                    exportData.put(obj);
                }
            } else {
                // Client rows have three cells: the field name and value, the count, and the
                // percent.
                List<JSONObject> fieldData = new ArrayList<>();

                obj.put("FIELD", field);
                obj.put("KEY", field);
                obj.put("VALUE", fieldValue);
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
        if(isExportData) {
            formattedData.put("ROWS", exportData);
        } else {
            formattedData.putOpt("ROWS", rows);
        }
        return formattedData;
    }
}
