/*
 * Manages content-search profiles: it loads a profile's rows from several joined tables into JSON,
 * queues the profile for a mail or file content search, and saves edits to the profile's schedule,
 * rule, alert, target and caller rows. Scheduled runs enter through runContentProfile(Long), which
 * holds a shared lock and polls until no unfinished job in ContentSearchQueue.jobReference shares
 * a target OBJECT_ID with the profile. Only then does it pick a listener and add the job to the
 * queue. The read methods return targets as PK/UNIQUE_DISPLAY_VALUE/TARGET_TYPE objects, and
 * updateProfile and updateTempProfile read that same form back. After the writes, both update
 * methods drop the profile's delta-sync links and its result mappings: either from the
 * O365ReportProfileResultMap table or, when ProductHandler.isESEnabled is set, with an update
 * script on the indexed mail documents.
 */
package com.calvodex.o365.server.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.security.content.ContentSearchQueue;
import com.calvodex.o365.server.security.content.FileContentListener;
import com.calvodex.o365.server.security.content.MailContentListener;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Security handler.
 */
public class SecurityHandler
{
    /**
     * Shared named logger; queueing failures and overlap-check failures are logged here rather
     * than thrown to the caller.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    /** The constant CONTENT_SEARCH_OBJ. */
    private static final Object CONTENT_SEARCH_OBJ = new Object();
    /**
     * Run content profile by schedule id
     *  @param scheduleId the schedule id
     * @throws JSONException the json exception
     * @throws SQLException the sql exception
     * @throws DataAccessException the data access exception
     * @throws QueryConstructionException the query construction exception
     */
    public static void runContentProfile(Long scheduleId) throws JSONException, SQLException, DataAccessException, QueryConstructionException
    {
        // If no profile has this schedule id, getContentProfile returns null and the getLong call
        // on the next line throws a NullPointerException.
        JSONObject details = getContentProfileByScheduleId(scheduleId);
        Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
        // Goes on only when this profile has no job entry or its job has completed; a trigger that
        // arrives while its own job is still running is dropped at the else branch.
        if(!ContentSearchQueue.jobReference.containsKey(reportProfileId) || ContentSearchQueue.jobReference.get(reportProfileId).isCompleted())
        {
            // Serializes the overlap check and the queueing across scheduled triggers. A trigger
            // that is waiting keeps the monitor while it polls, so other schedule triggers block
            // here until it has been queued.
            synchronized(CONTENT_SEARCH_OBJ)
            {
                // No timeout: the loop repeats until canRunSchedule finds no unfinished job that
                // shares a target with this profile.
                while(true)
                {
                    if (canRunSchedule(reportProfileId))
                    {
                        // The JSONObject overload still skips the profile silently if ENABLED is
                        // false or missing.
                        runContentProfile(details);
                        break;
                    }
                    try
                    {
                        // Polls every 5000 ms. Checks fall at about t=0, 5, 10 and 15 s, so a
                        // blocking job that finishes at t=12 s is noticed at the t=15 s check.
                        Thread.sleep(5000);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        else
        {
            // The second trigger is only logged; it is not queued or deferred.
            logger.log(Level.INFO,"Content Search :: Profile already running, Report Profile Id - "+reportProfileId);
        }
    }

    /**
     * Run content profile by reportProfileId
     *  @param reportProfileId the report profile id
     * @throws JSONException the json exception
     * @throws SQLException the sql exception
     * @throws DataAccessException the data access exception
     * @throws QueryConstructionException the query construction exception
     */
    public static void runContentProfileByReportProfileId(Long reportProfileId) throws JSONException, SQLException, DataAccessException, QueryConstructionException
    {
        // This manual path skips the already-running check and the overlap wait and goes straight
        // to queueing. A null result here makes optBoolean in the overload throw a
        // NullPointerException, which that overload does not catch.
        JSONObject details =  getContentProfileByReportProfileId(reportProfileId);
        runContentProfile(details);
    }

    /**
     * Run Content Profile
     *  @param details
     * Profile details.
     */
    public static void runContentProfile(JSONObject details)
    {
        try
        {
            // A disabled profile, or one with no ENABLED key, queues nothing and logs nothing.
            if(details.optBoolean("ENABLED",false))
            {
                RestAPILifeCycleListener restAPILifeCycleListener = null;
                // Every PROFILE_TYPE value other than MAIL_CONTENT_PROFILE gets the file listener.
                // A missing PROFILE_TYPE makes get throw a JSONException, which is logged by the
                // outer catch.
                if(details.get("PROFILE_TYPE").equals(ProfileConstants.MAIL_CONTENT_PROFILE))
                {
                    restAPILifeCycleListener = new MailContentListener();
                }
                else
                {
                    restAPILifeCycleListener = new FileContentListener();
                }
                try
                {
                    // A failure to enqueue is logged and swallowed, so the caller cannot tell
                    // whether the job was queued.
                    ContentSearchQueue.getInstance().addToQueue(restAPILifeCycleListener, details);

                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "", e);
                }
            }

        }
        catch (JSONException e)
        {
            // Reached when PROFILE_TYPE is absent; nothing is queued in that case.
            logger.log(Level.SEVERE, "", e);
        }
    }
    /**
     * Get report profile id by schedule id
     *  @param scheduleId the schedule id
     * @return the profile id by schedule id
     * @throws QueryConstructionException the query construction exception
     * @throws SQLException the sql exception
     * @throws DataAccessException the data access exception
     * @throws JSONException the json exception
     */
    public static Long getContentProfileIdByScheduleId(Long scheduleId) throws QueryConstructionException, SQLException, DataAccessException, JSONException
    {
        Long profileId = null;
        // Reads O365ContentSearchProfiles, not O365ReportProfiles as getContentProfile does. If
        // several rows share the schedule id, only the first is used.
        DataObject dO = CommonUtil.getPersistenceLite().get("O365ContentSearchProfiles", new Criteria(Column.getColumn("O365ContentSearchProfiles", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row r = dO.getFirstRow("O365ContentSearchProfiles");
        // Returns null when no row has this schedule id.
        if(r != null)
        {
            profileId = (Long) r.get("REPORT_PROFILE_ID");
        }
        return profileId;

    }
    /**
     * Get content profile by report profile id
     * @param reportProfileId the report profile id
     * @return the profile by report profile id
     * @throws QueryConstructionException the query construction exception
     * @throws SQLException the sql exception
     * @throws DataAccessException the data access exception
     * @throws JSONException the json exception
     */

    public static JSONObject getContentProfileByReportProfileId(Long reportProfileId) throws QueryConstructionException, SQLException, DataAccessException, JSONException
    {
        // A null schedule id makes getContentProfile filter on the report profile id, which also
        // sets IS_USER_GENERATED to true.
        return getContentProfile(null, reportProfileId);
    }
    /**
     * get profile by schedule id
     * @param scheduleId the schedule id
     * @return the profile by schedule id
     * @throws QueryConstructionException the query construction exception
     * @throws SQLException the sql exception
     * @throws DataAccessException the data access exception
     * @throws JSONException the json exception
     */
    public static JSONObject getContentProfileByScheduleId(Long scheduleId) throws QueryConstructionException, SQLException, DataAccessException, JSONException
    {
        // Lookups by schedule id produce IS_USER_GENERATED false in the returned object.
        return getContentProfile(scheduleId, null);
    }
    /**
     * get profile by schedule id or report profile id
     * @param scheduleId the schedule id
     * @param reportProfileId the report profile id
     * @return the Profile by schedule_id or report_profile_id
     * @throws QueryConstructionException the query construction exception
     * @throws SQLException the sql exception
     * @throws DataAccessException the data access exception
     * @throws JSONException the json exception
     */
    public static JSONObject getContentProfile(Long scheduleId, Long reportProfileId) throws QueryConstructionException, SQLException, DataAccessException, JSONException
    {
        // Stays null, and is returned as null, when the query finds no row.
        JSONObject profile = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        // All joins are LEFT joins, so the profile row is still found when it has no rule, target
        // or alert rows.
        sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileVsTarget",new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles","O365AlertProfileSettings",new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
        // Selects every column of every joined table, so the first-row reads below can reach each
        // table's columns.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria c;
        // When both ids are given, the schedule id wins and the report profile id is ignored.
        if(scheduleId != null)
        {
            c = new Criteria(Column.getColumn("O365ReportProfiles", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        }
        else
        {
            c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
        }
        sq.setCriteria(c);

        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
        if(!dObj.isEmpty())
        {
            profile = new JSONObject();
            // Flattens the base profile row, the rule row and the report profile row into one JSON
            // object, in this order.
            DBUtil.rowToJson(dObj.getFirstRow("O365ProfileDetails"), profile);
            Row r = dObj.getFirstRow("O365ReportProfileRules");
            DBUtil.rowToJson(r, profile);
            DBUtil.rowToJson(dObj.getFirstRow("O365ReportProfiles"), profile);
            // Targets come out here as bare USER_PRINCIPAL_NAME strings, unlike the object form
            // built by getProfileDetails.
            Iterator<Row> t = dObj.getRows("O365ReportProfileVsTarget");
            JSONArray targets = new JSONArray();
            while(t.hasNext())
            {
                Row tRow = t.next();
                targets.put(tRow.get("USER_PRINCIPAL_NAME"));
            }
            profile.put("TARGETS", targets);
            // r is null when the profile has no rule row, and then this r.get call throws a
            // NullPointerException.
            profile.put("RULE_ID", r.get("RULE_ID"));
            // Alert settings are optional; their columns are merged only when a row exists.
            if(dObj.size("O365AlertProfileSettings") > 0)
            {
                Row alert = dObj.getFirstRow("O365AlertProfileSettings");
                DBUtil.rowToJson(alert,profile);
            }
            // Marks how the profile was looked up. getContentProfile(7L, null) yields false;
            // getContentProfile(null, 42L) yields true.
            profile.put("IS_USER_GENERATED",reportProfileId != null);

        }
        return profile;
    }
    /**
     * Executes the given schedule; currently does nothing.
     *  @param scheduleId the schedule id
     */
    public static void executeSchedule(Long scheduleId)
    {
    }

    /**
     * Get the Profile Details
     *
     * @param reportProfileId the Report Profile ID
     * @param rb              the Resource Bundle
     * @return JSON Details of the Profile
     * @throws Exception If any error happens while doing the operation
     */
    public static JSONObject getProfileDetails(Long reportProfileId, ADSResourceBundle rb) throws Exception
    {
        // Returned empty rather than null when the profile is not found.
        JSONObject profileDetails = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileVsTarget", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfileVsTarget", "O365Mailboxes", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        // Joins rule, rule-condition, condition and condition-value rows so that
        // RuleUtil.convertRuleToFilter can rebuild the filters from dObj.
        sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));

        sq.addJoin(new Join("O365ReportProfiles", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        Join periodicJoin = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        Join calendarJoin = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        // Unlike the other joins this one is inner. A profile with no schedule, or whose schedule
        // has no Scheduled_Task row, yields no rows, and the method returns an empty object.
        Join scheduleJoin = new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);

        sq.addJoin(periodicJoin);
        sq.addJoin(calendarJoin);
        sq.addJoin(scheduleJoin);

        sq.addSelectColumn(Column.getColumn(null, "*"));

        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
        sq.setCriteria(c);

        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
        if (!dObj.isEmpty())
        {
            Row r = dObj.getFirstRow("O365ReportProfiles");

            DBUtil.rowToJson(r, profileDetails);
            JSONArray targets = new JSONArray();
            // Builds each target in the PK/UNIQUE_DISPLAY_VALUE/TARGET_TYPE/DATA form that
            // updateProfile reads back: PK carries OBJECT_ID and UNIQUE_DISPLAY_VALUE carries
            // USER_PRINCIPAL_NAME.
            Iterator rows = dObj.getRows("O365ReportProfileVsTarget");
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                JSONObject data = new JSONObject();
                data.put("PK", row.get("OBJECT_ID"));
                data.put("UNIQUE_DISPLAY_VALUE", row.get("USER_PRINCIPAL_NAME"));
                data.put("TARGET_TYPE", row.get("OBJECT_TYPE"));
                data.put("DATA", new JSONArray().put(row.get("USER_PRINCIPAL_NAME")));
                targets.put(data);
            }
            profileDetails.put("TARGETS", targets);

            Row temp = dObj.getFirstRow("Schedule");

            JSONObject scheduleDetails = new JSONObject();
            // SchedulerUtil builds the schedule description from the Schedule, Periodic and
            // Calendar rows already loaded in dObj.
            profileDetails.put("SCHEDULE_DETAILS", SchedulerUtil.toScheduleDetails(dObj));

            // Tells convertRuleToFilter which table describes the filterable columns and which of
            // its columns hold the column name, its table name and its type.
            HashMap<String, String> filterDetails = new HashMap<>();
            filterDetails.put("TABLE_NAME", "O365ProfileColumnDetails");
            filterDetails.put("COLUMN_NAME", "COLUMN_NAME");
            filterDetails.put("COLUMN_TABLE_NAME", "TABLE_NAME");
            filterDetails.put("TYPE_COLUMN", "COLUMN_TYPE");
            JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails, rb);
            // PATTERN and FILTERS both come from the single converted rule, so the filter list and
            // its pattern stay paired.
            profileDetails.put("PATTERN", rule.get("PATTERN"));
            JSONArray filters = rule.getJSONArray("FILTERS");
            profileDetails.put("PROFILE_CRITERIA", filters);
            if (dObj.size("O365AlertProfileSettings") > 0)
            {
                Row alert = dObj.getFirstRow("O365AlertProfileSettings");
                DBUtil.rowToJson(alert, profileDetails);
                // NOTIFY_EVENTS is stored as JSON array text and is parsed back into an array
                // here.
                profileDetails.put("NOTIFY_EVENTS", new JSONArray(profileDetails.optString("NOTIFY_EVENTS", null)));
                // Templates are looked up under the "SEARCH" kind for this report profile id.
                profileDetails.put("MAIL_TEMPLATES", NotificationTemplateHandler.getOnlyTemplateProperties("SEARCH", reportProfileId));
            }
            else
            {
                // Without an alert row, the alert keys are filled with defaults so callers see the
                // same keys either way.
                profileDetails.put("EMAIL_ALERT", false);
                profileDetails.remove("ALERT_MAIL_ID");
                profileDetails.put("NOTIFY_EVENTS", new JSONArray());
                profileDetails.put("INCLUDE_EVENT_DETAILS", false);
                profileDetails.put("MAIL_TEMPLATES", new JSONArray());
            }
        }
        return profileDetails;
    }

    /**
     * Update the Content Search Profile
     *
     * @param profileDetails the Profile Details which to be updated
     * @throws Exception If any error happens while doing the Update
     */
    public static void updateProfile(JSONObject profileDetails) throws Exception
    {
        //Duplicate Check
        Criteria dupCrit = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL, false);
        // Limits the name clash check to content profiles; profiles of other types may share the
        // name.
        dupCrit = dupCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.CONTENT_PROFILE, QueryConstants.EQUAL));
        // Excludes the profile itself, so saving it under its own current name is not treated as a
        // clash.
        dupCrit = dupCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.NOT_EQUAL));
        DataObject dupDo = CommonUtil.getPersistenceLite().get("O365ReportProfiles", dupCrit);

        // Any other content profile with the same name aborts the save, with the message key as
        // the exception text, before anything is written.
        if (!dupDo.isEmpty())
        {
            Row dupProfile = dupDo.getFirstRow("O365ReportProfiles");
            if (!dupProfile.get("REPORT_PROFILE_ID").equals(profileDetails.get("REPORT_PROFILE_ID")))
            {
                throw new Exception("o365.profile.name_exists");
            }
        }


        // Loads the whole profile graph, so the report profile, audit, rule and alert changes
        // below can be written back through the single update call on dObj.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileVsTarget", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));

        sq.addJoin(new Join("O365ReportProfiles", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        Join periodicJoin = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        Join calendarJoin = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        // LEFT here, unlike getProfileDetails, so a profile whose schedule has no Scheduled_Task
        // row still loads.
        Join scheduleJoin = new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        Join taskInput = new Join("Scheduled_Task", "Task_Input", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);

        sq.addJoin(periodicJoin);
        sq.addJoin(calendarJoin);
        sq.addJoin(scheduleJoin);
        sq.addJoin(taskInput);

        sq.addSelectColumn(Column.getColumn(null, "*"));


        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
        sq.setCriteria(c);

        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);

        // The profile must already exist; otherwise getRow returns null and the set call below
        // throws.
        Row reportProfile = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        reportProfile.set("REPORT_PROFILE_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
        // PROFILE_ID may now point to a different base profile than the one dObj was joined on.
        reportProfile.set("PROFILE_ID", profileDetails.get("PROFILE_ID"));
        reportProfile.set("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
        reportProfile.set("DESCRIPTION", profileDetails.opt("DESCRIPTION"));
        reportProfile.set("MODIFIED_BY",profileDetails.opt("USER_ID"));

        Row profile = dObj.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL));
        // dObj was joined on the stored PROFILE_ID, so a changed base profile is not among its
        // rows and is fetched separately.
        if (profile == null)
        {
            profile = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
        }
        // Records the base profile's version as of this save.
        reportProfile.set("BASE_REPORT_PROFILE_VERSION", profile.get("PROFILE_VERSION"));

        // RULE_NAME is set before RuleUtil.updateFilterToRuleDO receives profileDetails, so the
        // rule takes the profile's name.
        profileDetails.put("RULE_NAME", profileDetails.get("REPORT_PROFILE_NAME"));

        //Update Schedule details
        JSONObject scd = profileDetails.getJSONObject("SCHEDULE_DETAILS");
        // The task name is fixed, and the schedule name follows the profile name: a profile named
        // Finance gets schedule MAIL_CONTENT_Finance, so renaming the profile renames its
        // schedule.
        scd.put("TASK_NAME", "O365ContentSearchTask");
        scd.put("SCHEDULE_NAME", "MAIL_CONTENT_" + profileDetails.optString("REPORT_PROFILE_NAME", null));
        scd.put("DESCRIPTION", profileDetails.optString("REPORT_PROFILE_NAME", null));

        DataObject schDo = null;
        // For an existing schedule, its current rows are loaded into schDo; all tables except
        // Schedule are listed as optional.
        if (profileDetails.has("SCHEDULE_ID"))
        {
            scd.put("SCHEDULE_ID", profileDetails.get("SCHEDULE_ID"));
            List<String> tables = new ArrayList<>();
            tables.add("Schedule");
            tables.add("Periodic");
            tables.add("Calendar");
            tables.add("Task_Input");
            tables.add("Scheduled_Task");
            List<String> optionals = new ArrayList<>();
            optionals.add("Periodic");
            optionals.add("Calendar");
            optionals.add("Task_Input");
            optionals.add("Scheduled_Task");
            schDo = CommonUtil.getPersistenceLite().get(tables, optionals, new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), profileDetails.get("SCHEDULE_ID"), QueryConstants.EQUAL));
        }
        else
        {
            // Without SCHEDULE_ID, an empty object is filled with new schedule rows and inserted
            // below.
            schDo = new WritableDataObject();
        }
        // Fills schDo's schedule tables from the SCHEDULE_DETAILS object built above.
        SchedulerUtil.populateScheduleTables(scd, schDo);
        if (profileDetails.has("SCHEDULE_ID"))
        {
            // An existing schedule is written through updateScheduler, which writes only the
            // differences and keeps the stored ADMIN_STATUS.
            updateScheduler(schDo, profileDetails.getLong("SCHEDULE_ID"));
        }
        else
        {
            // The new schedule is written first so its generated SCHEDULE_ID can be read back on
            // the next line and linked to the report profile.
            CommonUtil.getPersistenceLite().update(schDo);
            reportProfile.set("SCHEDULE_ID", schDo.getRow("Schedule").get("SCHEDULE_ID"));
        }

