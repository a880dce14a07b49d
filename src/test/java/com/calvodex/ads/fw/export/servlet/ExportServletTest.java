/*
 * Checks that the export servlet lets a technician download only the run files of export schedules
 * he owns. Class setup initialises the relational API from the product configuration. It then
 * creates one schedule and one history row each for users 1460 and 1461, with each DOWNLOAD_PATH
 * pointing to a file written in a JUnit temporary directory. The download helper sends a
 * DOWNLOAD_EXPORT request with user 1460's credential in the session and returns the response
 * body.
 */
package com.calvodex.ads.fw.export.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportServletTest {

    /**
     * Export, schedule and history ids all reuse the user id, so history 1460 hangs off user
     * 1460's schedule and history 1461 off the other technician's.
     */
    private static final long USER_ID = 1460L;

    @TempDir
    static Path exportDir;

    /** A scheduled export of each of two technicians, each with one run whose file was written. */
    @BeforeAll
    static void scheduledExportsOfTwoTechnicians() throws Exception {
        WebRequests.home();
        // The owner check counts rows through the relational API, which opens a connection to the
        // database of conf/database_params.conf (PostgreSQL on localhost) as the server's start does.
        PersistenceInitializer.initializeRelationalAPI(new File("product/conf").getAbsolutePath());
        DataObject rows = new WritableDataObject();
        for (long user : new long[] {USER_ID, USER_ID + 1}) {
            Row schedule = new Row("ExportScheduleConfigurations");
            schedule.set("EXPORT_ID", user);
            schedule.set("SCHEDULE_ID", user);
            schedule.set("SCHEDULE_DISPLAY_NAME", "Weekly export of " + user);
            schedule.set("USER_ID", user);
            rows.addRow(schedule);
            Row history = new Row("ExportScheduleHistory");
            history.set("HISTORY_ID", user);
            history.set("EXPORT_ID", user);
            // Each file holds "rows of" followed by its user id, which lets the test tell from the
            // body which file was served.
            history.set("DOWNLOAD_PATH", Files.writeString(exportDir.resolve(user + ".csv"), "rows of " + user).toString());
            rows.addRow(history);
        }
        DataAccess.add(rows);
    }

    private static String download(long historyId) throws Exception {
        WebRequests web = new WebRequests().session("com.adventnet.authentication.Credential",
                new Credential(USER_ID, null, null, null, null, null, null, null, null, null, null))
                .param("mTCall", "DOWNLOAD_EXPORT").param("params", new JSONObject().put("SCHEDULE_HISTORY_ID", historyId).toString());
        new ExportServlet().doGet(web.request(), web.response());
        return web.text();
    }

    @Test
    void aTechnicianDownloadsOnlyTheRunsOfHisOwnSchedules() throws Exception {
        assertEquals("rows of " + USER_ID, download(USER_ID));
        // History 1461 belongs to the other user's schedule, so the servlet sends its not-found
        // text instead of the file; trim removes the whitespace around that text.
        assertEquals("file Not found", download(USER_ID + 1).trim());
    }
}
