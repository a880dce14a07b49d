package com.calvodex.ads.fw.common.notificationtemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationTemplateHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        // home runs before ObjectFactory.getInstance, and both run once for the whole class.
        WebRequests.home();
        ObjectFactory.getInstance();
    }

    @Test
    void aMailTemplateWithOnlyMailAddressesIsSaved() throws Exception {
        JSONObject template = new JSONObject();
        template.put("TEMPLATE_NAME", "Weekly summary");
        template.put("MODE", NotificationTemplatesConstants.Mode.MAIL.getValue());
        template.put("MODULE", 150901L);
        template.put("MAIL_SUBJECT", "Summary");
        template.put("MAIL_CONTENT", "Hello");
        template.put("MAIL_SEVERITY", NotificationTemplatesConstants.MailSeverity.LOW.getValue());
        // Only TO_MAIL is given and no other recipient list, which the save must accept.
        template.put("TO_MAIL", new JSONArray().put("admin@example.com"));

        JSONObject result = NotificationTemplateHandler.getInstance().saveTemplate(template, 1L);

        // The status is compared as a message key, not as translated text. The whole result is
        // shown if the assert fails.
        assertEquals("ads.notification_template.template_add_success", result.optString("sSTATUS"), result.toString());
    }
}
