package com.calvodex.ads.fw.common.credentials;

/**
 * Codes of the stored credentials: the OAuth flow of an OAuth credential (GRANT_TYPE /
 * OAUTH_FLOW, with the grant name kept as the credential's subtype), whether a credential still
 * works (AUTH_CREDENTIAL_STATUS), and how the permissions of a scope are matched.
 */
public class CredentialConstants {

    /** The OAuth flow: stored by its number, named by its OAuth grant type. */
    public enum ADSOAuthType {
        /**
         * getOAuthType maps the stored numbers and grant names back to these constants, so
         * changing either changes how stored credentials read.
         */
        CODE_GRANT(0, "authorization_code"),
        CLIENT_CREDENTIALS(1, "client_credentials"),
        REFRESH_TOKEN_GRANT(2, "refresh_token");

        private final int oauthType;
        private final String oauthTypeName;

        ADSOAuthType(int oauthType, String oauthTypeName) {
            this.oauthType = oauthType;
            this.oauthTypeName = oauthTypeName;
        }

        public int getOauthType() {
            return oauthType;
        }

        public String getOauthTypeName() {
            return oauthTypeName;
        }

        /** The flow stored as that number; an unknown or missing number is an error. */
        public static ADSOAuthType getOAuthType(Integer oauthType) {
            for (ADSOAuthType type : values()) {
                // The null check must come first: comparing a null Integer with an int unboxes it
                // and throws NullPointerException, while this way null reaches the
                // IllegalArgumentException.
                if (oauthType != null && type.oauthType == oauthType) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown OAuth flow " + oauthType);
        }

        /** The flow of a credential subtype (a grant name); none (null) means the code grant. */
        public static ADSOAuthType getOAuthType(String oauthTypeName) {
            if (oauthTypeName == null || oauthTypeName.isEmpty()) {
                return CODE_GRANT;
            }
            for (ADSOAuthType type : values()) {
                // Grant names match regardless of case, so "Refresh_Token" gives
                // REFRESH_TOKEN_GRANT; a name matching none throws.
                if (type.oauthTypeName.equalsIgnoreCase(oauthTypeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown OAuth grant type " + oauthTypeName);
        }
    }

    /** Whether a credential was found to work the last time it was used. */
    public enum CREDENTIAL_STATUS {
        INACTIVE(0L), ACTIVE(1L);

        private final Long statusType;

        CREDENTIAL_STATUS(Long statusType) {
            this.statusType = statusType;
        }

        public Long getStatusType() {
            return statusType;
        }

        /** The status stored as that value; a credential with none stored counts as ACTIVE. */
        public static CREDENTIAL_STATUS getCredentialStatus(Long statusType) {
            // Only a stored 0 gives INACTIVE; null, 1 or any other value gives ACTIVE.
            return statusType != null && statusType.equals(INACTIVE.statusType) ? INACTIVE : ACTIVE;
        }
    }

    /** How the permissions listed for one permission type must be held: all of them, or any. */
    public enum PERMISSION_RULE {
        ALL(1), ANY(2);

        private final int rule;

        PERMISSION_RULE(int rule) {
            this.rule = rule;
        }

        public static PERMISSION_RULE getPermissionRule(Integer rule) {
            for (PERMISSION_RULE permissionRule : values()) {
                // Only 1 and 2 are known; null or any other number throws, and the null check
                // comes before unboxing for the same reason as above.
                if (rule != null && permissionRule.rule == rule) {
                    return permissionRule;
                }
            }
            throw new IllegalArgumentException("Unknown permission rule " + rule);
        }
    }
}
