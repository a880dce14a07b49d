/*
 * Lambda body for the lock methods, allowed to throw checked exceptions.
 */
package com.calvodex.wsmfw.apf.lock;

@FunctionalInterface
public interface APFLockAction {
    void run() throws Exception;
}
