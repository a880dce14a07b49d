/*
 * Implementation contract that RequestDataHandler loads through ObjectFactory: resolving a
 * request's locale and handling date-time format data per user and component.
 */
package com.calvodex.ads.fw.common.table.request.handler.data;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface RequestDataAdapter {
    public Locale getLocale(HttpServletRequest request);
    public void getDateTimeFormat(Long userID, HttpServletRequest request, JSONObject conversionData,String component);
}
