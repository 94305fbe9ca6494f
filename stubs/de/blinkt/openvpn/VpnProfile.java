// Stand-in for the OpenVPN library's profile: only the members this app and the stand-ins use.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
