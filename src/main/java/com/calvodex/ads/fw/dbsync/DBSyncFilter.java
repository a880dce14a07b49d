package com.calvodex.ads.fw.dbsync;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.persistence.OperationInfo;

import java.util.List;
import java.util.logging.Logger;

/**
 * Implementation of the message filter that listens for the table changes on registration.
 */
public class DBSyncFilter implements MessageFilter {
  
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

     
    /**
     * List of tables to be checked for publication.
     */
    private List<String> publicationTables;

    /**
     * Creates the filter and loads the publication tables.
     */
    public DBSyncFilter() {
        loadPublicationTables();
    }

    /**
     * To filter the message.
     */
    public boolean matches(Object object) {
        // Returns true as soon as one table in the message is monitored. A null list matches
        // nothing, and a message that is not an OperationInfo throws ClassCastException.
        boolean result = false;
        OperationInfo incomingOI = (OperationInfo)object;
        List<String> tableNames = incomingOI.getTableNames();
        
        // Checking whether any of the table in the message is getting monitored
        for (String tableName : tableNames) 
        {
            if (publicationTables != null && publicationTables.contains(tableName)) 
            {
                return true;
            }
        }
        return result;
    }

    /**
     * Method for loading the publication tables. 
     */
    private void loadPublicationTables() 
    {
        // Loaded once per filter, so later configuration changes are not seen by this instance.
        publicationTables = DBSyncModulesContainer.getPublicationTables();
    }    
}
