/*
 * Reports the runtime class name of the object the factory returns for APF_JOB_CLASS_IMPL.
 */
package com.calvodex.wsmfw.apf.scheduler.jobs;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public class ScheduledJobHandler 
{
    public static String getJobImplClass() throws Exception{
        return ObjectFactory.getInstance().getImpl("APF_JOB_CLASS_IMPL").getClass().getName();
    }
}
