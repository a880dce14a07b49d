/*
 * Holds one token: its value and masked form, timestamps, owning account and product, granted
 * scopes, state and type. The nested enums turn state and type into integer codes and back. A new
 * token gets a random value, the current creation time, type AUTH_TOKEN and state ACTIVE.
 * isValid() accepts only tokens that have an id and are active, and it revokes a token whose
 * account no longer exists.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import java.sql.Timestamp;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class ADSAuthToken {

    private Long id;
    /**
     * scrambledToken is the masked form of the token; only the three-argument constructor fills
     * it.
     */
    private String token, scrambledToken;
    private Timestamp creationTime, expirationTime, lastAccessedTime = null;
    private Long accountId, productId;
    private Set<ADSAuthScope> scopes;
    private TokenState tokenState = TokenState.ACTIVE;
    private TokenType tokenType;
    private boolean isFetched;

    public enum TokenState {

        ACTIVE, EXPIRED, REVOKED, REVOKED_AND_EXPIRED;

        public boolean isExpired() {
            return this.equals(EXPIRED) || this.equals(REVOKED_AND_EXPIRED);
        }

        public boolean isRevoked() {
            return this.equals(REVOKED) || this.equals(REVOKED_AND_EXPIRED);
        }

        /**
         * Codes run from 0 to 3 in declaration order, and getInstance inverts them, returning null
         * for an unknown code. The default branch only satisfies the compiler's return
         * requirement, since all four constants are listed.
         */
        public int getValue() {
            switch (this) {
                case ACTIVE:
                    return 0;
                case EXPIRED:
                    return 1;
                case REVOKED:
                    return 2;
                case REVOKED_AND_EXPIRED:
                    return 3;
                default:
                    return -1;
            }
        }

        public static TokenState getInstance(int state) {
            switch (state) {
                case 0:
                    return ACTIVE;
                case 1:
                    return EXPIRED;
                case 2:
                    return REVOKED;
                case 3:
                    return REVOKED_AND_EXPIRED;
                default:
                    return null;
            }
        }
    }

    public enum TokenType {

        AUTH_TOKEN, REFRESH_TOKEN, ACCESS_TOKEN;

        /**
         * Same scheme as the state codes: 0 to 2 in declaration order, with getInstance returning
         * null for any other code.
         */
        public int getValue() {
            switch (this) {
                case AUTH_TOKEN:
                    return 0;
                case REFRESH_TOKEN:
                    return 1;
                case ACCESS_TOKEN:
                    return 2;
                default:
                    return -1;
            }
        }

        public static TokenType getInstance(int type) {
            switch (type) {
                case 0:
                    return AUTH_TOKEN;
                case 1:
                    return REFRESH_TOKEN;
                case 2:
                    return ACCESS_TOKEN;
                default:
                    return null;
            }
        }
    }

    /**
     * tokenState keeps its ACTIVE initializer, and id stays null until setId is called, so
     * isValid() is false before then.
     */
    public ADSAuthToken() {
        token = generateHash();
        long now = System.currentTimeMillis();
        creationTime = new Timestamp(now);
        tokenType = TokenType.AUTH_TOKEN;
    }

    public ADSAuthToken(Set<ADSAuthScope> scopes, Timestamp expirationTime, Long accountId) {
        this();
        // Keeps the first and last four characters around twenty asterisks, 28 characters in all;
        // for a 48-character generated token, 40 characters are hidden.
        this.scrambledToken = token.substring(0, 4) + StringUtils.repeat("*", 20) + token.substring(token.length() - 4);
        this.scopes = scopes;
        setExpirationTime(expirationTime);
        this.accountId = accountId;
    }

    private static String generateHash() {
        // A UUID string is 36 ASCII characters, so its 36 bytes encode to exactly 48 URL-safe
        // Base64 characters with no padding, which are then lowercased.
        String hash = Base64.encodeBase64URLSafeString(UUID.randomUUID().toString().getBytes());
        return hash.toLowerCase();
    }

    /**
     * Requires an id and the ACTIVE state. If an account id is set but the token interface reports
     * that account missing, the token is marked REVOKED, its account id becomes 0, and it is
     * passed to ADSAuthTokenHandler.setInstance before returning false. A null account id skips
     * that check.
     */
    public boolean isValid() {
        boolean isValid = (getId() != null) && tokenState.equals(TokenState.ACTIVE);
        if (isValid && accountId != null) {
            if (!ADSAuthTokenHandler.getADSAuthTokenInterface().isAccountExists(accountId)) {
                setTokenState(TokenState.REVOKED);
                setAccountId(0L);
                ADSAuthTokenHandler.setInstance(this);
                return false;
            }
        }
        return isValid;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Timestamp getCreationTime() {
        return this.creationTime;
    }

    public void setCreationTime(Timestamp creationTime) {
        this.creationTime = creationTime;
    }

    public Timestamp getExpirationTime() {
        return this.expirationTime;
    }

    public void setExpirationTime(Timestamp expirationTime) {
        this.expirationTime = expirationTime;
    }

    public TokenState getTokenState() {
        return this.tokenState;
    }

    public void setTokenState(TokenState tokenState) {
        this.tokenState = tokenState;
    }

    public String getScrambledToken() {
        return scrambledToken;
    }

    public void setScrambledToken(String scrambledToken) {
        this.scrambledToken = scrambledToken;
    }

    public Long getAccountId() {
        return this.accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Set<ADSAuthScope> getScopes() {
        return this.scopes;
    }

    public void setScopes(Set<ADSAuthScope> scopes) {
        this.scopes = scopes;
    }

    public Timestamp getLastAccessedTime() {
        return this.lastAccessedTime;
    }

    public void setLastAccessedTime(Timestamp lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public void setTokenType(TokenType tokenType) {
        this.tokenType = tokenType;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public boolean isFetched() {
        return isFetched;
    }

    public void setFetched(boolean fetched) {
        isFetched = fetched;
    }

    @Override
    public boolean equals(Object token) {
        if (this == token) {
            return true;
        }
        if (!(token instanceof ADSAuthToken)) {
            return false;
        }

        ADSAuthToken aToken = (ADSAuthToken) token;
        return super.equals(token) && this.scopes.equals(aToken.scopes);
    }

    @Override
    public int hashCode() {
        // A null id or token, as with an unsaved token, contributes zero.
        return Objects.hashCode(this.id) + Objects.hashCode(this.token);
    }
}
