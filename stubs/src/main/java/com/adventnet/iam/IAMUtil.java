// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the credentials the
// current thread calls the identity service with (the auth header and its token type) and the
// user signed in to it. Users sign in to this installation through its own sign-in, never through
// the cloud identity service, so no thread has a cloud user and asking for one is an error.
package com.adventnet.iam;

import com.zoho.resource.AuthHeader;

public final class IAMUtil {

    /** Kind of token a thread's auth header carries. */
    public enum TokenType {
        TICKET, OAUTH
    }

    private static final ThreadLocal<TokenType> CURRENT_TOKEN_TYPE = new ThreadLocal<>();

    private IAMUtil() {
    }

    /** The cloud user signed in on this thread; there is none on this installation. */
    public static User getCurrentUser() {
        throw new IllegalStateException("No user is signed in to the cloud identity service on this thread");
    }

    public static void setCurrentAuthHeader(AuthHeader authHeader) {
        AuthHeader.setCurrentAuthHeader(authHeader);
    }

    public static TokenType getCurrentTokenType() {
        return CURRENT_TOKEN_TYPE.get();
    }

    public static void setCurrentTokenType(TokenType tokenType) {
        if (tokenType == null) {
            CURRENT_TOKEN_TYPE.remove();
        } else {
            CURRENT_TOKEN_TYPE.set(tokenType);
        }
    }
}
