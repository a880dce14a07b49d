/*
 * Serves tag requests. Each public method reads a JSON object from the REQUEST parameter, passes
 * its fields to a new TagHandler, and writes one response through ClientRequestHandler. All seven
 * methods share the same shape: a BaseStatusCode thrown by the handler becomes the response
 * status, any other exception becomes status 65535, and the status message is resolved for the
 * request locale before it is written. Callers reach the class through getInstance, and every
 * method returns null because the response has already been written.
 */
package com.calvodex.ads.fw.common.search.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAPI {

    private static final Logger LOGGER = Logger.getLogger(TagAPI.class.getName());
    /**
     * Being volatile lets a thread that reads a non-null instance outside the lock see a fully
     * built object, which the double-checked getInstance relies on.
     */
    private static volatile TagAPI instance = null;

    private TagAPI() {
    }

    /**
     * The first check runs without the lock so later calls skip synchronization. The second check,
     * inside the lock, stops two racing first calls from each creating an instance.
     */
    public static TagAPI getInstance() {
        if (instance == null) {
            synchronized (TagAPI.class) {
                if (instance == null) {
                    instance = new TagAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Adds a tag from NAME, NOTE, USER_INFO and CRITERIA. NOTE uses optString without a default,
     * so it becomes an empty string when absent, while the other three become null.
     */
    public String add(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            tagHandler.addTag(request.optString("NAME", null), request.optString("NOTE"), request.optString("USER_INFO", null), request.optString("CRITERIA", null));
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        // Runs on success and failure alike. On success no status was set here, so the builder's
        // own default applies.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the tag for TAG_ID under the TAG key. getLong throws when TAG_ID is absent or not a
     * number, and the general handler reports that as 65535.
     */
    public String show(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            JSONObject responseData = tagHandler.getTag(Long.valueOf(request.getLong("TAG_ID")));
            responseBuilder.addKeyPair("TAG", responseData);
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Does the same lookup as show, but returns the tag's criteria under the CRITERIA key.
     */
    public String getCriteria(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            JSONObject responseData = tagHandler.getCriteria(Long.valueOf(request.getLong("TAG_ID")));
            responseBuilder.addKeyPair("CRITERIA", responseData);
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the note details for TAG_ID as an array under the NOTE_DETAILS key.
     */
    public String getNotes(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            JSONArray responseData = tagHandler.getNoteDetails(Long.valueOf(request.getLong("TAG_ID")));
            responseBuilder.addKeyPair("NOTE_DETAILS", responseData);
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Passes a required numeric ID, plus optional TABLE_NAME, COLUMN_NAME and VALUE, to
     * TagHandler.update. The optional fields arrive as null when absent, and the key read here is
     * ID, not TAG_ID.
     */
    public String update(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            tagHandler.update(request.getLong("ID"), request.optString("TABLE_NAME", null), request.optString("COLUMN_NAME", null), request.optString("VALUE", null));
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
    
    /**
     * Edits the tag for TAG_ID. When absent, NOTE becomes an empty string, IS_EDITABLE false, and
     * USER_INFO and CRITERIA null. Unlike add, it reads no NAME.
     */
    public String edit(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            tagHandler.editTag(request.getLong("TAG_ID"), request.optString("NOTE"), request.optString("USER_INFO", null), request.optString("CRITERIA", null), request.optBoolean("IS_EDITABLE"));
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Sends ID and TABLE_NAME to TagHandler.delete. TABLE_NAME is null when absent, and a missing
     * ID fails before the handler is called.
     */
    public String delete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            TagHandler tagHandler = new TagHandler();
            tagHandler.delete(request.getLong("ID"), request.optString("TABLE_NAME", null));
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "BaseStatusCode Exception :", bsc);
        } catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception at TagAPI :", exp);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

}
