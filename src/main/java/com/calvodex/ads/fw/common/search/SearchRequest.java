/*
 * Parses a search request JSON once, in the constructor, into typed fields that search code then
 * reads through getters. These fields are the time range, paging, time zone, view field, the
 * user's time format and a translated query string. The DATE entry may arrive either as a nested
 * object or as a JSON string, and startTime and endTime are required inside it. Unless an
 * alternative data source is in use, a non-empty query goes through tag replacement, then
 * backslash doubling, then translation to a DS query. Paging values and the criteria string can be
 * replaced afterwards through setters.
 */
package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.antlr.searchquery.SearchQueryEngine;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.search.constants.SearchRequestConstants;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SearchRequest {

	private static final Logger LOGGER = Logger.getLogger(SearchRequest.class.getName());
	
	/**
	 * Values for the request type; the constructor stores whatever int it is given without
	 * checking it against these.
	 */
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
	private TimeZone timeZone;
	private String dateTimeFormat;
	private String viewField;
	private String query;
	private HttpServletRequest httpServletRequest;
	private Object additionalParam = null;
	private long dateTimeFilter;

	private Object dayHours;	

	public void setDayHours(Object dayHours) {
		this.dayHours = dayHours;
	}
	
	public Object getDayHours() {
		return dayHours;
	}
	
	public void setAdditionalParam(Object param) {
		this.additionalParam = param;
	}

	public Object getAdditionalParam() {
		return this.additionalParam;
	}

	/**
	 * The only constructor assigns this, so the -1 default is never returned by getRequestType.
	 */
	private int requestType = -1;

	public int getRequestType()
	{
		return this.requestType;
	}

	public SearchRequest(JSONObject request, HttpServletRequest httpServletRequest, int type) throws Exception {
		
	    this.requestType = type;
		this.request = request;
		this.httpServletRequest = httpServletRequest;
		JSONObject date = null;
		// get throws when DATE is absent, so the key is required; a non-object value is treated as
		// JSON text and parsed.
		if(request.get(SearchRequestConstants.DATE) instanceof JSONObject){
		   date = request.getJSONObject(SearchRequestConstants.DATE);
		}
		else{
		   date= new JSONObject(request.optString(SearchRequestConstants.DATE, new JSONObject().toString()));
		}
		
		// Both keys must be present and hold Long values, otherwise get or the cast throws and
		// construction fails.
		startTime = (Long) date.get(SearchRequestConstants.START_TIME);
		endTime = (Long)date.get(SearchRequestConstants.END_TIME);
		
		// Missing FROM gives 0 and a missing dateTimeFilter gives 0, while a missing LIMIT
		// defaults to 10.
		startIndex = request.optLong(SearchRequestConstants.START_FROM);
		dateTimeFilter = date.optLong(SearchRequestConstants.DATE_TIME_FILTER);
		limit = request.optLong(SearchRequestConstants.LIMIT,10);
		// Stays null when the DATE object has no interval.
		timeSlice = date.optString("interval",null);
		// Falls back to Asia/Kolkata when TIMEZONE is absent; TimeZone.getTimeZone returns GMT for
		// an ID it does not recognise.
		timeZone = TimeZone.getTimeZone(request.optString(SearchRequestConstants.TIMEZONE,"Asia/Kolkata"));
		
		this.isLimitRestricted = request.optBoolean("isLimitRestricted", false); 
		
		viewField = request.optString(SearchRequestConstants.VIEW_FIELD, null);	

		// USER_ID is read as a string and parsed, so both "42" and 42 give 42L; non-numeric text
		// throws NumberFormatException.
		Long userId = null;
		if(request.has("USER_ID"))
		{
			userId = Long.parseLong(request.optString("USER_ID", null));
		}
		else
		{
			userId = UserHandler.getUserId();
		}
		// The HTTP request's locale takes precedence over the default locale when a servlet
		// request is present.
		Locale locale = I18NUtil.getDefaultLocale();
		if(httpServletRequest != null)
		{
			locale = httpServletRequest.getLocale();
		}
		
		JSONObject dateTimeFormat = PersonalizeUtil.getDateTimeFormat(userId,locale);
		// Null when the personalized format has no TIME_FORMAT entry.
		this.dateTimeFormat = dateTimeFormat.optString("TIME_FORMAT", null);
		query = request.optString(SearchRequestConstants.QUERY, "");
		// An empty query is stored as null, so callers test for null instead of an empty string.
		if(query.isEmpty())
		{
			query = null;
		}
		else if(!SearchUtil.isUsingAlternativeDataSource()) {
			TagHandler tagHandler = new TagHandler();
			query = tagHandler.checkAndReplace(query);
			// This step runs after tag replacement, so backslashes introduced by the replaced tags
			// are doubled as well before translation.
			query= quoteReplacement(query);
			query= SearchQueryEngine.translateToDSQuery(query);
		}
	}

	// Doubles every backslash so it stays searchable as a literal character.
	private static String quoteReplacement(String s) {
        // With no backslash the same string is returned; otherwise a\b becomes a\\b, because each
        // backslash is written twice.
        if (s.indexOf('\\') == -1)
            return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
	
	public boolean getIsLimitRestricted() {
		return isLimitRestricted;
	}
	
	public HttpServletRequest getHttpRequest() {return httpServletRequest;}
	public JSONObject getRequestJSON(){return request;}
	public String getViewField(){return viewField;}
	public Long getStartIndex() { return startIndex; }
	public void setStartIndex(Long value) { startIndex = value; }
	public long getStartDate() {return startTime;}
	public long getEndDate() {return endTime;}
	public TimeZone getTimeZone() {return timeZone;}
	public String getDateTimeFormat() {return dateTimeFormat;}
	public String getTimeSlice() {return timeSlice;}
	public long getDateTimeFilter() {return dateTimeFilter;}
	public Long getLimit() { return limit; }
	public void setLimit(Long value) { limit = value; }
	public void setStringCriteria(String value) { query = value;}

	/**
	 * Returns the criteria string, or null if it is empty.
	 */
	public String getStringCriteria() {
		// Normalises here too, because setStringCriteria can store an empty string.
		if(query != null && query.isEmpty()){
			query = null;
		}
		return query;
	}
}
