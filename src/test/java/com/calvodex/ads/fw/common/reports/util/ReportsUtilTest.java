package com.calvodex.ads.fw.common.reports.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsUtilTest {

    private static final long MODULE_ID = 150701L;

    @BeforeAll
    static void aPredefinedVisibleModule() throws Exception {
        WebRequests.home();
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        // The module is predefined and visible, so nothing but a reports adapter could filter it
        // out.
        Row module = new Row("FwReportsModules");
        module.set("MODULE_ID", MODULE_ID);
        module.set("MODULE_NAME", "Audit");
        module.set("DISPLAY_NAME", "Audit");
        module.set("IS_PREDEFINED", Boolean.TRUE);
        module.set("IS_VISIBLE", Boolean.TRUE);
        module.set("PRIORITY", 1);
        rows.addRow(module);
        DataAccess.add(rows);
    }

    @Test
    void withoutAReportsAdapterEveryModuleIsListed() throws Exception {
        JSONArray modules = ReportsUtil.getReportModules(1L).getJSONObject("REPORT_MODULES").getJSONArray("DATA");

        // The count of 1 holds only while this is the only FwReportsModules row in the test
        // database.
        assertEquals(1, modules.length());
        assertEquals(MODULE_ID, modules.getJSONObject(0).getLong("id"));
    }
}
