/*
 * Collects feature-usage counts for a usage tracker. A synchronized upsert keeps a running
 * TOTAL_COUNT per login and feature, one method starts the METrack service on its own named
 * thread, and getMETrackerResult writes one computed count into a Properties object. The two
 * policy-based counts read every policy id with getPolicyList, then look up each policy's task
 * sets with getTaskSetList and filter them in memory against one joined DataObject from
 * automationPolicyDataObject. The two report-based counts each run a single COUNT(DISTINCT) query.
 * Each method catches its own exceptions, so callers get empty lists, null or the count reached so
 * far instead of an error.
 */
package com.adventnet.sym.adsm.common.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackerUtil {

	private static Logger logger = Logger.getLogger(METrackerUtil.class.getName());
	
	/**
	 * Adds count to the stored total for this login and feature, or inserts a row with count as
	 * the total when none exists; a stored 5 plus a count of 3 leaves 8. Being static
	 * synchronized, two calls in this JVM cannot both read 5 and each write their own sum.
	 */
	public static synchronized void updateMETrackerCount(Long loginId,String featureName,Long count){
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMMETrackerCount", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMMETrackerCount", "FEATURE_NAME"), featureName,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMMETrackerCount", crit);  //No I18N
				// The row is fetched before the emptiness check but used only in the update
				// branch; the insert branch builds a fresh row instead.
				Row r=dataObj.getRow("ADSMMETrackerCount");
			if(!dataObj.isEmpty()){
				count = count + (Long)r.get("TOTAL_COUNT");
				r.set("TOTAL_COUNT",count);  //No I18N
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}else{
				r = new Row("ADSMMETrackerCount");
				r.set("LOGIN_ID", loginId);
				r.set("FEATURE_NAME", featureName);
				r.set("TOTAL_COUNT", count);

				dataObj.addRow(r);
				CommonUtil.getPersistence().add(dataObj);
			}
		}catch(Exception e){
			// A failed read or write is only printed, so the increment is dropped without the
			// caller being told.
			e.printStackTrace();
		}
	}

	public static void startMETracker() {
		try {
			// Goes two levels up from the absolute server.home path: /opt/app/bin/x yields
			// /opt/app, whose conf folder is handed to METrack. An unset server.home makes new
			// File throw, which ends in the catch below.
			String serverHome = new File(System.getProperty("server.home")).getAbsoluteFile()
					.getParentFile().getParent();
			String confDir = serverHome + File.separator + "conf";
			logger.log(Level.INFO,"Starting METrack service from :: " + serverHome);
			METrack me = new METrack(confDir, serverHome, "mickeylite");
			// METrack runs as a Runnable on a new named thread so this method returns at once; the
			// thread is not kept, so nothing here can join or stop it.
			Thread metrack = new Thread(me);
			metrack.setName("METrackThread");
			metrack.start();
		} catch(Exception e) {
			// Only a fixed message is logged; the exception itself is not passed to the logger.
			logger.log(Level.INFO,"Exception occured in ME Tracker");
		}
	}

	/**
	 * Stores the metric named by propName, matched ignoring case, in prop as a decimal string; an
	 * unknown name leaves count at 0 and stores "0".
	 */
	public static void getMETrackerResult(String propName, Properties prop) {
		// Task ids this method treats as O365 tasks, with any other id counted as an AD task; the
		// same array feeds the in-memory checks and the IN criteria below.
		Long[] o365TaskArray = {19L, 60L, 61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 20L, 74L, 75L, 77L, 78L, 79L, 80L, 81L, 82L, 83L, 86L, 87L, 91L, 92L, 93L};
		// Report ids treated as O365 reports in the scheduled-report query.
		Long[] o365ReportArray = {44L, 45L, 46L, 53L, 78L};
		Integer count = 0;
		Boolean isO365TaskSelected= Boolean.FALSE , isADTaskSelected = Boolean.FALSE;
		ArrayList policyList=null;
		try {
			if(propName.equalsIgnoreCase("o365_ad_combined_automation_policy")) { //No I18N	
				policyList= getPolicyList();
				DataObject dataObject = automationPolicyDataObject();
				if (dataObject != null && !dataObject.isEmpty()) {
					// Every policy is checked against the same joined DataObject, filtered down to
					// the task sets returned for that policy.
					for (int i=0; i<policyList.size(); i++) {
						isO365TaskSelected = Boolean.FALSE;
						isADTaskSelected = Boolean.FALSE;
						ArrayList taskSetList= getTaskSetList((Long)policyList.get(i));
						Criteria criteria = new Criteria(Column.getColumn("ADSMTaskSetDetails", "ADTASK_SET_ID"), taskSetList.toArray(), QueryConstants.IN);  //No I18N
						Iterator itr = dataObject.getRows("ADSMTaskSetDetails", criteria);  //No I18N
						while(itr.hasNext()) {
							Row r = (Row) itr.next();
							Long adTaskId = (Long) r.get("ADTASK_ID");
							// List.contains compares with Long.equals, so ids match by value, not
							// by identity.
							if(Arrays.asList(o365TaskArray).contains(adTaskId)){
								isO365TaskSelected = Boolean.TRUE;
							} else {
								isADTaskSelected = Boolean.TRUE;
							}
							// A policy counts once, as soon as it has shown at least one task of
							// each kind; with task rows 19 then 5 it is counted at the second row
							// and later rows are skipped.
							if (isO365TaskSelected && isADTaskSelected) {
								count++;
								break;
							}
						}
					}
				}
			} else if (propName.equalsIgnoreCase("only_o365_automation_policy")) { //No I18N
				policyList= getPolicyList();
				DataObject dataObject = automationPolicyDataObject();
				if (dataObject != null && !dataObject.isEmpty()) {
					for (int i=0; i<policyList.size(); i++) {
						isO365TaskSelected = Boolean.FALSE;
						isADTaskSelected = Boolean.FALSE;
						ArrayList taskSetList= getTaskSetList((Long)policyList.get(i));
						Criteria criteria = new Criteria(Column.getColumn("ADSMTaskSetDetails", "ADTASK_SET_ID"), taskSetList.toArray(), QueryConstants.IN);  //No I18N
						Iterator itr = dataObject.getRows("ADSMTaskSetDetails", criteria);  //No I18N
						while(itr.hasNext()) {
							Row r = (Row) itr.next();
							Long adTaskId = (Long) r.get("ADTASK_ID");
							// The first non-O365 task rules the policy out, so the scan stops
							// there.
							if(!Arrays.asList(o365TaskArray).contains(adTaskId)){
								isADTaskSelected = Boolean.TRUE;
								break;
							} else {
								isO365TaskSelected = Boolean.TRUE;
							}
						}
						// Counts only policies with at least one O365 task and no other; a policy
						// with no task rows leaves both flags false and is not counted.
						if(isO365TaskSelected && !isADTaskSelected) {
							count++;
						}
					}
				}
			} else if (propName.equalsIgnoreCase("o365_automation_with_ad_report") || propName.equalsIgnoreCase("o365_automation_with_o365_report")) { //No I18N
				// Both report metrics count distinct automations that schedule a report passing
				// the report filter and have an O365 task, either as a request action or through a
				// linked policy's task sets.
				Table baseTable = Table.getTable("ADSMAutomation");
				SelectQuery sq = new SelectQueryImpl(baseTable);
				Join join = new Join("ADSMAutomation","ADSMAutomationRequestActions", new String [] {"AUTOMATION_ID"}, new String [] {"AUTOMATION_ID"}, Join.INNER_JOIN);  //No I18N
				sq.addJoin(join);
				join = new Join("ADSMAutomation","Schedule", new String [] {"SCHEDULE_ID"}, new String [] {"SCHEDULE_ID"}, Join.INNER_JOIN);  //No I18N
				sq.addJoin(join);
				join = new Join("Schedule","ADSMScheduleReportsMapping", new String [] {"SCHEDULE_ID"}, new String [] {"SCHEDULE_ID"}, Join.INNER_JOIN);  //No I18N
				sq.addJoin(join);
				// Left joins keep automations that have no policy, so the request-action side of
				// the OR below can still match them.
				join = new Join("ADSMAutomation","ADSMAutomationPolicyMapping", new String [] {"AUTOMATION_ID"}, new String [] {"AUTOMATION_ID"}, Join.LEFT_JOIN);  //No I18N
				sq.addJoin(join);
				join = new Join("ADSMAutomationPolicyMapping","ADSMAutomationPolicy", new String [] {"AUTO_POLICY_ID"}, new String [] {"AUTO_POLICY_ID"}, Join.LEFT_JOIN);  //No I18N
				sq.addJoin(join);
				join = new Join("ADSMAutomationPolicy","ADSMTaskSet", new String [] {"AUTO_POLICY_ID"}, new String [] {"AUTO_POLICY_ID"}, Join.LEFT_JOIN);  //No I18N
				sq.addJoin(join);
				join = new Join("ADSMTaskSet","ADSMTaskSetDetails", new String [] {"ADTASK_SET_ID"}, new String [] {"ADTASK_SET_ID"}, Join.LEFT_JOIN);  //No I18N
				sq.addJoin(join);
				Column col=Column.getColumn("ADSMAutomation", "AUTOMATION_ID");  //No I18N
				Column countColumn = col.distinct();
				// COUNT(DISTINCT AUTOMATION_ID) turns the many joined rows per automation into one
				// each.
				sq.addSelectColumn(countColumn.count());
				Criteria criteria = null;
				if(propName.equalsIgnoreCase("o365_automation_with_ad_report")){ //NO I18N
					criteria = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), o365ReportArray, QueryConstants.NOT_IN);  //No I18N
					// Report id 0 is excluded as well as the O365 report ids.
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), Long.valueOf(0L),QueryConstants.NOT_EQUAL));  //No I18N
				} else{
					criteria = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), o365ReportArray, QueryConstants.IN);  //No I18N
				}
				Criteria taskCrit = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "REQUEST_ACTION"), o365TaskArray, QueryConstants.IN);  //No I18N
				taskCrit = taskCrit.or(new Criteria(Column.getColumn("ADSMTaskSetDetails","ADTASK_ID"),o365TaskArray, QueryConstants.IN));  //No I18N
				criteria = criteria.and(taskCrit);
				sq.setCriteria(criteria);
				count = DBUtil.getCount(sq);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception, so prop always receives an entry; after a failure inside a
		// policy loop it holds the partial total.
		prop.put(propName, count.toString());
	}

	/**
	 * Returns the ADTASK_SET_ID of every task set owned by the policy, in row order; the list is
	 * empty when there are none or the read fails.
	 */
	public static ArrayList getTaskSetList(Long policyId) {
		ArrayList taskList = new ArrayList();
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMTaskSet", new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), policyId, QueryConstants.EQUAL));  //No I18N
			if(!dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("ADSMTaskSet");  //No I18N
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					taskList.add((Long) row.get("ADTASK_SET_ID"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return taskList;
	}

	/**
	 * Reads every ADSMAutomationPolicy row, with no criteria, and returns their ids; a failed read
	 * returns the ids gathered so far.
	 */
	public static ArrayList getPolicyList() {
		ArrayList policyList= new ArrayList();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomationPolicy", (Criteria) null);  //No I18N
			Iterator itr = dataObject.getRows("ADSMAutomationPolicy");  //No I18N
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				policyList.add((Long) row.get("AUTO_POLICY_ID"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return policyList;
	}
	/**
	 * Loads policies, their task sets and task details in one query; inner joins drop policies
	 * without task sets and task sets without details. Returns null if the query fails, which both
	 * callers check before use.
	 */
	public static DataObject automationPolicyDataObject() {
		DataObject dataObject = null;
		try {
			Table baseTable = Table.getTable("ADSMAutomationPolicy");
			SelectQuery sq = new SelectQueryImpl(baseTable);

			Join join = new Join("ADSMAutomationPolicy","ADSMTaskSet", new String [] {"AUTO_POLICY_ID"}, new String [] {"AUTO_POLICY_ID"}, Join.INNER_JOIN);  //No I18N
			sq.addJoin(join);
			join = new Join("ADSMTaskSet","ADSMTaskSetDetails", new String [] {"ADTASK_SET_ID"}, new String [] {"ADTASK_SET_ID"}, Join.INNER_JOIN);  //No I18N
			sq.addJoin(join);

			sq.addSelectColumn(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"));  //No I18N
			sq.addSelectColumn(Column.getColumn("ADSMTaskSet", "ADTASK_SET_ID"));  //No I18N
			sq.addSelectColumn(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"));  //No I18N
			sq.addSelectColumn(Column.getColumn("ADSMTaskSetDetails", "ADTASK_DETAILS_ID"));  //No I18N
			sq.addSelectColumn(Column.getColumn("ADSMTaskSetDetails", "ADTASK_ID"));  //No I18N
			sq.addSelectColumn(Column.getColumn("ADSMTaskSetDetails", "ADTASK_SET_ID"));  //No I18N
			dataObject = CommonUtil.getPersistence().get(sq);

		} catch(Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}
}
