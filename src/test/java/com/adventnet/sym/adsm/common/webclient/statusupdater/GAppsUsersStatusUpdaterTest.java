package com.adventnet.sym.adsm.common.webclient.statusupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * An error set right after the progress task, before any progress, must show up exactly once among
 * the task errors.
 */
class GAppsUsersStatusUpdaterTest {

    @Test
    void errorAtTaskStartIsRecorded() {
        GAppsUsersStatusUpdater updater = new GAppsUsersStatusUpdater();
        // The current task is set first, so the error below falls at its start.
        updater.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GAPPS_USERS.getValue());
        Exception error = new Exception("no G Suite configuration");

        updater.setTaskError(error);

        assertEquals(1, updater.getTaskErrors(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH)).size());
    }
}
