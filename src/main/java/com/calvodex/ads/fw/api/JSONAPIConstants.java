/*
 * Deprecated alias that inherits every constant from the common jsonapi JSONAPIConstants.
 */
package com.calvodex.ads.fw.api;

@Deprecated
public class JSONAPIConstants extends  com.calvodex.ads.fw.common.api.jsonapi.JSONAPIConstants{

	
}
