/*
 * Manages shareable embed links for whole dashboards and for single widgets, each kept as a row in
 * one of two tables chosen by an isDashboard flag. createEmbedLink checks expiry and refresh
 * input, then either edits a row the current user owns (or gives it a new access token) or inserts
 * a new row after a per-user creation limit check. A pluggable EmbedDashboardAdapter, looked up
 * again on every call, decides whether tokens are used and adds fields to responses. EXPIRY_ON
 * holds epoch seconds with 0 meaning never, and isLinkExpired applies that rule for listing,
 * regeneration and the access check in isEmbeddedAccessAuthorized. Other helpers turn a stored
 * TIME_RANGE code into a millisecond window or a localized label, build text describing created,
 * updated or deleted links, and derive the base URL for embed links.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.net.URL;
import java.sql.Connection;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is the one shared field, and each method gets the adapter
 * again through getEmbedDashboardAdapter rather than keeping it.
 */
public class EmbedDashboardUtils implements LayoutConstants {

    private static Logger logger = Logger.getLogger("ADSLayoutLogger");

    /**
     * The result has ID and ACCESS_TOKEN plus whatever the adapter's fillResponse adds.
     * ACCESS_TOKEN is null unless a token was generated on this call, so a plain edit of an
     * existing link returns null there. With UNIQUE_ID present the stored row must belong to the
     * current user. With IS_REGENERATE_URL only the token changes. Otherwise the editable fields
     * are overwritten while CREATED_ON, TAB_ID and LOCALE keep their first values. Without
     * UNIQUE_ID a new row is inserted.
     */
    public static JSONObject createEmbedLink(JSONObject params) throws BaseStatusCode {
        String accessToken = null;
        JSONObject result = new JSONObject();
        boolean isDashboard = params.getBoolean("isDashboard");
        String tableName = isDashboard ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
        // Epoch seconds, stored as CREATED_ON and used as the base from which expiry is counted;
        // expiryTime stays 0, meaning never expires, when no expiry unit is chosen.
        Long createdTime = (ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond());
        Long expiryTime = 0l;
        long userId = UserHandler.getUserId();
        // Both reads default to 0 when the key is missing, so a request with no selectedExpiry
        // gets a link that never expires.
        int format = params.optInt("selectedExpiry", 0);
        int expiryValue = params.optInt("expiryValue");

        // format: 0 = never, 1 = days, 2 = weeks, 3 = months
        if (format != 0) {
            // Allowed values are 0 to 365 for days, 0 to 52 for weeks and 0 to 12 for any other
            // non-zero format. getInt here needs expiryValue to be present whenever an expiry unit
            // is chosen.
            if (params.getInt("expiryValue") < 0 || params.getInt("expiryValue") > (format == 1 ? 365 : format == 2 ? 52 : 12)) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            switch (format) {
                case 1:
                    // plusDays keeps the local clock time in the system zone, so across a daylight
                    // saving change one added day can be 23 or 25 hours of epoch seconds.
                    expiryTime = Instant.ofEpochSecond(createdTime).atZone(ZoneId.systemDefault()).plusDays(expiryValue).toEpochSecond();
                    break;
                case 2:
                    expiryTime = Instant.ofEpochSecond(createdTime).atZone(ZoneId.systemDefault()).plusWeeks(expiryValue).toEpochSecond();
                    break;
                case 3:
                    // plusMonths clamps to the last valid day, for example 31 January 10:00 plus 1
                    // month gives the last day of February at 10:00.
                    expiryTime = Instant.ofEpochSecond(createdTime).atZone(ZoneId.systemDefault()).plusMonths(expiryValue).toEpochSecond();
                    break;
                // Formats above 3 pass the range check under the month limit of 12, so this
                // default is what rejects them.
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        try {
            DataObject dataObject = new WritableDataObject();
            // A refresh time of 0 or an absent key means not set. Any other value must lie between
            // 60 and 1440 inclusive. The check sits inside the try but its status code is rethrown
            // unchanged by the second catch.
            Long refreshTime = params.optLong("refreshTime");
            if (refreshTime != 0 && (refreshTime < 60 || refreshTime > 1440 )) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            if (params.has("UNIQUE_ID")) {
                // Fetches the existing link by its id; the ownership test below makes editing
                // another user's link fail with 7426 before anything is written.
                Criteria criteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), params.getLong("UNIQUE_ID"), 0);
                dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                Row row = dataObject.getFirstRow(tableName);
                if (userId != (Long) row.get("USER_ID")) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                if (params.optBoolean("IS_REGENERATE_URL")) {
                    // An expired link cannot get a new URL (9006), while EXPIRY_ON 0 never counts
                    // as expired.
                    if (isLinkExpired((Long) row.get("EXPIRY_ON"))) {
                        throw BaseStatusCode.getBaseStatusCode(9006);
                    }
                    if (!getEmbedDashboardAdapter().isTokenRequired()) {
                        // When the adapter works without tokens, its regenerateUrl result is
                        // returned directly, so fillResponse and postProcess below do not run on
                        // this path.
                        return getEmbedDashboardAdapter().regenerateUrl(row, isDashboard);
                    }
                    accessToken = Layout.generateAccessToken();
                    row.set("ACCESS_TOKEN", accessToken);
                } else {
                    // Expiry is recomputed from the current time, not from CREATED_ON: editing a
                    // 7-day link on its fifth day with "1 week" moves EXPIRY_ON to 7 days after
                    // the edit.
                    row.set("EXPIRY_ON", expiryTime);
                    row.set("LINK_NAME", params.getString("linkName"));
                    row.set("TIME_RANGE", params.getInt("timeRange"));
                    // Unlike the validation above, getLong and getString here need refreshTime and
                    // linkName to be present.
                    row.set("REFRESH_INTERVAL", params.getLong("refreshTime"));
                    row.set("EXPIRY_UNIT", params.getInt("selectedExpiry"));
                    row.set("EXPIRY_VALUE", params.getInt("expiryValue"));
                }
                // Marks the changed row in the data object so the persistence update writes it.
                dataObject.updateRow(row);
                CommonUtil.getPersistenceLite().update(dataObject);
            } else {
                int limit = getEmbedDashboardAdapter().getCreationLimit();
                // A limit of 0 turns the check off; checkCreationLimit returns true while the
                // user's link count is still below the limit.
                if (limit != 0) {
                    boolean maxLimit = checkCreationLimit(userId, limit);
                    if (!maxLimit) {
                        throw BaseStatusCode.getBaseStatusCode(9007);
                    }
                }
                if (getEmbedDashboardAdapter().isTokenRequired()) {
                    // Without a token requirement ACCESS_TOKEN is stored as null.
                    accessToken = Layout.generateAccessToken();
                }
                Row row = new Row(tableName);
                row.set("CREATED_ON", createdTime);
                row.set("EXPIRY_ON", expiryTime);
                row.set("USER_ID", userId);
                row.set("LOCALE", I18NUtil.getLocale((I18NUtil.getLocaleId(userId))));
                row.set("ACCESS_TOKEN", accessToken);
                row.set("TAB_ID", params.getLong("tabId"));
                row.set("LINK_NAME", params.getString("linkName"));
                row.set("TIME_RANGE", params.getInt("timeRange"));
                row.set("EXPIRY_UNIT", params.getInt("selectedExpiry"));
                row.set("EXPIRY_VALUE", params.getInt("expiryValue"));
                row.set("REFRESH_INTERVAL", params.getLong("refreshTime"));
                // Only widget rows record which container they embed; containerName falls back to
                // an empty string when absent.
                if (!isDashboard) {
                    row.set("CONTAINER_ID", params.getLong("containerId"));
                    row.set("CONTAINER_NAME", params.optString("containerName"));
                }
                // The adapter decides whether a domain filter applies. DOMAIN_NAME is read from
                // its own key. The "All_Domains" choice stores the name but leaves DOMAIN_ID
                // unset.
                if (params.has("domain") && getEmbedDashboardAdapter().checkForDomainFilter(params)) {
                    row.set("DOMAIN_NAME", params.getString("DOMAIN_NAME"));
                    if (!params.getString("domain").equals("All_Domains")) {
                        row.set("DOMAIN_ID", params.getString("domain"));
                    }
                }
                dataObject.addRow(row);
                // add returns the stored data object, which is why UNIQUE_ID can be read from it
                // below on both the insert and the edit path.
                dataObject = CommonUtil.getPersistence().add(dataObject);
            }
            Row row = dataObject.getFirstRow(tableName);
            long uniqueId = (long) row.get("UNIQUE_ID");
            result.put("ID", uniqueId);
            result.put("ACCESS_TOKEN", accessToken);
            // fillResponse adds to the result and postProcess receives the request, on both create
            // and edit paths.
            getEmbedDashboardAdapter().fillResponse(result);
            getEmbedDashboardAdapter().postProcess(params);
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception occurred while get/add embed link", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        return result;
    }

    /**
     * A value of 0 means the link never expires. Otherwise expiry is strictly after the stored
     * second: with EXPIRY_ON 1000 the link is still valid at second 1000 and expired at 1001.
     */
    public static boolean isLinkExpired(long expiryon) {
        long currentTime = ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond();
        if (expiryon != 0 && currentTime > expiryon) {
            return true;
        }
        return false;
    }

    public static void deleteEmbedLink(JSONObject params) throws DataAccessException {
        // Only the exact value "EmbedDashboardManageLinks" selects the dashboard table; any other
        // tableName selects the widget table.
        boolean isDashboard = params.getString("tableName").equals("EmbedDashboardManageLinks");
        String tableName = isDashboard ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
        Long[] uniqueId = JSONUtil.toLongArray(params.getJSONArray("UNIQUE_ID"));
        Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueId, 8);
        // The USER_ID condition limits deletion to the caller's own rows, so ids that belong to
        // other users are ignored rather than rejected.
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn(tableName, "USER_ID"), UserHandler.getUserId(), 0));
        CommonUtil.getPersistence().delete(deleteCriteria);
    }

    /**
     * Resolves the implementation configured under LAYOUT_EMBED_IMPL_CLASS on every call. Any
     * failure, including a class that does not implement EmbedDashboardAdapter, becomes status
     * 7427.
     */
    public static EmbedDashboardAdapter getEmbedDashboardAdapter() throws BaseStatusCode {
        try {
            return (EmbedDashboardAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_EMBED_IMPL_CLASS");
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public static JSONObject getI18NKeys(JSONObject params) throws Exception {
        JSONObject i18nKeys = new JSONObject();
        // Hands the request parameters to the adapter before the script resource bundle is read
        // and wrapped under i18nResource.
        getEmbedDashboardAdapter().setParams(params);
        i18nKeys.put("i18nResource", new JSONObject(I18N.getInstance().getJSBundle(null)));
        return i18nKeys;
    }

    public static JSONObject getDefaultEmbedValues() throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
        // Server values 1 to 7 are the TIME_RANGE codes that getTimeRangeValue and getTimeRange
        // interpret. The bundle text is spliced in without added quotes or escaping, so JSONArray
        // parses it as whatever JSON value it forms.
        String timeRangeList = "[" + "{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.today")
                + "},{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.yesterday")
                + "},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.last24hours")
                + "},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.last_seven_days")
                + "},{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.last_thirty_days")
                + "},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.this_month")
                + "},{\"SERVER_VALUE\":7,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.ember.date_range_picker.last_month") + "}]";

        // Server values are the expiry format codes used by createEmbedLink, with "never" as 0
        // placed last.
        String expiryList = "[" + "{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.common.text.days")
                + "},{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.common.text.weeks")
                + "},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.common.text.months")
                + "},{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.common.text.never") + "}]";

        result.put("TimeRangeList", new JSONArray(timeRangeList));
        result.put("ExpiryList", new JSONArray(expiryList));
        return result;
    }

    /**
     * Lists the current user's links for one tab (dashboard) or one container (widget). The result
     * is either history false or a urlList object keyed by UNIQUE_ID.
     */
    public static JSONObject getCreatedUrls(JSONObject params) throws BaseStatusCode {
        JSONObject result = new JSONObject();
        JSONObject urlList = new JSONObject();
        Long Id = params.getLong("id");
        boolean isDashboard = params.getBoolean("isDashboard");
        String tableName = isDashboard ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
        String columnName = isDashboard ? "TAB_ID" : "CONTAINER_ID";
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), Id, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "USER_ID"), UserHandler.getUserId(), 0));
        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "LINK_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "ACCESS_TOKEN"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "EXPIRY_ON"));
        selectQuery.setCriteria(criteria);

        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // An empty query result and a result where every link has expired both produce history
            // false.
            if (dataObject.isEmpty()) {
                result.put("history", false);
            } else {
                Iterator rows = dataObject.getRows(tableName);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject list = row.getAsJSON();
                    // Expired links are filtered here in Java, after the query, rather than by the
                    // query criteria.
                    if (!isLinkExpired((Long) row.get("EXPIRY_ON"))) {
                        urlList.put(String.valueOf(row.get("UNIQUE_ID")), list);
                        // The row JSON is already stored in urlList by reference, so fields
                        // fillResponse adds to it appear in the returned list.
                        getEmbedDashboardAdapter().fillResponse(list);
                    }
                }
                if (urlList.isEmpty()) {
                    result.put("history", false);
                } else {
                    result.put("urlList", urlList);
                }
            }
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (DataAccessException dataAccessException) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return result;
    }

    /**
     * Returns true when the user may create another link, meaning the combined number of dashboard
     * and widget links is below limit, and false otherwise.
     */
    public static boolean checkCreationLimit(long userId, int limit) throws DataAccessException, BaseStatusCode {
        int count = 0;
        boolean isMax = true;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));

        // Distinct counts are needed because both link tables are joined to the same user row,
        // which multiplies rows. With 3 dashboard links and 2 widget links the join yields 6 rows,
        // but the distinct counts are 3 and 2.
        Column distinctCountDashboardUQID = (Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID").distinct().count());
        distinctCountDashboardUQID.setColumnAlias("dDashUQID");
        selectQuery.addSelectColumn(distinctCountDashboardUQID);

        Column distinctCountWidgetUQID = (Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID").distinct().count());
        distinctCountWidgetUQID.setColumnAlias("dWUQID");
        selectQuery.addSelectColumn(distinctCountWidgetUQID);

        Join userToDashboard = new Join("AaaUser", "ADSEmbedDashboardDetails", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        Join userToWidget = new Join("AaaUser", "ADSEmbedWidgetDetails", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        selectQuery.addJoin(userToDashboard);
        selectQuery.addJoin(userToWidget);

        Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
        selectQuery.setCriteria(userCriteria);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // The aggregate query for one user gives a single row, so count is the sum of both
                // distinct counts. With the 3 plus 2 example count is 5, a limit of 5 returns
                // false and a limit of 6 returns true.
                count = (int) dataSet.getValue("dDashUQID") + (int) dataSet.getValue("dWUQID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting sql connection/executing query for checkCreationLimit", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } finally {
            // Runs after both success and failure so the data set and connection are released.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        if (limit > count) {
            return isMax;
        }
        return false;
    }

    /**
     * Returns startTime and endTime in epoch milliseconds for the link's stored TIME_RANGE.
     * Calendar windows end one second before the next midnight, in productTimeZoneId when given
     * and otherwise in the system zone.
     */
    public static JSONObject getTimeRange(JSONObject params) throws BaseStatusCode {
        JSONObject timePeriod = new JSONObject();
        long StartTime = 0, EndTime = 0;
        int timeRange = 0;
        ZoneId timeZoneId = params.has("productTimeZoneId") ? ZoneId.of(params.getString("productTimeZoneId")) : ZoneId.systemDefault();
        String tableName = params.getBoolean("isDashboard") ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
        Criteria criteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), params.getLong("uniqueId"), 0);
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            Row row = dataObject.getFirstRow(tableName);
            // TIME_RANGE is read as a Long and converted to int through its string form.
            timeRange = Integer.parseInt(String.valueOf((Long) row.get("TIME_RANGE")));
        } catch (DataAccessException e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        switch (EmbedDashboardConstants.TimeRange.getType(timeRange)) {
            case Today:
                StartTime = ZonedDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT, timeZoneId).toInstant().toEpochMilli();
                // For example on 10 March, Today runs from 10 March 00:00:00 to 10 March 23:59:59.
                EndTime = ZonedDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT, timeZoneId).minusSeconds(1).toInstant().toEpochMilli();
                break;
            case Yesterday:
                StartTime = ZonedDateTime.of(LocalDate.now().minusDays(1), LocalTime.MIDNIGHT, timeZoneId).toInstant().toEpochMilli();
                EndTime = ZonedDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT, timeZoneId).minusSeconds(1).toInstant().toEpochMilli();
                break;
            case Last24hours:
                StartTime = ZonedDateTime.now(timeZoneId).minusHours(24).toInstant().toEpochMilli();
                EndTime = ZonedDateTime.now(timeZoneId).plusSeconds(1).toInstant().toEpochMilli();
                break;
            case Last7Days:
                // Covers today plus six earlier days: on 10 March, from 4 March 00:00:00 to 10
                // March 23:59:59.
                StartTime = ZonedDateTime.of(LocalDate.now().minusDays(6), LocalTime.MIDNIGHT, timeZoneId).toInstant().toEpochMilli();
                EndTime = ZonedDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT, timeZoneId).minusSeconds(1).toInstant().toEpochMilli();
                break;
            case Thismonth:
                StartTime = ZonedDateTime.of(YearMonth.now().atDay(1), LocalTime.MIDNIGHT, timeZoneId).toInstant().toEpochMilli();
                EndTime = ZonedDateTime.of(YearMonth.now().plusMonths(1).atDay(1), LocalTime.MIDNIGHT, timeZoneId).minusSeconds(1).toInstant().toEpochMilli();
                break;
            case Last30Days:
                // minusDays(29) makes the window 30 days including today.
                StartTime = ZonedDateTime.of(LocalDate.now().minusDays(29), LocalTime.MIDNIGHT, timeZoneId).toInstant().toEpochMilli();
                EndTime = ZonedDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT, timeZoneId).minusSeconds(1).toInstant().toEpochMilli();
                break;
            case Lastmonth:
                // On 10 March, Lastmonth runs from 1 February 00:00:00 to the last second of
                // February, because the end is the first of the current month minus one second.
                StartTime = ZonedDateTime.of(YearMonth.now().minusMonths(1).atDay(1), LocalTime.MIDNIGHT, timeZoneId).toInstant().toEpochMilli();
                EndTime = ZonedDateTime.of(YearMonth.now().atDay(1), LocalTime.MIDNIGHT, timeZoneId).minusSeconds(1).toInstant().toEpochMilli();
                break;
            default:
                // Any code that matches no case gets a window from this time yesterday to now.
                StartTime = LocalDateTime.now().minusDays(1).atZone(timeZoneId).toInstant().toEpochMilli();
                EndTime = LocalDateTime.now().atZone(timeZoneId).toInstant().toEpochMilli();
                break;
        }
        timePeriod.put("startTime", StartTime);
        timePeriod.put("endTime", EndTime);
        return timePeriod;
    }

    /**
     * Maps codes 1 to 7 to labels from the given locale's bundle, or the default bundle when
     * locale is null. Any other code returns null.
     */
    public static String getTimeRangeValue(Locale locale, int timeRange) throws Exception {
        ADSResourceBundle resourceBundle = locale != null ? I18N.getInstance().getBundle(locale) : I18N.getInstance().getBundle();
        switch (timeRange) {
            case 1:
                return resourceBundle.getString("ads.common.text.today");
            case 2:
                return resourceBundle.getString("ads.common.text.yesterday");
            case 3:
                return resourceBundle.getString("ads.common.text.last_24_hours");
            case 4:
                return resourceBundle.getString("ads.common.text.last_7_days");
            case 5:
                return resourceBundle.getString("ads.common.text.last_30_days");
            case 6:
                return resourceBundle.getString("ads.common.text.this_month");
            case 7:
                return resourceBundle.getString("ads.common.text.last_month");
            default:
                return null;
        }
    }

    /**
     * Issues one delete per link table, removing every dashboard and widget link owned by any of
     * the given users.
     */
    public static void deleteAllEmbedLinksBasedOnUserIds(Set<Long> userIds) throws DataAccessException {
        String[] tableNames = {"ADSEmbedDashboardDetails", "ADSEmbedWidgetDetails"};
        for (String tableName : tableNames) {
            Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "USER_ID"), userIds.toArray(), 8);
            CommonUtil.getPersistence().delete(deleteCriteria);
        }
    }

    /**
     * Collects the roles granted the EMBED_DASHBOARD action through ADSRoleVsActions. The set
     * removes duplicate role ids and stays empty when no role has the action.
     */
    public static Set<Long> getEmbedDashboardRoleIds() throws BaseStatusCode {
        Set<Long> roleIds = new HashSet<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSActions"));
            selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ACTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ROLE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "EMBED_DASHBOARD", 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("ADSRoleVsActions");
                while (iterator.hasNext()) {
                    Row actionsRow = (Row) iterator.next();
                    Long roleId = (Long) actionsRow.get("ROLE_ID");
                    roleIds.add(roleId);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception occurred while getting roleIds for 'EMBED_DASHBOARD' from ADSActions table", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return roleIds;
    }

    /**
     * Returns null when no ADSActions row is named EMBED_DASHBOARD.
     */
    public static Long getEmbedDashboardActionId() throws DataAccessException {
        Long actionId = null;
        DataObject dataObject = CommonUtil.getPersistence().get("ADSActions", new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "EMBED_DASHBOARD", 0));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSActions");
            actionId = (Long) row.get("ACTION_ID");
        }
        return actionId;
    }

    /**
     * Accepts UNIQUE_ID as a JSON array or a single non-zero number and returns the matching link
     * names. One match is returned as the bare name. Several are returned as the list's text form,
     * for example ids 5 and 9 named Ops and Sales give "[Ops, Sales]" in row order.
     */
    public static String getLinksDeleteResourceName(Object params) throws Exception {
        JSONObject uniqueIdJson = (JSONObject) params;
        ArrayList<String> linkNameList = new ArrayList<>();
        JSONArray uniqueIDArray = null;
        // UNIQUE_ID may be either a single id or an array of ids
        if (uniqueIdJson.has("UNIQUE_ID") && (uniqueIdJson.opt("UNIQUE_ID") instanceof JSONArray)) {
            uniqueIDArray = uniqueIdJson.getJSONArray("UNIQUE_ID");
        } else if (uniqueIdJson.optLong("UNIQUE_ID") != 0) {
            uniqueIDArray = new JSONArray().put(uniqueIdJson.getLong("UNIQUE_ID"));
        }
        String tableName = uniqueIdJson.getBoolean("isDashboard") ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
        String columnName = "LINK_NAME";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
        selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueIDArray.toList().toArray(), 8));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                linkNameList.add((String) row.get(columnName));
            }
        }
        return linkNameList.size() > 1 ? linkNameList.toString() : linkNameList.get(0);
    }

    /**
     * Resolves a link by its access token without checking expiry, then adds a tab name, a
     * localized time range label, a container name for widgets, and the isDashboard flag. Any
     * exception is logged and whatever was built so far is returned, so callers may get an empty
     * or partly filled object.
     */
    public static JSONObject getEmbedDetails(String accessToken, boolean isDashBoard) {
        JSONObject result = new JSONObject();
        try {
            String tableName = isDashBoard ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
            Criteria c = new Criteria(Column.getColumn(tableName, "ACCESS_TOKEN"), accessToken, 0);
            DataObject dO = CommonUtil.getPersistence().get(tableName, c);
            result = JSONUtil.getTableFirstRowAsJSON(dO, tableName);
            // Labels follow the link owner's locale, not the viewer's, and fall back to the
            // default bundle when the owner has none.
            Locale locale = UserHandler.getUserAdapter().getLocale(result.getLong("USER_ID"));
            ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(locale) : I18N.getInstance().getBundle();
            String tabName = TabsHandler.getTabName(result.getLong("TAB_ID"), rb);
            result.put("TAB_NAME", tabName);
            // The numeric code is replaced by its label. An unknown code gives null, which makes
            // JSONObject.put remove the TIME_RANGE key.
            result.put("TIME_RANGE", getTimeRangeValue(locale, result.getInt("TIME_RANGE")));
            if (!isDashBoard) {
                // WidgetsHandler returns a resource key that is then resolved in the owner's
                // bundle.
                result.put("CONTAINER_NAME", rb.getString(WidgetsHandler.getContainerName((result.getLong("CONTAINER_ID")))));
            }
            result.put("isDashboard", isDashBoard);
            getEmbedDashboardAdapter().fillResponse(result);
        } catch (Exception e) {
            logger.log(Level.INFO,"",e);
        }
        return result;
    }

    /**
     * Removes every user's widget links for this container in this tab, since no USER_ID condition
     * is added.
     */
    public static void removeEmbedWidget(Long tabId, Long containerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), tabId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), containerId, 0));
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Reads the link's stored name, refresh interval and time range, with the range turned into a
     * default-locale label, and returns them as JSON text.
     */
    public static String getUpdateLinkDetails(Object object) throws Exception {
        JSONObject params = (JSONObject) object;
        String tableName = params.getBoolean("isDashboard") ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "LINK_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "REFRESH_INTERVAL"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "TIME_RANGE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), params.getLong("UNIQUE_ID"), 0));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        JSONObject row = JSONUtil.getTableFirstRowAsJSON(dataObject, tableName);
        JSONObject result = new JSONObject();
        result.put("linkName", row.getString("LINK_NAME"));
        result.put("timeRange", getTimeRangeValue(null, row.getInt("TIME_RANGE")));
        result.put("refreshTime", row.getLong("REFRESH_INTERVAL"));
        return result.toString();
    }

    /**
     * Changes the caller's object in place, replacing the timeRange code with its label, so a
     * second call on the same object would find a label where getInt expects a number.
     */
    public static String getCreateLinkDetails(Object object) throws Exception {
        JSONObject params = (JSONObject) object;
        params.put("timeRange", getTimeRangeValue(null, params.getInt("timeRange")));
        return params.toString();
    }

    /**
     * Returns true only for an unexpired link found by both its UNIQUE_ID and its ACCESS_TOKEN
     * whose scope covers the requested tab or container. id must be empty or numeric for the first
     * check to work.
     */
    public static boolean isEmbeddedAccessAuthorized(JSONObject params, String id) throws BaseStatusCode {
        boolean isEmbedded = false;
        boolean isLoadContainers = params.optBoolean("isLoadContainers");
        long uniqueId = params.optLong("uniqueId");
        String accessToken = params.optString("accessToken", null);

        // uniqueId defaults to 0 when absent, and the query below still requires UNIQUE_ID to
        // equal it even when only a token was supplied.
        if ((!id.isEmpty() && uniqueId == Long.parseLong(id)) || accessToken != null) {
            boolean isDashboard = params.optBoolean("isDashboard");
            String tableName = isDashboard ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
            long containerId = params.optLong("containerId");
            long tabId = params.optLong("tabId", -1);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            // Without a tab id, the dashboard's containers are resolved through its tab
            if (isDashboard && tabId == -1) {
                // Pulls in every container row of the dashboard's tab, so the container check
                // below can be done on the joined rows without another query.
                selectQuery.addJoin(new Join(tableName, "ADSTabVsContainer", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
                selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer", "TAB_ID"));
            } else if (!isDashboard) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, "CONTAINER_ID"));
            }
            selectQuery.addSelectColumn(Column.getColumn(tableName, "TAB_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "EXPIRY_ON"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "ACCESS_TOKEN"));

            Criteria criteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueId, 0);
            criteria = criteria.and(Column.getColumn(tableName, "ACCESS_TOKEN"), accessToken, 0);

            selectQuery.setCriteria(criteria);

            try {
                DataObject embedObject = CommonUtil.getPersistence().get(selectQuery);
                if (!embedObject.isEmpty()) {
                    Row row = embedObject.getFirstRow(tableName);
                    // Expiry is checked first, so an expired link is refused whatever scope it
                    // has.
                    if (isLinkExpired((long) row.get("EXPIRY_ON"))) {
                        isEmbedded = false;
                    } else if (!isDashboard && tabId != -1 && ((long) row.get("CONTAINER_ID") == containerId)) {
                        isEmbedded = true;
                    } else if (isLoadContainers) {
                        // Loading containers only needs the link to be bound to some tab.
                        isEmbedded = row.get("TAB_ID") != null;
                    } else {
                        // The requested container must appear among the joined rows with the
                        // link's tab. For a link on tab 12, container 40 mapped to tab 12 passes,
                        // while a container not mapped to that tab gives no row and is refused.
                        Row containerRow = embedObject.getRow("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), containerId, 0));
                        isEmbedded = (containerRow != null && containerRow.get("TAB_ID") != null && row.get("TAB_ID") != null && ((long) containerRow.get("TAB_ID") == (long) row.get("TAB_ID")));
                    }
                }
            } catch (Exception e) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }
        return isEmbedded;
    }

    /**
     * Prefers the ReverseProxyURL header when the request came through the reverse proxy and the
     * header is non-empty; a header that cannot be parsed is logged and the request's own scheme,
     * host and port are used.
     */
    public static String getEmbedURLFromRequest(HttpServletRequest request) {
        try {
            if (CommonUtil.isRequestFromReverseProxy(request)) {
                String rpURL = request.getHeader("ReverseProxyURL");
                if (rpURL != null && !rpURL.isEmpty()) {
                    URL url = new URL(rpURL);
                    // URL.getPort returns -1 when the header has no explicit port, which
                    // constructBaseURL then leaves out.
                    return constructBaseURL(url.getProtocol(), url.getHost(), url.getPort());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getting embed URL from reverse proxy headers", e);
        }

        return constructBaseURL(request.getScheme(), request.getServerName(), request.getServerPort());
    }

    // Default and unspecified ports are left out of the URL
    private static String constructBaseURL(String protocol, String host, int port) {
        boolean includePort = port != -1 && port != 80 && port != 443;
        return protocol + "://" + host + (includePort ? ":" + port : "");
    }
}
