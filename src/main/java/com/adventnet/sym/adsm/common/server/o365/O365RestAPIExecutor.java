/*
 * Issues Microsoft Graph REST calls for one tenant at a time. The calls read and revoke app and
 * directory-role assignments, change group, team, channel and role membership, apply licenses,
 * cancel meetings, revoke sessions, read and set per-user MFA, and update users and their photos.
 * Most methods first map the tenant name to a domain ID and then to an account ID through
 * O365MgmtHandler. They then get a bearer token, either from the account's AppCredential for the
 * environment's Graph host or from a named RestAPIRequest entry. Replies arrive as strings and are
 * parsed with org.json, and a top-level "error" key marks a failure. Most methods catch every
 * exception, print it and return a default value, and several are built from others: team and
 * security-group changes go through addRemoveGroupMembers, role changes through
 * checkAndActivateDirectoryRole, and license changes through executeOperation, executeRequest and
 * a single usage-location retry.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and apart from the constants the only static field is the logger. No
 * call therefore depends on an earlier one, and each method looks up its own account and token.
 */
public class O365RestAPIExecutor {

	/**
	 * Shared by every method. Progress lines and Graph error bodies are logged here, mostly at
	 * INFO, while stack traces go to standard error through printStackTrace.
	 */
	private static Logger mgmtLog = Logger.getLogger("ADMangLogger");
	/**
	 * These relative paths carry an "{id}" placeholder and have no leading slash.
	 * getM365UserLicense cuts the placeholder out of LICENSE_DETAILS_API_URL by its braces and
	 * appends the result to the request endpoint.
	 */
	public static final String GET_USER_API_URL = "v1.0/users/{id}";
	public static final String LICENSE_DETAILS_API_URL = "v1.0/users/{id}/licenseDetails";
	/**
	 * Relative Graph paths with no leading slash. Where one is joined to an endpoint, as
	 * V1_0_DIRECTORY_ROLES is in checkAndActivateDirectoryRole, the code adds the "/" itself.
	 */
	public static final String V1_0_USERS = "v1.0/users";
	public static final String V1_0_ORGANISATION = "v1.0/organization";
	public static final String V1_0_DIRECTORY_ROLES = "v1.0/directoryRoles";
	public static final String V1_0_DIRECTORY_OBJECTS = "v1.0/directoryObjects";
	public static final String BETA_USERS = "beta/users";
	/**
	 * The value ends in a slash, so any path joined to it must not start with one, or the URL gets
	 * a doubled slash.
	 */
	public static final String GRAPH_ENPOINT_API = "https://graph.microsoft.com/v1.0/";

	/**
	 * Deletes one appRoleAssignedTo entry of a service principal, using applicationId as the
	 * service principal ID and assignmentId as the entry. An empty reply returns the localized
	 * revoked-success text, and a JSON reply returns "success" or "error". The result is "" when
	 * any step throws, including a null reply.
	 */
	public static String removeO365ApplicationAssignment(String o365TenantId, String assignmentId, String applicationId, String principalId, AdventNetResourceBundle rb) {
		String message = "";
		try {
			mgmtLog.log(Level.INFO, "Getting O365 application assignment details using restAPI");
			// The tenant is turned into a domain ID and then into the account ID. That ID keys
			// both the REST-API cache and the accounts cache read below.
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);

			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			// AZURE_ENVIRONMENT selects the Environment whose msGraph() host is the scope the
			// token is requested for. Null is passed on when the account has no such value.
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endpoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endpoint);

			// The path uses the fixed public Graph host rather than the endpoint from Environment,
			// while the token was requested for that endpoint.
			String url = "https://graph.microsoft.com/v1.0/servicePrincipals/" + applicationId + "/appRoleAssignedTo/" + assignmentId;
			mgmtLog.log(Level.INFO, "M365 App Assignment removal  Rest API  :", url);

