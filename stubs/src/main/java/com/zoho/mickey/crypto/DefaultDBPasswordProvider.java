// Stand-in for the host framework's database password handling: the database password is kept
// encrypted in database_params.conf with the framework's text cipher (CryptoUtil).
package com.zoho.mickey.crypto;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class DefaultDBPasswordProvider {

    public String getEncryptedPassword(String password) throws Exception {
        return CryptoUtil.encrypt(password);
    }

    /** The plain password for its encrypted form. */
    public String getPassword(Object encryptedPassword) throws Exception {
        return encryptedPassword == null ? null : CryptoUtil.decrypt(encryptedPassword.toString());
    }
}
