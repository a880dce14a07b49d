/*
 * Parses a client search request JSON into typed fields that search code reads through getters.
 * The constructor does all the work once: it reads the DATE range, paging, time zone and view
 * field, and resolves the user and locale to look up the user's time format. For the default data
 * source, it also rewrites the QUERY text through tag replacement, backslash doubling and
 * translation to the data-store query language. Afterwards, only the limit, start index, query and
 * additional parameter can change, through their setters.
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
    /**
     * Request kinds passed to the constructor; SearchHandler picks a table, graph or top/least
     * data model from this value.
     */
    public static final int TABLE = 1; /*No I18N*/
    public static final int GRAPH = 2; /*No I18N*/
    public static final int TOP_LEAST = 3; /*No I18N*/

    private JSONObject request;
    private long startTime;
    private long endTime;
    private long limit; /*No I18N*/
    private long startIndex; /*No I18N*/
    private boolean isLimitRestricted=false;
    private String timeSlice;
    private TimeZone timeZone;
    private String dateTimeFormat;
    private String viewField;
    private String query;
    private HttpServletRequest httpServletRequest;
    private Object additionalParam = null;

    public void setAdditionalParam(Object additionalParam) {
        this.additionalParam = additionalParam;
    }

    public Object getAdditionalParam() {
        return additionalParam;
    }

    private int requestType = -1;

    public int getRequestType()
    {
        return requestType;
    }

    public SearchRequest(JSONObject request, HttpServletRequest httpServletRequest, int type) throws Exception
    {
        this.requestType = type;
        this.request = request;
        this.httpServletRequest = httpServletRequest;
        JSONObject date;
        // DATE must be present, since get throws when the key is missing. It may arrive as a
        // nested object or as a JSON string, which is parsed here; startDate and endDate are then
        // required inside it.
        if (request.get("DATE") instanceof JSONObject)  //No I18N
        {
            date = request.getJSONObject("DATE");   //No I18N
        }
        else
        {
            date = new JSONObject(request.optString("DATE", new JSONObject().toString()));
        }

        this.startTime = date.getLong("startDate"); //No I18N
        this.endTime = date.getLong("endDate"); //No I18N
        this.startIndex = request.optLong("FROM"); //No I18N
        // Paging defaults to the first row and ten rows when FROM or LIMIT is absent.
        this.limit = request.optLong("LIMIT", 10L); //No I18N
        this.timeSlice = date.optString("interval", null);
        // TimeZone.getTimeZone returns GMT for an unrecognised id rather than failing.
        this.timeZone = TimeZone.getTimeZone(request.optString("TIMEZONE", "Asia/Kolkata")); //No I18N
        this.isLimitRestricted = request.optBoolean("isLimitRestricted", false);
        this.viewField = request.optString("VIEWFIELD", null);   //No I18N
        Long userId = null;
        if (request.has("USER_ID"))  //No I18N
        {
            // USER_ID is read through optString, so a numeric or a string value both parse;
            // without it, the current user from UserHandler is used.
            userId = Long.parseLong(request.optString("USER_ID", null));
        }else
        {
            userId = UserHandler.getUserId();
        }
        Locale locale = I18NUtil.getDefaultLocale();
        // When an HTTP request is available, its locale overrides the default for the personalised
        // format lookup.
        if(httpServletRequest!=null)
        {
            locale=httpServletRequest.getLocale();
        }
        JSONObject dateTimeFormat = PersonalizeUtil.getDateTimeFormat(userId, locale);
        this.dateTimeFormat = dateTimeFormat.optString("TIME_FORMAT", null);   //No I18N
        this.query = request.optString("QUERY", "");      //No I18N
        // An empty QUERY is stored as null, so callers test only for null.
        if (query.isEmpty())
        {
            query = null;
        }
        else if(!SearchUtil.isUsingAlternativeDataSource())
        {
            // Order matters: tags are expanded first, so their replacement text is also escaped,
            // and backslashes are doubled before the query engine parses the string. The
            // alternative data source receives the query untouched.
            TagHandler tagHandler = new TagHandler();
            query = tagHandler.checkAndReplace(this.query);
            query = quoteReplacement(query);
            query = SearchQueryEngine.translateToDSQuery(query);
        }
    }

    private static String quoteReplacement(String s)
    {
        // Doubles every backslash and returns the input unchanged when it has none; for example,
        // a\b becomes a\\b.
        if ((s.indexOf('\\') == -1))
        {
            return s;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public boolean getIsLimitRestricted(){
    	return this.isLimitRestricted;
    }
    public HttpServletRequest getHttpRequest()
    {
        return httpServletRequest;
    }

    public JSONObject getRequestJSON()
    {
        return request;
    }

    public String getViewField()
    {
        return viewField;
    }


    public Long getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(Long startIndex)
    {
        this.startIndex = startIndex;
    }

    public long getStartDate()
    {
        return startTime;
    }

    public long getEndDate()
    {
        return endTime;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public String getDateTimeFormat() { return dateTimeFormat; }

    public String getTimeSlice()
    {
        return timeSlice;
    }

    public Long getLimit()
    {
        return limit;
    }

    public void setLimit(Long limit)
    {
        this.limit = limit;
    }

    public void setStringCriteria(String criteria)
    {
        this.query = criteria;
    }

    public String getStringCriteria()
    {
        // setStringCriteria may store an empty string, so it is normalised to null here, matching
        // the constructor.
        if (query != null && query.isEmpty())
        {
            query = null;
        }
        return query;
    }

}
