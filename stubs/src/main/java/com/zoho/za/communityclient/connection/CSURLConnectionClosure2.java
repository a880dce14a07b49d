// Stand-in for the maker's community client: the host name check of the client's TLS connections.
// Java calls it only when the certificate does not name the host, and then it refuses.
package com.zoho.za.communityclient.connection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CSURLConnectionClosure2 implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return false;
    }
}
