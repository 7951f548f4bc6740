/*
 * An X509TrustManager whose two check methods return without throwing, so neither kind of chain is
 * rejected.
 */
package com.brivenor.eso;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate chain, client or server, without checking it.
 */
public class NaiveTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array on each call, never null.
        return new X509Certificate[0];
    }
}
