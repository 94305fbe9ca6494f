// Stand-in for the OpenVPN library's profile store: keeps profiles by UUID and saves them in the
// app's files.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static ProfileManager instance;
    private static VpnProfile connectedProfile;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getStringSet("vpnlist", new HashSet<String>())) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, uuid)))) {
                    instance.addProfile((VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /**
     * Keeps the connected profile only in this static field, whereas the library's version also
     * writes its UUID to preferences as the last connected profile.
     */
    public static synchronized void setConnectedVpnProfile(Context context, VpnProfile profile) {
        connectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }

    private static File file(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values())
            if (profile.mName.equals(name))
                return profile;
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile.getUUID().toString())))) {
            out.writeObject(profile);
        }
    }

    public void saveProfileList(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }
}
