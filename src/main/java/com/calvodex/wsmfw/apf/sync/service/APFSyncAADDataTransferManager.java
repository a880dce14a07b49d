package com.calvodex.wsmfw.apf.sync.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class APFSyncAADDataTransferManager extends APFSyncDataTransferManager
{
    //Overridden to keep guest users out of the SyncBufferTable (comparator 1: not equal)
    @Override
    protected Criteria getCriteriaForDiscBaseToSyncBufferDataTransfer(String entityName){
        if(entityName.equals("user")){
            // Excludes rows whose O365_USER_TYPE is "Guest". Entities other than user get no extra
            // criteria.
            return new Criteria(Column.getColumn("APFDiscAADUserDetails",  "O365_USER_TYPE") ,"Guest",1);
        }
        return null;
    }
}
