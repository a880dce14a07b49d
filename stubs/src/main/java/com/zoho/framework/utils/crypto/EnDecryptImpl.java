// Stand-in for the maker's framework crypto utilities: the older, 128-bit AES text cipher (see
// TextCipher).
package com.zoho.framework.utils.crypto;

public class EnDecryptImpl extends TextCipherEnDecrypt {

    public EnDecryptImpl() {
        super(128);
    }
}
