/*
 * Runs the dashboard: a status line, the name of the server being reached, a connect/disconnect
 * button and ServerListFragment, with the connection state kept through PrefManager. On create it
 * adds the fragment, registers for OpenVPNService status broadcasts and starts a background
 * provisioning request. That request stores the answer through Information and then tells the
 * fragment to reload. CONNECTED and FAILED broadcasts move the stored state and the screen. The
 * button reads that stored state to choose between quick connect and disconnect.
 */
package com.cyreno.NewDashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.app.mabrook_vpn.R;
import com.cyreno.Provisioning.Information;
import com.cyreno.fragments.ServerListFragment;
import com.cyreno.utilities.PrefManager;

import de.blinkt.openvpn.core.OpenVPNService;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The launcher: status line, one connect button and the server list. */
public class ConnectActivity extends FragmentActivity {
    /**
     * Stored by constant name through PrefManager, so renaming a constant makes an old stored
     * value fail in valueOf.
     */
    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Static, so it outlives the activity. It is written from the provisioning worker thread and
     * becomes 0 when the answer has no networkStatus, because optInt falls back to 0.
     */
    public static int networkStatus = 0;
    /**
     * Public because the test helper reads the status text from it.
     */
    public TextView connect_text;
    private TextView serverNameText;
    private PrefManager prefManager;
    private ServerListFragment serverListFragment;

    /**
     * Only CONNECTED and FAILED are acted on; any other status, or a missing extra, leaves
     * everything unchanged. FAILED takes the same path as pressing the button while connected.
     */
    private final BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(OpenVPNService.EXTRA_STATUS);
            if ("CONNECTED".equals(status)) {
                prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
                serverListFragment.connectionConnected();
                connect_text.setText("Connected");
            } else if ("FAILED".equals(status)) {
                disconnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        connect_text = findViewById(R.id.connect_text);
        serverNameText = findViewById(R.id.server_name_text);
        prefManager = new PrefManager(this);
        findViewById(R.id.quick_connect_button).setOnClickListener(view -> {
            if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.NOT_CONNECTED)
                serverListFragment.startQuickConnection();
            else
                disconnect();
        });
        serverListFragment = new ServerListFragment();
        // commitNow attaches the fragment at once, before the receiver or the provisioning worker
        // below can call into it.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, serverListFragment).commitNow();
        IntentFilter filter = new IntentFilter(OpenVPNService.ACTION_STATUS);
        // From Android 13 a runtime receiver can be flagged, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(vpnStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(vpnStatusReceiver, filter);
        sendProvisiningRequest();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(vpnStatusReceiver);
        super.onDestroy();
    }

    /** Disconnects as the row's disconnect button does. */
    private void disconnect() {
        serverListFragment.disconnectConnection(false);
        disConencted(false);
        // The tests compare against this exact text.
        connect_text.setText("Not Connnected");
    }

    /** Fetches the server list off the UI thread, keeps a good answer and redraws the list. */
    public void sendProvisiningRequest() {
        // Read on the UI thread before the worker starts; a stored override wins over the string
        // resource.
        final String url = prefManager.getProvisioningUrl(getString(R.string.provisioning_url));
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Ten seconds each for connecting and for a read, so an unreachable server ends in
                // the catch instead of holding the thread.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole body as one token. An empty body throws NoSuchElementException, which
                    // lands in the catch.
                    String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // The body is parsed before it is saved, so text that is not a JSON object is
                    // never stored, and the previously stored answer stays.
                    JSONObject answer = new JSONObject(body);
                    Information.saveServerConfig(this, body);
                    // optBoolean gives false for a missing flag, so an answer without the flags
                    // clears any flags set earlier.
                    prefManager.setAccountFlags(answer.optBoolean("validityExpired"), answer.optBoolean("passwordInvalid"));
                    networkStatus = answer.optInt("networkStatus");
                }
            } catch (Exception e) {
                Log.e("ConnectActivity", "Provisioning request failed", e);
                runOnUiThread(() -> Toast.makeText(this, "Could not refresh the server list", Toast.LENGTH_LONG).show());
            }
            // Reached after success and failure alike, on the worker thread, so the fragment
            // reloads whatever Information holds.
            serverListFragment.gotProvisiongResponse();
        }).start();
    }

    /** Shows the server being connected to. */
    public void connecting(String serverName, int attempt) {
        serverNameText.setText(serverName);
    }

    public void disConencted(boolean flag) {
        serverNameText.setText("");
    }
}
