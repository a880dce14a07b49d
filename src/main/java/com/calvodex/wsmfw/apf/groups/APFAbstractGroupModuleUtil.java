/*
 * Supplies one shared group-module object, looked up through ObjectFactory, whose settings JSON
 * the group handler reads for its table structure; the base implementation returns an empty
 * settings object.
 */
package com.calvodex.wsmfw.apf.groups;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;

public class APFAbstractGroupModuleUtil
{
    private static APFAbstractGroupModuleUtil groupInst = null;

    public static APFAbstractGroupModuleUtil getInstance() throws Exception
    {
        if(groupInst == null)
        {
            synchronized (APFAbstractGroupModuleUtil.class)
            {
                // The instance is whatever ObjectFactory maps to the key APF_GROUP_MODULE_IMPL;
                // the cast fails if that object is not this type.
                groupInst = (APFAbstractGroupModuleUtil) ObjectFactory.getInstance().getImpl("APF_GROUP_MODULE_IMPL");
            }
        }
        return groupInst;
    }

    public JSONObject getGroupModuleSettings()
    {
        return new JSONObject();
    }
}
