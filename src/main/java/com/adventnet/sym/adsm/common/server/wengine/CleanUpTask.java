/*
 * Runs one pass of scheduled housekeeping through a fixed sequence of cleanup routines. These
 * cover database tables, history records, temporary and archive files, tokens, queues and result
 * data, and the task context is passed to the steps that take it. This method has no error
 * handling, so an exception thrown by any step skips the remaining steps and the closing log line,
 * and propagates out of executeTask.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CleanUpUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpTask implements Task {
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the CleanUp Scheduler Task.....");
        System.out.println(" TASK getScheduleID : " + taskContext.getScheduleID() + ", for the Task ID :  " + taskContext.getTaskID());

        // The calls run strictly one after another on the engine's thread, so a slow step delays
        // every later one. Keep this in mind when adding or reordering steps.
        CleanUpUtil.cleanDynamicTables(taskContext);
        CleanUpUtil.cleanUpOldDetails(taskContext);
        CleanUpUtil.cleanUpScheduleHistory();
        CleanUpUtil.cleapUpAutomationHCMReport();
        CleanUpUtil.cleanUpAdvScheduleHistory();
        CleanUpUtil.cleanUpArchiveLogsData();
        CleanUpUtil.cleanUpTemporaryFilesData();
        CleanUpUtil.cleanUpMiscellaneousFilesData();
        CleanUpUtil.cleanAuthtokenHistoryData();
        CleanUpUtil.cleanUpObjectDetails(taskContext);
        CleanUpUtil.cleanSearchSIDTable(taskContext);
        CleanUpUtil.checkAndMoveAuditData();
        CleanUpUtil.cleanTableDetails();
        CleanUpUtil.cleanPhotoMgmtData();
        CleanUpUtil.cleanUpRiskReportTempTables();
        CleanUpUtil.fsmDataCleanUp();
        // Queue and result-data cleanup go through their own handlers rather than CleanUpUtil, and
        // QueueHandler is reached through its shared instance.
        QueueHandler.getInstance().cleanUp();
        ResultDataUtil.cleanUp();
        CleanUpUtil.clearUpPwdResultData();
        CleanUpUtil.clearUpMigrationGeneratedData();
        CleanUpUtil.cleanNotificationFolderData();
        CleanUpUtil.cleanExpiredAuthtokens();
        CleanUpUtil.cleanOrphanedEntriesFromDB();
        AutomationUtil.cleanUpAutomationHistory();
        NotificationHistoryAuditUtil.cleanUpNotificationHistory();
        CleanUpUtil.cleanUpWebhookHistory();
        CleanUpUtil.cleanUpCustomScriptAudit();
        CleanUpUtil.cleanUpCopyGPOHistory(taskContext);
        ACCUtil.cleanUpACCHistory();
        DelayedTaskUtil.weeklyCleanupForDelayedManagementRecords();
        AutomationUtil.cleanUpPreviewHCMTables();
        // This is logged only when every step above returned without throwing.
        reportLogger.log(Level.INFO, "Finished CleanUp of Databases.....");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No implementation required
    }
}
