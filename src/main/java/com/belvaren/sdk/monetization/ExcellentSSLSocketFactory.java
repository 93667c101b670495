/*
 * Builds Apache HTTP clients whose HTTPS sockets come from a TLS context set up with the
 * platform's default key and trust managers, with an explicit hostname check on layered sockets.
 * getNewHttpClient registers this factory for https on port 443 beside plain http on port 80, sets
 * HTTP/1.1, UTF-8 and timeouts, and pools connections in a thread-safe manager. If any step of
 * that setup throws, it returns a default client instead. HttpAdapter takes a fresh client for
 * each request and shuts its connection manager down afterwards.
 */
package com.belvaren.sdk.monetization;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ExcellentSSLSocketFactory extends SSLSocketFactory {
	  /**
	   * Created at field initialisation, so a missing "TLS" algorithm surfaces as
	   * NoSuchAlgorithmException from the constructor; it must be initialised before either
	   * createSocket override runs.
	   */
	  SSLContext sslContext = SSLContext.getInstance("TLS");

	  /**
	   * keyStore reaches only the superclass; both overrides below build sockets from sslContext
	   * instead.
	   */
	  public ExcellentSSLSocketFactory(final KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	      super(keyStore);
	      // platform default key and trust managers
	      sslContext.init(null, null, null);
	  }

	  @Override
	  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	      // Wraps an already connected socket, so the hostname is checked right here; a mismatch
	      // makes verify throw an IOException and no socket is returned.
	      SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	      getHostnameVerifier().verify(host, sslSocket);
	      return sslSocket;
	  }

	  @Override
	  public Socket createSocket() throws IOException {
	      // Returns an unconnected socket; the connection manager connects it later.
	      return sslContext.getSocketFactory().createSocket();
	  }
	  
		public static HttpClient getNewHttpClient() {
				HttpClient result;
		    try {
		        // load(null, null) initialises an empty store of the default type, which a
		        // KeyStore needs before use or it throws KeyStoreException.
		        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        trustStore.load(null, null);

		        SSLSocketFactory sf = new ExcellentSSLSocketFactory(trustStore);
		        // The browser-compatible verifier lets a wildcard such as *.host.example also
		        // match deeper names like a.b.host.example.
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		        HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		        // 30000 ms gives 30 s to connect and 60000 ms gives 60 s per read wait.
		        HttpConnectionParams.setConnectionTimeout(params, 30000);
		        HttpConnectionParams.setSoTimeout(params, 60000);

		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", sf, 443));

		        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		        result = new DefaultHttpClient(ccm, params);
		    } catch (Exception e) {
		        // Reached on any exception while building the custom client.
		        result = new DefaultHttpClient();
		    }
				return result;
		}

}
