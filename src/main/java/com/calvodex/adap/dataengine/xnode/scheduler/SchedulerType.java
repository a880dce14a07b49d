/*
 * Lists the schedulers to run; each constant gives its Quartz configuration file and its jobs
 * file, both resolved under the scheduler configuration directory from Environment.
 * SchedulerService starts one scheduler per constant.
 */
package com.calvodex.adap.dataengine.xnode.scheduler;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.nio.file.Path;

public enum SchedulerType {

    COMMON_ROUTINE {
        @Override
        public File confFile() {
            return ((Path) Environment.XNODE_SCHEDULER_CONF_DIR.value()).resolve("common-routine.conf").toFile();
        }

        @Override
        public File jobsFile() {
            return ((Path) Environment.XNODE_SCHEDULER_CONF_DIR.value()).resolve("common-routine-jobs.xml").toFile();
        }
    };

    public abstract File confFile();

    public abstract File jobsFile();

}
