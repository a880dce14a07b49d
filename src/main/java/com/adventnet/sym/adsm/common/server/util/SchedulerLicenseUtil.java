/*
 * Decides whether a new scheduler or automation may be created under the current license, using
 * edition flags from LicenseMgr and counts of scheduled rows in the database. The check methods
 * throw an Exception carrying a localized message. The boolean methods and getLicenseErrorMessage
 * catch failures and return a flag or a message instead. Both paths share two private helpers that
 * compare live counts against LicenseUtil maximums, and those helpers rely on three query methods
 * that count rows joined through Schedule and Scheduled_Task.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerLicenseUtil {
     private static Logger logger = Logger.getLogger(SchedulerLicenseUtil.class.getName());

/**
 * Checks run in a fixed order: the free edition is refused outright, then a licensed Scheduler
 * module is refused only when its count limit is reached, and an unlicensed one always throws,
 * with a message chosen by trial or non-trial edition.
 */
public static void checkSchedulerRestriction(String moduleName,AdventNetResourceBundle rb) throws Exception{
        if(LicenseMgr.getInstance().isFreeEdition()){
        	throw new Exception(MessageFormat.format(rb.getString("admp.auto.create_auto.statmsg.free_version_limitation_message"),rb.getString(LicenseMgr.getInstance().getLocalizedModuleName(moduleName))));
        }
    	// The module name is hard-coded here, so the moduleName argument only picks the localized
    	// name placed into the messages.
    	boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("Scheduler");
    	if(isLicensed) {
    		String countExceededMsg = getSchedulerCountExceededMessage(rb);
    		if(countExceededMsg != null) {
    			throw new Exception(countExceededMsg);
    		}
    	}else{
        	if(LicenseMgr.getInstance().isTrailEdition()){
        		throw new Exception(MessageFormat.format(rb.getString("admp.reports.sche_reports.statmsg.evalution_license_scheduler_restriction"),rb.getString(LicenseMgr.getInstance().getLocalizedModuleName(moduleName))));
        	}else{
        		throw new Exception(MessageFormat.format(rb.getString("admp.reports.sche_reports.statmsg.standard_license_scheduler_restriction"),rb.getString(LicenseMgr.getInstance().getLocalizedModuleName(moduleName))));
        	}
    	}
	}
    
    /**
     * Returns true only when the Scheduler module is licensed and its count limit is not reached;
     * any exception is printed and leaves the result false.
     */
    public static boolean isSchedulerModuleLicensed(AdventNetResourceBundle rb) {
        boolean flag = false;
        try {
        	boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("Scheduler");
        	if(isLicensed) {
        		flag = true;
        		String countExceededMsg = getSchedulerCountExceededMessage(rb);
        		if(countExceededMsg != null)
        			flag = false;
        	}
        }catch (Exception e) {
			e.printStackTrace();
		}
        return flag;
    }
    /**
     * Returns null when automation may be created or the module is unlicensed, and otherwise the
     * count-exceeded text; an exception's own message is returned in place of throwing it.
     */
    public static String getLicenseErrorMessage(AdventNetResourceBundle rb) {
        String licenseMessage = null;
        String moduleName = LicenseUtil.AUTOMATION;
        try {
        	boolean isModuleLicensed = LicenseMgr.getInstance().isModuleLicensed(moduleName);
        	if(isModuleLicensed) {
        		String countExceededMsg = getAutomationCountExceededMessage(rb);
        		if(countExceededMsg != null) {
        			licenseMessage = countExceededMsg;
        		}
        	}
        }catch (Exception ex) {
        	licenseMessage = ex.getMessage();
		}
        return licenseMessage;
    }
    /**
     * Unlike checkSchedulerRestriction, an unlicensed module throws only under a standard license;
     * in every other unlicensed case the method returns normally.
     */
    public static void checkAutomationRestriction(AdventNetResourceBundle rb,String moduleName) throws Exception{
		logger.log(Level.INFO," *********** Adding User for Auth **********");
        if(LicenseMgr.getInstance().isFreeEdition()){
        	throw new Exception(MessageFormat.format(rb.getString("admp.auto.create_auto.statmsg.free_version_limitation_message"),rb.getString(LicenseMgr.getInstance().getLocalizedModuleName(moduleName))));
        }
        boolean isModuleLicensed = LicenseMgr.getInstance().isModuleLicensed(moduleName);
    	if(isModuleLicensed) {
    		String countExceededMsg = getAutomationCountExceededMessage(rb);
    		if(countExceededMsg != null) {
    			throw new Exception(countExceededMsg);
    		}
    	}else{
        	if(LicenseMgr.getInstance().isStandardLicense()){
        		// The message takes a second argument, the localized text for
        		// LicenseUtil.HIGHER_VERSION, alongside the module name.
        		throw new Exception(MessageFormat.format(rb.getString("admp.auto.automation.status_msg.standard_license_automation_restriction"),rb.getString(LicenseMgr.getInstance().getLocalizedModuleName(moduleName)),rb.getString(LicenseUtil.HIGHER_VERSION)));
        	}
        }
	}
    /**
     * Returns the boolean if the module is licensed, allowed count not exceeded
     */
    public static boolean isAutomationModuleLicensed(AdventNetResourceBundle rb) {
        // Starts false so that an unlicensed module or a thrown exception both report not
        // licensed.
        boolean flag = false;
        try {
        	boolean isModuleLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.AUTOMATION);
        	if(isModuleLicensed) {
        		flag = true;
        		String countExceededMsg = getAutomationCountExceededMessage(rb);
        		if(countExceededMsg != null)
        			flag = false;
        	}
        }catch (Exception e) {
			e.printStackTrace();
		}
        return flag;
    }
    
    /**
     * gives the automation count exceeded message on checking available HDT count
     */
    private static String getAutomationCountExceededMessage(AdventNetResourceBundle rb) {
    	String licenseMessage = null;
    	
    	// When getHDTCount returns -1, no limit is applied and null is returned without querying
    	// the database.
    	if(LicenseUtil.getHDTCount() == -1) {
    		return licenseMessage;
    	}
    	Long totalLicensedCount = LicenseUtil.getInstance().getMaxAllowedAutomationsCount();
    	try {
    		// Only management automations count toward the limit, and a failed query counts as
    		// zero, so a database error never blocks creation here.
    		Integer schedulerCount = getMgmtSchedulerCount(); //only management automations
    		// The limit is inclusive: with a maximum of 5 and 5 automations already active, 5 >= 5
    		// gives a message, while 4 active gives null.
    		if(schedulerCount >= totalLicensedCount) {
    			if(LicenseMgr.getInstance().isTrailEdition()) {
        			licenseMessage = MessageFormat.format(rb.getString("admp.auto.automation.status_msg.evaluation_license_count_exceeded_msg"),totalLicensedCount);    				
    			}else {
        			licenseMessage = MessageFormat.format(rb.getString("admp.auto.automation.status_msg.license_count_exceeded_msg"),totalLicensedCount);    				
    			}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return licenseMessage;
    }
    /**
     * gives the scheduler count exceeded message on checking available HDT count
     */
    private static String getSchedulerCountExceededMessage(AdventNetResourceBundle rb) {
    	String licenseMessage = null;
    	// Same -1 rule as for automations: that value skips the scheduler count check entirely.
    	if(LicenseUtil.getHDTCount() == -1) {
    		return licenseMessage;
    	}
    	Long totalLicensedCount = LicenseUtil.getInstance().getMaxAllowedSchedulersCount();
    	try {
    		// Regular and advanced schedulers share one limit; for example, 3 regular plus 2
    		// advanced gives 5, which reaches a maximum of 5 and yields the count-exceeded
    		// message.
    		Integer schedulerCount = getSchedulerCount() + getAdvancedSchedulerCount();
    		if(schedulerCount >= totalLicensedCount) {
    			if(LicenseMgr.getInstance().isTrailEdition()) {
        			// Trial editions get the evaluation wording, and every other edition gets the
        			// professional-license wording, both filled with the maximum count.
        			licenseMessage = MessageFormat.format(rb.getString("admp.reports.sche_reports.statmsg.evaluation_license_count_exceeded_msg"),totalLicensedCount);    				
    			}else {
        			licenseMessage = MessageFormat.format(rb.getString("admp.reports.sche_reports.statmsg.prof_license_count_exceeded_msg"),totalLicensedCount);    				
    			}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return licenseMessage;
    }
    /**
     * Gives the automation schedulers count
     */
    private static Integer getMgmtSchedulerCount(){
        // Stays 0 if building or running the query throws, so callers treat a failure as no
        // automations.
        Integer count = 0;
    	try{
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        	// Automations are counted only when they reach a Scheduled_Task row through their
        	// SCHEDULE_ID, joined via Schedule.
        	sq.addJoin(new Join("ADSMAutomation","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
        	sq.addJoin(new Join("Schedule","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
        	Column col = Column.getColumn("ADSMAutomation", "AUTOMATION_ID");
        	// Counting distinct AUTOMATION_ID values keeps one automation from being counted twice
        	// when the joins give it several rows.
        	Column countColumn = col.distinct();
    		sq.addSelectColumn(countColumn.count());
    		// Only tasks matching this ADMIN_STATUS condition are counted.
    		Criteria cri = new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 4, 1);
    		sq.setCriteria(cri);
    		count = DBUtil.getCount(sq);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
        return count;
    }
    /**
     * Gives the scheduler count, excluding the default schedules
     */
    private static Integer getSchedulerCount(){
        Integer count = 0;
        // These three scheduler-name keys are matched against SCHEDULE_NAME in the criteria below.
        String defualtSchedules[] = { 
        		"admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler",
                "admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler",
                "admp.reports.sched_reports.sch_view.scheduler_name.significant_reports" };
    	try{
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMScheduler"));
        	sq.addJoin(new Join("ADSMScheduler","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
        	sq.addJoin(new Join("Schedule","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
        	Column col = Column.getColumn("ADSMScheduler", "SCHEDULE_ID");
        	Column countColumn = col.distinct();
    		sq.addSelectColumn(countColumn.count());
        	Criteria cri = new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 4, 1);
        	// The name condition is ANDed with the ADMIN_STATUS filter, so a row must satisfy both
        	// to be counted.
        	cri = cri.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), defualtSchedules, 9));
    		sq.setCriteria(cri);
    		// DBUtil.getCount runs the single-column count query; any exception leaves count at 0.
    		count = DBUtil.getCount(sq);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return count;
    }
    /**
     * Gives the advanced scheduler count
     */
    private static Integer getAdvancedSchedulerCount(){
    	Integer count = 0;
    	try{
    		// Same join, distinct count and ADMIN_STATUS filter as getSchedulerCount, but with no
    		// name condition, so every matching advanced scheduler counts.
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
        	sq.addJoin(new Join("ADSMAdvancedScheduler","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
        	sq.addJoin(new Join("Schedule","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
        	Column col = Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID");
        	Column countColumn = col.distinct();
    		sq.addSelectColumn(countColumn.count());
    		Criteria cri = new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 4, 1);
    		sq.setCriteria(cri);
    		count = DBUtil.getCount(sq);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return count;
    }
}
