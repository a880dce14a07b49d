/*
 * Contract for periodic jobs, each run with the full list of space ids.
 */
package com.calvodex.wsmfw.apf.periodic_execution;

import java.util.List;

public interface APFPeriodicExecutionJob {

    void run(List<String> zaaIds);

}
