/*
 * Seeds a login for user 2 and settings rows with time zone UTC for users 2 and 3. It then calls
 * PersonalizeHandler.updateSettings with a session AuthObject for user 2 and parameters asking for
 * Asia/Tokyo with USER_ID 3. The asserts require user 2's row to change and user 3's row to stay
 * at UTC, so the session's user, not the USER_ID parameter, picks the row.
 */
package com.calvodex.ads.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.authentication.AuthObject;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Saving the personalise screen of the signed-in user 2, while user 3 has settings of his own. */
class PersonalizeHandlerTest {

    /**
     * Returns TIME_ZONE from the first ADSPersonalizeSettings row whose USER_ID equals the given
     * id.
     */
    private static Object timeZoneOf(long userId) throws Exception {
        return DataAccess.get("ADSPersonalizeSettings", new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0))
                .getFirstValue("ADSPersonalizeSettings", "TIME_ZONE");
    }

    @Test
    void aSaveNamingAnotherUserIdChangesOnlyTheOwnRow() throws Exception {
        WebRequests.home();
        // The personalise tables are defined before any of their rows are added.
        MetaDataUtil.loadDataDictionary(new File("product/conf/data/personalize-dd.xml").toURI().toURL(), false);
        WritableDataObject rows = new WritableDataObject();
        Row login = new Row("AaaLogin");
        login.set("LOGIN_ID", 2L);
        login.set("USER_ID", 2L);
        login.set("NAME", "helpdesk");
        rows.addRow(login);
        // Both users start at UTC, so a write to the wrong row shows up as Asia/Tokyo on user 3.
        for (long userId = 2; userId <= 3; userId++) {
            Row settings = new Row("ADSPersonalizeSettings");
            settings.set("USER_ID", userId);
            settings.set("TIME_ZONE", "UTC");
            rows.addRow(settings);
        }
        DataAccess.add(rows);
        // The parameter names user 3 while the session's AuthObject holds 2.
        WebRequests web = new WebRequests().session("AUTH_OBJECT", new AuthObject(2L)).param("TIME_ZONE", "Asia/Tokyo").param("USER_ID", "3");
        PersonalizeHandler.updateSettings(web.request());
        assertEquals("Asia/Tokyo", timeZoneOf(2L));
        assertEquals("UTC", timeZoneOf(3L));
    }
}
