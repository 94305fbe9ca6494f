/*
 * Wraps the app's private "mabrook_vpn" preferences file. It holds the connection state, the
 * connected server's name, two account flags and an optional provisioning URL override. Every
 * setter uses apply, so values are readable in this process at once while the disk write follows.
 * The test helper writes provisioning_url into this same file to redirect provisioning.
 */
package com.cyreno.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyreno.NewDashboard.ConnectActivity;

public class PrefManager {
    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_CONNECTION_WITH_SERVER = "connection_with_server";
    private static final String KEY_VALIDITY_EXPIRED = "validity_expired";
    private static final String KEY_PASSWORD_INVALID = "password_invalid";
    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("mabrook_vpn", Context.MODE_PRIVATE);
    }

    /**
     * The state is stored by enum name. With nothing stored the result is NOT_CONNECTED, and a
     * stored name matching no constant makes valueOf throw IllegalArgumentException.
     */
    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        return ConnectActivity.VPN_CONNECTION_STATE.valueOf(preferences.getString(KEY_CONNECTION_STATE,
                ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE state) {
        preferences.edit().putString(KEY_CONNECTION_STATE, state.name()).apply();
    }

    public String getConnectionWithServer() {
        // Empty string when no server name is stored; the disconnect test expects exactly this.
        return preferences.getString(KEY_CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String serverName) {
        preferences.edit().putString(KEY_CONNECTION_WITH_SERVER, serverName).apply();
    }

    public boolean isValidityExpired() {
        return preferences.getBoolean(KEY_VALIDITY_EXPIRED, false);
    }

    public boolean isPasswordInvalid() {
        return preferences.getBoolean(KEY_PASSWORD_INVALID, false);
    }

    /** Keeps the account flags of the last provisioning answer. */
    public void setAccountFlags(boolean validityExpired, boolean passwordInvalid) {
        // Both flags go in one edit, so they are stored together.
        preferences.edit().putBoolean(KEY_VALIDITY_EXPIRED, validityExpired)
                .putBoolean(KEY_PASSWORD_INVALID, passwordInvalid).apply();
    }

    /** A URL stored under "provisioning_url" takes the place of the built-in one. */
    public String getProvisioningUrl(String defaultUrl) {
        return preferences.getString("provisioning_url", defaultUrl);
    }
}
