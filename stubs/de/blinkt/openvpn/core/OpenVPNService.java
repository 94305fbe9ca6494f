// Stand-in for the OpenVPN library's VPN service (the TUN device and the OpenVPN protocol are not
// rebuilt): started with a profile, it opens a socket to the profile's remote and reports the
// connection up, or down when that fails or when its management stops it.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OpenVPNService extends Service {
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String ACTION_STATUS = "de.blinkt.openvpn.VPN_STATUS";
    public static final String EXTRA_STATUS = "status";
    private final IBinder mBinder = new LocalBinder();
    private volatile Closeable mConnection;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null)
            return START_NOT_STICKY;
        new Thread(() -> connect(profile), "OpenVPNService").start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        stopVPN(false);
        InetSocketAddress remote = new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort));
        try {
            if (profile.mUseUdp) {
                DatagramSocket socket = new DatagramSocket();
                socket.connect(remote);
                mConnection = socket;
            } else {
                Socket socket = new Socket();
                mConnection = socket;
                socket.connect(remote, 10000);
                // A peer that closes at once (a tunnel whose server is down) is no connection.
                socket.setSoTimeout(1000);
                try {
                    if (socket.getInputStream().read() == -1)
                        throw new IOException("Closed by the remote");
                } catch (SocketTimeoutException stillOpen) {
                    socket.setSoTimeout(0);
                }
            }
            ProfileManager.setConnectedVpnProfile(this, profile);
            report("CONNECTED");
        } catch (IOException e) {
            stopVPN(false);
            report("FAILED");
        }
    }

    private void report(String status) {
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status));
    }

    /** Management is there while a connection is. */
    public OpenVPNService getManagement() {
        return mConnection == null ? null : this;
    }

    public synchronized boolean stopVPN(boolean replaceConnection) {
        if (mConnection == null)
            return false;
        try {
            mConnection.close();
        } catch (IOException ignored) {
        }
        mConnection = null;
        report("NOPROCESS");
        return true;
    }
}