        // Rule Modify
        if (profileDetails.has("RULES"))
        {
            // For REGEX_MATCH rules, FILTER_VALUE arrives as JSON text holding a CONDITION_ID. It
            // is replaced by an object that adds the stored condition's value: text
            // {"CONDITION_ID":5} becomes an object with CONDITION_ID 5 and CONDITION_VALUE set to
            // condition 5's value.
            JSONArray rules = profileDetails.getJSONArray("RULES");
            for (int index = 0; index < rules.length(); index++)
            {
                JSONObject rule = rules.getJSONObject(index);
                if (rule.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator())
                {
                    JSONObject filterValue = new JSONObject(rule.getString("FILTER_VALUE"));
                    Condition condition = RuleUtil.getConditionById(filterValue.getLong("CONDITION_ID"));
                    filterValue.put("CONDITION_VALUE", condition.getValue());
                    rule.put("FILTER_VALUE", filterValue);
                }
            }
            // Applies the filters to the rule rows inside dObj; they are written to the database
            // with dObj below.
            RuleUtil.updateFilterToRuleDO(profileDetails, rules, dObj);

        }

        // The audit row is built from the already modified report profile row and the base
        // profile's CATEGORY_GROUP.
        dObj.updateRow(ProfileHandler.createAuditLHSRow(dObj, reportProfile, (String) profile.get("CATEGORY_GROUP"), null, true ));

