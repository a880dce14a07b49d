/*
 * Builds the JSON data for a technician and role picker from the roles stored in the `ADSRoles`
 * table. The constructor loads that table once into two maps, role id to name and name to id, and
 * every later call reads those maps. User lists, role-name translation and contact suggestions
 * come from the adapter implementation that `ObjectFactory` returns for
 * `TECHNICIAN_SELECTOR_IMPL`. Every role reference in the produced JSON is written as the role id
 * followed by `#GROUP`, which is also the key used to look up that role's users.
 */
package com.calvodex.ads.fw.common.technician;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler{

    public LinkedHashMap<Long, String> getRoleIdVsName() {
        return roleIdVsName;
    }

    /**
     * Reverse of `roleIdVsName`, used by `getRoleId` to turn a server role name back into its id;
     * both maps keep the table's row order.
     */
    private LinkedHashMap<String, Long> roleNameVsId = new LinkedHashMap<>();
    private LinkedHashMap<Long, String> roleIdVsName = new LinkedHashMap<>();

    /**
     * Reads the database on construction, so a failure in `loadRoleData` propagates and no handler
     * is created.
     */
    public TechnicianHandler() throws Exception{
        loadRoleData();
    }


    public String getRoleName(Long roleId) throws Exception{
        return roleIdVsName.get(roleId);
    }

    /**
     * Combines the adapter's role values and per-role user lists into four structures: the raw
     * `availableUsers`, a list of roles, a flat list of roles each followed by its users, and an
     * `idVsTitle` lookup from any id to its label.
     */
    public JSONObject getAllUserData(boolean... includeCurrentUser) throws Exception{
        JSONObject configurations = new JSONObject();
        LinkedHashMap<Long, String> roles = getRoleIdVsName();
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        JSONArray availableRoles = new JSONArray();
        JSONArray allUsersAndRoles = new JSONArray();
        JSONObject idVsTitle = new JSONObject();
        // The adapter may replace or filter the loaded roles, and the returned map drives both the
        // user query and the loop below.
        roles = ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getRolesValues(roles);
        JSONObject availableUsers = ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getAllUsers(roles, includeCurrentUser);
        for(Long roleId : roles.keySet()){
            // Role values are resource-bundle keys, so the shown title is the localized name plus
            // " (Role)".
            String roleDisplayName = adsResourceBundle.getString(roles.get(roleId));
            availableRoles.put(new JSONObject().put("title",roleDisplayName + " (Role)").put("id", roleId+"#GROUP"));
            allUsersAndRoles.put(new JSONObject().put("type", "role").put("title",roleDisplayName + " (Role)").put("id", roleId+"#GROUP"));
            idVsTitle.put(String.valueOf(roleId) + "#GROUP", roleDisplayName + " (Role)");
            // For role id 5, this reads the array stored under "5#GROUP". A role with no such
            // entry contributes only its own role entry.
            JSONArray userArray = availableUsers.optJSONArray(roleId.toString() + "#GROUP");
            if (userArray != null) {
                for(int i = 0; i < userArray.length(); i++){
                    JSONObject userObject = userArray.getJSONObject(i);
                    JSONObject usersAndRoles = new JSONObject().put("type", "user").put("id", userObject.get("id")).put("role", (roleId+"#GROUP").toString());
                    // With an email, a user titled Ann with email a@x is labeled "Ann (a@x)" in
                    // both the list and `idVsTitle`.
                    if(userObject.has("email")) {
                        usersAndRoles.put("title", userObject.getString("title") + " (" + userObject.getString("email") + ")").put("email", userObject.getString("email"));
                        idVsTitle.put(String.valueOf(userObject.getString("id")), userObject.getString("title") + " (" + userObject.getString("email") + ")");
                    }else{
                        usersAndRoles.put("title", userObject.getString("title"));
                        idVsTitle.put(String.valueOf(userObject.getString("id")), userObject.getString("title"));
                    }
                    allUsersAndRoles.put(usersAndRoles);
                }
            }
            // These puts run on every iteration with the same objects, so the final content is
            // complete after the last role. When the role map is empty, the method returns an
            // empty object.
            configurations.put("availableUsers", availableUsers);
            configurations.put("allRoles", availableRoles);
            configurations.put("allUsersAndRoles", allUsersAndRoles);
            configurations.put("idVsTitle", idVsTitle);
        }
        return configurations;
    }


    /**
     * Returns one role's users in the `ELEMENT_*` format. The adapter is queried with a one-entry
     * map, so for role 3 only "3#GROUP" is read.
     */
    public JSONArray getUsers(Long roleId, boolean... includeCurrentUser) throws Exception {
        JSONArray formattedUserArray = new JSONArray();
        LinkedHashMap<Long, String> roleMap = new LinkedHashMap<>();
        // An id that is not among the loaded roles maps to a null name here and in `ELEMENT_TYPE`.
        roleMap.put(roleId, getRoleIdVsName().get(roleId));
        JSONArray userList = ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getAllUsers(roleMap, includeCurrentUser).optJSONArray(roleId.toString() + "#GROUP");
        if(userList != null){
            for(int index = 0; index < userList.length(); index++) {
                JSONObject userObject = userList.getJSONObject(index);
                JSONObject user = new JSONObject();
                user.put("ELEMENT_BACKUP_ID",userObject.getString("id"));
                // This format reads `displayName` rather than the `title` field that the other
                // methods use.
                user.put("ELEMENT_DISPLAY_NAME",userObject.getString("displayName"));
                user.put("ELEMENT_ID",userObject.getString("id"));
                user.put("ELEMENT_NAME",userObject.getString("displayName"));
                user.put("ELEMENT_TYPE",getRoleIdVsName().get(roleId));
                user.put("GROUP_ID",roleId+"#GROUP");
                formattedUserArray.put(user);
            }
        }
        return formattedUserArray;

    }
    /**
     * Builds the `inputs` array in a fixed order: selected roles first, then matching users
     * grouped by loaded role, then free-text contacts. The raw selections are returned alongside
     * it.
     */
    public JSONObject getContactObject(JSONArray selectedRoles, List<String> selectedUsers, JSONArray contacts, JSONObject availableUsers) throws Exception{
        JSONObject formedContactObject = new JSONObject();
        JSONArray rolesArray = new JSONArray();
        JSONArray contactArray = new JSONArray();
        if (selectedRoles != null) {
            for(int index = 0; index < selectedRoles.length(); index++) {
                JSONObject contact = new JSONObject();
                // `SERVER_VALUE` is passed through the adapter, and the result is used both as a
                // bundle key and for the id lookup.
                String role = selectedRoles.getJSONObject(index).getString("SERVER_VALUE");
                role = ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getServerRoleName(role);
                contact.put("type", "role");
                contact.put("title", I18N.getInstance().getBundle().getString(role) + " (Role)");
                contact.put("id", getRoleId(role)+"#GROUP");
                contactArray.put(contact);
                rolesArray.put(getRoleId(role)+"#GROUP");
            }
        }

        // Users are found by walking the loaded roles, so a user listed under two roles yields two
        // entries. `selectedUsers` must be non-null because `contains` is called on it.
        Long[] availableRoles = getRoleIdVsName().keySet().toArray(new Long[0]);
        for (Long role : availableRoles) {
            JSONArray userArray = availableUsers.optJSONArray(role.toString() + "#GROUP");
            if(userArray != null) {
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject userObject = userArray.getJSONObject(i);
                    String userId = userObject.getString("id");
                    if (selectedUsers.contains(userId)) {
                        JSONObject contact = new JSONObject();
                        contact.put("type", "user");
                        // An empty email string is treated the same as a missing one, so the title
                        // stays without brackets.
                        if (!(userObject.has("email")) || userObject.getString("email").equals("")) {
                            contact.put("title", userObject.getString("title"));
                        } else {
                            contact.put("title", userObject.getString("title") + " (" + userObject.getString("email") + ")");
                        }
                        contact.put("id", userId);
                        contactArray.put(contact);
                    }
                }
            }
        }

        if(contacts != null) {
            for (int index = 0; index < contacts.length(); index++) {
                JSONObject contact = new JSONObject();
                contact.put("type", "contact");
                contact.put("title", contacts.getString(index));
                // A contact's id is its position in `contacts`, so the second address gets id 1.
                contact.put("id", index);
                contactArray.put(contact);
            }
        }
        formedContactObject.put("inputs", contactArray);
        formedContactObject.put("roles", rolesArray);
        formedContactObject.put("users", selectedUsers);
        formedContactObject.put("contacts", contacts);
        return formedContactObject;

    }

    public JSONArray getContactSuggestion(String searchValue) throws Exception{
        return ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getContactSuggestion(searchValue);
    }

    /**
     * Returns null for any name not loaded from `ADSRoles`; the match is exact and case-sensitive.
     */
    public Long getRoleId(String roleName){
        return roleNameVsId.get(roleName);
    }

    /**
     * Loads every `ADSRoles` row, since no criteria are given, and leaves both maps empty if the
     * table has none.
     */
    private void loadRoleData() throws Exception {
        DataObject rolesDO = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
        if (!rolesDO.isEmpty()) {
            Iterator<Row> rolesItr = rolesDO.getRows("ADSRoles");
            while (rolesItr.hasNext()) {
                Row adsRolesRow = rolesItr.next();
                // When a later row repeats an id or a name, it overwrites the earlier entry in the
                // matching map.
                roleIdVsName.put((Long) adsRolesRow.get("ROLE_ID"), adsRolesRow.get("ROLE_NAME").toString());
                roleNameVsId.put((String) adsRolesRow.get("ROLE_NAME"), (Long) adsRolesRow.get("ROLE_ID"));
            }
        }
    }
}
