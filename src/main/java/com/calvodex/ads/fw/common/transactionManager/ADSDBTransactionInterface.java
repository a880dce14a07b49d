package com.calvodex.ads.fw.common.transactionManager;

/**
 * Callback for transactional work that returns nothing, such as simple writes.
 */
public interface ADSDBTransactionInterface {

    void executeTransaction() throws Exception;
    
}
