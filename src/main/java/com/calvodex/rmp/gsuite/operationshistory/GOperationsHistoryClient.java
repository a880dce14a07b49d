/*
 * Serves the restore-history, footer operations-history, stop-restore and restore-steps requests
 * for the Google side. Each handler URL-decodes the JSON in the "req" parameter and passes it to
 * GOperationsHistoryServer or GRestoreUtil. It then writes a GResponse in a finally block, so a
 * response goes out even when decoding or the call throws. One lazily created instance is shared
 * through getInstance. stopRestore also records an audit entry before replying: through
 * ADMPAuditHandler when the product is integrated with ADMP, otherwise through
 * GUtil.fillAuditDetails.
 */
package com.calvodex.rmp.gsuite.operationshistory;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GOperationsHistoryClient {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile GOperationsHistoryClient instance = null;

    private GOperationsHistoryClient()
    { }

    public static GOperationsHistoryClient getInstance()
    {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (GOperationsHistoryClient.class) {
                if (instance == null) {
                    instance = new GOperationsHistoryClient();
                }
            }
        }
        return instance;
    }

    public void getRestoreHistory(HttpServletRequest request, HttpServletResponse response)
    {
        // Starts as an empty GResponse, so if decoding or the server call throws, this empty
        // response is the one written in finally.
        GResponse result = new GResponse();

        try
        {
            // A missing "req" parameter makes URLDecoder.decode throw, and malformed JSON makes
            // the JSONObject constructor throw. Both land in the catch, and the empty result is
            // still written.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            result = GOperationsHistoryServer.getRestoreHistory(params);

        } catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally
        {
            result.writeResponse(response, "rmp.gsuite.restore.history.failed_to_fetch_restore_history");
        }
    }

    public void getOperationsHistoryForFooter(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            result = GOperationsHistoryServer.getOperationsHistoryForFooter(params);

        } catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally
        {
            result.writeResponse(response, "rmp.gsuite.restore.history.failed_to_fetch_restore_history");
        }
    }

    public void stopRestore(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();
        // Stays 0 if decoding or reading RESTORE_IDENTIFIER fails, and the finally block then
        // audits and looks up the job name with that 0.
        long restoreIdentifier = 0L;

        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            restoreIdentifier = params.getLong("RESTORE_IDENTIFIER");

            result = GOperationsHistoryServer.stopRestore(restoreIdentifier);

        } catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally
        {
            // The audit runs in finally, so it happens whether the stop succeeded, failed or
            // threw. It also runs before the response is written, so the result passed to it is
            // the final one.
            if (GeneralUtil.isRMPIntegratedToADMP())
            {
                long accountId = ADMPAuditHandler.getAccountIdRestore(restoreIdentifier);
                ADMPAuditHandler.updateADMPGoogleAudit(100042L, ADMPAuditHandler.getLoginName(request),
                    GAccountUtil.getAccountName(accountId), 98, result, GRestoreUtil.getRestoreJobName(restoreIdentifier));
            } else
            {
                GUtil.fillAuditDetails(GRestoreUtil.getRestoreJobName(restoreIdentifier), 98, result);
            }
            result.writeResponse(response, "rmp.mail.common.operation_failed");
        }
    }

    public void getRestoreSteps(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            // Only the searchQuery value is decoded again here, after the whole req string was
            // already URL-decoded once.
            GeneralUtil.decodeJsonValues(params, "searchQuery");

            GResponse stepsData = GRestoreUtil.getRestoreSteps(params, true);

            // On an unsuccessful lookup nothing is copied, so the client receives an empty
            // response.
            if (stepsData.isSuccessful())
            {
                result.put("summary", stepsData.get("summary"));

                // Nests the rows and their count as steps.restoresteps and steps.count next to
                // summary. getRestoreStepsWithFilter instead puts them flat under steps and
                // STEPS_COUNT, with no summary.
                result.put("steps", new JSONObject().put("restoresteps", stepsData.get("restoresteps"))
                        .put("count", stepsData.get("count")));
            }
        } catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally
        {
            result.writeResponse(response);
        }
    }

    public void getRestoreStepsWithFilter(HttpServletRequest request, HttpServletResponse response)
    {
        GResponse result = new GResponse();

        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            GeneralUtil.decodeJsonValues(params, "searchQuery");

            GResponse stepsData = GRestoreUtil.getRestoreSteps(params, true);

            if (stepsData.isSuccessful())
            {
                result.put("steps", stepsData.get("restoresteps"));
                result.put("STEPS_COUNT", stepsData.get("count"));
            }
        } catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally
        {
            result.writeResponse(response);
        }
    }
}
