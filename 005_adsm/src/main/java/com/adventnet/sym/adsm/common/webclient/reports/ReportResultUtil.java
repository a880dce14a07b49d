package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Every overload only fills in defaults and delegates; all paths end in one 23-parameter getRows,
 * so defaults change only here. Callers without a viewOf get "default"; callers without
 * member-based options get "" and a null map.
 */
public class ReportResultUtil {
    static Logger reportLogger = Logger.getLogger("ReportLogger");
    public static String TABLE_KEY = "OBJECT_GUID";

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames) {
        // Resolves to the overload taking reportFilterConfig, not the isDistinct one, because a
        // null literal cannot bind to a boolean. Changing that last parameter's type would change
        // which overload is chosen.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, tableKey, reportFilterTableNames, null, null, false, null);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportFilterConfig reportFilterConfig, final String viewOf) {
        // Passes a new empty table-name list on each call, so no list is shared between calls;
        // dbFilterCriteria is null and isDistinct is false.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, null, null, false, false, reportFilterConfig, "", null, viewOf);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final Criteria dbFilterCriteria, final ArrayList tableNames, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportFilterConfig reportFilterConfig, final String isMemberOfOrMembers, final HashMap memberBasedCriteriaMap, final String viewOf) {
        // With no ReportReqParams, the intersect value is null and both isScheduledReport and
        // isDistinct are false; viewOf comes from the caller.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, dbFilterCriteria, tableNames, tableKey, reportFilterTableNames, null, null, false, false, reportFilterConfig, isMemberOfOrMembers, memberBasedCriteriaMap, viewOf);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportFilterConfig reportFilterConfig) {
        // Same as the 13-argument form except that the caller's ReportFilterConfig is kept.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, tableKey, reportFilterTableNames, null, null, false, reportFilterConfig);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final boolean isScheduledReport) {
        // Only the scheduled flag is set; request parameters and intersect stay null.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, tableKey, reportFilterTableNames, null, null, isScheduledReport);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportReqParams reqParams, final String interSect, final boolean isScheduledReport) {
        // Fixes viewOf to "default", turns isDistinct off and leaves the filter config null.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, reqParams, interSect, isScheduledReport, false, null, "", null, "default");
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportReqParams reqParams, final String interSect, final boolean isScheduledReport, final ReportFilterConfig reportFilterConfig) {
        // Same defaults as the overload without a config, but the caller's ReportFilterConfig is
        // passed through.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, reqParams, interSect, isScheduledReport, false, reportFilterConfig, "", null, "default");
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportReqParams reqParams, final String interSect, final boolean isScheduledReport, final boolean isDistinct) {
        // The only overload here that lets the caller set isDistinct; the filter config is always
        // null on this path.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, reqParams, interSect, isScheduledReport, isDistinct, null, "", null, "default");
    }

}
