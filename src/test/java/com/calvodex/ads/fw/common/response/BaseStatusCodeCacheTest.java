package com.calvodex.ads.fw.common.response;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A status code first looked up with a caller's own text keeps its stored text for the plain
 * lookups that follow.
 */
class BaseStatusCodeCacheTest {

    /**
     * The insert below and both lookups use this code, so the plain lookup reads the stored row.
     */
    private static final long CODE = 7499L;

    /**
     * The stored row must exist before either lookup, and its DISPLAYTEXT and DESCRIPTION are what
     * the plain lookup must return.
     */
    @BeforeAll
    static void statusCodeRow() throws Exception {
        WebRequests.home();
        ObjectFactory.getInstance();
        DataObject rows = new WritableDataObject();
        Row row = new Row("ADSResponseStatusCodes");
        row.set("STATUS_CODE", CODE);
        row.set("DESCRIPTION", "Stored description");
        row.set("DISPLAYTEXT", "ads.errorcode.displaytext.stored");
        row.set("TROUBLESHOOTING_LINK", "");
        row.set("IS_WINDOWS_ERROR_CODE", false);
        rows.addRow(row);
        DataAccess.add(rows);
    }

    @Test
    void callerTextIsNotCachedForLaterPlainLookups() {
        BaseStatusCode custom = BaseStatusCode.getBaseStatusCode(CODE, "Caller text", "Caller message");
        assertEquals("Caller text", custom.getDisplayText());
        assertEquals("Caller message", custom.getMessage());

        // This plain lookup runs after the custom one. If the caller's text had been cached under
        // CODE, it would come back here.
        BaseStatusCode plain = BaseStatusCode.getBaseStatusCode(CODE);
        assertEquals("ads.errorcode.displaytext.stored", plain.getDisplayText());
        assertEquals("Stored description", plain.getMessage());
    }
}
