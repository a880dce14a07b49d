// Stand-in for the NTLM single sign-on library's security provider: the mechanism that
// authenticates clients and looks up their accounts, set up from the service's properties.
package jespa.security;

import java.util.HashMap;
import java.util.Map;

public abstract class SecurityProvider {

    protected final Map<String, Object> properties = new HashMap<>();

    protected SecurityProvider(Map<?, ?> properties) {
        if (properties != null) {
            for (Map.Entry<?, ?> e : properties.entrySet()) {
                this.properties.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** The account of the authenticated client (acctname null) or of the named account. */
    public abstract Account getAccount(String acctname, String[] attrs) throws SecurityProviderException;
}
