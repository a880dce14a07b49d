// Stand-in for the maker's community client: the text bundle used when the session has none; it
// has no texts of its own and answers every key with the key itself.
package com.zoho.za.communityclient;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class CommunityHomeClosure extends ResourceBundle {

    @Override
    protected Object handleGetObject(String key) {
        return key;
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.emptyEnumeration();
    }
}
