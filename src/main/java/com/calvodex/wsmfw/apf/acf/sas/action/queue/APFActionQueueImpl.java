/*
 * Provides the action queue operations by writing rows to the common database and creating
 * one-time scheduler tasks. createActionQueue only builds a JSON parameter object,
 * submitActionQueue stores prepared rows, and the retry methods insert and update rows in
 * APFExecutableRetryActionQueue. scheduleAction turns a queue row into a one-time task running
 * APFActionExecutionScheduler inside the row's space. initiateQueueWorker starts the retry worker.
 * Several methods read or overwrite the current space id held in ADSSaSThreadLocal.
 */
package com.calvodex.wsmfw.apf.acf.sas.action.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueue;
import com.calvodex.wsmfw.apf.acf.sas.action.execution.APFActionExecutionScheduler;
import com.calvodex.wsmfw.apf.acf.sas.action.retry.APFRetryActionQueueCommonScheduler;
import com.calvodex.wsmfw.apf.acf.sas.space.SpaceAPI;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.LinkedList;

import org.json.JSONObject;

public class APFActionQueueImpl implements APFActionQueue {

    @Override
    public Object createActionQueue(Object refName, String moduleName) {
        JSONObject queueParams = new JSONObject();
        queueParams.put("QUEUE_REF_NAME", refName);
        queueParams.put("MODULE_NAME", moduleName);
        // New queues start with status 0, the same initial status createRetryActionQueueRow gives
        // retry rows.
        queueParams.put("QUEUE_STATUS", 0);
        return queueParams;
    }

    @Override
    public void submitActionQueue(LinkedList<Object> queue) throws Exception {
        Persistence commonPersistence = APFAMCommonUtil.getCommonDBPersistence();
        DataObject commonQueueDO = commonPersistence.constructDataObject();
        // Each element must be a Row, or a ClassCastException is thrown before anything is
        // written; all rows go through one add call, and an empty list still adds an empty
        // DataObject.
        for (Object value : queue) {
            Row row = (Row) value;
            commonQueueDO.addRow(row);
        }
        commonPersistence.add(commonQueueDO);
    }
    
    @Override
    public void updateActionQueueStatus(Long actionQueueId, int status) throws Exception {
    	//nothing to do
    }

    @Override
    public void createRetryActionQueueRow(String refName, Long time, String moduleName) throws Exception {
        Persistence commonDBPersistence = APFAMCommonUtil.getCommonDBPersistence();
        DataObject executableRetryActionDO = commonDBPersistence.constructDataObject();
        Row commonQueueRow = new Row("APFExecutableRetryActionQueue");
        commonQueueRow.set("QUEUE_REF_NAME", refName);
        // ZAAID and USER_ID come from the calling thread's ADSSaSThreadLocal, so the caller must
        // set the space and user before inserting.
        commonQueueRow.set("ZAAID", ADSSaSThreadLocal.getCurrentZaaid());
        commonQueueRow.set("USER_ID", ADSSaSThreadLocal.getCurrentZuid());
        commonQueueRow.set("MODULE_NAME", moduleName);
        commonQueueRow.set("NEXT_EXECUTION_TIME", time);
        commonQueueRow.set("QUEUE_STATUS", 0);
        executableRetryActionDO.addRow(commonQueueRow);
        commonDBPersistence.add(executableRetryActionDO);
    }

    @Override
    public void updateRetryActionQueueStatus(Long retryActionQueueId, int status) throws Exception {
        UpdateQuery queueUpdateQuery = new UpdateQueryImpl("APFExecutableRetryActionQueue");
        // Only rows whose EXECUTABLE_RETRY_ACTION_QUEUE_ID matches the given id are updated; the
        // status is written without reading the row first.
        queueUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "EXECUTABLE_RETRY_ACTION_QUEUE_ID"), retryActionQueueId, 0));
        queueUpdateQuery.setUpdateColumn("QUEUE_STATUS", status);
        APFAMCommonUtil.getCommonDBPersistence().update(queueUpdateQuery);
    }
    
    @Override
    public void scheduleAction(Object queue, String refName, String scheduleName, String moduleName, String actionType) throws Throwable {
        Row queueRow = (Row) queue;
        // The action type decides which id column becomes QUEUE_ID, retry actions reading
        // EXECUTABLE_RETRY_ACTION_QUEUE_ID and all others EXECUTABLE_ACTION_QUEUE_ID; a null
        // actionType throws here.
        boolean isRetryAction = actionType.equals("RETRY_ACTION_EXECUTION");
        JSONObject oneTimeTaskParams = new JSONObject();
        // The suffix comes from the row, not the refName argument: scheduleName "exec" with row
        // ref "Q1" gives "exec-Q1".
        oneTimeTaskParams.put("SCHEDULE_NAME", scheduleName + "-" + queueRow.get("QUEUE_REF_NAME"));
        oneTimeTaskParams.put("SCHEDULE_CLASS", APFActionExecutionScheduler.class.getCanonicalName());
        // If the chosen id column is null in the row, toString throws and no task is created.
        oneTimeTaskParams.put("QUEUE_ID", queueRow.get(isRetryAction ? "EXECUTABLE_RETRY_ACTION_QUEUE_ID" : "EXECUTABLE_ACTION_QUEUE_ID").toString());
        oneTimeTaskParams.put("QUEUE_REF_NAME", refName);
        oneTimeTaskParams.put("USER_ID", String.valueOf(queueRow.get("USER_ID")));
        oneTimeTaskParams.put("MODULE_NAME", moduleName);
        oneTimeTaskParams.put("ACTION_TYPE", actionType);
        String zaaid = String.valueOf(queueRow.get("ZAAID"));
        // The space is set on the thread before the SpaceAPI bean for that space is looked up, and
        // it stays set after this method returns.
        ADSSaSThreadLocal.setCurrentZaaid(zaaid);
        SpaceAPI spaceAPI = (SpaceAPI) BeanUtil.lookup("SpaceAPI", zaaid);
        // Inside the space the same parameter object is handed unchanged to
        // createOneTimeScheduler.
        spaceAPI.executeInSpace(oneTimeTaskParams, (data) -> APFAMCommonUtil.createOneTimeScheduler(data));
    }
    
    @Override
    public void initiateQueueWorker(String moduleName) throws Exception {
        // Only "RETRY_ACTION_QUEUE" is accepted; any other name throws without scheduling
        // anything, and a null name throws here.
        boolean isRetryAction = moduleName.equals("RETRY_ACTION_QUEUE");
        JSONObject oneTimeTaskParams = new JSONObject();
        oneTimeTaskParams.put("SCHEDULE_NAME", moduleName);
        if(isRetryAction) {
        	oneTimeTaskParams.put("SCHEDULE_CLASS", APFRetryActionQueueCommonScheduler.class.getCanonicalName());
        	oneTimeTaskParams.put("MODULE_NAME", moduleName);
        	// No SCHEDULE_TIME is given here, unlike the restart in
        	// APFRetryActionQueueCommonScheduler, which schedules one minute ahead.
        	APFAMCommonUtil.createOneTimeScheduler(oneTimeTaskParams);
        } else {
        	throw new Exception("Invalid module name for initiating queue worker : " + moduleName + " only retry action module is allowed");
        }
    }
	
	@Override
	public void resetSpaceContext(String spaceName) throws Exception {
		// The space name is stored as the thread's current ZAAID, the value other methods here
		// read back.
		ADSSaSThreadLocal.setCurrentZaaid(spaceName);
	}

}
