/*
 * Callback without a result; APFDBTransactionManager wraps it so that it returns null.
 */
package com.calvodex.wsmfw.apf.transaction;

public interface APFDBTransactionInterface {
    void executeTransaction() throws Exception;
}
