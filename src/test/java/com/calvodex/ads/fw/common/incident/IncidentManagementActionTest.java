/*
 * Checks that the incident-management action refuses a signed-in technician who is not an admin,
 * both when saving and when reading the ticketing tool configuration. Class setup adds a
 * status-code row describing the refusal and installs the technician's credential for every test.
 * Teardown flushes that credential so later test classes do not inherit it. Each test drives the
 * action through a simulated web request and compares the STATUS_CODE in its JSON reply.
 */
package com.calvodex.ads.fw.common.incident;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IncidentManagementActionTest {

    @BeforeAll
    static void signedInTechnician() throws Exception {
        WebRequests.home();
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        // The refusal is reported through this status-code row, so it must exist with its
        // description and display key; the troubleshooting link is blank and the code is marked as
        // not a Windows error.
        Row refused = new Row("ADSResponseStatusCodes");
        refused.set("STATUS_CODE", 7426L);
        refused.set("DESCRIPTION", "Access denied");
        refused.set("DISPLAYTEXT", "ads.errorcode.displaytext.access_denied");
        refused.set("TROUBLESHOOTING_LINK", "");
        refused.set("IS_WINDOWS_ERROR_CODE", false);
        rows.addRow(refused);
        DataAccess.add(rows);
        // A technician signed in to the console, not the default admin.
        AuthUtil.setUserCredential(new Credential(1430L, null, null, null, null, "helpdesk", "System", "en", "US", null, null, "corp.test"));
    }

    @AfterAll
    static void signOut() {
        AuthUtil.flushCredentials();
    }

    @Test
    void aTechnicianWhoIsNotAnAdminCannotSaveTheTicketingToolConfiguration() throws Exception {
        WebRequests web = new WebRequests().param("methodToCall", "saveConfigurationDetails")
                .param("SELECTED_TOOL", "ServiceDesk Plus").param("REQUEST", "{}");
        web.run(new IncidentManagementAction(), null);
        // The action reports the code in hexadecimal, so 7426 is expected as the string "1d02".
        // The raw response text is passed as the failure message so a mismatch shows what came
        // back.
        assertEquals(Long.toHexString(7426L), new JSONObject(web.text()).getString("STATUS_CODE"), web.text());
    }

    @Test
    void aTechnicianWhoIsNotAnAdminCannotReadTheTicketingToolConfiguration() throws Exception {
        WebRequests web = new WebRequests().param("methodToCall", "getConfigurationDetails")
                .param("SELECTED_TOOL", "ServiceDesk Plus");
        web.run(new IncidentManagementAction(), null);
        assertEquals(Long.toHexString(7426L), new JSONObject(web.text()).getString("STATUS_CODE"), web.text());
    }
}
