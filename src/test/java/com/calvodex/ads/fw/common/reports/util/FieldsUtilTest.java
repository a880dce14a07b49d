package com.calvodex.ads.fw.common.reports.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FieldsUtilTest {

    private static final long REPORT_ID = 140601L;

    @BeforeAll
    static void reportWithAFieldOfNoKnownType() throws Exception {
        WebRequests.home();
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        // The field's type and run-time type ids match no ADSFieldTypes or ADSFieldRunTimeTypes row,
        // which the left joins of the field queries allow.
        Row field = new Row("ADSFields");
        field.set("FIELD_ID", 140611L);
        field.set("NAME", "DEPARTMENT");
        field.set("IS_PREDEFINED", Boolean.TRUE);
        field.set("FIELD_TYPE_ID", 140621L);
        field.set("RUN_TIME_TYPE_ID", 140631L);
        rows.addRow(field);
        // The mapping gives the field its display name, so the assert below compares "Department"
        // from here, not the field's NAME.
        Row mapping = new Row("FwReportsVsADSFields");
        mapping.set("UNIQUE_ID", 140641L);
        mapping.set("REPORT_ID", REPORT_ID);
        mapping.set("FIELD_ID", 140611L);
        mapping.set("DISPLAY_NAME", "Department");
        mapping.set("IS_ENABLED", Boolean.TRUE);
        mapping.set("IS_EXCLUDED_IN_EXPORT", Boolean.FALSE);
        mapping.set("IS_SEARCHABLE", Boolean.TRUE);
        mapping.set("IS_HIDDEN", Boolean.FALSE);
        mapping.set("FETCH_ALWAYS", Boolean.FALSE);
        mapping.set("PRIORITY", 1);
        rows.addRow(mapping);
        DataAccess.add(rows);
    }

    @Test
    void aFieldWithoutATypeRowIsStillListedAmongTheReportsTableFields() throws Exception {
        List<? extends ReportsFieldInfo> fields = FieldsUtil.getTableFields(REPORT_ID);

        // One field is expected. Its key comes from ADSFields NAME, its display name from the
        // mapping, and its client type id is null because no type row matched.
        assertEquals(1, fields.size());
        assertEquals(140611L, fields.get(0).getFieldId());
        assertEquals("DEPARTMENT", fields.get(0).getFieldKey());
        assertEquals("Department", fields.get(0).getDisplayName());
        assertNull(fields.get(0).getFieldTypeClientID());
    }
}
