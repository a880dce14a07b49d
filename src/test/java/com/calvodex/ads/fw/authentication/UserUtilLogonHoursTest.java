package com.calvodex.ads.fw.authentication;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UserUtilLogonHoursTest {

    /** Logon hours that permit every hour, on a server whose default locale is not English. */
    @Test
    void permittedHourIsFoundUnderNonEnglishLocale() {
        // The default locale is shared by the whole JVM, so it is put back in the finally block
        // before any later test runs.
        Locale saved = Locale.getDefault();
        try {
            // The permitted hour has to be found whatever the default locale is. German is used
            // here as one that is not English.
            Locale.setDefault(Locale.GERMANY);
            ArrayList<String> logonHours = new ArrayList<>();
            // every bit set; one trailing digit so the "all hours" short-cut is not taken
            logonHours.add("ffffffffffffffffffffffffffffffffffffffffff" + "0");
            Properties user = new Properties();
            // The hours go in as a list of strings under logonHours.
            user.put("logonHours", logonHours);
            assertTrue(UserUtil.isUserLogonPermitted(user));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
