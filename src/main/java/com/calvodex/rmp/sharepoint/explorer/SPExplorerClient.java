/*
 * Serves explorer data over HTTP through Struts dispatch. Each public handler reads the request
 * parameter req, URL-decodes it as UTF-8 and parses it as a JSON object. It then passes that
 * object to the SPExplorerServer method of the same name and prints the result as a UTF-8 JSON
 * body. The class has no fields, so calls share no state and may come in any order. Every handler
 * returns null and catches its own failures, writing them to the sharepoint or msTeams log.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.common.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SPExplorerClient extends DispatchAction {

    /**
     * Passes true for both boolean arguments of SPExplorerServer.getLists; getChannelsList passes
     * the same pair to its server call.
     */
    public ActionForward getLists(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            // A missing req parameter makes URLDecoder.decode throw, and text that is not a JSON
            // object makes the constructor throw; either one jumps to the catch before any header
            // or body is written.
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The content type is set only after parsing succeeds, so a failed parse leaves it
            // unset.
            resp.setContentType("application/json;charset=utf-8");
			// Calling toString on the result throws if the server returns null; the catch then
			// logs it and nothing is printed.
			resp.getWriter().print(SPExplorerServer.getLists(jsonReq, true, true).toString());
        } catch (Exception e) {
            // The exception is logged with its full stack trace and not rethrown, so no body is
            // written and no error status is set here.
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getLists: " + LogWriter.getStackTrace(e));
        }
        // Null tells Struts that the response is already complete, so it forwards to no view.
        return null;
    }

    /**
     * Same flow as getLists, but for channel lists, and failures go to the msTeams log.
     */
    public ActionForward getChannelsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getChannelsList(jsonReq, true, true).toString());
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SPExplorerClient.getChannelsLists: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Unlike getLists, this server call takes only the parsed request.
     */
    public ActionForward getListItems(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getListItems(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getListItems: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getChannelItems(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getChannelItems(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SPExplorerClient.getChannelItems: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getPermissionsData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			// The server result is printed without toString; PrintWriter.print writes any object
			// through its string form.
			resp.getWriter().print(SPExplorerServer.getPermissionsData(jsonReq));
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getPermissionsData: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getListFields(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getListFields(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getListFields: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getChannelFields(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getChannelFields(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SPExplorerClient.getChannelFields: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getChannelFileFields(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getChannelFileFields(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SPExplorerClient.getChannelFileFields: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Fetches channel files with SPExplorerServer.getListItems, the same call getListItems uses,
     * but a failure in that call yields a placeholder reply instead of no body.
     */
    public ActionForward getChannelFiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Starts as an empty object so that the inner catch has something to mark when the
            // server call throws before the assignment.
            JSONObject responseObj = new JSONObject();
			try {
				//On failure, reply with an object holding the key NO_ITEMS_AVAILABLE instead of an error.
				responseObj = SPExplorerServer.getListItems(jsonReq);
			} catch (Exception e) {
				// Only the message is logged here, without the stack trace that the outer catch
				// records.
				LogWriter.msTeams.severe("Exception in SPExplorerClient.getChannelFiles: " + e.getMessage());
				// Because the failed call never assigned responseObj, it is still the empty
				// object, so the reply becomes {"NO_ITEMS_AVAILABLE":true}.
				responseObj.put("NO_ITEMS_AVAILABLE", true);
			}
			resp.getWriter().print(responseObj.toString());
        }  catch (Exception e) {
            // Reached only when parsing req, getting the writer or printing fails, since errors
            // from the server call are handled inside.
            LogWriter.msTeams.severe("Exception in SPExplorerClient.getChannelFiles: " + LogWriter.getStackTrace(e));
        }
        return null;
    }


    /**
     * Same flow as the other handlers, for getPostChats; failures go to the msTeams log.
     */
    public ActionForward getPostChats(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getPostChats(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SPExplorerClient.getPostChats: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getListItemVersions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getListItemVersions(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getListItemVersions: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getListItemAttachments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getListItemAttachments(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getListItemAttachments: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getLiveLists(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getLiveLists(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getLiveLists: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getWebProperties(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getWebProperties(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getWebProperties: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getLatestBackupOperation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject jsonReq = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(SPExplorerServer.getLatestBackupOperation(jsonReq).toString());
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPExplorerClient.getLatestBackupOperation: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Asks SPExplorerServer to delete temporary attachments; nothing is printed, so the reply has
     * no body even on success.
     */
    public ActionForward deleteTempAttachements(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
			// The parsed object is not kept, but the parse still gates the call: a missing or
			// malformed req throws here and the delete is skipped.
			new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			SPExplorerServer.deleteTempAttachements();
		} catch (Exception e) {
				LogWriter.sharepoint.severe("Exception in SPExplorerClient.deleteTempAttachements: " + LogWriter.getStackTrace(e));
			}
        return null;
    }
    /**
     * Same steps as deleteTempAttachements, but calls
     * SPExplorerServer.deleteMSTeamsTempAttachments; its errors go to the sharepoint log.
     */
    public ActionForward deleteMSTeamsTempAttachments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
			new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			SPExplorerServer.deleteMSTeamsTempAttachments();
		} catch (Exception e) {
				LogWriter.sharepoint.severe("Exception in SPExplorerClient.deleteMSTeamsTempAttachments: " + LogWriter.getStackTrace(e));
			}
        return null;
    }


}
