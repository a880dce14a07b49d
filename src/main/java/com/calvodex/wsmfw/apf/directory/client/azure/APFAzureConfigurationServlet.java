/*
 * Runs the server side of a browser flow that connects an Azure AD tenant as a directory, or
 * re-grants permissions for an existing app configuration. processRequest picks one branch from
 * which request parameters are present, tested in a fixed order: start consent, authorization-code
 * callback, error callback, admin-consent callback, direct consent link, final summary, and
 * per-stage progress. All branches share one JSON object per flow, which
 * APFAzureConfigurationHandler stores under the "state" value; the start branches create it and
 * later requests read and update it. Stage order comes from the "stages" array in the handler's
 * config, tracked through CURRENT_STAGE_IDX and the STATUS map.
 */
package com.calvodex.wsmfw.apf.directory.client.azure;

import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.directory.server.azure.APFAzureConfigurationHandler;
import com.calvodex.wsmfw.apf.directory.server.azure.APFAzureDirectoryHandler;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet(value = {"/configure-azure-ad"})
public class APFAzureConfigurationServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(APFAzureConfigurationServlet.class.getName());

	// Created lazily by getInstance, which is synchronized so concurrent first calls build only
	// one object; processRequest is static, so this object holds no flow state.
	private static APFAzureConfigurationServlet instance = null;

	public static synchronized APFAzureConfigurationServlet getInstance() {

		if (instance == null) {
			instance = new APFAzureConfigurationServlet();
		}
		return instance;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// GET and POST share one path, so provider redirects that carry query parameters and calls
		// from the page are handled alike.
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		JSONObject details = processRequest(req, resp);
		// Branches that redirect or forward return an empty JSON object, so only the stage and
		// summary branches produce a meaningful body here.
		CommonUtil.setResponseJSON(resp, details.toString());
	}

	// Exactly one branch runs per request, and the else-if order decides ties: for example, a
	// request with both "environment" and "code" is treated as a new start. Any exception from any
	// branch ends in the catch block, which forwards to the page for stage -1.
	public static JSONObject processRequest(HttpServletRequest request, HttpServletResponse response) {

		JSONObject responseDetails = new JSONObject();
		try {
			Long appId;
			String state;
			Long environmentId;
			String authCredentialName;
			String environment;

			if (request.getParameter("environment") != null) {
				// An explicit appId parameter wins; otherwise the id registered for the Azure
				// directory is used.
				appId =
						request.getParameter("appId") != null ? Long.parseLong(request.getParameter("appId")) : APFDirectoryHandler
								.getApplicationId("AZURE_DIRECTORY");
				state = request.getParameter("state");

				environment = request.getParameter("environment");
				environmentId = APFAppHandler.getAppEnvironmentId(environment);
				// A fresh random name per flow ties the stored instance to the OAuth credential
				// the authorization step creates.
				authCredentialName = UUID.randomUUID().toString();
				String zaaid = request.getParameter("selectedAppAccount");

				JSONObject instDetails = new JSONObject();

				// STATUS and ERRORS must exist from the start, because later branches call
				// getJSONObject("STATUS") and getJSONArray("ERRORS"), which throw when the key is
				// missing.
				instDetails.put("ERRORS", new JSONArray());
				instDetails.put("STATUS", new JSONObject());
				instDetails.put("CURRENT_STAGE_IDX", 0);
				instDetails.put("APP_ID", appId);
				instDetails.put("ENVIRONMENT", environment);
				instDetails.put("ENVIRONMENT_ID", environmentId);
				instDetails.put("AUTH_CREDENTIAL_NAME", authCredentialName);
				if (zaaid != null) {
					instDetails.put("selectedAppAccount", zaaid);
				}
				// Stored before redirecting, so the provider callback that returns with the same
				// state value can find this object.
				APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);

				APFDirectoryHandler.onInit(instDetails);

				JSONObject authDetails = new JSONObject();
				authDetails.put("APP_ID", appId);
				authDetails.put("ENVIRONMENT_ID", environmentId);
				authDetails.put("AUTH_CREDENTIAL_NAME", authCredentialName);
				authDetails.put("APP_AUTH_CREDENTIAL_TYPE_ID", APFCredentialUtil.getAppAuthCredentialId(appId));
				authDetails.put("IS_PERSIST", false);
				authDetails.put("IS_VISIBLE", false);
				// The same state value is passed both as UUID and to processStateAndRedirectUri,
				// so the callback's state parameter maps back to the stored instance.
				authDetails.put("UUID", state);
				APFAzureConfigurationHandler.processStateAndRedirectUri(request, state, authDetails);

				JSONObject authorizationObject = APFCredentialModuleHandler.getOauthAuthorizationURL(authDetails);
				// optString yields the empty string when AUTHORIZATION_URL is absent; the empty
				// response object is returned after the redirect.
				response.sendRedirect(authorizationObject.optString("AUTHORIZATION_URL"));
				LOGGER.log(Level.INFO, "Forwarding to get consent: Auth Id - {0}, App Id - {1}, State - {2}", new Object[] {authCredentialName, appId, state});
				return responseDetails;
			}
			else if (request.getParameter("action") != null && request.getParameter("action").equalsIgnoreCase("UPDATE_L3C_APP")) {
				appId = APFDirectoryHandler.getApplicationId("AZURE_DIRECTORY");
				state = request.getParameter("state");
				environment = request.getParameter("ENVIRONMENT");
				environmentId = APFAppHandler.getAppEnvironmentId(environment);
				authCredentialName = UUID.randomUUID().toString();
				String zaaid = request.getParameter("selectedAppAccount");
				String applicationObjectId = request.getParameter("applicationObjectId");
				String appConfigId = request.getParameter("appConfigId");
				String tenantName = request.getParameter("tenantName");
				String clientId = request.getParameter("applicationId");

				JSONObject instDetails = new JSONObject();


				instDetails.put("ERRORS", new JSONArray());
				instDetails.put("STATUS", new JSONObject());
				instDetails.put("CURRENT_STAGE_IDX", 0);
				instDetails.put("APP_ID", appId);
				instDetails.put("ENVIRONMENT", environment);
				instDetails.put("ENVIRONMENT_ID", environmentId);
				instDetails.put("AUTH_CREDENTIAL_NAME", authCredentialName);
				instDetails.put("APPLICATION_OBJECT_ID", applicationObjectId);
				instDetails.put("APPLICATION_CLIENT_ID", clientId);
				// Long.parseLong throws NumberFormatException when appConfigId is missing or not
				// numeric, which sends the request to the catch block.
				instDetails.put("APP_CONFIG_ID", Long.parseLong(appConfigId));
				// ACTION makes the code callback run the permission update, and CONSENT_ONLY makes
				// the later callbacks take their consent-only paths.
				instDetails.put("ACTION", "UPDATE_L3C_APP");
				instDetails.put("TENANT_NAME", tenantName);
				instDetails.put("UUID", state);
				instDetails.put("CONSENT_ONLY", true);
				if (zaaid != null) {
					instDetails.put("selectedAppAccount", zaaid);
				}
				APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);

				APFDirectoryHandler.onInit(instDetails);

				JSONObject authDetails = new JSONObject();
				authDetails.put("APP_ID", appId);
				authDetails.put("ENVIRONMENT_ID", environmentId);
				authDetails.put("AUTH_CREDENTIAL_NAME", authCredentialName);
				authDetails.put("APP_AUTH_CREDENTIAL_TYPE_ID", APFCredentialUtil.getAppAuthCredentialId(appId));
				authDetails.put("IS_PERSIST", false);
				authDetails.put("IS_VISIBLE", false);
				authDetails.put("UUID", state);
				APFAzureConfigurationHandler.processStateAndRedirectUri(request, state, authDetails);

				JSONObject authorizationObject = APFCredentialModuleHandler.getOauthAuthorizationURL(authDetails);
				response.sendRedirect(authorizationObject.optString("AUTHORIZATION_URL"));
				LOGGER.log(Level.INFO, "Forwarding to get consent on update permission: Auth Id - {0}, App Id - {1}, State - {2}", new Object[] {authCredentialName, appId, state});
				return responseDetails;
			}
			else if (request.getParameter("code") != null) {
				state = request.getParameter("state");

				// Done before reading the instance, so this lookup and every later call in the
				// branch run with the user space encoded in the state.
				setCurrentUserSpace(state);

				JSONObject instDetails = APFAzureConfigurationHandler.getInstanceDetails(state);
				appId = instDetails.optLong("APP_ID");

				// Only the permission-update flow reaches this block; it ends with a redirect to
				// admin consent instead of a stage page.
				if( instDetails.has("ACTION") && instDetails.getString("ACTION").equalsIgnoreCase("UPDATE_L3C_APP"))
				{
					Oath2CredentialHandler credentialHandler = (Oath2CredentialHandler) CredentialHandler.getInstanceFromType("OAUTH2");

					BaseCredential credential = null;
					// The credential is built from the callback request itself, so it is obtained
					// here rather than read from the stored instance.
					credential = credentialHandler.fetchAndGetCredentialObject(JSONAPIUtil.getRequest(request), "APPLICATION");

					Long appConfigId = instDetails.optLong("APP_CONFIG_ID");
					String objectId = instDetails.optString("APPLICATION_OBJECT_ID");
					String tenantName = instDetails.optString("TENANT_NAME");

					environmentId = instDetails.optLong("ENVIRONMENT_ID");
					String uuid = instDetails.optString("UUID");
					String clientId = instDetails.optString("APPLICATION_CLIENT_ID");

					HashMap<Object, Object> urlValues = new HashMap<>();
					urlValues.put("OBJECT_ID", objectId);

					// REQUIRED_RESOURCE_ACCESS holds three entries, each pairing a resourceAppId
					// with a resourceAccess list of {id, type} maps: two, two and five items
					// respectively.
					HashMap<Object, Object> properties = new HashMap<Object, Object>();
					{
						ArrayList<Object> list = new ArrayList<>();

						HashMap<Object, Object> map = new HashMap<>();
						map.put("resourceAppId", "00000002-0000-0ff1-ce00-000000000000");
						ArrayList<Object> list2 = new ArrayList<>();
						{
							HashMap<Object, Object> map1 = new HashMap<Object, Object>();
							map1.put("id", "dc890d15-9560-4a4c-9b7f-a736ec74ec40");
							map1.put("type", "Role");

							HashMap<Object, Object> map2 = new HashMap<Object, Object>();
							map2.put("id", "dc50a0fb-09a3-484d-be87-e023b12c6440");
							map2.put("type", "Role");

							list2.add(map1);
							list2.add(map2);
						}
						map.put("resourceAccess", list2);
						list.add(map);

						map = new HashMap<Object, Object>();
						map.put("resourceAppId", "c5393580-f805-4401-95e8-94b7a6ef2fc2");
						list2 = new ArrayList<>();
						{
							HashMap<Object, Object> map1 = new HashMap<Object, Object>();
							map1.put("id", "4807a72c-ad38-4250-94c9-4eabfe26cd55");
							map1.put("type", "Role");

							HashMap<Object, Object> map2 = new HashMap<Object, Object>();
							map2.put("id", "594c1fb6-4f81-4475-ae41-0c394909246c");
							map2.put("type", "Role");

							list2.add(map1);
							list2.add(map2);
						}
						map.put("resourceAccess", list2);
						list.add(map);

						map = new HashMap<Object, Object>();
						map.put("resourceAppId", "00000003-0000-0000-c000-000000000000");
						list2 = new ArrayList<>();
						{
							// Each row is an id and type pair, turned into a map of the same shape
							// as the entries built by hand above.
							String[][] arr2 = new String[][] { { "7ab1d382-f21e-4acd-a863-ba3e13f7da61", "Role" },
									{ "b0afded3-3588-46d8-8b3d-9842eff778da", "Role" },
									{ "dbb9058a-0e50-45d7-ae91-66909b5d4664", "Role" },
									{ "6e472fd1-ad78-48da-a0f0-97ab2c6b769e", "Role" },
									{ "246dd0d5-5bd0-4def-940b-0421030a5b68", "Role"} };

							for (String[] item : arr2) {
								HashMap<Object, Object> map1 = new HashMap<Object, Object>();
								map1.put("id", item[0]);
								map1.put("type", item[1]);
								list2.add(map1);
							}
						}
						map.put("resourceAccess", list2);
						list.add(map);

						properties.put("REQUIRED_RESOURCE_ACCESS", list);
					}

					// The update targets the "application" object, with OBJECT_ID filled from the
					// instance as the URL value.
					APFActionInput actionInput = new APFActionInput(appId, appConfigId, "application", "UPDATE_OBJECT", urlValues, properties);
					actionInput.setBaseCredential(credential);

					actionInput.build();

					APFAzureConfigurationHandler.executeAction(actionInput);
					// Blocks this request thread for a fixed 15 seconds after the update before
					// sending the browser to admin consent.
					Thread.sleep(15000);

					// uuid was stored as the state value when this flow started, so the
					// admin-consent callback finds the same instance.
					String adminConsentUrl = APFAzureConfigurationHandler.getAdminConsentUrl(request, appId, environmentId, tenantName, clientId, uuid);
					response.sendRedirect(adminConsentUrl);

					return responseDetails;
				}

				// Consent-only instances without ACTION do nothing further here and return the
				// empty object.
				if (!instDetails.optBoolean("CONSENT_ONLY")) {
					ADSResourceBundle rb = I18N.getInstance().getBundle();
					Oath2CredentialHandler credentialHandler = (Oath2CredentialHandler) CredentialHandler.getInstanceFromType("OAUTH2");

					BaseCredential credential = null;
					credential = credentialHandler.fetchAndGetCredentialObject(JSONAPIUtil.getRequest(request), "APPLICATION");
					if (credential == null) {
						LOGGER.log(Level.SEVERE, "Credential object is null. App Id - {0}, State - {1}", new Object[] {appId, state});
						// The thrown exception is handled by the catch block, which forwards to
						// the page for stage -1.
						throw new Exception("Credential object cannot be null");
					}
					environmentId = instDetails.optLong("ENVIRONMENT_ID");
					JSONObject tenantDetails = APFAzureConfigurationHandler.getOrganizationDetails(appId, environmentId, credential);
					// The null default lets a missing tenant name be detected, instead of being
					// treated as an empty name.
					String tenantName = tenantDetails.optString("TENANT_NAME", null);
					// Stays null on success and becomes -1 on either failure; getTargetUri
					// receives whichever value results.
					Integer stage = null;
					if (tenantName == null) {
						instDetails.getJSONObject("STATUS").put("USER_LOGIN", rb.getString("apf.universal_directory.azure.configuration.error.tenant_details"));
						stage = -1;
					}
					else if (APFAppHandler.isAppConfigNameExists(tenantName, null)) {
						instDetails.getJSONObject("STATUS").put("USER_LOGIN",
								rb.getString("apf.universal_directory.azure.configuration.error.duplicate_tenant"));
						stage = -1;
					}
					else {
						instDetails.put("TENANT_DETAILS", tenantDetails);
						// The credential object is kept in the instance, and the stage branch
						// later reads it back and casts it to BaseCredential.
						instDetails.put("CREDENTIAL_OBJECT", credential);
						instDetails.getJSONObject("STATUS").put("USER_LOGIN", "SUCCESS");
						LOGGER.log(Level.INFO, "Tenant Details fetched successfully: Auth Id - {0}, App Id - {1}", new Object[] {instDetails.opt("AUTH_CREDENTIAL_NAME"), appId});
					}
					// Saved before forwarding so the target page sees the USER_LOGIN result.
					APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);

					String targetUri = APFAzureConfigurationHandler.getTargetUri(stage, state);

					request.getRequestDispatcher(targetUri).forward(request, response);
				}
				return responseDetails;
			}
			else if (request.getParameter("state") != null && request.getParameter("error") != null) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();

				state = request.getParameter("state");

				setCurrentUserSpace(state);

				JSONObject instDetails = APFAzureConfigurationHandler.getInstanceDetails(state);
				String error = request.getParameter("error");
				String errorDesc = request.getParameter("error_description");
				String errorSubCode = request.getParameter("error_subcode");

				// getErrorMessage returns a resource key, which rb.getString below turns into the
				// displayed text.
				String errorMessage = getErrorMessage(error, errorDesc, errorSubCode);

				JSONArray stages = APFAzureConfigurationHandler.getConfigProps().getJSONArray("stages");
				// Instances created by the direct consent-link branch have no CURRENT_STAGE_IDX,
				// so they always get NEXT_STAGE END.
				if (instDetails.has("CURRENT_STAGE_IDX")) {
					int currentStage = instDetails.optInt("CURRENT_STAGE_IDX");

					JSONObject stage = stages.getJSONObject(currentStage);
					// Example: with three stages, index 0 and no BREAK_ON_FAILURE, NEXT_STAGE
					// becomes the STAGE of entry 1 and the index moves to 1; at the last index
					// there is no next stage, so NEXT_STAGE is left unset.
					if (stage.optBoolean("BREAK_ON_FAILURE")) {
						responseDetails.put("NEXT_STAGE", "END");
					}
					else {
						JSONObject nextStage = stages.optJSONObject(currentStage + 1);
						if (nextStage != null) {
							responseDetails.put("NEXT_STAGE", nextStage.get("STAGE"));
							instDetails.put("CURRENT_STAGE_IDX", currentStage + 1);
						}
					}
					// The error is recorded under the stage that failed, read before the index was
					// advanced.
					instDetails.getJSONObject("STATUS").put(stage.optString("STAGE", null), rb.getString(errorMessage));
				}
				else {
					responseDetails.put("NEXT_STAGE", "END");
				}

				// Consent-only flows keep the result in CONSENT_ERROR and CONSENT_STATUS, which
				// the summary branch reads back.
				if (instDetails.optBoolean("CONSENT_ONLY")) {
					instDetails.put("CONSENT_ERROR", true);
					instDetails.put("CONSENT_STATUS", rb.getString(errorMessage));

					APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);
					String targetUri = APFAzureConfigurationHandler.getTargetUri(-1, state);
					request.getRequestDispatcher(targetUri).forward(request, response);
				}
				else {
					APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);
					String targetUri = APFAzureConfigurationHandler.getTargetUri(-1, state);

					// redirect to the absolute url of the target page
					String redirectUrl = APFAzureConfigurationHandler.getCurrentUri(request) + targetUri;
					response.sendRedirect(redirectUrl);
				}
				return responseDetails;
			}
			else if (request.getParameter("admin_consent") != null) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();

				state = request.getParameter("state");

				setCurrentUserSpace(state);

				JSONObject instDetails = APFAzureConfigurationHandler.getInstanceDetails(state);
				appId = instDetails.optLong("APP_ID");

				// Consent-only flows record the outcome for the existing configuration and show a
				// message that depends on whether this was a permission update.
				if (instDetails.optBoolean("CONSENT_ONLY")) {
					Long appConfigId = instDetails.optLong("APP_CONFIG_ID");
					APFAzureDirectoryHandler.updateAppAdminConsentStatus(appId, appConfigId, "SUCCESS");

					instDetails.put("CONSENT_ERROR", false);
					instDetails.put("CONSENT_STATUS", instDetails.has("ACTION") && instDetails.getString("ACTION").equalsIgnoreCase("UPDATE_L3C_APP")
							? rb.getString("apf.universal_directory.azure.configuration.status.app_permission_update.success") :
							rb.getString("apf.universal_directory.azure.configuration.status.app_consent.success"));
					LOGGER.log(Level.INFO, "Admin Consent Granted: Tenant name - {0}, App Id - {1}", new Object[] {instDetails.opt("TENANT_NAME"), appId});

					APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);
					String targetUri = APFAzureConfigurationHandler.getTargetUri(-1, state);

					request.getRequestDispatcher(targetUri).forward(request, response);
					return responseDetails;
				}
				// APP_DETAILS is set by the REGISTER_APP stage; getJSONObject throws when that
				// stage never ran, which leads to the catch block.
				instDetails.getJSONObject("APP_DETAILS").put("CONSENT_STATUS", "SUCCESS");

				APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);

				JSONArray stages = APFAzureConfigurationHandler.getConfigProps().getJSONArray("stages");
				int actionIndex = APFAzureConfigurationHandler.getConfigurationActionIndex("GRANT_ACCESS");
				// Example: with four stages and GRANT_ACCESS at index 2 the page resumes at index
				// 3; with GRANT_ACCESS at index 3 it is the last stage, so -1 is used.
				actionIndex = actionIndex + 1 == stages.length() ? -1 : actionIndex + 1;

				String targetUri = APFAzureConfigurationHandler.getTargetUri(actionIndex, state);

				request.getRequestDispatcher(targetUri).forward(request, response);
				LOGGER.log(Level.INFO, "Admin Consent Successful: Auth Id - {0}, App Id - {1}", new Object[] {instDetails.opt("AUTH_CREDENTIAL_NAME"), appId});
				return responseDetails;
			}
			else if (request.getParameter("getConsentURL") != null) {
				String uuid = request.getParameter("state");

				setCurrentUserSpace(uuid);

				appId = request.getParameter("appId") != null ? Long.parseLong(request.getParameter("appId")) : APFDirectoryHandler.getApplicationId("AZURE_DIRECTORY");
				Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));

				String appObjectId = request.getParameter("applicationObjectId");
				String clientId = request.getParameter("applicationId");

				environment = request.getParameter("ENVIRONMENT");
				environmentId = APFAppHandler.getAppEnvironmentId(environment);
				String tenantName = request.getParameter("tenantName");

				// This instance has no STATUS, ERRORS or CURRENT_STAGE_IDX, and uses the keys
				// CLIENT_ID and APP_OBJECT_ID; the admin-consent callback reads only APP_ID,
				// APP_CONFIG_ID and CONSENT_ONLY from it.
				JSONObject details = new JSONObject();
				details.put("CONSENT_ONLY", true);
				details.put("ENVIRONMENT", environment);
				details.put("TENANT_NAME", tenantName);
				details.put("CLIENT_ID", clientId);
				details.put("APP_OBJECT_ID", appObjectId);
				details.put("APP_ID", appId);
				details.put("APP_CONFIG_ID", appConfigId);

				APFAzureConfigurationHandler.putInstanceDetails(uuid, details);

				String adminConsentUrl = APFAzureConfigurationHandler.getAdminConsentUrl(request, appId, environmentId, tenantName, clientId, uuid);
				response.sendRedirect(adminConsentUrl);
				return responseDetails;
			}
			else if (request.getParameter("action") != null && request.getParameter("state") != null) {
				int action = Integer.parseInt(request.getParameter("action"));

				ADSResourceBundle rb = I18N.getInstance().getBundle();
				// Only -1, the summary request, does any work; other numeric actions return an
				// empty object.
				if (action == -1) {
					state = request.getParameter("state");

					setCurrentUserSpace(state);

					JSONObject instDetails = APFAzureConfigurationHandler.getInstanceDetails(state);

					// Consent-only flows report the stored consent result directly instead of
					// summarizing stages.
					if (instDetails.optBoolean("CONSENT_ONLY") && instDetails.has("CONSENT_STATUS")) {
						responseDetails.put("ERROR", instDetails.optBoolean("CONSENT_ERROR"));
						responseDetails.put("STATUS", instDetails.getString("CONSENT_STATUS"));
					}
					else if (instDetails.has("STATUS") && !instDetails.getJSONObject("STATUS").isEmpty()) {
						JSONArray stages = APFAzureConfigurationHandler.getConfigProps().getJSONArray("stages");

						JSONArray errorStages = new JSONArray();
						JSONObject status = instDetails.getJSONObject("STATUS");

						for (int i = 0; i < stages.length(); i++) {
							JSONObject stageDetails = stages.getJSONObject(i);
							String stage = stageDetails.optString("STAGE", null);

							// optString returns the empty string for a stage that never ran, so an
							// unrun stage counts as failed unless it is marked IGNORE_ERROR.
							if (!stageDetails.optBoolean("IGNORE_ERROR") && !status.optString(stage).equalsIgnoreCase("SUCCESS")) {
								JSONObject errorStatus = new JSONObject();

								errorStatus.put("STAGE", stage);
								// Example: STATUS {VALIDATE_USER: SUCCESS, REGISTER_APP: "msg"}
								// with three stages and no IGNORE_ERROR gives VALIDATE_USER true,
								// REGISTER_APP false, and a third stage false with the
								// not-completed message.
								errorStatus.put("STATUS", status.optString(stage, rb.getString("apf.universal_directory.azure.configuration.error.stage_not_completed")));

								errorStages.put(errorStatus);

								responseDetails.put(stage, false);
							}
							else {
								responseDetails.put(stage, true);
							}
						}

						if (!errorStages.isEmpty()) {
							responseDetails.put("ERROR", true);
							// The first failing stage in configured order supplies the headline
							// message; every failure is still listed in ERROR_STAGES.
							responseDetails.put("STATUS", errorStages.getJSONObject(0).optString("STATUS", null));
						}
						else {
							appId = instDetails.optLong("APP_ID");
							// The pre-add hook, the add and the post-add hook run in this order,
							// and the post-add hook runs whatever addDirectory returned.
							APFDirectoryHandler.onPreAdd(instDetails);
							boolean isAdded = APFAzureDirectoryHandler.addDirectory(appId, instDetails);
							APFDirectoryHandler.onPostAdd(instDetails);

							responseDetails.put("ERROR", !isAdded);
							responseDetails.put("STATUS", rb.getString(isAdded ? "apf.universal_directory.azure.configuration.success_status"
							        : "apf.universal_directory.azure.configuration.failed_status"));
						}
						responseDetails.put("ERROR_STAGES", errorStages);
					}
					else {
						responseDetails.put("ERROR", true);
						responseDetails.put("STATUS", rb.getString("apf.universal_directory.azure.configuration.error.no_actions_performed"));
					}
					// The stored instance is discarded after any summary in this branch, whether
					// it succeeded or failed.
					APFAzureConfigurationHandler.removeInstanceDetails(state);
				}

				return responseDetails;
			}
			else if (request.getParameter("state") != null) {
				// A "stage" parameter is required; when it is missing or not numeric, parseInt
				// throws and the catch block handles the request.
				int stageIdx = Integer.parseInt(request.getParameter("stage"));

				ADSResourceBundle rb = I18N.getInstance().getBundle();

				state = request.getParameter("state");

				setCurrentUserSpace(state);

				JSONObject instDetails = APFAzureConfigurationHandler.getInstanceDetails(state);
				appId = instDetails.optLong("APP_ID");
				environmentId = instDetails.optLong("ENVIRONMENT_ID");
				environment = instDetails.optString("ENVIRONMENT");
				JSONArray stages = APFAzureConfigurationHandler.getConfigProps().getJSONArray("stages");

				// NEXT_STAGE is set before the stage runs, so a failing stage can overwrite it
				// with END. Example: with three stages, index 1 gives the STAGE of entry 2, and
				// index 2 gives END.
				JSONObject nextStage = stages.optJSONObject(stageIdx + 1);
				if (nextStage != null) {
					responseDetails.put("NEXT_STAGE", nextStage.get("STAGE"));
					instDetails.put("CURRENT_STAGE_IDX", stageIdx + 1);
				}
				else {
					responseDetails.put("NEXT_STAGE", "END");
				}

				JSONObject stageDetails = stages.optJSONObject(stageIdx);
				if (stageDetails != null) {
					String status = "SUCCESS";
					// Set only by a successful authorization-code callback; it is null if that
					// step failed.
					BaseCredential credential = (BaseCredential) instDetails.opt("CREDENTIAL_OBJECT");

					String stage = stageDetails.optString("STAGE", null);

					responseDetails.put("STAGE_COMPLETED", stage);

					// Stage names without a case keep the status SUCCESS and are only recorded.
					switch (stage) {
						case "VALIDATE_USER":
							// A user who fails this check ends the flow at once, whatever
							// BREAK_ON_FAILURE says, and the message is also added to ERRORS.
							if (!APFAzureConfigurationHandler.isGlobalAdmin(appId, environmentId, credential)) {
								responseDetails.put("NEXT_STAGE", "END");
								status = rb.getString("apf.universal_directory.azure.configuration.error.user_not_global_admin");

								instDetails.getJSONArray("ERRORS").put(status);
							}
							break;

						case "REGISTER_APP":

							JSONObject app = APFAzureConfigurationHandler.registerApp(appId, environment, environmentId, credential);
							// A result containing "code" is treated as an error, and its "message"
							// text is shown when present; a null result gets a generic message.
							if (app != null && !app.has("code")) {

								// appId from the result becomes CLIENT_ID, which GRANT_ACCESS and
								// the consent URL use, and id becomes OBJECT_ID.
								instDetails.put("CLIENT_ID", app.get("appId"));
								instDetails.put("OBJECT_ID", app.get("id"));
								instDetails.put("APP_DETAILS", app);
								LOGGER.log(Level.INFO, "App registration successful: AuthId - {0}, App Id - {1}", new Object[] {instDetails.opt("AUTH_CREDENTIAL_NAME"), appId});
							}
							else if (app != null && app.has("message")) {
								status = app.getString("message");
							}
							else {
								status = rb.getString("apf.universal_directory.azure.configuration.error.app_create_error");
							}

							break;

						case "GRANT_ACCESS":

							String tenantName = instDetails.getJSONObject("TENANT_DETAILS").optString("TENANT_NAME", null);
							// The page receives this URL and opens it; the admin-consent callback
							// then resumes the flow with the same state.
							String grantUrl = APFAzureConfigurationHandler.getAdminConsentUrl(request, appId, environmentId, tenantName,
									instDetails.optString("CLIENT_ID", null), state);

							responseDetails.put("STAGE", "GRANT_ACCESS");
							responseDetails.put("GRANT_ACCESS", true);
							responseDetails.put("GRANT_REDIRECT_URL", grantUrl);

							// The lookup runs at most twice: a null first result drops the count
							// to 1 and sleeps 3 s, a null second result drops it to 0, sleeps
							// again and breaks. That is at most 6 s, and the stage continues
							// either way.
							int retryCount = 2;
							while (APFAzureConfigurationHandler.getApplicationDetails(appId, environmentId, credential, instDetails.getString("CLIENT_ID")) == null) {
								retryCount--;
								Thread.sleep(3 * 1000);
								if (retryCount == 0) {
									break;
								}
							}

							responseDetails.put(stage, true);
							// Waits the configured time, 10 000 ms by default, before the response
							// is sent.
							Thread.sleep(APFAzureConfigurationHandler.getConfigProps().optLong("wait_time_after_application_creation", 10 * 1000));
							break;
					}

					responseDetails.put(stage, status);
					// A failed stage marked BREAK_ON_FAILURE overrides the NEXT_STAGE chosen above
					// with END.
					if (stageDetails.optBoolean("BREAK_ON_FAILURE") && !status.equalsIgnoreCase("SUCCESS")) {
						responseDetails.put("NEXT_STAGE", "END");
					}
					// Persisting the status lets the summary request judge this stage later.
					instDetails.getJSONObject("STATUS").put(stage, status);
					APFAzureConfigurationHandler.putInstanceDetails(state, instDetails);
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing request :: " + e.getMessage(), e);

			try {
				// The page for stage -1 is shown for the state of the failing request; a failure
				// while forwarding is only logged.
				String state = request.getParameter("state");
				String targetUri = APFAzureConfigurationHandler.getTargetUri(-1, state);

				request.getRequestDispatcher(targetUri).forward(request, response);
			}
			catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while processing request :: " + ex.getMessage(), ex);
			}
		}
		// The stage branch and the catch block return here; for an exception, the object holds
		// whatever was filled in before it was thrown.
		return responseDetails;
	}

	/**
	 * Sets the current user space to thread local of SAS. 
	 * 
	 * If the state has a valid zaaid, set it as current zaaid in thread local.
	 * 
	 * @param state The state
	 */
	private static void setCurrentUserSpace(String state) {
		// The user space is the second underscore-separated part of the state. Example: "abc_123"
		// sets "123", while "abc" or "abc_-1" set nothing.
		String[] values = state.split("_");
		String zaaId = values.length > 1 ? values[1] : null;
		if (zaaId != null && !zaaId.isEmpty() && !zaaId.equals("-1")) {
			try {
				// The class is loaded by name at run time; if it or the method cannot be loaded or
				// called, the failure is logged at FINE and the flow continues without setting it.
				String threadLocalClassName = "com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal";
				Class<?> clazz = Class.forName(threadLocalClassName);
				Method method = clazz.getMethod("setCurrentZaaid", String.class);
				method.invoke(null, zaaId);
			}
			catch (Exception e) {
				LOGGER.log(Level.FINE, "Unable to set ADSSaSThreadLocal while Azure Tenant config.");
			}
		}
	}

	/**
	 * Returns the resource key of the error message
	 * 
	 * @param error error
	 * @param errorDesc error description
	 * @param errorSubCode error sub code
	 * 
	 * @return the resource key of the error message
	 */
	private static String getErrorMessage(String error, String errorDesc, String errorSubCode) {
		String errorMessage;
		// The order of checks matters: access_denied is tested first, and within it a "cancel"
		// subcode wins over any description match.
		if ("access_denied".equals(error)) {
			if ("cancel".equals(errorSubCode)) {
				errorMessage = "apf.universal_directory.azure.configuration.error.user_cancelled";
			}
			else if (errorDesc != null && errorDesc.contains("AADSTS65004:")) {
				errorMessage =
				        "apf.universal_directory.azure.configuration.error.user_cancelled_consent_to_app";
			}
			else if (errorDesc != null && errorDesc.contains("AADSTS65007")) {
				errorMessage =
				        "apf.universal_directory.azure.configuration.error.app_consent.config_change";
			}
			else {
				LOGGER.log(Level.INFO, "Unhandled Error :: Description - {0}", errorDesc);
				errorMessage = "apf.universal_directory.azure.configuration.error.unexpected_error";
			}
		}
		else if ("consent_required".equals(error) && errorDesc != null && errorDesc.contains("AADSTS65004:")) {
			errorMessage =
			        "apf.universal_directory.azure.configuration.error.user_cancelled_consent_to_new_app";
		}
		else if (errorDesc != null && errorDesc.contains("requesting permissions that are either invalid or out of date")) {
			errorMessage = "apf.universal_directory.azure.configuration.error.app_consent.invalid_permission";
		}
		else {
			LOGGER.log(Level.INFO, "Unhandled Error :: Description - {0}", errorDesc);
			errorMessage = "apf.universal_directory.azure.configuration.error.unexpected_error";
		}
		return errorMessage;
	}
}
