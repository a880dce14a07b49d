/*
 * Contract for a scheduled job: an executeSchedule entry point plus onInit, onExecute and
 * onComplete hooks, each of which may throw.
 */
package com.calvodex.wsmfw.apf.acf.interfaces.scheduler;

public interface APFSchedulerInterface  {

    public void executeSchedule()throws Exception;

    public void onInit() throws Exception;

    public void onExecute() throws Exception;

    public void onComplete() throws Exception;
}
