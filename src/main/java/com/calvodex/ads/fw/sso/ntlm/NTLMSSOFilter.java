package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * NTLM single sign-on step of ADSFilter: runs the request through the NTLM service of the session's
 * domain, set up from the domain's ADSSSOConfig row.
 */
public class NTLMSSOFilter {

    private static final Logger LOGGER = Logger.getLogger(NTLMSSOFilter.class.getName());

    private static final NTLMSSOImpl NTLM_SERVICE = new NTLMSSOImpl();

    /**
     * Returns true when the request is to go on through ADSFilter: NTLM did not take it over (no
     * domain configured, or the NTLM handshake passed it on). Returns false when the NTLM service
     * answered the request itself (challenge, or redirect to the login after authentication).
     */
    public static boolean doAction(ServletRequest request, ServletResponse response, FilterChain chain, JSONObject filterParams) throws IOException, ServletException {
        // getSession() creates a session when there is none, since the domain is both read from it
        // and written back to it.
        HttpSession session = ((HttpServletRequest) request).getSession();
        String domain = (String) session.getAttribute("domain");
        Hashtable<String, String> ssoProperties = getSSOProperties(domain);
        if (ssoProperties == null) {
            return true;
        }
        // Stores the configured DNS name. A session with no domain then holds the first configured
        // one for the later steps.
        session.setAttribute("domain", ssoProperties.get("DOMAIN_DNS_NAME"));
        final boolean[] passedOn = { false };
        // This chain only records that the service handed the request on. ADSFilter itself
        // continues when true is returned.
        NTLM_SERVICE.doFilter(request, response, (req, res) -> passedOn[0] = true, ssoProperties);
        // If the response is committed, the service has already answered, so ADSFilter must not go
        // on even when the request was passed on.
        return passedOn[0] && !response.isCommitted();
    }

    /**
     * ADSSSOConfig values of the domain (the first configured domain when none is given), or null
     * when no domain is configured.
     */
    private static Hashtable<String, String> getSSOProperties(String domain) {
        try {
            Criteria criteria = domain == null ? null : new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"), domain, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSSSOConfig", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSSSOConfig");
            Hashtable<String, String> properties = new Hashtable<>();
            for (String column : row.getColumns()) {
                Object value = row.get(column);
                // Hashtable rejects null values, so null columns are left out.
                if (value != null) {
                    properties.put(column, value.toString());
                }
            }
            // Without DOMAIN_DNS_NAME the session domain cannot be set, so the row counts as
            // unconfigured.
            return properties.containsKey("DOMAIN_DNS_NAME") ? properties : null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading NTLM SSO configuration", e);
            return null;
        }
    }
}
