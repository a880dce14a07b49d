package com.calvodex.wsmfw.apf.mgmtfw.callback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces.MgmtFwTaskCallBack;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwResponseUtil;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Callback failures are logged or rethrown as IllegalArgumentException; they never change task
 * state here.
 */
public class MgmtFwCallbackManager {

    /**
     * Checks the MgmtFwTask row for a registered callback class and type.
     * If callback information is found, triggers the callback with the provided data.
     *
     * @param row The MgmtFwTask row containing callback information.
     */
    public static void triggerCallBackIfRegistered(Row row) {
        try {
            String callBackClass = (String) row.get("CALL_BACK_CLASS");
            // A row value that is not a constant name throws here and is caught below, whereas the
            // management fallback uses valueOfOrNull and quietly skips.
            CallbackType callbackType = row.get("CALL_BACK_TYPE") != null?CallbackType.valueOf((String) row.get("CALL_BACK_TYPE")) : null;
            // Type and class from the management definition are used only when the row holds no
            // class; a row type with no class is replaced.
            if(callBackClass == null){
                Management mgmtObj = Management.getManagementObject((String) row.get("MANAGEMENT_ID"));
                callBackClass = mgmtObj.getCallBackClass();
                callbackType = CallbackType.valueOfOrNull(mgmtObj.getCallBackType());
            }
            if (callBackClass != null && callbackType != null) {
                // Retrieve task details
                Long taskId = (Long) row.get("TASK_ID");
                switch (callbackType){
                    case TASK_STATUS_CALLBACK :
                        // The TaskState is looked up for the task, as in the fallback.
                        triggerCallBack(taskId, callBackClass, callbackType);
                        break;
                    default:
                        triggerCallBack(taskId, callBackClass, callbackType);
                        break;
                }
            }
        } catch (Exception e) {
            //Ignore the exception and log the message. As trigger callback failure should not affect the task status update
            Logger.getLogger(MgmtFwCallbackManager.class.getName()).warning("Error while triggering callback for task: "+ row.get("TASK_ID")+"\n"+e.getMessage());
        }
    }

    /**
     * This method is a fallback method to trigger the status callback for the task.
     * If the callback information is found, triggers the callback with the provided data.
     *
     * @param taskId The task ID for which the fallback callback needs to be triggered.
     */

    public static void fallBackStatusCallback(Long taskId){
        try{
            // Unlike triggerCallBackIfRegistered, the stored CALL_BACK_TYPE is ignored; a status
            // callback is always sent.
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwTask", new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("MgmtFwTask");
                String callBackClass = (String) row.get("CALL_BACK_CLASS");
                if(callBackClass == null) {
                    Management mgmtObj = Management.getManagementObject((String) row.get("MANAGEMENT_ID"));
                    callBackClass = mgmtObj.getCallBackClass();
                }
                if (callBackClass != null) {
                    triggerCallBack(taskId, callBackClass, CallbackType.TASK_STATUS_CALLBACK);
                }
            }
        }catch (Exception e){
            Logger.getLogger(MgmtFwCallbackManager.class.getName()).log(Level.SEVERE, "Error while triggering callback for task: "+ taskId, e);
        }
    }


    /**
     * This method triggers a callback with the response data fetched for the given callback type.
     *
     * @param <T>            The type of data for the response object passed to triggerCallBack.
     * @param taskId         The task ID associated with the callback.
     * @param callBackClass  The class name of the callback to trigger.
     * @param callbackType   The type of callback deciding which response data is fetched.
     */
    public static <T> void triggerCallBack(Long taskId, String callBackClass, CallbackType callbackType) {
        // Fetch the response data and trigger the callback
        T responseData = null;
        // The finally block runs even after the early return, so the callback fires with null data
        // when the lookup fails.
        try {
            responseData = getResponseData(taskId, callbackType);
        } catch (Exception e) {
            Logger.getLogger(MgmtFwCallbackManager.class.getName()).warning("Error while triggering callback for task: "+ taskId+"\n"+e.getMessage());
            return;
        } finally{
            // Use the generic method to trigger the callback
            triggerCallBack(taskId, callBackClass, responseData);
        }
    }


    /**
     * This is a generic method to trigger the callback for the task.
     * It calls the callback class with the taskId and responseObject.
     *
     * @param <T>            The type of data for the  response object.
     * @param taskId         The task ID for which the callback needs to be triggered.
     * @param responseData   The response object passed to the callback.
     */
    public static <T> void triggerCallBack(Long taskId, String callBackClass, T responseData) {
        MgmtFwTaskCallBack callBack = null;
        try {
            // Create the callback instance
            callBack = MgmtFwCallBackFactory.createCallBack(callBackClass);

            // Trigger the callback
            callBack.onTaskComplete(taskId, responseData);
        }catch (ClassCastException e) {
            // A callback whose type argument does not match the data is retried with null; if the
            // failure came before creation this throws NullPointerException.
            callBack.onTaskComplete(taskId, null);
        } catch (IllegalArgumentException e){
            // Re-throw the IllegalArgumentException created by the factory method
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Error instantiating callBackClass: " + callBackClass, e);
        }
    }

    /**
     * Retrieves the response data based on the specified callback type and task ID.
     *
     * @param taskId         The unique identifier of the task for which the response data is needed.
     * @param callbackType   The type of callback indicating whether it is a task status callback or sync request callback.
     * @param <T>            The type of response data expected.
     * @return               The response data based on the callback type.
     * @throws IllegalArgumentException if an invalid callback type is provided.
     */
    private static <T> T getResponseData(Long taskId, CallbackType callbackType) {
        // A null callbackType throws NullPointerException at the switch.
        switch (callbackType) {
            case TASK_STATUS_CALLBACK :
                return (T) MgmtFwUtil.getTaskState(taskId);
            case SYNC_REQUEST_CALLBACK :
                return (T) MgmtFwResponseUtil.getDataForSync(taskId);
            default:
                throw new IllegalArgumentException(
                    "Invalid callBack type: " + callbackType + ". It must correspond to a " +
                        "valid callback type.");
        }
    }
}
