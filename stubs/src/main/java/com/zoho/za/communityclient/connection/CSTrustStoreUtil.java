// Stand-in for the maker's community client: the TLS socket factory for the community server. It
// trusts the JVM's trust store, plus the certificates of the trust store named by the system
// property "community.truststore" (password "community.truststore.password") when set.
package com.zoho.za.communityclient.connection;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CSTrustStoreUtil {

    private CSTrustStoreUtil() {
    }

    public static SSLSocketFactory getADSSSLSocketFactory() throws Exception {
        X509TrustManager jvm = new CSURLConnectionClosure();
        X509TrustManager extra = null;
        String path = System.getProperty("community.truststore");
        if (path != null && !path.isEmpty()) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            String pw = System.getProperty("community.truststore.password", "");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, pw.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    extra = (X509TrustManager) tm;
                }
            }
        }
        X509TrustManager local = extra;
        X509TrustManager combined = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                jvm.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    jvm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (local == null) {
                        throw e;
                    }
                    local.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return jvm.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {combined}, new SecureRandom());
        return context.getSocketFactory();
    }
}
