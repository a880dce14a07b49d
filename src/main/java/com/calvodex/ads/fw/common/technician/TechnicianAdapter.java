/*
 * Declares the contract the technician handler calls through the `TECHNICIAN_SELECTOR_IMPL`
 * implementation: it lists users by role, suggests contacts, formats chosen users and translates
 * role names between server and display forms.
 */
package com.calvodex.ads.fw.common.technician;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TechnicianAdapter {
    /**
     * The handler reads the result under keys of the form `<roleId>#GROUP`, each holding an array
     * of user objects with `id`, `title` and optionally `email`.
     */
    JSONObject getAllUsers(final LinkedHashMap<Long,String> roleIdVsDisplayName, boolean... includeCurrentUser) throws Exception;
    JSONArray getContactSuggestion(String searchString) throws Exception;
    JSONObject formatSelectedUsers(List<String> userIds, JSONArray ccEmails, final boolean showOpenIssueAction) throws Exception;
    Long getCurrentUserRoleId() throws Exception;
    String getServerRoleName(String displayRoleName) throws Exception;
    String getDisplayRoleName(String serverRoleName) throws Exception;
    LinkedHashMap<Long,String> getRolesValues(final LinkedHashMap<Long,String> roleIdVsRoleName) throws Exception;
    /** Role ids of the current user (a user may hold several roles). */
    Long[] getUserRoleIds() throws Exception;
}