        //Update the report profile and its alert settings
        dObj.updateRow(reportProfile);

        // The alert section runs when IS_ALERT is true or when the EMAIL_ALERT key is present,
        // even if it is false. With neither, the stored alert row and the templates are left as
        // they are.
        if (profileDetails.optBoolean("IS_ALERT") || profileDetails.has("EMAIL_ALERT"))
        {
            boolean isUpdate = false;
            Row alertRow;
            if (dObj.size("O365AlertProfileSettings") > 0)
            {
                alertRow = dObj.getFirstRow("O365AlertProfileSettings");
                isUpdate = true;
            }
            else
            {
                alertRow = new Row("O365AlertProfileSettings");
            }
            // Copies only the columns present in profileDetails; other columns keep their stored
            // values. A new row gets REPORT_PROFILE_ID this way, since the duplicate check already
            // requires that key.
            for (String key : alertRow.getColumns())
            {
                if (profileDetails.has(key))
                {
                    alertRow.set(key, profileDetails.get(key));
                }
            }
            if (isUpdate)
            {
                dObj.updateRow(alertRow);
            }
            else
            {
                dObj.addRow(alertRow);
            }

            // EMAIL_ALERT true requires a MAIL_TEMPLATES array, or getJSONArray throws. Otherwise
            // null is passed for this profile's "SEARCH" templates.
            if (profileDetails.optBoolean("EMAIL_ALERT"))
            {
                NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", profileDetails.getLong("REPORT_PROFILE_ID"), profileDetails.getJSONArray("MAIL_TEMPLATES"));
            }
            else
            {
                NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", profileDetails.getLong("REPORT_PROFILE_ID"), null);
            }
        }

