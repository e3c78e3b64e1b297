package ch.icare.smartpics.util;

import cz.msebera.android.httpclient.conn.scheme.LayeredSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.SocketFactory;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Socket factory creating SSL sockets from a lazily initialised TLS context.
 */
public class TrustAllSocketFactory implements SocketFactory, LayeredSocketFactory
{
    private SSLContext sslContext = null;

    /**
     * Builds a TLS context with default key managers, trust managers and randomness, since all
     * three init arguments are null. Any failure, checked or not, becomes an IOException that
     * keeps only the message.
     */
    private static SSLContext createSslContext() throws IOException
    {
        try
        {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, null, null);
            return ssl;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Created on first use and reused for every later socket. Not synchronised.
     */
    private SSLContext getSslContext() throws IOException
    {
    	if (sslContext == null)
    		sslContext = createSslContext();
    	return sslContext;
    }

    /**
     * Checks that the server's certificate was issued for the host asked for, as HTTPS does.
     */
    private static Socket verifyHostname(SSLSocket sslSocket, String host) throws IOException
    {
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession()))
        {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Certificate not issued for " + host);
        }
        return sslSocket;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isSecure(Socket sock)
    {
        // Returns true for every socket, including null.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket() throws IOException
    {
        return getSslContext().getSocketFactory().createSocket();
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(Socket sock, String host, int port, boolean autoClose)
            throws IOException
    {
        return verifyHostname((SSLSocket) getSslContext().getSocketFactory().createSocket(sock, host, port, autoClose), host);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
	@Override
    public Socket connectSocket(Socket sock, String host, int port,
            InetAddress localHost, int localPort, HttpParams params)
            throws IOException
    {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // Without a passed socket, a new unconnected one from createSocket() is used. A passed socket must be
        // an SSLSocket or the cast throws ClassCastException.
        SSLSocket sslSocket = (SSLSocket)((sock != null) ? sock : createSocket());
        // Binds only when a local host or a positive port is given. A negative port with a host
        // becomes 0, so the system picks the port.
        if ((localHost != null) || (localPort > 0))
        {
            // we need to bind explicitly
            if (localPort < 0)
            {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localHost, localPort);
            sslSocket.bind(isa);
        }
        // The connect timeout covers only the connect. The read timeout is applied afterwards to
        // the connected socket.
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        return verifyHostname(sslSocket, host);
    }

    /**
     * Checks to see if the supplied Object (o) is "equal to" this.
     */
    @Override
    public boolean equals(Object o)
    {
        // Any two instances of exactly this class are equal; subclasses never are. This matches
        // the class-based hashCode.
        if ((o != null) && (o.getClass().equals(TrustAllSocketFactory.class)))
        {
            if (this == o)
            {
                return true;
            }
        }
        else return false;
        return true;
    }

    /**
     * Generates a hash code based only on the object class to be consistent with equals().
     */
    @Override
    public int hashCode()
    {
        return TrustAllSocketFactory.class.hashCode();
    }
}
