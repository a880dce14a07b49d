/*
 * Generates password-expiry reports for one notification schedule and mails the results to users,
 * managers and the admin. runTask loads the schedule's detail, domain, group, mail, attribute and
 * account rows in one DataObject. For each linked account that is a managed tenant, it starts up
 * to three report jobs, polls them until they complete and then sends the mails. executeTask
 * records the last run time and then runs the schedule on the engine's thread, while runTask can
 * also be called directly with a schedule ID.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordExpiryTask implements Task{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Keys are schedule IDs as strings. A value is true only while runTask for that schedule is in
     * progress, and it is reset to false in the finally block even when the run fails.
     */
    public static JSONObject scheduleRunning = new JSONObject();

    public static void runTask(Long scheduleId) {
        String[] reportsToGen = {"PASSWORD_EXPIRY_USERS", "PASSWORD_EXPIRY_GROUP_MEMBERS", "PASSWORD_EXPIRY_USERS_WITH_MANAGER"};
        try {
            scheduleRunning.put(scheduleId.toString(), true);
            Date scheduleStartTime = new Date();
            List<String> tableList = new ArrayList<>();
            tableList.add("O365PasswordExpScheduleDetails");
            tableList.add("O365PasswordExpSchedDomains");
            tableList.add("O365PasswordExpSchedGroups");
            tableList.add("O365PasswordExpMailDetails");
            tableList.add("O365PasswordExpSchedAttributes");
            tableList.add("O365PasswordExpSchedAccount");
            // Domain and group rows are passed as optional tables, so a schedule without them
            // still loads its other rows.
            List<String> optionalTables = new ArrayList<>();
            optionalTables.add("O365PasswordExpSchedDomains");
            optionalTables.add("O365PasswordExpSchedGroups");
            DataObject dObj = CommonUtil.getPersistence().get(tableList, optionalTables, new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, 0));
            // All account configurations are read once, before the loop, so each account's name is
            // then found in memory rather than by a query per account.
            DataObject accountObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
            Iterator accountIt = dObj.getRows("O365PasswordExpSchedAccount");
            Row notifyRow = dObj.getRow("O365PasswordExpScheduleDetails");
            // Both flags are unboxed in the conditions below. A null column value would throw
            // NullPointerException, which the catch turns into a logged, aborted run.
            Boolean isSendMailAdmin = (Boolean) notifyRow.get("IS_MAIL_TO_ADMIN");
            Boolean isSendMailManager = (Boolean) notifyRow.get("IS_MAIL_TO_MANAGER");
            while(accountIt.hasNext()){
                Row accountRow = (Row) accountIt.next();
                Long accountId = (Long) accountRow.get("O365_ACCOUNT_ID");
                // Accounts that are not managed tenants get no reports and no mails.
                if(Office365Handler.isManagedTenant(accountId)) {
                    ArrayList<Job> generatedReports = new ArrayList<>();
                    for (String aReportsToGen : reportsToGen) {
                        // The manager report is only needed for the admin mail, and the group
                        // members report is skipped when the schedule has no group rows.
                        if ((aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_USERS_WITH_MANAGER") && !isSendMailAdmin) || (aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_GROUP_MEMBERS") && !dObj.getRows("O365PasswordExpSchedGroups").hasNext())) {
                            continue;
                        }
                        // Each job is parameterised by report, account and the schedule's USER_ID.
                        // executeReport returns the Job, which is kept so the wait loop below can
                        // poll it.
                        Long reportId = ReportHandler.getReportId(aReportsToGen);
                        JSONObject props = new JSONObject();
                        props.put("REPORT_ID", reportId);
                        props.put("O365_ACCOUNT_ID", accountId);
                        props.put("USER_ID", notifyRow.get("USER_ID"));
                        generatedReports.add(ReportHandler.executeReport(props));
                        logger.log(Level.INFO, "Report generated for Password Expiry Notification - " + reportId);
                    }
                    // wait for all report jobs to finish before sending mails
                    for(Job job: generatedReports){
                        // The do-while sleeps at least one second per job even if the job has
                        // already finished, so three jobs mean at least three seconds of waiting.
                        // No timeout is applied: the thread waits as long as a job stays
                        // incomplete, and the schedule's running flag stays true meanwhile.
                        do{
                            Thread.sleep(1000);
                        }while(!job.isCompleted());
                    }
                    Row accountDetailRow = accountObj.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"), accountId, 0));
                    String accountName = (String) accountDetailRow.get("O365_ACCOUNT");
                    // This time is taken after the reports finish and is passed only to the
                    // manager mail.
                    Date currentTime = new Date();
                    PasswordExpiryHandler.sendMailToUser(dObj, notifyRow, accountId, scheduleId, accountName);
                    if(isSendMailManager){
                        PasswordExpiryHandler.sendMailToManager(dObj, notifyRow, accountId, scheduleId, currentTime);
                    }
                    // The admin mail is sent once per run, while handling the last account row,
                    // and carries the schedule's start time so it covers the run as a whole.
                    if(isSendMailAdmin && !accountIt.hasNext()){
                        PasswordExpiryHandler.sendMailToAdmin(dObj, notifyRow, scheduleId, scheduleStartTime);
                    }
                }
            }
            // This runs after all accounts are processed and is skipped if any earlier step threw.
            PasswordExpiryHandler.deleteOldNotifications();
        } catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            try {
                // This runs on both success and failure, so the flag never stays true after an
                // exception. put can throw JSONException, hence the inner try.
                scheduleRunning.put(scheduleId.toString(), false);
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);

            }
        }
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Password Expiry Notification Triggered by Task Engine - Starting Time : {0}", System.currentTimeMillis());
        Long scheduleId = taskContext.getScheduleID();
        // The last run time is recorded before the run, so it is updated even when runTask fails.
        PasswordExpiryHandler.updateLastRunTime(scheduleId);
        runTask(scheduleId);
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
