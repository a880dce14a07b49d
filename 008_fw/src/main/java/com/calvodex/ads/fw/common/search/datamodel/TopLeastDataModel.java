/*
 * Builds the most and least frequent values of the request's view field, for the client view and
 * for exports. getClientData asks for both lists, while getExportData asks for only one, chosen by
 * the request's IS_TOP_DATA flag. Both go through getData, which sets up one query executor from
 * the request, has the handler adapter add an aggregation on the view field, and runs the query
 * once per list with only the _count sort flag changed. Each successful response goes to
 * formatTopLeastData, which shapes it into COLUMN and ROWS with each value's share of numFound as
 * a percentage, while a failed query ends the call with only a throttle or no-data marker.
 */
package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logsourceconfig.SearchTopLeastDataHandlerAdapter;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.queryexecutor.QueryResult;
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
    public JSONObject getClientData(SearchRequest searchRequest) throws Exception {
        // The client view always gets both lists in the non-export row format.
        return getData(searchRequest, false, true, true);
    }

    @Override
    public JSONObject getExportData(SearchRequest searchRequest) throws Exception {
        // optBoolean gives false when IS_TOP_DATA is absent, so an export without the flag gets
        // only the least list.
        boolean isTop = searchRequest.getRequestJSON().optBoolean("IS_TOP_DATA");
        return getData(searchRequest, true, isTop, !isTop);
    }

    /**
     * The two flags are independent; the same executor serves both queries, so everything set
     * before the sort criteria applies to the top and least runs alike.
     */
    private JSONObject getData(SearchRequest searchRequest, boolean isExportData, boolean isTopData, boolean isLeastData) throws Exception {
        QueryExecutor queryExecutor = (QueryExecutor) ObjectFactory.getInstance().getImpl("SEARCH_QUERY_EXECUTOR");
        // Cleared before any setter so nothing set on this factory-supplied executor earlier
        // carries into this query.
        queryExecutor.clear();
        queryExecutor.setLogType(ObjectFactory.getServiceProperty("ads.zlogs.logtype",null));
        String reqCriteria =  searchRequest.getStringCriteria();
        queryExecutor.setCriteria(reqCriteria);
        // Null criteria, or criteria SearchUtil accepts, are sent to /searchApi; otherwise the
        // executor's API name is left as is.
        if((reqCriteria == null)|| SearchUtil.couldSearchApiUsed(reqCriteria)){
            queryExecutor.setApiName("/searchApi");
        }
        queryExecutor.setRange(searchRequest.getStartIndex() , searchRequest.getLimit());
        queryExecutor.setDate(searchRequest.getStartDate(), searchRequest.getEndDate());
        queryExecutor.setTimeZone(searchRequest.getTimeZone());
        queryExecutor.setDayHours(searchRequest.getDayHours());
        // The aggregation limit is 10 unless a customization adapter exists, in which case its
        // top-N value replaces it entirely.
        long aggregrationLimit= 10;
        SearchCustomizationAdapter searchCustomizationAdapter = (SearchCustomizationAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL");
        if(searchCustomizationAdapter!=null) {
        	aggregrationLimit=searchCustomizationAdapter.getTopNRowsRange();
        }
        JSONObject topLeastData = new JSONObject();
        // Defaults to pdf; in formatTopLeastData only "csv", in any case, changes the export row
        // format.
        String exportType = searchRequest.getRequestJSON().optString("EXPORT_TYPE", "pdf");
        SearchTopLeastDataHandlerAdapter topLeastHandler = (SearchTopLeastDataHandlerAdapter) ObjectFactory.getInstance().getImpl("SEARCH_TOP_LEAST_DATA_HANDLER_IMPL");
        // The aggregation is set once here, before either query, so both lists use the same field
        // and row limit.
        topLeastHandler.setAggregation(queryExecutor, aggregrationLimit, searchRequest.getViewField());
        
        // Looked up once and passed to every format call, where the handler uses it to build each
        // row's click value.
        Map<String,String> mapObj = topLeastHandler.getObjFieldMap(searchRequest.getViewField());
        
        if(isTopData) {
            // The top list runs with the sort flag false, the least list below with true.
            queryExecutor.setSortCriteria("_count",false);
            QueryResult topResponse = queryExecutor.execute();

            // On failure the content is parsed as JSON; ErrorCode 100 with the rolling throttle
            // message gives THROTTLES_LIMIT_EXCEEDED, any other failure gives showNoDataMessage,
            // and that object alone is returned.
            if (!topResponse.isSuccess()) {
            	final JSONObject respJson = new JSONObject(topResponse.getContent());
            	LOGGER.log(Level.INFO, "Result Url : {0}", respJson);
            	final int statusCode = respJson.optInt("ErrorCode");
            	final String errorMessage = respJson.optString("Message");
            	JSONObject clientResponse = new JSONObject();
            	if (statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage))
            	{
            		clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
            	}
            	else
            	{  
            		clientResponse.put("showNoDataMessage",true);
            	}
            	return clientResponse;
            }
            JSONObject topData = new JSONObject(topResponse.getContent());
            topLeastData.put("TOPDATA", formatTopLeastData(searchRequest,topData,isExportData,exportType, mapObj));
        }

        if(isLeastData) {
            // Reached only if the top query succeeded or was not requested; only the sort flag
            // differs from the top run.
            queryExecutor.setSortCriteria("_count",true);
            QueryResult leastResponse = queryExecutor.execute();
            if (!leastResponse.isSuccess()) {
            	final JSONObject respJson = new JSONObject(leastResponse.getContent());
            	LOGGER.log(Level.INFO, "Result Url : {0}", respJson);
            	final int statusCode = respJson.optInt("ErrorCode");
            	final String errorMessage = respJson.optString("Message");
            	JSONObject clientResponse = new JSONObject();
            	if (statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage))
            	{
            		clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
            	}
            	else
            	{  
            		clientResponse.put("showNoDataMessage",true);
            	}
                // Returning here drops any TOPDATA already placed in topLeastData, so the caller
                // sees only the marker.
                return clientResponse;
            }
            JSONObject leastData = new JSONObject(leastResponse.getContent());
            topLeastData.put("LEASTDATA", formatTopLeastData(searchRequest, leastData, isExportData, exportType, mapObj));
        }

        // Holds TOPDATA, LEASTDATA or both, depending on the flags.
        return topLeastData;
    }

    /**
     * Client output puts in ROWS a list of three-cell rows (field cell, count, percent); export
     * output puts a JSONArray there, holding FIELD/COUNT/PERCENT objects or, for csv, objects
     * whose "data" is one ready quoted line.
     */
    private JSONObject formatTopLeastData(SearchRequest searchRequest, JSONObject data, boolean isExportData, String exportType,Map<String,String> mapObj) throws Exception {
        DecimalFormat twoDigit = new DecimalFormat("0.00");
        JSONObject formattedData = new JSONObject();
        String field = searchRequest.getViewField();
        List<List<JSONObject>> rows = new ArrayList<List<JSONObject>>();
        JSONArray exportData = new JSONArray();
        List<String> columns = new ArrayList<>();
        columns.add(field);
        columns.add("count");
        formattedData.putOpt("COLUMN",columns);
        // A response with a nonzero ErrorCode still returns COLUMN and an empty ROWS of the type
        // the caller expects, so both paths keep one shape.
        if (data.optInt("ErrorCode") != 0) {
            LOGGER.log(Level.INFO, "Data with ErrorCode: {0}", data);
            if (isExportData) {
                formattedData.put("ROWS", exportData);
            } else {
                formattedData.putOpt("ROWS", rows);
            }
            return formattedData;
        }

        // getLong and getJSONArray throw if numFound or tableValues is missing, which ends the
        // whole getData call.
        long numFound = data.getLong("numFound");
        JSONArray zlResponseValues = data.getJSONArray("tableValues");

        // The csv header comes first, with labels from the i18n bundle, and ends with a comma like
        // every data line below.
        if(isExportData && "csv".equalsIgnoreCase(exportType)) {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            String csvData = "\""+resourceBundle.handleGetObject("FIELD").toString()+"\",\""+resourceBundle.handleGetObject("COUNT").toString()+"\",\""+resourceBundle.handleGetObject("PERCENT").toString()+"\",";
            exportData.put(new JSONObject().put("data", csvData));
        }
        for(int i=0;i<zlResponseValues.length();i++)
        {
            JSONObject zlResponseValue = zlResponseValues.getJSONObject(i);
            // The "_zlf_" prefixed value is preferred; otherwise the plain field value is used as
            // a string, and get throws if neither key exists.
            Object fieldValue = zlResponseValue.opt("_zlf_"+field);
            if(fieldValue == null){
                fieldValue = zlResponseValue.get(field).toString();
            }
            long count = zlResponseValue.getLong("count");
            // For example count 25 with numFound 200 gives 25/200*100 = 12.5, formatted as
            // "12.50".
            String percent = twoDigit.format(((double)zlResponseValue.getLong("count")/(double)numFound*100.0));
			
            // The click value is computed for every row but only written into client rows.
            SearchTopLeastDataHandlerAdapter searchHandler = (SearchTopLeastDataHandlerAdapter) ObjectFactory.getInstance().getImpl("SEARCH_TOP_LEAST_DATA_HANDLER_IMPL");
			String onClickValue=searchHandler.getOnClickValue(zlResponseValue,field,mapObj);
			
			JSONObject obj = new JSONObject();
            if(isExportData) {
                if (!"csv".equalsIgnoreCase(exportType)) {
                    obj.put("FIELD", fieldValue);
                    obj.put("COUNT", count);
                    obj.put("PERCENT", percent);
                    exportData.put(obj);
                }
                else {
                    // Embedded quotes are doubled, so a value He said "hi" becomes "He said
                    // ""hi""" inside the quoted cell; count and percent are numbers and are not
                    // escaped.
                    String csvData = "\""+String.valueOf(fieldValue).replace("\"", "\"\"")+"\",\""+count+"\",\""+percent+"\",";
                    exportData.put(new JSONObject().put("data", csvData));
                }
            }
            else{
                List<JSONObject> fieldData = new ArrayList<JSONObject>();
                // FIELD and KEY both hold the field name and VALUE holds its value; ONCLICKVALUE
                // is added only when the handler returned one.
                obj.put("FIELD",field);
                obj.put("KEY",field);
                obj.put("VALUE",fieldValue);
				if(onClickValue!=null)					        
					obj.put("ONCLICKVALUE",onClickValue);
                fieldData.add(obj);

                obj = new JSONObject();
                obj.put("VALUE",count);
                fieldData.add(obj);

                obj = new JSONObject();
                obj.put("PERCENT",percent);
                fieldData.add(obj);
                rows.add(fieldData);
            }

        }
        // ROWS is written after the loop, so an empty tableValues still yields an empty array or
        // list (plus the header line for csv).
        if(isExportData) {
            formattedData.put("ROWS", exportData);
        }
        else{
            formattedData.putOpt("ROWS", rows);
        }
        return formattedData;
    }
}
