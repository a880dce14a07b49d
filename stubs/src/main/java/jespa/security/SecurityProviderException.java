// Stand-in for the NTLM single sign-on library's security exception: a failure of a security
// provider, with the library's numeric code.
package jespa.security;

public class SecurityProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public SecurityProviderException(int code, String message) {
        this(code, message, null);
    }

    public SecurityProviderException(int code, String message, Throwable cause) {
        super(message != null ? message : (cause != null ? cause.toString() : null), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
