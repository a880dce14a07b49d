package com.adventnet.sym.adsm.common.webclient.usermanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * CSV rows of the auto-reply status: each value sits under the display column at the same
 * position.
 */
class AutoReplyMgmtStatusUpdatorTest {

    @Test
    void csvRowWithTwelveColumnsKeepsValuesUnderTheirColumns() {
        AutoReplyMgmtStatusUpdator updator = new AutoReplyMgmtStatusUpdator();
        updator.setCsvMgmt(true);
        JSONArray columns = new JSONArray();
        ArrayList<Hashtable> values = new ArrayList<Hashtable>();
        // Pairs are made by position, col0 with value0 through col11 with value11, so a shift of
        // any column shows in the assertions.
        for (int i = 0; i < 12; i++) {
            columns.put("col" + i);
            Hashtable value = new Hashtable();
            value.put("ATTRIB_VALUE", "value" + i);
            values.add(value);
        }
        updator.setDisplayAttributes(columns);
        // The status message goes into the same row, under STATUS_MESSAGE beside the attribute
        // columns.
        updator.updateCsvStatus(values, "done");

        // Only one CSV row was added, so it is row 0.
        JSONObject row = updator.getJSONObject(new JSONObject(), ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH))
                .getJSONArray("rowData").getJSONObject(0);
        for (int i = 0; i < 12; i++) {
            assertEquals("value" + i, row.getString("col" + i));
        }
        assertEquals("done", row.getString("STATUS_MESSAGE"));
    }
}
