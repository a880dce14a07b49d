// Stand-in for the NTLM single sign-on library's NTLM provider. This build has no NTLM
// implementation and no domain controller connection (no NETLOGON service account session), so no
// client is ever authenticated and no account can be looked up.
package jespa.ntlm;

import java.util.Map;

import jespa.security.Account;
import jespa.security.SecurityProvider;
import jespa.security.SecurityProviderException;

public class NtlmSecurityProvider extends SecurityProvider {

    public NtlmSecurityProvider(Map<?, ?> properties) {
        super(properties);
    }

    @Override
    public Account getAccount(String acctname, String[] attrs) throws SecurityProviderException {
        throw new SecurityProviderException(0, "NTLM single sign-on is not available in this build: no account "
                + (acctname == null ? "of an authenticated client" : "'" + acctname + "'") + " in domain "
                + properties.get("jespa.bindstr") + " can be looked up");
    }
}
