/*
 * Wraps the platform's default X509 trust manager, built from a given keystore, and adds a
 * date-validity pass before each client or server chain check. Both check methods read a flag from
 * the CommonLibHandler singleton on every call. When that flag is not set, they call checkValidity
 * on each certificate and then delegate to the wrapped manager. Expiry and not-yet-valid failures
 * are rethrown as plain CertificateException, and accepted issuers come straight from the wrapped
 * manager.
 */
package m.client.android.library.core.networks.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.common.CommonLibHandler;

public class EasyX509TrustManager implements X509TrustManager {

	/**
	 * Assigned once in the constructor; the check methods and getAcceptedIssuers all delegate to
	 * it.
	 */
	private X509TrustManager standardTrustManager = null;

	/**
	 * Constructor
	 *
	 * @param keystore
	 *            the keystore
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		super();

		TrustManagerFactory factory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		// With a null keystore, the JSSE factory falls back to the platform's default trust store.
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		// Only the first returned manager is kept. An empty result is reported as
		// NoSuchAlgorithmException, so callers handle one exception type for both failures.
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// If the first manager is not an X509TrustManager, this cast throws ClassCastException.
		standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	/**
	 * @see X509TrustManager#checkClientTrusted(X509Certificate[], String)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		try {
			// 자체 인증서 사용
			if (CommonLibHandler.getInstance().g_bIsSelfCertificated == true) {
			} else {
				// checkValidity compares each certificate's dates against the current time. The
				// first out-of-range certificate ends the loop before any delegation.
				for (X509Certificate certificate : certificates) {
					certificate.checkValidity();
				}
				standardTrustManager.checkClientTrusted(certificates, authType);
			}
		} catch (CertificateExpiredException e) {
			// Expiry loses its original message, while not-yet-valid keeps it. Other
			// CertificateExceptions thrown by the wrapped manager are not caught and propagate
			// unchanged.
			throw new CertificateException("Certificate not valid or trusted.");
		} catch (CertificateNotYetValidException ce) {
			throw new CertificateException(ce.getMessage());
		}
	}

	/**
	 * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		try {
			// 자체 인증서 사용
			if (CommonLibHandler.getInstance().g_bIsSelfCertificated == true) {
			} else {
				// Same order as on the client side: dates first, then the wrapped manager's chain
				// and trust check.
				for (X509Certificate certificate : certificates) {
					certificate.checkValidity();
				}
				standardTrustManager.checkServerTrusted(certificates, authType);
			}	
		} catch (CertificateExpiredException e) {
			throw new CertificateException("Certificate not valid or trusted.");
		} catch (CertificateNotYetValidException ce) {
			throw new CertificateException(ce.getMessage());
		}
	}

	/**
	 * @see X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns whatever issuers the keystore-initialised manager trusts.
		return this.standardTrustManager.getAcceptedIssuers();
	}	
}
