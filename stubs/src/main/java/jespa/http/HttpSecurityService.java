// Stand-in for the NTLM single sign-on library's servlet filter. This build has no NTLM
// implementation, so the filter authenticates no one: every request it handles is refused,
// reported to onException with a clear message, and sent to "fallback.location" when that is set
// (otherwise answered 401).
package jespa.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.ntlm.NtlmSecurityProvider;
import jespa.security.SecurityProvider;
import jespa.security.SecurityProviderException;
import jespa.util.LogStream;

public class HttpSecurityService implements Filter {

    private static final Logger LOGGER = Logger.getLogger("jespa");

    static final String NOT_AVAILABLE = "NTLM single sign-on is not available in this build: the client was not authenticated";

    private Map<?, ?> properties = new HashMap<>();

    /** Sets the service up from its properties (provider.classname, fallback.location, jespa.*). */
    public void init(Map<?, ?> properties) throws SecurityProviderException {
        onPropertiesUpdate(new HashMap<>(properties));
    }

    /** Sets the service up from the filter's init parameters. */
    @Override
    public void init(FilterConfig config) throws ServletException {
        Map<String, String> params = new HashMap<>();
        Enumeration<String> names = config.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            params.put(name, config.getInitParameter(name));
        }
        try {
            init(params);
        } catch (SecurityProviderException spe) {
            throw new ServletException(spe);
        }
    }

    /** Called whenever the properties change; takes the log level from "jespa.log.level". */
    protected void onPropertiesUpdate(Map<?, ?> props) throws SecurityProviderException {
        this.properties = props;
        Object logLevel = props.get("jespa.log.level");
        if (logLevel != null) {
            try {
                LogStream.level = Integer.parseInt(logLevel.toString().trim());
            } catch (NumberFormatException e) {
                throw new SecurityProviderException(0, "Invalid jespa.log.level: " + logLevel, e);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rsp = (HttpServletResponse) response;
        SecurityProvider sp = new NtlmSecurityProvider(properties);
        try {
            onException(new SecurityProviderException(0, NOT_AVAILABLE), req, rsp, sp);
        } catch (SecurityProviderException spe) {
            throw new ServletException(spe);
        }
        Object fallback = properties.get("fallback.location");
        if (fallback != null) {
            rsp.sendRedirect(fallback.toString());
        } else {
            rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED, NOT_AVAILABLE);
        }
    }

    /** Called when authenticating a request fails; logs the failure. */
    protected void onException(SecurityProviderException spe, HttpServletRequest req, HttpServletResponse rsp, SecurityProvider sp) throws SecurityProviderException {
        LOGGER.log(Level.INFO, "{0} ({1})", new Object[] {spe.getMessage(), req.getRequestURI()});
    }

    @Override
    public void destroy() {
        properties = new HashMap<>();
    }
}
