/*
 * Runs Office 365 PowerShell commands (MSOnline, AzureAD and Teams) for a tenant, reshapes their
 * output, builds license-assignment scripts and looks up users in the local O365Users table. Most
 * command paths follow the same chain: tenant ID to WAAD domain ID to account ID to credential,
 * then a session of the needed type from PSNativeHandler, then the command, with errors collected
 * in a NativeException whose first error becomes the message. The execute methods return a
 * Hashtable with ERROR_MESSAGE, IS_ERROR and RESULT_DATA. Helpers such as getMFAStatus, the
 * membership readers and the SKU and domain readers call these and turn the result into Properties
 * or JSON. The only shared state is the static logger.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class O365CommandExecutor {

	/**
	 * Shared by every method; failures and DEBUG-level runs are written here at INFO, and the SKU
	 * and domain responses at FINE.
	 */
	private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

	static {
		// Runs the MSOnline module check once when the class loads; the returned value is
		// discarded.
		isModuleAvailable("MSOnline");
	}

	/**
	 * Teams commands need a credential with a non-empty USER_NAME. Without one, the policy package
	 * error key is returned and no session is opened. If an exception occurs, it is printed and
	 * IS_ERROR is set to true with the common failure key as the message.
	 */
	public static Hashtable<String, Object> executeMSTeamsCommand(String cmdScript, String o365TenantID,String[] selectColumns) {
		String message = "";
		NativeException nativeException = new NativeException();
		Hashtable<String, Object> resultHash = new Hashtable<String, Object>();
		List data = new ArrayList<>();
		boolean error=Boolean.FALSE;
		try {
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
			O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
			Properties credProps = credentials.getCreds();
			// A credential with no USER_NAME key makes get return null, so equals throws; the
			// catch below then reports the common failure key rather than the policy package key.
			if (!credProps.get("USER_NAME").equals("")) {
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials,Boolean.TRUE, new O365SessionHandler.SessionType[] { O365SessionHandler.SessionType.TEAMS });
				if (sessionInfo != null) {
					// The Teams call takes the raw credential properties and the session ID as a
					// string, plus the proxy setting held by PSNativeHandler; if no session is
					// acquired, data stays an empty list and only the NativeException check below
					// can flag an error.
					data=PSNativeHandler.executeTeamsCommandSyncList(cmdScript, selectColumns, credentials.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.TEAMS).toString(), nativeException, PSNativeHandler.proxyConfigured);
				}
				JSONObject errorJSON = nativeException.getFirstErrorMessage();
				if (errorJSON != null) {
					error = true;
					// The raw error text is preferred; the failure key is used only when the first
					// error has no UNMODIFIED_ERROR_MSG.
					message = errorJSON.optString("UNMODIFIED_ERROR_MSG", "o365.mgmt.common.failure");
				}
			} else {
				error=true;
				message="admp.mgmt.execution.o365.team.policy.package.error.message";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			message = "o365.mgmt.common.failure";
		}
		// Successful commands are logged only when the persisted log level is DEBUG, so normal
		// runs stay quiet.
		if(error||ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")){
			mgmtLog.log(Level.INFO, "executeMSTeamsCommand Command: " + cmdScript + " IS_ERROR: " + error + " message: " + message);
		}
		resultHash.put("ERROR_MESSAGE", message);
		resultHash.put("IS_ERROR", error);
		resultHash.put("RESULT_DATA", data);
		return resultHash;
	}

	/**
	 * Builds an MSOnline script to turn MFA on or off for one UPN and returns "SUCCESS", a message
	 * from the bundle, or "" if an exception occurs; any other action leaves the command empty,
	 * and it is still sent to the session.
	 */
	public String executeMSOnlineCommand(String actionToPerform, String upn, String o365TenantID, AdventNetResourceBundle rb) {
		String message = "";
		String command = "";
		String[] columns = new String[] {};
		NativeException nativeException = new NativeException();
		Hashtable resultMsg = new Hashtable();
		Boolean error = true;
		// Lower-cased, this gives "userprincipalname", which must match the %userprincipalname%
		// placeholder in the scripts below for the replace to take effect.
		String macroParamName = "UserPrincipalName";
		try {
			if (actionToPerform.equalsIgnoreCase("enableMFA")) {
				// The enable script builds a StrongAuthenticationRequirement with RelyingParty '*'
				// and State Enabled, then applies it with an empty methods array.
				command = "$st= New-Object Microsoft.Online.Administration.StrongAuthenticationRequirement;";
				command = command + "$st.RelyingParty= '*';";
				command = command + "$st.State = \"Enabled\";";
				command = command + "$methodsArray = @();";
				command = command + "Set-MsolUser -UserPrincipalName %userprincipalname% -StrongAuthenticationRequirements $st -StrongAuthenticationMethods $methodsArray;";
				String cmdletParamName = macroParamName.toLowerCase();
				// The UPN passes through getPowerShellEscapedValue and is wrapped in double quotes
				// before it replaces the placeholder.
				command = command.replace("%" + cmdletParamName + "%", "\"" + CommonUtil.getPowerShellEscapedValue(upn) + "\"");
			} else if (actionToPerform.equalsIgnoreCase("disableMFA")) {
				// Disabling passes an empty requirements array, which clears the user's
				// strong-auth requirements.
				command = "Set-MsolUser -UserPrincipalName %userprincipalname% -StrongAuthenticationRequirements @();";
				String cmdletParamName = macroParamName.toLowerCase();
				command = command.replace("%" + cmdletParamName + "%", "\"" + CommonUtil.getPowerShellEscapedValue(upn) + "\"");
			}
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
			O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
			O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[] { O365SessionHandler.SessionType.MSOL });
			if (sessionInfo != null) {
				PSNativeHandler.execMSOnlineCommandSyncList(command, new String[] {}, sessionInfo, nativeException);
			}
			// updateResult fills STATUS_MSG and IS_ERROR from the NativeException; IS_ERROR is
			// removed here so that only the status and type keys stay in the local table.
			updateResult(nativeException, resultMsg);
			if (resultMsg != null) {
				error = (Boolean) resultMsg.remove("IS_ERROR");
				if (error) {
					// STATUS_MSG is either the raw error text or a fallback key, and it is looked
					// up in the supplied resource bundle.
					message = rb.getString((String) resultMsg.get("STATUS_MSG"));
				} else {
					message = "SUCCESS";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Resolves the account ID from the tenant ID and delegates to the four-argument overload.
	 */
	public static Hashtable executeMSOLCommand(String command, String o365TenantID, String[] columnList) {
		Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
		return executeMSOLCommand(command, o365TenantID, columnList, o365AccountId);
	}

	/**
	 * RESULT_DATA is always a Properties object; it is empty on any failure and otherwise holds
	 * one entry per returned column.
	 */
	public static Hashtable executeMSOLCommand(String command, String o365TenantID, String[] columnList, Long o365AccountId) {
		String message = "";
		NativeException nativeException = new NativeException();
		Hashtable resultHash = new Hashtable();
		Boolean error = false;
		Hashtable data = null;
		Properties resultData = new Properties();
		try {
			// The module check comes first; without MSOnline no credential or session is
			// requested.
			if (isModuleAvailable("MSOnline")) {
				O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[] { O365SessionHandler.SessionType.MSOL });
				if (sessionInfo != null) {
					// The Hashtable variant returns a single object's columns keyed by column
					// name.
					data = PSNativeHandler.execMSOnlineCommandSyncHashtable(command, columnList, sessionInfo, nativeException);
					if (data != null) {
						// Each value is wrapped in a one-element ArrayList under its key's string
						// form, so {State=Enabled} becomes {State=[Enabled]}; callers such as
						// getMFAStatus read the values as ArrayList.
						for (Object key : data.keySet()) {
							ArrayList value = new ArrayList();
							value.add(data.get(key));
							resultData.put(key.toString(), value);
						}
					}
					if (nativeException != null) {
						JSONObject errorJSON = nativeException.getFirstErrorMessage();
						if (errorJSON != null) {
							error = true;
							message = errorJSON.optString("UNMODIFIED_ERROR_MSG", "o365.mgmt.common.failure");
						}
					}
				} else {
					// A missing session is turned into an exception so the catch block sets the
					// error flag and message.
					throw new Exception("MSOL Session unavailable");
				}
			} else {
				error = true;
				message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			message = "admp.mgmt.o365.error.no_msonline_module";
		}
		if (error || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
			mgmtLog.log(Level.INFO, "executeMSOLCommand Command: " + command + " IS_ERROR: " + error + " message: " + message);
		}
		resultHash.put("ERROR_MESSAGE", message);
		resultHash.put("IS_ERROR", error);
		resultHash.put("RESULT_DATA", resultData);
		return resultHash;
	}

	/**
	 * Resolves the account ID from the tenant ID and delegates to the four-argument overload.
	 */
	public static Hashtable executeAzureCommand(String command, String o365TenantID, String[] columnList) {
		Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
		return executeAzureCommand(command, o365TenantID, columnList, o365AccountId);
	}

	/**
	 * Mirrors executeMSOLCommand for the AzureAD module: same result keys, the same
	 * one-element-list wrapping of values, and an empty Properties object on failure.
	 */
	public static Hashtable executeAzureCommand(String command, String o365TenantID, String[] columnList, Long o365AccountId) {
		String message = "";
		NativeException nativeException = new NativeException();
		Hashtable resultHash = new Hashtable();
		Boolean error = false;
		Hashtable data = null;
		Properties resultData = new Properties();
		try {
			if (isModuleAvailable("AzureAD")) {
				O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
				// This overload of acquireSessions takes no boolean flag, unlike the MSOL and
				// Teams paths.
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[] { O365SessionHandler.SessionType.AZURE });
				if (sessionInfo != null) {
					// The AzureAD call takes the session's credential properties and the AZURE
					// session ID as a string, not the SessionInfo object.
					data = PSNativeHandler.executeAzureADCommandSyncHashTable(command, columnList, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), nativeException);
					if (data != null) {
						for (Object key : data.keySet()) {
							ArrayList value = new ArrayList();
							value.add(data.get(key));
							resultData.put(key.toString(), value);
						}
					}
					if (nativeException != null) {
						JSONObject errorJSON = nativeException.getFirstErrorMessage();
						if (errorJSON != null) {
							error = true;
							message = errorJSON.optString("UNMODIFIED_ERROR_MSG", "o365.mgmt.common.failure");
						}
					}
				} else {
					throw new Exception("Azure Session unavailable");
				}
			} else {
				error = true;
				message = "admp.mgmt.o365.error.no_azuread_module";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		}
		if (error || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
			mgmtLog.log(Level.INFO, "executeAzureCommand Command: " + command + " IS_ERROR: " + error + " message: " + message);
		}
		resultHash.put("ERROR_MESSAGE", message);
		resultHash.put("IS_ERROR", error);
		resultHash.put("RESULT_DATA", resultData);
		return resultHash;
	}

	/**
	 * Returns true only when the command succeeds and its output contains a State column, whatever
	 * that column's value is; errors are logged and any failure yields false.
	 */
	public static Boolean getMFAStatus(String o365TenantID, String objectID) {
		Boolean isMFAEnable = Boolean.FALSE;
		try {
			// Expanding StrongAuthenticationRequirements yields no rows for a user without MFA, so
			// the absence of State means MFA is off.
			String command = "$mfaStatus=Get-MsolUser -ObjectId \"" + CommonUtil.getPowerShellEscapedValue(objectID) + "\" |Select -ExpandProperty StrongAuthenticationRequirements;$mfaStatus";
			Hashtable resultData = executeMSOLCommand(command, o365TenantID, new String[] { "State", "ExtensionData" });
			if (!(Boolean) resultData.get("IS_ERROR")) {
				Properties data = (Properties) resultData.get("RESULT_DATA");
				if (data != null) {
					ArrayList value = (ArrayList) data.get("State");
					if (value != null) {
						isMFAEnable = Boolean.TRUE;
					}
				}
			} else if ((Boolean) resultData.get("IS_ERROR")) {
				String errorMessage = (String) resultData.get("ERROR_MESSAGE");
				mgmtLog.log(Level.INFO, "Error while getting MFA Status:" + errorMessage);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isMFAEnable;
	}

	/**
	 * Maps an on-premises object GUID to the cloud OBJECT_ID via the source anchor; returns null
	 * if the domain has no O365 configuration, no anchor value is found, or the lookup fails.
	 */
	public static String getObjectId(String domainName, String objectGuid, Long loginId) {
		String objectIdValue = null;
		try {
			Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
			if (o365ConfigProp != null) {
				// The configured "username" property is what is passed on as the tenant ID.
				String o365TenantID = o365ConfigProp.getProperty("username");
				HashMap sourceAnchorValueMap = O365Util.getSourceAnchorValue(objectGuid, o365TenantID);
				if (sourceAnchorValueMap != null) {
					String sourceAnchorValue = (String) sourceAnchorValueMap.get("sourceAnchorValue");
					Boolean isGUIDValue = (Boolean) sourceAnchorValueMap.get("isGUIDValue");
					if (sourceAnchorValue != null && !sourceAnchorValue.equals("")) {
						// isGUIDValue tells getO365ObjectId whether to add braces before the
						// database lookup.
						String nativeValue = getO365ObjectId(o365TenantID, isGUIDValue, sourceAnchorValue);
						if (nativeValue != null) {
							objectIdValue = nativeValue;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectIdValue;
	}

	/**
	 * Returns null on exception; otherwise returns whatever getPossibleUserFromDB finds, which may
	 * also be null.
	 */
	public static String getO365ObjectId(String o365TenantID, Boolean isGUIDValue, String immutableValue) {
		String objectIdValue = null;
		try {
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
			// A GUID value without braces is wrapped, so "abc-123" becomes "{abc-123}"; values
			// that already contain "{" and non-GUID anchors are left as they are.
			if (immutableValue.indexOf("{") == -1 && isGUIDValue) {
				immutableValue = "{" + immutableValue + "}";
			}
			objectIdValue = getPossibleUserFromDB(immutableValue, o365AccountId);
			return objectIdValue;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks up a user row by immutable ID within one account, with a further condition on
	 * IS_DELETED; when several rows match, the OBJECT_ID of the first row is returned, and null
	 * when none match or the query fails.
	 */
	public static String getPossibleUserFromDB(String immutableIdValue, Long o365AccountId) {
		String o365ObjectId = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), (Object) immutableIdValue, 0);
			crit = crit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), (Object) o365AccountId, 0));
			crit = crit.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), (Object) true, 1));
			DataObject dataObject = CommonUtil.getPersistence().get("O365Users", crit);
			if (!dataObject.isEmpty()) {
				Row userRow = dataObject.getFirstRow("O365Users");
				o365ObjectId = (String) userRow.get("OBJECT_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o365ObjectId;
	}

	/**
	 * Converts immutable IDs into OBJECT_IDs with a single query across all accounts; the result
	 * follows the row order of the DataObject, and an empty array is returned when nothing matches
	 * or on error.
	 */
	public static String[] getO365SelectedGuidList(String[] selectedSidList) {
		String[] o365SelectedGuidList = new String[0];
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365Users"));
			query.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
			// The whole input array is passed as the criteria value, so one query covers every ID.
			query.setCriteria(new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), (Object) selectedSidList, 8));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				ArrayList<String> o365SelectedGuidAL = new ArrayList<String>();
				Iterator itr = dObj.getRows("O365Users");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					String objectId = (String) r.get("OBJECT_ID");
					o365SelectedGuidAL.add(objectId);
				}
				o365SelectedGuidList = o365SelectedGuidAL.toArray(new String[0]);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return o365SelectedGuidList;
	}

	/**
	 * Writes STATUS_MSG, IS_ERROR and ERROR_TYPE into the caller's table; with a null
	 * NativeException no STATUS_MSG is written and IS_ERROR is false.
	 */
	public void updateResult(NativeException nativeException, Hashtable result) {
		boolean error = false;
		if (nativeException != null) {
			JSONObject errorJSON = nativeException.getFirstErrorMessage();
			if (errorJSON != null) {
				error = true;
				result.put("STATUS_MSG", errorJSON.optString("UNMODIFIED_ERROR_MSG", "o365.mgmt.common.failure"));
			} else {
				result.put("STATUS_MSG", "o365.mgmt.common.success");
			}
		}
		result.put("IS_ERROR", error);
		result.put("ERROR_TYPE", 0);
	}

	/**
	 * Reads module flags from Office365Handler's environment details; names other than MSOnline,
	 * AzureAD, Skype and Teams, and modules whose flag is false, are logged and give false.
	 */
	public static Boolean isModuleAvailable(String moduleName) {
		Boolean hasRequiredModule = Boolean.FALSE;
		try {
			// On a 32-bit build the method returns false before the environment details are read.
			if(ProductInfoUtil.getBuildProcessorArchitecture().equals("32")) {
				return hasRequiredModule;
			}
			JSONObject environmentalDetails = Office365Handler.getEnvironmentDetails();
			// If no environment details are available, the result stays false and nothing is
			// logged.
			if (environmentalDetails != null) {
				if (moduleName.equalsIgnoreCase("MSOnline") && environmentalDetails.optBoolean("HAS_MSOL_MODULE")) {
					hasRequiredModule = Boolean.TRUE;
				} else if (moduleName.equalsIgnoreCase("AzureAD") && environmentalDetails.optBoolean("HAS_AZUREAD_MODULE")) {
					hasRequiredModule = Boolean.TRUE;
				} else if (moduleName.equalsIgnoreCase("Skype") && environmentalDetails.optBoolean("HAS_SKYPE_MODULE")) {
					hasRequiredModule = Boolean.TRUE;
				} else if (moduleName.equalsIgnoreCase("Teams") && environmentalDetails.optBoolean("HAS_TEAMS_MODULE")) {
					hasRequiredModule = Boolean.TRUE;
				} else {
					mgmtLog.log(Level.INFO, "isModuleAvailable false : " + moduleName);
					hasRequiredModule = Boolean.FALSE;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hasRequiredModule;
	}

	// Converts a GUID to the Base64 form of its little-endian (.NET) byte layout; returns the input on failure.
	public static String encodedValue(String objectGUID) {
		String encodedValue = null;
		try {
			// Only the text between the first "{" and the last "}" is kept, so "{guid}" parses the
			// same as "guid".
			if (objectGUID.indexOf("{") != -1) {
				objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.lastIndexOf("}"));
			}
			UUID uuid = UUID.fromString(objectGUID);
			long msb = uuid.getMostSignificantBits();
			long lsb = uuid.getLeastSignificantBits();
			byte[] buffer = new byte[16];
			// The most significant long is written big-endian into bytes 0-7.
			for (int i = 0; i < 8; i++) {
				buffer[i] = (byte) (msb >>> 8 * (7 - i));
			}
			// For i from 8 to 15 the shift distance 8*(7-i) is negative; Java keeps only the low
			// six bits of a long shift distance, so -8 acts as 56 and -64 as 0, which writes the
			// least significant long big-endian into bytes 8-15.
			for (int i = 8; i < 16; i++) {
				buffer[i] = (byte) (lsb >>> 8 * (7 - i));
			}
			// Reversing 0-3, 4-5 and 6-7 turns 00112233-4455-6677-8899-aabbccddeeff from bytes 00
			// 11 22 33 44 55 66 77 88 .. into 33 22 11 00 55 44 77 66 88 ..; the last eight bytes
			// keep their order.
			reverseBytes(buffer, 6, 7);
			reverseBytes(buffer, 4, 5);
			reverseBytes(buffer, 0, 3);
			encodedValue = Base64.getEncoder().encodeToString(buffer);
			return encodedValue;
		} catch (Exception ex) {
			ex.printStackTrace();
			// On a parse failure the input comes back with its braces already removed.
			return objectGUID;
		}
	}

	/**
	 * Reverses arr[a..b] inclusive by swapping the outer pair and recursing inward; for (0,3) it
	 * swaps 0 with 3, then 1 with 2, and stops once a meets or passes b.
	 */
	private static void reverseBytes(byte[] arr, int a, int b) {
		if (a >= b) {
			return;
		}
		byte tmp = arr[a];
		arr[a] = arr[b];
		arr[b] = tmp;
		reverseBytes(arr, a + 1, b - 1);
	}

	/**
	 * Runs an AzureAD command that may return many objects; RESULT_DATA is a List, and callers
	 * read its elements as Hashtables of column values. Unlike executeAzureCommand, no module
	 * check is made first.
	 */
	public static Hashtable executeAzureCommandList(String command, String o365TenantID, String[] columnList) {
		String message = "";
		NativeException nativeException = new NativeException();
		Hashtable resultHash = new Hashtable();
		Boolean error = false;
		List data = new ArrayList<>();
		try {
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
			O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
			O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[] { O365SessionHandler.SessionType.AZURE });
			if (sessionInfo != null) {
				// If this call throws, data keeps its empty list, so RESULT_DATA is never null.
				data = PSNativeHandler.execAzureADCommandSyncList(command, columnList, sessionInfo, nativeException);
				if (nativeException != null) {
					JSONObject errorJSON = nativeException.getFirstErrorMessage();
					if (errorJSON != null) {
						error = true;
						message = errorJSON.optString("UNMODIFIED_ERROR_MSG", "o365.mgmt.common.failure");
					}
				}
			} else {
				throw new Exception("Azure Session unavailable");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		}
		if (error || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
			mgmtLog.log(Level.INFO, "executeAzureCommandList Command: " + command + " IS_ERROR: " + error + " message: " + message);
		}
		resultHash.put("ERROR_MESSAGE", message);
		resultHash.put("IS_ERROR", error);
		resultHash.put("RESULT_DATA", data);
		return resultHash;
	}

	/**
	 * Resolves the account ID from the tenant ID and delegates to the account-based overload.
	 */
	public static Hashtable executeMSOLCommandList(String command, String o365TenantID, String[] columnList) {
		Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365TenantID));
		return executeMSOLCommandList(command, columnList, o365AccountId);
	}

	/**
	 * List form of the MSOL runner, used by the SKU and domain readers; no module check is made,
	 * and RESULT_DATA is an empty list on failure.
	 */
	public static Hashtable executeMSOLCommandList(String command, String[] columnList, Long o365AccountId) {
		String message = "";
		NativeException nativeException = new NativeException();
		Hashtable resultHash = new Hashtable();
		Boolean error = false;
		List data = new ArrayList<>();
		try {
			O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
			// Uses the acquireSessions overload without the boolean flag, unlike
			// executeMSOLCommand.
			O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[] { O365SessionHandler.SessionType.MSOL });
			if (sessionInfo != null) {
				data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeException);
				if (nativeException != null) {
					JSONObject errorJSON = nativeException.getFirstErrorMessage();
					if (errorJSON != null) {
						error = true;
						message = errorJSON.optString("UNMODIFIED_ERROR_MSG", "o365.mgmt.common.failure");
					}
				}
			} else {
				throw new Exception("MSOL Session unavailable");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		}
		if (error || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
			mgmtLog.log(Level.INFO, "executeMSOLCommandList Command: " + command + " IS_ERROR: " + error + " message: " + message);
		}
		resultHash.put("ERROR_MESSAGE", message);
		resultHash.put("IS_ERROR", error);
		resultHash.put("RESULT_DATA", data);
		return resultHash;
	}

	/**
	 * Splits a user's AzureAD memberships into roles and groups, each entry formatted
	 * "ObjectId:DisplayName"; on error both lists stay empty but are still put into the result.
	 */
	public static Properties getAzureADMembership(String objectId, String o365TenantID, Boolean selectRoles, Boolean selectGroups) {
		Properties membershipProps = new Properties();
		ArrayList roleList = new ArrayList();
		ArrayList groupList = new ArrayList();
		String[] columnList = new String[] { "DisplayName", "ObjectType", "ObjectId" };
		try {
			String command = "Get-AzureADUserMembership -ObjectId \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";";
			Hashtable resultData = executeAzureCommandList(command, o365TenantID, columnList);
			if (!(Boolean) resultData.get("IS_ERROR")) {
				List nativeData = (List) resultData.get("RESULT_DATA");
				if (nativeData != null && !nativeData.isEmpty()) {
					for (int i = 0; i < nativeData.size(); ++i) {
						JSONObject groupDetails = new JSONObject((Hashtable) nativeData.get(i));
						// Rows whose ObjectType is Role (ignoring case) go to the role list; every
						// other type, groups included, goes to the group list.
						if (groupDetails.optString("ObjectType").equalsIgnoreCase("Role")) {
							roleList.add(String.valueOf(groupDetails.optString("ObjectId")) + ":" + groupDetails.optString("DisplayName"));
						} else {
							groupList.add(String.valueOf(groupDetails.optString("ObjectId")) + ":" + groupDetails.optString("DisplayName"));
						}
					}
				}
			} else if ((Boolean) resultData.get("IS_ERROR")) {
				String errorMessage = (String) resultData.get("ERROR_MESSAGE");
				mgmtLog.log(Level.INFO, "Error while getting getAzureADMembership details:" + errorMessage);
			}
			// Only roles yields O365Roles and only groups yields GroupMemberObjectId; both true or
			// both false puts both keys.
			if (selectRoles && !selectGroups) {
				membershipProps.put("O365Roles", roleList);
			} else if (!selectRoles && selectGroups) {
				membershipProps.put("GroupMemberObjectId", groupList);
			} else {
				membershipProps.put("O365Roles", roleList);
				membershipProps.put("GroupMemberObjectId", groupList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return membershipProps;
	}

	/**
	 * Returns the caller's objectType as the single key, mapped to a list of "ObjectId:Name"
	 * strings from MSOnline.
	 */
	public static Properties getMSOLMembership(String objectId, String o365TenantID, String objectType) {
		Properties membershipProps = new Properties();
		ArrayList groupList = new ArrayList<>();
		String[] columnList = new String[] { "DisplayName", "ObjectId" };
		try {
			// The default script walks every group and its full member list and emits each group
			// in which a non-group member has the given object ID, so its cost grows with tenant
			// size.
			String command = "foreach ($group in (Get-Msolgroup -All )) {$allgroupmembers = @(Get-MsolGroupMember -All -groupObjectId $group.ObjectId);";
			command = command + "foreach ($member in $allgroupmembers){if($member.GroupMemberType -ne 'Group'){if($member.ObjectId -eq \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\"){$group}}}}";
			if (objectType.equals("O365Roles")) {
				command = "Get-MsolUserRole -ObjectId \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";";
				// Roles report their label in Name rather than DisplayName; columnList[0] below
				// picks the correct column for either script.
				columnList = new String[] { "Name", "ObjectId" };
			}
			Hashtable resultData = executeMSOLCommandList(command, o365TenantID, columnList);
			if (!(Boolean) resultData.get("IS_ERROR")) {
				List nativeData = (List) resultData.get("RESULT_DATA");
				if (nativeData != null && !nativeData.isEmpty()) {
					for (int i = 0; i < nativeData.size(); ++i) {
						JSONObject groupDetails = new JSONObject((Hashtable) nativeData.get(i));
						groupList.add(String.valueOf(groupDetails.optString("ObjectId")) + ":" + groupDetails.optString(columnList[0]));
					}
				}
			} else if ((Boolean) resultData.get("IS_ERROR")) {
				String errorMessage = (String) resultData.get("ERROR_MESSAGE");
				mgmtLog.log(Level.INFO, "Error while getting getMSOLMembership details:" + errorMessage);
			}
			membershipProps.put(objectType, groupList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return membershipProps;
	}

	/**
	 * Gathers the requested O365 values for a user into one Properties object, using REST calls
	 * first and native attribute reads for whatever REST did not supply; failures leave only what
	 * was collected so far.
	 */
	public static Properties getO365ValuesProp(String objectID, String o365TenantID, Boolean isLicenseSelected, Boolean isGroupSelected, Boolean isRolesSelected, Boolean isUPNSelected) {
		Properties o365Props = new Properties();
		try {
			O365InfoCache.getInstance();
			String moduleName = O365InfoCache.getInstalledModule();
			Properties membershipProps = new Properties();
			ArrayList groupList = new ArrayList();
			if (isGroupSelected) {
				// The third argument chooses the membership kind: false here for groups, and the
				// roles flag (true) below for roles.
				groupList = O365RestAPIExecutor.getO365MemberOf(o365TenantID, objectID, Boolean.valueOf(false));
				membershipProps.put("GroupMemberObjectId", groupList);
				o365Props.putAll(membershipProps);
			}
			if (isRolesSelected) {
				groupList = O365RestAPIExecutor.getO365MemberOf(o365TenantID, objectID, isRolesSelected);
				membershipProps.put("O365Roles", groupList);
				o365Props.putAll(membershipProps);
			}
			ArrayList attribs = new ArrayList();
			if (isUPNSelected.booleanValue()) {
				attribs.add("UserPrincipalName");
			}
			if (isLicenseSelected.booleanValue()) {
				// The boolean passed says whether the installed module is MSOnline.
				Properties licenseValues = O365RestAPIExecutor.getM365UserLicense(objectID, o365TenantID, moduleName.equalsIgnoreCase("MSOnline"));
				// When the REST result has no Licenses key, Licenses is added to the attributes
				// read natively below instead.
				if (!licenseValues.containsKey("Licenses")) {
					attribs.add("Licenses");
				} else {
					o365Props.putAll(licenseValues);
				}
			}
			if (attribs.size() > 0) {
				Properties nativeValues = O365MgmtHandlerUtil.getO365ObjectProperties(o365TenantID, objectID, attribs, "o365Users");
				if (nativeValues != null) {
					if (nativeValues.containsKey("UserPrincipalName")) {
						// The native UPN is renamed to O365UserPrincipalName so it cannot
						// overwrite an on-premises UserPrincipalName key in the caller's data.
						nativeValues.put("O365UserPrincipalName", nativeValues.remove("UserPrincipalName"));
					}
					o365Props.putAll(nativeValues);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return o365Props;
	}

	/**
	 * Builds one MSOnline script from license entries; each entry needs a Boolean RemoveAll,
	 * because a missing one throws NullPointerException on unboxing, and that exception is not
	 * caught here.
	 */
	public static String getScriptforMSOLLicense(ArrayList<Properties> licenseList, String objectID) {
		String script = "";
		String addLicenses = "";
		for (Properties prop : licenseList) {
			Boolean isRemove = (Boolean) prop.get("RemoveAll");
			if (isRemove) {
				// Each removal gets its own Set-MsolUserLicense call.
				script = String.valueOf(script) + "Set-MsolUserLicense -ObjectId " + CommonUtil.getPowerShellEscapedValue(objectID) + " -RemoveLicenses " + CommonUtil.getPowerShellEscapedValue(prop.getProperty("AccountSku")) + ";";
			} else if (prop.getProperty("DisabledPlans") != null && !prop.getProperty("DisabledPlans").equalsIgnoreCase("")) {
				// An entry with disabled plans creates $LO for that SKU and applies it right away,
				// so reusing $LO for later entries is fine.
				script = String.valueOf(script) + "$LO = New-MsolLicenseOptions -AccountSkuId " + CommonUtil.getPowerShellEscapedValue(prop.getProperty("AccountSku")) + " -DisabledPlans " + CommonUtil.getPowerShellEscapedValue(prop.getProperty("DisabledPlans")) + " ;";
				script = String.valueOf(script) + "Set-MsolUserLicense -ObjectId " + CommonUtil.getPowerShellEscapedValue(objectID) + " -LicenseOptions $LO;";
			} else {
				// Plain additions are collected as "X,Y," and sent in one call after the loop.
				addLicenses = String.valueOf(addLicenses) + CommonUtil.getPowerShellEscapedValue(prop.getProperty("AccountSku")) + ",";
			}
		}
		// The trailing comma is dropped, so "X,Y," becomes "X,Y" for a single -AddLicenses call.
		if (addLicenses.length() > 1) {
			addLicenses = addLicenses.substring(0, addLicenses.length() - 1);
			script = String.valueOf(script) + "Set-MsolUserLicense -ObjectId " + CommonUtil.getPowerShellEscapedValue(objectID) + " -AddLicenses " + addLicenses + " ;";
		}
		return script;
	}

	/**
	 * Builds an AzureAD script that adds licenses in one Set-AzureADUserLicense call and removes
	 * licenses in a second call, each SKU part number resolved to its SkuId through
	 * Get-AzureADSubscribedSku.
	 */
	public static String getScriptforAzureADLicense(ArrayList<Properties> licenseList, String objectID) {
		String addLicenses = "";
		int i = 0;
		String script = "";
		ArrayList<String> removeList = new ArrayList<String>();
		for (Properties prop : licenseList) {
			String skuId = prop.getProperty("AccountSku");
			Boolean isRemove = (Boolean) prop.get("RemoveAll");
			// Removals only record the SKU; i is not advanced, so the $l variables stay numbered
			// without gaps for additions only.
			if (isRemove) {
				removeList.add(skuId);
			} else {
				if (prop.getProperty("DisabledPlans") != null && !prop.getProperty("DisabledPlans").equalsIgnoreCase("")) {
					String[] disabledPlans;
					String planList = "$list = new-object -type System.Collections.Generic.List[String];";
					// DisabledPlans is split on commas, and each plan ID is added to a fresh $list
					// created for this entry.
					for (String disPlan : disabledPlans = prop.getProperty("DisabledPlans").split(",")) {
						planList = String.valueOf(planList) + "$list.Add(\"" + CommonUtil.getPowerShellEscapedValue(disPlan) + "\");";
					}
					// For entries [A, remove B, C with "p1,p2"], A becomes $l0 and C becomes $l1
					// with DisabledPlans = $list.
					script = String.valueOf(script) + "$l" + i + " = New-Object -TypeName Microsoft.Open.AzureAD.Model.AssignedLicense;$l" + i + ".SkuId = (Get-AzureADSubscribedSku | Where-Object {$_.SkuPartNumber -eq \"" + CommonUtil.getPowerShellEscapedValue(skuId) + "\"}).SkuId;" + planList + " $l" + i + ".DisabledPlans = $list;";
				} else {
					script = String.valueOf(script) + "$l" + i + " = New-Object -TypeName Microsoft.Open.AzureAD.Model.AssignedLicense;$l" + i + ".SkuId = (Get-AzureADSubscribedSku | Where-Object {$_.SkuPartNumber -eq \"" + CommonUtil.getPowerShellEscapedValue(skuId) + "\"}).SkuId;";
				}
				// addLicenses grows as "$l0", then "$l0,$l1", which is assigned to
				// $license.AddLicenses below.
				if (!addLicenses.equalsIgnoreCase("")) {
					addLicenses = String.valueOf(addLicenses) + ",";
				}
				addLicenses = String.valueOf(addLicenses) + "$l" + i;
				++i;
			}
		}
		if (script.length() > 0) {
			// The AssignedLicenses object is prepended only after the loop, so it is declared
			// before any $l variable is used.
			script = "$license = New-Object -TypeName Microsoft.Open.AzureAD.Model.AssignedLicenses;" + script;
			if (!addLicenses.equalsIgnoreCase("")) {
				script = String.valueOf(script) + "$license.AddLicenses = " + addLicenses + ";";
			}
			script = String.valueOf(script) + "Set-AzureADUserLicense -ObjectId " + CommonUtil.getPowerShellEscapedValue(objectID) + " -AssignedLicenses $license;";
		}
		// Removals run as a separate call after the add call, each SkuId appended to
		// RemoveLicenses.
		if (removeList.size() > 0) {
			script = String.valueOf(script) + "$removelicenses = New-Object -TypeName Microsoft.Open.AzureAD.Model.AssignedLicenses;";
			for (String value : removeList) {
				script = String.valueOf(script) + "$removelicenses.RemoveLicenses += (Get-AzureADSubscribedSku | Where-Object {$_.SkuPartNumber -eq \"" + CommonUtil.getPowerShellEscapedValue(value) + "\"}).SkuId;";
			}
			script = String.valueOf(script) + "Set-AzureADUserLicense -ObjectId " + CommonUtil.getPowerShellEscapedValue(objectID) + " -AssignedLicenses $removelicenses;";
		}
		return script;
	}

	/**
	 * Starts an ALL_USERS report for the O365 account linked to a domain; nothing runs when no
	 * account resolves (null or -1); errors are printed only.
	 */
	public static void updateO365Objects(String domainName, Long loginId) {
		try {
			String waadTenantId = DomainInfoCache.getInstance().getO365Account(domainName);
			Long ompAccId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(waadTenantId));
			if (ompAccId != null && !ompAccId.equals(-1L)) {
				runOMPReport(ompAccId, "ALL_USERS", loginId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests a real-time, count-only first page of the named report for the account and logs
	 * whether a job ID or a status came back; nothing is requested while the execution policy has
	 * INITIATE_FULL_SYNC set.
	 */
	public static void runOMPReport(Long ompAccId, String reportName, Long loginId) {
		try {
			JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
			boolean fullSync = executionPolicy.optBoolean("INITIATE_FULL_SYNC", false);
			if (!fullSync){
				JSONObject requestDetails = new JSONObject();
				// The report runs as the user resolved from the login ID, and the account name is
				// read from Office365Handler's accounts cache.
				requestDetails.put("USER_ID", (Object) CommonUtil.getUserId(loginId));
				requestDetails.put("IS_REAL_TIME", true);
				requestDetails.put("REPORT_ID", (Object) ReportHandler.getReportId(reportName));
				requestDetails.put("O365_ACCOUNT_ID", (Object) ompAccId);
				requestDetails.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(ompAccId).get("O365_ACCOUNT"));
				requestDetails.put("PAGE", 1);
				requestDetails.put("FOR_COUNT_ONLY", true);
				JSONObject reportData = ReportsActionHandler.getReport(requestDetails);
				if (reportData.has("REPORT_JOB_ID")) {
					mgmtLog.log(Level.INFO, "OMP report triggered for reportName: " + reportName);
				}
				if (reportData.has("sSTATUS")) {
					mgmtLog.log(Level.INFO, "OMP report trigger status for reportName: " + reportData.get("sSTATUS"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the tenant's subscribed SKUs through MSOnline and maps them to JSON objects with
	 * prepaidUnits and servicePlans; an exception stops processing and returns the SKUs built so
	 * far.
	 */
	public static JSONArray getMSOLAccountSkuDetails(Long o365AccountId) {
		JSONArray skuList = new JSONArray();
		try {
			mgmtLog.log(Level.INFO, "--------------- Started retrieving M365 license details via MSOnline cmdlet ----------------");
			// The two arrays are parallel: the value of columnList[i] is written under
			// outputColumnList[i], with the special cases handled in the loop below.
			String[] columnList = new String[] { "ObjectId", "ActiveUnits", "WarningUnits", "SuspendedUnits", "ConsumedUnits", "Services", "TargetClass", "SkuId" };
			String[] outputColumnList = new String[] { "skuPartNumber", "enabled", "warning", "suspended", "consumedUnits", "servicePlans", "appliesTo", "id" };
			// The script packs each SKU's service status into a JSON string in Services, keyed by
			// plan ID with [targetclass, servicename], and lower-cases AccountSkuId into ObjectId.
			String command = "Get-MsolAccountSku| foreach { $obj1 = New-Object PSObject; foreach ($row in $($_.servicestatus)) { [System.Collections.ArrayList]$servicePlanDetails=@();$servicePlanDetails += ($row.ServicePlan.targetclass,($row.ServicePlan.servicename).Trim());$obj1 | Add-Member NoteProperty $($row.ServicePlan.ServicePlanId)($servicePlanDetails); } $_|Add-Member NoteProperty Services(ConvertTo-Json $obj1);$_|Add-Member NoteProperty ObjectId(($_.AccountSkuId).ToLower()) -Force; $_|select ObjectId,ActiveUnits,WarningUnits,SuspendedUnits,Status,ConsumedUnits,Services,TargetClass,SkuId;};";
			Hashtable skudata = executeMSOLCommandList(command, columnList, o365AccountId);
			if (!(Boolean) skudata.get("IS_ERROR")) {
				ArrayList subscribedSkuList = (ArrayList) skudata.get("RESULT_DATA");
				for (int skuListIterator = 0; skuListIterator < subscribedSkuList.size(); ++skuListIterator) {
					Hashtable dataTable = (Hashtable) subscribedSkuList.get(skuListIterator);
					// Empty rows are skipped and produce no SKU entry.
					if (dataTable.isEmpty()) continue;
					JSONObject skuObj = new JSONObject();
					JSONArray Services = new JSONArray();
					JSONObject prepaidUnits = new JSONObject();
					for (int skuDataIterator = 0; skuDataIterator < columnList.length; ++skuDataIterator) {
						String columnName = columnList[skuDataIterator];
						String outputColumnName = outputColumnList[skuDataIterator];
						if (columnName.equals("Services")) {
							String serviceList = (String) dataTable.get(columnName);
							if (serviceList == null || serviceList.isEmpty()) continue;
							JSONObject services = new JSONObject(serviceList);
							Iterator<String> keys = services.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								// Each value is [targetclass, servicename]; index 1 becomes the
								// plan name and index 0 the applies-to value.
								JSONArray planData = (JSONArray) services.get(key);
								if (planData == null || planData.isEmpty()) continue;
								JSONObject planDataObj = new JSONObject();
								// Plan ID keys are trimmed and stripped of quote characters.
								planDataObj.put("servicePlanId", (Object) key.trim().replace("\"", ""));
								planDataObj.put("servicePlanName", planData.get(1));
								Integer appliesTo = (Integer) planData.get(0);
								// A target class of 1 maps to "User"; any other value maps to
								// "Tenant".
								if (appliesTo.equals(1)) {
									planDataObj.put("appliesTo", (Object) "User");
								} else {
									planDataObj.put("appliesTo", (Object) "Tenant");
								}
								Services.put((Object) planDataObj);
							}
							continue;
						}
						if (columnName.equals("ActiveUnits") || columnName.equals("WarningUnits") || columnName.equals("SuspendedUnits")) {
							// The unit counts arrive as strings; a null or non-numeric value makes
							// parseLong throw, which ends the whole loop through the outer catch.
							Long value = Long.parseLong((String) dataTable.get(columnName));
							prepaidUnits.put(outputColumnName, (Object) value);
							continue;
						}
						if (columnName.equals("ObjectId")) {
							String skuName = (String) dataTable.get(columnName);
							// Keeps the text after the last colon and upper-cases it, so
							// "tenant:skuname" becomes "SKUNAME".
							skuName = skuName.substring(skuName.lastIndexOf(":") + 1).toUpperCase();
							skuObj.put(outputColumnName, (Object) skuName);
							continue;
						}
						if (columnName.equals("ConsumedUnits")) {
							Long value = Long.parseLong((String) dataTable.get(columnName));
							skuObj.put(outputColumnName, (Object) value);
							continue;
						}
						// TargetClass and SkuId are copied unchanged as appliesTo and id.
						skuObj.put(outputColumnName, dataTable.get(columnName));
					}
					skuObj.put("servicePlans", (Object) Services);
					skuObj.put("prepaidUnits", (Object) prepaidUnits);
					skuList.put((Object) skuObj);
				}
			}
			mgmtLog.log(Level.FINE, "getMSOLAccountSkuDetails, cmdlet response:" + skuList);
			mgmtLog.log(Level.INFO, "--------------- Finished retrieving M365 license details via MSOnline cmdlet ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return skuList;
	}

	/**
	 * Reads the tenant's domains through Get-MsolDomain and maps each row to JSON using the
	 * parallel column arrays; an exception returns the domains built so far.
	 */
	public static JSONArray getMSOLDomains(Long o365AccountId) {
		JSONArray domainDetails = new JSONArray();
		try {
			mgmtLog.log(Level.INFO, "--------------- Started retrieving M365 domain details via MSOnline cmdlet ----------------");
			String[] columnList = new String[] { "Name", "Status", "Capabilities", "IsInitial", "IsDefault", "RootDomain" };
			String[] outputColumnList = new String[] { "id", "isVerified", "supportedServices", "isInitial", "isDefault", "isRoot" };
			String command = "Get-MsolDomain";
			Hashtable domainData = executeMSOLCommandList(command, columnList, o365AccountId);
			if (!(Boolean) domainData.get("IS_ERROR")) {
				ArrayList domainList = (ArrayList) domainData.get("RESULT_DATA");
				for (int domainListIterator = 0; domainListIterator < domainList.size(); ++domainListIterator) {
					Hashtable dataTable = (Hashtable) domainList.get(domainListIterator);
					if (dataTable == null || dataTable.isEmpty()) continue;
					JSONObject domainObj = new JSONObject();
					for (int domainDataIterator = 0; domainDataIterator < columnList.length; ++domainDataIterator) {
						String columnName = columnList[domainDataIterator];
						String outputColumnName = outputColumnList[domainDataIterator];
						if (columnName.equals("IsInitial") || columnName.equals("IsDefault")) {
							// The flags arrive as text, so only the exact string "True" gives
							// true; a missing column throws and ends the loop through the outer
							// catch.
							Boolean bflag = dataTable.get(columnName).equals("True");
							domainObj.put(outputColumnName, (Object) bflag);
							continue;
						}
						if (columnName.equals("Status")) {
							// isVerified is true only when Status is exactly "Verified".
							Boolean isVerified = dataTable.get(columnName).equals("Verified");
							domainObj.put(outputColumnName, (Object) isVerified);
							continue;
						}
						if (columnName.equals("Capabilities")) {
							String capabilities = (String) dataTable.get(columnName);
							// A Capabilities value of "None" is stored as an empty
							// supportedServices string.
							capabilities = capabilities.equals("None") ? "" : capabilities;
							domainObj.put(outputColumnName, (Object) capabilities);
							continue;
						}
						domainObj.put(outputColumnName, dataTable.get(columnName));
					}
					domainDetails.put((Object) domainObj);
				}
			}
			mgmtLog.log(Level.FINE, "getMSOLDomains, cmdlet response:" + domainDetails);
			mgmtLog.log(Level.INFO, "--------------- Finished retrieving M365 domain details via MSOnline cmdlet ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainDetails;
	}
}
