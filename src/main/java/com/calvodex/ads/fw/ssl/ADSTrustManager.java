package com.calvodex.ads.fw.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose certificate chain is trusted either by the product's trust store (the
 * trust manager given) or by the JVM's default trust store; any other chain is refused. The chain
 * the server presented last is kept in chain, so that a caller can read (and import) the
 * certificates of a server that was refused.
 */
public class ADSTrustManager implements X509TrustManager {

    private final X509TrustManager productTrustManager;
    private final X509TrustManager defaultTrustManager;

    /** The certificate chain of the last server checked; null before any check. */
    public volatile X509Certificate[] chain;

    public ADSTrustManager(X509TrustManager productTrustManager) throws Exception {
        this.productTrustManager = productTrustManager;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JVM's default trust store.
        factory.init((KeyStore) null);
        // The first manager is taken as an X509TrustManager, which is what the JDK's default
        // factory returns.
        this.defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            productTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // If the default store refuses too, its exception is thrown, and the product store's
            // exception is dropped.
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.chain = chain;
        try {
            productTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The issuers of both stores are joined, and duplicates are not removed.
        List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(productTrustManager.getAcceptedIssuers()));
        issuers.addAll(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
        return issuers.toArray(new X509Certificate[0]);
    }
}
