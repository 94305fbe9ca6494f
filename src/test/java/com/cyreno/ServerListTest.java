/*
 * Robolectric tests of the server list screen. Each test starts a Host on a canned provisioning
 * answer and waits for the list rows. It then checks row text, logos, the status text and the
 * no-server message. The answer array itself is handed to Host, so replacing answer[0] changes
 * what later fetches return, and the refresh test relies on this.
 */
package com.cyreno;

import static com.cyreno.Host.answer;
import static com.cyreno.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.mabrook_vpn.R;
import com.cyreno.NewDashboard.ConnectActivity;
import com.cyreno.utilities.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * One element only. The first argument of answer is extra text placed in the answer, empty
     * here; the network-status test passes a field there.
     */
    private final String[] answer = {answer("", server("Etisalat WiFi", 1, 1), server("Du", 1, 1), server("Other", 1, 1))};
    private Host host;

    private void start(int rows) throws Exception {
        host = new Host(answer);
        // Fails the test if the row count is not reached within the 5000 limit used throughout.
        assertTrue(host.runUntil(() -> host.rowCount() == rows, 5000));
    }

    private String text(int row, int id) {
        return ((TextView) host.row(row).findViewById(id)).getText().toString();
    }

    private int logo(int row) {
        // Compares drawables by the resource id Robolectric records they were loaded from, so the
        // asserts can match against R.drawable ids.
        return shadowOf(((ImageView) host.row(row).findViewById(R.id.server_logo)).getDrawable()).getCreatedFromResId();
    }

    private int noServerText() {
        return host.activity.findViewById(R.id.no_server_text).getVisibility();
    }

    @Test
    public void startDrawsTheProvisionedServers() throws Exception {
        start(3);
        assertEquals("Not Connnected", host.status());
        assertEquals("1 Du", text(1, R.id.position_text) + " " + text(1, R.id.tv_server_name));
        assertEquals(R.drawable.etisalat_wifi, logo(0));
        assertEquals(R.drawable.du, logo(1));
        // A server name without its own logo, here Other, falls back to the default flag.
        assertEquals(R.drawable.default_flag, logo(2));
        assertEquals(View.GONE, host.row(0).findViewById(R.id.connected_text).getVisibility());
        assertEquals(View.GONE, noServerText());
    }

    @Test
    public void swipeAndRefreshButtonFetchTheListAgain() throws Exception {
        start(3);
        // Drops to one server first, so the later count of two shows that the button fetched the
        // new answer.
        assertTrue(host.refresh("", server("Du", 1, 1)));
        answer[0] = answer("", server("Du", 1, 1), server("Other", 1, 1));
        View button = host.activity.findViewById(R.id.floating_action_button);
        SwipeRefreshLayout swipe = host.activity.findViewById(R.id.swipe_refresh_layout);
        button.performClick();
        // The click starts the spinner at once, but the rows update later, hence the wait.
        assertTrue(swipe.isRefreshing());
        assertTrue(host.runUntil(() -> host.rowCount() == 2, 5000));

        // Within 3 s of the last refresh, and while not disconnected, the button does nothing.
        button.performClick();
        assertFalse(swipe.isRefreshing());
        // Advancing the main looper clock by 3 s passes the limit named above, so only the
        // connection state can still block the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        new PrefManager(host.app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);
        button.performClick();
        assertFalse(swipe.isRefreshing());
        new PrefManager(host.app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        button.performClick();
        assertTrue(swipe.isRefreshing());
    }

    @Test
    public void emptyOrMissingAnswers() throws Exception {
        start(3);
        assertTrue(host.refresh(""));
        assertEquals(View.VISIBLE, noServerText());
        assertTrue(host.refresh("", server("Du", 1, 1)));
        // Points provisioning at local port 1, so the next fetch fails instead of reading the
        // canned answer.
        host.app.getSharedPreferences("mabrook_vpn", Context.MODE_PRIVATE).edit().putString("provisioning_url", "http://127.0.0.1:1/").commit();
        host.fragment().onRefresh();
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals("Could not refresh the server list", ShadowToast.getTextOfLatestToast());
        // A failed fetch keeps the one row from the last good answer and leaves the no-server
        // message hidden.
        assertEquals(1, host.rowCount());
        assertEquals(View.GONE, noServerText());
    }

    @Test
    public void networkStatusOneLeavesSocialServersOut() throws Exception {
        // With networkStatus 1 the Social Calls server is dropped, leaving only Du as row 0.
        answer[0] = answer("\"networkStatus\":1,", server("Social Calls", 1, 1), server("Du", 1, 1));
        start(1);
        assertEquals("Du", text(0, R.id.tv_server_name));
    }
}
