/*
 * Base for steps that run after a report's rows reach the database: a subclass gets its ReportTask
 * via setReportTask, then does its work in update().
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.calvodex.o365.server.reports.ReportTask;

import java.util.logging.Logger;

public abstract class PostDBUpdation {
    ReportTask reportTask;
    static Logger logger = Logger.getLogger("O365Logger");
    public abstract void update() throws Exception;
    public void setReportTask(ReportTask reportTask) throws Exception {
        this.reportTask = reportTask;
    }

}
