package com.lantenex.android.britishgas.service.security;

import android.content.Context;

import com.lantenex.android.britishgas.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * CertificateTrustManager loads a certificate file and creates a Certificate
 * Trust Manager.
 * 
 * 
 */
public final class CertificateTrustManager implements X509TrustManager
{

	/**
	 * Creates a {@link TrustManagerFactory}.
	 * 
	 * @return a new TrustManagerFactory
	 * @throws KeyStoreException
	 *             if there is a problem creating a {@link KeyStore}
	 * @throws CertificateException
	 *             if the certificate cannot be loaded
	 * @throws NoSuchAlgorithmException
	 *             if one of the certificate algorithms is unknown
	 * @throws IOException
	 *             if there is a problem reading the input stream
	 */
	public static TrustManagerFactory createTrustManagerFactory(final Context ctx)
			throws KeyStoreException, CertificateException,
			NoSuchAlgorithmException, IOException
	{

		// An empty in-memory keystore whose only entry is the bundled certificate under the alias
		// "ca".
		final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setCertificateEntry("ca", loadCertificate(ctx));

		final TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		// Factory trust managers accept only chains that lead to the bundled certificate.
		trustManagerFactory.init(ks);

		return trustManagerFactory;
	}

	private static Certificate loadCertificate(final Context ctx)
			throws CertificateException, IOException
	{

		// Read from res/raw; the stream is closed in finally even if parsing fails.
		final InputStream caInputStream = ctx.getResources().openRawResource(
				R.raw.britishgascert);
		try
		{

			final CertificateFactory cf = CertificateFactory
					.getInstance("X.509");
			return cf.generateCertificate(caInputStream);

		} finally
		{
			caInputStream.close();
		}

	}

	/** Returns the platform's default X509 trust manager used to validate chains. */
	private static X509TrustManager defaultTrustManager() throws CertificateException
	{
		try
		{
			final TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (final TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					return (X509TrustManager) manager;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e)
		{
			throw new CertificateException(e);
		}
		// Reached only if the platform factory yields no X509TrustManager.
		throw new CertificateException("No default X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain,
			final String authType) throws CertificateException
	{
		defaultTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain,
			final String authType) throws CertificateException
	{
		// Checks the server chain against the platform's default trust anchors, not against the
		// certificate from loadCertificate.
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{

		return null;
	}
}
