// Stand-in for the maker's security library: a URL holder that only opens http and https
// connections and carries the connect timeout set on it.
package com.zoho.security.api.wrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class URLWrapper {

    private final URL url;
    private int connectTimeout;

    public URLWrapper(String spec) throws MalformedURLException {
        try {
            URL parsed = new URI(spec).toURL();
            String protocol = parsed.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new MalformedURLException("Only http and https URLs are allowed: " + spec);
            }
            this.url = parsed;
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new MalformedURLException(spec + ": " + e.getMessage());
        }
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public URL getURL() {
        return url;
    }

    public URLConnection openConnection() throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
        }
        return connection;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
