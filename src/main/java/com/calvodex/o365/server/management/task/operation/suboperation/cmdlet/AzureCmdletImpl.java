package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import org.json.JSONObject;

/**
 * Runs cmdlets through the Azure AD PowerShell session held by the session info.
 */
public class AzureCmdletImpl extends CmdletImpl {

	public AzureCmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(executionId, cmdlet, sessionInfo, containsMacro);
	}

	@Override
	public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result) throws Exception {
		NativeException nativeException = new NativeException();
		// Without an Azure session no cmdlet runs, and the result only carries the not-configured
		// error key.
		if (getSessionInfo().hasSession(O365SessionHandler.SessionType.AZURE)) {
			updateResult(PSNativeHandler.executeAzureADCommandSyncHashTable(constructCmdlet(inputObj, result), getOutputParamsAsArray(), getSessionInfo().credential.getCreds(),
					getSessionInfo().getSessionId(O365SessionHandler.SessionType.AZURE).toString(), nativeException), nativeException, result, inputObj);
		} else {
			updateErrorResult(result, "aad.config.error.account_not_configured");
		}
		return result;
	}

	@Override
	public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception {
		// validate() runs first and its return value is ignored. Only an exception it throws stops
		// the run.
		validate(inputObj, result);
		return executeOperationWithOutValidation(inputObj, result);
	}
}