			String response = MSRestAPIHandler.makeRestCall(url, token, "DELETE", null);
			// response.isEmpty() runs before the null check below, so a null reply throws into the
			// catch and returns "". An empty body means the DELETE succeeded.
			if (response.isEmpty()) {
				message = rb.getString("admp.workflow.certification_status_revoked_success");
			}
			// A non-empty body without "error" yields the literal "success", not the localized
			// message used for an empty body.
			if (response != null && !response.isEmpty()) {
				JSONObject obj = new JSONObject(response);
				if (obj.has("error")) {
					message = "error";
					mgmtLog.log(Level.INFO, "while Removing M365 App Assignment : Rest API error :", obj.get("error"));
				} else {
					message = "success";
				} 
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Removes one directory role assignment from a principal. The result is the localized revoked
	 * text, "success" or "error" from the reply, or the localized already-revoked warning when the
	 * inner request throws. It is "" when the setup before the request throws.
	 */
	public static String removeO365RoleAssignment(String o365TenantId, String assignmentId, String roleDefinitionId, String principalId, String roleAssignmentType, String directoryScopeId, AdventNetResourceBundle rb) {
		String message = "";
		try {
			mgmtLog.log(Level.INFO, "Getting O365 role assignment details using restAPI");
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);

			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);

			String response = null;
			// Active assignments are deleted by assignment ID. Any other type is removed with an
			// adminRemove eligibility schedule request built from principal, role and scope.
			if (roleAssignmentType.equalsIgnoreCase("Active")) {
				try {
					// Active deletion uses assignmentId. This matches the ASSIGNMENT_ID that
					// setO365RoleAssignmentDetails stores on rows labelled "Active".
					String url = endPoint + "/v1.0/roleManagement/directory/roleAssignments/" + assignmentId;
					response = MSRestAPIHandler.makeRestCall(url, token, "DELETE", null);
					if (response.isEmpty()) {
						message = rb.getString("admp.workflow.certification_status_revoked_success");
					}

					if (response != null && !response.isEmpty()) {
						JSONObject obj = new JSONObject(response);
						if (obj.has("error")) {
							mgmtLog.log(Level.INFO, "Rest API error :", obj.get("error"));
							message = "error";
						} else {
							message = "success";
						}
					}
				} catch (Exception e) {
					// Any failure of the delete is reported as already revoked rather than as an
					// error. That includes a thrown call and a null reply reaching isEmpty().
					message = rb.getString("admp.workflow.certification_status_already_revoked_warning");
					e.printStackTrace();
				}
			} else {
				try {
					String url = endPoint + "/v1.0/roleManagement/directory/roleEligibilityScheduleRequests";
					// The removal request names the principal, role definition and scope rather
					// than an assignment ID. These match the OBJECT_GUID, ROLE_TEMPLATE_ID and
					// DIRECTORY_SCOPE_ID fields that setO365RoleAssignmentDetails records on each
					// row.
					JSONObject bodyObj = new JSONObject();
					bodyObj.put("action", "adminRemove");
					bodyObj.put("justification", "Revoked from ADManager Plus Access certification");
					bodyObj.put("directoryScopeId", directoryScopeId);
					bodyObj.put("principalId", principalId);
					bodyObj.put("roleDefinitionId", roleDefinitionId);
					String body = bodyObj.toString();
					response = MSRestAPIHandler.makeRestCall(url, token, "POST", body);
					// On this path an empty reply leaves message as "". On the active path an
					// empty reply counts as success.
					if (response != null && !response.isEmpty()) {
						JSONObject obj = new JSONObject(response);
						if (obj.has("error")) {
							mgmtLog.log(Level.INFO, "Rest API error :", obj.get("error"));
							message = "error";
						} else {
							message = rb.getString("admp.workflow.certification_status_revoked_success");
						}
					}
				} catch (Exception e) {
					message = rb.getString("admp.workflow.certification_status_already_revoked_warning");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}



	/**
	 * Lists who is assigned to an enterprise application's service principal, one map per
	 * assignment, with isUser choosing users or groups. Each row keeps ASSIGNMENT_ID and
	 * APPLICATION_ID, which removeO365ApplicationAssignment takes as assignmentId and
	 * applicationId. isUser is unboxed on every row, so a null isUser throws on the first row and
	 * the list comes back empty.
	 */
	public static ArrayList<Map<String, String>> getO365ApplicationAssignment(String waadTenantId, String applicationId, Boolean isUser) {
		ArrayList<Map<String, String>> o365ApplicationAssignmentsList = new ArrayList<Map<String, String>>();
		try {
			mgmtLog.log(Level.INFO, "Getting O365 Application assignment details using restAPI");
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(waadTenantId);
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);

			// Owners are fetched first, with the same token, so that every assignment row can
			// carry the owners' immutable IDs.
			ArrayList<String> m365AppOwnersObjectIds = getM365AppOwners(applicationId, token);
			// Joins the single string from toString(), so ownerGuids holds a bracketed list such
			// as "[g1, g2]". The same string is stored on every assignment row.
			String ownerGuids = String.join(",", Arrays.asList(O365MgmtHandler.getImmutableIdsForObjectIds(m365AppOwnersObjectIds)).toString());

			// Paging starts at this URL. Each later URL is the full nextLink that Graph returned,
			// so the endpoint prefix is not added again.
			String url = endPoint + "/v1.0/servicePrincipals/" + applicationId + "/appRoleAssignedTo";
			boolean moreElements = true;
			while (moreElements) {
				String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
				if (response != null && !response.isEmpty()) {
					JSONObject obj = new JSONObject(response);
					if (obj.has("error")) {
						mgmtLog.log(Level.INFO, "Rest API error :", obj.get("error"));
					} else {
						// If a page has no "value", optJSONArray gives null and length() throws.
						// The outer catch then returns the rows gathered from earlier pages.
						JSONArray assignments = obj.optJSONArray("value");
						for (int i = 0; i < assignments.length(); i++) {
							JSONObject assignment = assignments.getJSONObject(i);
							String principalType = assignment.optString("principalType");
							// A raw Map is used, although every value put into it here is a
							// String.
							Map o365ApplicationAssignment = new HashMap<String, String>();
							o365ApplicationAssignment.put("ASSIGNMENT_ID", assignment.optString("id"));
							o365ApplicationAssignment.put("APPLICATION_ID", applicationId);
							o365ApplicationAssignment.put("APPLICATION_NAME", assignment.optString("resourceDisplayName"));
							o365ApplicationAssignment.put("OBJECT_GUID", assignment.optString("principalId"));
							o365ApplicationAssignment.put("OWNER_GUIDS", ownerGuids);
							// isUser selects user principals, resolved to a UPN from the local
							// O365Users table. Otherwise only groups are kept, under their display
							// name. Other principal types are dropped.
							if (isUser) {
								if (principalType.equalsIgnoreCase("User")) {
									String principalId = assignment.optString("principalId");
									// The UPN is read from the local O365Users table by OBJECT_ID,
									// not from the Graph reply, which only carries
									// principalDisplayName.
									String upn = O365MgmtHandler.getUserPrincipalName("O365Users", "OBJECT_ID", principalId);
									o365ApplicationAssignment.put("OBJECT_NAME", upn);
									o365ApplicationAssignmentsList.add(o365ApplicationAssignment);
								}
							} else if (principalType.equalsIgnoreCase("Group")) {
								o365ApplicationAssignment.put("OBJECT_NAME", assignment.optString("principalDisplayName"));
								o365ApplicationAssignmentsList.add(o365ApplicationAssignment);
							}
						}
					}
					// Follows @odata.nextLink until Graph stops returning it. An error page still
					// follows nextLink if the page has one. An empty reply ends the loop.
					if (obj.has("@odata.nextLink")) {
						url = obj.getString("@odata.nextLink");
					} else {
						moreElements = false;
					} 
				} else {
					moreElements = false;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o365ApplicationAssignmentsList;
	}


	/**
	 * Pages through the owners of a service principal and returns their object IDs in reply order,
	 * without filtering on type. An error page is logged, and paging still follows its nextLink if
	 * it has one. An empty reply or an exception ends the call with the IDs collected so far.
	 */
	public static ArrayList<String> getM365AppOwners(String applicationId, String token) {
		ArrayList<String> ownersObjectIds = new ArrayList<String>();
		try {
			mgmtLog.log(Level.INFO, "Getting O365 ACC Enterprise Application owner details  using restAPI");
			String url = "https://graph.microsoft.com/v1.0/servicePrincipals/" + applicationId + "/owners";
			boolean moreElements = true;
			while (moreElements) {
				// Same paging loop as getO365ApplicationAssignment. A null or empty reply stops
				// the loop instead of being parsed.
				String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
				if (response != null && !response.isEmpty()) {
					JSONObject obj = new JSONObject(response);
					if (obj.has("error")) {
						mgmtLog.log(Level.INFO, "while Getting M365 Apps Owners : Rest API error :", obj.get("error"));
					} else {
						JSONArray owners = obj.optJSONArray("value");
						for (int i = 0; i < owners.length(); i++) {
							JSONObject owner = owners.getJSONObject(i);
							ownersObjectIds.add(owner.optString("id"));
						}
					}
					if (obj.has("@odata.nextLink")) {
						url = obj.getString("@odata.nextLink");
					} else {
						moreElements = false;
					} 
				} else {
					moreElements = false;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ownersObjectIds;
	}


	/**
	 * Lists the eligible assignments, the active ones, or both, of one directory role template,
	 * for users or for groups. The role name and the privileged flag come from stored role
	 * details, not from Graph, and are copied onto every row.
	 */
	public static ArrayList<Map<String, String>> getO365PrivilegedRoleAssignment(String waadTenantId, String roleTemplateId, String assignmentType, Boolean isUser) {
		ArrayList<Map<String, String>> o365RoleAssignmentsList = new ArrayList<Map<String, String>>();
		try {
			mgmtLog.log(Level.INFO, "Getting O365 role assignment details using restAPI");
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(waadTenantId);
			HashMap o365RoleDetailMap = O365Util.getO365RoleDetailForId(waadDomainId, roleTemplateId);
			String roleName = (String) o365RoleDetailMap.get("ROLE_NAME");
			Boolean isPrivileged = (Boolean) o365RoleDetailMap.get("IS_PRIVILEGED");

			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);

			String url = "";
			// "all" runs both the eligible and the active queries into one list, eligible first.
			// Any other value yields an empty list.
			if (assignmentType.equalsIgnoreCase("all") || assignmentType.equalsIgnoreCase("eligible")) {
				// The quotes in the filter are sent as %27 and the spaces as %20, so the template
				// ID goes in as a literal.
				url = endPoint + "/v1.0/roleManagement/directory/roleEligibilitySchedules?$filter=roleDefinition/templateId%20eq%20%27" + roleTemplateId + "%27&$expand=principal";
				// The "Eligible" and "Active" labels become ASSIGNMENT_TYPE.
				// removeO365RoleAssignment later compares that value with "Active", ignoring case,
				// to choose between a DELETE and an adminRemove request.
				setO365RoleAssignmentDetails(url, token, isPrivileged, roleTemplateId, roleName, "Eligible", o365RoleAssignmentsList, isUser);

			}
			if (assignmentType.equalsIgnoreCase("all") || assignmentType.equalsIgnoreCase("active")) {
				// Active assignments are filtered on roleDefinitionId, using the same template ID
				// that the eligible query matches on roleDefinition/templateId.
				url = endPoint + "/v1.0/roleManagement/directory/roleAssignments?$expand=principal&$filter=roleDefinitionId%20eq%20%27" + roleTemplateId + "%27";
				setO365RoleAssignmentDetails(url, token, isPrivileged, roleTemplateId, roleName, "Active", o365RoleAssignmentsList, isUser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o365RoleAssignmentsList;
	}


	/**
	 * Follows one paged query and appends the matching rows to the caller's list. The caller owns
	 * the list and can pass the same one across several queries. A failure stops paging but keeps
	 * the rows already added, and isUser is unboxed on every row.
	 */
	public static void setO365RoleAssignmentDetails(String url, String token, Boolean isPrivileged, String roleTemplateId, String roleName, String assignmentType, ArrayList<Map<String, String>> o365RoleAssignmentsList, Boolean isUser) {
		try {
			boolean moreElements = true;
			while (moreElements) {
				String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
				if (response != null && !response.isEmpty()) {
					JSONObject obj = new JSONObject(response);
					if (obj.has("error")) {
						mgmtLog.log(Level.INFO, "Rest API error :", obj.get("error"));
					} else {
						JSONArray assignments = obj.optJSONArray("value");
						for (int i = 0; i < assignments.length(); i++) {
							JSONObject assignment = assignments.getJSONObject(i);
							// The queries use $expand=principal, so every row is expected to carry
							// a principal object. The type comes from its @odata.type.
							JSONObject principal = assignment.optJSONObject("principal");
							// If an assignment has no principal object, principal is null and this
							// call throws. The query then ends with the rows gathered so far.
							String principalType = principal.optString("@odata.type");
							Map o365RoleAssignment = new HashMap<String, String>();
							o365RoleAssignment.put("ASSIGNMENT_ID", assignment.optString("id"));
							// The raw Map lets a Boolean sit among the String values, so readers
							// of IS_PRIVILEGED must cast it to Boolean.
							o365RoleAssignment.put("IS_PRIVILEGED", isPrivileged);
							o365RoleAssignment.put("ROLE_TEMPLATE_ID", roleTemplateId);
							o365RoleAssignment.put("ASSIGNMENT_TYPE", assignmentType);
							o365RoleAssignment.put("ROLE_NAME", roleName);
							o365RoleAssignment.put("OBJECT_GUID", assignment.optString("principalId"));
							// Stored so that a later removal of an eligible assignment can send
							// the same scope in its adminRemove request.
							o365RoleAssignment.put("DIRECTORY_SCOPE_ID", assignment.optString("directoryScopeId"));
							if (isUser) {
								if (principalType.equalsIgnoreCase("#microsoft.graph.user")) {
									o365RoleAssignment.put("OBJECT_NAME", principal.optString("userPrincipalName"));
									o365RoleAssignmentsList.add(o365RoleAssignment);
								}
							} else if (principalType.equalsIgnoreCase("#microsoft.graph.group")) {
								o365RoleAssignment.put("OBJECT_NAME", principal.optString("displayName"));
								o365RoleAssignmentsList.add(o365RoleAssignment);
							} 
						} 
					} 
					if (obj.has("@odata.nextLink")) {
						url = obj.getString("@odata.nextLink");
					} else {
						moreElements = false;
					} 
				} else {
					moreElements = false;
				} 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Reads the tenant's role definitions from a single Graph page and returns the "value" array
	 * without filtering it. An exception before the parse leaves the empty array. Before the call,
	 * ACCOUNT_NAME is copied into USER_NAME on the fetched account details.
	 */
	public static JSONArray getO365PrivilegedRoles(Long o365AccountId) {
		JSONArray values = new JSONArray();
		try {
			mgmtLog.log(Level.INFO, "Getting O365 privileged roles  details using restAPI");
			JSONObject accountDetails = Office365Handler.getAccountDetails(o365AccountId);
			accountDetails.put("USER_NAME", accountDetails.optString("ACCOUNT_NAME", null));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(o365AccountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(o365AccountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String url = endPoint + "/v1.0/roleManagement/directory/roleDefinitions";

			String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
			// No pagination or error check. An error body yields null from optJSONArray, not an
			// empty array.
			JSONObject obj = new JSONObject(response);
			values = obj.optJSONArray("value");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Pages through a group's direct members and returns the object IDs of users when isUser is
	 * true, or of nested groups otherwise. A null reply, or a page with no "value", throws and
	 * returns the IDs from earlier pages.
	 */
	public static ArrayList getO365GroupMembers(String o365Tenant, String groupId, Boolean isUser) {
		ArrayList<String> membersGuidList = new ArrayList();
		try {
			mgmtLog.log(Level.INFO, "Getting O365 group members details using restAPI");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String url = endPoint + "/v1.0/groups/" + groupId + "/members";

			// A do-while is enough because the first URL is never null. Later URLs are full
			// nextLink values, and a page without one ends the loop.
			do {
			String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			JSONArray logs = obj.optJSONArray("value");
			for (int i = 0; i < logs.length(); i++) {
				JSONObject value = logs.getJSONObject(i);
				String type = value.optString("@odata.type");
				String objectId = value.optString("id");
				// Members with no id are dropped. isUser keeps users, otherwise only nested groups
				// are kept.
				if (!objectId.equals("")) {
					if (isUser) {
						if (type.equalsIgnoreCase("#microsoft.graph.user")) {
							membersGuidList.add(objectId);
						}
					} else if (type.equalsIgnoreCase("#microsoft.graph.group")) {
						membersGuidList.add(objectId);
					} 
				}
			} 
			url = obj.optString("@odata.nextLink", null);
			} while (url != null);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return membersGuidList;
	}

	/**
	 * Defaults to group membership rather than role membership.
	 */
	public static ArrayList getO365MemberOf(String o365Tenant, String objectId) {
		return getO365MemberOf(o365Tenant, objectId, Boolean.valueOf(false));
	}

	/**
	 * Lists the user's direct groups or activated directory roles as "id:displayName" strings, for
	 * example "1234:Sales". Any paging is left to MSRestAPIDataCollector.getObjects. A failure
	 * returns the entries collected so far, which is none when the fetch itself fails.
	 */
	public static ArrayList getO365MemberOf(String o365Tenant, String objectId, Boolean isRole) {
		ArrayList<String> groupIds = new ArrayList<String>();
		try {
			mgmtLog.log(Level.INFO, "Getting O365 group or role membership details using restAPI");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String url;

			// isRole asks for directory-role memberships, keyed by roleTemplateId. Otherwise it
			// asks for group IDs. Each entry comes out as "id:displayName".
			if (isRole) {
				url = endPoint + "/v1.0/users/" + objectId + "/memberOf/microsoft.graph.directoryRole";
			} else {
				url = endPoint + "/v1.0/users/" + objectId + "/memberOf/microsoft.graph.group";
			}
			// The token goes into the header map under BEARER_TOKEN, and the credential is also
			// set as the request's token class, so the request carries both.
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");
			headers.put("BEARER_TOKEN", token);
			RestAPIRequest rstApi = new RestAPIRequest(endPoint, url);
			rstApi.setTokenClass(CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId)));
			rstApi.setHeadersMap(headers);

			// Proxy settings are applied only when the PowerShell handler reports that a proxy is
			// configured.
			if (PSNativeHandler.proxyConfigured) {
				rstApi.setProxy(ProxyHandler.getProxySettings());
			}

			JSONArray logs = MSRestAPIDataCollector.getObjects(rstApi);
			for (int i = 0; i < logs.length(); i++) {
				JSONObject value = logs.getJSONObject(i);
				String groupId;
				if (isRole) {
					groupId = value.optString("roleTemplateId");
				} else {
					groupId = value.optString("id");
				} 
				// Entries with an empty ID are dropped, so a role without a roleTemplateId never
				// appears. A display name that contains ':' stays whole after the first separator.
				if (!groupId.equals("")) {
					groupId = groupId + ":" + value.optString("displayName");
					groupIds.add(groupId);
				} 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return groupIds;
	}

	/**
	 * Reads one user's license details and returns Properties whose "Licenses" entry is a list of
	 * one-key Properties. Each maps a SKU, optionally tenant-prefixed, to the names of its
	 * successfully provisioned plans. For example, ENTERPRISEPACK with plans EXCHANGE_S and TEAMS1
	 * both in Success, under the prefix "tenanta:", gives Licenses =
	 * [{tenanta:ENTERPRISEPACK=[EXCHANGE_S, TEAMS1]}].
	 */
	public static Properties getM365UserLicense(String objectId, String o365Tenant, Boolean isAddTenant) {
		Properties props = new Properties();
		ArrayList list = new ArrayList();
		String tenant = "";
		try {
			if (isAddTenant) {
				// isAddTenant is unboxed, so a null value throws and empty Properties are
				// returned. The lower-casing applies only to the prefix, which keeps its trailing
				// colon.
				tenant = getLicenseTenantName(o365Tenant).toLowerCase();
			}
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			// The token, endpoint, method, payload and headers come from the USERS entry. Its URL
			// is replaced below by the licenseDetails path.
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("USERS", o365AccountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			// Replaces the whole "{id}" placeholder, from '{' through '}' inclusive. For example
			// "v1.0/users/{id}/licenseDetails" with id abc gives "v1.0/users/abc/licenseDetails".
			String url = restApi.getEndpoint() + LICENSE_DETAILS_API_URL.replace(LICENSE_DETAILS_API_URL.substring(LICENSE_DETAILS_API_URL.indexOf("{"), LICENSE_DETAILS_API_URL.lastIndexOf("}")+1), RestAPIUtil.encodeURL(objectId));

			// The HTTP method is whatever the USERS entry defines, and no query map is passed.
			HttpResponse responseLicenseDetails = RequestHandler.makeRequest(url, token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), null, restApi.getHeadersMap());
			String responseBody = EntityUtils.toString(responseLicenseDetails.getEntity());
			JSONObject resLicenseDetails = new JSONObject(responseBody);

			// "value" is read back through optString and parsed again. A reply without "value"
			// therefore becomes new JSONArray(""), which throws, and the empty Properties are
			// returned.
			JSONArray valueArr = new JSONArray(resLicenseDetails.optString("value"));
			ArrayList arraylist = new ArrayList();
			for (int i = 0; i < valueArr.length(); i++) {
				JSONObject value = valueArr.getJSONObject(i);

				JSONArray servicePlansArr = new JSONArray(value.optString("servicePlans"));
				Properties licenseDetails = new Properties();
				// A new list for each SKU keeps every SKU's plan names separate.
				arraylist = new ArrayList();
				for (int j = 0; j < servicePlansArr.length(); j++) {
					JSONObject servicePlan = servicePlansArr.getJSONObject(j);
					// The comparison is case-sensitive, so only the exact status "Success" counts.
					if (servicePlan.optString("provisioningStatus").equals("Success")) {
						arraylist.add(servicePlan.optString("servicePlanName"));
					}
				}
				// A SKU with service plans is listed even when none of its plans provisioned
				// successfully, in which case its plan list is empty.
				if (servicePlansArr.length() > 0) {
					// The key is the tenant prefix plus the SKU part number. With isAddTenant, the
					// prefix keeps the colon, so the key reads like "contoso:ENTERPRISEPACK".
					// Without it, the key is the bare SKU.
					licenseDetails.put(tenant + value.optString("skuPartNumber"), arraylist);
					list.add(licenseDetails);
				}
			}
			// "Licenses" is absent, not empty, when the user has no SKU with plans or when the
			// call fails.
			if (!list.isEmpty()) {
				props.put("Licenses", list);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return props;
	}

	/**
	 * Returns the tenant prefix, colon included, of the first SKU row stored for the tenant's
	 * domain. For example, ACCOUNT_SKU_ID "tenanta:ENTERPRISEPACK" gives "tenanta:". Any failure
	 * returns "".
	 */
	public static String getLicenseTenantName(String o365tenant) {
		String tenant = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "WAAD_DOMAIN_ID"), Long.valueOf(O365MgmtHandler.getWaadDomainId(o365tenant)), 0);
			DataObject waadAccDetailsDO = CommonUtil.getPersistence().get("ADSMWAADAccountSKUDetails", crit);
			if (!waadAccDetailsDO.isEmpty()) {
				Row row = waadAccDetailsDO.getFirstRow("ADSMWAADAccountSKUDetails");
				String rowTenant = (String) row.get("ACCOUNT_SKU_ID");
				if (rowTenant.indexOf(":") != -1) {
					// Keeps everything up to and including the first ':' of ACCOUNT_SKU_ID. An ID
					// with no ':' gives "", and so does an empty table.
					tenant = rowTenant.substring(0, rowTenant.indexOf(":") + 1);
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return tenant;
	}

	/**
	 * Cancels the meetings that the user organises among the first page of their /events. It
	 * returns a resource key, a Graph error text or "Success". nextLink is not followed, so
	 * organised events on later pages are left in place.
	 */
	public static String cancelMeetings(String upn, String o365Tenant, AdventNetResourceBundle rb) {
		// Holds a resource key, not text. It stays the "no meeting" key when the user organises no
		// events or the event list fails to load.
		String message = "admp.auto.automation.text.no_meeting_organised_by_user";
		try {
			mgmtLog.log(Level.INFO, "Cancelling meetings organised by the user using restAPI");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String url = endPoint;
			String body = "";
			String requestType = "GET";
			// upn is joined into the path without URL encoding.
			url = url + "/v1.0/users/" + upn + "/events";

			String response = MSRestAPIHandler.makeRestCall(url, token, requestType, body);
			JSONArray eventsArray = new JSONArray();

			// A null reply throws here, and the outer catch returns the "no meeting" key.
			if (!response.equals("")) {
				JSONObject responseObj = new JSONObject(response);

				if (responseObj.has("error")) {
					message = (String) responseObj.getJSONObject("error").get("message");
					String code = responseObj.getJSONObject("error").optString("code");
					// Mailboxes that cannot use REST are mapped to a fixed resource key. Other
					// errors keep Graph's own text.
					if (code.equalsIgnoreCase("MailboxNotEnabledForRESTAPI")) {
						message = "admp.deleg.hdt_deleg.cre_role.action_name.not_mail_enabled_user";
					}
				} else {
					// A reply without "value" makes eventsArray null. Its length() call then
					// throws in the inner block, which gives the auth-error key.
					eventsArray = responseObj.optJSONArray("value");
				} 
			}
			try {
				for (int i = 0; i < eventsArray.length(); i++) {
					JSONObject event = (JSONObject) eventsArray.get(i);
					// getBoolean throws when isOrganizer is absent, which also ends the loop with
					// the auth-error key.
					boolean isOrganizer = event.getBoolean("isOrganizer");
					// Only meetings the user organises are cancelled. Attendee events are skipped.
					if (isOrganizer) {
						requestType = "POST";
						JSONObject commentDetails = new JSONObject();
						// The Comment value sent is the resource key text itself. It is not
						// resolved through rb first.
						commentDetails.put("Comment", "admp.auto.automation.text.cancel_meetings_mail_comment");
						body = commentDetails.toString();

						url = endPoint + "/v1.0/users/" + upn + "/events/" + event.get("id") + "/cancel";

						response = MSRestAPIHandler.makeRestCall(url, token, requestType, body);

						if (!response.equalsIgnoreCase("")) {
							JSONObject responseObj = new JSONObject(response);
							if (responseObj.has("error")) {
								JSONObject errorObj = (JSONObject) responseObj.get("error");
								message = String.valueOf(errorObj.get("message"));
							} 
						} else {
							// message reflects only the last organised event. A later success
							// overwrites an earlier error, and an error overwrites a success.
							message = "Success";
						} 
					} 
				} 
			} catch (Exception ex) {
				// Every failure inside the loop maps to this key, not only authorization failures.
				// Events after the failing one are not cancelled.
				message = "admp.auto.automation.text.cancel_meetings_auth_error";
				ex.printStackTrace();
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Removes the user from each team on the first page of joinedTeams, using
	 * addRemoveGroupMembers with the remove-user action. The result starts as the localized
	 * success text. It is then replaced by the no-teams error, the all-failed warning or the
	 * partial-failure text.
	 */
	public static String removeFromAllTeams(String o365Tenant, String o365ObjectId, Long waadDomainId, AdventNetResourceBundle rb) {
		String message = rb.getString("o365.mgmt.common.success");
		int errorCount = 0;
		int teamCount = 0;
		try {
			mgmtLog.log(Level.INFO, "Removing user from all the Teams using RestApi");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			// The GET_TEAM entry supplies only the endpoint and the token here. The URL is built
			// by hand, and addRemoveGroupMembers fetches its own token for each team.
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("GET_TEAM", accountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			String url = restApi.getEndpoint();
			String body = "";
			String requestType = "GET";
			url = url + "/v1.0/users/" + o365ObjectId + "/joinedTeams";
			String rsp = null;
			String response = MSRestAPIHandler.makeRestCall(url, token, requestType, body);
			JSONObject responseObj = new JSONObject(response);
			JSONArray teamsArray = (JSONArray) responseObj.get("value");
			teamCount = teamsArray.length();
			// Each team is removed through the group-membership DELETE.
			for (int i = 0; i < teamCount; i++) {
				JSONObject team = (JSONObject) teamsArray.get(i);
				String teamId = team.getString("id");
				// addRemoveGroupMembers never throws and returns a JSON error on failure, so rsp
				// is checked for "error" and is not treated as an exception.
				rsp = addRemoveGroupMembers(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP, o365Tenant, teamId, o365ObjectId, rb);
				// An empty reply means the DELETE succeeded, so it is not counted as an error.
				if (!rsp.isEmpty()) {
					try {
						JSONObject obj = graphResponse(rsp);
						if (obj.has("error")) {
							errorCount++;
							JSONObject error = obj.getJSONObject("error");
							if (error != null && error.has("message")) {
								mgmtLog.log(Level.INFO, "Error occurred while removing team {" + teamId + "} members :" + error.getString("message"));
							} 
						} 
					} catch (Exception e) {
						errorCount++;
						e.printStackTrace();
					} 
				}
			} 
			// No joined teams is reported as the remove-teams error, not as success.
			if (teamCount == 0) {
				message = rb.getString("admp.auto.automation.text.remove_teams_error");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		// When every team failed, the result is the warning key. When only some failed, it is
		// partial. Errors caught in the outer block do not count here.
		if (errorCount > 0) {
			// For example, 4 teams with 4 failures give the warning, while 4 teams with 1 failure
			// give the partial text.
			if (teamCount == errorCount) {
				message = rb.getString("admp.auto.automation.text.remove_teams_warning");
			} else {
				message = rb.getString("admp.auto.automation.text.remove_teams_partial_error");
			}
		} 
		return message;
	}

	/**
	 * Revokes a user's refresh tokens. It returns the localized success text, a Graph error text,
	 * or the localized revoke-error default. An empty reply body keeps the default, so it reads as
	 * an error.
	 */
	public static String revokeRefreshToken(String upn, String o365Tenant, String o365ObjectId, Long waadDomainId, AdventNetResourceBundle rb) {
		String message = rb.getString("admp.mgmt.o365.error.error_refresh_token_revoke");
		try {
			mgmtLog.log(Level.INFO, "--------------- Started Revoking Azure AD Refresh Token ----------------");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("REVOKE_AZURE_AD_REFRESH_TOKEN", accountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			String url = restApi.getUrl();
			// %objectid% in the stored URL is replaced with the URL-encoded object ID. The URL is
			// written back to the request before the call.
			String macro = "%objectid%";
			url = url.replace(macro, RestAPIUtil.encodeURL(o365ObjectId));
			restApi.setUrl(url);
			String response = MSRestAPIHandler.makeRestCall(restApi.getUrl(), token, restApi.getType().getReqMethod(), "");
			if (!response.equals("")) {
				JSONObject obj = new JSONObject(response);
				if (obj.has("error")) {
					message = (String) obj.getJSONObject("error").get("message");
				} else {
					message = rb.getString("admp.common.text.success");
				} 
			}
			mgmtLog.log(Level.INFO, "--------------- Finished creating M365 user ----------------");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * With no DN or domain, setUsageLocationAndRetry cannot read the country from AD. A
	 * usage-location error then leads to one unchanged retry.
	 */
	public static String addM365License(String objectId, String o365Tenant, ArrayList<Properties> licenseList) {
		return addM365License(objectId, o365Tenant, licenseList, null, null);
	}

	/**
	 * Applies the add and remove license lists to one user and returns a resource key. The key is
	 * the success key, a mapped error from executeRequest, or the generic REST error key if
	 * anything throws.
	 */
	public static String addM365License(String objectId, String o365Tenant, ArrayList<Properties> licenseList, String distinguishedName, String domainName) {
		String msgValue = "";
		try {
			mgmtLog.log(Level.INFO, "--------------- Started applying M365 license ----------------");
			mgmtLog.log(Level.INFO, "user objectId: " + objectId);
			mgmtLog.log(Level.INFO, "selected licenses: " + licenseList);
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("UPDATE_USER_LICENSE", o365AccountId);
			msgValue = executeOperation(objectId, restApi, o365AccountId, licenseList, o365Tenant, distinguishedName, domainName);
			mgmtLog.log(Level.INFO, "--------------- Finished applying M365 license ----------------");
		} catch (Exception e) {
			e.printStackTrace();
			msgValue = "admp.mgmt.o365.error.rest_api__error";
		} 
		return msgValue;
	}

	/**
	 * The order matters here. The token is taken first, and constructPayload then replaces
	 * %identity% inside the builder, so the URL is written back only after it. Errors are logged
	 * and rethrown so that addM365License maps them to its generic key.
	 */
	public static String executeOperation(String objectId, RestAPIRequest restApi, Long o365AccountId, ArrayList<Properties> inputs, String o365Tenant, String distinguishedName, String domainName) throws Exception {
		String msg = null;
		try {
			StringBuilder url = new StringBuilder(restApi.getUrl());
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			restApi.setPayload(constructPayload(inputs, url, objectId, restApi, o365AccountId));
			restApi.setUrl(url.toString());
			msg = executeRequest(restApi, token, objectId, o365Tenant, Boolean.TRUE, distinguishedName, domainName);
		} catch (RestAPIException | IOException h) {
			mgmtLog.log(Level.SEVERE, "IOException in RestImpl -> executeOperation() : ", h);
			throw h;
		} catch (Exception e) {
			mgmtLog.log(Level.SEVERE, "Exception in RestImpl -> executeOperation() : ", e);
			throw e;
		} 
		return msg;
	}

	/**
	 * Fills %identity% and, only for the UPDATE_USER_LICENSE path, the license body. Any other
	 * path sends an empty JSON object as its payload.
	 */
	public static JsonObject constructPayload(ArrayList<Properties> licenseList, StringBuilder url, String objectId, RestAPIRequest restApi, Long o365AccountId) throws Exception {
		JsonObject requestContent = new JsonObject();
		Object value = null;
		String identity = null;
		String macro = "%identity%";
		int index = url.indexOf(macro);

		if (index > -1) {
			// Only the first %identity% in the URL is replaced. The builder is changed in place
			// and written back by executeOperation.
			url.replace(index, index + macro.length(), RestAPIUtil.encodeURL(objectId));
		}
		if (restApi.getPathName().equalsIgnoreCase("UPDATE_USER_LICENSE")) {
			setLicense(licenseList, requestContent);
		} 
		return requestContent;
	}

	/**
	 * Builds the license change body. For example, SKU A with RemoveAll true, and SKU B with
	 * RemoveAll false, DisabledPlans "x" and apiDisabledPlans "\"p1\",\"p2\"", give
	 * {"addLicenses":[{"skuId":"B","disabledPlans":["p1","p2"]}],"removeLicenses":["A"]}.
	 */
	public static void setLicense(ArrayList<Properties> licenseList, JsonObject requestContent) {
		JsonArray addLicenses = new JsonArray();
		JsonArray removeLicenses = new JsonArray();
		// RemoveAll entries go only to removeLicenses. Every other SKU is added, with its disabled
		// plans when DisabledPlans is non-empty and with an empty list otherwise.
		for (Properties prop : licenseList) {
			String sku_id = prop.getProperty("SKU_ID");
			JsonObject license = new JsonObject();
			JsonArray plansToDisable = new JsonArray();
			JsonParser parser = new JsonParser();
			license.addProperty("skuId", sku_id);
			// RemoveAll must be present as a Boolean. A missing value unboxes null and throws.
			Boolean isRemove = (Boolean) prop.get("RemoveAll");
			if (isRemove) {
				removeLicenses.add(sku_id);
				continue;
			} 
			if (prop.getProperty("DisabledPlans") != null && !prop.getProperty("DisabledPlans").equalsIgnoreCase("")) {
				// The check reads DisabledPlans, but the values come from apiDisabledPlans. Each
				// comma-separated item is parsed as a JSON value, so a plan ID such as "\"id\""
				// becomes a string.
				String[] planList = prop.getProperty("apiDisabledPlans").split(",");
				for (int i = 0; i < planList.length; i++) {
					String serviceName = planList[i];
					// The list is split on every comma, so a value that contains a comma is cut in
					// two before it is parsed.
					plansToDisable.add(parser.parse(serviceName));
				} 
				license.add("disabledPlans", plansToDisable);
				addLicenses.add(license);


				continue;
			} 
			license.add("disabledPlans", plansToDisable);
			addLicenses.add(license);
		} 


		// Both arrays are always sent, even when empty.
		requestContent.add("addLicenses", addLicenses);
		requestContent.add("removeLicenses", removeLicenses);
	}

	/**
	 * Sends the prepared request once and turns the outcome into a message. Success returns the
	 * key o365.mgmt.common.success unresolved. Errors return text resolved from the default
	 * bundle. A success is a 204 or 202, or a body without "error".
	 */
	public static String executeRequest(RestAPIRequest restApi, String token, String objectId, String o365Tenant, Boolean retry, String distinguishedName, String domainName) throws Exception {
		HttpResponse response = RequestHandler.makeRequest(restApi.getUrl(), token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), restApi.getQueryMap(), restApi.getHeadersMap());
		int statusCode = response.getStatusLine().getStatusCode();
		JSONObject partial = null;
		JSONObject res = null;
		JSONObject errorObj = null;
		// 204 and 202 carry no body. Parsing them would throw, so res stays null and msg stays the
		// success key.
		if (statusCode != 204 && statusCode != 202) {

			// Any other status, including 200 and 201, is parsed. A body that is not JSON throws
			// to the caller.
			String s = EntityUtils.toString(response.getEntity());
			res = new JSONObject(s);
		} 

		if (res != null && res.has("error")) {
			errorObj = res;
			JSONObject error = res.getJSONObject("error");
			// Only the first attempt may take this path. setUsageLocationAndRetry calls back with
			// retry set to FALSE, which bounds the recursion at one extra call.
			if (error.getString("message").contains("invalid usage location") && retry.booleanValue()) {
				return setUsageLocationAndRetry(restApi, token, objectId, o365Tenant, distinguishedName, domainName);
			}
			mgmtLog.info("execute.errorBody() -> " + error);
			mgmtLog.info("execute.message() -> " + error.getString("message"));
			mgmtLog.info("status code -> " + statusCode);
			// The status code is stored on the same object so that it can be read back when the
			// error is mapped below.
			errorObj.put("STATUS_CODE", statusCode);
		} 
		String msg = "o365.mgmt.common.success";
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		if (errorObj != null) {
			// MSRestAPIException is built only to reach getCustomizedErrorObj, and it is never
			// thrown here.
			JSONObject errObj = errorObj.getJSONObject("error");
			// Graph errors are converted to a resource message through MSRestAPIException.
			// RB_PARAMS, when present, fill the message placeholders.
			JSONObject customizedErrObj = (new MSRestAPIException(errorObj.getInt("STATUS_CODE"), errObj.optString("message", null), new Exception(errObj.optString("message")), restApi.getPathName(), null, errObj.optJSONArray("details"))).getCustomizedErrorObj();
			if (customizedErrObj.has("RB_PARAMS")) {
				// RB_PARAMS must hold a Java String[] inside the JSONObject, because the value is
				// cast directly rather than read as a JSONArray.
				msg = rb.handleGetObject(customizedErrObj.optString("MESSAGE", null), (String[]) customizedErrObj.get("RB_PARAMS"));
			} else {
				msg = rb.getString(customizedErrObj.optString("MESSAGE", null));
			} 
		} 
		return msg;
	}



	/**
	 * Reads the user's country name (co) and country code (c) from AD by distinguished name. It
	 * writes them to the cloud user as country and usageLocation through updateM365User, then
	 * reruns the license request once. The result of that update is not checked before the retry.
	 */
	public static String setUsageLocationAndRetry(RestAPIRequest restApi, String token, String objectId, String o365Tenant, String distinguishedName, String domainName) throws Exception {
		mgmtLog.log(Level.INFO, "Usage location is not updated for o365 account.. Going to apply it manually.");
		if (domainName == null || domainName.equalsIgnoreCase("") || distinguishedName == null || distinguishedName.equalsIgnoreCase("")) {
			mgmtLog.log(Level.INFO, "Null or empty DN or Domain name is given.");
		} else {
			ArrayList attributes = new ArrayList();
			attributes.add("co");
			attributes.add("c");
			attributes.add("objectGUID");


			// distinguishedName is put into the LDAP filter as it stands.
			String serchString = "(&(objectCategory=person)(objectClass=user)(distinguishedName=" + distinguishedName + "))";
			// The DN serves both as the search base and as the filter value, so only that one
			// object can match.
			ArrayList props = ADHandler.getObjectsWOListener(ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID), distinguishedName, attributes, serchString);

			// Usage location is written only when the AD user has both co and c, non-empty.
			// Otherwise the retry runs unchanged and is likely to fail the same way.
			if (props != null && props.size() != 0) {
				Properties countryProp = (Properties) props.get(0);
				ArrayList countryList = (ArrayList) countryProp.get("co");
				ArrayList countryCodeList = (ArrayList) countryProp.get("c");
				if (countryList != null && !countryList.isEmpty()) {
					if (countryCodeList != null && !countryCodeList.isEmpty()) {
						String country = (String) countryList.get(0);
						String countryCode = (String) countryCodeList.get(0);
						if (country != null && !country.equalsIgnoreCase("") && countryCode != null && !countryCode.equalsIgnoreCase("")) {
							JSONObject dataToBeUpdated = new JSONObject();
							// c holds the two-letter country code that usageLocation takes, and co
							// holds the full country name.
							dataToBeUpdated.put("usageLocation", countryCode);
							dataToBeUpdated.put("country", country);
							updateM365User(o365Tenant, objectId, dataToBeUpdated);
						}
					}
				}
			}
		} 
		// Always retries exactly once, with retry set to FALSE, even when no usage location could
		// be written. The second "invalid usage location" error then goes to the normal error
		// mapping and does not recurse again.
		return executeRequest(restApi, token, objectId, o365Tenant, Boolean.FALSE, distinguishedName, domainName);
	}

	/**
	 * Adds or removes one directory object in a group. It returns the raw Graph reply, often "" on
	 * success, or a JSON built here in the form {"error":{"message":...}} on failure. The message
	 * is a resource key, except for 403, where it is already localized text with the URL filled
	 * in.
	 */
	public static String addRemoveGroupMembers(Long actionToPerform, String o365Tenant, String groupObjectId, String objectId, AdventNetResourceBundle rb) {
		String response = "";
		String url = "";
		JSONObject responseObj = new JSONObject();
		JSONObject messageObj = new JSONObject();
		try {
			mgmtLog.log(Level.INFO, "AddRemove O365 group membership details using restAPI");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			url = endPoint;
			String body = "";
			String requestType = "POST";
			// Add actions POST a reference body to members/$ref. The remove-style IDs DELETE
			// members/{id}/$ref. Any other action POSTs an empty body to the bare endpoint.
			if (actionToPerform.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP) || actionToPerform.equals(WorkFlowUtil.ADD_GROUP_TO_O365_GROUP)) {
				// Adding uses members/$ref with an @odata.id body that points at the object to
				// add.
				url = url + "/v1.0/groups/" + groupObjectId + "/members/$ref";
				JSONObject accDetails = new JSONObject();
				// The reference always uses the public graph.microsoft.com host, whatever
				// Environment endpoint the request goes to.
				accDetails.put("@odata.id", "https://graph.microsoft.com/v1.0/directoryObjects/" + objectId);
				body = body + accDetails.toString();
			} else if (actionToPerform.equals(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP) || actionToPerform.equals(WorkFlowUtil.REMOVE_GROUP_FROM_O365_GROUP) || actionToPerform.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID) || actionToPerform.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID)) {
				requestType = "DELETE";
				// The remove URL ends in members/{objectId}/$ref, and no body is sent.
				url = url + "/v1.0/groups/" + groupObjectId + "/members/" + objectId + "/$ref";
			} 
			response = MSRestAPIHandler.makeRestCall(url, token, requestType, body);
		} catch (RestAPIException ex) {
			ex.printStackTrace();
			if (ex.getStatusCode() == 403) {
				messageObj.put("message", MessageFormat.format(rb.getString("admp.admin.integ.rest_api.error.response_code_403"), new Object[] { url }));
				responseObj.put("error", messageObj);
				response = responseObj.toString();
				mgmtLog.log(Level.INFO, "REMOVE_GROUP_MEMBERS : RestAPIException - Because of not enough permissions, the endpoint -> " + url + " , returned with UnAuthorized Error" + ex);
			} else if (ex.getMessage().contains("https://graph.microsoft.com/v1.0/groups/") && ex.getMessage().contains("/members/$ref")) {
				// Both checks look for the public host in the exception text. A failed add, whose
				// URL holds "/members/$ref", lands here as user-not-present. A failed remove holds
				// "/members/{id}/$ref", so it skips this test and maps to not-a-member below. A
				// message naming neither falls to the generic key.
				messageObj.put("message", "admp.workflow.workflow_action.create_request.user_not_present");
				responseObj.put("error", messageObj);
				response = responseObj.toString();
			} else if (ex.getMessage().contains("https://graph.microsoft.com/v1.0/groups/") && ex.getMessage().contains("/members")) {
				messageObj.put("message", "admp.workflow.workflow_action.create_request.remove_user_not_a_member");
				responseObj.put("error", messageObj);
				response = responseObj.toString();
			} else {
				messageObj.put("message", "community.common.error_message");
				responseObj.put("error", messageObj);
				response = responseObj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including the account or token lookup, becomes the generic key.
			messageObj.put("message", "community.common.error_message");
			responseObj.put("error", messageObj);
			response = responseObj.toString();
		}
		return response;
	}

	/**
	 * Lists the tenant's domains from one Graph page. When Graph gives null, an empty array or an
	 * exception, it uses the domain list from O365CommandExecutor.getMSOLDomains instead.
	 */
	public static JSONArray getDomainDetails(Long o365AccountId) {
		JSONArray domainDetails = new JSONArray();
		try {
			mgmtLog.log(Level.INFO, "--------------- Started retrieving M365 domain details via graph api ----------------");
			mgmtLog.log(Level.INFO, "M365 account id: " + o365AccountId);

			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(o365AccountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(o365AccountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String url = endPoint + "/v1.0/domains";

			String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			domainDetails = obj.optJSONArray("value");
			mgmtLog.log(Level.FINE, "getDomainDetails, restAPI response:" + response);
			mgmtLog.log(Level.INFO, "--------------- Finished retrieving M365 domain details via graph api ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Fall back to the command executor when the Graph call gave nothing
			if (domainDetails == null || domainDetails.isEmpty()) {
				domainDetails = O365CommandExecutor.getMSOLDomains(o365AccountId);
			}
		} 
		return domainDetails;
	}


	/**
	 * Follows the same pattern as getDomainDetails for the tenant's subscribed SKUs, using the
	 * LICENSE_DETAILS entry and falling back to getMSOLAccountSkuDetails.
	 */
	public static JSONArray getAccountSKUList(Long accountId) {
		JSONArray skuList = new JSONArray();
		try {
			mgmtLog.log(Level.INFO, "--------------- Started retrieving M365 tenant license details ----------------");
			mgmtLog.log(Level.INFO, "M365 account id: " + accountId);

			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("LICENSE_DETAILS", accountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());

			// The method comes from the LICENSE_DETAILS entry, and no body is sent.
			String response = MSRestAPIHandler.makeRestCall(restApi.getUrl(), token, restApi.getType().getReqMethod(), null);
			JSONObject obj = new JSONObject(response);
			skuList = obj.optJSONArray("value");
			mgmtLog.log(Level.FINE, "getAccountSKUList, restAPI response:" + response);
			mgmtLog.log(Level.INFO, "--------------- Finished retrieving M365 tenant license details ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Fall back to the command executor when the Graph call gave nothing
			if (skuList == null || skuList.isEmpty()) {
				skuList = O365CommandExecutor.getMSOLAccountSkuDetails(accountId);
			}
		} 
		return skuList;
	}

	/**
	 * Posts userData as the new user's body and returns the parsed reply, which is either the
	 * created user or a Graph error object. Null means the call or the parse threw.
	 */
	public static JSONObject createNewM365User(String o365Tenant, JSONObject userData) {
		JSONObject respUserCreation = null;
		try {
			mgmtLog.log(Level.INFO, "--------------- Started creating M365 user ----------------");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("CREATE_USER", accountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			// The body is sent exactly as userData holds it. Unlike updateM365User, empty values
			// are not rewritten.
			String responseData = MSRestAPIHandler.makeRestCall(restApi.getUrl(), token, restApi.getType().getReqMethod(), userData.toString());
			respUserCreation = new JSONObject(responseData);
			mgmtLog.log(Level.INFO, "--------------- Finished creating M365 user ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return respUserCreation;
	}

	/**
	 * Adds the user to each listed group and returns "" when every add succeeds. Graph errors are
	 * appended as "groupId:message" with no separator. A RestAPIException marks the run and moves
	 * on to the next group, while any other exception ends the loop. A marked run gets the
	 * localized membership-error text appended after a space.
	 */
	public static String addUserToO365SecurityGroups(String o365Tenant, String userObjectId, ArrayList<String> securityGrpList, AdventNetResourceBundle rb) {
		StringBuilder resp = new StringBuilder();
		boolean isError = Boolean.FALSE.booleanValue();
		try {
			mgmtLog.log(Level.INFO, "--------------- Started adding M365 user into security groups ----------------");
			mgmtLog.log(Level.INFO, "user objectId: " + userObjectId);
			mgmtLog.log(Level.INFO, "selected security groups: " + securityGrpList);

			String macro = "%group%";

			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("ADD_MEMBER", accountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			String reqUrl = restApi.getUrl();

			for (String grpObjectId : securityGrpList) {
				String url = new String(reqUrl);
				// The URL is rebuilt from reqUrl for each group, so the %group% swap never carries
				// over to the next group.
				url = url.replace(macro, RestAPIUtil.encodeURL(grpObjectId));
				JSONObject userData = new JSONObject();
				// The reference uses the key-in-parentheses form on the public host. Each group
				// gets a new body object.
				userData.put("@odata.id", "https://graph.microsoft.com/v1.0/directoryObjects('" + userObjectId + "')");
				try {
					// The method comes from the ADD_MEMBER entry, and the URL comes from the
					// %group% swap above.
					String response = MSRestAPIHandler.makeRestCall(url, token, restApi.getType().getReqMethod(), userData.toString());
					if (!response.isEmpty()) {
						JSONObject obj = new JSONObject(response);
						if (obj.has("error")) {
							resp.append(grpObjectId).append(":").append((String) obj.getJSONObject("error").get("message"));
						}
					} 
				} catch (RestAPIException e) {
					isError = Boolean.TRUE.booleanValue();
					e.printStackTrace();
				} 
			} 
			mgmtLog.log(Level.INFO, "--------------- Finished adding M365 user into security groups ----------------");
		} catch (Exception e) {
			isError = Boolean.TRUE.booleanValue();
			e.printStackTrace();
		} 
		if (isError) {
			resp.append(" ").append(rb.getString("admp.mgmt.o365.sec_grp_mem_error"));
		}
		return resp.toString();
	}

	/**
	 * Patches the given attributes onto a user through the URL of the BLOCK_USERS operation. It
	 * returns, as a string, the response object that RestAPIUtil.makeRequest filled. The caller's
	 * JSONObject is changed in place by the empty-value rewriting.
	 */
	public static String updateM365User(String o365Tenant, String o365ObjectId, JSONObject dataToBupdated) {
		String response = null;
		try {
			mgmtLog.log(Level.INFO, "--------------- Started updating M365 user ----------------");
			mgmtLog.log(Level.INFO, "user objectId: " + o365ObjectId);
			String operationName = "BLOCK_USERS";
			// Takes its REST path from the BLOCK_USERS operation entry and reuses it here as a
			// generic user PATCH, by way of %identity%.
			JSONObject result = M365RestApiExecutor.getAPINameAndMgmtRestId(operationName);
			// REST_API_URL_PATH_ID must be a Long. Otherwise the cast throws, and the exception
			// text is returned.
			Long apiId = (Long) result.get("REST_API_URL_PATH_ID");
			String macro = "%identity%";
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest(apiId, accountId);
			String url = restApi.getUrl();
			url = url.replace(macro, RestAPIUtil.encodeURL(o365ObjectId));
			restApi.setUrl(url);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			Iterator<String> keys = dataToBupdated.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = dataToBupdated.get(key);
				// Empty strings are sent as JSON null so that Graph clears the attribute.
				// Empty-looking arrays are replaced by []. Other values pass through unchanged.
				if (value instanceof String && String.valueOf(value).isEmpty()) {
					dataToBupdated.put(key, JSONObject.NULL);
					continue;
				} 
				if (value instanceof JSONArray && FcJSONUtility.isJSONArrayEmpty((JSONArray) value)) {
					dataToBupdated.put(key, new JSONArray());
				}
			} 
			JsonParser jsonParser = new JsonParser();
			// The org.json object is parsed again into Gson because the request payload is a Gson
			// JsonObject. JSONObject.NULL is written out as JSON null, so it arrives as a JSON
			// null in the payload too.
			JsonObject gsonObject = (JsonObject) jsonParser.parse(dataToBupdated.toString());
			restApi.setPayload(gsonObject);
			JSONObject respObj = new JSONObject();
			RestAPIUtil.makeRequest(token, respObj, restApi, accountId);
			response = respObj.toString();
			mgmtLog.log(Level.INFO, "--------------- Finished updating M365 user ----------------");
		} catch (Exception e) {
			// On failure, the result is the exception text and not JSON, so callers cannot parse
			// it as a response object.
			response = (e.getMessage() != null) ? e.getMessage() : e.toString();
			e.printStackTrace();
		} 
		return response;
	}

	/**
	 * Finds a cloud user's object ID from an on-premises anchor value, trying the command executor
	 * first and Graph second. Null means neither lookup found it.
	 */
	public static String getO365IDFromImmutableId(String o365Tenant, String sourceAnchorValue, Boolean isGuidValue) {
		String o365UserObjectId = null;
		try {
			o365UserObjectId = O365CommandExecutor.getO365ObjectId(o365Tenant, isGuidValue, sourceAnchorValue);
			// Falls back to a Graph $filter on onPremisesImmutableId when the command lookup gives
			// null or "".
			if (o365UserObjectId == null || o365UserObjectId.equals("")) {
				o365UserObjectId = getO365UserAttributeValue(o365Tenant, "onPremisesImmutableId", sourceAnchorValue, isGuidValue, "id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return o365UserObjectId;
	}

	/**
	 * Looks up the first user whose ldapName property equals ldapValue and returns that user's
	 * outputColumn value. For example, "onPremisesImmutableId" and "abc" append
	 * ?$filter=onPremisesImmutableId+eq+'abc' to the USERS URL, with "+" standing for the spaces.
	 * A missing or non-string output value makes the read throw, and null is returned.
	 */
	public static String getO365UserAttributeValue(String o365Tenant, String ldapName, String ldapValue, Boolean isGuidValue, String outputColumn) {
		String objectId = null;
		try {
			mgmtLog.log(Level.INFO, "--------------- Started retrieving M365 user attribute values ----------------");
			mgmtLog.log(Level.INFO, "ldapName: " + ldapName + " ldapValue: " + ldapValue);
			mgmtLog.log(Level.INFO, "outputColumn: " + outputColumn);
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("USERS", accountId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			String reqUrl = restApi.getUrl();
			if (isGuidValue) {
				ldapValue = O365CommandExecutor.encodedValue(ldapValue);
			}
			// The filter value goes between single quotes. A GUID is first encoded by
			// encodedValue, and only the first match is returned.
			reqUrl = reqUrl + "?$filter=" + ldapName + "+eq+'" + ldapValue + "'";
			String response = MSRestAPIHandler.makeRestCall(reqUrl, token, restApi.getType().getReqMethod(), null);
			if (response != null && !response.isEmpty()) {
				JSONObject obj = new JSONObject(response);
				if (obj.has("error")) {
					mgmtLog.log(Level.INFO, "Rest API error :", obj.get("error"));
				} else {
					// A reply whose "value" is not an array makes the cast throw, and null is
					// returned.
					JSONArray jsonArray = (JSONArray) obj.get("value");
					// An empty match list leaves objectId null.
					if (!jsonArray.isEmpty()) {
						JSONObject jObject = (JSONObject) jsonArray.get(0);
						objectId = (String) jObject.get(outputColumn);
					} 
				} 
			}
			mgmtLog.log(Level.INFO, "--------------- Finished retrieving M365 user attribute values ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return objectId;
	}



	/**
	 * Deletes the user's photo and returns "" on success or the Graph error text. An empty DELETE
	 * reply parses through graphResponse into an empty object, so it counts as success.
	 */
	public static String deleteM365UserPhoto(String o365Tenant, String objectId) {
		String message = "";
		try {
			mgmtLog.log(Level.INFO, "--------------- Started Deleting M365 user's Photo ----------------");
			mgmtLog.log(Level.FINE, "user object id's: " + objectId);

			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			// Uses the fixed public host, as removeO365ApplicationAssignment does, while the token
			// is for the environment endpoint.
			String url = "https://graph.microsoft.com/v1.0/users/" + objectId + "/photo/$value";
			String response = MSRestAPIHandler.makeRestCall(url, token, "DELETE", "");
			JSONObject respObj = graphResponse(response);
			if (respObj.has("error")) {
				JSONObject error = respObj.getJSONObject("error");
				if (error != null && error.has("message")) {
					message = (String) error.get("message");
					mgmtLog.log(Level.INFO, "Error occurred while deleting user photo.", message);
				} 
			} 
			mgmtLog.log(Level.INFO, "--------------- Removed M365 User Photo ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return message;
	}

	/**
	 * Passes a null account ID, so the account is looked up from the tenant.
	 */
	public static void getManagerDetailsOfM365User(String o365Tenant, ArrayList<String> o365ObjectIds, HashMap<String, HashMap<String, String>> userVsManagerDetails) {
		getManagerDetailsOfM365User(o365Tenant, o365ObjectIds, userVsManagerDetails, null);
	}

	/**
	 * Fills the caller's map, keyed by user object ID, with MANAGER_NAME, MANAGER_EMAIL and
	 * OBJECT_ID for each user's manager. Users without a manager get no entry. An explicit
	 * account_id skips the tenant lookup.
	 */
	public static void getManagerDetailsOfM365User(String o365Tenant, ArrayList<String> o365ObjectIds, HashMap<String, HashMap<String, String>> userVsManagerDetails, Long account_id) {
		try {
			mgmtLog.log(Level.INFO, "--------------- Started retrieving M365 user's manager ----------------");
			mgmtLog.log(Level.FINE, "user object id's: " + o365ObjectIds);
			Long accountId = null;
			if (account_id != null) {
				accountId = account_id;
			} else {
				accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			}
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String macro = "%identity%";
			String url = "https://graph.microsoft.com/v1.0/users/" + macro + "?$expand=manager";
			JSONObject respObj = new JSONObject();
			for (String objId : o365ObjectIds) {
				try {
					// The macro is swapped in place, so url must be rebuilt from the template
					// after each user, on success and on RestAPIException alike. Without that, the
					// second user would reuse the first user's URL.
					url = url.replace(macro, RestAPIUtil.encodeURL(objId));
					respObj = new JSONObject(MSRestAPIHandler.makeRestCall(url, token, "GET", ""));
					HashMap<String, String> managerDetails = new HashMap<>();
					// Checking has() alone is not enough, because a manager key holding JSON null
					// would make getJSONObject throw.
					if (respObj.has("manager") && !respObj.isNull("manager")) {
						JSONObject managerDetail = respObj.getJSONObject("manager");
						if (managerDetail.has("displayName")) {
							managerDetails.put("MANAGER_NAME", managerDetail.getString("displayName"));
						}
						if (managerDetail.has("mail")) {
							// A manager with a null mail gets no MANAGER_EMAIL, so readers must
							// allow that key to be absent.
							if (!managerDetail.isNull("mail")) {
								managerDetails.put("MANAGER_EMAIL", managerDetail.getString("mail"));
							}
						}
						if (managerDetail.has("id")) {
							managerDetails.put("OBJECT_ID", managerDetail.getString("id"));
						}

						userVsManagerDetails.put(objId, managerDetails);
					} 
					// Resets the template for the next user. Exceptions other than
					// RestAPIException leave the loop, and the outer catch ends the whole run.
					url = "https://graph.microsoft.com/v1.0/users/" + macro + "?$expand=manager";
				} catch (RestAPIException rae) {
					rae.printStackTrace();
					url = "https://graph.microsoft.com/v1.0/users/" + macro + "?$expand=manager";
				} 
			} 
			mgmtLog.log(Level.FINE, "user vs manager email: " + userVsManagerDetails);
			mgmtLog.log(Level.INFO, "--------------- Finished retrieving M365 user's manager ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Reports whether the tenant has directory sync turned on, by reading onPremisesSyncEnabled
	 * from the first organization record.
	 */
	public static boolean getDirSyncConfiguration(Long accountId) {
		// Defaults to true, so an unreachable or unparsable response is treated as synced.
		boolean isDirSynced = true;
		try {
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String url = endPoint + "/" + "v1.0/organization" + "?$select=onPremisesSyncEnabled";
			mgmtLog.log(Level.INFO, "graph api for getting DirSyncConfiguration:" + url);
			String response = MSRestAPIHandler.makeRestCall(url, token, "GET", "");
			JSONObject respObj = graphResponse(response);
			if (respObj.has("value")) {
				JSONArray list = (JSONArray) respObj.get("value");
				if (list.length() > 0) {
					JSONObject value = (JSONObject) list.get(0);
					// A JSON null for onPremisesSyncEnabled counts as not synced. A missing or
					// empty "value", or any failure, leaves the default of true.
					isDirSynced = value.get("onPremisesSyncEnabled") != JSONObject.NULL && (Boolean) value.get("onPremisesSyncEnabled");
				} 
			} 
		} catch (Exception e) {
			isDirSynced = true;
			e.printStackTrace();
		} 
		return isDirSynced;
	}


	/**
	 * Revokes the user's sign-in sessions through the same REVOKE_AZURE_AD_REFRESH_TOKEN entry as
	 * revokeRefreshToken, and reports the result in a table. IS_ERROR becomes FALSE only on
	 * {"value": true}. A false value puts the session-failure key in ERROR_MESSAGE.
	 */
	public static Hashtable disconnectO365Sessions(String objectId, String tenantId) {
		Hashtable result = new Hashtable();
		// IS_ERROR starts as TRUE and turns FALSE only when Graph returns value true.
		result.put("IS_ERROR", Boolean.TRUE);
		try {
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantId));
			String macro = "%objectid%";
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("REVOKE_AZURE_AD_REFRESH_TOKEN", accountId);
			String url = restApi.getUrl();
			// Here objectId is inserted without URL encoding, unlike in revokeRefreshToken.
			url = url.replace(macro, objectId);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			HttpResponse response = RequestHandler.makeRequest(url, token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), null, restApi.getHeadersMap());
			String responseData = EntityUtils.toString(response.getEntity());
			JSONObject obj = graphResponse(responseData);
			if (obj.has("error")) {
				// The message is read from the top level, not from inside "error". If that key is
				// missing, the call throws and IS_ERROR stays TRUE.
				result.put("ERROR_MESSAGE", obj.getString("message"));
			} else {
				// A reply without a boolean "value" throws. IS_ERROR then stays TRUE and no
				// ERROR_MESSAGE is set.
				Boolean value = Boolean.valueOf(obj.getBoolean("value"));
				if (value.booleanValue()) {
					result.put("IS_ERROR", Boolean.FALSE);
				} else {
					result.put("ERROR_MESSAGE", "admp.admin.custom_settgs.dis_policy.rovoke_o365_sessions_failure");
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * Lists the tenant's directoryRoles with roleTemplateId, displayName and description, as
	 * Hashtables under RESULT_DATA, with IS_ERROR set to FALSE. An error reply sets ERROR_MESSAGE
	 * from a top-level message, as disconnectO365Sessions does.
	 */
	public static Hashtable getDirectoryRoles(String tenantId) {
		Hashtable result = new Hashtable();
		result.put("IS_ERROR", Boolean.TRUE);
		try {
			mgmtLog.log(Level.INFO, "Getting O365 Microsoft 365 Roles using restAPI");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantId));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			String token = appCredential.getToken(endPoint);
			String selectColumnName = "?$select=roleTemplateId,displayName,description";
			// The URL has a slash before the query, as in
			// ".../v1.0/directoryRoles/?$select=roleTemplateId,displayName,description".
			String url = endPoint + "/" + "v1.0/directoryRoles" + "/" + selectColumnName;

			String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = graphResponse(response);
			if (obj.has("error")) {
				result.put("ERROR_MESSAGE", obj.getString("message"));
			} else {
				ArrayList<Hashtable<String, String>> resultData = new ArrayList<Hashtable<String, String>>();
				JSONArray logs = obj.optJSONArray("value");
				for (int i = 0; i < logs.length(); i++) {
					Hashtable<String, String> temp = new Hashtable<String, String>();
					JSONObject value = logs.getJSONObject(i);
					temp.put("roleTemplateId", value.optString("roleTemplateId"));
					temp.put("displayName", value.optString("displayName"));
					temp.put("description", value.optString("description"));
					resultData.add(temp);
				} 
				result.put("IS_ERROR", Boolean.FALSE);
				result.put("RESULT_DATA", resultData);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * Adds a directory object to the directory role whose template ID is roleId. IS_ERROR becomes
	 * FALSE when the reply has no "error", which includes an empty reply. A Graph error message
	 * goes to ERROR_MESSAGE.
	 */
	public static Hashtable addDirectoryRoleMember(String objectId, String tenantId, String roleId) {
		Hashtable result = new Hashtable();
		result.put("IS_ERROR", Boolean.TRUE);
		try {
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantId));
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);

			// Must run before the members/$ref call, because the roleTemplateId lookup in the URL
			// only finds an activated role.
			checkAndActivateDirectoryRole(roleId, appCredential, endPoint);
			String token = appCredential.getToken(endPoint);
			// roleId is a template ID here. It is addressed through the roleTemplateId='...' key
			// form rather than the role's own object ID.
			String url = endPoint + "/" + "v1.0/directoryRoles" + "(roleTemplateId='" + roleId + "')" + "/members/$ref";
			JSONObject accDetails = new JSONObject();
			// Unlike addRemoveGroupMembers, this reference uses the environment endpoint rather
			// than the fixed public host.
			accDetails.put("@odata.id", endPoint + "/" + "v1.0/directoryObjects" + "/" + objectId);
			String body = accDetails.toString();

			String response = MSRestAPIHandler.makeRestCall(url, token, "POST", body);
			JSONObject obj = graphResponse(response);
			if (obj.has("error")) {
				JSONObject error = obj.getJSONObject("error");
				if (error != null && error.has("message")) {
					String message = (String) error.get("message");
					result.put("ERROR_MESSAGE", message);
				} 
			} else {
				result.put("IS_ERROR", Boolean.FALSE);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}


	/**
	 * Looks for an activated role with the given template ID. When none is found, or the reply has
	 * no "value", it posts the template ID to directoryRoles to activate it. Errors are printed,
	 * and the caller carries on regardless.
	 */
	private static void checkAndActivateDirectoryRole(String roleId, AppCredential appCredential, String endPoint) {
		try {
			String token = appCredential.getToken(endPoint);
			// "+" stands for the spaces in the filter, and the template ID sits between single
			// quotes.
			String url = endPoint + "/" + "v1.0/directoryRoles" + "?$filter=roleTemplateId+eq+'" + roleId + "'";

			String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = graphResponse(response);
			boolean failed = false;
			if (obj.has("value")) {
				JSONArray list = (JSONArray) obj.get("value");
				if (list.length() == 0) {
					failed = true;
				}
			} else {
				failed = true;
			} 
			// Role not yet activated in the tenant: activate it from its template
			if (failed) {
				url = endPoint + "/" + V1_0_DIRECTORY_ROLES;
				JSONObject roleDetails = new JSONObject();
				roleDetails.put("roleTemplateId", roleId);
				String body = roleDetails.toString();
				response = MSRestAPIHandler.makeRestCall(url, token, "POST", body);
				// Waits 3 seconds after activating so the new role can be used by the member call
				// that follows. The POST response is not checked.
				Thread.sleep(3000L);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Removes an object from a role keyed by template ID. It runs checkAndActivateDirectoryRole
	 * first, as adding does, so a removal from a role that is not yet active first activates that
	 * role.
	 */
	public static Hashtable removeDirectoryRoleMember(String objectId, String tenantId, String roleId) {
		Hashtable result = new Hashtable();
		result.put("IS_ERROR", Boolean.TRUE);
		try {
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantId));
			String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endPoint = Environment.getEnvironmentName(env).msGraph();
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			checkAndActivateDirectoryRole(roleId, appCredential, endPoint);
			String token = appCredential.getToken(endPoint);
			// Here the objectId path segment names the member to remove, and no body is sent.
			String url = endPoint + "/" + "v1.0/directoryRoles" + "(roleTemplateId='" + roleId + "')" + "/members/" + objectId + "/$ref";
			String body = "";
			String response = MSRestAPIHandler.makeRestCall(url, token, "DELETE", body);
			JSONObject obj = graphResponse(response);
			if (obj.has("error")) {
				JSONObject error = obj.getJSONObject("error");
				if (error != null && error.has("message")) {
					String message = (String) error.get("message");
					result.put("ERROR_MESSAGE", message);
				} 
			} else {
				result.put("IS_ERROR", Boolean.FALSE);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}





	/**
	 * Adds the object to each listed role through addDirectoryRoleMember, which activates each
	 * role first when needed. For example, roles [r1, r2] where r2 fails with text m give IS_ERROR
	 * TRUE and ERROR_MESSAGE "[r2:m]". An empty roleList gives IS_ERROR FALSE.
	 */
	public static Hashtable addRoleMember(String objectId, String tenantId, ArrayList<String> roleList) {
		Hashtable result = new Hashtable();
		result.put("IS_ERROR", Boolean.TRUE);
		try {
			mgmtLog.log(Level.INFO, "Adding member into a role");
			ArrayList<String> errorList = new ArrayList<String>();
			Hashtable temp = new Hashtable();
			// Each role is processed on its own. Failures are collected as "role:message", and one
			// failure marks the whole result as an error.
			for (String role : roleList) {
				temp = addDirectoryRoleMember(objectId, tenantId, role);
				if (((Boolean) temp.get("IS_ERROR")).booleanValue()) {
					errorList.add(role + ":" + temp.get("ERROR_MESSAGE"));
				}
			} 
			if (errorList.isEmpty()) {
				result.put("IS_ERROR", Boolean.FALSE);
			} else {
				result.put("ERROR_MESSAGE", errorList.toString());
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * Mirrors addRoleMember through removeDirectoryRoleMember, with the same "[role:message]"
	 * error format. A failure without an ERROR_MESSAGE shows as "role:null".
	 */
	public static Hashtable removeRoleMember(String objectId, String tenantId, ArrayList<String> roleList) {
		Hashtable result = new Hashtable();
		result.put("IS_ERROR", Boolean.TRUE);
		try {
			mgmtLog.log(Level.INFO, "removing member from a role");
			ArrayList<String> errorList = new ArrayList<String>();
			Hashtable temp = new Hashtable();
			for (String role : roleList) {
				temp = removeDirectoryRoleMember(objectId, tenantId, role);
				if (((Boolean) temp.get("IS_ERROR")).booleanValue()) {
					errorList.add(role + ":" + temp.get("ERROR_MESSAGE"));
				}
			} 
			if (errorList.isEmpty()) {
				result.put("IS_ERROR", Boolean.FALSE);
			} else {
				result.put("ERROR_MESSAGE", errorList.toString());
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * Removes the user from each listed group through addRemoveGroupMembers, and returns "" when
	 * every removal succeeds.
	 */
	public static String removeUserToO365SecurityGroups(String o365Tenant, String userObjectId, ArrayList<String> securityGrpList, AdventNetResourceBundle rb) {
		String resp = "";
		try {
			for (String grpObjectId : securityGrpList) {
				String response = addRemoveGroupMembers(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP, o365Tenant, grpObjectId, userObjectId, rb);
				if (!response.equals("")) {
					JSONObject obj = graphResponse(response);
					if (obj.has("error")) {
						// Appends "groupId:message" per failed group with no separator between
						// entries.
						resp = resp + grpObjectId + ":" + (String) obj.getJSONObject("error").get("message");
					}
				} 
			} 
		} catch (Exception e) {
			resp = (e.getMessage() != null) ? e.getMessage() : e.toString();
			e.printStackTrace();
		} 
		return resp;
	}

	/**
	 * Returns an empty JSONObject when the text is null, blank or not JSON, so callers can test
	 * has("error") without a parse failure. An empty DELETE or 204 reply therefore reads as
	 * success.
	 */
	public static JSONObject graphResponse(String response) {
		JSONObject result = new JSONObject();
		try {
			result = new JSONObject(response);
		} catch (Exception e) {}

		return result;
	}

	/**
	 * Reads the members of one channel from a single Graph page into a table keyed by each
	 * member's user object ID, holding the membership ID and display name. A duplicate user ID
	 * keeps the last entry. If a member's id, userId or displayName is not a string, the cast
	 * throws and the read ends with the members gathered so far.
	 */
	public static Hashtable<String, Properties> getMicrosoftTeamChannelMembers(String o365Tenant, String teamId, String channelId) {
		Hashtable<String, Properties> channelMemberTable = new Hashtable<String, Properties>();
		try {
			String token = getO365GraphEndPointAccessToken(o365Tenant);
			if (token != null && !token.isEmpty()) {
				// The doubled slash in the URL is kept as given.
				String graphUrl = "https://graph.microsoft.com/v1.0//teams/" + teamId + "/channels/" + channelId + "/members";
				String channelMembers = MSRestAPIHandler.makeRestCall(graphUrl, token, "GET", "");
				JSONObject channelMembersObj = graphResponse(channelMembers);
				if (channelMembersObj.has("error")) {
					mgmtLog.log(Level.INFO, "Rest API error :", channelMembersObj.get("error"));
				} else {
					JSONArray channelMembersArray = (JSONArray) channelMembersObj.get("value");
					for (int member = 0; member < channelMembersArray.length(); member++) {
						JSONObject channelMemberProps = channelMembersArray.getJSONObject(member);
						String memberShipId = (String) channelMemberProps.get("id");
						String userObjectID = (String) channelMemberProps.get("userId");
						String userDisplayName = (String) channelMemberProps.get("displayName");
						Properties memberProps = new Properties();
						memberProps.put("memberShipId", memberShipId);
						memberProps.put("userDisplayName", userDisplayName);
						// Keyed by the user's object ID, so a removal can look up the membership
						// ID that the channel DELETE needs.
						channelMemberTable.put(userObjectID, memberProps);
					} 
				} 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return channelMemberTable;
	}

	/**
	 * Adds the user to one channel or removes the user from it. It returns "" when the change is
	 * done or nothing is needed, and otherwise localized error text followed by Graph's message.
	 * Only ADD_USER_TO_O365_GROUP adds, and any other action ID removes. A missing token also
	 * yields "".
	 */
	public static String addRemoveO365UserInMSTeamChannels(Long actionToPerform, String o365Tenant, String o365UserObjectId, String teamId, String channelId, AdventNetResourceBundle rb) {
		String message = "";
		try {
			String token = getO365GraphEndPointAccessToken(o365Tenant);
			if (token != null && !token.isEmpty()) {
				if (actionToPerform.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP)) {
					String url = "https://graph.microsoft.com/v1.0//teams/" + teamId + "/channels/" + channelId + "/members";
					JSONObject userData = new JSONObject();
					userData.put("@odata.type", "#microsoft.graph.aadUserConversationMember");
					userData.put("user@odata.bind", "https://graph.microsoft.com/v1.0//users('" + o365UserObjectId + "')");
					String response = MSRestAPIHandler.makeRestCall(url, token, "POST", userData.toString());
					JSONObject respObj = graphResponse(response);
					if (respObj.has("error")) {
						message = rb.getString("admp.mgmt.fc_layout.o365.team.channels.error.message");
						JSONObject error = respObj.getJSONObject("error");
						if (error != null && error.has("message")) {
							message = message + " " + (String) error.get("message");
						}
						mgmtLog.log(Level.INFO, message);
					} 
				} else {
					// Removal needs the membership ID, not the user's object ID, so the channel's
					// member list is read first.
					Hashtable<String, Properties> channelMemberTable = getMicrosoftTeamChannelMembers(o365Tenant, teamId, channelId);
					// A user who is not in the channel is skipped silently, and the message stays
					// empty.
					if (channelMemberTable.containsKey(o365UserObjectId)) {
						Properties memberProps = channelMemberTable.get(o365UserObjectId);
						String memberShipId = (String) memberProps.get("memberShipId");
						String url = "https://graph.microsoft.com/v1.0//teams/" + teamId + "/channels/" + channelId + "/members/" + memberShipId;
						String response = MSRestAPIHandler.makeRestCall(url, token, "DELETE", null);
						if (!response.isEmpty()) {
							JSONObject respObj = graphResponse(response);
							if (respObj.has("error")) {
								message = rb.getString("admp.mgmt.fc_layout.o365.team.channels.error.message");
								JSONObject error = respObj.getJSONObject("error");
								if (error != null && error.has("message")) {
									message = message + " " + (String) error.get("message");
								}
								mgmtLog.log(Level.INFO, message);
							} 
						} 
					} 
				} 
			} 
		} catch (Exception e) {
			message = rb.getString("admp.mgmt.o365.error.rest_api__error");
			e.printStackTrace();
		} 
		return message;
	}

	/**
	 * Posts the team IDs to checkMemberGroups and returns those that Graph lists in "value" as
	 * groups the user belongs to. An empty teamsList still sends a request, with an empty groupIds
	 * array. Errors give an empty list.
	 */
	public static ArrayList<String> checkIfUserIsAlreadyAMemberOfTeam(String o365Tenant, String o365UserObjectId, ArrayList<String> teamsList) {
		ArrayList<String> existingTeams = new ArrayList<String>();
		try {
			String token = getO365GraphEndPointAccessToken(o365Tenant);
			if (token != null && !token.isEmpty()) {
				String url = "https://graph.microsoft.com/v1.0//users/" + o365UserObjectId + "/checkMemberGroups/";
				JSONArray teamIDs = new JSONArray();
				for (String teamId : teamsList) {
					teamIDs.put(teamId);
				}
				JSONObject payload = new JSONObject();
				payload.put("groupIds", teamIDs);
				String response = MSRestAPIHandler.makeRestCall(url, token, "POST", payload.toString());
				JSONObject respObj = graphResponse(response);
				if (respObj.has("error")) {
					JSONObject error = respObj.getJSONObject("error");
					if (error != null && error.has("message")) {
						String message = (String) error.get("message");
						mgmtLog.log(Level.INFO, "Error occured while checking user is already a member of selected teams.", message);
					}
				} else {
					JSONArray jsonArray = respObj.getJSONArray("value");
					for (int i = 0; i < jsonArray.length(); i++) {
						existingTeams.add((String)jsonArray.get(i));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return existingTeams;
	}

	/**
	 * Applies team and channel changes for one user and returns a combined message, where "" means
	 * nothing failed. Channel messages are appended as they are returned, and team errors are
	 * resolved through rb.
	 */
	public static String addOrRemoveO365UsersInMsTeamsAndChannels(String o365Tenant, String userObjectId, ArrayList<String> addTeamsList, Hashtable<String, ArrayList<String>> addChannelsList, ArrayList<String> removeTeamsList, Hashtable<String, ArrayList<String>> removeChannelsList, AdventNetResourceBundle rb) {
		StringBuilder message = new StringBuilder();
		try {
			if (addTeamsList != null && !addTeamsList.isEmpty()) {
				// Teams the user already belongs to are removed from addTeamsList before the
				// POSTs, so no duplicate-add errors come back. The caller's list is changed.
				ArrayList<String> existingTeamsList = checkIfUserIsAlreadyAMemberOfTeam(o365Tenant, userObjectId, addTeamsList);
				if (!existingTeamsList.isEmpty()) {
					addTeamsList.removeAll(existingTeamsList);
				}
				for (String teamId : addTeamsList) {
					String response = addRemoveGroupMembers(WorkFlowUtil.ADD_USER_TO_O365_GROUP, o365Tenant, teamId, userObjectId, rb);
					if (!response.isEmpty()) {
						try {
							JSONObject obj = graphResponse(response);
							if (obj.has("error")) {
								JSONObject error = obj.getJSONObject("error");
								if (error != null && error.has("message")) {
									// The error text is read as a resource key. Each team error
									// replaces the builder rather than appending, so only the last
									// team error and any later channel messages remain.
									message = new StringBuilder(" " + rb.getString((String) error.get("message")));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					} 
				} 
			}
			// Order is team adds, then channel adds, then channel removes, then team removes. A
			// channel can only be joined after its team has been joined.
			if (addChannelsList != null && !addChannelsList.isEmpty()) {
				Enumeration<String> keys = addChannelsList.keys();
				while (keys.hasMoreElements()) {
					String teamId = keys.nextElement();
					ArrayList<String> channelList = addChannelsList.get(teamId);
					if (channelList != null && !channelList.isEmpty()) {
						for (String channelId : channelList) {
							message.append(addRemoveO365UserInMSTeamChannels(WorkFlowUtil.ADD_USER_TO_O365_GROUP, o365Tenant, userObjectId, teamId, channelId, rb));
						} 
					} 
				} 
			}
			if (removeChannelsList != null && !removeChannelsList.isEmpty()) {
				Enumeration<String> keys = removeChannelsList.keys();
				while (keys.hasMoreElements()) {
					String teamId = keys.nextElement();
					ArrayList<String> channelList = removeChannelsList.get(teamId);
					if (channelList != null && !channelList.isEmpty()) {
						for (String channelId : channelList) {
							message.append(addRemoveO365UserInMSTeamChannels(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP, o365Tenant, userObjectId, teamId, channelId, rb));
						} 
					} 
				} 
			}
			if (removeTeamsList != null && !removeTeamsList.isEmpty()) {
				for (String teamId : removeTeamsList) {
					String response = addRemoveGroupMembers(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP, o365Tenant, teamId, userObjectId, rb);
					if (!response.isEmpty()) {
						try {
							JSONObject obj = graphResponse(response);
							if (obj.has("error")) {
								JSONObject error = obj.getJSONObject("error");
								if (error != null && error.has("message")) {
									message = new StringBuilder(" " + rb.getString((String) error.get("message")));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return message.toString();
	}

	/**
	 * Returns null when the account or credential lookup fails. Callers check for null or empty
	 * before making a call.
	 */
	public static String getO365GraphEndPointAccessToken(String o365Tenant) {
		String token = null;
		try {
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
			AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
			String environment = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
			String endpoint = Environment.getEnvironmentName(environment).msGraph();
			token = appCredential.getToken(endpoint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Sets the user's per-user MFA state to "enabled" or "disabled" through the UPDATE_MFA entry.
	 * It returns the result of M365RestApiExecutor.executeRequest, or the localized REST error
	 * text if anything throws. The object ID replaces %userprincipalname% without URL encoding.
	 */
	public static String updatePerUserMFAState(String o365Tenant, String o365UserObjectId, Boolean isEnable, AdventNetResourceBundle rb) {
		String message = "";
		try {
			mgmtLog.log(Level.INFO, "--------------- Started Updating M365 Per-User MFA ----------------");
			Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			String macro = "%userprincipalname%";
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("UPDATE_MFA", accountId);
			String url = restApi.getUrl();
			url = url.replace(macro, o365UserObjectId);
			restApi.setUrl(url);
			JsonObject payload = new JsonObject();
			payload.addProperty("perUserMfaState", isEnable.booleanValue() ? "enabled" : "disabled");
			restApi.setPayload(payload);
			// The token comes from the tenant's AppCredential rather than from the token class of
			// the UPDATE_MFA entry.
			String token = getO365GraphEndPointAccessToken(o365Tenant);
			message = M365RestApiExecutor.executeRequest(restApi, token);
			// An empty result from executeRequest means success.
			mgmtLog.log(Level.INFO, "Error : " + (message.isEmpty() ? "False" : message));
			mgmtLog.log(Level.INFO, "--------------- Finished Updating M365 Per-User MFA ----------------");
		} catch (Exception e) {
			message = rb.getString("admp.mgmt.o365.error.rest_api__error");
			e.printStackTrace();
		} 
		return message;
	}

	/**
	 * Reads perUserMfaState from the beta authentication/requirements endpoint and returns TRUE
	 * only for "enabled", ignoring case. Any error or missing value gives FALSE.
	 */
	public static Boolean getPerUserMFAState(String o365Tenant, String o365UserObjectId) {
		Boolean isEnabled = Boolean.FALSE;
		try {
			String token = getO365GraphEndPointAccessToken(o365Tenant);
			if (token != null && !token.isEmpty()) {
				String url = "https://graph.microsoft.com/beta/users/" + o365UserObjectId + "/authentication/requirements";
				JSONObject payload = new JSONObject();
				// The GET passes "{}" as its body argument.
				String response = MSRestAPIHandler.makeRestCall(url, token, "GET", payload.toString());
				JSONObject respObj = graphResponse(response);
				if (respObj.has("error")) {
					JSONObject error = respObj.getJSONObject("error");
					if (error != null && error.has("message")) {
						String message = (String) error.get("message");
						mgmtLog.log(Level.INFO, "Error occurred while updating per user MFA.", message);
					}
				} else {
					String perUserMfaState = respObj.getString("perUserMfaState");
					if (perUserMfaState.equalsIgnoreCase("enabled")) {
						isEnabled = Boolean.TRUE;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEnabled;
	}

	/**
	 * Deletes a group through the URL of the REMOVE_AZUREAD_GROUP operation, with %identity%
	 * replaced by the group ID without encoding. An empty result means success.
	 */
	public static String deleteO365Groups(String o365Tenant, String o365GroupId, AdventNetResourceBundle rb) {
		String statusMsg = "";
		try {
			mgmtLog.log(Level.INFO, "--------------- Started Deleting M365 group ----------------");
			String operationName = "REMOVE_AZUREAD_GROUP";
			JSONObject result = M365RestApiExecutor.getAPINameAndMgmtRestId(operationName);
			String apiName = result.get("REST_API_URL_PATH_NAME").toString();
			Long apiId = (Long) result.get("REST_API_URL_PATH_ID");
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
			RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest(apiId, apiName, o365AccountId);
			String url = restApi.getUrl();
			url = url.replace("%identity%", o365GroupId);
			restApi.setUrl(url);
			String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
			statusMsg = M365RestApiExecutor.executeRequest(restApi, token);
			mgmtLog.log(Level.INFO, "Error : " + (statusMsg.isEmpty() ? "False" : statusMsg));
			mgmtLog.log(Level.INFO, "--------------- Finished Deleting M365 group ----------------");
		} catch (Exception e) {
			statusMsg = rb.getString("admp.mgmt.o365.error.rest_api__error");
			e.printStackTrace();
		} 
		return statusMsg;
	}

	/**
	 * Uploads a local image file as the user's photo through the UPLOAD_PROFILE_PICTURE entry. It
	 * returns "" on success or when the file is missing. Otherwise it returns the MESSAGE text
	 * that RestAPIUtil.makeRestCall put in the response object.
	 */
	public static String updateM365UserPhoto(String o365Tenant, String o365UserObjectId, String filePath) {
		String message = "";
		try {
			mgmtLog.log(Level.INFO, "--------------- Started Updating M365 user's Photo ----------------");
			// A missing or nonexistent file is skipped, and the message stays empty.
			if (filePath != null && (new File(filePath)).exists()) {
				mgmtLog.log(Level.INFO, "Image path :" + filePath);
				Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(o365Tenant));
				RestAPIRequest restAPIRequest = RestAPIUtil.getRestAPIRequest("UPLOAD_PROFILE_PICTURE", accountId);
				String macro = "{user-id}";
				String url = restAPIRequest.getUrl();
				url = url.replace(macro, o365UserObjectId);
				restAPIRequest.setUrl(url);
				// The whole file is read into memory before it is sent.
				File file = new File(filePath);
				// The photo is sent as image/jpg whatever the file type.
				RequestBody requestBodys = RequestBody.create(MediaType.parse("image/jpg"), FileUtils.readFileToByteArray(file));
				restAPIRequest.setRequestBody(requestBodys);
				JSONObject respObj = new JSONObject();
				// As in updatePerUserMFAState, the token comes from the tenant's AppCredential
				// rather than from the entry's token class.
				String token = getO365GraphEndPointAccessToken(o365Tenant);
				RestAPIUtil.makeRestCall(token, respObj, restAPIRequest, accountId);
				if (respObj.has("MESSAGE")) {
					message = (String) respObj.get("MESSAGE");
					// A success reply is turned into "" so that callers see an empty string as no
					// error.
					if (message.equals("o365.mgmt.common.success")) {
						message = "";
					}
					mgmtLog.log(Level.INFO, "Error occurred while updating user photo - " + message);
				}
			}
			mgmtLog.log(Level.INFO, "--------------- Finished Updating M365 user's Photo ----------------");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return message;
	}
}
