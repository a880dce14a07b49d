package com.calvodex.ads.fw.onpremise.reports.schedule.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.export.ReportRowsExportData;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report schedule saved through the handler runs on the scheduler started here and writes its
 * CSV file into a temporary folder.
 */
class ReportsScheduleHandlerTest {

    private static final long USER_ID = 1402L;

    @TempDir
    static Path outputDir;

    @BeforeAll
    static void reportModuleAndTaskEngine() throws Exception {
        System.setProperty("server.home", new File("product").getAbsolutePath());
        System.setProperty("product.home", new File("product").getAbsolutePath());
        ObjectFactory.getInstance();
        // The schedule's task writes its export into the temporary folder.
        ObjectFactory.getServiceProperties().setProperty("ads.export.output_dir", outputDir.toString() + File.separator);
        DataObject rows = new WritableDataObject();
        // The module REPORT_EXPORT_IMPL_CLASS maps to ReportRowsExportData, so the export is made
        // from the rows given in the schedule.
        Row module = new Row("ADSClassLoader");
        module.set("MODULE_NAME", "REPORT_EXPORT_IMPL_CLASS");
        module.set("IMPL_CLASS", ReportRowsExportData.class.getName());
        rows.addRow(module);
        Row report = new Row("FwReports");
        report.set("REPORT_ID", 140201L);
        report.set("REPORT_NAME", "Users in Sales");
        rows.addRow(report);
        DataAccess.add(rows);
        // Started before the schedule is added, so its task can run at its time.
        SchedulerUtil.getScheduler().start(2);
        // The signed-in user is the owner of the schedule.
        AuthUtil.setUserCredential(new Credential(USER_ID, null, null, null, null, null, null, null, null, null, null));
    }

    @Test
    void aSavedReportScheduleRunsAtItsTimeAndWritesTheReportFile() throws Exception {
        JSONObject report = new JSONObject().put("COLUMNS", new JSONArray().put("Name").put("Department"))
                .put("ROWS", new JSONArray().put(new JSONObject().put("Name", "Ann Lee").put("Department", "Sales")));
        // SCHEDULE_AT is 3 s from now. The mapping below and the empty-folder check must happen
        // before then.
        JSONObject schedule = new JSONObject().put("SCHEDULE_DISPLAY_NAME", "Sales users once").put("FREQUENCY", 0)
                .put("TIME", new JSONObject().put("SCHEDULE_AT", System.currentTimeMillis() + 3000).put("TYPE", 3))
                .put("FORMAT", "csv").put("REQ_UNIQUE_ID", "schedule-1402").put("ADDITIONAL_PARAMS", report)
                .put("SELECTED_ELEMENTS", new JSONObject()).put("SELECTED_REPORTS", new JSONObject());
        long exportId = ReportsScheduleHandler.addOrUpdateSchedule(USER_ID,
                new JSONObject().put("OPERATION", "ADD_SCHEDULE").put("SCHEDULE_REQUEST_PARAMS", schedule), Locale.ENGLISH).getLong("EXPORT_ID");
        // The report chosen for the schedule (what the product's schedule data adapter stores).
        DataObject mapping = new WritableDataObject();
        // Added after the schedule because it needs the schedule's EXPORT_ID.
        Row reportOfSchedule = new Row("FwReportsVsExportSchedule");
        reportOfSchedule.set("EXPORT_ID", exportId);
        reportOfSchedule.set("REPORT_ID", 140201L);
        mapping.addRow(reportOfSchedule);
        DataAccess.add(mapping);
        assertTrue(outputDir.toFile().list().length == 0);

        File written = null;
        // Polls for up to 40 × 250 ms = 10 s for the first .csv file.
        for (int i = 0; i < 40 && written == null; i++) {
            Thread.sleep(250);
            File[] files = outputDir.toFile().listFiles((dir, name) -> name.endsWith(".csv"));
            written = files != null && files.length > 0 ? files[0] : null;
        }
        assertNotNull(written, "no export written by the schedule's task");
        // A file is found as soon as it exists, not when it is complete; the pause gives the rows
        // time to be written.
        Thread.sleep(500);
        List<String> lines = Files.readAllLines(written.toPath());
        assertEquals("Users in Sales", lines.get(0));
        // Each row is quoted and starts with its row number, 1 here.
        assertTrue(lines.contains("\"1\",\"Ann Lee\",\"Sales\""), lines.toString());
    }
}
