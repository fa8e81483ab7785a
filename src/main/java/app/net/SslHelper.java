/*
 * Builds the TLS trust material for the two app sites. Each load method reads a PEM certificate
 * bundle from the app assets and turns it into a CompositeTrustManager. That manager checks the
 * bundled certificates first and the platform's default authorities second. The load method wraps
 * it in a TLS SSLContext and stores the socket factory in a static field. OkHttpClients reads
 * these fields through the getters, so the load methods must run first; until then the getters
 * return null.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {

    /**
     * Returns whatever loadMainSiteCert last stored, or null before a successful load.
     */
    public static SSLSocketFactory getMainSiteSocketFactory() {
        return mainSiteSocketFactory;
    }

    public static SSLSocketFactory getSecondSiteSocketFactory() {
        return secondSiteSocketFactory;
    }

    public static SSLSocketFactory mainSiteSocketFactory;
    public static SSLSocketFactory secondSiteSocketFactory;

    public static X509TrustManager getMainSiteTrustManager() {
        return mainSiteTrustManager;
    }

    public static X509TrustManager getSecondSiteTrustManager() {
        return secondSiteTrustManager;
    }

    public static X509TrustManager mainSiteTrustManager;
    public static X509TrustManager secondSiteTrustManager;

    /**
     * Loads the PEM-formatted SSL certificate from the assets, and construct a SSL
     * socket factory which trusts this certificate.
     */
    public static void loadMainSiteCert(Context context) {
        InputStream certStream = null;
        try {
            // AssetManager.open throws rather than returning null for a missing asset, so a
            // missing file ends in the IOException branch and leaves both fields unchanged.
            certStream = context.getAssets().open("aixuesi.net.pem");
            if (certStream != null) {
                // The trust manager is stored before the SSLContext is built, so if TLS setup then
                // throws, mainSiteTrustManager is updated while mainSiteSocketFactory keeps its
                // previous value.
                mainSiteTrustManager = createTrustManager(certStream);
                if (mainSiteTrustManager != null) {
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    // No key managers are passed, so no client certificate is offered; only the
                    // trust decision differs from the platform default.
                    sslContext.init(null, new TrustManager[] { mainSiteTrustManager }, new SecureRandom());
                    mainSiteSocketFactory = sslContext.getSocketFactory();
                }
            }
        } catch (IOException e) {
            Log.e("SslHelper", "exception", e);
        } catch (GeneralSecurityException e) {
            Log.e("SslHelper", "exception", e);
        } finally {
            // Closed whether or not parsing succeeded; a failure to close is only logged.
            if (certStream != null) {
                try {
                    certStream.close();
                } catch (IOException e) {
                    Log.e("SslHelper", "exception", e);
                }
            }
        }

    }

    /**
     * Loads the PEM-formatted SSL certificate from the assets, and construct a SSL
     * socket factory which trusts this certificate.
     */
    public static void loadSecondSiteCert(Context context) {
        InputStream certStream = null;
        try {
            // Same steps and failure behaviour as loadMainSiteCert, applied to the second-site
            // asset and the secondSite fields.
            certStream = context.getAssets().open("ixuesi.com.pem");
            if (certStream != null) {
                secondSiteTrustManager = createTrustManager(certStream);
                if (secondSiteTrustManager != null) {
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[] { secondSiteTrustManager }, new SecureRandom());
                    secondSiteSocketFactory = sslContext.getSocketFactory();
                }
            }
        } catch (IOException e) {
            Log.e("SslHelper", "exception", e);
        } catch (GeneralSecurityException e) {
            Log.e("SslHelper", "exception", e);
        } finally {
            if (certStream != null) {
                try {
                    certStream.close();
                } catch (IOException e) {
                    Log.e("SslHelper", "exception", e);
                }
            }
        }

    }

    /**
     * Creates a new empty {@code KeyStore} protected by the given password.
     */
    public static KeyStore createKeyStore(char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream initializes an empty keystore instead of reading one,
            // which is why an IOException is treated as impossible and rethrown as an
            // AssertionError.
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException e) {
            // Loading an empty key store is not expected to fail.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns a trust manager that trusts the system's default certificate
     * authorities.
     */
    public static X509TrustManager getSystemTrustManager()
            throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default certificate authorities.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Returns the first X509TrustManager in the factory's list and throws
        // IllegalStateException if there is none.
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no system X509TrustManager");
    }

    /**
     * Creates a trust manager from a given input stream of a PEM X.509
     * certificate authority file, with the system trust manager as fallback.
     */
    public static X509TrustManager createTrustManager(InputStream certificateAuthoritiesIn)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // generateCertificates reads every certificate in the stream, so a PEM file holding
        // several certificates yields several trusted entries.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificateAuthorities = certificateFactory
                .generateCertificates(certificateAuthoritiesIn);
        // An empty bundle is rejected so the primary trust manager never starts with no trusted
        // authorities.
        if (certificateAuthorities.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }
        // Put the certificate authorities into the Java Keystore.
        char[] password = "password".toCharArray();
        KeyStore keyStore = createKeyStore(password);
        int index = 0;
        for (Certificate certificateAuthority : certificateAuthorities) {
            // Aliases are "0", "1", ... in stream order; for example, a bundle of three
            // certificates gives entries 0, 1 and 2.
            keyStore.setCertificateEntry(Integer.toString(index++), certificateAuthority);
        }
        // Use a key manager and trust manager based on the Java Keystore
        KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialized with the in-memory keystore, so the primary trust manager trusts only the
        // bundled certificates.
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Requires exactly one X509TrustManager from the factory, the usual result for the default
        // algorithm; anything else throws.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException(
                    "Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        X509TrustManager primary = (X509TrustManager) trustManagers[0];
        // 回退到系统根证书池：当 bundled PEM 与服务器证书链不匹配时，仍允许合法站点通过。
        X509TrustManager fallback = getSystemTrustManager();
        // Bundled certificates are checked first and platform authorities second; see
        // checkServerTrusted.
        return new CompositeTrustManager(primary, fallback);
    }

    /**
     * 同时持有 bundled PEM 根证书与系统根证书的复合 TrustManager。
     * 先尝试 bundled；失败再尝试系统默认 TrustManager（KeyStore=null 时即系统默认）。
     */
    public static final class CompositeTrustManager implements X509TrustManager {
        /**
         * Backed only by the bundled PEM certificates.
         */
        public final X509TrustManager primaryTrustManager;
        /**
         * Backed by the platform's default authorities.
         */
        public final X509TrustManager fallbackTrustManager;

        public CompositeTrustManager(X509TrustManager primaryTrustManager,
                                      X509TrustManager fallbackTrustManager) {
            this.primaryTrustManager = primaryTrustManager;
            this.fallbackTrustManager = fallbackTrustManager;
        }

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client chains are checked only against the fallback; the primary manager is not
            // consulted.
            fallbackTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws CertificateException {
            // A chain is accepted if either manager accepts it. When both reject it, the
            // fallback's CertificateException propagates and the primary's failure appears only in
            // the warning log.
            try {
                primaryTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException primaryFailure) {
                Log.w("Https", "bundled PEM validation failed, fallback to system trust chain: " + primaryFailure);
                fallbackTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            // Concatenates both lists with the primary first; for example, 1 bundled issuer and
            // 140 platform issuers yield an array of 141 with the bundled one at index 0.
            java.security.cert.X509Certificate[] primary = primaryTrustManager.getAcceptedIssuers();
            java.security.cert.X509Certificate[] fallback = fallbackTrustManager.getAcceptedIssuers();
            java.security.cert.X509Certificate[] merged =
                    new java.security.cert.X509Certificate[primary.length + fallback.length];
            System.arraycopy(primary, 0, merged, 0, primary.length);
            System.arraycopy(fallback, 0, merged, primary.length, fallback.length);
            return merged;
        }
    }
}
