/*
 * Handles the account-configuration requests: each handler reads its input from the request,
 * passes it to the matching GAccountConfigurationServer call and writes the resulting GResponse in
 * a finally block, together with a fallback message key. Inputs come either from the raw parameter
 * map (add/update) or from a JSON "req" parameter, which is URL-decoded for the read-only
 * handlers. Handlers that change state (add/update, delete, refresh) run demoCheck first and, in
 * finally, record an audit entry through ADMPAuditHandler when integrated, or through
 * GUtil.fillAuditDetails otherwise. The single instance is created lazily and holds no state.
 */
package com.calvodex.rmp.gsuite.accountconfiguration;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GAccountConfigurationClient
{
    /**
     * Volatile so that threads reading it outside the lock in getInstance see a fully constructed
     * object.
     */
    private static volatile GAccountConfigurationClient instance = null;

    private GAccountConfigurationClient()
    {

    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * passed the first check from each creating an instance.
     */
    public static GAccountConfigurationClient getInstance()
    {
        if(instance == null)
        {
            synchronized (GAccountConfigurationClient.class)
            {
                if (instance == null)
                {
                    instance = new GAccountConfigurationClient();
                }
            }
        }
        return instance;
    }

    public void addNewAccount(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();
        JSONObject params = new JSONObject();

        Map<String, String[]> parameters = request.getParameterMap();
        // The presence of ACCOUNT_ID alone chooses update over add, and this flag also picks the
        // server call, the audit code (83 vs 82) and the failure message key.
        boolean editOperation = parameters.containsKey("ACCOUNT_ID");

        try
        {
            // In demo mode this throws DisabledInDemoException, which is caught below, so nothing
            // is saved but finally still audits and writes the unchanged result.
            result.demoCheck();
            params.put("SESSION_ID", GeneralUtil.getSessionId(request));

            if(editOperation)
                params.put("ACCOUNT_ID", Long.parseLong(parameters.get("ACCOUNT_ID")[0]));

            // A new account always sends the uploaded credentials file; an edit sends
            // CREDENTIALS_FILE only when FILE_UPLOADED is present.
            if (!editOperation || parameters.containsKey("FILE_UPLOADED"))
                params.put("CREDENTIALS_FILE", GeneralUtil.getFileFromRequest(request, "uploadedfile"));

            // If neither EMAIL_ID nor ADMIN_EMAIL_ID is sent, get returns null and the index
            // throws, which is logged by the generic catch.
            if(parameters.containsKey("EMAIL_ID"))
            {
                params.put("USER_ID", parameters.get("EMAIL_ID")[0]);
            }
            else
            {
                params.put("USER_ID", parameters.get("ADMIN_EMAIL_ID")[0]);

                params.put("SERVICE_ACCOUNT_USER_ID", parameters.get("SERVICE_ACCOUNT_USER_ID")[0]);
            }

            result = editOperation ? GAccountConfigurationServer.updateAccount(params) : GAccountConfigurationServer.addNewAccount(params);
        }
        catch (GResponse.DisabledInDemoException e)
        {
            // DISABLED IN DEMO
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            if (GeneralUtil.isRMPIntegratedToADMP())
            {
                // optLong gives 0 when ACCOUNT_ID was never put (an add, or a failed parse), so
                // the audit name is looked up for id 0 in that case.
                ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.optLong("ACCOUNT_ID")), editOperation ? 83 : 82, result);
            }
            else
            {
                GUtil.fillAuditDetails(GAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")), editOperation ? 83 : 82, result);
            }

            result.writeResponse(response, editOperation ? "rmp.gsuite.configuration.failed_to_update_account" : "rmp.gsuite.configuration.failed_to_configure_account");
        }
    }

    public void getAccountDetails(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException
    {
        GResponse result = new GResponse();

        try
        {
            // A missing req makes decode throw; that is caught, and the empty GResponse is written
            // with the fetch-failure key.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            result = GAccountConfigurationServer.getAccountDetails(params.getLong("ACCOUNT_ID"));
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_account_details");
        }
    }

    public void getConfiguredAccounts(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            long loginId = GeneralUtil.getLoginIdFromSession(request.getSession());
            // put replaces any loginId the client sent, so the value always comes from the
            // session.
            params.put("loginId", loginId);

            result = GAccountConfigurationServer.getConfiguredAccounts(params);
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_account_details");
        }
    }

    public void deleteAccount(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        // Parsed before the try and not URL-decoded, so a missing or malformed req leaves the
        // method by exception with no audit and no response written.
        JSONObject params = new JSONObject(request.getParameter("req"));

        try
        {
            result.demoCheck();
            result = GAccountConfigurationServer.deleteAccount(params.getLong("ACCOUNT_ID"));
        }
        catch (GResponse.DisabledInDemoException e)
        {
            // DISABLED IN DEMO
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            if (GeneralUtil.isRMPIntegratedToADMP())
            {
                ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.getLong("ACCOUNT_ID")), 85, result, result.optString("ACCOUNT_NAME", ""));
            }
            else
            {
                // The audit name comes from ACCOUNT_NAME in the server result, defaulting to an
                // empty string when the call failed or was skipped.
                GUtil.fillAuditDetails(result.optString("ACCOUNT_NAME", ""), 85, result);
            }

            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_delete_account");
        }
    }

    public void refreshAccount(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        JSONObject params = new JSONObject();

        try
        {
            result.demoCheck();

            // Assigned only after demoCheck passes, so in demo mode params stays empty and the
            // finally block audits with id 0.
            params = new JSONObject(request.getParameter("req"));

            // Returning here still runs finally, so the busy failure is audited under code 84 and
            // written to the client.
            if (!GUtil.hasInterruptedUpdatesCompleted())
            {
                result.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
                return;
            }

            result = GAccountConfigurationServer.refreshAccount(params.getLong("ACCOUNT_ID"), GeneralUtil.getSessionId(request));
        }
        catch (GResponse.DisabledInDemoException e)
        {
            // DISABLED IN DEMO
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            if (GeneralUtil.isRMPIntegratedToADMP())
            {
                ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.optLong("ACCOUNT_ID")), 84, result);
            }
            else
            {
                GUtil.fillAuditDetails(GAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")), 84, result);
            }

            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_refresh_account");
        }
    }

    public void getUsers(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The three names are passed through as the user fields getUsers works with.
            result = GAccountConfigurationServer.getUsers(params, "DISPLAY_NAME", "PRIMARY_EMAIL", "TYPE");
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
        }
    }
}
