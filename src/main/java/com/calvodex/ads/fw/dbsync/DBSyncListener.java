package com.calvodex.ads.fw.dbsync;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message Listener that listens for database changes.
 */
public class DBSyncListener implements MessageListener {
    
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    
    /**
     * Map which contains table name as key and publication criteria as value.
     */
    private Map<String, JSONObject> publicationCriteriaMap;

    /**
     * Stores the generated events.
     */
    private Publisher publisher;
    
    /**
     * Creates the instance and gets database configuration from DBSyncModulesContainer.
     */
    public DBSyncListener()
    {
        // Criteria and publisher are read once when the listener is created.
        publicationCriteriaMap=DBSyncModulesContainer.getPublicationCriteriaMap();
     
        publisher = DBSyncModulesContainer.getPublisher();
    }
    
    /**
     * To check whether the message has changes planned for monitored tables and column data.
     * @param message - Database operation performed by the user.
     */
    public void checkCanPublish(Object message)
    {
        try
        {
        OperationInfo oprInfo = (OperationInfo)message;
            List<ActionInfo> actionInfoList=oprInfo.getDataObject ().getOperations ();
            for(ActionInfo actionInfo:actionInfoList)
            {
                Row row=(Row)actionInfo.getValue ();
                // Operation 1 is an add, 3 a delete; anything else is treated as an update
                if(actionInfo.getOperation()==1 && canPublishAdd(row.getTableName()))
                {
                    publisher.addRow(row);                   
                }
                else if(actionInfo.getOperation()==3 && canPublishDelete(row.getTableName()))
                {
                    publisher.addRow(row);
                }
                else if(actionInfo.getOperation()!=1 && actionInfo.getOperation()!=3)
                {
                    List<String> columns = row.getColumns();
                    boolean rowCreated = false;
                    JSONObject JSONrow = null;
                    List<String> changedColumnList = new ArrayList<>();
                    for (Object columnObject : row.getChangedColumnIndices()) 
                    {
                        // Changed column indices are 1-based, so index 3 refers to columns.get(2).
                        int columnIndex = (Integer)columnObject;
                        if (canPublishUpdate(row.getTableName(), columns.get(columnIndex-1))) 
                        {
                            changedColumnList.add(columns.get(columnIndex-1));
                        }
                    }
                    // An update is published only with the changed columns allowed by the
                    // criteria, and only if there is at least one.
                    if (!changedColumnList.isEmpty()) {
                        publisher.addRow(row, changedColumnList);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * To check the given table is configured for add or not.
     * @param tableName - Table For checking configuration.
     * @return true if it is configured to publish add event.
     */
    private boolean canPublishAdd(String tableName) throws Exception
    {
        boolean result=false;
        JSONObject publicationCriteria=publicationCriteriaMap.get(tableName);
        // Codes as tested here: 1 add, 2 update, 3 delete, 4 add+update, 5 add+delete, 6
        // update+delete, -1 all. Tables without criteria never publish.
        int allowedOperation=publicationCriteria==null?0:publicationCriteria.getInt("ALLOWED_OPERATION");
        if(publicationCriteria!=null && ( allowedOperation==1  || allowedOperation==5 || allowedOperation==4 || allowedOperation==-1))
        {
            return true;
        }
        return result;
    }
    
    /**
     * To check the given table is configured for delete or not.
     * @param tableName - Table Name to check configuration.
     * @return true if it is configured to publish delete event.
     */
    private boolean canPublishDelete(String tableName) throws Exception
    {
        boolean result=false;
        JSONObject publicationCriteria=publicationCriteriaMap.get(tableName);
        int allowedOperation=publicationCriteria==null?0:publicationCriteria.getInt("ALLOWED_OPERATION");
        if(publicationCriteria!=null && ( allowedOperation==3  || allowedOperation==5 || allowedOperation==6 || allowedOperation==-1))
        {
            return true;
        }
        return result;
    }
    
    /**
     * To Check the given table and column is configured for update or not.
     * @param tableName - Table Name to check configuration.
     * @param columnName - Column Name to check configuration.
     * @return true if it is configured to publish update event.
     */
    private boolean canPublishUpdate(String tableName, String columnName) throws Exception
    {
        boolean result = false;
        JSONObject publicationCriteria = publicationCriteriaMap.get(tableName);
        int allowedOperation = publicationCriteria==null?0:publicationCriteria.getInt("ALLOWED_OPERATION");
        // getJSONArray throws if COLUMNS is absent. That exception reaches checkCanPublish and
        // stops the remaining actions.
        JSONArray allowedColumns = publicationCriteria==null?null:publicationCriteria.getJSONArray("COLUMNS");
        if (publicationCriteria != null && (allowedOperation == 2 || allowedOperation==4 || allowedOperation==6 || allowedOperation==-1) && allowedColumns != null) 
        {
            for (int i = 0; i < allowedColumns.length(); i++) 
            {
                String allowedColumn = allowedColumns.getString(i);
                if (allowedColumn.equals(columnName)) 
                {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Method will be invoked by MessageListener on change happen in the DB.
     */
    public void onMessage(Object msg)
    {
        try
        {
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if(txn != null)
            {
                checkCanPublish(msg);
                JSONObject toBePublishedEvent= publisher.getEventToPublish();
                DBSyncManager sync = new DBSyncManager("com.calvodex.ads.fw.dbsync.DBSyncLogHandler", "addEvent", toBePublishedEvent);
                try
                {
                    txn.registerSynchronization(sync);
                }
                catch(RollbackException e)
                {
                    e.printStackTrace();
                }
            }
        } 
        catch(Exception excp)
        {
            // Failures are rethrown unchecked so that they reach the caller of onMessage.
            throw new RuntimeException(excp);
        }
    }
}
