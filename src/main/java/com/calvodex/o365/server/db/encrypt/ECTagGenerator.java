/*
 * Writes conf/customer-config.xml under server.home with a random ECTag value, unless that file
 * already exists, in which case it only prints a notice. The tag comes from getUniqueKey, which
 * draws its characters with SecureRandom.
 */
package com.calvodex.o365.server.db.encrypt;

import com.adventnet.persistence.ConfigurationParser;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;

public class ECTagGenerator {

    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static int length = 16;
    public static void main(String args[]) {

        try {
            String defaultPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            HashMap<String,String> confNameVsValue = null;

            if(new File(defaultPath).exists()) {
                System.out.println("customer-config.xml already exists");
            } else {
                confNameVsValue = new HashMap<String,String>();

                confNameVsValue.put("ECTag", ECTagGenerator.getUniqueKey());

                // The map holds only the ECTag entry; the other arguments are passed as null.
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getUniqueKey() {
        StringBuilder sb = new StringBuilder();
        SecureRandom randomNumberGenerator = new SecureRandom();
        // The key is "M" followed by length (16) random upper-case letters or digits, 17
        // characters in all.
        sb.append("M");

        int remaining = length;
        while (remaining-- != 0) {
            // A random fraction is scaled by the alphabet span and truncated to give the character
            // index.
            int character = (int)(randomNumberGenerator.nextDouble() * (ALPHA_NUMERIC_STRING.length() - 1));
            sb.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return sb.toString();
    }

}
