// Stand-in for the maker's cloud resource access: the credentials header a request thread acts
// with (token type and token), held per thread. The sign-in service that issues tokens is not part
// of this build; a thread has a header only when one was set on it.
package com.zoho.resource;

public class AuthHeader {

    private static final ThreadLocal<AuthHeader> CURRENT = new ThreadLocal<>();

    private final String tokenType;
    private final String token;

    public AuthHeader(String tokenType, String token) {
        this.tokenType = tokenType;
        this.token = token;
    }

    public static AuthHeader getCurrentAuthHeader() {
        return CURRENT.get();
    }

    public static void setCurrentAuthHeader(AuthHeader header) {
        if (header == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(header);
        }
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "AuthHeader[" + tokenType + " ****]";
    }
}
