package org.zalbezo.android.sync;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Apache SSLSocketFactory whose sockets come from the given SSLContext. SyncService4 builds it
 * from a TLS context with the platform's trust managers and sets the hostname verifier on it.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext;

	public ExSSLSocketFactory(SSLContext sslContext) throws GeneralSecurityException {
		// The platform's own copy of this class (it wins over the bundled one on the device) has
		// no SSLContext constructor; this one exists in both and takes the default trust.
		super(SSLSocketFactory.TLS, null, null, null, null, (HostNameResolver) null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * Layers TLS over an already connected socket. The host name is checked with the verifier set
	 * on this factory before the socket is handed back.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		X509HostnameVerifier verifier = getHostnameVerifier();
		if (verifier != null) {
			try {
				verifier.verify(host, sslSocket);
			} catch (IOException e) {
				sslSocket.close();
				throw e;
			}
		}
		return sslSocket;
	}
}