        // A single write for the report profile, audit, rule and alert changes gathered in dObj.
        CommonUtil.getPersistenceLite().update(dObj);

        // Update Target/Caller Info
        List<String> tablesList = new ArrayList<>();
        // Targets and callers are handled the same way, each in its own table.
        tablesList.add("O365ReportProfileVsTarget");
        tablesList.add("O365ReportProfileVsCaller");
        for (String tableName : tablesList)
        {
            Criteria deltarget = new Criteria(Column.getColumn(tableName, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
            DataObject target = CommonUtil.getPersistence().get(tableName, deltarget);
            // Maps the table to its JSON key: TARGETS or CALLERS, with matching ALL_TARGETS or
            // ALL_CALLERS flags.
            String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget") ? "TARGETS" : "CALLERS";
            // When the key is absent or its ALL_ flag is true, the loaded rows are written back
            // unchanged.
            if (profileDetails.has(idType) && !profileDetails.optBoolean("ALL_" + idType))
            {
                // Reading the key through optString and reparsing accepts either a JSON array or
                // its string form.
                JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
                ArrayList objectIds = new ArrayList();
                for (int i = 0; i < targetArray.length(); i++)
                {
                    JSONObject targteObj = targetArray.getJSONObject(i);
                    // Matches an existing row by OBJECT_ID equal to PK, so each submitted entry is
                    // either updated in place or added.
                    Row targetRow = target.getRow(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), targteObj.optString("PK", null), QueryConstants.EQUAL));
                    boolean isUpdate = true;
                    if (targetRow == null)
                    {
                        targetRow = new Row(tableName);
                        isUpdate = false;
                    }
                    targetRow.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
                    targetRow.set("OBJECT_ID", targteObj.optString("PK", null));
                    targetRow.set("USER_PRINCIPAL_NAME", targteObj.optString("UNIQUE_DISPLAY_VALUE", null));
                    // OBJECT_TYPE falls back to TARGET_TYPE, which is the key that
                    // getProfileDetails emits; with neither key present, the empty string is
                    // stored.
                    targetRow.set("OBJECT_TYPE", targteObj.optString("OBJECT_TYPE", targteObj.optString("TARGET_TYPE")));
                    if (isUpdate)
                    {
                        target.updateRow(targetRow);
                    }
                    else
                    {
                        target.addRow(targetRow);
                    }
                    objectIds.add(targteObj.optString("PK", null));
                }
                // Deletes this profile's rows whose OBJECT_ID was not submitted. With stored A, B,
                // C and submitted B, D: B is updated, D is added, and A and C are deleted.
                deltarget = deltarget.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectIds.toArray(), QueryConstants.NOT_IN));
                target.deleteRows(tableName, deltarget);
            }
            CommonUtil.getPersistence().update(target);
        }

        //Clear the delta sync links of the modified profile
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));

        // Removes what was recorded for this profile: the profile id is taken out of the indexed
        // mail documents when ProductHandler.isESEnabled is set, or the rows in
        // O365ReportProfileResultMap are deleted otherwise.
        if (ProductHandler.isESEnabled)
        {
            deleteOldProfileDetails(profileDetails.getLong("REPORT_PROFILE_ID"));
        }

        else
        {
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        }
    }
        /**
         * Runs an update script over the o365outlookmails documents whose REPORT_PROFILE_ID
         * contains the id, removing the id from that list while leaving the documents themselves
         * in place. Unlike updateTempProfile, it uses the exact index name with no wildcard.
         */
        private static void deleteOldProfileDetails(long reportProfileId)
    {
        ReportQuery reportQuery = QueryUtil.getReportQuery(true);
        reportQuery.setBaseTable("o365outlookmails", "HASH_ID");
        reportQuery.setCriteria(new Criteria(Column.getColumn("O365OutlookMails", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
        // The id is concatenated into the script as a number: for id 42 the script reads
        // ctx._source.REPORT_PROFILE_ID.removeAll(Collections.singleton(42)), which removes every
        // occurrence of 42 from the list.
        reportQuery.getQueryResult().updateData(reportQuery,"ctx._source.REPORT_PROFILE_ID.removeAll(Collections.singleton("+reportProfileId+"))");
    }

    /**
     * Updates the temporary profile
     *
     * @param profileDetails the Profile Details which to be updated
     * @throws Exception If any error happens while doing the Update
     */
    public static void updateTempProfile(JSONObject profileDetails) throws Exception
    {
        // Unlike updateProfile, this method clears delta-sync links and result mappings first,
        // before any profile change is loaded or written.
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));

        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileVsTarget", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
        sq.setCriteria(c);

        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
        // The profile must exist; otherwise getRow returns null and the set call below throws.
        Row reportProfile = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        reportProfile.set("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));

        // The rule name comes from the stored profile name, not from the submitted details.
        profileDetails.put("RULE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));

        // Only the base profile joined on the stored PROFILE_ID is in dObj, so the submitted
        // PROFILE_NAME must name it; otherwise the row is null and the next line throws.
        Row profileDetailsRow = dObj.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileDetails.get("PROFILE_NAME"), QueryConstants.EQUAL));
        // O365_SERVICE is copied into profileDetails before RuleUtil.updateFilterToRuleDO reads
        // that object.
        profileDetails.put("O365_SERVICE",profileDetailsRow.get("O365_SERVICE"));

        // Rule Modify
        if (profileDetails.has("RULES"))
        {
            // Applies the same REGEX_MATCH condition-value expansion as updateProfile.
            JSONArray rules = profileDetails.getJSONArray("RULES");
            for (int index = 0; index < rules.length(); index++)
            {
                JSONObject rule = rules.getJSONObject(index);
                if (rule.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator())
                {
                    JSONObject filterValue = new JSONObject(rule.getString("FILTER_VALUE"));
                    Condition condition = RuleUtil.getConditionById(filterValue.getLong("CONDITION_ID"));
                    filterValue.put("CONDITION_VALUE", condition.getValue());
                    rule.put("FILTER_VALUE", filterValue);
                }
            }
            RuleUtil.updateFilterToRuleDO(profileDetails, profileDetails.getJSONArray("RULES"), dObj);
        }
        dObj.updateRow(reportProfile);
        CommonUtil.getPersistenceLite().update(dObj);

        // Update Target/Caller Info
        List<String> tablesList = new ArrayList<>();
        tablesList.add("O365ReportProfileVsTarget");
        tablesList.add("O365ReportProfileVsCaller");
        // Unlike updateProfile's upsert, each table is fully replaced: every row of the profile is
        // deleted and written out before the submitted entries are added again.
        for (String tableName : tablesList) {
            Criteria deltarget = new Criteria(Column.getColumn(tableName, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
            DataObject target = CommonUtil.getPersistence().get(tableName, deltarget);
            target.deleteRows(tableName,deltarget);
            CommonUtil.getPersistenceLite().update(target);
            // Sits inside the table loop, so when the condition holds the removal script runs once
            // for each of the two tables.
            if(ProductHandler.isESEnabled && ProductHandler.checkForESProcess() == null)
            {
                ReportQuery reportQuery = QueryUtil.getReportQuery(true);
                Criteria crit = new Criteria(Column.getColumn("O365OutlookMails", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
                // The wildcard pattern covers every index whose name starts with o365outlookmails.
                reportQuery.setBaseTable("o365outlookmails*","HASH_ID");
                reportQuery.setCriteria(crit);
                reportQuery.getQueryResult().updateData(reportQuery, "ctx._source.REPORT_PROFILE_ID.removeAll(Collections.singleton(" +profileDetails.get("REPORT_PROFILE_ID")+ "))");
            }


            String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget") ? "TARGETS" : "CALLERS";
            // When the key is absent or ALL_ is true, nothing is added back, so the table is left
            // with no rows for this profile.
            if (profileDetails.has(idType) && !profileDetails.optBoolean("ALL_" + idType)) {
                JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
                for (int i = 0; i < targetArray.length(); i++) {
                    Row targetRow = new Row(tableName);
                    JSONObject targteObj = targetArray.getJSONObject(i);
                    targetRow.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
                    targetRow.set("OBJECT_ID", targteObj.optString("PK", null));
                    targetRow.set("USER_PRINCIPAL_NAME", targteObj.optString("UNIQUE_DISPLAY_VALUE", null));
                    targetRow.set("OBJECT_TYPE", targteObj.optString("OBJECT_TYPE", targteObj.optString("TARGET_TYPE")));
                    target.addRow(targetRow);
                }
            }
            CommonUtil.getPersistence().update(target);
        }
    }

    /**
     * Update the scheduletasks
     *
     * @param newDO      the new do
     * @param scheduleId the schedule id
     * @throws Exception the exception
     */
    public static void updateScheduler(DataObject newDO, Long scheduleId) throws Exception
    {
        // Loads the schedule's current rows to compare with the newly populated ones.
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        List<String> tableList = new ArrayList<>();
        tableList.add("Schedule");
        tableList.add("Scheduled_Task");
        tableList.add("Periodic");
        tableList.add("Calendar");
        tableList.add("Task_Input");

        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("Periodic");
        optionalTables.add("Calendar");

        DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
        // diff yields only the changes needed to turn the stored rows into the new ones, so
        // unchanged rows are not rewritten.
        DataObject diffDO = oldDO.diff(newDO);
        // Overrides the new Scheduled_Task row's ADMIN_STATUS with the stored value, so editing a
        // schedule does not change that status.
        if (diffDO.size("Scheduled_Task") > 0)
        {
            Row schTaskO = oldDO.getFirstRow("Scheduled_Task");
            Row schTaskN = diffDO.getFirstRow("Scheduled_Task");
            schTaskN.set("ADMIN_STATUS", schTaskO.get("ADMIN_STATUS"));
            diffDO.updateRow(schTaskN);
        }
        // Writes only the computed differences.
        CommonUtil.getPersistence().update(diffDO);
    }

    /**
     * Add Temporary Profile and start search
     *
     * @param details the Profile Details
     * @throws Exception If any error happens while doing the operation
     */

    public static void addTempSearchProfileAndRun(JSONObject details) throws Exception
    {
        // Marks the profile as temporary and sets SKIP_LHS before ProfileHandler.addReportProfile
        // reads details.
        details.put("IS_TEMPORARY", true);
        details.put("SKIP_LHS", true);
        JSONObject profile = ProfileHandler.addReportProfile(details);
        Long reportProfileId = profile.getLong("REPORT_PROFILE_ID");
        // Writes the new id back into the caller's details object.
        details.put("REPORT_PROFILE_ID", reportProfileId);
        // Queues at once through the manual path, with no overlap wait against running jobs.
        runContentProfileByReportProfileId(reportProfileId);
    }


    /**
     * Get last created temporary profile details
     *
     * @param details the Profile Details
     * @param resourceBundle the Resource Bundle
     * @return JSON Details of the profile
     * @throws Exception If any error happens while doing the operation
     */
    public static JSONObject getPreviousProfileDetails(JSONObject details, ADSResourceBundle resourceBundle) throws Exception {

        // Returned without profile keys when no temporary profile matches.
        JSONObject profileDetails = new JSONObject();
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        query.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ReportProfiles", "O365ReportProfileVsTarget", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));

        // Matches temporary profiles built on the given base profile whose own name contains that
        // base name and that were created by this user on this account.
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), details.get("PROFILE_NAME"), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("PROFILE_NAME"), QueryConstants.CONTAINS));
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), details.get("USER_ID"), QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), details.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "IS_TEMPORARY"), true, QueryConstants.EQUAL));
        query.setCriteria(c);

        // Sorts newest first; the first O365ReportProfiles row read below is taken as the latest.
        query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "CREATED_TIME"), false));

        DataObject dObj = CommonUtil.getPersistenceLite().get(query);
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365ReportProfiles");

            DBUtil.rowToJson(r, profileDetails);
            JSONArray array = new JSONArray();
            Iterator<Row> rows = dObj.getRows("O365ReportProfileVsTarget");
            while (rows.hasNext()) {
                Row target = rows.next();
                JSONObject row = new JSONObject();
                row.put("PK", target.get("OBJECT_ID"));
                row.put("UNIQUE_DISPLAY_VALUE", target.get("USER_PRINCIPAL_NAME"));
                row.put("TARGET_TYPE", target.get("OBJECT_TYPE"));
                JSONArray data = new JSONArray();
                data.put(target.get("USER_PRINCIPAL_NAME"));
                row.put("DATA", data);
                array.put(row);
            }

            // O365_SERVICE is taken from the first joined base profile row.
            profileDetails.put("O365_SERVICE",dObj.getFirstRow("O365ProfileDetails").get("O365_SERVICE"));
            profileDetails.put("TARGETS", array);

            HashMap<String, String> filterDetails = new HashMap<>();
            filterDetails.put("TABLE_NAME", "O365ProfileColumnDetails");
            filterDetails.put("COLUMN_NAME", "COLUMN_NAME");
            filterDetails.put("COLUMN_TABLE_NAME", "TABLE_NAME");
            filterDetails.put("TYPE_COLUMN", "COLUMN_TYPE");
            JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails, resourceBundle);
            profileDetails.put("PATTERN", rule.get("PATTERN"));
            JSONArray filters = rule.getJSONArray("FILTERS");
            profileDetails.put("PROFILE_CRITERIA", filters);
            if (dObj.size("O365AlertProfileSettings") > 0) {
                Row alert = dObj.getFirstRow("O365AlertProfileSettings");
                DBUtil.rowToJson(alert, profileDetails);
                profileDetails.put("NOTIFY_EVENTS", new JSONArray(profileDetails.optString("NOTIFY_EVENTS", null)));
            } else {
                profileDetails.put("EMAIL_ALERT", false);
                profileDetails.remove("ALERT_MAIL_ID");
                profileDetails.put("NOTIFY_EVENTS", new JSONArray());
                profileDetails.put("INCLUDE_EVENT_DETAILS", false);
            }

        }
        // Runs even when no profile was found; it requires USER_ID and O365_ACCOUNT_ID to be
        // readable as longs.
        if(VirtualTenantsHandler.isVirtualTenantSupported()){
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(details.getLong("USER_ID"));
            if(!authObject.isDefaultAdmin){
                // A non-default admin gets the set of virtual tenants delegated to them for
                // MAIL_INSTANT_SEARCH on this account.
                HashSet<Long> delegatedVts = authObject.getAccountsVTsMenus(details.getLong("O365_ACCOUNT_ID"),"MAIL_INSTANT_SEARCH");
                profileDetails.put("DELEGATED_vTENANTS",delegatedVts);
            }
        }
        return profileDetails;

    }

    /**
     * To Get the macros for mail notification templates
     *
     * @return JSON Details of profile macros
     * @throws Exception If any error happens while doing the operation
     */
    public static JSONArray getSecurityProfileMacros() throws Exception
    {
        // Labels come from the default resource bundle, not from a caller-supplied one.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONArray macros = new JSONArray();
        JSONObject macro = new JSONObject();
        // Each macro pairs a localized label in CLIENT_VALUE with the key in SERVER_VALUE; five
        // macros are returned in this fixed order.
        macro.put("CLIENT_VALUE", rb.getString("o365.content.mail.summary_count"));
        macro.put("SERVER_VALUE", "POLLING_SUMMARY_TABLE");
        macros.put(macro);

        macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.content.mail.new_count"));
        macro.put("SERVER_VALUE", "NEW_MAIL_COUNT");
        macros.put(macro);

        macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.content.mail.moved_count"));
        macro.put("SERVER_VALUE", "MOVED_MAIL_COUNT");
        macros.put(macro);

        macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.content.mail.deleted_count"));
        macro.put("SERVER_VALUE", "DELETED_MAIL_COUNT");
        macros.put(macro);

        macro = new JSONObject();
        macro.put("CLIENT_VALUE", rb.getString("o365.content.mail.profile_name"));
        macro.put("SERVER_VALUE", "REPORT_PROFILE_NAME");
        macros.put(macro);
        return macros;
    }

    /**
     * Returns whether no running task shares targets with the given profile
     *  @param scheduleReportProfileId the report profile id of the schedule
     */
    private static boolean canRunSchedule(Long scheduleReportProfileId)
    {
        // Checks the candidate against every job recorded in jobReference.
        Enumeration enumeration = ContentSearchQueue.jobReference.keys();
        while(enumeration.hasMoreElements())
        {
            Object reportProfileId = enumeration.nextElement();
            // Only unfinished jobs can block; completed entries are passed over.
            if (!ContentSearchQueue.jobReference.get(reportProfileId).isCompleted())
            {
                try
                {
                    // Two aliases of the same target table let the query self-join one profile's
                    // targets against another's.
                    Table table1 = Table.getTable("O365ReportProfileVsTarget", "table1");
                    Table table2 = Table.getTable("O365ReportProfileVsTarget", "table2");
                    SelectQuery selectQuery = new SelectQueryImpl(table1);
                    // Matches rows where the same OBJECT_ID is a target of both the running
                    // profile and the candidate. With running profile 10 targeting A and B and
                    // candidate 20 targeting B and C, the join finds B, the count is 1, and the
                    // method returns false; candidate 30 targeting only C counts 0.
                    Criteria criteria = new Criteria(Column.getColumn("table1", "OBJECT_ID"), Column.getColumn("table2", "OBJECT_ID"), QueryConstants.EQUAL)
                            .and(Column.getColumn("table1", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL)
                            .and(Column.getColumn("table2", "REPORT_PROFILE_ID"), scheduleReportProfileId, QueryConstants.EQUAL);
                    selectQuery.addJoin(new Join(table1, table2, criteria, Join.INNER_JOIN));

                    selectQuery.addSelectColumn(Column.getColumn("table1", "REPORT_PROFILE_ID"));
                    // A count of zero means this job shares no target with the candidate, so the
                    // next job is checked.
                    if (DBUtil.getUnmodifiedQueryCount(selectQuery) <= 0)
                    {
                         continue;
                    }
                    // One overlapping unfinished job is enough to refuse.
                    return false;
                }

                catch (Exception e)
                {
                    // A failed count is logged, and the loop moves on to the next job.
                    logger.log(Level.INFO,e.getMessage(),e);
                }

            }
        }
        // True when no unfinished job overlaps, including when jobReference is empty or the
        // candidate has no target rows.
        return true;
    }

}
