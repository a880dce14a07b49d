package com.calvodex.ads.fw.common.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class I18NUtilTest {

    @TempDir
    Path home;

    @Test
    void aTypeThatListsSubtypesGetsTheBundlesOfEachSubtype() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // REPORTS has no basename of its own and only lists two subtypes, each with one basename
        // at priority 1.
        Files.writeString(home.resolve("conf").resolve(I18NUtil.CONFIG_FILE),
                "<i18n-config><resourcebundle>"
                + "<properties type=\"REPORTS\"><subtype>REPORTS_GPO</subtype><subtype>REPORTS_AZURE</subtype></properties>"
                + "<properties type=\"REPORTS_GPO\"><basename path=\"resources.GpoReports\" priority=\"1\"/></properties>"
                + "<properties type=\"REPORTS_AZURE\"><basename path=\"resources.AzureReports\" priority=\"1\"/></properties>"
                + "</resourcebundle></i18n-config>");
        // The previous server.home is kept and put back in finally, or cleared if it was unset, so
        // later tests see the value they had.
        String serverHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        try {
            // The cache is cleared before and after, so no entry from another test is read here
            // and none from this config is left behind.
            I18NUtil.typeVsBaseName.clear();
            JSONObject subTypes = I18NUtil.parseConfigXML("REPORTS").getJSONObject("SUB_TYPES");
            // Bundles are keyed first by subtype name, then by priority as the string "1".
            assertEquals("resources.GpoReports", subTypes.getJSONObject("REPORTS_GPO").getString("1"));
            assertEquals("resources.AzureReports", subTypes.getJSONObject("REPORTS_AZURE").getString("1"));
        } finally {
            I18NUtil.typeVsBaseName.clear();
            if (serverHome == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", serverHome);
            }
        }
    }
}
