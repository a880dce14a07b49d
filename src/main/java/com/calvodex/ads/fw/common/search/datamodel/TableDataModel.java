package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.queryexecutor.QueryResult;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchFormattingAdapter;
import com.calvodex.ads.fw.common.search.handlers.FieldSelectionHandler;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableDataModel implements SearchDataModel {

    private static final Logger LOGGER = Logger.getLogger(TableDataModel.class.getName());

    @Override
    public JSONObject getClientData(SearchRequest request) throws Exception {
        return getData(request, SearchUtil.isTagEnabled(), false);
    }

    @Override
    public JSONObject getExportData(SearchRequest request) throws Exception {
        return getData(request, false, true);
    }

    private JSONObject getData(SearchRequest request, boolean isTagEnabled, boolean isExportData) throws Exception {
        LogSearchFormattingAdapter searchImpl = (LogSearchFormattingAdapter) ObjectFactory.getInstance().getImpl("SEARCH_FORMATTING_IMPL", true);
        QueryExecutor queryExecutor = (QueryExecutor) ObjectFactory.getInstance().getImpl("SEARCH_QUERY_EXECUTOR", true);

        queryExecutor.setLogType(ObjectFactory.getServiceProperty("ads.zlogs.logtype", null));
        String reqCriteria = request.getStringCriteria();
        queryExecutor.setCriteria(reqCriteria);
        queryExecutor.setRange(request.getStartIndex(), request.getLimit());
        queryExecutor.setDate(request.getStartDate(), request.getEndDate());
        queryExecutor.setTimeZone(request.getTimeZone());
        if (isExportData) {
            queryExecutor.setApiName("/searchexport");
        } else if (reqCriteria == null || SearchUtil.couldSearchApiUsed(reqCriteria)) {
            queryExecutor.setApiName("/searchApi");
        }
        QueryResult response = queryExecutor.execute();
        if (response.isSuccess()) {
            JSONObject result = new JSONObject(response.getContent());
            String exportType = request.getRequestJSON().optString("EXPORT_TYPE", "pdf");
            if (result.getLong("ErrorCode") == 0) {
                ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
                Map logtypeServerVsClientValueMap;
                Map fieldHashMap;
                FieldSelectionHandler fieldSelectionHandler;
                HashSet allFieldsOfSelectedLogTypes = null;

                if (request.getAdditionalParam() == null) {
                    LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
                    logtypeServerVsClientValueMap = logtypeFieldHandler.getAllLogtypeServerVsClientValueMap();
                    fieldHashMap = logtypeFieldHandler.getFormattedFieldDetails();
                    fieldSelectionHandler = new FieldSelectionHandler();

                    if (isExportData && SearchUtil.isFsEnabled() && "csv".equalsIgnoreCase(exportType)) {
                        Object logTypes = request.getRequestJSON().opt("LOGTYPE");
                        JSONArray logTypesArray = null;
                        if (logTypes instanceof JSONArray) {
                            logTypesArray = (JSONArray) logTypes;
                        } else if (logTypes instanceof String) {
                            logTypesArray = new JSONArray((String) logTypes);
                        }
                        allFieldsOfSelectedLogTypes = fieldSelectionHandler.getAllFieldsOfSelectedLogTypes(logTypesArray);
                    }

                    JSONObject cache = new JSONObject();
                    cache.putOpt("logtypeServerVsClientValueMap", logtypeServerVsClientValueMap);
                    cache.putOpt("fieldHashMap", fieldHashMap);
                    cache.put("fieldSelectionHandler", fieldSelectionHandler);
                    cache.putOpt("allFieldsOfSelectedLogTypes", allFieldsOfSelectedLogTypes);
                    request.setAdditionalParam(cache);
                } else {
                    JSONObject cache = (JSONObject) request.getAdditionalParam();
                    logtypeServerVsClientValueMap = (Map) cache.opt("logtypeServerVsClientValueMap");
                    fieldHashMap = (Map) cache.opt("fieldHashMap");
                    fieldSelectionHandler = (FieldSelectionHandler) cache.opt("fieldSelectionHandler");
                    allFieldsOfSelectedLogTypes = (HashSet) cache.opt("allFieldsOfSelectedLogTypes");

                }
                boolean formCsvHeader = request.getStartIndex() == 1;
                StringBuilder csvHeader = new StringBuilder();
                JSONArray logsArray = new JSONArray();
                JSONArray logs = result.getJSONArray("docs");
                TagHandler tagHandler = new TagHandler();

                for (int i = 0; i < logs.length(); i++) {
                    JSONObject log = logs.getJSONObject(i);
                    JSONArray logFieldsArray = new JSONArray();
                    StringBuilder data = new StringBuilder();

                    if (isTagEnabled) {
                        JSONObject tags = new JSONObject();
                        tags.put("TAGS", tagHandler.addTags(log));
                        tags.put("hide", true);
                        tags.put("isKeyClickable", false);
                        tags.put("isValueClickable", false);
                        logFieldsArray.put(tags);
                    }
                    if (log.has("message")) {
                        String message = log.optString("message").replaceAll("\\u0000", "");
                        log.put("message", message);
                        if (isExportData) {
                            String key = adsResourceBundle.handleGetObject("message").toString();
                            if ("pdf".equalsIgnoreCase(exportType)) {
                                data.append(key).append(" : ").append(message).append("\n");
                            } else {
                                if (formCsvHeader) {
                                    csvHeader.append("\"").append(key).append("\",");
                                }
                                data.append("\"").append(message.replace("\"", "\"\"")).append("\",");
                            }
                        }
                    }
                    if (log.has("_zl_timestamp")) {
                        log.put("time", log.getLong("_zl_timestamp"));
                    }
                    Iterator iterator;
                    if (SearchUtil.isFsEnabled()) {
                        if (isExportData && "csv".equalsIgnoreCase(exportType) && allFieldsOfSelectedLogTypes != null) {
                            iterator = allFieldsOfSelectedLogTypes.iterator();
                        } else {
                            iterator = fieldSelectionHandler.getSelectedFieldsIterator(log);
                        }
                    } else {
                        iterator = log.keys();
                    }
                    while (iterator.hasNext()) {
                        JSONObject fieldValue = new JSONObject();
                        String key = (String) iterator.next();
                        if (isExportData && "message".equals(key)) {
                            continue;
                        }
                        String value = "-";
                        if (log.has(key)) {
                            value = log.get(key).toString();
                        }
                        if (!key.contains("_zl_")) {
                            String fieldName = adsResourceBundle.handleGetObject(key).toString();
                            fieldValue.put("key", key);
                            fieldValue.put("value", value);
                            Field field = (Field) fieldHashMap.get(key.toUpperCase());
                            if (field != null) {
                                fieldValue.put("runTimeType", field.getRunTimeType());
                                fieldValue.put("esType", field.getEsType());
                            }
                            fieldValue.put("displayName", fieldName);
                            searchImpl.modifyLogField(fieldValue, request, logtypeServerVsClientValueMap, log);
                            if (isExportData) {
                                if (fieldValue.optBoolean("hide")) {
                                    continue;
                                }
                                if ("pdf".equalsIgnoreCase(exportType)) {
                                    data.append(fieldValue.optString("displayName", "-")).append(" : ").append(fieldValue.optString("value", "-")).append("    ");
                                } else {
                                    if (formCsvHeader) {
                                        csvHeader.append("\"").append(fieldValue.optString("displayName", "-")).append("\",");
                                    }
                                    data.append("\"").append(fieldValue.optString("value", "-").replace("\"", "\"\"")).append("\",");
                                }
                            } else {
                                logFieldsArray.put(fieldValue);
                            }
                        }
                    }
                    if (isExportData) {
                        if ("pdf".equalsIgnoreCase(exportType)) {
                            logsArray.put(new JSONObject().put("message", data.toString()));
                        } else {
                            if (formCsvHeader) {
                                logsArray.put(new JSONObject().put("data", csvHeader.toString()));
                                formCsvHeader = false;
                            }
                            logsArray.put(new JSONObject().put("data", data.toString()));
                        }
                    } else {
                        if (log.has("log_uuid")) {
                            JSONObject fieldValue = new JSONObject();
                            fieldValue.put("hide", true);
                            fieldValue.put("isKeyClickable", false);
                            fieldValue.put("isValueClickable", false);
                            fieldValue.put("key", "log_uuid");
                            fieldValue.put("value", log.optString("log_uuid"));
                            logFieldsArray.put(fieldValue);
                        }
                        logsArray.put(logFieldsArray);
                    }
                }
                JSONObject clientResponse = new JSONObject();
                clientResponse.put("ROWS", logsArray);
                if (!request.getIsLimitRestricted()) {
                    clientResponse.put("COUNT", result.optLong("numFound", 0));
                } else {
                    clientResponse.put("COUNT",request.getLimit());
                }
                return clientResponse;
            } else {
                LOGGER.log(Level.INFO, "Result : {0}", result);
                JSONObject clientResponse = new JSONObject();
                clientResponse.put("showNoDataMessage", true);
                return clientResponse;
            }
        } else {
            LOGGER.log(Level.INFO, "Error Response: {0}", response.getContent());
            JSONObject respJson = new JSONObject(response.getContent());
            /**
             * Note : If any 100 error code, need to check right here
             */
            int statusCode = respJson.optInt("ErrorCode");
            String errorMessage = respJson.optString("Message");
            
            JSONObject clientResponse = new JSONObject();
            if (statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
                clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
            } else {
                clientResponse.put("showNoDataMessage", true);
            }
            return clientResponse;
        }
    }
    
}
