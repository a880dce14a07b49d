/*
 * When a domain-user deletion task finishes, collects the ids of users whose mapping rows are
 * marked SUCCESS for that task. It then asks APFDirectoryHandler to delete the directory for the
 * app configuration cached under the task's key, passing those ids. If anything in that step
 * throws, it sets DELETE_DIRECTORY_DISABLED back to false and marks that configuration's running
 * Universal Directory jobs as ended with ERROR status.
 */
package com.calvodex.wsmfw.apf.mgmtfw.callback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces.MgmtFwTaskCallBack;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** MgmtFwDeleteCallback class which collects the users deleted successfully by the task and passes them to APFDirectoryHandler.deleteDirectory */

public class MgmtFwDeleteCallback implements MgmtFwTaskCallBack<MgmtFwEnums.TaskState> {

	private static final Logger LOGGER = Logger.getLogger(MgmtFwDeleteCallback.class.getName());

	/** Retrieve the users successfully deleted and pass them to APFDirectoryHandler.deleteDirectory */
	@Override
	public void onTaskComplete(Long taskId, MgmtFwEnums.TaskState responseObject) {
		List<Long> successullyDeletedUserIds = new ArrayList<>();
		// The app configuration id comes from the cache key DELETE_DOMAIN_USER_<taskId>; for
		// example, task 42 reads DELETE_DOMAIN_USER_42.
		Long appConfigId = (Long) CacheHandler.get("DELETE_DOMAIN_USER_"+taskId.toString());
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwActionAAAUsersMap"));
			// The joins chain each user mapping row through its action and sub-process execution
			// up to the process execution, so the TASK_ID criterion can filter by task.
			query.addJoin(new Join("MgmtFwActionAAAUsersMap", "MgmtFwActionExecution", new String[] {"ACTION_EXEC_ID"}, new String[] {"ACTION_EXEC_ID"}, 2));
			query.addJoin(new Join("MgmtFwActionExecution", "MgmtFwSubProcessExecution", new String[] {"SUB_PROCESS_EXEC_ID"}, new String[] {"SUB_PROCESS_EXEC_ID"}, 2));
			query.addJoin(new Join("MgmtFwSubProcessExecution", "MgmtFwProcessExecution", new String[] {"EXEC_ID"}, new String[] {"EXEC_ID"}, 2));
			query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "ACTION_EXEC_ID"));
			query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "USER_ID"));
			query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "STATUS"));
			Criteria c = new Criteria(Column.getColumn("MgmtFwActionAAAUsersMap", "STATUS"), MgmtFwResponseConstants.ResponseStatus.SUCCESS, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("MgmtFwProcessExecution", "TASK_ID"), taskId, QueryConstants.EQUAL));
			query.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// With no successful rows, the list stays empty and deleteDirectory is still called
			// with it.
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("MgmtFwActionAAAUsersMap");
				while(rows.hasNext()) {
					Row r  = rows.next();
					successullyDeletedUserIds.add((Long)r.getLong("USER_ID"));
				}
			}
			APFDirectoryHandler.deleteDirectory(appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior.DELETE_ALL_OBJECT, successullyDeletedUserIds);
		} catch (Exception exception) {
			try {
				// Resetting this flag runs first; if it fails, the failure is logged and job
				// cleanup still proceeds.
				APFDirectoryHandler.updateAppConfigParam(appConfigId, "DELETE_DIRECTORY_DISABLED", false);
			} catch (DataAccessException dataAccessException) {
				LOGGER.log(Level.SEVERE, "Unable to update deletion status -|- Exception :: "+dataAccessException);
			}
			JSONArray jobsList = JobsManager.getCustomJobDetails("Universal Directory", "EVENT_ID", appConfigId);
			for (Object jobObject : jobsList) {
				JSONObject job = (JSONObject) jobObject;
				// Only jobs still RUNNING get an end time of now, ERROR status and the
				// has-error-details flag set to false; jobs in any other status are left
				// unchanged.
				if(job.getString("STATUS").equals("RUNNING")) {
					JobsManager.updateJobEndTime(job.getLong("UNIQUE_ID"), System.currentTimeMillis());
					JobsManager.updateJobStatus(job.getLong("UNIQUE_ID"), "ERROR");
					JobsManager.updateJobHasErrorDetails(job.getLong("UNIQUE_ID"), false);
				}
			}
			LOGGER.log(Level.SEVERE, "Exception occurred while trying to delete directory -|- Exception :: "+exception, exception);
		}
	}


}
