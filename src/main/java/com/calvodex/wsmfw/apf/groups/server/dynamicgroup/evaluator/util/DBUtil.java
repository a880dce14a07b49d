/*
 * Declares a lookup from app entity id to app id; getInstance asks the object factory for the
 * DB_UTIL_IMPL implementation on each call and rethrows any failure unchecked.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public interface DBUtil {

    public static DBUtil getInstance(){
        try{
            return (DBUtil) ObjectFactory.getInstance().getImpl("DB_UTIL_IMPL");
        }catch (Exception exp){
            throw new RuntimeException("Exception while getting IDBUtil instance", exp);
        }
    }

    Long getAppIdByAppEntityId(Long appEntityId);
}
