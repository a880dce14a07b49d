/*
 * Serves the tag endpoints in the same way as the search API: each public method builds an
 * anonymous TagRequestHandler whose execute makes one TagHandler call, and getResult writes the
 * JSON reply. Unlike the search handler, it reads its input from the upper-case "REQUEST"
 * parameter, creates a TagHandler per request, and ends a successful execute by setting the status
 * from its status field. Every endpoint calls SearchUtil.restrictGuest before touching tags.
 */
package com.calvodex.ads.fw.common.search.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TagAPI
{
    private static final Logger LOGGER = Logger.getLogger(TagAPI.class.getName());
    /**
     * Volatile for the double-checked locking in getInstance, as in the search API.
     */
    private static volatile TagAPI instance = null;
 
    private TagAPI()
    {
    }
 
    public static TagAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (TagAPI.class)
            {
                if (instance == null)
                {
                    instance = new TagAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Per-request base: the constructor creates the TagHandler and client I/O and parses REQUEST,
     * then getResult runs execute and writes the reply, mapping exceptions to status codes.
     */
    abstract class TagRequestHandler
    {
        HttpServletRequest httpServletRequest;
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        /**
         * Applied as the status after execute returns normally; no handler shown assigns it, so a
         * success reports code 0.
         */
        int status = 0;
        JSONObject reqJSONObject;
        /**
         * Created first in the constructor, so every execute body can use it.
         */
        TagHandler tagHandler;

        TagRequestHandler(HttpServletRequest req, HttpServletResponse res)
        {
        	this.tagHandler = new TagHandler();
            this.requestHandler = new ClientRequestHandler(req, res);
            this.requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            this.responseBuilder = new ResponseBuilder();
            this.httpServletRequest = req;
            // The parameter name is upper case here, unlike the search API's "request".
            String request = this.requestHandler.getRequestParameter("REQUEST");
            if (request != null)
            {
            	// Malformed JSON throws here, outside the try in getResult, so it reaches the
            	// caller of the public method.
            	this.reqJSONObject = new JSONObject(request);
            }
        }

        abstract void execute() throws Exception;

        public String getResult() throws IOException
        {
            try
            {
                execute();
                // Set after execute, so it replaces any status an execute body put on
                // responseBuilder.
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(this.status));
            }
            catch (BaseStatusCode e)
            {
                this.responseBuilder.setStatus(e);
            }
            catch (JSONException e)
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            catch (Exception e)	// Other unknown exceptions
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
            // Runs after success and after each caught exception, writing the reply with its
            // message resolved in the request's locale.
            this.requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            return null;
        }
    }
    
    /**
     * For the UI, Adds new tag.
     */
    public String add(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// A missing NAME or CRITERIA is passed as null, while a missing NOTE becomes the
				// empty string that optString returns by default; nothing is added to the reply.
				this.tagHandler.addTag(this.reqJSONObject.optString("NAME", null), this.reqJSONObject.optString("NOTE"), this.reqJSONObject.optString("CRITERIA", null));
            }
        }.getResult();
    }
    
    /**
     * For the UI, shows the tag details via tag id (TAG_ID)
     */
    public String show(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// getLong throws JSONException on a missing TAG_ID, which is reported as 7427; the
				// tag goes under the key TAG.
				this.responseBuilder.addKeyPair("TAG", this.tagHandler.getTag(Long.valueOf(this.reqJSONObject.getLong("TAG_ID"))));
            }
        }.getResult();
    }
    
    /**
     * For the UI, gets the tag criteria via tag id (TAG_ID)
     */
    public String getCriteria(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// Same TAG_ID lookup as show, with the result under CRITERIA.
				this.responseBuilder.addKeyPair("CRITERIA", this.tagHandler.getCriteria(Long.valueOf(this.reqJSONObject.getLong("TAG_ID"))));
            }
        }.getResult();
    }
    
    /**
     * For the UI, gets the tag note details via tag id (TAG_ID)
     */
    public String getNotes(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// Same TAG_ID lookup, with the result under NOTE_DETAILS.
				this.responseBuilder.addKeyPair("NOTE_DETAILS", this.tagHandler.getNoteDetails(Long.valueOf(this.reqJSONObject.getLong("TAG_ID"))));
            }
        }.getResult();
    }
    
    /**
     * For the UI, Update the Tag criteria via id (ID)
     */
    public String update(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// Reads the key ID, not TAG_ID as show and edit do; a missing CRITERIA is passed
				// as null.
				this.tagHandler.update(this.reqJSONObject.getLong("ID"), this.reqJSONObject.optString("CRITERIA", null));
            }
        }.getResult();
    }
    
    /**
     * For the UI, Edit the Tag via tag id (TAG_ID)
     */
    public String edit(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// When missing, NOTE becomes the empty string, CRITERIA becomes null and
				// IS_EDITABLE becomes false, while TAG_ID is required.
				this.tagHandler.editTag(this.reqJSONObject.getLong("TAG_ID"), this.reqJSONObject.optString("NOTE"), this.reqJSONObject.optString("CRITERIA", null), this.reqJSONObject.optBoolean("IS_EDITABLE"));
            }
        }.getResult();
    }
    
    /**
     * For the UI, delete the note from the note details.
     */
    public String delete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        return new TagRequestHandler(req, resp)
        {
            @Override
            void execute() throws Exception
            {
				SearchUtil.restrictGuest();
				// The type argument is fixed to ADSTagNote, and the ID key is required.
				this.tagHandler.delete(this.reqJSONObject.getLong("ID"), "ADSTagNote");
            }
        }.getResult();
    }
}
