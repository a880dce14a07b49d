package com.calvodex.ads.fw.common.incident.export.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IncidentTabDetailsExportHandlerTest {

    @Test
    void aQuoteInTheDescriptionIsDoubledInTheCsv() throws Exception {
        System.setProperty("server.home", new File("product").getAbsolutePath());
        System.setProperty("product.home", new File("product").getAbsolutePath());
        JSONObject incident = new JSONObject().put("ads.incident.description", "Locked \"admin\" account");
        String csv = new IncidentTabDetailsExportHandler(incident, "csv", Locale.ENGLISH)
                .getNextList().getJSONObject(0).get("data").toString();
        assertTrue(csv.contains(", \"Locked \"\"admin\"\" account\"\n"), csv);
    }
}
