// Stand-in for the host framework's web sign-in: the form login (j_security_check) of the web
// application, run as a JAAS login. The login configuration (conf/jaas.conf of the product home)
// holds one entry per sign-in rule: the request parameter AUTHRULE_NAME names the entry, a request
// without one uses the entry named by web.xml's realm-name. The login modules get the login name
// (j_username), password (j_password), service ("service", else the default service), the HTTP
// request and the domain (PAM.DOMAINNAME, none when empty) through the host's callbacks. A refused
// login leaves the login module's message in the request attribute "login_status" for the
// form-error-page; a signed-in user's principal carries the roles of its credential
// (request.isUserInRole), and the credential is the thread's AuthUtil credential for each request
// of the session. Ending the session logs the JAAS login out.
package com.adventnet.authentication.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.JAASRealm;
import org.apache.tomcat.util.descriptor.web.LoginConfig;

public class JAASFormAuthenticator extends FormAuthenticator {

    private static final Logger LOGGER = Logger.getLogger(JAASFormAuthenticator.class.getName());

    /** Request parameter naming the sign-in rule, that is the login configuration entry. */
    public static final String AUTH_RULE = "AUTHRULE_NAME";

    /** Request attribute that tells the form-error-page why the login was refused. */
    public static final String LOGIN_STATUS = "login_status";

    private static final ThreadLocal<Request> SIGN_IN = new ThreadLocal<>();

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        Session session = request.getSessionInternal(false);
        Principal principal = session == null ? null : session.getPrincipal();
        if (principal instanceof SignedIn) {
            AuthUtil.setUserCredential(((SignedIn) principal).credential);
        }
        // The product's single sign-on (SAMLIDPAuthServlet, the cookie SSO) sends the browser to
        // j_security_check with the credentials in the query: the login action takes GET as well.
        if ("GET".equals(request.getMethod()) && request.getDecodedRequestURI().endsWith(Constants.FORM_ACTION)) {
            request.getCoyoteRequest().method().setString("POST");
        }
        SIGN_IN.set(request);
        try {
            super.invoke(request, response);
        } finally {
            SIGN_IN.remove();
            AuthUtil.flushCredentials();
        }
    }

    /** The web application's realm: JAAS logins from the login configuration file. */
    public static class LoginRealm extends JAASRealm {

        private final Configuration configuration;

        /** configFile: the JAAS login configuration file. */
        public LoginRealm(File configFile) throws NoSuchAlgorithmException {
            configuration = Configuration.getInstance("JavaLoginConfig", new URIParameter(configFile.toURI()));
        }

        @Override
        protected Configuration getConfig() {
            return configuration;
        }

        @Override
        public Principal authenticate(String username, String credentials) {
            Request signIn = SIGN_IN.get();
            HttpServletRequest request = signIn == null ? null : signIn.getRequest();
            String rule = request == null ? null : request.getParameter(AUTH_RULE);
            LoginConfig loginConfig = getContainer() instanceof Context ? ((Context) getContainer()).getLoginConfig() : null;
            String entry = rule != null && !rule.isEmpty() ? rule
                    : loginConfig != null && loginConfig.getRealmName() != null ? loginConfig.getRealmName() : getAppName();
            Subject subject = new Subject();
            LoginContext loginContext;
            try {
                loginContext = new LoginContext(entry, subject, new Callbacks(username, credentials, request), configuration);
                loginContext.login();
            } catch (LoginException e) {
                LOGGER.log(Level.FINE, "Sign-in of " + username + " (" + entry + ") refused: " + e.getMessage());
                if (request != null) {
                    request.setAttribute(LOGIN_STATUS, e.getMessage());
                }
                return null;
            }
            Credential credential = subject.getPublicCredentials(Credential.class).stream().findFirst().orElse(null);
            Principal user = subject.getPrincipals(UserPrincipal.class).stream().findFirst().orElse(null);
            String name = user != null ? user.getName() : username;
            List<String> roles = credential != null ? credential.getRoles() : new ArrayList<>();
            return new SignedIn(name, roles, user, loginContext, credential);
        }
    }

    /** The signed-in user: principal, roles and the JAAS login, with the host credential. */
    static final class SignedIn extends GenericPrincipal {
        private static final long serialVersionUID = 1L;

        final transient Credential credential;

        SignedIn(String name, List<String> roles, Principal user, LoginContext loginContext, Credential credential) {
            super(name, null, roles, user, loginContext);
            this.credential = credential;
        }
    }

    /** Hands the login modules what the sign-in request carries. */
    static final class Callbacks implements CallbackHandler {
        private final String username;
        private final String password;
        private final HttpServletRequest request;

        Callbacks(String username, String password, HttpServletRequest request) {
            this.username = username;
            this.password = password;
            this.request = request;
        }

        @Override
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(username);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                } else if (callback instanceof ServiceCallback) {
                    String service = request == null ? null : request.getParameter("service");
                    ((ServiceCallback) callback).setServiceName(service == null || service.isEmpty() ? AuthDBUtil.DEFAULT_SERVICE : service);
                } else if (callback instanceof ServletCallback) {
                    ((ServletCallback) callback).setHttpServletRequest(request);
                } else if (callback instanceof DomainCallback) {
                    String domain = request == null ? null : request.getParameter(PAM.DOMAINNAME);
                    ((DomainCallback) callback).setDomainName(domain == null || domain.isEmpty() ? null : domain);
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}
