// Stand-in for the maker's framework crypto utilities: AES-256 text cipher (see TextCipher).
package com.zoho.framework.utils.crypto;

public class EnDecryptAES256Impl extends TextCipherEnDecrypt {

    public EnDecryptAES256Impl() {
        super(256);
    }
}
