package com.calvodex.ads.fw.common.reports.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomReportsHandlerTest {

    private static final long USER_ID = 150811L;

    @BeforeAll
    static void aReportTheUserHasNoAccessRowFor() throws Exception {
        WebRequests.home();
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        Row category = new Row("FwReportsCategories");
        category.set("CATEGORY_ID", 150821L);
        category.set("CATEGORY_NAME", "Logons");
        category.set("IS_ENABLED", Boolean.TRUE);
        category.set("PRIORITY", 1);
        rows.addRow(category);
        Row group = new Row("FwReportsGroups");
        group.set("GROUP_ID", 150831L);
        group.set("CATEGORY_ID", 150821L);
        group.set("GROUP_NAME", "Logons");
        group.set("IS_ENABLED", Boolean.TRUE);
        group.set("PRIORITY", 1);
        rows.addRow(group);
        Row report = new Row("FwReports");
        report.set("REPORT_ID", 150801L);
        report.set("GROUP_ID", 150831L);
        report.set("REPORT_NAME", "Failed logons");
        report.set("IS_ENABLED", Boolean.TRUE);
        report.set("PRIORITY", 1);
        rows.addRow(report);
        DataAccess.add(rows);
    }

    @Test
    void disablingAReportWithoutAnAccessRowDisablesItForTheUser() throws Exception {
        // The last argument false asks for the report to be disabled for USER_ID.
        CustomReportsHandler.enableDisableReport(new JSONObject("{\"REPORT_IDS\":[150801]}"), USER_ID, false);

        // Exactly one access row must exist afterwards, made by the disable call and set to not
        // enabled.
        DataObject access = DBHandler.getPersistence().get("FwReportsVsUsers",
                new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), USER_ID, QueryConstants.EQUAL));
        assertEquals(1, access.size("FwReportsVsUsers"));
        assertEquals(Boolean.FALSE, access.getFirstRow("FwReportsVsUsers").get("IS_ENABLED"));
    }
}
