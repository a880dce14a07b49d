/*
 * Task-engine job, also run on demand, that takes events from the configured Subscriber,
 * optionally resolves conflicts between them, applies each event's rows through the Executor and
 * reports success or failure per product. Collaborators are held in static fields and looked up on
 * the first synchronize call, so every instance shares them. When republishing is enabled, each
 * processed event is appended to the local log through DBSyncLogHandler so it can be distributed
 * onward.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer implements Task
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    private static Subscriber subscriber;
    
    private static Executor executor;
    
    /**
     * When true, every processed event is written back to the local log, whatever its execution
     * outcome.
     */
    private static boolean republish = false;
    
    /**
     * True when more than one subscriber is configured; events then pass through
     * EventConflictResolver before execution.
     */
    private static boolean resolveConflict = false; 
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException 
    {
        try
        {
            // Exceptions are only printed, so the task engine sees a normal completion.
            synchronize();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void stopTask() 
    {
       
    }
    
    private void setInstance()
    {
        try
        {
            republish = DBSyncModulesContainer.canRepublish();
            
            subscriber = DBSyncModulesContainer.getSubscriber();
            
            executor = DBSyncModulesContainer.getExecutor();
            
            if(DBSyncModulesContainer.getSubscriberList().length()>1)
            {
                resolveConflict = true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the status array from fetchEvents with EXEC_STATUS added to each product entry, and
     * EXEC_ERROR added for failures. If no events are returned for execution, the array comes back
     * without annotations.
     */
    public JSONArray synchronize()throws Exception
    {
        JSONArray syncStatus = null;
        if(subscriber == null)
        {
            setInstance();
        }
        syncStatus = subscriber.fetchEvents();
        // The subscriber holds the fetched events between calls, so sortEvents must come after
        // fetchEvents and before getEventsToExecute.
        subscriber.sortEvents();
        JSONArray events = subscriber.getEventsToExecute();
        if(resolveConflict)
        {
            events = new EventConflictResolver(events).getResolvedEvents();    
        }
        // Maps each product id to the failures seen for that product's events. A product with no
        // entry counts as success.
        JSONObject executionStatusObject = new JSONObject();
        if(events!=null)
        {
            for(int i=0;i<events.length();i++)
            {
                JSONObject event = events.getJSONObject(i);
                String productId = event.getString("PRODUCT_ID");
                JSONArray rows = event.getJSONArray("ROWS");
                try
                {
                    if(rows!=null)
                    {
                        for(int j=0;j<rows.length();j++)
                        {
                            JSONObject row = rows.getJSONObject(j);
                            // Rows the executor declines are skipped and count as neither success
                            // nor failure.
                            if(executor.canExecute(row))
                            {
                                String executionResult = executor.execute(row);
                                // Any result other than "success", in any letter case, is recorded
                                // together with its row. A null result throws and is handled by
                                // the catch below.
                                if(!executionResult.equalsIgnoreCase("success"))
                                {
                                    JSONArray productExecErrorList = null;
                                    if(executionStatusObject.has(productId))
                                    {
                                        productExecErrorList = executionStatusObject.getJSONArray(productId);
                                    }
                                    else
                                    {
                                        productExecErrorList = new JSONArray();
                                        executionStatusObject.put(productId, productExecErrorList);
                                    }
                                    JSONObject rowDetails = new JSONObject();
                                    rowDetails.put("ROW", row);
                                    rowDetails.put("ERROR_MSG", executionResult);

                                    productExecErrorList.put(rowDetails);
                                }
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    // An exception stops only the remaining rows of this event. It is recorded as
                    // a failure for the product, and the loop moves on to the next event.
                    ex.printStackTrace();
                    if(!executionStatusObject.has(productId))
                    {
                        executionStatusObject.put(productId, new JSONArray());
                    }
                    JSONObject errorDetails = new JSONObject();
                    errorDetails.put("ERROR_MSG", String.valueOf(ex));
                    executionStatusObject.getJSONArray(productId).put(errorDetails);
                }
                // Republishing happens after the rows are tried, even when some of them failed.
                if(republish)
                {
                    DBSyncLogHandler.addEvent(event);
                }
            }
            if(syncStatus!=null)
            {
                for(int i=0;i<syncStatus.length();i++)
                {
                    JSONObject productStatus = syncStatus.getJSONObject(i);
                    String productId = productStatus.getString("PRODUCT_ID");
                    // Example: if product 4 had one failed row, its entry gets EXEC_STATUS failure
                    // with that row and message in EXEC_ERROR, while product 5, with no entry,
                    // gets success.
                    if(executionStatusObject.has(productId))
                    {
                        productStatus.put("EXEC_STATUS", "failure");
                        productStatus.put("EXEC_ERROR", executionStatusObject.getJSONArray(productId));
                    }
                    else
                    {
                        productStatus.put("EXEC_STATUS", "success");
                    }
                }
            }
        }
        return syncStatus;
    }
}
