package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Hook for changing a task's input row (the cmdlet parameters) just before it runs, the way
 * ReportInterceptor changes a report query. The base implementation leaves the row untouched.
 */
public abstract class TaskInterceptor {
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Default does nothing, so a subclass overrides only what it needs.
	 */
	public void modifyCmdletParamsForExecution(JSONObject inputRow) throws Exception {
	}

	/**
	 * Runs every interceptor configured for one task (O365TaskInterceptors: TASK_ID,
	 * HANDLER_CLASS, PRIORITY), in PRIORITY order.
	 */
	public static class Executor extends TaskInterceptor {
		private ArrayList<TaskInterceptor> handlers = new ArrayList<>();
		private Long taskId;

		public Executor(Long taskId) {
			this.taskId = taskId;
			initHandlers();
		}

		private void initHandlers() {
			Criteria criteria = new Criteria(Column.getColumn("O365TaskInterceptors", "TASK_ID"), this.taskId, 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get("O365TaskInterceptors", criteria);
				// Ascending PRIORITY, so lower values run first, and each handler sees the changes
				// made by the ones before it.
				dataObject.sortRows("O365TaskInterceptors", new SortColumn[] {new SortColumn("O365TaskInterceptors", "PRIORITY", true)});
				Iterator rows = dataObject.getRows("O365TaskInterceptors");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					// HANDLER_CLASS must name a TaskInterceptor with a public no-argument
					// constructor.
					Class<?> c = Class.forName((String) row.get("HANDLER_CLASS"));
					Constructor<?> constructor = c.getConstructor();
					handlers.add((TaskInterceptor) constructor.newInstance());
				}
			} catch (Exception e) {
				// A failure stops loading. Handlers loaded before it are kept, later ones are not,
				// and the task still runs with those it has.
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}

		@Override
		public void modifyCmdletParamsForExecution(JSONObject inputRow) throws Exception {
			for (TaskInterceptor handler : handlers) {
				handler.modifyCmdletParamsForExecution(inputRow);
			}
		}
	}
}
