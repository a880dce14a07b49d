/*
 * Reads per-process CPU and memory usage through a native JNI handler for the performance-counter
 * categories configured in the database. It keeps a running per-day average for each category,
 * stores that average as trend rows, and builds JSON for the current-usage view and for trend
 * charts. The static fields below are filled once, at class load, from the database: the allowed
 * config-category IDs, the category-attribute IDs for each attribute name, and a map from process
 * key to description key. Later calls read these fields without reloading them. The main path runs
 * fetchPCMethodInvoker, then getCategoryDOWithCri, then getCurrentPerfCounterValue; that calls
 * storeValue (which uses getAvgPCValue and storePCTrend) and, unless only storing was asked for,
 * handleResponse.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.jni.PerfCounterJNIHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.categories.PerfCounterBase;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfCounterUtil {

    private static final Logger LOGGER = Logger.getLogger(PerfCounterUtil.class.getName());
    /**
     * The static initializers below pass this to WhitelistedReflectionHandler, so it must stay
     * declared above them; static fields are initialized in textual order.
     */
    private static final HashSet<String> PC_SAFELIST = GenericHandlerUtil.getCategoriesImplList("FwPerfCounterCategories");
    /**
     * Shared one-decimal format; for example, 12.345 formats as "12.3".
     */
    private static DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Config-category IDs that the product handler allows to be scheduled. This is read once at
     * class load, so rows added to the mapping table later are not seen until the class is
     * reloaded.
     */
    private static Long[] configCategoryList = initConfigCategoryList();
    /**
     * Attribute name, such as CPU_USAGE, mapped to every CATEGORY_ATTRIBUTE_ID linked to it;
     * getCategoryDOWithCri uses it as an IN list.
     */
    private static Map<String, Long[]> categoryAttributeMap = initCategoryAttributeMap();
    /**
     * Process key (file name plus additional options) mapped to the CATEGORY_DESCRIPTION value;
     * handleResponse uses that value as a resource-bundle key and as the JSON key of a process.
     */
    private static Map<String, String> categoryDisplayMap = initCategoryDisplayMap();
    /**
     * Category name mapped to every CPU sample taken since the day in datetime began;
     * getAvgPCValue averages this list.
     */
    private static Map<String, ArrayList<Double>> cpuMap = new HashMap<>();
    /**
     * Same as cpuMap, but for memory samples.
     */
    private static Map<String, ArrayList<Double>> memMap = new HashMap<>();
    /**
     * Day epoch the samples in cpuMap and memMap belong to; when the day changes, getAvgPCValue
     * clears both maps.
     */
    private static long datetime = TimeUtil.getTodayEpoch();
    /**
     * Trend row interval read as minutes, defaulting to 1440, which gives 1440 * 60 * 1000 =
     * 86,400,000 ms. A value that is not a number makes class initialization fail.
     */
    private static final Long PC_TREND_INTERVAL_IN_MILLIS = Long.parseLong(CommonUtil.getProductParamValue("PC_TREND_INTERVAL_IN_MINS", String.valueOf(1440l))) * 60 * 1000;
    /**
     * Set as a side effect of initConfigCategoryList. This declaration has no initializer, so it
     * does not overwrite that value; handleResponse needs it to be non-null.
     */
    private static PerfCounterProductHandler pcProductHandler;

    /**
     * Reads every row of the config-category mapping table (null criteria) and keeps the IDs for
     * which checkIfScheduleAllowed is true. An exception stops the scan and keeps the IDs
     * collected so far, which may be none.
     */
    private static Long[] initConfigCategoryList() {
        List<Long> attrMap = new ArrayList<>();
        try {
            pcProductHandler = (PerfCounterProductHandler) ObjectFactory.getInstance().getImpl("PERFCOUNTER_PRODUCT_HANDLER_IMPL");
            Iterator<Row> rows = DBUtil.getRows("FwPerfCounterConfigCategoryMapping", null);
            while (rows.hasNext()) {
                Row mappingRow = rows.next();
                boolean isValid = pcProductHandler.checkIfScheduleAllowed((Long) mappingRow.get("CONFIG_CATEGORY_ID"));
                if (isValid) {
                    // The Long from the row is cast to long and then boxed again when it is added.
                    attrMap.add((long) mappingRow.get("CONFIG_CATEGORY_ID"));
                }
            }
        } catch (Exception ex) {
            LOGGER.warning("Exception during initConfigCategoryList(): " + ex.getMessage());
        }
        Long[] configCategoryIds = new Long[attrMap.size()];
        attrMap.toArray(configCategoryIds);
        return configCategoryIds;
    }

    /**
     * Inner-joins attributes with their category mappings, so an attribute that has no mapping
     * rows gets no entry. If two attribute rows share a name, the later one replaces the earlier
     * entry.
     */
    private static Map<String, Long[]> initCategoryAttributeMap() {
        Map<String, Long[]> map = new HashMap<>();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("FwPerfCounterAttributes"));
            sql.addJoin(new Join("FwPerfCounterAttributes", "FwPerfCounterCategoryAttributeMapping", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "*"));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterAttributes", "*"));
            DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
            if (!dataObject.isEmpty()) {
                Iterator<Row> attributeRows = dataObject.getRows("FwPerfCounterAttributes");
                while (attributeRows.hasNext()) {
                    List ids = new ArrayList<>();
                    Row attributeRow = attributeRows.next();
                    // Passing the attribute row limits the iterator to the mapping rows joined to
                    // that attribute.
                    Iterator<Row> mapRows = dataObject.getRows("FwPerfCounterCategoryAttributeMapping", attributeRow);
                    while (mapRows.hasNext()) {
                        Row mapRow = mapRows.next();
                        ids.add(mapRow.get("CATEGORY_ATTRIBUTE_ID"));
                    }
                    Long[] idArr = new Long[ids.size()];
                    ids.toArray(idArr);
                    map.put((String) attributeRow.get("ATTRIBUTE_NAME"), idArr);
                }
            }
        } catch (Exception ex) {
            LOGGER.warning("Exception during initCatAttrMap(): " + ex.getMessage());
        }
        return map;
    }

    /**
     * Builds the same process key that getValueFromMap builds. Rows without an implementation
     * class use CATEGORY_FILENAME plus ADDITIONAL_OPTIONS, so "java.exe" with "-x" becomes
     * "java.exe-x". Rows with an implementation class use the instance's getFileName() plus
     * getAdditionalOptions(). One failing row, such as a class that is not on the safelist, stops
     * the loop for all rows after it.
     */
    private static Map<String, String> initCategoryDisplayMap() {
        Map<String, String> map = new HashMap<>();
        try {
            // Null criteria returns every category that has both an attribute mapping and a config
            // mapping. If the query fails and null comes back, the resulting exception leaves the
            // map empty.
            DataObject doo = getCategoryDO(null);
            Iterator<Row> categoryIter = doo.getRows("FwPerfCounterCategories");
            while (categoryIter.hasNext()) {
                Row categoryRow = categoryIter.next();

                String categoryImpl = (String) categoryRow.get("CATEGORY_IMPLEMENTATION");

                // A row with no implementation class is keyed by its own columns. It is skipped if
                // it has no file name.
                if (categoryImpl == null) {
                    String cmdOptions = categoryRow.get("ADDITIONAL_OPTIONS") != null ? (String) categoryRow.get("ADDITIONAL_OPTIONS") : "";
                    String key = (String) categoryRow.get("CATEGORY_FILENAME");
                    if (key != null) {
                        map.put(key + cmdOptions, (String) categoryRow.get("CATEGORY_DESCRIPTION"));
                    }
                    continue;
                }
                // Class lookup is limited to PC_SAFELIST, and a new instance is created for each
                // row.
                PerfCounterBase pcb = (PerfCounterBase) new WhitelistedReflectionHandler().forName(categoryImpl, PC_SAFELIST).newInstance();
                String key = pcb.getFileName() + pcb.getAdditionalOptions();
                map.put(key, (String) categoryRow.get("CATEGORY_DESCRIPTION"));
            }
        } catch (Exception ex) {
            LOGGER.warning("Exception occured during initCatDisplayMap: " + ex.getMessage());
        }
        return map;
    }

    /**
     * The inner joins drop categories that lack either mapping. Rows are sorted by CATEGORY_ID
     * ascending, which sets the order of the process arrays built in fetchPCMethodInvoker. Returns
     * null when the query throws, so callers must check for null.
     */
    public static DataObject getCategoryDO(Criteria categoryCri) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("FwPerfCounterCategories"));
            sql.addJoin(new Join("FwPerfCounterCategories", "FwPerfCounterCategoryAttributeMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            sql.addJoin(new Join("FwPerfCounterCategories", "FwPerfCounterConfigCategoryMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterCategories", "*"));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "*"));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterConfigCategoryMapping", "*"));
            sql.addSortColumn(new SortColumn("FwPerfCounterCategories", "CATEGORY_ID", true));
            sql.setCriteria(categoryCri);
            return DBHandler.getPersistenceObject().get(sql);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getCategoryDO", ex);
            return null;
        }
    }

    /**
     * Expands one system-property placeholder. The text between the first "{" and the last "}" is
     * the property name, its value replaces the placeholder, and the text after "}" is appended;
     * anything before "{" is dropped. For example, "{app.home}/bin" with app.home set to C:\app
     * becomes "C:/app/bin", then "C:\app\bin" on Windows. A null location, or one without both
     * braces, is returned unchanged.
     */
    private static String getLocFromSystemProperty(String location) {
        if (location != null && (location.contains("{") && location.contains("}"))) {
            String propKey = location.substring(location.indexOf("{") + 1, location.lastIndexOf("}"));
            // An unset property makes getProperty return null, so concat throws; the caller's
            // catch handles it.
            String loc = System.getProperty(propKey).concat(location.substring(location.lastIndexOf("}") + 1));
            // The regex "\\\\" matches one backslash, so every separator first becomes "/".
            location = loc.replaceAll("\\\\", "/");
            if (CommonUtil.isWindows()) {
                location = location.replaceAll("/", "\\\\");
            }
        }
        return location;
    }

    /**
     * Limits the categories to the mapping IDs of this attribute and to the config categories
     * allowed at class load.
     */
    public static DataObject getCategoryDOWithCri(String attributeName) {
        Criteria categoryAttributeCri = new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ATTRIBUTE_ID"), categoryAttributeMap.get(attributeName), QueryConstants.IN);
        Criteria configCategoryCri = new Criteria(Column.getColumn("FwPerfCounterConfigCategoryMapping", "CONFIG_CATEGORY_ID"), configCategoryList, QueryConstants.IN);
        return getCategoryDO(categoryAttributeCri.and(configCategoryCri));
    }

    /**
     * Runs the full collection but only records trends; the returned empty JSON is discarded.
     */
    public static void storePCMethodInvoker(String attrReq, Long nodeId) {
        fetchPCMethodInvoker(attrReq, true, nodeId);
    }

    /**
     * Fills three parallel lists in which the same index describes the same process: name,
     * directory and command-line options. If the query fails partway, the lists still hold the
     * rows gathered so far, and those are measured and stored.
     */
    public static JSONObject fetchPCMethodInvoker(String attributeName, boolean storeTrendAlone, Long nodeId) {
        List<String> procName = new ArrayList<>();
        List<String> procPath = new ArrayList<>();
        List<String> cmdLineOptions = new ArrayList<>();
        try {
            DataObject dObj = getCategoryDOWithCri(attributeName);
            if (!dObj.isEmpty()) {
                Iterator<Row> rows = dObj.getRows("FwPerfCounterCategories");
                while (rows.hasNext()) {
                    Row categoryRow = rows.next();
                    if ((String) categoryRow.get("CATEGORY_IMPLEMENTATION") == null) {
                        String fileName = (String) categoryRow.get("CATEGORY_FILENAME");
                        String location = getLocFromSystemProperty((String) categoryRow.get("CATEGORY_LOCATION"));
                        // A row without an implementation class needs both a file name and a
                        // resolved location. Otherwise it is left out of all three lists, so the
                        // lists stay aligned.
                        if (fileName != null && location != null) {
                            procName.add(fileName);
                            procPath.add(location);
                            String cmdOptions = categoryRow.get("ADDITIONAL_OPTIONS") != null ? (String) categoryRow.get("ADDITIONAL_OPTIONS") : "";
                            cmdLineOptions.add(cmdOptions);
                        }
                        continue;
                    }
                    PerfCounterBase pcb = (PerfCounterBase) new WhitelistedReflectionHandler().forName((String) categoryRow.get("CATEGORY_IMPLEMENTATION"), PC_SAFELIST).newInstance();
                    procName.add(pcb.getFileName());
                    procPath.add(pcb.getLocation());
                    cmdLineOptions.add(pcb.getAdditionalOptions());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in fetchPCMethodInvoker", ex);
        }
        String[] processesPath = new String[procPath.size()];
        procPath.toArray(processesPath);
        String[] processesName = new String[procName.size()];
        procName.toArray(processesName);
        String[] cmdOptions = new String[cmdLineOptions.size()];
        cmdLineOptions.toArray(cmdOptions);
        return getCurrentPerfCounterValue(attributeName, processesPath, processesName, cmdOptions, storeTrendAlone, nodeId);
    }

    /**
     * Only CPU_USAGE and MEMORY_USAGE call the JNI handler. For any other attribute the map stays
     * empty, although storeValue still runs with it.
     */
    private static JSONObject getCurrentPerfCounterValue(String attributeName, String[] processesPath, String[] processesName, String[] cmdOptions, boolean storeTrendAlone, Long nodeId) {
        HashMap<String, Double> valueMap = new HashMap<>();
        try {
            switch (attributeName) {
                case "CPU_USAGE":
                    valueMap = new PerfCounterJNIHandler().GetAsyncCPUUsage(processesPath, processesName, cmdOptions);
                    break;
                case "MEMORY_USAGE":
                    valueMap = new PerfCounterJNIHandler().GetAsyncRAMUsage(processesPath, processesName, cmdOptions);
                    break;
            }
            // Storing happens before the early return, so both modes record a trend sample.
            storeValue(valueMap, attributeName, nodeId);
            if (storeTrendAlone) {
                return new JSONObject();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred in getCurrentPerfCounterValue", e);
        }
        // Also reached after an exception, in which case the response is built from whatever
        // valueMap holds.
        return handleResponse(valueMap, attributeName);
    }

    /**
     * The JNI map holds per-process values keyed by process key, plus the totals TotalCPUUsed,
     * TotalRAMUsed and TotalRAMAvailable. Memory values are in MB and are multiplied by 1024 *
     * 1024 to get bytes for display. total adds up only the per-process values, and it becomes the
     * product's share of the system.
     */
    private static JSONObject handleResponse(HashMap<String, Double> valueMap, String attributeName) {
        JSONObject res = new JSONObject();
        JSONArray pcAttr = new JSONArray();
        JSONObject obj = new JSONObject();
        Double total = 0.0;
        try {
            for (Map.Entry<String, Double> attr : valueMap.entrySet()) {
                JSONObject json = new JSONObject();
                if (!(attr.getKey().equals("TotalCPUUsed") || attr.getKey().equals("TotalRAMUsed") || attr.getKey().equals("TotalRAMAvailable"))) {
                    String displayName = categoryDisplayMap.get(attr.getKey());
                    json.put("name", I18N.getInstance().getBundle().getString(displayName));
                    json.put("WIDTH", pcProductHandler.getCategoryWidth(displayName));
                    total += attr.getValue();
                    switch (attributeName) {
                        case "CPU_USAGE":
                            json.put("USAGE", df.format(attr.getValue()).concat("%"));
                            break;
                        case "MEMORY_USAGE":
                            json.put("USAGE", GenericHandlerUtil.convertSizeForDisplay(String.valueOf(attr.getValue() * 1024 * 1024), "0.0"));
                            // Share of system RAM rounded to one decimal: 512 MB of 16384 MB gives
                            // 3.125, times 10 is 31.25, which rounds to 31 and divides back to
                            // 3.1%.
                            Double percent = (Math.round(((attr.getValue() / valueMap.get("TotalRAMAvailable")) * 100.0) * 10)) / 10.0;
                            json.put("TOOLTIP", percent + "%");
                            break;
                        default:
                            json.put("USAGE", attr.getValue());
                            break;
                    }
                    // Keyed by description key, so two processes with the same description
                    // overwrite each other here.
                    obj.put(displayName, json);
                }
            }
            // Only processes named in the product handler's order list reach PROCESSES, and they
            // appear in that order; the rest are dropped.
            String[] processesOrder = pcProductHandler.getCategoryOrder();
            for (String process : processesOrder) {
                if (!obj.isNull(process)) {
                    pcAttr.put(obj.getJSONObject(process));
                }
            }
            JSONArray alerts = new JSONArray();
            Double usedRam;
            Double availRam;
            String val1;
            Double percent;
            Double productPercent;
            switch (attributeName) {
                case "MEMORY_USAGE":
                    usedRam = GenericHandlerUtil.convertMBToGB(valueMap.get("TotalRAMUsed"));
                    availRam = GenericHandlerUtil.convertMBToGB(valueMap.get("TotalRAMAvailable"));
                    val1 = String.format("%.1f", usedRam) + "/" + String.format("%.1f", availRam).concat(" GB");
                    res.put("SYSTEM_USAGE", val1);
                    // System percent truncated by intValue: 6144 MB used of 16384 MB gives 37.5,
                    // which is reported as 37.
                    percent = (valueMap.get("TotalRAMUsed") / valueMap.get("TotalRAMAvailable")) * 100;
                    res.put("SYSTEM_PERCENT_USED", percent.intValue());
                    res.put("SYSTEM_TOOLTIP", percent.intValue() + "%");
                    productPercent = (Math.round(((total / valueMap.get("TotalRAMAvailable")) * 100.0) * 10)) / 10.0;
                    res.put("TOOLTIP", productPercent + "%").put("TOTAL_USAGE", GenericHandlerUtil.convertSizeForDisplay(String.valueOf(total * 1024 * 1024), "0.0"));
                    // The gauge's ALERT_LEVEL comes from the whole system's usage. The alert entry
                    // below uses the product's own share instead.
                    res.put("ALERT_LEVEL", GenericHandlerUtil.getGaugeWarningStatus(percent.intValue()));
                    alerts.put(pcProductHandler.getAlertJson("MEMORY_USAGE").put("ALERT_LEVEL", GenericHandlerUtil.getGaugeWarningStatus(productPercent.intValue())));
                    break;
                case "CPU_USAGE":
                    // Rounded up, so a system CPU value of 37.2 is reported as 38. The product
                    // total is truncated by intValue for its alert.
                    int totCPU = (int) Math.ceil(valueMap.get("TotalCPUUsed"));
                    res.put("SYSTEM_PERCENT_USED", totCPU);
                    res.put("SYSTEM_USAGE", totCPU + "%");
                    res.put("TOTAL_USAGE", df.format(total).concat("%"));
                    res.put("ALERT_LEVEL", GenericHandlerUtil.getGaugeWarningStatus(totCPU));
                    alerts.put(pcProductHandler.getAlertJson("CPU_USAGE").put("ALERT_LEVEL", GenericHandlerUtil.getGaugeWarningStatus(total.intValue())));
                    break;
            }
            // If an exception occurs earlier, res keeps only the keys already put, and ALERTS and
            // PROCESSES are absent.
            res.put("ALERTS", alerts);
            res.put("PROCESSES", pcAttr);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in handleResponse", ex);
        }
        return res;
    }

    /**
     * Returns the mean of every sample recorded for this category since the current day began,
     * including this one. For example, samples 10, 20 and 30 give 20. The sample lists grow with
     * each call until the day changes. Attributes other than CPU and memory pass through unchanged
     * and are not recorded.
     */
    private static Double getAvgPCValue(String categoryName, Double attributeValue, String attributeName) {
        if (!(attributeName.equals("CPU_USAGE") || attributeName.equals("MEMORY_USAGE"))) {
            return attributeValue;
        }
        // The first call on a new day clears both CPU and memory history, so averages restart each
        // day.
        if (datetime != TimeUtil.getTodayEpoch()) {
            datetime = TimeUtil.getTodayEpoch();
            cpuMap.clear();
            memMap.clear();
        }
        Map<String, ArrayList<Double>> map;
        if (attributeName.equals("CPU_USAGE")) {
            map = cpuMap;
        } else {
            map = memMap;
        }
        ArrayList<Double> values;
        if (map.containsKey(categoryName)) {
            values = map.get(categoryName);
            values.add(attributeValue);
        } else {
            values = new ArrayList<Double>();
            values.add(attributeValue);
            map.put(categoryName, values);
        }
        double total = 0.0;
        for (Double val : values) {
            total += val;
        }
        return total / values.size();
    }

    /**
     * A category named SYSTEM_USAGE reads the machine totals, and other categories read their
     * process key, built the same way as in initCategoryDisplayMap. Disk attributes read fixed
     * keys. An unknown attribute returns 0.0, which storeValue still stores. A missing key returns
     * null, which storeValue skips.
     */
    private static Double getValueFromMap(HashMap<String, Double> valueMap, Row categoryRow, String attributeName) throws Exception {
        switch (attributeName) {
            case "CPU_USAGE":
            case "MEMORY_USAGE":
                if (categoryRow.get("CATEGORY_NAME").equals("SYSTEM_USAGE")) {
                    if (attributeName.equals("CPU_USAGE")) {
                        return valueMap.get("TotalCPUUsed");
                    } else {
                        return valueMap.get("TotalRAMUsed");
                    }
                } else {
                    String categoryImpl = (String) categoryRow.get("CATEGORY_IMPLEMENTATION");
                    if (categoryImpl == null) {
                        String cmdOptions = categoryRow.get("ADDITIONAL_OPTIONS") != null ? (String) categoryRow.get("ADDITIONAL_OPTIONS") : "";
                        String key = categoryRow.get("CATEGORY_FILENAME") + cmdOptions;
                        return valueMap.get(key);
                    } else {
                        PerfCounterBase pcb = (PerfCounterBase) new WhitelistedReflectionHandler().forName(categoryImpl, PC_SAFELIST).newInstance();
                        return valueMap.get(pcb.getFileName() + pcb.getAdditionalOptions());
                    }
                }
            case "READ_THROUGHPUT":
                return valueMap.get("DiskReadThroughput");
            case "READ_IOPS":
                return valueMap.get("DiskReadIOPS");
            case "WRITE_THROUGHPUT":
                return valueMap.get("DiskWriteThroughput");
            case "WRITE_IOPS":
                return valueMap.get("DiskWriteIOPS");
            default:
                return 0.0;
        }
    }

    /**
     * The value is stored as a formatted string, such as "3.1", not as a number.
     */
    private static JSONObject getAttributeDetails(double value, String attribute) {
        JSONObject attributeDetail = new JSONObject();
        try {
            attributeDetail.put(attribute, df.format(value));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred in getAttributeDetails", e);
        }
        return attributeDetail;
    }

    /**
     * Measures one process directly instead of a whole category set. The category-attribute ID is
     * used to look up the attribute name and category name. The value is then averaged and stored
     * like the values in storeValue. For an attribute other than CPU or memory, 0.0 is stored.
     */
    public static JSONObject calcAndStoreForPCAttr(String location, String fileName, String additionalOptions, long categoryAttributeId, long configCategoryId, long currentTime, Long nodeId) {
        JSONObject pcAttr = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwPerfCounterCategoryAttributeMapping"));
            selectQuery.addJoin(new Join("FwPerfCounterCategoryAttributeMapping", "FwPerfCounterAttributes", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("FwPerfCounterCategoryAttributeMapping", "FwPerfCounterCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterAttributes", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterCategories", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ATTRIBUTE_ID"), categoryAttributeId, QueryConstants.EQUAL));
            // Reads through the lite persistence object, unlike the other queries here.
            DataObject doo = DBHandler.getPersistenceLiteObject().get(selectQuery);
            if (!doo.isEmpty()) {
                Row attributeRow = doo.getRow("FwPerfCounterAttributes");
                String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
                double value = 0.0;
                switch (attributeName) {
                    case "CPU_USAGE":
                        HashMap<String, Double> valueMap = new PerfCounterJNIHandler().GetProcessCPUUsage(location, fileName, additionalOptions);
                        // If the JNI map lacks this key, unboxing throws NullPointerException,
                        // which the catch below does not handle, so it reaches the caller.
                        value = valueMap.get("CPUUsed");
                        break;
                    case "MEMORY_USAGE":
                        valueMap = new PerfCounterJNIHandler().GetProcessRAMUsage(location, fileName, additionalOptions);
                        value = valueMap.get("RAMUsed");
                        break;
                }
                // Averaging by category name shares the daily sample list with storeValue for the
                // same category.
                String catName = (String) doo.getRow("FwPerfCounterCategories").get("CATEGORY_NAME");
                value = getAvgPCValue(catName, value, attributeName);
                storePCTrend(currentTime, configCategoryId, categoryAttributeId, value, nodeId);
                pcAttr.put(attributeName, getAttributeDetails(value, attributeName));
            }
        } catch (DataAccessException | JSONException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in calcAndStoreForPCAttr", ex);
        }
        return pcAttr;
    }

    /**
     * Stores one averaged value for each selected category row. Rows whose value is missing are
     * skipped, so they add no sample to the average.
     */
    private static void storeValue(HashMap<String, Double> valueMap, String attributeName, Long nodeId) {
        try {
            DataObject dObj = getCategoryDOWithCri(attributeName);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> categoryIter = dObj.getRows("FwPerfCounterCategories");
                while (categoryIter.hasNext()) {
                    Row categoryRow = categoryIter.next();
                    long time;
                    // The Long is unboxed and compared with 86,400,000. With a one-day interval
                    // every sample of a day gets today's epoch, so storePCTrend keeps updating a
                    // single daily row.
                    if (PC_TREND_INTERVAL_IN_MILLIS == 86400 * 1000) {
                        time = TimeUtil.getTodayEpoch();
                    } else {
                        time = System.currentTimeMillis();
                    }
                    // getRow with the category row returns the first related mapping row of each
                    // kind.
                    Row categoryAttributeRow = dObj.getRow("FwPerfCounterCategoryAttributeMapping", categoryRow);
                    Row configCategoryegoryRow = dObj.getRow("FwPerfCounterConfigCategoryMapping", categoryRow);
                    Long categoryAttributeId = (Long) categoryAttributeRow.get("CATEGORY_ATTRIBUTE_ID");
                    Long configCategoryId = (Long) configCategoryegoryRow.get("CONFIG_CATEGORY_ID");
                    Double attributeValue = getValueFromMap(valueMap, categoryRow, attributeName);
                    if (attributeValue == null) {
                        continue;
                    }
                    if (attributeName.equals("CPU_USAGE") || attributeName.equals("MEMORY_USAGE")) {
                        attributeValue = getAvgPCValue((String) categoryRow.get("CATEGORY_NAME"), attributeValue, attributeName);
                    }
                    storePCTrend(time, configCategoryId, categoryAttributeId, attributeValue, nodeId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred in storeValue", e);
        }
    }

    /**
     * Updates or adds a row, keyed by the newest row for this config category, category-attribute
     * and node. If that row is less than the interval older than currentTime, its VALUE is
     * overwritten; otherwise a new row is added. With a one-day interval, a sample at today's
     * epoch D updates D's row, while a sample at D + 86,400,000 differs by exactly the interval,
     * which is not less, so it adds a new row.
     */
    public static void storePCTrend(long currentTime, long configCategoryId, long categoryAttributeId, double value, Long nodeId) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("FwPerfCounterTrend"));
            Criteria configCategoryCri = new Criteria(Column.getColumn("FwPerfCounterTrend", "CONFIG_CATEGORY_ID"), configCategoryId, QueryConstants.EQUAL);
            Criteria categoryAttributeCri = new Criteria(Column.getColumn("FwPerfCounterTrend", "CATEGORY_ATTRIBUTE_ID"), categoryAttributeId, QueryConstants.EQUAL);
            Criteria nodeCriteria = new Criteria(Column.getColumn("FwPerfCounterTrend", "NODE_ID"), nodeId, QueryConstants.EQUAL);
            sql.setCriteria(configCategoryCri.and(categoryAttributeCri).and(nodeCriteria));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "*"));
            // Sorted by TIME descending, so getFirstRow returns the newest row.
            sql.addSortColumn(new SortColumn("FwPerfCounterTrend", "TIME", false));
            DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
            if (!dataObject.isEmpty()) {
                Row pcTrendRow = dataObject.getFirstRow("FwPerfCounterTrend");
                if (pcTrendRow != null) {
                    long timeInDB = (Long) pcTrendRow.get("TIME");
                    if ((currentTime - timeInDB) < PC_TREND_INTERVAL_IN_MILLIS) {
                        pcTrendRow.set("VALUE", value);
                        dataObject.updateRow(pcTrendRow);
                        DBHandler.getPersistenceObject().update(dataObject);
                        return;
                    }
                }
            }
            // Reached when no row exists or the newest row is outside the interval. The new row is
            // added to the DataObject returned by the query above.
            Row pcTrendRow = new Row("FwPerfCounterTrend");
            pcTrendRow.set("TIME", currentTime);
            pcTrendRow.set("NODE_ID", nodeId);
            pcTrendRow.set("CATEGORY_ATTRIBUTE_ID", categoryAttributeId);
            pcTrendRow.set("CONFIG_CATEGORY_ID", configCategoryId);
            pcTrendRow.set("VALUE", value);
            dataObject.addRow(pcTrendRow);
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in storePCTrend", ex);
        }
    }

    /**
     * Returns trend points in ascending time order between the two bounds of startAndEndTime
     * (BETWEEN). A null nodeId leaves out the node filter and returns rows for every node. Each
     * point carries a day label, the raw value as y, and a display string that depends on the
     * attribute.
     */
    public static JSONArray fetchTrend(long categoryAttributeId, long configCategoryId, long[] startAndEndTime, Long nodeId) {
        JSONArray trend = new JSONArray();
        // A local format shadows the static df; the output is the same.
        DecimalFormat df = new DecimalFormat("0.0");
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("FwPerfCounterTrend"));
            sql.addJoin(new Join("FwPerfCounterTrend", "FwPerfCounterCategoryAttributeMapping", new String[]{"CATEGORY_ATTRIBUTE_ID"}, new String[]{"CATEGORY_ATTRIBUTE_ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("FwPerfCounterTrend", "FwPerfCounterConfigCategoryMapping", new String[]{"CONFIG_CATEGORY_ID"}, new String[]{"CONFIG_CATEGORY_ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("FwPerfCounterCategoryAttributeMapping", "FwPerfCounterAttributes", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.LEFT_JOIN));
            Criteria categoryAttributeCri = new Criteria(Column.getColumn("FwPerfCounterTrend", "CATEGORY_ATTRIBUTE_ID"), categoryAttributeId, QueryConstants.EQUAL);
            Criteria configCategoryCri = new Criteria(Column.getColumn("FwPerfCounterTrend", "CONFIG_CATEGORY_ID"), configCategoryId, QueryConstants.EQUAL);
            Criteria timeCri = new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), (Object) startAndEndTime, QueryConstants.BETWEEN);
            Criteria criteria = categoryAttributeCri.and(configCategoryCri.and(timeCri));
            if (nodeId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("FwPerfCounterTrend", "NODE_ID"), nodeId, QueryConstants.EQUAL));
            }
            sql.setCriteria(criteria);
            sql.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "*"));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "*"));
            sql.addSelectColumn(Column.getColumn("FwPerfCounterAttributes", "*"));
            sql.addSortColumn(new SortColumn("FwPerfCounterTrend", "TIME", true));
            DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
            Iterator<Row> trendItr = dataObject.getRows("FwPerfCounterTrend");
            while (trendItr.hasNext()) {
                Row trendRow = trendItr.next();
                JSONObject timeObject = new JSONObject();
                Double val = (Double) trendRow.get("VALUE");
                String formattedValue = df.format(val);
                // The label shows only month and day, so several rows from one day share a label.
                timeObject.put("name", TimeUtil.convertEpochToDate("MMM dd", (Long) trendRow.get("TIME"), Locale.ENGLISH));
                timeObject.put("y", val);
                Row categoryAttributeRow = dataObject.getRow("FwPerfCounterCategoryAttributeMapping", trendRow);
                Row attributeRow = dataObject.getRow("FwPerfCounterAttributes", categoryAttributeRow);
                String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
                if (attributeName.equals("CPU_USAGE")) {
                    timeObject.put("category", formattedValue + "%");
                } else if (attributeName.equals("MEMORY_USAGE")) {
                    // Memory trend values are MB, converted to bytes for display in the same way
                    // as in handleResponse.
                    timeObject.put("category", GenericHandlerUtil.convertSizeForDisplay(String.valueOf(val * 1024 * 1024), "0.0"));
                } else {
                    timeObject.put("category", val);
                }
                trend.put(timeObject);
            }
        } catch (DataAccessException | JSONException e) {
            LOGGER.log(Level.WARNING, "Exception occurred in fetchPCTrend", e);
        }
        return trend;
    }
}
