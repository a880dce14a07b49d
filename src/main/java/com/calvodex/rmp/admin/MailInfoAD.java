package com.calvodex.rmp.admin;

import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.errors.RMPErrorId;

import org.json.JSONObject;

public class MailInfoAD
{
    /**
     * The reason for a status code (StatusId or RMPErrorId) as errorMessage, with the code as
     * statusId.
     */
    public static JSONObject getErrorMessageFromStatusId(long statusId)
    {
        String message;
        // RMPErrorId is checked first, so a code known to both gets its RMPErrorId message.
        RMPErrorId errorId = RMPErrorId.fromValue(statusId);
        if (errorId != null)
        {
            message = errorId.message;
        }
        else if (statusId == StatusId.InvalidCredentials.value)
        {
            message = "The user name or password is incorrect.";
        }
        else if (statusId == StatusId.AccessDeniedCredentials.value || statusId == StatusId.AccessDenied.value)
        {
            message = "Access is denied. The account does not have the required permissions.";
        }
        else if (statusId == StatusId.ServerNotOperational.value)
        {
            message = "The server is not operational.";
        }
        else if (statusId == StatusId.AuthenticationProblem.value)
        {
            message = "Authentication with the domain failed.";
        }
        else
        {
            // An unknown code gets the generic message but keeps its own statusId.
            message = RMPErrorId.UNKNOWN_ERROR.message;
        }
        return new JSONObject().put("statusId", statusId).put("errorMessage", message);
    }
}
