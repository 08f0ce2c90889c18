/*
 * Supplies an X509TrustManager that hands every certificate check to the platform's default trust
 * manager. The delegate is located once per PlatformTrustManager instance, through
 * TrustManagerFactory with the default algorithm. If no X509 manager can be obtained, client and
 * server checks throw CertificateException and getAcceptedIssuers returns an empty array.
 */
package app.update;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagerHolder {

    public static TrustManagerHolder instance = null;
    public TrustManager trustManager;

    public TrustManagerHolder() {
        this.trustManager = new PlatformTrustManager();
    }

    // Checks certificates against the platform's default trust store.
    public static class PlatformTrustManager implements X509TrustManager {
        /**
         * Resolved during construction. A null result is kept and handled on each call rather than
         * failing construction.
         */
        private final X509TrustManager delegate = findPlatformTrustManager();

        public PlatformTrustManager() {}

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            requireDelegate().checkClientTrusted(chain, authType);
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            requireDelegate().checkServerTrusted(chain, authType);
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            // An empty array is returned when no delegate exists; callers never receive null.
            return delegate != null ? delegate.getAcceptedIssuers() : new X509Certificate[0];
        }

        private X509TrustManager requireDelegate() throws CertificateException {
            if (delegate == null) {
                throw new CertificateException("no platform trust manager available");
            }
            return delegate;
        }

        private static X509TrustManager findPlatformTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        // The first X509 manager found is used; managers of any other type are
                        // skipped.
                        return (X509TrustManager) manager;
                    }
                }
            } catch (Exception e) {
                // without a platform trust manager every certificate is rejected
            }
            return null;
        }
    }
}
