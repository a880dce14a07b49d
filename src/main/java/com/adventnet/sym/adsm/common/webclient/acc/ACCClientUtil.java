/*
 * Static helpers that supply data for the access certification campaign screens, mostly as JSON.
 * They read sub-categories, entitlement actions, campaign rows, grid columns and paging defaults
 * through the persistence layer. fillScheduleDuration turns schedule form input into a time JSON
 * and fills a caller-supplied table of custom scheduler parameters. getScheduleDuration goes the
 * other way, rebuilding the form fields from the stored Schedule, Periodic and Calendar rows and
 * using getTimeSummaryString to localize a stored time summary. The class holds no state, and most
 * methods catch every exception, print it and return whatever they had built so far.
 */
package com.adventnet.sym.adsm.common.webclient.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACCClientUtil {
	
	/**
	 * Selects every ADSMRequestSubCategory row whose CATEGORY is the user-modification or
	 * group-modification constant and returns one map per row holding SUB_CATEGORY,
	 * SUB_CATEGORY_NAME and CATEGORY. On any failure the list built so far is returned, possibly
	 * empty but never null.
	 */
	public static ArrayList<HashMap> getACCSubCategoryDetails(){

		ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();		
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestSubCategory"));		
			// A null table with "*" selects all columns of the queried table.
			query.addSelectColumn(Column.getColumn(null, "*"));		
			query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory", "CATEGORY"), new Integer[] { WorkFlowUtil.WF_SUB_CATEGORY_USER_MODIFICATION, WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION }, QueryConstants.IN));

			DataObject dataObj = DataAccess.get(query);
			HashMap hash = null;

			for (final Iterator it = dataObj.getRows("ADSMRequestSubCategory"); it.hasNext();) {
				final Row r = (Row) it.next();
				// A fresh map for each row keeps the list entries independent of each other.
				hash = new HashMap();
				hash.put("SUB_CATEGORY",r.get("SUB_CATEGORY"));
				hash.put("SUB_CATEGORY_NAME",r.get("SUB_CATEGORY_NAME"));
				hash.put("CATEGORY",r.get("CATEGORY"));
				subCategoryList.add(hash);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return subCategoryList;
	}

	/**
	 * Reads every row of the entitlement actions table (the null criteria applies no filter). For
	 * each row it builds an entry with the id, name, UI component, IAM app id and an INPUT_DETAILS
	 * block holding the default unselected form state plus the entitlement's own additional input.
	 * An exception in any row ends the loop, so entries added before it are still returned.
	 */
	public static JSONArray getEntitlementDetails(){
		JSONArray entitlementList = new JSONArray();
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = persistence.get(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				JSONObject entitlement = new JSONObject();
				Long entitlementActionId = (Long) row.get("ENTITLEMENT_ACTION_ID");
				String className = ACCUtil.getEntitlementClass(entitlementActionId);
				// The class is resolved from the action id and created through its no-argument
				// constructor. A lookup failure, instantiation failure or ClassCastException stops
				// the whole list at this row.
				ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(className).newInstance();
				entitlement.put("ENTITLEMENT_ACTION_ID", entitlementActionId);
				entitlement.put("ENTITLEMENT_NAME", row.get("ENTITLEMENT_ACTION_NAME"));
				entitlement.put("COMPONENT", row.get("UI_COMPONENT_NAME"));
				entitlement.put("IAM_APP_ID", row.get("IAM_APP_ID"));
				JSONObject entitlementInputs = new JSONObject();
				// Starting UI state: not selected, no chosen objects and empty display text.
				entitlementInputs.put("isSelected", false);
				entitlementInputs.put("selectedObjList", new JSONObject());
				entitlementInputs.put("selectedObjTxt", "");
				entitlementInputs.put("additionalInput", adEntitlement.fillAdditionalEntitlementInput());
				entitlement.put("INPUT_DETAILS", entitlementInputs);
				entitlementList.put(entitlement);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return entitlementList;
	}

	/**
	 * Converts the schedule form JSON into a time JSON whose single key is a resource key and
	 * whose value is the array of format arguments. For quarterly, semi-annual, annual and custom
	 * schedules it also writes entries into the caller's customScheduleParams table. An
	 * unrecognised repSchedule returns an empty object. Any parse or missing-key failure is
	 * printed and the time object is returned as it stands.
	 */
	public static JSONObject fillScheduleDuration(Hashtable customScheduleParams, JSONObject durationJson,
			AdventNetResourceBundle rb) {

		JSONObject time = new JSONObject();
		
		try {

			JSONArray timeArray = new JSONArray();
			int day = 0;
			int date = 0;
			// Hours and minutes are parsed before branching, so a missing or non-numeric dailysel1
			// or dailysel2 aborts every schedule type and returns an empty JSON.
			int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
			int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
			
			int repInterval = 1;
			String scheduleType = durationJson.getString("repSchedule");
			
			if (scheduleType.equalsIgnoreCase("daily")) {

				timeArray.put(hours);
				timeArray.put(minutes);
				time.put("client.reports.SchedulerAction.daily", timeArray);

			} else if (scheduleType.equalsIgnoreCase("weekly")) {

				// Index 0 is blank so that weeklysel1 values 1 to 7 index directly, with 1 mapping
				// to the Sunday key. A value of 8 throws, is caught, and returns an empty result.
				String[] weekDays = { "", "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday", "admp.common.days.wednesday", "admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday" };
				day = Integer.parseInt(durationJson.get("weeklysel1").toString());
				
				timeArray.put(weekDays[day]);
				timeArray.put(hours);
				timeArray.put(minutes);
				time.put("client.reports.SchedulerAction.weekly_on", timeArray);

			} else if (scheduleType.equalsIgnoreCase("monthly")) {

				date = Integer.parseInt(durationJson.get("monthsel1").toString());
				timeArray.put(date);
				timeArray.put(hours);
				timeArray.put(minutes);
				if (scheduleType.equalsIgnoreCase("monthly")) {
					time.put("client.reports.SchedulerAction.monthly_on", timeArray);
				}

			} else if (scheduleType.equalsIgnoreCase("quarterly") || scheduleType.equalsIgnoreCase("semi-annually") || scheduleType.equalsIgnoreCase("annually")) {

				// In all three types monthsel1 carries the day of month; they differ only in the
				// resource key chosen below.
				date = Integer.parseInt(durationJson.get("monthsel1").toString());
				timeArray.put(date);
				timeArray.put(hours);
				timeArray.put(minutes);
				if (scheduleType.equalsIgnoreCase("quarterly")) {
					time.put("client.reports.SchedulerAction.quarterly_on", timeArray);
				}
				if (scheduleType.equalsIgnoreCase("semi-annually")) {
					time.put("client.reports.SchedulerAction.semi_annually_on", timeArray);
				}
				if (scheduleType.equalsIgnoreCase("annually")) {
					time.put("client.reports.SchedulerAction.annually_on", timeArray);
				}

				// startDate is read after the time entry is stored. If it is missing, the returned
				// JSON already has its entry but customScheduleParams gets no startingDate.
				String startingDate = durationJson.get("startDate").toString();
				customScheduleParams.put("startingDate", startingDate);

			} else if (scheduleType.equalsIgnoreCase("hourly")) {

				// For hourly, dailysel1 supplies the single argument (the interval), not an hour
				// of day.
				timeArray.put(hours);
				time.put("client.reports.SchedulerAction.for_each", timeArray);

			} else if (scheduleType.equalsIgnoreCase("custom")) {

				// For custom, startDate and frequency are required; every other field falls back
				// to a default when absent.
				String startingDate = durationJson.get("startDate").toString();
				
				String freqType = durationJson.get("frequency").toString();
				String repType = "repdays";
				
				if(durationJson.has("repeatType")) {
					repType = durationJson.getString("repeatType");
				}
				
				// A "repnone" frequency overrides any repeatType, so a one-time schedule always
				// reaches the scheduler with repType "repnone".
				if (freqType.equals("repnone")) {
					repType = freqType;
				}
				
				// An empty repeatInterval keeps the default of 1 instead of failing in parseInt.
				if(durationJson.has("repeatInterval") && !durationJson.get("repeatInterval").toString().equals("")) {
					repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
				}
				
				String monthdaydate = "date";
				if (durationJson.has("monthdaydate")) {
					monthdaydate = durationJson.get("monthdaydate").toString();
				}
				
				int monthsel2 = 1;
				if (durationJson.has("monthsel2")) {
					monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
				}

				int weekofmonth = 1;
				if (durationJson.has("weekofmonth")) {
					weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
				}

				int weeklysel2 = 1;

				if (durationJson.has("weeklysel2")) {
					weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
				}

				// Only one month-position form is stored. "date" stores dayofmonth from monthsel2,
				// "day" stores weekofmonth and dayofweek, and any other value stores neither,
				// although monthdaydate itself is still recorded below.
				if (monthdaydate.equalsIgnoreCase("date")) {

					customScheduleParams.put("dayofmonth", monthsel2);

				} else {
					
					if (monthdaydate.equalsIgnoreCase("day")) {

						customScheduleParams.put("weekofmonth", weekofmonth);
						customScheduleParams.put("dayofweek", weeklysel2);
					}
				}
				String selectedDayValues = "";
				String selectedMonthValues = "";

				if (durationJson.has("selectedDayValues")) {
					selectedDayValues = durationJson.get("selectedDayValues").toString();
				}
				if (durationJson.has("selectedMonthValues")) {
					selectedMonthValues = durationJson.get("selectedMonthValues").toString();
				}

				customScheduleParams.put("monthdaydate", monthdaydate);
				customScheduleParams.put("repType", repType);
				// The interval is stored unchanged under skipFrequency, for example 3 when the
				// user picked every 3 units.
				customScheduleParams.put("skipFrequency", repInterval);

				customScheduleParams.put("selectedDays", selectedDayValues);
				customScheduleParams.put("selectedMonths", selectedMonthValues);
				customScheduleParams.put("startingDate", startingDate);

				// For custom schedules the time JSON comes from SchedulerInputsUtil, which is
				// given the same values just placed in customScheduleParams.
				time = SchedulerInputsUtil.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues, rb);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Builds the campaign grid columns in a fixed order: an "actions" column (140px, not
	 * sortable), then each column of the user's saved view, or the module default when none
	 * exists, at 180px, then a trailing RUN_NOW column. On error, the columns added so far are
	 * returned.
	 */
	public static JSONArray getACCampaignColumns(AdventNetResourceBundle rb, Long loginId) {

		JSONArray accColumns = new JSONArray();
		JSONObject col;

		try {

			// A null id means this login has no view of its own, so the module default is used.
			Long cvId = ColumnConfiguration.getCVId(ACCConstants.MODULE_NAME, loginId);
			if (cvId == null) {
				cvId = ColumnConfiguration.getDefaultCvId(ACCConstants.MODULE_NAME);
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

			col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
			col.put("IS_SORT", false);
			col.put("colWidth", "140px");
			accColumns.put(col);

			String remColWidth = "180px";

			for (int i = 0; i < viewColumnList.size(); i++) {

				HashMap columnProp = (HashMap) viewColumnList.get(i);
				col = new JSONObject();
				String columnName = (String) columnProp.get("COLUMN_NAME");
				String tableName = (String) columnProp.get("TABLE_NAME");
				col.put("columnName", columnName);
				col.put("tableName", tableName);
				// DISPLAY_NAME holds a resource key, and it is localized here.
				col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
				col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
				col.put("colWidth", remColWidth);
				// Only these two column names get extra attributes; the match ignores case.
				if (columnName.equalsIgnoreCase("OBJECT_TYPE")) {
					col.put("imgClassName", "OBJECT_ICN_CLASS");
				} else if(columnName.equalsIgnoreCase("REQUEST_ACTION")) {
					col.put("EXCLUDE_ESCAPE_HANDLE", true);
				}
				accColumns.put(col);

			}

			col = new JSONObject();
			col.put("columnName", "RUN_NOW");
			col.put("colWidth", "140px");
			col.put("columnDispName", rb.getString("admp.auto.automation.run_now"));
			// isRunNow carries the same localized label as the display name.
			col.put("isRunNow", rb.getString("admp.auto.automation.run_now"));
			col.put("IS_SORT", false);
			accColumns.put(col);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return accColumns;
	}

	/**
	 * Returns the first-page paging state: startIndex 1 and toIndex equal to the module's default
	 * range for this login. For example, a range of 25 gives rows 1 to 25, with the total count
	 * zero and navigation off. On error, a partly filled object is returned.
	 */
	public static JSONObject getPageNavigationData(String moduleName, Long loginId) {

		JSONObject jsonObj = new JSONObject();
		
		try {

			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);

			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Returns one Properties object per certification-details row whose CAMPAIGN_ID is in
	 * campaignIds. Properties is a Hashtable, so a null SCHEDULE_ID or SLA_ID throws
	 * NullPointerException on put. That ends the loop and returns only the campaigns collected
	 * before it. A null campaignIds likewise ends in an empty list.
	 */
	public static ArrayList<Properties> getCampaignDetails(ArrayList campaignIds) {

		ArrayList<Properties> campaignDetails = new ArrayList<Properties>();
		
		try {
			final Persistence persistence = CommonUtil.getPersistence();

			Criteria campCri = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignIds.toArray(), QueryConstants.IN);
			DataObject dataObj = persistence.get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, campCri);
			Iterator<Row> iterator = dataObj.getRows(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
			
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Properties properties = new Properties();
				properties.put("CAMPAIGN_NAME", row.get("CAMPAIGN_NAME"));
				properties.put("CAMPAIGN_ID", row.get("CAMPAIGN_ID"));
				properties.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
				properties.put("SLA_ID", row.get("SLA_ID"));
				campaignDetails.add(properties);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return campaignDetails;
	}

	/**
	 * True only when the campaign row exists and its DOMAIN_NAME is in the login's domain list. An
	 * unknown campaign or any exception gives false.
	 */
	public static boolean isACCDomainAuthorized(Long campaignId, Long loginId){
		
		boolean isAuthorized = false;
		String domainName = "";
		
		try{	
			Criteria crit = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, crit);
			if(!dataObj.isEmpty()){
				// Only the first matching row is used, as one campaign id is expected to match a
				// single row.
				Row row = dataObj.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
				domainName = (String) row.get("DOMAIN_NAME");
				
				ArrayList<String> authDomainList = HDTDomainHandler.getDomainNamesList(loginId);
				// contains relies on String.equals, so the match is exact and case-sensitive.
				if(authDomainList.contains(domainName)){
					isAuthorized = true;
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAuthorized;
	}

	/**
	 * Parses a time JSON in which each key is a resource key for a MessageFormat pattern and each
	 * value is an argument array. Every argument, numbers included, is passed through
	 * rb.getString. When there are several keys, each one overwrites time, so the last key
	 * processed wins. Only JSONException is caught, in which case the input string, or the text
	 * from an earlier key, is returned; other exceptions reach the caller.
	 */
	public static String getTimeSummaryString(String time, AdventNetResourceBundle rb) {
		try {
			JSONObject timeObj = new JSONObject(time);
			Iterator keys = timeObj.keys();

			String formattedString = "";
			while (keys.hasNext()) {

				String key = (String) keys.next();
				// The raw key is kept so it can be localized into the pattern once its arguments
				// are ready.
				formattedString = key;

				JSONArray array = (JSONArray) timeObj.get(key);
				Object[] value = new Object[array.length()];

				for (int i = 0; i < array.length(); i++) {

					Object object = array.get(i);
					// str starts empty so that object entries accumulate. Two pairs {a:b, c:d}
					// become "A BC D", with no separator between pairs.
					String str = new String();
					if (object instanceof JSONObject) {
						JSONObject jsonObj = new JSONObject(array.get(i).toString());
						Iterator jsonObjKeys = jsonObj.keys();

						while (jsonObjKeys.hasNext()) {

							String jsonObjKey = (String) jsonObjKeys.next();
							str += rb.getString(jsonObjKey);
							str += " " + rb.getString(jsonObj.get(jsonObjKey).toString());
						}

					} else if (object instanceof JSONArray) {

						JSONArray jsonArray = new JSONArray(array.get(i).toString());
						String[] strArray = new String[jsonArray.length()];
						for (int j = 0; j < jsonArray.length(); j++) {
							strArray[j] = rb.getString(jsonArray.get(j).toString());
						}
						// Array arguments are joined by Arrays.toString, so [x, y] becomes "[X,
						// Y]" with the localized texts.
						str = Arrays.toString(strArray);
					} else {
						str = rb.getString(array.get(i).toString());
					}
					value[i] = str;
				}

				formattedString = rb.getString(formattedString);
				// The localized pattern's {0}, {1}, and so on placeholders are filled with the
				// arguments in array order.
				time = MessageFormat.format(formattedString, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Builds the schedule form state for a campaign. It first writes default choices and the
	 * display lists, then loads the Schedule row, left-joined with Periodic and Calendar, for
	 * accObject's schedule id, and overwrites the defaults from what is stored. The custom flag
	 * decides whether the custom-form fields or a simple schedule type are filled. On any
	 * exception the object is returned with the values set up to that point.
	 */
	public static JSONObject getScheduleDuration(ACCObject accObject,Long loginId, AdventNetResourceBundle rb) {

		JSONObject scheduleDurationObj = new JSONObject();
		DataObject dataObj;
		Row r2 = null;		
		try {

			// The raw stored summary is passed through as is; a localized customTimeSummary is
			// added later only for custom schedules.
			scheduleDurationObj.put("cusDetailsTxt", accObject.getTimeSummary());
			Boolean custom = accObject.getCustomScheduler();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), accObject.getScheduleId(), QueryConstants.EQUAL));
			sq.addJoin(new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
			dataObj = CommonUtil.getPersistence().get(sq);

			// The display arrays and value arrays are parallel, in the order weekly, monthly,
			// quarterly, semi-annually, annually, and for custom weeks, months, years.
			JSONArray accSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.quarterly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.semi_annually"), rb.getString("admp.reports.schedule_reports.scheduler_creation.annually")));
			JSONArray accSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("weekly", "monthly", "quarterly", "semi-annually", "annually"));
			JSONArray accCusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"), rb.getString("admp.reports.sched_reports.sch_create.input_text.months"), rb.getString("admp.reports.sched_reports.sch_create.input_text.years")));
			JSONArray accCusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repweeks", "repmonths", "repyears"));

			scheduleDurationObj.put("schTypesDisp", accSchTypesDisp);
			scheduleDurationObj.put("schTypes", accSchTypes);
			scheduleDurationObj.put("cusSchTypesDisp", accCusSchTypesDisp);
			scheduleDurationObj.put("cusSchTypes", accCusSchTypes);

			scheduleDurationObj.put("repSchedule", "weekly"); // default check value
			scheduleDurationObj.put("frequency", "repnone");
			scheduleDurationObj.put("repeatType", "repweeks");
			scheduleDurationObj.put("selectedMonthValues", "");
			scheduleDurationObj.put("selectedDayValues", "");
			scheduleDurationObj.put("startDate", "");
			scheduleDurationObj.put("isCustomSch", custom);

			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);

			// default time: round up to the next 5-minute mark
			if (currentMinute >= 55) {
				currentMinute = 0;
				currentHour++;
			} else {
				currentMinute = currentMinute - (currentMinute % 5) + 5;
			}

			scheduleDurationObj.put("dailysel1", currentHour);
			scheduleDurationObj.put("dailysel2", currentMinute);

			String scheduleType = "hourly";
			// A Periodic row marks the schedule as hourly; otherwise the type is read from the
			// Calendar row's REPEAT_FREQUENCY.
			if (!dataObj.containsTable("Periodic")) {
				r2 = dataObj.getFirstRow("Calendar");
				scheduleType = (String) r2.get("REPEAT_FREQUENCY");
			}

			ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, accObject.getScheduleId());
			// Only the first entry of the time details is used.
			Hashtable hash = (Hashtable) timeDetails.get(0);

			if (scheduleType.equalsIgnoreCase("hourly")) {

				String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
				Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
				// When custom, TIME_PERIOD becomes the repeat interval with repeatType
				// "repminutes". When not custom, it goes into dailysel1, the field
				// fillScheduleDuration reads as the hourly interval.
				if (custom) {
					scheduleDurationObj.put("repeatInterval", TIME_PERIOD.intValue());
					scheduleDurationObj.put("startDate", (String) hash.get("startDate"));
					scheduleDurationObj.put("dailysel1", ((Integer) hash.get("hours")));
					scheduleDurationObj.put("dailysel2", ((Integer) hash.get("minutes")));
					scheduleDurationObj.put("repeatType", "repminutes");
					scheduleDurationObj.put("frequency", "repeat");
					scheduleDurationObj.put("repSchedule", "custom");
				} else {
					scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
					scheduleDurationObj.put("repSchedule", "hourly");
				}
			} else {
				Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
				Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
				Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");

				Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");

				String executionTime = (String) hash.get("EXECUTION_TIME");
				// EXECUTION_TIME is split on colons, taking hours before the first and minutes
				// between the first and last, so "09:30:00" gives 9 and 30. With only one colon
				// the minutes substring is empty, parseInt throws, and the partial object is
				// returned.
				String hrs = executionTime.substring(0, executionTime.indexOf(':'));
				String mns = executionTime.substring(executionTime.indexOf(':') + 1, executionTime.lastIndexOf(':'));
				Integer hours = Integer.parseInt(hrs);
				Integer minutes = Integer.parseInt(mns);

				scheduleDurationObj.put("dailysel1", hours);
				scheduleDurationObj.put("dailysel2", minutes);

				// Case-insensitive comparisons let stored values such as "Daily" match.
				if (scheduleType.equalsIgnoreCase("Daily")) {
					// A custom daily schedule sets no repSchedule here; the block below sets it to
					// "custom".
					if (custom) {
						scheduleDurationObj.put("repeatType", "repdays");
						scheduleDurationObj.put("frequency", "repeat");

					} else {
						scheduleDurationObj.put("repSchedule", "daily");
					}
				} else if (scheduleType.equalsIgnoreCase("Weekly")) {
					if (custom) {
						// Stored weekdays are joined into a comma list, so [2, 4, 6] becomes
						// "2,4,6".
						int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
						StringBuffer seldayval = new StringBuffer();
						for (int i = 0; i < daysOfWeek.length; i++) {
							if (seldayval.length() != 0) {
								seldayval.append(",");
							}
							seldayval.append(daysOfWeek[i]);
						}
						scheduleDurationObj.put("selectedDayValues", seldayval.toString());
						scheduleDurationObj.put("repeatType", "repweeks");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						// days[DAY_OF_WEEK - 1] gives back DAY_OF_WEEK for 1 to 7, for example 3
						// gives 3. Any other value throws and is caught.
						Integer[] days = { 1, 2, 3, 4, 5, 6, 7 };
						Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
						scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK - 1]);
						scheduleDurationObj.put("repSchedule", "weekly");
					}
				} else if (scheduleType.equalsIgnoreCase("Monthly")) {
					// A DATE_OF_MONTH of -1 marks a by-weekday monthly schedule; any other value
					// is a fixed date. The by-weekday form keeps only the first stored weekday.
					Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
					if (custom) {
						// A custom monthly start date therefore always ends in day 01.
						startDate = 1; // Date can be assumed as one.
						if (DATE_OF_MONTH != -1) {
							scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
							scheduleDurationObj.put("monthdaydate", "date");
						} else {
							int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
							Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
							scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
							scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
							scheduleDurationObj.put("monthdaydate", "day");
						}
						scheduleDurationObj.put("repeatType", "repmonths");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
						// SKIP_FREQUENCY picks the label: 2 gives quarterly, 5 semi-annually and
						// 11 annually, and anything else gives monthly. A null value fails on
						// unboxing and is caught.
						if (skipFrequency == 2) {
							scheduleDurationObj.put("repSchedule", "quarterly");
						} else if (skipFrequency == 5) {
							scheduleDurationObj.put("repSchedule", "semi-annually");
						} else if (skipFrequency == 11) {
							scheduleDurationObj.put("repSchedule", "annually");
						} else {
							scheduleDurationObj.put("repSchedule", "monthly");
						}
					}
				} else if (scheduleType.equalsIgnoreCase("Yearly")) {
					// Yearly schedules always fill the custom-form fields, whatever the custom
					// flag, and their start month and day are forced to 1.
					startMonth = 1;
					startDate = 1;
					int[] months = (int[]) hash.get("MONTHS");
					StringBuffer selmonthval = new StringBuffer();
					for (int i = 0; i < months.length; i++) {
						if (selmonthval.length() != 0) {
							selmonthval.append(",");
						}
						// Stored months are shown one higher, so [0, 6] becomes "1,7".
						selmonthval.append(months[i] + 1);
					}
					scheduleDurationObj.put("selectedMonthValues", selmonthval.toString());
					scheduleDurationObj.put("repeatType", "repyears");
					scheduleDurationObj.put("frequency", "repeat");

					Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
					if (DATE_OF_MONTH != -1) {
						scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
						scheduleDurationObj.put("monthdaydate", "date");
					} else {
						int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
						Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
						scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
						scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
						scheduleDurationObj.put("monthdaydate", "day");
					}
				} else if (scheduleType.equalsIgnoreCase("None")) {
					scheduleDurationObj.put("frequency", "repnone");
				}

				// The start date is assembled as year/MM/dd with zero padding, so month 3 and day
				// 7 become "Y/03/07" for stored year Y. A null start part throws here and is
				// caught.
				if (custom) {
					String monthStr = startMonth.toString();
					if (monthStr.length() == 1) {
						monthStr = "0" + monthStr;
					}
					String startDateStr = startDate.toString();
					if (startDateStr.length() == 1) {
						startDateStr = "0" + startDateStr;
					}

					String dateStr = startYear.toString() + "/" + monthStr + "/" + startDateStr;
					// skip frequency is number count from 0,Hence we add +1 for actual count.
					scheduleDurationObj.put("repeatInterval", (skipFrequency + 1));
					scheduleDurationObj.put("startDate", dateStr);
					scheduleDurationObj.put("repSchedule", "custom");
					// If the stored summary fails to parse, getTimeSummaryString returns it
					// unlocalized.
					scheduleDurationObj.put("customTimeSummary", getTimeSummaryString(accObject.getTimeSummary(), rb));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleDurationObj;
	}
	
	/**
	 * Returns false for a default rule without querying, false when any certification-details row
	 * references the rule through CERTIFICATION_RULE, and true otherwise. Any exception also
	 * yields false, so deletion is refused when the check cannot complete.
	 */
	public static boolean isCertificationRuleAllowToDelete(Long ruleId) {
        
		try {

			if (WFAssigningRuleUtil.checkForDefaultRule(ruleId)) {
				return false;
			}
			
			Criteria criteria = new Criteria(
					Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CERTIFICATION_RULE"),
					ruleId, QueryConstants.EQUAL);

			DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE,
					criteria);

			if (!dataObject.isEmpty()) {
				return false;
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Returns the three fixed expiration units, Days, Weeks and Months, in that order with
     * localized labels. There is no exception handling, so failures reach the caller.
     */
    public static JSONArray getExpirationFilterDetails(AdventNetResourceBundle rb) {

        JSONArray expirationList = new JSONArray();
        JSONObject details;

        details = new JSONObject();
        details.put("label", rb.getString("admp.auto.acc.duration_in_days"));
        details.put("value", "Days");
        expirationList.put(details);

        details = new JSONObject();
        details.put("label", rb.getString("admp.auto.acc.duration_in_weeks"));
        details.put("value", "Weeks");
        expirationList.put(details);

        details = new JSONObject();
        details.put("label", rb.getString("admp.auto.acc.duration_in_months"));
        details.put("value", "Months");
        expirationList.put(details);

        return expirationList;

    }
    
    /**
     * Returns five fixed group filter options in a set order. The labels are resource keys that
     * are not localized here, and the first option pairs the "all" label with an empty value.
     */
    public static JSONArray  getM365GroupFilterValues() {
    	
    	JSONArray groupFilterArr = new JSONArray();
    
    	JSONObject filterValue = new JSONObject();
    	filterValue.put("value", "");
    	filterValue.put("label", "admp.common.text.all");
    	groupFilterArr.put(filterValue);	
    	
		filterValue = new JSONObject();
		filterValue.put("value", "security");
		filterValue.put("label", "admp.reports.group_reports.group_scopes.security");	
		groupFilterArr.put(filterValue);
		
		filterValue = new JSONObject();
		filterValue.put("value", "distribution");
		filterValue.put("label", "admp.reports.group_reports.group_scopes.distribution");	
		groupFilterArr.put(filterValue);
		
		filterValue = new JSONObject();
		filterValue.put("value", "mailEnabledSecurity");
		filterValue.put("label", "admp.reports.report_actions.create_request.filter.mail_enabled_security");	
		groupFilterArr.put(filterValue);
				
		filterValue = new JSONObject();
		filterValue.put("value", "unifiedGroup");
		filterValue.put("label", "admp.reports.report_actions.create_request.filter.unified_group");	
		groupFilterArr.put(filterValue);
    	
		return groupFilterArr;
    }
    
    /**
     * Maps each of the login's domain names to an object holding o365Disabled, which is false only
     * when the Office 365 IAM app is configured for that domain. A repeated domain name overwrites
     * the earlier entry. Exceptions are not caught and reach the caller.
     */
    public static JSONObject getDomainVsCloudAppsDetails(Long loginId) {
    	ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
    	JSONObject domainVsCloudAppsDetails = new JSONObject();
    	String domainName = null;
    	JSONObject cloudAppsDetails = null;
    	for (int i = 0; i < configuredDomainList.size(); i++) {
    		domainName = configuredDomainList.get(i);
    		cloudAppsDetails = new JSONObject();
    		boolean o365Disabled = true;
    		if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
    			o365Disabled = false; // disabled by default; enabled only when the IAM app is configured for the domain
    		}
    		cloudAppsDetails.put("o365Disabled", o365Disabled);
    		domainVsCloudAppsDetails.put(domainName, cloudAppsDetails);
    	}
    	return domainVsCloudAppsDetails;
    	
    }
}
