/*
 * Serves report and view data by running a pluggable DataFetchAdapter through four steps in order:
 * load the report data for the request, build a query from it, execute the query, then transform
 * the response into client JSON. The adapter's report-data object is passed to each later step.
 * Entry points differ only in where they find the adapter class name (the report type, the view
 * type or the TOPLEAST view handler) and in which getReportsData overload they call. The report-ID
 * and view-tab-ID entry points also attach no-data reasons to the result, and all but one of them
 * log how long each step took.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.adapter.NoDataResponseAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataFetchUtil
{
    private static final Logger LOGGER = Logger.getLogger(DataFetchUtil.class.getName());

    /** The handler class configured for the key (reports properties file or FwReportsHandlers); null when none is. */
    public static Class<?> getHandlerClass(String key) throws Exception
    {
        return ReportsFactory.getInstance().getHandlerClass(key);
    }

    /**
     * Used that data can be fetched based on the report ID.
     *
     * @param reportId
     * @param requestHandler
     * @return reports data to the client
     * @throws Exception
     */
    public static JSONObject getReportData(Long reportId, ClientRequestHandler requestHandler) throws Exception
    {
        DataFetchAdapter dataFetchAdapter;
        Object reportsData;
        Object query;
        Object response;
        JSONObject result;
        Long startTime;
        Long endTime;
        // Holds one slot per step, in order: load, construct, execute, transform. A slot stays
        // null if its step never finishes.
        Long[] timeTaken = new Long[4];
        try
        {
            // The HANDLER_CLASS detail must be a String or the cast throws ClassCastException.
            dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));
            // Timing starts after the adapter is created, so class lookup and instantiation are
            // not counted.
            startTime = System.currentTimeMillis();
            reportsData = dataFetchAdapter.getReportsData(reportId, requestHandler);
            endTime = System.currentTimeMillis();
            timeTaken[0] = endTime - startTime;
            // Each step starts timing where the previous one ended, so the four slots add up to
            // the whole run after the adapter was created.
            startTime = endTime;
            query = dataFetchAdapter.constructQuery(reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[1] = endTime - startTime;
            startTime = endTime;
            response = dataFetchAdapter.executeQuery(query, reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[2] = endTime - startTime;
            startTime = endTime;
            result = dataFetchAdapter.transform(response, reportsData);
            // Runs before the last timestamp, so the no-data check counts toward the transform
            // time. It adds to result in place rather than returning a new object.
            DataFetchUtil.getNodataResponse(reportsData, reportId, result);
            endTime = System.currentTimeMillis();
            timeTaken[3] = endTime - startTime;
            return result;
        }
        finally
        {
            // Logged in finally, so timings appear even when a step throws, with unfinished steps
            // shown as null.
            LOGGER.log(Level.INFO, "Time taken to load reportsData is {0} ms, to construct query is {1} ms, to execute query is {2} ms and to transform response is {3} ms", timeTaken);
        }
    }

    /**
     * Used that data can be fetched based on the report ID and view ID.
     *
     * @param reportId
     * @param viewId
     * @param requestHandler
     * @return reports data to the client
     * @throws Exception
     */
    public static JSONObject getReportData(Long reportId, long viewId, ClientRequestHandler requestHandler) throws Exception
    {
        // Unlike the view-tab methods, this overload takes its handler from the report type even
        // though a view ID is given. It logs before each step instead of timing them.
        DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));
        LOGGER.log(Level.INFO, "Going to fetch reports data for reportID : " + reportId);
        Object reportsData = dataFetchAdapter.getReportsData(reportId, viewId, requestHandler);
        LOGGER.log(Level.INFO, "Going to construct zlogs query for reportID : " + reportId);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        LOGGER.log(Level.INFO, "Going to execute query and fetch response from zlogs for reportID : " + reportId);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        LOGGER.log(Level.INFO, "Going to transform response data for reportID : " + reportId);
        JSONObject result = dataFetchAdapter.transform(response, reportsData);
        DataFetchUtil.getNodataResponse(reportsData, reportId, result);
        LOGGER.log(Level.INFO, "Response data transformed for reportID : " + reportId);
        return result;
    }

    /**
     * Used that data can be fetched based on the view ID.
     *
     *
     * @param reportId
     * @param viewTabId
     * @param requestHandler
     * @return reports data to the client
     * @throws Exception
     */
    public static JSONObject getViewTabData(Long reportId, Long viewTabId, ClientRequestHandler requestHandler) throws Exception
    {
        DataFetchAdapter dataFetchAdapter;
        Object reportsData;
        Object query;
        Object response;
        JSONObject result;
        Long startTime;
        Long endTime;
        Long[] timeTaken = new Long[4];
        try
        {
            // The handler class comes from the view type of viewTabId rather than from the report,
            // so the adapter follows the view tab.
            dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ViewsUtil.getViewTypeDetails(viewTabId, "HANDLER_CLASS"));
            startTime = System.currentTimeMillis();
            reportsData = dataFetchAdapter.getReportsData(reportId, viewTabId, requestHandler);
            endTime = System.currentTimeMillis();
            timeTaken[0] = endTime - startTime;
            startTime = endTime;
            query = dataFetchAdapter.constructQuery(reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[1] = endTime - startTime;
            startTime = endTime;
            response = dataFetchAdapter.executeQuery(query, reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[2] = endTime - startTime;
            startTime = endTime;
            result = dataFetchAdapter.transform(response, reportsData);
            DataFetchUtil.getNodataResponse(reportsData, reportId, result);
            endTime = System.currentTimeMillis();
            timeTaken[3] = endTime - startTime;
            return result;
        }
        finally
        {
            LOGGER.log(Level.INFO, "Time taken to load reportsData is {0} ms, to construct query is {1} ms, to execute query is {2} ms and to transform response is {3} ms", timeTaken);
        }
    }

    /**
     * Used that data can be fetched based on the view ID.
     *
     *
     * @param reportId
     * @param viewTabId
     * @param requestJSON
     * @return reports data to the client
     * @throws Exception
     */
    public static JSONObject getViewTabData(Long reportId, Long viewTabId, JSONObject requestJSON) throws Exception
    {
        DataFetchAdapter dataFetchAdapter;
        Object reportsData;
        Object query;
        Object response;
        JSONObject result;
        Long startTime;
        Long endTime;
        Long[] timeTaken = new Long[4];
        try
        {
            // Same timed pipeline as the handler-based overload, but the request arrives as JSON
            // and is passed straight to getReportsData.
            dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ViewsUtil.getViewTypeDetails(viewTabId, "HANDLER_CLASS"));
            startTime = System.currentTimeMillis();
            reportsData = dataFetchAdapter.getReportsData(reportId, viewTabId, requestJSON);
            endTime = System.currentTimeMillis();
            timeTaken[0] = endTime - startTime;
            startTime = endTime;
            query = dataFetchAdapter.constructQuery(reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[1] = endTime - startTime;
            startTime = endTime;
            response = dataFetchAdapter.executeQuery(query, reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[2] = endTime - startTime;
            startTime = endTime;
            result = dataFetchAdapter.transform(response, reportsData);
            DataFetchUtil.getNodataResponse(reportsData, reportId, result);
            endTime = System.currentTimeMillis();
            timeTaken[3] = endTime - startTime;
            return result;
        }
        finally
        {
            LOGGER.log(Level.INFO, "Time taken to load reportsData is {0} ms, to construct query is {1} ms, to execute query is {2} ms and to transform response is {3} ms", timeTaken);
        }
    }

    /**
     * Used that data can be fetched based on the report ID and the request JSON.
     *
     * @param reportId
     * @param requestJSON
     * @throws Exception
     */
    public static JSONObject getReportData(Long reportId, JSONObject requestJSON) throws Exception
    {
        DataFetchAdapter dataFetchAdapter;
        Object reportsData;
        Object query;
        Object response;
        JSONObject result;
        Long startTime;
        Long endTime;
        Long[] timeTaken = new Long[4];
        try
        {
            // Same timed pipeline as the handler-based getReportData, with the request given as
            // JSON.
            dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));
            startTime = System.currentTimeMillis();
            reportsData = dataFetchAdapter.getReportsData(reportId, requestJSON);
            endTime = System.currentTimeMillis();
            timeTaken[0] = endTime - startTime;
            startTime = endTime;
            query = dataFetchAdapter.constructQuery(reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[1] = endTime - startTime;
            startTime = endTime;
            response = dataFetchAdapter.executeQuery(query, reportsData);
            endTime = System.currentTimeMillis();
            timeTaken[2] = endTime - startTime;
            startTime = endTime;
            result = dataFetchAdapter.transform(response, reportsData);
            DataFetchUtil.getNodataResponse(reportsData, reportId, result);
            endTime = System.currentTimeMillis();
            timeTaken[3] = endTime - startTime;
            return result;
        }
        finally
        {
            LOGGER.log(Level.INFO, "Time taken to load reportsData is {0} ms, to construct query is {1} ms, to execute query is {2} ms and to transform response is {3} ms", timeTaken);
        }
    }

    public static JSONObject getReportsData(String reportType, JSONObject requestJson) throws Exception
    {
        // Looks up the handler by report type name instead of report ID. It skips both timing and
        // the no-data check, so an empty response comes back without NODATA_RESPONSE.
        DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ReportsUtil.getReportTypeDetails(reportType, "HANDLER_CLASS"));
        Object reportsData = dataFetchAdapter.getReportsData(reportType, requestJson);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        return dataFetchAdapter.transform(response, reportsData);
    }

    /**
     * Get view data for the given view type.
     *
     * @param reportId
     * @param viewType
     * @param requestJson
     * @throws Exception
     */
    public static JSONObject getViewTabData(Long reportId, String viewType, JSONObject requestJson) throws Exception
    {
        // The view type is given by name here. As in getReportsData above, the result carries no
        // no-data reasons and nothing is timed.
        DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter((String) ViewsUtil.getViewTypeDetails(viewType, "HANDLER_CLASS"));
        Object reportsData = dataFetchAdapter.getReportsData(reportId, viewType, requestJson);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        return dataFetchAdapter.transform(response, reportsData);
    }

    public static JSONObject getTopLeastData(Long reportId, String field, ClientRequestHandler requestHandler) throws Exception
    {
        JSONObject result = new JSONObject();
        // Both halves share one adapter found from the TOPLEAST view type. Each half runs the full
        // four-step pipeline separately, so a query is built and executed twice, once for TOPDATA
        // and once for LEASTDATA.
        DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));
        result.put("TOPDATA", DataFetchUtil.getTopData(dataFetchAdapter, reportId, field, requestHandler));
        result.put("LEASTDATA", DataFetchUtil.getLeastData(dataFetchAdapter, reportId, field, requestHandler));

        return result;
    }

    public static JSONObject getTopData(DataFetchAdapter dataFetchAdapter, Long reportId, String field, ClientRequestHandler requestHandler) throws Exception
    {
        ADSResourceBundle instance = I18N.getInstance().getBundle();
        // The trailing flag is the only difference from getLeastData, which passes false.
        Object reportsData = dataFetchAdapter.getReportsData(reportId, field, requestHandler, true);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        JSONObject topDataResponse = dataFetchAdapter.transform(response, reportsData);
        // A NAME already set by the adapter is kept, and the localized default applies only when
        // it is absent. The display name uses the upper-cased field as the bundle key, so a null
        // field throws.
        String name = topDataResponse.optString("NAME", instance.getString("ads.top.values"));
        topDataResponse.put("NAME", name);
        topDataResponse.put("FIELD_DISPLAY_NAME", instance.getString(field.toUpperCase()));
        return topDataResponse;
    }

    public static JSONObject getLeastData(DataFetchAdapter dataFetchAdapter, Long reportId, String field, ClientRequestHandler requestHandler) throws Exception
    {
        ADSResourceBundle instance = I18N.getInstance().getBundle();
        Object reportsData = dataFetchAdapter.getReportsData(reportId, field, requestHandler, false);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        JSONObject leastDataResponse = dataFetchAdapter.transform(response, reportsData);
        // Mirrors getTopData, falling back to the least-values label instead.
        String name = leastDataResponse.optString("NAME", instance.getString("ads.least.values"));
        leastDataResponse.put("NAME", name);
        leastDataResponse.put("FIELD_DISPLAY_NAME", instance.getString(field.toUpperCase()));
        return leastDataResponse;
    }

    /**
     * Loads the handler class by name, falling back to the reports factory when it cannot be loaded here.
     */
    public static DataFetchAdapter getDataFetchAdapter(String handlerClassName) throws Exception
    {
        // The factory is fetched up front but used only when reflective loading fails.
        ReportsFactory reportsFactory = ReportsFactory.getInstance();
        DataFetchAdapter instance;

        try
        {
            // The class is resolved through this class's own loader. The false flag only delays
            // static initialization until newInstance runs it.
            instance = (DataFetchAdapter) Class.forName(handlerClassName, false, DataFetchUtil.class.getClassLoader()).newInstance();
        }
        catch (IllegalAccessException | ClassNotFoundException ce)
        {
            // Only a missing class or an inaccessible constructor falls back to the factory. Other
            // failures, such as InstantiationException or a class that is not a DataFetchAdapter,
            // propagate to the caller.
            instance = reportsFactory.getDataFetchAdapter(handlerClassName);
        }
        return instance;
    }

    public static DataFetchAdapter getDataFetchAdapter(final Long reportId, final Long viewId) throws Exception
    {
        final String className;
        // A non-null viewId wins: the handler then comes from the view type, and reportId is not
        // consulted.
        if (viewId != null)
        {
            className = (String) ViewsUtil.getViewTypeDetails(viewId, "HANDLER_CLASS");
        }
        else
        {
            className = (String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS");
        }
        // Both branches go through the same name-based loader, so the fallback to the reports
        // factory applies here too.
        return getDataFetchAdapter(className);
    }

    public static void getNodataResponse(Object reportdata, Long reportId, JSONObject result) throws Exception
    {
        // A null result is left untouched. Otherwise the factory's no-data adapter decides whether
        // the response holds data.
        if (result != null)
        {
            NoDataResponseAdapter handlerClass = ReportsFactory.getInstance().getNoDataAdapter();
            boolean isDataPresent = handlerClass.isDataPresentInResponse(reportdata, result);
            if (!isDataPresent)
            {
                // For empty data, a report-specific adapter is preferred, with the factory's own
                // adapter used when none is returned. Its possible reasons for the report data go
                // under NODATA_RESPONSE in the same result.
                NoDataResponseAdapter instance = handlerClass.getInstance(reportId);
                instance = instance == null ? handlerClass : instance;
                result.put("NODATA_RESPONSE", instance.getPossibleReasons(reportdata));
            }
        }
    }
}
