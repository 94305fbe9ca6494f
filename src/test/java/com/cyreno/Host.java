/*
 * Plays the device's part around ConnectActivity under Robolectric. It points provisioning at a
 * local HTTP server and binds OpenVPNService for the app. In runUntil it acts as the system: it
 * builds LaunchVPN from launched intents, grants VPN consent and delivers started service intents.
 * Started activities and services are acted on only inside runUntil, so any step that needs them
 * must call it. Tests read the screen through status, rowCount and row, and act through tap,
 * refresh and the activity controller.
 */
package com.cyreno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.mabrook_vpn.R;
import com.cyreno.NewDashboard.ConnectActivity;
import com.cyreno.Tunnel.LaunchVPN;
import com.cyreno.fragments.ServerListFragment;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The device's part under Robolectric: binds and starts what the app asks for, reads the screen. */
public class Host {
    /**
     * Every preference, bind and started intent of the app goes through this application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per Host and returned on bind, so the service the app binds to and the one
     * tests inspect are the same object.
     */
    public final ServiceController<OpenVPNService> service = Robolectric.buildService(OpenVPNService.class).create();
    public final ActivityController<ConnectActivity> controller;
    public final ConnectActivity activity;
    /**
     * Captured when LaunchVPN is started and left null when no connection was launched, which
     * tests assert.
     */
    public String launchedProfileUuid;
    /**
     * Shared with the test, which may replace element 0 before later requests.
     */
    private final String[] answer;
    private LaunchVPN launchVpn;

    /** Starts ConnectActivity; a non-null answer is served in place of the provisioning server. */
    public Host(String[] answer) throws IOException {
        this.answer = answer;
        // commit writes synchronously, and it happens before setup, so the request sent in
        // onCreate already goes to the local server. A null answer keeps the built-in URL.
        if (answer != null)
            app.getSharedPreferences("mabrook_vpn", Context.MODE_PRIVATE).edit().putString("provisioning_url", serve(answer)).commit();
        // A bindService call for OpenVPNService then receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.get().onBind(null));
        // setup runs create, start and resume, so the provisioning request is already under way
        // when the constructor returns.
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
    }

    /** Serves answer[0], as it is at each request, on a free port; returns its URL. */
    private static String serve(String[] answer) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read at each request, so a change to answer[0] is served by the next request.
            byte[] body = answer[0].getBytes();
            // Status 200 with the exact body length, after which the body is written and the
            // exchange closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static String answer(String flags, String... servers) {
        // For example, answer("", s) gives {"servers":[s]}; non-empty flags must end in a comma.
        return "{" + flags + "\"servers\":[" + String.join(",", servers) + "]}";
    }

    public static String server(String name, int port, int protocol) {
        return "{\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":" + protocol
                + ",\"sniList\":[\"vpn.example.com\"],\"certificate\":\"CERT\"}";
    }

    /** Serves a new answer and refreshes as a swipe does; says whether the list then shows it. */
    public boolean refresh(String flags, String... servers) throws InterruptedException {
        answer[0] = answer(flags, servers);
        // Calls onRefresh as a swipe would, and the new answer is fetched from the updated array.
        fragment().onRefresh();
        return runUntil(() -> rowCount() == servers.length, 5000);
    }

    /** Runs the app until the condition holds or the time is up; says whether it held. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls about every 20 ms of wall time until the deadline.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            // Advances the main looper by 20 ms, so posted UI work and delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each started activity is taken once. Building LaunchVPN may start the consent
            // activity, which a later pass picks up and answers.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && new ComponentName(app, LaunchVPN.class).equals(started.getComponent())) {
                launchedProfileUuid = started.getStringExtra(LaunchVPN.EXTRA_KEY);
                launchVpn = Robolectric.buildActivity(LaunchVPN.class, started).create().get();
            } else if (started != null) {
                // The system's VPN consent: the user allows it.
                shadowOf(launchVpn).receiveResult(started, Activity.RESULT_OK, null);
            }
            Intent startedService = shadowOf(app).getNextStartedService();
            if (startedService != null)
                service.withIntent(startedService).startCommand(0, 1);
            // Checked after both deliveries, so the condition sees their effects.
            if (condition.getAsBoolean())
                return true;
            // The condition is tested before the deadline, so even a zero wait runs one full pass.
            if (System.currentTimeMillis() > end)
                return false;
        }
    }

    public ServerListFragment fragment() {
        // The fragment that onCreate added to fragment_container.
        return (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public String status() {
        return activity.connect_text.getText().toString();
    }

    public int rowCount() {
        return ((RecyclerView) activity.findViewById(R.id.list_view_server_list)).getAdapter().getItemCount();
    }

    /** The row at position as the list's adapter draws it, on screen or scrolled off. */
    public View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        // A fresh holder of view type 0 bound at position shows the adapter's data even for rows
        // that are not laid out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    public void tap(int row) {
        // Clicks connect_layout on that freshly bound view, which runs whatever listener the
        // adapter bound for this position.
        row(row).findViewById(R.id.connect_layout).performClick();
    }
}
