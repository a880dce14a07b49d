// Stand-in for the host framework's authentication layer: the pluggable sign-in's request
// parameter names and the closing of a signed-in session (AaaAccSession).
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import javax.security.auth.login.LoginException;

public class PAM {

    /** Request parameter that carries the domain of the login name. */
    public static final String DOMAINNAME = "domainName";

    /** Marks the session closed; it is then no longer accepted. */
    public static void logout(Long sessionId) throws LoginException {
        try {
            DataObject sessions = DataAccess.get("AaaAccSession",
                    new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            if (sessions.isEmpty()) {
                throw new LoginException("No session " + sessionId);
            }
            for (Iterator<?> it = sessions.getRows("AaaAccSession"); it.hasNext();) {
                Row row = (Row) it.next();
                row.set("STATUS", "CLOSED");
                row.set("CLOSETIME", System.currentTimeMillis());
                sessions.updateRow(row);
            }
            DataAccess.update(sessions);
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw new LoginException("Session " + sessionId + " not closed: " + e.getMessage());
        }
    }
}
