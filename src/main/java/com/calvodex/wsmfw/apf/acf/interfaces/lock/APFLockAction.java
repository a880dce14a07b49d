/*
 * Unit of work handed to APFLockInterface.synchronize; run may throw any exception.
 */
package com.calvodex.wsmfw.apf.acf.interfaces.lock;

public interface APFLockAction {

    public void run() throws Exception;
}
