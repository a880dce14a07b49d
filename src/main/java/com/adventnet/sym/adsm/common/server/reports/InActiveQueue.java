/*
 * An update-column queue whose updateResult does nothing, so calls through it write no result
 * rows.
 */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.ArrayList;
import java.util.Hashtable;

public class InActiveQueue extends ReportUpdateColQueue {

    public InActiveQueue(String name,String qResultTableName,Hashtable tablesVsColumns,boolean isCancelled){
        super(name,qResultTableName,tablesVsColumns,isCancelled);
    }
    
    public InActiveQueue(String name,String qResultTableName,Hashtable tablesVsColumns,boolean isCancelled,boolean nativeQueue){
        super(name,qResultTableName,tablesVsColumns,isCancelled,nativeQueue);
    }

    /**
     * The empty body ignores its generation id, table name and criteria.
     */
    public void updateResult(Long generationId, String resultTableName, ArrayList criteriaDOs) {
        
    }
}
