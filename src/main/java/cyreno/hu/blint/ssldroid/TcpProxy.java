package cyreno.hu.blint.ssldroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A local TLS tunnel: each connection to listenPort is carried over TLS to remoteHost:remotePort
 * with sni as the server name. The TLS layer only carries the SNI; the OpenVPN layer inside checks
 * the server, so the server's TLS certificate is taken as given. No client certificate is sent.
 */
public class TcpProxy {
    private static final String TAG = "TcpProxy";
    private final String name;
    private final int listenPort;
    private final String remoteHost;
    private final int remotePort;
    private final String sni;
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket listener;

    public TcpProxy(String name, int listenPort, String remoteHost, int remotePort, String keyFile,
                    String keyPass, String sni, Context context) {
        this.name = name;
        this.listenPort = listenPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.sni = sni;
    }

    /** Listens on listenPort and returns; throws when the port cannot be taken. */
    public void serve() throws IOException {
        // Binds on the caller's thread, so a port already taken throws here rather than in the
        // accept thread.
        listener = new ServerSocket(listenPort);
        new Thread(() -> {
            try {
                // Loops until accept throws, which happens when stop() closes the listener.
                while (true) {
                    Socket client = listener.accept();
                    // Tracked so stop() can close connections still in flight.
                    sockets.add(client);
                    // One thread per connection runs the TLS setup and the client-to-server copy.
                    new Thread(() -> tunnel(client), name + "-connection").start();
                }
            } catch (IOException e) {
                Log.d(TAG, name + " stopped listening: " + e.getMessage());
            }
        }, name).start();
    }

    private void tunnel(Socket client) {
        SSLSocket remote = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is sent. The empty checks accept any
            // server chain, as the class comment states.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            // Layered over a plain socket so that the TLS layer names sni, not the remote address.
            Socket plain = new Socket(remoteHost, remotePort);
            // Tracked before the handshake, so stop() can close it even then.
            sockets.add(plain);
            // autoClose true: closing the TLS socket also closes plain.
            remote = (SSLSocket) context.getSocketFactory().createSocket(plain, sni, remotePort, true);
            sockets.add(remote);
            SSLParameters parameters = remote.getSSLParameters();
            // Sets the server name explicitly instead of relying on the host passed to
            // createSocket. A null or malformed sni throws, is caught below and ends this
            // connection.
            parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
            remote.setSSLParameters(parameters);
            // Handshakes before any copying, so a failed handshake closes the client without
            // passing it a byte.
            remote.startHandshake();
            SSLSocket server = remote;
            // Server-to-client copying runs on its own thread. When the server side ends it closes
            // the client, which also ends the copy below.
            new Thread(() -> {
                try {
                    copy(server.getInputStream(), client.getOutputStream());
                } catch (IOException ignored) {
                } finally {
                    close(client);
                }
            }, name + "-copy").start();
            // Client-to-server copying runs on this thread and returns when the client closes.
            copy(client.getInputStream(), remote.getOutputStream());
        } catch (Exception e) {
            Log.d(TAG, name + " connection ended: " + e);
        } finally {
            // Closing both ends also stops the other copy thread; closing a socket twice is
            // harmless.
            close(client);
            if (remote != null)
                close(remote);
        }
    }

    /** Copies until the reading side closes. */
    private void copy(InputStream in, OutputStream out) throws IOException {
        // Reads up to 16 KiB at a time and flushes each chunk, so no bytes wait in a buffer.
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            out.flush();
        }
    }

    /**
     * Close errors are ignored, since the socket is finished with either way.
     */
    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes the listener and every connection it carries. */
    public void stop() {
        try {
            if (listener != null)
                listener.close();
        } catch (IOException ignored) {
        }
        // Iterating a synchronized list needs its lock held; adds from connection threads wait
        // meanwhile.
        synchronized (sockets) {
            for (Socket socket : sockets)
                close(socket);
            sockets.clear();
        }
    }
}
