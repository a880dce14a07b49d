/*
 * Defines the outcome codes and resource-bundle keys for management operations on users and
 * groups, with one enum per operation plus enums for response element keys, object kinds and
 * overall response status. Each operation enum pairs a bundle key with a code, an int in most
 * enums and a string in the two group enums. toString exposes the raw key. The
 * getMessage(Object...) variants in CreateUser, CreateGroup and UpdateGroup resolve the key
 * through a bundle that the outer class loads once and keeps in a shared static field, then fill
 * numbered placeholders from the arguments.
 */
package com.calvodex.wsmfw.apf.mgmtfw.constants;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MgmtFwResponseConstants {
	 /**
	  * Cached bundle shared by every getMessage(Object...) in this class; it stays null until a
	  * call to getResourceBundle succeeds in loading it.
	  */
	 protected static ADSResourceBundle rb = null;

	    /**
	     * Receives the exception when loading the bundle fails.
	     */
	    private static Logger logger =
	        Logger.getLogger(MgmtFwResponseConstants.class.getName());;

	    /**
	     * Get or set the ADSResourceBundle Object.
	     *
	     * @return ADSResourceBundle
	     */
	    private static ADSResourceBundle getResourceBundle ()
	    {
	        // Any exception from loading is logged at INFO and swallowed, so the caller gets
	        // whatever rb already held, which is null if no earlier call succeeded.
	        try {
	            // Only the first successful lookup reaches the I18N singleton; later calls return
	            // the cached bundle, so a bundle obtained afterwards is never seen here.
	            if (rb == null)
	            {
	                rb = I18N.getInstance().getBundle();
	            }
	        }catch (Exception e){
	            logger.log(Level.INFO,e.getMessage(),e);
	        }
	        return rb;
	    }

    /**
     * Bundle-style keys, one per response element; getDescription hands back the key string
     * unchanged, not a translated label.
     */
    public enum Constants {
        STATUS("appfw.mgmtfw.constants.status"),
        MESSAGE("appfw.mgmtfw.constants.message"),
        OBJECT_ID("appfw.mgmtfw.constants.object_id"),
        TIMESTAMP("appfw.mgmtfw.constants.timestamp"),
        ERRORS("appfw.mgmtfw.constants.errors"),
        PENDING("appfw.mgmtfw.constants.pending");
        private final String description;

        Constants(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Keys naming the kind of object a response refers to, user or group; as with Constants, the
     * stored string is returned untranslated.
     */
    public enum ObjectType {
        USER("appfw.mgmtfw.object_type.user"),
        GROUP("appfw.mgmtfw.object_type.group");

        private final String description;

        ObjectType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Outcome codes for creating a user: 0 is success, 2 to 5 are distinct refusal reasons, 99 is
     * a generic failure and 100 a failure from an exception; the codes are unique within this
     * enum.
     */
    public enum CreateUser {
        //UserSpecific constants
        USER_CREATED(0, "appfw.mgmtfw.create_user.user_created"),
        USER_EXISTS(2, "appfw.mgmtfw.create_user.user_exists"),
        USER_EXISTS_IN_DIFFERENT_ORG(3, "appfw.mgmtfw.create_user.user_exists_in_different_org"),
        USER_LICENSE_LIMIT_EXCEEDED(4, "appfw.mgmtfw.create_user.license_exceeded"),
        USER_DELETION_PENDING(5, "appfw.mgmtfw.create_user.user_deletion_pending"),
        CREATION_FAILED(99, "appfw.mgmtfw.create_user.creation_failed"),
        CREATION_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.create_user.creation_failure_due_to_exception");

        private final int value;
        private final String message;

        CreateUser(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the raw bundle key, not the localized text; a call with no arguments binds to
         * this overload rather than to the varargs one below.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Looks up the key in the shared bundle, then replaces each literal {i} with
         * String.valueOf(params[i]) in index order. For example, localized text "User {0} exists
         * in {1}" with params ("u1", "org2") becomes "User u1 exists in org2". A placeholder with
         * no matching argument stays as written, and a null argument becomes "null".
         */
        public String getMessage(Object... params) {
            String i18nValue = MgmtFwResponseConstants.getResourceBundle().getString(message);
            for(int i=0; i<params.length; i++) {
                i18nValue = i18nValue.replace("{"+i+"}",String.valueOf(params[i]));
            }
            return i18nValue;
        }

        /**
         * Prefixes the raw key with "Error: " for every constant, success ones included, so
         * USER_EXISTS prints as "Error: appfw.mgmtfw.create_user.user_exists".
         */
        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Outcome codes for deleting a group: 0 deleted, 3 disabled and marked for later deletion, 99
     * generic failure, 100 failure from an exception.
     */
    public enum DeleteGroup {
        GROUP_DELETED(0, "appfw.mgmtfw.delete_group.group_deleted"),
        /**
         * Uses the same key as DeleteUser.DISABLED_AND_MARKED_FOR_DELETION, so both resolve to the
         * same bundle entry.
         */
        DISABLED_AND_MARKED_FOR_DELETION(3, "appfw.mgmtfw.delete_user.marked_for_deletion"),
        DELETION_FAILED(99, "appfw.mgmtfw.delete_group.deletion_failed"),
        DELETION_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.delete_group.deletion_failure_due_to_exception");

        private final int value;
        private final String message;

        DeleteGroup(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        /**
         * Raw key only; this enum has no overload that localizes.
         */
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Outcome codes for updating a user. Besides 0 and 99, code 3 marks a partial update and 101
     * an update that changed nothing. Unlike the other int-coded enums here, it has no code 100.
     */
    public enum UpdateUser {
        //UpdateUserSpecific constants
        USER_UPDATED(0, "appfw.mgmtfw.update_user.user_updated"),
        UPDATION_FAILED(99, "appfw.mgmtfw.update_user.updation_failed"),
        USER_PARTIALLY_UPDATED(3, "appfw.mgmtfw.update_user.user_partially_updated"),
        USER_UNMODIFIED(101, "appfw.mgmtfw.update_user.user_unmodified");

        private final int value;
        private final String message;

        UpdateUser(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }

    }

    /**
     * Outcome codes for resetting a password: 0 success, 2 failed, 100 failure from an exception,
     * the same pattern used by each enum from here through AddRemoveGroupsFromUsers.
     */
    public enum ResetPassword {
        //ResetUserPassword constants
        RESET_PASSWORD_SUCCESS(0, "appfw.mgmtfw.reset_password.reset_password_success"),
        RESET_PASSWORD_FAILED(2, "appfw.mgmtfw.reset_password.reset_password_failed"),
        RESET_PASSWORD_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.reset_password.reset_password_failure_due_to_exception");
        private final int value;
        private final String message;

        ResetPassword(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for changing a user's status, following the 0, 2, 100 pattern of ResetPassword.
     */
    public enum ChangeUserStatus {
        //changeUserStatus constants
        CHANGE_USER_STATUS_SUCCESS(0, "appfw.mgmtfw.change_user_status.change_user_status_success"),
        CHANGE_USER_STATUS_FAILED(2, "appfw.mgmtfw.change_user_status.change_user_status_failed"),
        CHANGE_USER_STATUS_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.change_user_status.change_user_status_failure_due_to_exception");
        private final int value;
        private final String message;

        ChangeUserStatus(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for enabling a user, with the 0, 2, 100 pattern.
     */
    public enum EnableUser {
        //EnableUser constants
        ENABLE_USER_SUCCESS(0, "appfw.mgmtfw.enable_user.enable_user_success"),
        ENABLE_USER_FAILED(2, "appfw.mgmtfw.enable_user.enable_user_failed"),
        ENABLE_USER_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.enable_user.enable_user_failure_due_to_exception");
        private final int value;
        private final String message;

        EnableUser(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for disabling a user, with the 0, 2, 100 pattern.
     */
    public enum DisableUser {
        //UserSpecific constants
        DISABLE_USER_SUCCESS(0, "appfw.mgmtfw.disable_user.disable_user_success"),
        DISABLE_USER_FAILED(2, "appfw.mgmtfw.disable_user.disable_user_failed"),
        DISABLE_USER_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.disable_user.disable_user_failure_due_to_exception");
        private final int value;
        private final String message;

        DisableUser(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for changing a user's primary source, with the 0, 2, 100 pattern.
     */
    public enum ChangePrimarySource {
        //UserSpecific constants
        CHANGE_PRIMARY_SOURCE_SUCCESS(0, "appfw.mgmtfw.change_primary_source.change_primary_source_success"),
        CHANGE_PRIMARY_SOURCE_FAILED(2, "appfw.mgmtfw.change_primary_source.change_primary_source_failed"),
        CHANGE_PRIMARY_SOURCE_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.change_primary_source.change_primary_source_failure_due_to_exception");
        private final int value;
        private final String message;

        ChangePrimarySource(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }

    }

    /**
     * Codes for resending an activation message, with the 0, 2, 100 pattern.
     */
    public enum ResendActivation {
        //ResendActivationEmail constants
        RESEND_ACTIVATION_SUCCESS(0, "appfw.mgmtfw.resend_activation.resend_activation_success"),
        RESEND_ACTIVATION_FAILED(2, "appfw.mgmtfw.resend_activation.resend_activation_failed"),
        RESEND_ACTIVATION_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.resend_activation.resend_activation_failure_due_to_exception");
        private final int value;
        private final String message;

        ResendActivation(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Uses the 0, 2, 100 pattern plus 3 for a user that is disabled and marked for deletion rather
     * than removed at once.
     */
    public enum DeleteUser {
        //DeleteUserSpecific constants
        DELETE_USER_SUCCESS(0, "appfw.mgmtfw.delete_user.delete_user_success"),
        DELETE_USER_FAILED(2, "appfw.mgmtfw.delete_user.delete_user_failed"),
        DISABLED_AND_MARKED_FOR_DELETION(3, "appfw.mgmtfw.delete_user.marked_for_deletion"),
        DELETE_USER_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.delete_user.delete_user_failure_due_to_exception");
        private final int value;
        private final String message;

        DeleteUser(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Session-revocation codes with the 0, 2, 100 pattern; the keys sit under the
     * appfw.mgmtfw.user prefix rather than one named after the operation.
     */
    public enum RevokeUserSession {
        //RevokeUserSession constants
        REVOKE_USER_SESSION_SUCCESS(0, "appfw.mgmtfw.user.sesion_clear_success"),
        REVOKE_USER_SESSION_FAILED(2, "appfw.mgmtfw.user.session_clear_failed"),
        REVOKE_USER_SESSION_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.user.session_user_failure_due_to_exception");
        private final int value;
        private final String message;

        RevokeUserSession(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for unlocking a user, with the 0, 2, 100 pattern.
     */
    public enum UnlockUser {
        //UnlockUser constants
        UNLOCK_USER_SUCCESS(0, "appfw.mgmtfw.unlock_user.unlock_user_success"),
        UNLOCK_USER_FAILED(2, "appfw.mgmtfw.unlock_user.unlock_user_failed"),
        UNLOCK_USER_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.unlock_user.unlock_user_failure_due_to_exception");
        private final int value;
        private final String message;

        UnlockUser(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for adding or removing users in a group, with the 0, 2, 100 pattern.
     */
    public enum AddRemoveUsersFromGroup {
        //AddRemoveUsersFromGroup constants
        ADD_REMOVE_USERS_FROM_GROUP_SUCCESS(0, "appfw.mgmtfw.add_remove_users_from_group.add_remove_users_from_group_success"),
        ADD_REMOVE_USERS_FROM_GROUP_FAILED(2, "appfw.mgmtfw.add_remove_users_from_group.add_remove_users_from_group_failed"),
        ADD_REMOVE_USERS_FROM_GROUP_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.add_remove_users_from_group.add_remove_users_from_group_failure_due_to_exception");
        private final int value;
        private final String message;

        AddRemoveUsersFromGroup(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Codes for adding or removing groups on users, with the 0, 2, 100 pattern; the keys use the
     * singular add_remove_groups_from_user prefix.
     */
    public enum AddRemoveGroupsFromUsers {
        //AddRemoveGroupsFromUsers constants
        ADD_REMOVE_GROUPS_FROM_USERS_SUCCESS(0, "appfw.mgmtfw.add_remove_groups_from_user.add_remove_groups_from_user_success"),
        ADD_REMOVE_GROUPS_FROM_USERS_FAILED(2, "appfw.mgmtfw.add_remove_groups_from_user.add_remove_groups_from_user_failed"),
        ADD_REMOVE_GROUPS_FROM_USERS_FAILURE_DUE_TO_EXCEPTION(100, "appfw.mgmtfw.add_remove_groups_from_user.add_remove_groups_from_user_failure_due_to_exception");
        private final int value;
        private final String message;

        AddRemoveGroupsFromUsers(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Error: %s", message);
        }
    }

    /**
     * Group-creation outcomes carry string codes instead of ints; every constant here uses the
     * one-argument constructor, so getValue returns an empty string for each.
     */
    public enum CreateGroup {
        CREATE_GROUP_PENDING("appfw.mgmtfw.create_group.create_group_pending"),
        CREATE_GROUP_SUCCESS("appfw.mgmtfw.create_group.group_created"),
        CREATE_GROUP_FAILED("appfw.mgmtfw.create_group.create_group_failed"),
        UNKNOWN_EXCEPTION("appfw.mgmtfw.create_group.unkown_exception");

        private final String value;
        private final String message;

        /**
         * Sets the code to the empty string when a constant gives only a key.
         */
        CreateGroup(String message) {
            this.value = "";
            this.message = message;
        }

        /**
         * Lets a constant carry an explicit code string, which getValue returns and toString
         * prints.
         */
        CreateGroup(String value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getValue() {
            return value;
        }

        /**
         * This is the only getMessage in this enum, so even a call with no arguments resolves the
         * key through the bundle, unlike CreateUser.getMessage().
         */
        public String getMessage(Object... params) {
            String i18nValue = MgmtFwResponseConstants.getResourceBundle().getString(message);
            for(int i=0; i<params.length; i++) {
                i18nValue = i18nValue.replace("{"+i+"}",String.valueOf(params[i]));
            }
            return i18nValue;
        }

        /**
         * Joins a caller-supplied code with the constant's localized text; code "409" with
         * CREATE_GROUP_FAILED gives "Error code 409: " followed by that key's translation.
         */
        public static String getCustomMessage(String errorCode, CreateGroup createGroup) {
            return String.format("Error code %s: %s", errorCode, createGroup.getMessage());
        }

        /**
         * Same layout, but the caller's text is inserted as given, without a bundle lookup.
         */
        public static String getCustomMessage(String errorCode, String message) {
            return String.format("Error code %s: %s", errorCode, message);
        }

        /**
         * Wraps caller text as "Error: <message>" with no code.
         */
        public static String getCustomMessage(String message) {
            return String.format("Error: %s", message);
        }

        /**
         * With the empty default code, CREATE_GROUP_FAILED prints "Error code :
         * appfw.mgmtfw.create_group.create_group_failed", showing the raw key.
         */
        @Override
        public String toString() {
            return String.format("Error code %s: %s", value, message);
        }
    }

    /**
     * Group-update counterpart of CreateGroup: string codes, empty for every constant, and the
     * same lookup and formatting helpers.
     */
    public enum UpdateGroup {
        UPDATE_GROUP_PENDING("appfw.mgmtfw.update_group.update_group_pending"),
        UPDATE_GROUP_SUCCESS("appfw.mgmtfw.update_group.group_updated"),
        UPDATE_GROUP_FAILED("appfw.mgmtfw.update_group.update_group_failed"),
        UNKNOWN_EXCEPTION("appfw.mgmtfw.update_group.unkown_exception");

        private final String value;
        private final String message;

        UpdateGroup(String message) {
            this.value = "";
            this.message = message;
        }

        UpdateGroup(String value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getValue() {
            return value;
        }

        public String getMessage(Object... params) {
            String i18nValue = MgmtFwResponseConstants.getResourceBundle().getString(message);
            for(int i=0; i<params.length; i++) {
                i18nValue = i18nValue.replace("{"+i+"}",String.valueOf(params[i]));
            }
            return i18nValue;
        }

        /**
         * Takes a CreateGroup constant, not an UpdateGroup one, and prints its localized text
         * after the given code.
         */
        public static String getCustomMessage(String errorCode, CreateGroup createGroup) {
            return String.format("Error code %s: %s", errorCode, createGroup.getMessage());
        }

        public static String getCustomMessage(String errorCode, String message) {
            return String.format("Error code %s: %s", errorCode, message);
        }

        public static String getCustomMessage(String message) {
            return String.format("Error: %s", message);
        }

        @Override
        public String toString() {
            return String.format("Error code %s: %s", value, message);
        }
    }

    /**
     * Overall status of a response; the values carry no key or code of their own.
     */
    public enum ResponseStatus {
        SUCCESS,
        PENDING,
        ERROR,
        PARTIAL_SUCCESS,
    }
}
