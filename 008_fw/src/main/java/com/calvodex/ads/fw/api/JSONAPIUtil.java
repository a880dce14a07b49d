/*
 * Deprecated, empty subclass that exposes the common JSONAPIUtil under this package.
 */
package com.calvodex.ads.fw.api;

@Deprecated
public class JSONAPIUtil extends com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil
{

    public JSONAPIUtil()
    {
    }


}
