/*
 * Runs the app under Robolectric against a TLS echo server on loopback, which records the SNI each
 * client sends; Host serves each test's provisioning answer over local HTTP. A test builds an
 * answer, lets Host start ConnectActivity, taps rows or the button, and then checks the status
 * text, stored state, the profile handed to LaunchVPN and whether the tunnel port still listens.
 * JDK TLS is needed because the server reads requested names through ExtendedSSLSession. After
 * each test the app and the TLS server are closed so their ports are released.
 */
package com.cyreno;

import static com.cyreno.Host.answer;
import static com.cyreno.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.app.mabrook_vpn.R;
import com.cyreno.Configuration.ClientConfig;
import com.cyreno.NewDashboard.ConnectActivity;
import com.cyreno.utilities.PrefManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** With the JDK's own TLS, whose server tells the server names asked for. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * A one-element array shared with Host: its HTTP handler reads element 0 at each request, so
     * start and refresh change what the app receives next.
     */
    private final String[] answer = {""};
    /**
     * Synchronized because each echo thread adds from its own thread while the test reads from the
     * main one.
     */
    private final List<String> serverNames = Collections.synchronizedList(new ArrayList<String>());
    private final SSLServerSocket tlsServer;
    private Host host;

    /** A VPN server's TLS front on this machine: notes the server name asked for, echoes bytes. */
    public ConnectTest() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The keystore and its key share one password, passed again to the factory.
        keys.load(getClass().getResourceAsStream("/server.p12"), "secret".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given, since the server asks for no client certificate.
        context.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free loopback port, which the tests read back through
        // getLocalPort.
        tlsServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Once close is called, accept throws and the loop ends on isClosed. A failed accept
            // on an open socket is ignored and the loop continues.
            while (!tlsServer.isClosed()) {
                try {
                    SSLSocket client = (SSLSocket) tlsServer.accept();
                    new Thread(() -> echo(client)).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private void echo(SSLSocket client) {
        try (SSLSocket socket = client) {
            // The handshake runs first so the session exists. When the client sent no server name,
            // get(0) throws an exception that the IOException catch does not take. The socket
            // still closes through try-with-resources, and nothing is recorded.
            socket.startHandshake();
            serverNames.add(((SNIHostName) ((ExtendedSSLSession) socket.getSession()).getRequestedServerNames().get(0)).getAsciiName());
            // Echoes byte by byte until the client closes its side.
            for (int read; (read = socket.getInputStream().read()) != -1; )
                socket.getOutputStream().write(read);
        } catch (IOException ignored) {
        }
    }

    /** Closes the app, so that no tunnel of this test holds a port that the next test draws. */
    @After
    public void close() throws IOException {
        // The isDestroyed check skips a second destroy when the test already closed the activity
        // itself.
        if (host != null && !host.activity.isDestroyed())
            host.controller.pause().stop().destroy();
        // Ends the accepting thread as well.
        tlsServer.close();
    }

    private Host start(String flags, String... servers) throws Exception {
        // Set before Host is built, because onCreate already sends the provisioning request.
        answer[0] = answer(flags, servers);
        Host host = this.host = new Host(answer);
        // Waits for the list to show every server. With no servers, a count of zero can hold
        // before the answer arrives.
        assertTrue(host.runUntil(() -> host.rowCount() == servers.length, 5000));
        return host;
    }

    private Host connected() throws Exception {
        Host host = start("", server("Etisalat WiFi", tlsServer.getLocalPort(), 1));
        host.tap(0);
        // The tap sets "Connecting" at once, before runUntil lets anything else run.
        assertEquals("Connecting", host.status());
        assertTrue(host.runUntil(() -> host.status().equals("Connected"), 10000));
        return host;
    }

    private VpnProfile launched() {
        // Looks up the profile whose UUID Host captured from the LaunchVPN intent.
        return ProfileManager.get(host.app, host.launchedProfileUuid);
    }

    private int tunnelPort() {
        // mServerPort is a string. It is the local tunnel port for tunnelled servers and the
        // server's own port for protocols 5 and 6.
        return Integer.parseInt(launched().mServerPort);
    }

    /** A closed listener still takes connections until its accepting thread has woken. */
    private void assertNothingListens(int port) throws InterruptedException {
        assertTrue("port " + port + " still listens", host.runUntil(() -> {
            // A refused connection ends the wait with true; a successful connect means something
            // still listens, so the loop tries again.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        }, 1000));
    }

    @Test
    public void tapOnARowConnectsThroughTheTunnel() throws Exception {
        connected();
        // The tunnel's TLS layer must reach the echo server with the SNI taken from the answer.
        assertTrue(host.runUntil(() -> serverNames.contains("vpn.example.com"), 5000));
        // OpenVPN is pointed at the local tunnel, not at the server's address.
        assertEquals("127.0.0.1", launched().mServerName);
        // The tunnel port falls between 1196 and 1214, and the tunnel runs over TCP.
        assertTrue(tunnelPort() >= 1196 && tunnelPort() <= 1214 && !launched().mUseUdp);
        assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.connected_text).getVisibility());
        assertEquals("Etisalat WiFi", ((TextView) host.activity.findViewById(R.id.server_name_text)).getText().toString());
        // A byte written to the tunnel port crosses TLS to the echo server and comes back, proving
        // the whole path.
        try (Socket socket = new Socket("127.0.0.1", tunnelPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write('x');
            assertEquals('x', socket.getInputStream().read());
        }
    }

    @Test
    public void protocolsFiveAndSixConnectStraightToTheServer() throws Exception {
        // Row 0 uses protocol 6 on the TLS server's port, and row 1 uses protocol 5 on port 4000.
        // Row 2 repeats protocol 6 with the quoted SNI removed, so its entry carries "sniList":[].
        start("", server("Direct", tlsServer.getLocalPort(), 6), server("Datagram", 4000, 5),
                server("Direct, no SNI", tlsServer.getLocalPort(), 6).replace("\"vpn.example.com\"", ""));
        host.tap(0);
        assertTrue(host.runUntil(() -> host.status().equals("Connected"), 10000));
        // With protocol 6 the profile targets the server's own port, with no local tunnel between.
        assertEquals(tlsServer.getLocalPort(), tunnelPort());
        assertFalse(launched().mUseUdp);
        // No SNI was recorded, so nothing reached the echo server through a tunnel.
        assertTrue(serverNames.isEmpty());
        host.tap(1);
        // Tapping another row while connected switches servers; protocol 5 brings UDP on port
        // 4000.
        assertTrue(host.runUntil(() -> host.status().equals("Connected") && launched().mUseUdp, 10000));
        assertEquals(4000, tunnelPort());
        host.tap(2);
        // An empty SNI list still connects over TCP for protocol 6.
        assertTrue(host.runUntil(() -> host.status().equals("Connected") && !launched().mUseUdp, 10000));
    }

    @Test
    public void clientConfigRoutesTheServerOutsideTheTunnel() {
        ClientConfig config = new ClientConfig();
        config.setClientName("client");
        config.setProtocol("udp");
        config.setIp("10.0.0.1");
        config.setLocalPort(1194);
        config.setCipherMethod("AES-128-CBC");
        config.setVerbLevel(3);
        config.setSubnet("255.255.255.0");
        config.setExcludedRoutes("10.0.0.1");
        // Traces the fixed order. No comp-lzo appears since compression stays false, no-replay
        // appears since replay stays false, and the route line puts the excluded address before
        // the mask, followed by net_gateway.
        assertEquals("client\ndev tun\nproto udp\nremote 10.0.0.1 1194\ncipher AES-128-CBC\nverb 3\nno-replay\n"
                + "route 10.0.0.1 255.255.255.0 net_gateway\n<ca>\nCERT\n</ca>\n", config.createConfig(null, "CERT").toString());
    }

    @Test
    public void expiredValidityOrChangedPasswordStartsNothing() throws Exception {
        // Flags are raw JSON placed before "servers", hence the trailing comma.
        start("\"validityExpired\":true,", server("Du", tlsServer.getLocalPort(), 1));
        host.tap(0);
        // The tap only raises this toast and starts nothing.
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        // refresh swaps the served answer and waits until the list shows both servers; port 1 is
        // never reached because the tap is refused first.
        assertTrue(host.refresh("\"passwordInvalid\":true,", server("Du", 1, 1), server("Du WiFi", 1, 1)));
        host.tap(0);
        assertEquals("Password has changed,please logout and login again with changed password", ShadowToast.getTextOfLatestToast());
        // A condition that never holds runs the app for half a second, giving a stray launch time
        // to show up.
        host.runUntil(() -> false, 500);
        assertNull(host.launchedProfileUuid);
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new PrefManager(host.app).getConnectionState());
    }

    @Test
    public void connectButtonQuickConnectsToAListedServer() throws Exception {
        // With no servers at all the button reports an empty list.
        start("");
        View button = host.activity.findViewById(R.id.quick_connect_button);
        button.performClick();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
        // After a refresh brings two protocol 6 servers, the same button starts a connection.
        assertTrue(host.refresh("", server("Du", tlsServer.getLocalPort(), 6), server("Etisalat", tlsServer.getLocalPort(), 6)));
        button.performClick();
        assertEquals("Connecting", host.status());
        assertTrue(host.runUntil(() -> host.status().equals("Connected"), 10000));
    }

    @Test
    public void disconnectWhileTheWorkerConnectsStartsNoVpn() throws Exception {
        start("", server("Du", tlsServer.getLocalPort(), 1));
        // held signals that the worker reached its log line, and disconnected releases the worker
        // after the click.
        CountDownLatch held = new CountDownLatch(1), disconnected = new CountDownLatch(1);
        // Holds the connect worker at its first log line until the user has disconnected.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // ShadowLog prints each log line from the thread that logs it, so blocking here
                // blocks the connect worker itself.
                if (line.contains("Thread Start Running"))
                    try {
                        held.countDown();
                        disconnected.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
            }
        };
        host.tap(0);
        // The main thread waits until the worker is held, so the click below lands strictly
        // mid-connect.
        held.await();
        host.activity.findViewById(R.id.quick_connect_button).performClick();
        disconnected.countDown();
        host.runUntil(() -> false, 1000);
        // Detaches the blocking stream so that later logging is not held.
        ShadowLog.stream = null;
        // The released worker must not go on to launch a VPN.
        assertNull(host.launchedProfileUuid);
        assertEquals("Not Connnected", host.status());
    }

    @Test
    public void connectButtonDisconnectsWhenConnected() throws Exception {
        // While connected, the same button takes its disconnect branch.
        connected().activity.findViewById(R.id.quick_connect_button).performClick();
        PrefManager prefManager = new PrefManager(host.app);
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefManager.getConnectionState());
        assertEquals("", prefManager.getConnectionWithServer());
        assertEquals("Not Connnected", host.status());
        // The service is left with no management link.
        assertNull(host.service.get().getManagement());
        // The local tunnel has stopped listening.
        assertNothingListens(tunnelPort());
        // The row's connected marker is hidden again.
        assertEquals(View.GONE, host.row(0).findViewById(R.id.connected_text).getVisibility());
    }

    @Test
    public void closingTheAppStopsTheVpnAndTheTunnel() throws Exception {
        // Destroying the activity on its own must stop the VPN and close the tunnel, which also
        // frees the port for later tests.
        connected().controller.pause().stop().destroy();
        assertNull(host.service.get().getManagement());
        assertNothingListens(tunnelPort());
    }
}
