package com.calvodex.ads.fw.dashboard;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard layout of the web client, where managing the dashboard is switched on for the default admin. */
class DashboardAPITest {

    @BeforeAll
    static void signedInTechnician() throws Exception {
        WebRequests.home();
        WritableDataObject rows = new WritableDataObject();
        Row product = new Row("ADSProducts");
        product.set("PRODUCT_ID", 1L);
        product.set("PRODUCT_NAME", CommonUtil.getProductName());
        rows.addRow(product);
        Row manage = new Row("ADSProductParams");
        manage.set("PRODUCT_ID", 1L);
        manage.set("PARAM_NAME", "ENABLE_MANAGE_DASHBOARD");
        manage.set("PARAM_VALUE", "true");
        rows.addRow(manage);
        Row admin = new Row("AaaLogin");
        admin.set("LOGIN_ID", 1L);
        admin.set("USER_ID", 1L);
        admin.set("NAME", "admin");
        admin.set("DOMAINNAME", CommonUtil.getApplicationDomainName());
        rows.addRow(admin);
        Row layout = new Row("ADSLayout");
        layout.set("LAYOUT_ID", 1L);
        layout.set("LAYOUT_NAME", "DASHBOARD");
        rows.addRow(layout);
        DataAccess.add(rows);
        // A technician signed in to the console, not the default admin.
        AuthUtil.setUserCredential(new Credential(1430L, null, null, null, null, "helpdesk", "System", "en", "US", null, null, "corp.test"));
    }

    @AfterAll
    static void signOut() {
        AuthUtil.flushCredentials();
    }

    @Test
    void aTechnicianCannotManageTheDashboardByNamingTheAdminsUserId() throws Exception {
        WebRequests web = new WebRequests().param("params", new JSONObject().put("isEmber", true).put("userId", 1L).put("locale", "en_US").toString());
        DashboardAPI.getInstance().loadLayout(web.request(), web.response());
        assertFalse(new JSONObject(web.text()).getBoolean("ENABLE_MANAGE_DASHBOARD"), web.text());
    }
}
