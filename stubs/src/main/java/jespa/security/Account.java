// Stand-in for the NTLM single sign-on library's directory account: the attributes of the account
// a client signed in as (domain.dns.name, sAMAccountName, ...).
package jespa.security;

public interface Account {

    String getProperty(String name);
}
