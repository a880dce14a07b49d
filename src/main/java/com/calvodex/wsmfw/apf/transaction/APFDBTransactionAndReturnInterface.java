/*
 * Callback that APFDBTransactionManager runs inside the chosen transaction context, returning its
 * result.
 */
package com.calvodex.wsmfw.apf.transaction;

public interface APFDBTransactionAndReturnInterface<R> {
    R executeTransactionAndReturn() throws Exception;
}
