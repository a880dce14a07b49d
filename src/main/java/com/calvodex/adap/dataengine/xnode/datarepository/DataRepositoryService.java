/*
 * Runs the data repository manager as a service, mapping start, stop, close and failure onto
 * manager calls and health states.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.commons.utils.DEService;
import com.calvodex.adap.dataengine.commons.utils.HealthState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataRepositoryService extends DEService {
    
    private static final Logger LOGGER = LogManager.getLogger("DataRepository");
    
    /**
     * Health turns GREEN only when initialization returns true; any throwable turns it RED and is
     * rethrown to the caller.
     */
    @Override
    protected boolean doStart() throws Exception {
        boolean status = false;
        
        try {
            status = DataRepositoryManager.initDataRepositoryManager();
            if(status)
                setHealth(HealthState.GREEN);
            
            LOGGER.info("STARTED DataEngine!");
            LOGGER.info("-----------------------------------------------------------------");
            
            return status;
        }
        catch(Throwable e) {
            setHealth(HealthState.RED);
            
            LOGGER.error("EXCEPTION : Unable to start DataRepository service : "+e.getMessage());
            throw e;
        }
    }

    /**
     * Health becomes RED after stopping, whatever the result.
     */
    @Override
    protected boolean doStop() {
        boolean status = DataRepositoryManager.stopDataRepositories();
        setHealth(HealthState.RED);
        
        LOGGER.info("STOPPING DataRepositoryService, isStopped : "+status);
        return status;
    }
    
    /**
     * Reports whether every repository closed; health becomes RED either way.
     */
    @Override
    protected boolean doClose() {
        boolean status = DataRepositoryManager.closeDataRepositories();
        setHealth(HealthState.RED);
        
        LOGGER.info("CLOSING DataRepositoryService, isClosed : "+status);
        return status;
    }
    
    @Override
    protected boolean doFail() {
        setHealth(HealthState.RED);
        return true;
    }
}
