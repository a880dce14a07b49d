/*
 * Builds report, view tab and top/least JSON by running a data-fetch adapter through four steps.
 * The handler class name is read from the report type or the view type. The adapter is then
 * created by reflection against the factory's safelist, falling back to a factory lookup by key.
 * Each pipeline calls getReportsData, constructQuery, executeQuery and transform in that order,
 * and each step uses the previous output. The gathered reportsData is passed again to the last two
 * steps.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import org.json.JSONObject;

public class DataFetchUtil {

    /**
     * Returns the class cached under this key in the factory, or null for an unknown key. The
     * first use of the factory triggers its database load.
     */
    public static Class<?> getHandlerClass(String key) throws Exception {
        return ReportsFactory.getInstance().getHandlerClass(key);
    }

    /**
     * The adapter comes from the HANDLER_CLASS column of the report's type. The request context is
     * taken from the ClientRequestHandler.
     */
    public static JSONObject getReportData(Long reportId, ClientRequestHandler requestHandler) throws Exception {
        DataFetchAdapter dataFetchAdapter = getDataFetchAdapter((String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));
        Object reportsData = dataFetchAdapter.getReportsData(reportId, requestHandler);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        return dataFetchAdapter.transform(response, reportsData);
    }

    /**
     * The adapter is chosen by the view tab's view type rather than by the report type, so one
     * report can have tabs served by different adapters.
     */
    public static JSONObject getViewTabData(Long reportId, Long viewTabId, ClientRequestHandler requestHandler) throws Exception {
        DataFetchAdapter dataFetchAdapter = getDataFetchAdapter((String) ViewsUtil.getViewTypeDetails(viewTabId, "HANDLER_CLASS"));
        Object reportsData = dataFetchAdapter.getReportsData(reportId, viewTabId, requestHandler);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        return dataFetchAdapter.transform(response, reportsData);
    }

    /**
     * Same as the view tab overload above, except that the request context comes from a JSON
     * object.
     */
    public static JSONObject getViewTabData(Long reportId, Long viewTabId, JSONObject requestJSON) throws Exception {
        DataFetchAdapter dataFetchAdapter = getDataFetchAdapter((String) ViewsUtil.getViewTypeDetails(viewTabId, "HANDLER_CLASS"));
        Object reportsData = dataFetchAdapter.getReportsData(reportId, viewTabId, requestJSON);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        return dataFetchAdapter.transform(response, reportsData);
    }

    public static JSONObject getReportData(Long reportId, JSONObject requestJSON) throws Exception {
        DataFetchAdapter dataFetchAdapter = getDataFetchAdapter((String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));
        Object reportsData = dataFetchAdapter.getReportsData(reportId, requestJSON);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        return dataFetchAdapter.transform(response, reportsData);
    }

    /**
     * Both halves share one adapter instance, taken from the TOPLEAST view type. The result holds
     * them under TOPDATA and LEASTDATA.
     */
    public static JSONObject getTopLeastData(Long reportId, String field, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();
        DataFetchAdapter dataFetchAdapter = getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));
        result.put("TOPDATA", getTopData(dataFetchAdapter, reportId, field, requestHandler));
        result.put("LEASTDATA", getLeastData(dataFetchAdapter, reportId, field, requestHandler));
        return result;
    }

    /**
     * The true flag passed to getReportsData selects the top values. A NAME set by the adapter is
     * kept; otherwise the localized ads.top.values text is used. The display name is looked up by
     * the upper-cased field, so "clicks" reads the bundle key CLICKS. A null field throws
     * NullPointerException.
     */
    public static JSONObject getTopData(DataFetchAdapter dataFetchAdapter, Long reportId, String field, ClientRequestHandler requestHandler) throws Exception {
        ADSResourceBundle instance = I18N.getInstance().getBundle();
        Object reportsData = dataFetchAdapter.getReportsData(reportId, field, requestHandler, true);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        JSONObject topDataResponse = dataFetchAdapter.transform(response, reportsData);
        String name = topDataResponse.optString("NAME", instance.getString("ads.top.values"));
        topDataResponse.put("NAME", name);
        topDataResponse.put("FIELD_DISPLAY_NAME", instance.getString(field.toUpperCase()));
        return topDataResponse;
    }

    /**
     * Mirrors getTopData, but with the false flag and ads.least.values as the default NAME.
     */
    public static JSONObject getLeastData(DataFetchAdapter dataFetchAdapter, Long reportId, String field, ClientRequestHandler requestHandler) throws Exception {
        ADSResourceBundle instance = I18N.getInstance().getBundle();
        Object reportsData = dataFetchAdapter.getReportsData(reportId, field, requestHandler, false);
        Object query = dataFetchAdapter.constructQuery(reportsData);
        Object response = dataFetchAdapter.executeQuery(query, reportsData);
        JSONObject leastDataResponse = dataFetchAdapter.transform(response, reportsData);
        String name = leastDataResponse.optString("NAME", instance.getString("ads.least.values"));
        leastDataResponse.put("NAME", name);
        leastDataResponse.put("FIELD_DISPLAY_NAME", instance.getString(field.toUpperCase()));
        return leastDataResponse;
    }

    /**
     * First treats the string as a class name and loads it against the reports safelist. If that
     * throws ClassNotFoundException or IllegalAccessException, the string is treated as a
     * handler-cache key instead. That lookup can return null, so callers may get a null adapter.
     * An InstantiationException is not caught and reaches the caller.
     */
    public static DataFetchAdapter getDataFetchAdapter(String handlerClassName) throws Exception {
        ReportsFactory reportsFactory = ReportsFactory.getInstance();
        DataFetchAdapter instance;
        try {
            instance = (DataFetchAdapter) new WhitelistedReflectionHandler().forName(handlerClassName, reportsFactory.getReportsHandlersSafeList()).newInstance();
        } catch (IllegalAccessException | ClassNotFoundException ce) {
            instance = (DataFetchAdapter) reportsFactory.getHandlerInstance(handlerClassName);
        }
        return  instance;
    }

    /**
     * A non-null viewId takes precedence, and reportId is then ignored.
     */
    public static DataFetchAdapter getDataFetchAdapter(Long reportId, Long viewId) throws Exception {

        String className;

        if(viewId != null) {
            className = (String) ViewsUtil.getViewTypeDetails(viewId, "HANDLER_CLASS");
        } else {
            className = (String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS");
        }

        return getDataFetchAdapter(className);
    }
}
