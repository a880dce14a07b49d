/*
 * Delegates password encryption and decryption to the library's default DB password provider. A
 * new provider is created for each call, so nothing is kept between calls, and decryption maps to
 * its getPassword method.
 */
package com.calvodex.o365.server.db.changedb;

import com.zoho.mickey.crypto.DefaultDBPasswordProvider;

public class ChangeDBPasswordProvider implements com.calvodex.ads.fw.db.changedb.password.ChangeDBPasswordProvider {

    @Override
    public String getEncryptedPassword(String password) throws Exception {
        DefaultDBPasswordProvider dbPassProvider = new DefaultDBPasswordProvider();
        return dbPassProvider.getEncryptedPassword(password);
    }

    @Override
    public String getDecryptedPassword(String password) throws Exception {
        DefaultDBPasswordProvider dbPassProvider = new DefaultDBPasswordProvider();
        return dbPassProvider.getPassword(password);
    }
}
