/*
 * Turns JSON report requests into query-framework Criteria, table joins and paging ranges for a
 * ReportQuery that runs against the relational database or Elasticsearch, as
 * ProductHandler.isESEnabled selects. Filter, search and UI component arrays are each folded into
 * one Criteria. Date and business-hour cases go to getDateCriteria and getBusinessHoursCriteria,
 * which apply the user's time zone. For the database, the stored column is shifted with DATEADD by
 * the gap between the user's raw offset and the JVM's; for Elasticsearch, times are converted or
 * the BH_DAY_OF_WEEK and BH_MINUTE_OF_DAY fields are compared. setTableDetails and setRange fill
 * in the rest of a ReportQuery, and setRange writes the resolved paging figures back into the
 * navigation object.
 */
package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.query.db.DBQueryResult;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import com.calvodex.o365.server.query.es.ESQueryResult;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.util.UserAgentUtil;

import java.sql.Time;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Get a ReportQuery object with the given option
     *
     * @return a new ReportQuery object
     */
    public static ReportQuery getReportQuery(boolean isESQuery) {
        try {
            // Elasticsearch is used only when the product enables it and the caller asks for it;
            // otherwise the database builder and result pair is used.
            if (ProductHandler.isESEnabled && isESQuery) {
                return new ReportQuery(new ESQueryBuilder(), new ESQueryResult());
            }
            return new ReportQuery(new DBQueryBuilder(), new DBQueryResult());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Get a standard ReportQuery object with set options
     *
     * @return a new standard ReportQuery object
     */
    public static ReportQuery getReportQuery() {
        // Asks for Elasticsearch, which still falls back to the database pair when
        // ProductHandler.isESEnabled is false.
        return getReportQuery(true);
    }

    public static Criteria getComponentsCriteria(JSONArray uiComponents, Map<Long, DBColumn> columnIdMap, Long userId) throws Exception {
        // ANDs one criterion per recognised UI component and returns null when none applies.
        // Components that are neither business-hour nor DB_TIME_PERIOD add nothing, and each
        // COLUMN_ID must be a key of columnIdMap.
        Criteria componentCrit = null;
        for (int i = 0; i < uiComponents.length(); i++) {
            JSONObject uiComponent = uiComponents.getJSONObject(i);
            DBColumn componentColumn = columnIdMap.get(uiComponent.getLong("COLUMN_ID"));
            // A business-hours component counts when BUSINESS_HOURS is set and either
            // BUSINESS_HOUR_ENABLED or DISABLED is true; IS_BUSINESS_HOURS picks inside versus
            // outside business hours.
            if (uiComponent.optBoolean("BUSINESS_HOURS")
                    && (uiComponent.optBoolean("BUSINESS_HOUR_ENABLED")
                    || uiComponent.optBoolean("DISABLED"))) {
                Criteria c = QueryUtil.getBusinessHoursCriteria(uiComponent.optBoolean("IS_BUSINESS_HOURS"), componentColumn, userId, ProductHandler.isESEnabled);
                componentCrit = componentCrit != null ? componentCrit.and(c) : c;
            } else if (uiComponent.optString("COMPONENT_NAME", null).equalsIgnoreCase("DB_TIME_PERIOD")) {
                // Default start is the start of the current UTC day minus 30 days: dividing then
                // multiplying by 86,400,000 ms drops the time of day, so at 10:00 UTC the window
                // opens at 00:00 thirty days back. Default end is now plus one day.
                Long st = uiComponent.optLong("START_TIME", ((System.currentTimeMillis() / (24L * 60L * 60L * 1000L) * (24L * 60L * 60L * 1000L)) - (30L * 24L * 60L * 60L * 1000L)));
                Long et = uiComponent.optLong("END_TIME", System.currentTimeMillis() + (24L * 60L * 60L * 1000L));
                // IS_UTC decides whether these millis are used as they are or converted for the
                // user's zone in getDateCriteria.
                Criteria c = QueryUtil.getDateCriteria(componentColumn, st, et, Operator.BETWEEN, ProductHandler.isESEnabled, userId, uiComponent.optBoolean("IS_UTC"));
                componentCrit = componentCrit != null ? componentCrit.and(c) : c;
            }
        }
        return componentCrit;
    }

    public static Criteria getFilterCriteria(JSONArray filterDetails, Map<Long, DBColumn> columnsMap, Long userId) throws Exception {

        // Folds each filter row into one Criteria from left to right, so rows joined by AND then
        // OR give ((f1 AND f2) OR f3); a row's FILTER_CONDITION joins it to everything before it.
        Criteria filterCriteria = null;
        for (int i = 0; i < filterDetails.length(); i++) {
            JSONObject filter = filterDetails.getJSONObject(i);
            Long columnType = filter.has("COLUMN_TYPE") ? filter.getLong("COLUMN_TYPE") : null;
            DBColumn filterColumn;
            // A COLUMN_ID refers to a known column from columnsMap; without one, an ad hoc
            // DBColumn is built from TABLE_NAME and COLUMN_NAME and typed from COLUMN_TYPE when
            // given.
            if (filter.has("COLUMN_ID")) {
                filterColumn = columnsMap.get(filter.getLong("COLUMN_ID"));
            } else {
                filterColumn = new DBColumn(filter.optString("TABLE_NAME", null), filter.optString("COLUMN_NAME", null));
                if (columnType != null) {
                    filterColumn.setDataType(ColumnDataType.getColumnDataType(columnType));
                }
            }
            Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null;
            Operator filterType = Operator.getOperator(filter.getInt("QUERY_CONSTANT"));
            Criteria c = null;
            // A COLUMN_TYPE of 4000 or more, or a DATETIME column, becomes a date filter over
            // START_DATE and END_DATE, which must both be present; FILTER_VALUE is ignored on this
            // path.
            if ((columnType != null && columnType >= 4000L)
                    || ("DATETIME").equalsIgnoreCase(filterColumn.getDataType())) {
                c = getDateCriteria(Column.getColumn(filterColumn.getTableAlias(), filterColumn.getColumnName()), filter.getLong("START_DATE"), filter.getLong("END_DATE"), filterType, ProductHandler.isESEnabled, userId, false);
            } else {
                if (filterValue != null && (filterType == Operator.IN || filterType == Operator.NOT_IN)) {
                    // IN and NOT_IN values arrive as JSON array text; stripping brackets and
                    // quotes and then splitting on commas turns ["a","b"] into {a, b}. Spaces
                    // after commas are not trimmed.
                    filterValue = filterValue.toString().replace("[", "");
                    filterValue = filterValue.toString().replace("]", "");
                    filterValue = filterValue.toString().replace("\"", "");
                    filterValue = filterValue.toString().split(",");
                }  else if((filterType.equals(Operator.LIKE)||filterType.equals(Operator.NOT_LIKE))&&!ProductHandler.isESEnabled){
                    // For the database, LIKE and NOT_LIKE get asterisks on both sides, so abc
                    // becomes *abc* and matches anywhere in the value; Elasticsearch gets the raw
                    // text.
                    filterValue ="*"+ filterValue.toString()+"*";
                }else if(filterType == Operator.IS_EMPTY || filterType == Operator.IS_NOT_EMPTY){
                    // Columns with COLUMN_TYPE from 2000 to 2999 count as empty when they hold an
                    // empty string, a dash or null, plus [] for JSON array columns, so the check
                    // becomes IN or NOT_IN over those markers.
                    if(columnType != null && columnType >= 2000L && columnType < 3000L ){
                        if(ColumnDataType.JSONArray.equals(ColumnDataType.getColumnDataType(columnType))){
                            filterValue = new String[]{"","-","[]",null};
                        }else {
                            filterValue = new String[]{"","-",null};
                        }
                        filterType = filterType == Operator.IS_EMPTY ? Operator.IN : Operator.NOT_IN;
                    }else{
                        // Every other column is compared against null with EQUAL or NOT_EQUAL.
                        filterValue = null;
                        filterType = filterType == Operator.IS_EMPTY ? Operator.EQUAL : Operator.NOT_EQUAL;
                    }
                }
                // On Elasticsearch, columns whose type code runs from COLUMN_SIZE_UNLIMITED up to
                // but not including HASH_ID match when either MATCHES or CONTAINS hits, whatever
                // operator was asked for; only the three negative operators below flip the result.
                if (ProductHandler.isESEnabled && filterColumn.getColumnDataType() != null && filterType != Operator.IN && filterType != Operator.NOT_IN &&
                        (filterColumn.getColumnDataType().getColumnDataType() >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType()
                        && filterColumn.getColumnDataType().getColumnDataType() < ColumnDataType.HASH_ID.getColumnDataType())) {
                    c = new Criteria(Column.getColumn(filterColumn.getTableAlias(), filterColumn.getColumnName()), filterValue, Operator.MATCHES.getOperator(), false).or(new Criteria(Column.getColumn(filterColumn.getTableAlias(), filterColumn.getColumnName()), filterValue, Operator.CONTAINS.getOperator(), false));
                    if (filterType == Operator.NOT_LIKE || filterType == Operator.NOT_EQUAL || filterType == Operator.NOT_CONTAINS) {
                        c = c.negate();
                    }
                } else if (filterColumn.getColumnDataType() != null && filterColumn.getColumnDataType().equals(ColumnDataType.CLIENT)) {
                    // Client columns go through UserAgentUtil, which receives the raw value text
                    // and the operator; c is still null when it is passed.
                    c = UserAgentUtil.getUserAgentMappedValueCriteria(filterColumn, c, filterValue.toString(), filterType.getOperator());
                } else {
                    c = new Criteria(Column.getColumn(filterColumn.getTableAlias(), filterColumn.getColumnName()), filterValue, filterType.getOperator(), false);
               }
            }

            // A FILTER_CONDITION of 0, which is also the value when the key is absent, means AND;
            // any other number means OR.
            Integer andCondition = 0;
            filterCriteria = andCondition.equals(filter.optInt("FILTER_CONDITION")) ? DBUtil.andCriteria(filterCriteria, c) : DBUtil.orCriteria(filterCriteria, c);
        }
        return filterCriteria;
    }

    public static Criteria getSearchCriteria(JSONObject searchDetails, Map<Long, DBColumn> columnIdMap, Long userId) throws Exception{
        // Builds one criterion per key of searchDetails and ANDs them all. Each key is a column id
        // in text form that must exist in columnIdMap; a key that does not parse as a long throws
        // NumberFormatException.
        Criteria criteria = null;
        Iterator<String> it = searchDetails.keys();
        while (it.hasNext()) {
            String key = it.next();
            DBColumn column = columnIdMap.get(Long.parseLong(key));
            Operator operator = Operator.CONTAINS;
            Criteria localCriteria = null;
            // Date columns expect a JSON object with START_DATE and END_DATE and are searched as a
            // BETWEEN range.
            if (column.getColumnDataType().isDateColumn()) {
                JSONObject searchValue = new JSONObject(searchDetails.get(key).toString());
                localCriteria = QueryUtil.getDateCriteria(column, searchValue.getLong("START_DATE"), searchValue.getLong("END_DATE"), Operator.BETWEEN, ProductHandler.isESEnabled, userId, false);
            } else if (column.getColumnDataType().equals(ColumnDataType.CLIENT)) {
                localCriteria = UserAgentUtil.getUserAgentMappedValueCriteria(column, localCriteria, searchDetails.getString(key), operator.getOperator());
            } else {
                Object value;
                // Boolean values are parsed from text, so anything other than true (ignoring
                // case), including a missing value, becomes false.
                if (column.getColumnDataType() == ColumnDataType.BOOLEAN) {
                    value = Boolean.parseBoolean(searchDetails.optString(key, null));
                } else {
                    value = searchDetails.get(key);
                }
                // Numeric and boolean columns need exact equality; all other columns keep the
                // CONTAINS default set above.
                if (column.getColumnDataType().isNumericColumn() || column.getColumnDataType() == ColumnDataType.BOOLEAN) {
                    operator = Operator.EQUAL;
                }

                // Elasticsearch columns in the same type-code range as in getFilterCriteria match
                // on MATCHES or CONTAINS.
                if ((column.getColumnDataType().getColumnDataType() >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType()
                        && column.getColumnDataType().getColumnDataType() < ColumnDataType.HASH_ID.getColumnDataType())
                        && ProductHandler.isESEnabled) {
                    localCriteria = new Criteria(column, value, Operator.MATCHES.getOperator(), false)
                            .or(new Criteria(column, value, Operator.CONTAINS.getOperator(), false));
                } else {
                    localCriteria = new Criteria(column, value, operator.getOperator(), false);
                }
            }
            criteria = DBUtil.andCriteria(criteria, localCriteria);
        }
        return criteria;
    }

    public static Criteria getBusinessHoursCriteria(boolean isBusinessHours, DBColumn dbColumn, Long userId, boolean isElasticSearch) {
        // Returns null when the user has no business days or when anything fails, and logs the
        // failure. Elasticsearch goes to getESBusinessHours; the database path compares a day name
        // and a time of day taken from the column after it is shifted into the user's zone.
        try {
            JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
            JSONArray daysArray = businessHours.getJSONArray("DAYS");
            if (daysArray.isEmpty()) {
                return null;
            } else if (isElasticSearch) {
                return getESBusinessHours(dbColumn.getTableAlias(), daysArray, businessHours.getInt("FROM_TIME"), businessHours.getInt("TO_TIME"), TimeZoneHandler.getOffsetInMintes(userId), isBusinessHours);
            } else {
                String[] days = new String[daysArray.length()];
                // Only raw offsets are compared, so daylight saving is not included. For a user at
                // +05:30 on a UTC server, rawOffset is 19,800,000 ms, hour is 5, minute is 330 %
                // 60 = 30, and the total is 30 + 300 = 330 minutes; for -03:30 the parts are -3
                // and -30, giving -210.
                TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();//Get timeZone
                TimeZone tt = TimeZone.getDefault();//Get DefaultTimeZone
                int rawOffset = tz.getRawOffset();
                int srawOffset = tt.getRawOffset();
                rawOffset = rawOffset - srawOffset;
                int hour = (rawOffset) / (60 * 60 * 1000);
                int minute = (int) (rawOffset / (1000 * 60)) % 60;
                minute = minute + (hour * 60);
                // DAYS holds 1-based day numbers that index TimeZoneHandler.days; a 0 entry leaves
                // null in the same slot of the day list.
                for (int i = 0; i < daysArray.length(); i++) {
                    if (daysArray.getInt(i) != 0) {
                        days[i] = TimeZoneHandler.days[(daysArray.getInt(i) - 1)];
                    }
                }
                // DATEADD moves the stored timestamp by the offset minutes, then NAME_OF_DAY and
                // TRIM give the day name that is compared against the days list.
                Function time = Column.createFunction("DATEADD", new Object[]{Column.getColumn(dbColumn.getTableAlias(), dbColumn.getColumnName()), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
                time.setType(Types.TIMESTAMP);
                Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[]{time});
                Function trimedName = Column.createFunction("TRIM", new Object[]{nameOfDay});
                trimedName.setType(Types.VARCHAR);
                // FROM_TIME and TO_TIME are whole hours. A TO_TIME of 24 is not a valid time of
                // day, so it becomes 23:59:59 to keep the end of the day inside the range.
                Time[] times = new Time[]{new Time((businessHours.getInt("FROM_TIME")), 00, 0), null};
                int toTime =  businessHours.getInt("TO_TIME");
                if (toTime==24) {
                    times[1] = new Time(23, 59, 59);
                }else{
                    times[1] = new Time(toTime, 00, 0);
                }
                // Casting the shifted timestamp to TIME drops the date, so only the time of day is
                // compared with times.
                Function castTime = Column.createFunction("CAST", new Object[]{time, new Function.ReservedParameter("TIME")});
                castTime.setType(Types.TIME);
                // Inside business hours, the day condition and the time condition are ANDed; the
                // outside case uses different comparison constants and ORs the two.
                if (isBusinessHours) {
                    return DBUtil.andCriteria(new Criteria(trimedName, (Object[]) days, 8, false), new Criteria(castTime, times, 14, false));
                } else {
                    Criteria dateCrit = new Criteria(trimedName, (Object[]) days, 9, false);
                    dateCrit = dateCrit.or(new Criteria(castTime, times, 15, false));
                    return dateCrit;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while construct business hour criteria", e);
        }
        return null;
    }

    /**
     * Set tables details in the report query
     *
     * It takes JSONArray object position 0, then TABLE_NAME corresponding object
     * is considered as Base table and TABLE_NAME of Other objects used in Join
     * clause
     */
    public static void setTableDetails(JSONArray tables, ReportQuery reportQuery) throws Exception {

        // The first element must exist and gives the base table and its key column; each later
        // element joins onto the element just before it, not onto the base table.
        JSONObject baseTableObj = tables.getJSONObject(0);
        String baseTableName = baseTableObj.optString("TABLE_NAME", null);

        reportQuery.setBaseTable(baseTableName, baseTableObj.optString("KEY_COLUMN", null));

        String prevTable = baseTableObj.optString("TABLE_NAME", null);
        // optString without a default gives an empty string when KEY_COLUMN is missing.
        String prevColumn = baseTableObj.optString("KEY_COLUMN");

        //traverse all tables to join properly one table with another table
        for (int i = 1; i < tables.length(); i++) {
            JSONObject tableObj = tables.getJSONObject(i);

            // Each join pairs the previous table's KEY_COLUMN with this table's KEY_COLUMN using
            // JOIN_TYPE; for A(id), B(a_id), C(b_id) this yields A.id = B.a_id and then B.a_id =
            // C.b_id.
            reportQuery.addJoin((new Join(prevTable, tableObj.optString("TABLE_NAME", null), new String[]{prevColumn}, new String[]{tableObj.optString("KEY_COLUMN", null)}, tableObj.getInt("JOIN_TYPE"))));

            // Advancing both values makes the next element join onto this table.
            prevTable = tableObj.optString("TABLE_NAME", null);
            prevColumn = tableObj.optString("KEY_COLUMN", null);
        }
    }

    /**
     * Set Range details to the ReportQuery
     *
     * @param reportQuery - report query object to which the range details to
     * be set
     * @param navigation - navigation json object that contain current page
     * details and operation to be done
     */
    public static void setRange(JSONObject navigation, ReportQuery reportQuery) throws Exception {

        // Delegates without asking for a total, so database queries keep the TOTAL sent by the
        // caller unless the last page is requested.
        setRange(navigation, reportQuery, false);
    }

    /**
     * Set Range details to the ReportQuery
     *
     * @param reportQuery - report query object to which the range details to
     * be set
     * @param navigation - navigation json object that contain current page
     * details and operation to be done
     * @param isNeedTotal - boolean for total records
     */
    public static void setRange(JSONObject navigation, ReportQuery reportQuery, Boolean isNeedTotal) throws Exception {

        // CURRENT_PAGE and NEXT_PAGE are JSON array text that is passed to the ReportQuery as page
        // keys.
        if (navigation.has("CURRENT_PAGE")) {
            reportQuery.setCurrentPageKey(new JSONArray(navigation.optString("CURRENT_PAGE", null)));
        }
        if (navigation.has("NEXT_PAGE")) {
            reportQuery.setNextPageKey(new JSONArray(navigation.optString("NEXT_PAGE", null)));
        }

        // Defaults are the first page, an unknown total of -1 and 25 rows.
        int page = navigation.optInt("PAGE", 1);
        long totalCount = navigation.optInt("TOTAL", -1);
        int recordsPerPage = navigation.optInt("RECORDS_PER_PAGE", 25);

        // PAGE 0 resets to the first page with an unknown total and sets no page operation. PAGE
        // -1 asks for the last page through NEXT_ALL; any other page moves forward when IS_NEXT is
        // true and back otherwise.
        if (page == 0) {
            page = 1;
            totalCount = -1;
        } else {
            reportQuery.setPageOperation(
                    page == -1 ? Operator.NEXT_ALL : ( navigation.optBoolean("IS_NEXT") ? Operator.NEXT : Operator.PREV)
            );
        }

        // The database counts rows only when isNeedTotal is true; Elasticsearch builders and
        // last-page requests always count, since the last page number depends on the total.
        if (page != -1 && !(reportQuery.getQueryBuilder() instanceof ESQueryBuilder)) {
            if (isNeedTotal) {
                totalCount = reportQuery.getResultSize();
            }
        } else {
            totalCount = reportQuery.getResultSize();
            // For TOTAL 101 and 25 rows, maxPageNav is 4 with a remainder, so the last page is 5;
            // for TOTAL 100 it is 4.
            int maxPageNav = (int) (totalCount / recordsPerPage);
            if (page == -1) {
                if (totalCount % recordsPerPage == 0) {
                    page = maxPageNav;
                } else {
                    page = maxPageNav + 1;
                }
            }
        }

        // startCount is 1-based: page 5 with 25 rows starts at row 101.
        int startCount = ((page - 1) * recordsPerPage) + 1;
        reportQuery.setRange(startCount, recordsPerPage);

        //Calculate the end count here
        long endCount = startCount + recordsPerPage < 0 ? 0 : startCount + recordsPerPage - 1;
        // Without overflow, endCount equals recordsPerPage times page, so with an unknown total
        // this test holds only once endCount was zeroed. A known total caps endCount, so 125
        // becomes 101 for TOTAL 101.
        if (totalCount == -1 && endCount < recordsPerPage * page) {
            totalCount = endCount;
        } else if (totalCount != -1 && endCount > totalCount) {
            endCount = totalCount;
        }

        //set the variables to be used in response JSON
        navigation.put("START", endCount == 0 ? 0 : startCount);
        navigation.put("END", endCount);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recordsPerPage);
        navigation.put("TOTAL", totalCount);
    }

    public static Criteria getDateCriteria(Column filterColumn, Long startTime, Long endTime, Operator operator, boolean isElasticsearch, Long userId, boolean isUtc) throws ParseException {
        // Turns start and end millis into a Criteria. Greater-than forms use only endTime and
        // less-than forms only startTime; every other operator becomes a range, NOT_BETWEEN for
        // NOT_EQUAL or NOT_BETWEEN and BETWEEN otherwise.
        Object filterValue;
        // Elasticsearch compares converted times directly with the stored field, with no shift
        // applied to the column.
        if(isElasticsearch) {
            if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.GREATER_EQUAL)) {
                filterValue = TimeZoneHandler.getESTime(endTime, userId);
            } else if (operator.equals(Operator.LESS_THAN) || operator.equals(Operator.LESS_EQUAL)) {
                filterValue = TimeZoneHandler.getESTime(startTime, userId);
            } else {
                filterValue = new Date[]{TimeZoneHandler.getESTime(startTime, userId), TimeZoneHandler.getESTime(endTime, userId)};
                operator = operator.equals(Operator.NOT_EQUAL) || operator.equals(Operator.NOT_BETWEEN) ? Operator.NOT_BETWEEN : Operator.BETWEEN;
            }
            return new Criteria(filterColumn, filterValue, operator.getOperator());
        }
        if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.GREATER_EQUAL)) {
            // With isUtc the millis are used as they are; otherwise TimeZoneHandler.getUTCDate
            // converts them for the user.
            filterValue = isUtc ? new Date(endTime) : TimeZoneHandler.getUTCDate(endTime);
        } else if (operator.equals(Operator.LESS_THAN) || operator.equals(Operator.LESS_EQUAL)) {
            filterValue = isUtc ? new Date(startTime) : TimeZoneHandler.getUTCDate(startTime);
        } else {
            filterValue = new Date[]{isUtc ? new Date(startTime) : TimeZoneHandler.getUTCDate(startTime), isUtc ? new Date(endTime) : TimeZoneHandler.getUTCDate(endTime)};
            operator = operator.equals(Operator.NOT_EQUAL) || operator.equals(Operator.NOT_BETWEEN) ? Operator.NOT_BETWEEN : Operator.BETWEEN;
        }
        // The stored column is shifted by the same raw-offset minutes as in
        // getBusinessHoursCriteria, for example 330 for a +05:30 user on a UTC server, and the
        // comparison runs against that shifted column.
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone(); //Get timeZone
        TimeZone tt = TimeZone.getDefault(); //Get DefaultTimeZone
        int rawOffset = tz.getRawOffset();
        int srawOffset = tt.getRawOffset();
        rawOffset = rawOffset - srawOffset;
        int hour = (rawOffset) / (60 * 60 * 1000);
        int minute = (int) (rawOffset / (1000 * 60)) % 60;
        minute = minute + (hour * 60);
        Function dateInTZ = Column.createFunction("DATEADD", new Object[]{filterColumn, new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
        dateInTZ.setType(Types.TIMESTAMP);
        return new Criteria(dateInTZ, filterValue, operator.getOperator());
    }

    /**
     * Builds the business hours criteria for ElasticSearch
     *
     * @param indexName index name
     * @param days Business hours days
     * @param fromTime Business hours start time
     * @param toTime Business hours end time
     * @param offset time zone offset to and from UTC
     * @param isBusinessHour is criteria for Business hours or otherwise
     */
    private static Criteria getESBusinessHours(String indexName, JSONArray days, int fromTime, int toTime, int offset, boolean isBusinessHour) throws JSONException {
        Criteria criteria = null;
        // offset is in minutes and is subtracted to turn local hours into UTC minutes of the day.
        // Results can fall below 0 or above 1439, and the edge branches below move them into a
        // neighbouring day.
        int fromTimeMin = (fromTime * 60) + (offset * -1);
        int toTimeMin = (toTime * 60) + (offset * -1);
        Column daysColumn = Column.getColumn(indexName, "BH_DAY_OF_WEEK");
        Column minuteColumn = Column.getColumn(indexName, "BH_MINUTE_OF_DAY");
        for (int i = 0; i < days.length(); i++) {
            // Days run from Monday 1 to Sunday 7: Java's Monday 2 becomes 1 and Saturday 7 becomes
            // 6.
            int day = days.getInt(i) == 1 ? 7 : days.getInt(i) - 1; // Sunday = 7 here but 1 in Java
            Criteria localCriteria;
            if (fromTimeMin >= 0 && toTimeMin < (24 * 60)) {
                // eg: {from: "09.00", to: "18.00", offset: "05.30", 
                // fromTimeMin: 540 - 330 = 210, toTimeMin: 1080 - 330 = 750}
                localCriteria = new Criteria(daysColumn, day, QueryConstants.EQUAL)
                        .and(minuteColumn, new Object[]{fromTimeMin, toTimeMin}, QueryConstants.BETWEEN);
            } else { // building criteria for edge cases
                int previousDay = day == 1 ? 7 : day - 1; // wraps around the week
                int nextDay = day == 7 ? 1 : day + 1; // wraps around the week
                if (fromTimeMin < 0 && toTimeMin > 0) { // starts on the previous day, ends on this day
                    // at this point fromTimeMin is similar to -60 and toTimeMin is similar to 240
                    localCriteria = new Criteria(daysColumn, previousDay, QueryConstants.EQUAL)
                            .and(minuteColumn, 60 * 24 + fromTimeMin, QueryConstants.GREATER_EQUAL);
                    localCriteria = localCriteria.or(new Criteria(daysColumn, day, QueryConstants.EQUAL)
                            .and(minuteColumn, toTimeMin, QueryConstants.LESS_EQUAL));
                } else if (fromTimeMin < 0 && toTimeMin < 0) { // falls entirely on the previous day
                    // at this point, fromTimeMin is similar to -180 and toTimeMin is similar to -120
                    localCriteria = new Criteria(daysColumn, previousDay, QueryConstants.EQUAL)
                            .and(minuteColumn, new Object[]{60 * 24 + fromTimeMin, 60 * 24 + toTimeMin}, QueryConstants.BETWEEN);
                } else if (fromTimeMin > 60 * 24 && toTimeMin > 60 * 24) { // falls entirely on the next day
                    // at this point, fromTimeMin is similar to 1500 and toTimeMin is similar to 1560
                    localCriteria = new Criteria(daysColumn, nextDay, QueryConstants.EQUAL)
                            .and(minuteColumn, new Object[]{fromTimeMin - 60 * 24, toTimeMin - 60 * 24}, QueryConstants.BETWEEN);
                } else { // starts on this day, ends on the next day
                    // For business hours of 18 to 23 at -02:00, the minutes are 1200 and 1500,
                    // which gives this day from minute 1200 onward, or the next day up to minute
                    // 60.
                    localCriteria = new Criteria(daysColumn, day, QueryConstants.EQUAL)
                            .and(minuteColumn, fromTimeMin, QueryConstants.GREATER_EQUAL);
                    localCriteria = localCriteria.or(new Criteria(daysColumn, nextDay, QueryConstants.EQUAL)
                            .and(minuteColumn, toTimeMin - 60 * 24, QueryConstants.LESS_EQUAL));
                }
            }
            // Each business day's window is ORed, so a document matches when it falls in any of
            // them.
            criteria = DBUtil.orCriteria(criteria, localCriteria);
        }
        // days is not empty on the getBusinessHoursCriteria path, because that method returns null
        // first. Outside business hours is the negation of the whole OR.
        return isBusinessHour ? criteria : criteria.negate();
    }
}
