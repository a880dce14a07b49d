/*
 * Base for steps that run after report data is stored: a caller sets the ReportTask, then calls
 * update().
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.calvodex.o365.server.reports.ReportTask;

import java.util.logging.Logger;

public abstract class PostDBUpdation {

	ReportTask reportTask;

	static Logger logger = Logger.getLogger("O365Logger");

	public void setReportTask(ReportTask reportTask) {
		this.reportTask = reportTask;
	}

	public abstract void update() throws Exception ;

}
