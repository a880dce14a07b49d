package com.calvodex.ads.fw.common.incident.export.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

class IncidentTabDetailsExportHandlerTest {

    @Test
    void aQuoteInTheDescriptionIsDoubledInTheCsv() throws Exception {
        WebRequests.home();
        JSONObject incident = new JSONObject().put("ads.incident.description", "Locked \"admin\" account");
        String csv = new IncidentTabDetailsExportHandler(incident, "csv", Locale.ENGLISH)
                .getNextList().getJSONObject(0).get("data").toString();
        // The field is wrapped in quotes with each inner quote doubled: Locked "admin" account
        // becomes "Locked ""admin"" account". The leading ", " and the trailing newline make it
        // the last field of its line.
        assertTrue(csv.contains(", \"Locked \"\"admin\"\" account\"\n"), csv);
    }
}
