/*
 * Serves the search screen's JSON endpoints. Each public method builds an anonymous
 * SearchRequestHandler whose execute body does one job, then returns that handler's getResult,
 * which runs the body and writes the JSON reply. The handler's constructor sets the JSON content
 * type and parses the "request" parameter into reqJSONObject for the body to read. Work is passed
 * on to SearchHandler, SaveSearchHandler, FieldSelectionHandler and SearchUtil, whose results go
 * into a per-request ResponseBuilder. Exceptions are turned into status codes in one place, and
 * callers share one SearchAPI obtained through getInstance.
 */
package com.calvodex.ads.fw.common.search.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.handlers.FieldSelectionHandler;
import com.calvodex.ads.fw.common.search.handlers.SaveSearchHandler;
import com.calvodex.ads.fw.common.search.util.SavedSearchUtil;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAPI
{
    private final static Logger LOGGER = Logger.getLogger(SearchAPI.class.getName());

    /**
     * Volatile so that a thread which sees a non-null value in the unlocked check of getInstance
     * also sees a fully constructed object.
     */
    private static volatile SearchAPI instance = null;
 
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private SearchAPI()
    {
    }
 
    public static SearchAPI getInstance()
    {
        // The first check skips the lock once the instance exists, so later calls cost only a
        // volatile read.
        if (instance == null)
        {
            synchronized (SearchAPI.class)
            {
                // The second check, under the lock, stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null)
                {
                    instance = new SearchAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Base for the per-endpoint handlers: the constructor prepares client I/O and parses input,
     * and getResult runs execute and writes the reply. It is an inner class, so each anonymous
     * subclass is tied to the SearchAPI instance whose method created it. A new handler and a new
     * ResponseBuilder are made for every call, so no response state carries over between requests.
     */
    abstract class SearchRequestHandler
    {
        HttpServletRequest httpServletRequest;
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        /**
         * Stays null when the request has no "request" parameter; an execute body that
         * dereferences it then throws, and getResult reports this through its generic catch as
         * status 65535.
         */
        JSONObject reqJSONObject;

        SearchRequestHandler(HttpServletRequest req, HttpServletResponse res)
        {
            requestHandler = new ClientRequestHandler(req, res);
            // Set in the constructor before any execute body runs, so error replies are sent as
            // JSON too.
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            this.responseBuilder = new ResponseBuilder();
            httpServletRequest = req;
            String request = this.requestHandler.getRequestParameter("request");
            if (request != null)
            {
                // Malformed JSON throws JSONException here, in the constructor and outside the try
                // in getResult, so it reaches the caller of the public method instead of becoming
                // status 7427.
                reqJSONObject = new JSONObject(request);
            }
        }

        /**
         * Does the endpoint's work and puts its result, or its own status, into responseBuilder;
         * anything it throws is turned into a status by getResult.
         */
        abstract void execute() throws Exception;

        /**
         * Runs the request and writes its JSON result to the client.
         * Instead of failing silently, writes formatted exception messages as response to client.
         *
         * @return always null, the response is written directly
         * @throws IOException if the response cannot be written
         */
        public String getResult() throws IOException
        {
            try
            {
                execute();
            }
            catch (BaseStatusCode e)
            {
                // A thrown BaseStatusCode is itself the status to report, so it is set as it is
                // and not logged.
                this.responseBuilder.setStatus(e);
            }
            catch (JSONException e)
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // JSON errors inside execute, such as getString or getLong on a key missing from
                // reqJSONObject, are logged and reported as status 7427.
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            catch (Exception e)	// Other unknown exceptions
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Any other exception is logged and reported as status 65535; this catch has to
                // stay after the two narrower ones.
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
            // Runs after success and after each caught exception, so every such path ends in one
            // write. The status message is resolved in the request's locale just before writing.
            this.requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            return null;
        }
    }
    
    /**
     * For the UI, gives the table data.
     */
    public String getTableData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                // The last argument is the only thing that differs between the table, graph (2)
                // and top/least (3) endpoints, which all make the same SearchHandler call.
                SearchRequest searchRequest = new SearchRequest(this.reqJSONObject, this.httpServletRequest, 1);
                JSONObject response = new SearchHandler().handle(searchRequest);
                this.responseBuilder.setResponse(response);
            }
        }.getResult();
    }
    
    /**
     * For the UI, gets the data required for graph view.
     */
    public String getGraphData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
            	SearchRequest searchRequest = new SearchRequest(this.reqJSONObject, this.httpServletRequest, 2);
                JSONObject response = new SearchHandler().handle(searchRequest);
                this.responseBuilder.setResponse(response);
            }
        }.getResult();
    }
    
    /**
     * For the UI, gets the data required for top and least.
     */
    public String getTopLeast(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
            	SearchRequest searchRequest = new SearchRequest(this.reqJSONObject, this.httpServletRequest, 3);
                JSONObject response = new SearchHandler().handle(searchRequest);
                this.responseBuilder.setResponse(response);
            }
        }.getResult();
    }
    
    /**
     * For the UI, gets the initialization data.
     */
    public String getInitialData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                // Does not read reqJSONObject, so this endpoint also works without a "request"
                // parameter.
                JSONObject response = SearchUtil.getInitialData();
                this.responseBuilder.setResponse(response);
            }
        }.getResult();
    }
    
    /**
     * For the UI, saves the logged in user's searches.
     */
    public String saveSearch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
            	// Called before anything is saved; if it throws, nothing below runs and getResult
            	// reports the exception.
            	SearchUtil.restrictGuest();
                // getJSONObject throws JSONException when INPUTS is missing or is not an object,
                // which is reported as 7427.
                JSONObject inputs = reqJSONObject.getJSONObject("INPUTS");
                SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
                saveSearchHandler.saveSearch(inputs);
                // The list is read after the save, so the reply reflects it.
                this.responseBuilder.addKeyPair("SAVED_SEARCHES", saveSearchHandler.getAllSavedSearch());
            }
        }.getResult();
    }
    
    /**
     * For the UI, deletes the logged in user's searches.
     */
    public String deleteSearch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
            	SearchUtil.restrictGuest();
                SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
                // SID and TYPE are both required; a missing key throws JSONException before
                // anything is deleted.
                saveSearchHandler.deleteSavedSearch(reqJSONObject.getLong("SID"), reqJSONObject.getString("TYPE"));
                // Read after the delete, so the returned list reflects it.
                this.responseBuilder.addKeyPair("SAVED_SEARCHES", saveSearchHandler.getAllSavedSearch());
                // Only the exact TYPE "SavedSearch" picks the saved-search message; any other
                // value gets the share message.
                if (reqJSONObject.getString("TYPE").equals("SavedSearch"))
                {
                    this.responseBuilder.setCustomStatusMsg("ads_search_ss_save_successmsg_deleted_successfully");
                }
                else
                {
                    this.responseBuilder.setCustomStatusMsg("ads_search_ss_share_successmsg_deleted_successfully");
                }
            }
        }.getResult();
    }
    
    /**
     * For the UI, saves the user selected field selection details.
     */
    public String saveFieldSelectionDetails(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                JSONObject response = new JSONObject();
                FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
                // Without SELECTED_FIELDS nothing is updated and an empty object is returned.
                if (reqJSONObject.has("SELECTED_FIELDS"))
                {
                    // The value is read as a string and parsed again, so either a nested object or
                    // a JSON string is accepted; the default never applies, because has() was
                    // checked first.
                    fieldSelectionHandler.updateSelColumns(new JSONObject(reqJSONObject.optString("SELECTED_FIELDS",new JSONObject().toString())));
                    // Read back after the update, so the reply shows the selection just stored.
                    response.put("SELECTED_FIELDS", fieldSelectionHandler.getFormattedSelectedLogTypeVsFields());
                }
                this.responseBuilder.setResponse(response);
            }
        }.getResult();
    }
    
    /**
     * For the UI, returns the field selection details based on the selected saved search.
     */
    public String applySavedSearch(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
                // Without SID, execute sets nothing and the reply carries only responseBuilder's
                // default status.
                if (reqJSONObject.has("SID"))
                {
                    Long savedSearchId = reqJSONObject.getLong("SID");
                    // An id that fails validation gets status 7426 and a message key, with no
                    // exception; since execute then returns normally, getResult keeps that status.
                    if (SavedSearchUtil.validateSSId(savedSearchId))
                    {
                        // Called on the same handler before getFormattedFieldDetails, which is
                        // read next.
                        fieldSelectionHandler.updateSelColumns(savedSearchId);
                        JSONObject response = fieldSelectionHandler.getFormattedFieldDetails();
                        //For Saving Search Preferences
                        JSONObject adsSavedSearchPreferences = SearchUtil.updateADSSearchPreferences(savedSearchId.toString());
                        response.put("SAVED_SEARCH_PREFERENCES", adsSavedSearchPreferences);
                        this.responseBuilder.setResponse(response);
                    }
                    else
                    {
                        this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                        this.responseBuilder.setCustomStatusMsg("ads_search_ss_errormsg_cannot_be_shown");
                    }
                }
            }
        }.getResult();
    }
    
    /**
     * For the UI, returns the initial logtypes and fields to show.
     */
    public String getFSLogTypesAndFields(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                // A fresh FieldSelectionHandler with no update call, unlike applySavedSearch;
                // reqJSONObject is not read.
                FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
                JSONObject response = fieldSelectionHandler.getFormattedFieldDetails();
                this.responseBuilder.setResponse(response);
            }
        }.getResult();
    }
    
    /**
     * For the UI, gets the search details for the given search id (sid)
     */
    public String getSearchDetails(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
                // A missing SID throws JSONException, which is reported as 7427.
                this.responseBuilder.setResponse(saveSearchHandler.getSavedSearchDetails(reqJSONObject.getLong("SID")));
            }
        }.getResult();
    }

    /**
     * For the UI, shares the logged in user's searches.
     */
    public String shareSearch(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                // Non-admins get status 7426 and nothing is shared; this check is the only gate,
                // and no restrictGuest call is made.
                if (UserHandler.isAdmin())
                {
                    SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
                    this.responseBuilder.setResponse(saveSearchHandler.shareSearch(reqJSONObject));
                }
                else
                {
                    this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                }
            }
        }.getResult();
    }
    
    /**
     * For the UI, revoke shares the logged in user's searches.
     */
    public String revokeShareSearch(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                // Same admin gate as shareSearch.
                if (UserHandler.isAdmin())
                {
                    SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
                    this.responseBuilder.setResponse(saveSearchHandler.revokeShareSearch(reqJSONObject));
                }
                else
                {
                    this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                }
            }
        }.getResult();
    }

    /**
     * Stores preferences taken from the request; no response body is set, so the reply carries
     * only a status.
     */
    public String saveSearchPreferences(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        return new SearchRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
                SearchUtil.saveSearchPreferences(this.reqJSONObject);
            }
        }.getResult();
    }
}
