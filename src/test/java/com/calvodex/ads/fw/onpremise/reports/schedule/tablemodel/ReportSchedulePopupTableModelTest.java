/*
 * Checks that the report schedule popup table's default criteria, when no report is chosen, limit
 * the listed export schedules to the signed-in technician's own. Setup points the server and
 * product homes at product, creates one schedule for user 1440 and one for user 1441, caches a
 * minimal structure for the popup table and signs in as user 1440. The test builds the criteria
 * with a table request handler for the popup table and runs them against
 * ExportScheduleConfigurations.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.tablemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportSchedulePopupTableModelTest {

    /**
     * The id of the signed-in technician; user 1441 owns the other schedule.
     */
    private static final long USER_ID = 1440L;
    private static final String TABLE = "ADS_REPORT_SCHEDULES_POPUP";

    @BeforeAll
    static void schedulesOfTwoTechnicians() throws Exception {
        System.setProperty("server.home", new File("product").getAbsolutePath());
        System.setProperty("product.home", new File("product").getAbsolutePath());
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        for (long user : new long[] {USER_ID, USER_ID + 1}) {
            Row schedule = new Row("ExportScheduleConfigurations");
            schedule.set("EXPORT_ID", user);
            schedule.set("SCHEDULE_ID", user);
            schedule.set("SCHEDULE_DISPLAY_NAME", "Weekly report of " + user);
            // Both schedules name the same scheduled-reports table, so only USER_ID tells them
            // apart.
            schedule.set("TABLE_NAME", "ADS_SCHEDULED_REPORTS_TABLE");
            schedule.set("USER_ID", user);
            rows.addRow(schedule);
        }
        DataAccess.add(rows);
        // The popup table's structure, as the table framework keeps it once loaded.
        HashMap<String, String> structures = new HashMap<>();
        // The structure is stored under the popup table's name in TABLESTRUCTURE_CACHE, where the
        // table request handler built in the test looks it up.
        structures.put(TABLE, new JSONObject().put(ClientTableStructureHandler.TABLE_PROPERTIES, new JSONObject().put("DEFAULT_SEARCHTYPE", 1)).toString());
        CacheHandler.put("TABLESTRUCTURE_CACHE", structures, 3600L, Boolean.TRUE, true);
        // A technician signed in to the console, not the default admin.
        AuthUtil.setUserCredential(new Credential(USER_ID, null, null, null, null, "helpdesk", "System", "en", "US", null, null, "corp.test"));
    }

    @AfterAll
    static void signOut() {
        AuthUtil.flushCredentials();
        // The missing REPORTID's status code was cached without its database row; later tests read their own.
        CacheHandler.removeCache("ADSSTATUSCODECACHE");
    }

    @Test
    void withoutAReportATechnicianSeesOnlyHisOwnSchedules() throws Exception {
        // The request names no report id, so the model takes the path for a popup opened without a
        // report.
        ClientTableDBRequestHandler table = new ClientTableDBRequestHandler(new JSONObject().put("TABLE_NAME", TABLE), Locale.ENGLISH);
        DataObject listed = DataAccess.get("ExportScheduleConfigurations",
                new ReportSchedulePopupTableModel().getDefaultCriteria(new ClientRequestHandler(), table));
        // Exactly one row, and it belongs to user 1440, which shows the other technician's
        // schedule is left out.
        assertEquals(1, listed.size("ExportScheduleConfigurations"));
        assertEquals(USER_ID, listed.getFirstRow("ExportScheduleConfigurations").get("USER_ID"));
    }
}
