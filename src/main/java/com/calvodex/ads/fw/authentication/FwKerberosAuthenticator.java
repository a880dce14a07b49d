/*
 * Authenticates a domain user, first through a native Active Directory call and, if that fails,
 * through a Kerberos GSSAPI bind against each domain controller listed for the domain. The domain
 * controller's root DSE decides whether GSSAPI is offered and supplies the host name that the bind
 * uses as KDC and realm. LDAPS on port 636 is used when the domain enables SSL and a socket
 * factory could be built from the Windows root certificate store; otherwise plain LDAP on port 389
 * is used. The outcome is recorded through ADSAuthenticatorUtil, and failures surface as a
 * LoginException carrying a message key.
 */
package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.GSSAPIBindRequestProperties;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SASLQualityOfProtection;
import com.unboundid.util.ssl.SSLUtil;

import java.security.KeyStore;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class FwKerberosAuthenticator extends ADSDefaultAuthenticator{
    /**
     * Lazily built cache shared by all calls; it stays null when building fails, so every later
     * call tries again.
     */
    private static SSLSocketFactory sslSocketFactory=null;

    @Override
    protected boolean activeDirectoryAuthenticate() throws LoginException {
        try {
            // The native attempt runs first; Kerberos is reached only when it throws
            // LoginException.
            tryADAuthentication();
        }catch (LoginException e){
            logger.log(Level.INFO,"NTLM Failed, Attempting kerberos");
            try{
                doKerberosAuthentication(domainName, loginName, password);
            }catch (LoginException kerbLoginException) {
                // Failure is recorded only when both mechanisms fail; success from either path
                // falls through to the success update below.
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "failure");
                throw kerbLoginException;
            }
        }
        ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "success");
        return true;
    }

    public static void doKerberosAuthentication(String domainName,String loginName,String password) throws LoginException{
        // Stays as the generic Kerberos error when no domain controller produces a result, e.g. an
        // empty DC list or none advertising GSSAPI.
        String statusMessage="ads.login.common.error.kerb_error";

      try {
          JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);

          // An unchecked cast; a missing or differently typed DC_LIST throws, is logged by the
          // outer catch, and leaves the default status to be thrown.
          List<String> dcList = (List<String>) domainDetails.get("DC_LIST");
          for (String dc : dcList) {
              LDAPConnection ldapConnection = null;
              try {
                  SSLSocketFactory sslSocketFactory = getSSLSocketFactoryWindowsTrustStore();

                  if (domainDetails.getBoolean("IS_LDAP_SSL_ENABLED") && sslSocketFactory != null) {
                      ldapConnection = new LDAPConnection(sslSocketFactory, dc, 636);
                  } else {
                      ldapConnection = new LDAPConnection((SocketFactory) null, dc, 389);
                  }

                  // Skipping a controller still runs the finally block, so its connection is
                  // closed.
                  if (!isGSSAPISupported(ldapConnection)) {
                      continue;
                  }
                  BindResult bindResult = ldapConnection.bind(getKerberosBindRequest(loginName, password, ldapConnection));
                  // A success stops the loop; otherwise the status keeps whatever the last
                  // controller produced, so DC1 rejecting credentials and then DC2 being
                  // unreachable ends with connection_error.
                  if (Objects.equals(bindResult.getResultCode(), ResultCode.SUCCESS)) {
                      statusMessage = "success";
                      break;
                  } else if (Objects.equals(bindResult.getResultCode(), ResultCode.INVALID_CREDENTIALS)) {
                      statusMessage = "ads.login.common.error.invalid_login";
                  }

              } catch (LDAPException e) {
                  logger.log(Level.INFO,"",e);
                  ResultCode resultCode = e.getResultCode();
                  logger.log(Level.INFO, "LDAPException : " + e.getDiagnosticMessage() + " Result Code : " + resultCode.getName());
                  if (e.getCause() != null) {
                      logger.log(Level.INFO, "LDAPException cause : " + e.getCause().getMessage());
                  }

                  // A Kerberos login failure inside the GSSAPI bind arrives as the LDAPException's
                  // cause.
                  if(e.getCause() instanceof LoginException){
                      LoginException loginException = (LoginException) e.getCause();
                      statusMessage=getErrorMessage(loginException);
                  }

                 // 91 = connect error
                 if(resultCode.intValue()==91){
                     statusMessage="ads.login.common.error.connection_error";
                 }
              } finally {
                // Closing here covers the success break, the continue and every exception path.
                if (ldapConnection != null) {
                    ldapConnection.close();
                }
            }
           }
      }catch (Exception e){
          logger.log(Level.INFO,"",e);
      }

        // An exact, case-sensitive comparison; any other key becomes the LoginException message.
        if (!Objects.equals("success",statusMessage)) {
            throw new LoginException(statusMessage);
        }
    }

    /**
     * Turns a JAAS Kerberos failure into a login message key based on its message text.
     */
    private static String getErrorMessage(LoginException loginException) {
        String errorMessage=loginException.getMessage();
        logger.log(Level.INFO, "LoginException : " ,errorMessage);
        if(errorMessage.contains("Pre-authentication information was invalid (24)") || errorMessage.contains("Checksum failed")){
            return "ads.login.common.error.invalid_login";
        }
        return "ads.login.common.error.invalid_login";
    }

    private void tryADAuthentication() throws LoginException {
        String statusMessage=null;
        Properties statusProp = null;
        logger.log(Level.INFO, "Domain Authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
        try{
            // The native call reports its outcome in the Status property rather than by throwing.
            statusProp = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
            statusMessage = statusProp.getProperty("Status");
            // A missing Status is treated as an invalid login.
            statusMessage = (statusMessage == null) ? "ads.login.common.error.invalid_login" : statusMessage;
        }catch (ADSADException e){
            statusMessage = e.getExceptionMsg();
        }catch (Exception e){
            statusMessage = "ads.login.common.error.invalid_login";
        }

        // Compared case-insensitively, so "SUCCESS" also passes.
        if (!statusMessage.equalsIgnoreCase("success")) {
            throw new LoginException(statusMessage);
        }
    }

    private static BindRequest getKerberosBindRequest(String userName, String password, LDAPConnection ldapConnection) throws LDAPException {
        GSSAPIBindRequest bindRequest=null;

        // The DC's host name doubles as KDC; the realm is its domain part
        String dnsHostName=ldapConnection.getRootDSE().getAttribute("dnsHostName").getValue();
        // For dnsHostName "dc1.corp.example.com" this yields "corp.example.com", giving realm
        // "CORP.EXAMPLE.COM"; a name without a dot gives indexOf -1, so the whole name is kept.
        String fqdn=dnsHostName.substring(dnsHostName.indexOf(".")+1);

        final GSSAPIBindRequestProperties gssapiProperties =
                new GSSAPIBindRequestProperties(userName, password);
        gssapiProperties.setKDCAddress(dnsHostName);
        gssapiProperties.setRealm(fqdn.toUpperCase());

        // Only authentication with integrity protection is offered during SASL negotiation.
        gssapiProperties.setAllowedQoP(
                SASLQualityOfProtection.AUTH_INT);
        // Asks the Kerberos login to reload its configuration so the KDC and realm set here are
        // used for this bind.
        gssapiProperties.setRefreshKrb5Config(true);

        bindRequest =
                new GSSAPIBindRequest(gssapiProperties,new Control[0]);
      return bindRequest;
    }

    private static SSLSocketFactory getSSLSocketFactoryWindowsTrustStore(){
        try {
            if(sslSocketFactory!=null){
                return sslSocketFactory;
            }
            TrustManagerFactory trust  = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The WINDOWS-ROOT keystore reads the operating system's trusted root certificates,
            // and load(null, null) fills it from there.
            KeyStore windowsKeystore = KeyStore.getInstance("WINDOWS-ROOT");

            windowsKeystore.load(null, null);
            trust.init(windowsKeystore);
            SSLUtil sslUtil = new SSLUtil(trust.getTrustManagers());
            sslSocketFactory=sslUtil.createSSLSocketFactory();
        }catch (Exception e){
            // On failure, for example where that keystore type is unavailable, null is returned
            // and the caller connects without SSL on port 389.
            logger.log(Level.INFO,"",e);
        }
        return sslSocketFactory;
    }

    private static boolean isGSSAPISupported(LDAPConnection ldapConnection) throws LDAPException {
        // Read over the connection before any bind.
        RootDSE rootDSE = ldapConnection.getRootDSE();

        if(rootDSE!=null){
          final Attribute saslMechanisms = rootDSE.getAttribute ("supportedSASLMechanisms");
          // A controller without the supportedSASLMechanisms attribute counts as not supporting
          // GSSAPI.
          return saslMechanisms != null && saslMechanisms.hasValue("GSSAPI");
        }
        return false;
    }


}
