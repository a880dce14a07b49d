/*
 * Holds the parsed parameters of one search. The constructor reads them once from a request JSON,
 * and getters expose them, with a few setters for paging and criteria. The constructor also
 * resolves the user's date-time format from the user ID and locale. Unless an alternative data
 * source is in use, it rewrites the query text into the data-store query form. The three int
 * constants are the request types that SearchHandler switches on.
 */
package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.antlr.searchquery.SearchQueryEngine;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SearchRequest
{
	public static final int TABLE = 1;
	public static final int GRAPH = 2;
	public static final int TOP_LEAST = 3;

	private JSONObject request;
	private long startTime;
	private long endTime;
	private long limit;
	private long startIndex;
	private boolean isLimitRestricted = false;
	private String timeSlice;
	private java.util.TimeZone timeZone;
	private String dateTimeFormat;
	private String viewField;
	private String query;
	private HttpServletRequest httpServletRequest;
	private Object additionalParam = null;
	private long dateTimeFilter;
	private Object dayHours;
	private boolean isAsc = true;
	public void setDayHours(Object dayHours)
	{
		this.dayHours = dayHours;
	}
	
	public Object getDayHours()
	{
		return this.dayHours;
	}
	
	
	public void setAdditionalParam(Object obj)
	{
		this.additionalParam = obj;
	}

	public Object getAdditionalParam()
	{
		return this.additionalParam;
	}

	private int requestType = -1;

	public int getRequestType()
	{
		return this.requestType;
	}

	public SearchRequest(JSONObject request, HttpServletRequest httpRequest, int requestType) throws Exception
	{
		this.requestType = requestType;
		this.request = request;
		this.httpServletRequest = httpRequest;
		// DATE may arrive as a nested object or as a JSON string. get throws if the key is absent,
		// so DATE is required, and startTime and endTime below must be present and stored as Long
		// or the casts fail.
		JSONObject date = request.get("DATE") instanceof JSONObject ? request.getJSONObject("DATE") :  new JSONObject(request.optString("DATE", new JSONObject().toString()));
		this.startTime = (Long) date.get("startTime");
		this.endTime = (Long) date.get("endTime");
		this.startIndex = request.optLong("FROM");
		this.dateTimeFilter = date.optLong("dateTimeFilter");
		// LIMIT defaults to 10 rows; a SORT_TYPE that is absent or 0 means ascending, and any
		// other number means descending.
		this.limit = request.optLong("LIMIT", 10);
		this.isAsc = request.optLong("SORT_TYPE", 0) == 0;
		this.timeSlice = date.optString("interval", null);
		this.timeZone = java.util.TimeZone.getTimeZone(request.optString("TIMEZONE", "Asia/Kolkata"));
		this.isLimitRestricted = request.optBoolean("isLimitRestricted", false);
		this.viewField = request.optString("VIEWFIELD", null);
		// USER_ID, when given, is a numeric string such as "42"; otherwise the current user is
		// used. The HTTP request's locale, when there is one, replaces the default locale.
		Long userId = request.has("USER_ID") ? Long.valueOf(Long.parseLong(request.optString("USER_ID", null))) : UserHandler.getUserId();
		Locale locale = I18NUtil.getDefaultLocale();
		if (httpRequest != null)
		{
			locale = httpRequest.getLocale();
		}
		JSONObject dateTimeFormatJSON = PersonalizeUtil.getDateTimeFormat(userId, locale);
		this.dateTimeFormat = dateTimeFormatJSON.optString("TIME_FORMAT", null);
		this.query = request.optString("QUERY", "");
		if (this.query.isEmpty())
		{
			this.query = null;
		}
		else if (!SearchUtil.isUsingAlternativeDataSource())
		{
			TagHandler tagHandler = new TagHandler();
			this.query = tagHandler.checkAndReplace(this.query);
			this.query = SearchUtil.quoteReplacement(this.query);
			this.query = SearchQueryEngine.translateToDSQuery(this.query);
		}
	}

	public boolean getIsLimitRestricted()
	{
		return this.isLimitRestricted;
	}

	public HttpServletRequest getHttpRequest()
	{
		return this.httpServletRequest;
	}

	public JSONObject getRequestJSON()
	{
		return this.request;
	}

	public String getViewField()
	{
		return this.viewField;
	}

	public Long getStartIndex()
	{
		return this.startIndex;
	}

	/**
	 * Unboxes the argument, so passing null throws NullPointerException.
	 */
	public void setStartIndex(Long indx)
	{
		this.startIndex = indx;
	}

	public long getStartDate()
	{
		return this.startTime;
	}

	public long getEndDate()
	{
		return this.endTime;
	}
	public java.util.TimeZone getTimeZone() 
	{
		return this.timeZone;
	}

	public String getDateTimeFormat(){
		return this.dateTimeFormat;
	}

	public String getTimeSlice()
	{
		return this.timeSlice;
	}
	public long getDateTimeFilter() {
		return this.dateTimeFilter;
	}
	public Long getLimit()
	{
		return this.limit;
	}

	public void setLimit(Long limit)
	{
		this.limit = limit;
	}
	
	public void setStringCriteria(String query) {
		this.query = query;
	}

	/**
	 * Turns an empty string stored through setStringCriteria into null, so callers only see null
	 * or a non-empty query.
	 */
	public String getStringCriteria()
	{
		if (this.query != null && this.query.isEmpty())
		{
			this.query = null;
		}
		return this.query;
	}

	public boolean isAsc()
	{
		return isAsc;
	}
}
