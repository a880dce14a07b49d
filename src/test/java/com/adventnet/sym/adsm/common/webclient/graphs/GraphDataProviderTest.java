/*
 * Checks that the graph data model is built for the user of the stored credential, not for the
 * user a request parameter names. Setup seeds two logins that share role 145, whose permission on
 * action 1450 opens the reports tab, plus graph 1450, and then sets the technician's credential.
 * The test asks GraphDataProvider for container 1450 with a request naming admin and expects
 * GRAPH_DATA's LOGIN_ID to be the technician's. Teardown flushes the credential.
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GraphDataProviderTest {

    private static final long TECHNICIAN = 1450L;
    private static final long ADMIN = 1451L;

    /**
     * Takes column names and values as alternating pairs; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    @BeforeAll
    static void technicianAndAdminWhoBothSeeReports() throws Exception {
        WebRequests.home();
        // The tabs of a role are read through the relational API, which opens a connection to the
        // database of conf/database_params.conf (PostgreSQL on localhost) as the server's start does.
        PersistenceInitializer.initializeRelationalAPI(new File("product/conf").getAbsolutePath());
        // The literal 1450L serves as the tab's action, the permission's action and the graph id;
        // it equals TECHNICIAN only by value.
        DataObject rows = new WritableDataObject();
        rows.addRow(row("AaaLogin", "LOGIN_ID", TECHNICIAN, "USER_ID", TECHNICIAN, "NAME", "helpdesk", "DOMAINNAME", "CORP"));
        rows.addRow(row("AaaLogin", "LOGIN_ID", ADMIN, "USER_ID", ADMIN, "NAME", "admin", "DOMAINNAME", "ADManager Plus Authentication"));
        rows.addRow(row("ADMPTotalTabs", "TAB_ID", "reports", "TAB_DISPLAY_NAME", "Reports", "TAB_URL", "Reports.do", "PRIORITY_ID", 2L, "ACTION_ID", 1450L));
        rows.addRow(row("ADMPRolePermissions", "ADMP_ROLE_ID", 145L, "ACTION_ID", 1450L));
        // Both logins get the same role, so permissions alone cannot tell which user the model was
        // built for.
        for (long login : new long[] {TECHNICIAN, ADMIN}) {
            rows.addRow(row("ADMPUsersRoleMapping", "LOGIN_ID", login, "ADMP_ROLE_ID", 145L, "TYPE_OF_DATA", 3));
        }
        rows.addRow(row("ADSGraphs", "GRAPH_ID", 1450L, "GRAPH_NAME", "User reports"));
        DataAccess.add(rows);
        // Only this credential points at the technician; the request below names admin.
        AuthUtil.setUserCredential(new Credential(TECHNICIAN, null, null, null, null, "helpdesk", "System", "en", "US", null, null, "CORP"));
    }

    @AfterAll
    static void signOut() {
        // Clears the credential so later tests do not run as the technician.
        AuthUtil.flushCredentials();
    }

    @Test
    void theGraphIsOfTheSignedInTechnicianWhateverUserTheRequestNames() throws Exception {
        WebRequests web = new WebRequests().param("domainName", "corp.test").param("isProductUser", "true").param("userName", "admin");
        JSONObject model = new GraphDataProvider().getDataModel(web.request(), new JSONObject().put("containerId", 1450L)
                .put("domainName", "corp.test").put("type", "bar").put("duration", "1").put("userId", TECHNICIAN));
        // The model's text is the failure message, so a mismatch shows what was built.
        assertEquals(TECHNICIAN, model.getJSONObject("GRAPH_DATA").getLong("LOGIN_ID"), model.toString());
    }
}
