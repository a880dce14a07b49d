/*
 * Keeps per-feature usage counters in one shared in-memory DataObject and writes them to the
 * database in batches. The singleton loads every row of ADSModuleFeaturesCounts and
 * ADSModuleFeaturesMobileCounts when it is first requested. The updateFeatureCount overloads turn
 * a report id or automation task id into a feature name, then adjust the admin or technician
 * column of the matching row. After 500 counted calls the whole DataObject is persisted through
 * update(). The read methods build MODULE_FEATURE_ID range criteria for a form name and turn
 * matching rows into Properties keyed by CREATOR_COLUMN_NAME.
 */
package com.adventnet.sym.adsm.common.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleFeatureCountsHandler {
	/**
	 * Single instance, created lazily in getInstance; its constructor loads the counts from the
	 * database.
	 */
	private static ModuleFeatureCountsHandler handler = null;
	/**
	 * Number of updateFeatureCount calls since the last batch write; it returns to 0 each time it
	 * reaches 500 and update() runs.
	 */
	private int featureCounts = 0;
	private static Logger logger = Logger.getLogger(ModuleFeatureCountsHandler.class.getName());
	/**
	 * Shared copy of both count tables that every update changes in place. It stays null if
	 * loading fails, and then each update ends in its exception handler.
	 */
	private DataObject featureCountDO = null;

	private ModuleFeatureCountsHandler(){
		// The tables are read only here, once per instance, so later database changes made
		// elsewhere are not seen.
		getFeatureCounts();//Get the feature counts from the DB
	}

	/**
	 * Function to return the handler object
	 */
	public static ModuleFeatureCountsHandler getInstance(){
		// The outer check skips the lock once the instance exists. The inner check stops a second
		// thread that waited on the lock from building another instance.
		if(handler == null){
			synchronized(ModuleFeatureCountsHandler.class){
				if(handler == null){
					handler = new ModuleFeatureCountsHandler();

				}
			}
		}
		return handler;
	}

	/**
	 * Method to increment feature counts
	 * @param moduleFeatureName
	 * @param propName
	 * @param loginId
	 */
	public void incrementFeatureCount(String moduleFeatureName, String propName,Long loginId){
		// Adds 1 to the caller's admin or technician column; it never overwrites and never touches
		// the mobile table.
		updateFeatureCount(moduleFeatureName, propName, 1L, loginId, false, false);
	}

	/**
	 * Method which updates the counts
	 * @param featureName
	 * @param paramName
	 * @param count : if increment, increment value, else absolute value
	 * @param loginId
	 * @param overWrite : true - for absolute value, false - for increment value
	 */
	public void updateFeatureCount(final String featureName, final String paramName, final Long count, final Long loginId, final boolean overWrite, final boolean isMobile){
		try {
			// A row is matched by both feature name and property name, so one feature can hold
			// several counted properties.
			Criteria crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_NAME"),featureName,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "PROPERTY_NAME"),paramName,QueryConstants.EQUAL));
			Row r = featureCountDO.getRow("ADSModuleFeaturesCounts", crit);
			String columnName = METrackerConstantsUtil.TECH_COUNT;
			String mobileColumnName = METrackerConstantsUtil.TECH_MOBILE_COUNT;
			// Only the admin login id selects the admin columns; every other login id is counted
			// as technician.
			if(loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID)){
				columnName = METrackerConstantsUtil.ADMIN_COUNT;
				mobileColumnName = METrackerConstantsUtil.ADMIN_MOBILE_COUNT;
			}
			// If no row matches, nothing changes, but the call still counts toward the next batch
			// write.
			if(r != null){
				// Overwrite sets the absolute value and skips the mobile table even when isMobile
				// is true.
				if(overWrite){
					r.set(columnName, count);
					featureCountDO.updateRow(r);
				}else{
					// Adds the delta to the stored value, e.g. 7 stored plus count 3 gives 10. A
					// null stored value fails on unboxing before the row is changed.
					Long existingCount = (Long)r.get(columnName);
					existingCount = existingCount + count;
					r.set(columnName, existingCount);
					if(isMobile){
						// The mobile row is linked to the main row by its MODULE_FEATURE_ID.
						Long moduleID = (Long) r.get("MODULE_FEATURE_ID");
						Criteria crit1 = new Criteria(Column.getColumn("ADSModuleFeaturesMobileCounts", "MODULE_FEATURE_ID"),moduleID,QueryConstants.EQUAL);	
						Row r1 = featureCountDO.getRow("ADSModuleFeaturesMobileCounts", crit1);
						// On first mobile use a new row is created that holds 1 in the chosen
						// mobile column, whatever count was passed. The other mobile column is
						// left unset.
						if(r1 == null){
							r1 = new Row("ADSModuleFeaturesMobileCounts");
							r1.set("MODULE_FEATURE_ID", moduleID);
							r1.set("CREATOR_COLUMN_NAME", (String)r.get("CREATOR_COLUMN_NAME"));
							r1.set(mobileColumnName, 1L);
							featureCountDO.addRow(r1);
						}else{
							// Later mobile calls add count to the existing mobile value, the same
							// way as the main column.
							Long mobileExistingCount = (Long)r1.get(mobileColumnName);
							mobileExistingCount = mobileExistingCount + count;
							r1.set(mobileColumnName, mobileExistingCount);
							featureCountDO.updateRow(r1);
						}
					}

					// The main row is marked updated only after the mobile row, so a failure in
					// the mobile step leaves the main row unmarked.
					featureCountDO.updateRow(r);
				}
			}
			// For example, the 500th counted call reaches 500, writes everything through update()
			// and resets the counter to 0.
			featureCounts++;
			if(featureCounts >= 500){
				update();
				featureCounts = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To update the report count
	 * @param reportId
	 * @param paramName
	 * @param count
	 * @param loginId
	 * @param overWrite
	 */
	public void updateFeatureCount(final Integer reportId, final String paramName, final Long count, final Long loginId, final boolean overWrite){
		// Same as the report-id overload below, with isMobile false.
		updateFeatureCount(reportId, paramName, count, loginId, overWrite, false);
	}
	
	
	/**
	 * To update the report count
	 * @param reportId
	 * @param paramName
	 * @param count
	 * @param loginId
	 * @param overWrite
	 */
	public void updateFeatureCount(final Integer reportId, final String paramName, final Long count, final Long loginId, final boolean overWrite, final boolean isMobile){
		try {
			// The report id is resolved to its REPORT_NAME, which serves as the feature name. An
			// unknown id changes nothing and is not counted toward the batch.
			Row r = ReportHandler.getReportDetailsRow(reportId);
			if(r != null){
				String reportName = (String)r.get("REPORT_NAME");
				updateFeatureCount(reportName, paramName, count, loginId, overWrite, isMobile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * To update the automation action configurion counts
	 * @param taskId
	 * @param paramName
	 * @param count
	 * @param loginId
	 * @param overWrite
	 * @param isPolicyBased
	 */
	public void updateAutomationActionsCount(final Long taskId, final String paramName, final Long count, final Long loginId, final boolean overWrite,
											 final boolean isPolicyBased ){
		try {
			// The feature name is the action name, a dot and the task id, e.g. an action named A
			// with task 42 gives A.42, or A.42.policy when isPolicyBased is true.
			String actionName = AutomationUtil.getActionName(taskId);
			String featureName = actionName + "." + taskId;
			if(isPolicyBased){
				featureName += ".policy";//If its based on a policy the feature count will be incremented and stored here.
			}
			updateFeatureCount(featureName, paramName, count, loginId, overWrite, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update the feature counts table
	 */
	public void update(){
		try {
			// Persists the whole shared DataObject, rows from both tables, in one call.
			CommonUtil.getPersistence().update(featureCountDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the feature counts from the DB
	 */
	private void getFeatureCounts(){
		try {
			// A null criteria reads all rows. The mobile rows are merged into the same object so
			// that updateFeatureCount can look them up and add new ones there.
			featureCountDO = CommonUtil.getPersistence().get("ADSModuleFeaturesCounts", (Criteria)null);
			featureCountDO.merge(CommonUtil.getPersistence().get("ADSModuleFeaturesMobileCounts", (Criteria)null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public DataObject getModuleFeaturesDO(){
		// Returns the same object the updates change, so callers see counts not yet written.
		return featureCountDO;
	}

	/**
	 * Get Criteria based on the form name
	 */
	public Criteria getModuleFeatureCriterias(String formName){
		// Unknown form names give null, and so does a null formName, because equals then throws
		// into the catch. Ranges are inclusive unless GREATER_THAN or LESS_THAN is used, e.g.
		// user_mgmt_objects_count covers ids 100 to 145.
		Criteria crit = null;
		try{
			if(formName.equals("user_mgmt_objects_count")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),100L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),145L,QueryConstants.LESS_EQUAL));
			}else
			if(formName.equals("computer_mgmt")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),150L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),160L,QueryConstants.LESS_EQUAL));
			}else
			if(formName.equals("contact_mgmt")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),170L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),180L,QueryConstants.LESS_EQUAL));
			}else
			if(formName.equals("group_mgmt")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),190L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),200L,QueryConstants.LESS_EQUAL));
			}else
			if(formName.equals("ou_mgmt")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),210L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),220L,QueryConstants.LESS_EQUAL));
			}else
				if(formName.equals("user_reports_scheduled")){
					// Ids 300 to 500; 500 falls only here, because the next form starts above 500.
					crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),300L,QueryConstants.GREATER_EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),500L,QueryConstants.LESS_EQUAL));
				}else
					if(formName.equals("other_reports_scheduled")){
						// Ids 501 to 571 or 587 to 599, which leaves 572 to 586 out of this form.
						crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),500L,QueryConstants.GREATER_THAN);
						crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),571L,QueryConstants.LESS_EQUAL));
						Criteria remainingCrit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),587L,QueryConstants.GREATER_EQUAL);
						remainingCrit = remainingCrit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),600L,QueryConstants.LESS_THAN));
						crit = crit.or(remainingCrit);
					}else
			if(formName.equals("mailbox_mgmt")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),230L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),250L,QueryConstants.LESS_EQUAL));
			}else
			if(formName.equals("rest_api_user_mgmt")){
				//Range OR the listed ids
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),578L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),586L,QueryConstants.LESS_EQUAL));
				// Ids 578 to 586, plus 573 and 574 added through OR.
				crit = crit.or(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),new Long[]{573L, 574L},QueryConstants.IN));
			}else
			if(formName.equals("rest_api_user_mgmt_3")){
				//Range OR the listed ids
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),1100L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),1150L,QueryConstants.LESS_EQUAL));
				crit = crit.or(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),new Long[]{932L, 933L},QueryConstants.IN));
			}else
			if(formName.equals("o365_mgmt_objects_count")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),600L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),650L,QueryConstants.LESS_EQUAL));
			}else
			if(formName.equals("automation_actions_configured")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),701L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),796L,QueryConstants.LESS_EQUAL));
				// Ids 701 to 796 except 729 and 779, which are counted in the o365 automation form
				// instead.
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),new Long[]{729L, 779L},QueryConstants.NOT_IN));
			}
			else if(formName.equals("o365_automation_actions_configured")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),888L,QueryConstants.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),909L,QueryConstants.LESS_EQUAL));
				// Ids 888 to 909, or 729, 779, 934, 935, or 937 to 970 through the OR below.
				crit = crit.or(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),new Long[]{729L, 779L, 934L, 935L},QueryConstants.IN));
				Criteria remainingCrit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),937L,QueryConstants.GREATER_EQUAL);
				remainingCrit = remainingCrit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),970L,QueryConstants.LESS_EQUAL));
				crit=crit.or(remainingCrit);	
			}
			else if(formName.equals("anomaly_report_data")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),1200L,QueryConstants.GREATER_EQUAL);
				// Ids 1200 to 1230.
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),1230,QueryConstants.LESS_EQUAL));
			}
			else if(formName.equals("input_orchestration_configurations")){
				crit = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),1300L,QueryConstants.GREATER_EQUAL);
				// Ids 1300 to 1345.
				crit = crit.and(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"),1345L,QueryConstants.LESS_EQUAL));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Get Feature Counts from the DO passed and the criteria passed
	 * isSingleProp -if this is true then combine admin and tech properties count into single property
	 * else create two property namely admin_props having all the admin counts
	 * and tech_props having all the technician channel counts
	 */
	@SuppressWarnings("rawtypes")
	public Properties getModuleFeatureCounts(DataObject dataObj,Criteria crit, boolean isSingleProp){
		// Returns an empty Properties when no row matches or the lookup throws.
		Properties prop = new Properties();
		try{
			logger.log(Level.FINE, "The criteria "+crit);
			Iterator it = dataObj.getRows("ADSModuleFeaturesCounts", crit);
			while (it.hasNext()) {
				Row featuresRow = (Row) it.next();
				// Each row yields two keys, e.g. CREATOR_COLUMN_NAME foo gives foo_admin and
				// foo_tech.
				String featureName = (String)featuresRow.get("CREATOR_COLUMN_NAME");
				String adminCountCol = featureName+"_admin";
				String techCountCol =  featureName+"_tech";
				if(!isSingleProp){
					// In nested mode admin counts go into one inner Properties under admin_props
					// and technician counts into another under tech_props. Each inner object is
					// reused for later rows because it is stored back in prop.
					Properties adminProp = (Properties)prop.get("admin_props");
					if(adminProp == null){
						adminProp = new Properties();
						prop.put("admin_props", adminProp);
					}
					Properties techProp = (Properties)prop.get("tech_props");
					if(techProp == null){
						techProp = new Properties();
					}
					// Properties rejects null values, so a row with a null count throws and the
					// loop stops with the rows read so far.
					adminProp.put(adminCountCol, featuresRow.get("ADMIN_COUNT"));
					prop.put("admin_props",adminProp);
					techProp.put(techCountCol, featuresRow.get("TECH_COUNT"));
					prop.put("tech_props",techProp);
				}else{
					// In flat mode both keys sit directly in the returned Properties.
					prop.put(adminCountCol, featuresRow.get("ADMIN_COUNT"));
					prop.put(techCountCol, featuresRow.get("TECH_COUNT"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return prop;
	}


	/**
	 * Get the default feature count for the key
	 * Fetch and have them in single property
	 */
	@SuppressWarnings("rawtypes")
	public Properties getDefaultModuleFeatureCounts(DataObject dataObj,Criteria crit){
		Properties prop = new Properties();
		try{
			logger.log(Level.FINE, "The criteria "+crit);
			Iterator it = dataObj.getRows("ADSModuleFeaturesCounts", crit);
			while (it.hasNext()) {
				Row featuresRow = (Row) it.next();
				String featureName = (String)featuresRow.get("CREATOR_COLUMN_NAME");
				// Only the admin count is kept, keyed by the plain CREATOR_COLUMN_NAME with no
				// suffix. A null count stops the loop as in the method above.
				prop.put(featureName,featuresRow.get("ADMIN_COUNT"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return prop;
	}
}
