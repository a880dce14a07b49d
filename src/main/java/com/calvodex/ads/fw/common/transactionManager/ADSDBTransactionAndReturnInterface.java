/*
 * Callback whose single method does transactional work and returns a value.
 */
package com.calvodex.ads.fw.common.transactionManager;

public interface ADSDBTransactionAndReturnInterface<R> {

    R executeTransactionAndReturn() throws Exception;
}
