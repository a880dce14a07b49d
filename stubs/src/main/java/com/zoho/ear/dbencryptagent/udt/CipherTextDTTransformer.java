// Stand-in for the maker's encryption-at-rest agent: turns a plain value bound for a CIPHERTEXT
// column into the stored cipher text (the framework's AES-256 text cipher). Values of other data
// types, and values that are already this cipher's text, pass unchanged.
package com.zoho.ear.dbencryptagent.udt;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

public class CipherTextDTTransformer {

    private final EnDecryptAES256Impl cipher = new EnDecryptAES256Impl();

    public Object transform(String tableName, String columnName, String value, String dataType) {
        if (value == null || !"CIPHERTEXT".equalsIgnoreCase(dataType)) {
            return value;
        }
        if (isCipherText(value)) {
            return value;
        }
        return CryptoUtil.encrypt(value);
    }

    private boolean isCipherText(String value) {
        try {
            cipher.decrypt(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
