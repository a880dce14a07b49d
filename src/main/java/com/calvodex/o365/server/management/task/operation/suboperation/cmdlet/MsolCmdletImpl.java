/*
 * Runs cmdlets through an MSOnline PowerShell session. executeOperation validates the input first
 * and then delegates to executeOperationWithOutValidation. When the session exists, that method
 * builds the cmdlet and executes it through PSNativeHandler with the session's credentials, the
 * MSOL session id and the output parameter names, then hands the returned table to updateResult.
 * Without an MSOL session it records an error message in result instead of running anything.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import org.json.JSONObject;

public class MsolCmdletImpl extends CmdletImpl {
	
	public MsolCmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(executionId, cmdlet, sessionInfo, containsMacro);
	}
	
	@Override
	public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result) throws Exception {
		// The same NativeException instance is passed to the native call and then to updateResult
		// together with the call's output.
		NativeException nativeException = new NativeException();
		if (!getSessionInfo().hasSession(O365SessionHandler.SessionType.MSOL)) {
			O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForAccountID(getAccountId());
			// A non-empty USER_NAME in the account's stored credentials selects the no-MSOL-module
			// message; a missing or empty one selects the account-not-configured message.
			if ((credential.getCreds().get("USER_NAME") != null) && (!credential.getCreds().get("USER_NAME").toString().isEmpty())) {
				updateErrorResult(result, "o365.notification_center.no_msol_module");
			} else {
				updateErrorResult(result, "aad.config.account.not_configured");
			}
		} else {
			updateResult(PSNativeHandler.executeMSOnlineCommandSyncHashTable(constructCmdlet(inputObj, result), getOutputParamsAsArray(),getSessionInfo().credential.getCreds(), getSessionInfo().getSessionId(O365SessionHandler.SessionType.MSOL).toString(), nativeException), nativeException, result, inputObj);
		}
		return result;
	}

	@Override
	public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception {
		// Validation must come first here, whereas the per-group subclasses call
		// executeOperationWithOutValidation directly after their own setup.
		validate(inputObj, result);
		return executeOperationWithOutValidation(inputObj, result);
	}
}
