package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import org.json.JSONObject;

/**
 * The management tasks (O365MgmtTasks: TASK_ID, TASK_NAME, ...) the management jobs and flows run.
 */
public class TaskUtils {

	private static final String TASKS = "O365MgmtTasks";

	/** The task's row as JSON; an unknown task id is an error. */
	public static JSONObject getTask(Long taskId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(TASKS, new Criteria(Column.getColumn(TASKS, "TASK_ID"), taskId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			throw new IllegalArgumentException("No management task with id " + taskId);
		}
		return DBUtil.rowToJson(dataObject.getFirstRow(TASKS));
	}
}
