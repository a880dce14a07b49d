package com.calvodex.ads.fw.common.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The single working-hours entry is updated to other working days whose day numbers add up to
 * the same total as the stored ones.
 */
class AdvancedWorkingHourHandlerTest {

    /**
     * There is one stored entry with days [2,5]. The request below sends [3,4], which also sums to
     * 7.
     */
    @BeforeAll
    static void storedEntry() throws Exception {
        WebRequests.home();
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        Row row = new Row("FwAdvancedWorkingHours");
        row.set("UNIQUE_ID", 1L);
        row.set("NAME", "Office");
        row.set("DISPLAY_NAME", "Office");
        row.set("WORKING_HOURS", "[\"9-18\"]");
        row.set("WORKING_DAYS", "[2,5]");
        row.set("IS_ENABLED", true);
        row.set("IS_DEFAULT", true);
        rows.addRow(row);
        DataAccess.add(rows);
    }

    @Test
    void changedDaysWithTheSameSumAreSaved() throws Exception {
        // The request has the same NAME and hours and different days with an equal sum, 2+5 = 3+4
        // = 7. Only the day numbers tell the two apart.
        JSONObject request = new JSONObject().put("NAME", "Office").put("WORKING_HOURS", "[\"9-18\"]").put("WORKING_DAYS", "[3,4]");
        AdvancedWorkingHour updated = new AdvancedWorkingHourHandler().updateWorkingHours(request);
        assertNotNull(updated);

        // The row is read back by UNIQUE_ID 1 so that the check is on what was persisted, not on
        // the returned object.
        Row stored = CommonUtil.getPersistence().get("FwAdvancedWorkingHours",
                new Criteria(Column.getColumn("FwAdvancedWorkingHours", "UNIQUE_ID"), 1L, QueryConstants.EQUAL)).getFirstRow("FwAdvancedWorkingHours");
        // Both sides go through JSONArray, so spacing in the stored text does not affect the
        // comparison.
        assertEquals(new JSONArray("[3,4]").toString(), new JSONArray((String) stored.get("WORKING_DAYS")).toString());
    }
}
