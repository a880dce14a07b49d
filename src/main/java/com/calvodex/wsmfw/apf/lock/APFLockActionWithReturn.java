/*
 * Lambda body for the lock methods whose result the caller receives back.
 */
package com.calvodex.wsmfw.apf.lock;

@FunctionalInterface
public interface APFLockActionWithReturn<R> {
    public R run() throws Exception;
}
