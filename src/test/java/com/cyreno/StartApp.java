/*
 * Runs the app once under Robolectric, driven by the steps system property, and prints each screen
 * state to standard output instead of asserting anything.
 */
package com.cyreno;

import android.view.View;
import android.widget.TextView;

import com.app.mabrook_vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app: mvn -q test -Dtest=StartApp [-Dsteps=0,button,...]. Each step taps that row or
 * the connect button; the screen is printed after the start and after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host(null);
        // The wait's result is ignored, so a start that shows neither rows nor a toast within
        // 15000 is still printed.
        host.runUntil(() -> host.rowCount() > 0 || ShadowToast.getLatestToast() != null, 15000);
        print(host, "Started");
        for (String step : System.getProperty("steps", "").split(",")) {
            // With no steps given the property is empty, and split gives one empty string, which
            // is skipped.
            if (step.isEmpty())
                continue;
            if (step.equals("button"))
                host.activity.findViewById(R.id.quick_connect_button).performClick();
            else
                host.tap(Integer.parseInt(step));
            host.runUntil(() -> !host.status().equals("Connecting"), 15000);
            print(host, "After " + step);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void print(Host host, String title) {
        System.out.println(title + ":\nStatus: " + host.status() + " " + text(host.activity.getWindow().getDecorView(), R.id.server_name_text));
        if (host.activity.findViewById(R.id.no_server_text).getVisibility() == View.VISIBLE)
            System.out.println("No server found");
        for (int i = 0; i < host.rowCount(); i++) {
            View row = host.row(i);
            System.out.println(text(row, R.id.position_text) + " " + text(row, R.id.tv_server_name)
                    + (row.findViewById(R.id.connected_text).getVisibility() == View.VISIBLE ? "  [Connected]" : ""));
        }
        // Toasts are not cleared between steps, so this may show one from an earlier step.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
