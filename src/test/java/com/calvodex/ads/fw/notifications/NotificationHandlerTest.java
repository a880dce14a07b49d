/*
 * Checks that a notification action arriving through the remote call and addressed to this product
 * runs for the signed-in user, not for the USER_ID the caller put in its parameters. Setup
 * registers this product as id 1 and a USER_NOTIFIER notification implemented by the nested
 * UserNotifier, then signs in a technician with id 1430. UserNotifier echoes back the USER_ID it
 * receives, so the returned status shows which user the action ran for.
 */
package com.calvodex.ads.fw.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A notification action asked for through the remote call, addressed to this product itself. */
class NotificationHandlerTest {

    /** The action of the test notification: it answers with the user it ran for. */
    public static class UserNotifier implements NotificationInterface {
        /**
         * The other three methods give fixed answers: always available, no notifications, and
         * saving always succeeds, so only the action's result matters to the test.
         */
        public Boolean isNotificationAvailable(Long userId) { return true; }
        public JSONArray getNotification(Long userId) { return new JSONArray(); }
        public Boolean setNotification(JSONObject obj) { return true; }
        /**
         * The action's parameters are echoed back unchanged under USER_ID, so whatever value the
         * handler passes in is what the test sees.
         */
        public JSONObject notificationAction(JSONObject params) { return new JSONObject().put("USER_ID", params.opt("USER_ID")); }
    }

    @BeforeAll
    static void signedIn() throws Exception {
        WebRequests.home();
        WritableDataObject rows = new WritableDataObject();
        Row product = new Row("ADSProducts");
        product.set("PRODUCT_ID", 1L);
        product.set("PRODUCT_NAME", CommonUtil.getProductName());
        rows.addRow(product);
        Row notification = new Row("ADSNotificationCenter");
        notification.set("NOTIFICATION_ID", 1L);
        notification.set("NOTIFICATION_NAME", "USER_NOTIFIER");
        notification.set("IMPL_CLASS", UserNotifier.class.getName());
        rows.addRow(notification);
        DataAccess.add(rows);
        // A technician signed in to the console.
        AuthUtil.setUserCredential(new Credential(1430L, null, null, null, null, "helpdesk", "System", "en", "US", null, null, "corp.test"));
    }

    @AfterAll
    static void signOut() {
        AuthUtil.flushCredentials();
    }

    @Test
    void theLocalActionRunsForTheSignedInUserNotTheUserInItsParameters() {
        // Product 1 is this product, so the action runs locally; the caller's parameters name user
        // "1" as a string.
        JSONObject status = NotificationHandler.remoteNotification(1L, "USER_NOTIFIER", "{\"USER_ID\":\"1\"}");
        // Reading 1430 back means the handler replaced the caller's USER_ID with the id of the
        // signed-in credential.
        assertEquals(1430L, status.optLong("USER_ID"), status.toString());
    }
}
