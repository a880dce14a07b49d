/*
 * Asks the implementation registered under APF_AMF_IMPL whether a thread is free. When the first
 * lookup gives null, it looks the implementation up again through the two-argument getImpl with
 * true before delegating.
 */
package com.calvodex.wsmfw.apf.acf.thread;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;

public class APFThreadManager {
    public static boolean isThreadAvailable() throws Exception {
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
        if(amfInterface == null){
            amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
        }
        return amfInterface.isThreadAvailable();
    }
}
