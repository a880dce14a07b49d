// Stand-in for the maker's community client: host name check for connections to the community
// server. Java calls it only when the certificate does not name the host; it then accepts only the
// configured community server's host, and only when that is the session's peer host.
package com.zoho.za.communityclient.connection;

import com.zoho.za.communityclient.util.CommunityUtil;

import java.net.URI;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CSHostVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            String communityHost = URI.create(CommunityUtil.getCommunityAPIUrl()).getHost();
            return communityHost != null && communityHost.equalsIgnoreCase(hostname)
                    && hostname.equalsIgnoreCase(session.getPeerHost());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
