/*
 * Looks up the profile named by the intent extra, asks the system for VPN consent when needed, and
 * starts OpenVPNService with that profile's UUID. When consent is already held it calls its own
 * result handler directly, so both paths meet in onActivityResult. The activity finishes on every
 * path.
 */
package com.cyreno.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/** Starts the VPN service with the profile named by the UUID extra, once the user allowed the VPN. */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.madeena.Durai.shortcutProfileUUID";
    /**
     * Matched in onActivityResult; any other code, or a refused consent, starts nothing.
     */
    private static final int START_VPN_PROFILE = 70;
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        // prepare returns null when this app already holds VPN consent, and otherwise returns the
        // intent of the system's consent dialog.
        Intent consent = VpnService.prepare(this);
        // Without a profile the activity finishes without asking for consent.
        if (profile == null)
            finish();
        else if (consent != null)
            startActivityForResult(consent, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(intent);
        }
        finish();
    }
}
