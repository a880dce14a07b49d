/*
 * Task that deletes log files no product still needs. It finds the lowest file number among the
 * last event ids distributed to the products and removes every file below that number.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.List;
import java.util.logging.Logger;

public class DBSyncLogClearance implements Task
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException 
    {
        try
        {
            List<String> lastDistributedEventIdList = DBSyncModulesContainer.getDistributedEventIdList();
            int leastIndex = -1;
            for(String eventId : lastDistributedEventIdList)
            {
                // A product at "0" has read nothing yet, so the lowest index becomes 0, which
                // deletes nothing.
                if(eventId.equals("0"))
                {
                    leastIndex = 0;
                    break;
                }
                else
                {
                    String[] eventIdData = eventId.split(",");
                    // The file number is the second comma-separated field. Example: "5000,3,120"
                    // and "6000,1,40" give 1, so only file 0 is removed; an empty list leaves -1
                    // and nothing is deleted.
                    int logIndex = Integer.parseInt(eventIdData[1]);
                    if(leastIndex == -1)
                        leastIndex = logIndex;
                    else
                    {
                        if(logIndex < leastIndex)
                            leastIndex = logIndex;
                    }
                }
            }
            if(leastIndex != -1)
            {
                DBSyncLogHandler.removeLogFilesBefore(leastIndex);
            }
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
   
}
