package com.adventnet.sym.adsm.common.webclient.transformers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * A LOGON_HOURS value that already holds the localized all-days-permitted text is returned as it
 * is.
 */
class DefaultTransformersTest {

    @Test
    void logonHoursAlreadyShownAsAllDaysPermittedKeepsTheText() {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);
        String permitted = rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted");

        // Both maps are empty and the flag is false, so only the column name and the value drive
        // the result.
        Object cell = new DefaultTransformers().renderCell(rb, "LOGON_HOURS", permitted, new HashMap(), new HashMap(), false);

        assertEquals(permitted, cell);
    }
}
