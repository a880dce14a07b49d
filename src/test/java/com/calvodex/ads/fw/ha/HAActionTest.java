/*
 * Checks that the HA details call returns an integrated product's stored HA settings without its
 * service-account username or password. Setup loads the framework data dictionary and the shipped
 * rows from product/conf/data. It then adds product Peer with id 2, its host details, and an HA
 * configuration with node-a as master, node-b as slave and a service account. The test asks for
 * Peer's HA details through a simulated request and inspects HA_SETTINGS.
 */
package com.calvodex.ads.fw.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HA screen's calls, on the shipped rows and an integrated product "Peer" whose HA configuration holds its service account. */
class HAActionTest {

    @BeforeAll
    static void configured() throws Exception {
        WebRequests.home();
        // Table definitions are loaded first because the shipped rows and the rows added after
        // them go into these tables.
        MetaDataUtil.loadDataDictionary(new File("product/conf/data/framework-dd.xml").toURI().toURL(), false);
        DataAccess.add(Xml2DoConverter.transform(new File("product/conf/data/framework.xml").toURI().toURL()));
        WritableDataObject rows = new WritableDataObject();
        Row product = new Row("ADSProducts");
        product.set("PRODUCT_ID", 2L);
        product.set("PRODUCT_NAME", "Peer");
        product.set("PRIORITY_ID", 2L);
        rows.addRow(product);
        Row details = new Row("ADSProductDetails");
        details.set("PRODUCT_ID", 2L);
        details.set("PROTOCOL", "http");
        details.set("HOST", "node-a");
        details.set("PORT", 8080);
        details.set("CONTEXT", "");
        rows.addRow(details);
        Row ha = new Row("ADSHAConfiguration");
        ha.set("CONFIG_ID", 1L);
        ha.set("PRODUCT_ID", 2L);
        ha.set("MASTER_SERVER_NAME", "node-a");
        ha.set("SLAVE_SERVER_NAME", "node-b");
        ha.set("USERNAME", "hasvc");
        ha.set("PASSWORD", "Summer2024");
        rows.addRow(ha);
        DataAccess.add(rows);
    }

    @Test
    void theHADetailsShowTheSettingsButNotTheServiceAccount() throws Exception {
        WebRequests web = new WebRequests().param("methodToCall", "getHADetails").param("HA_PRODUCT", "Peer");
        web.run(new HAAction(), null);
        JSONObject settings = new JSONObject(web.text()).getJSONObject("HA_SETTINGS");
        // Getting node-b back shows the configuration was found, so the absent credential keys are
        // not just the sign of an empty result.
        assertEquals("node-b", settings.optString("SLAVE_SERVER_NAME"), web.text());
        assertFalse(settings.has("PASSWORD") || settings.has("USERNAME"), web.text());
    }
}
