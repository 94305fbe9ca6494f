// Stand-in for the OpenVPN library's config parser: reads the directives of a client config and
// the remote, protocol and name of the profile it makes.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.matches("<[a-z-]+>")) {
                // An inline block such as <ca> ... </ca> is one option.
                String end = "</" + line.substring(1);
                StringBuilder block = new StringBuilder();
                while ((line = lines.readLine()) != null && !line.trim().equals(end))
                    block.append(line).append('\n');
                options.put(end.substring(2, end.length() - 1), new String[]{block.toString()});
            } else {
                // Splits on whitespace alone, unlike the library's parser, which keeps quoted
                // arguments whole.
                String[] words = line.split("\\s+");
                options.put(words[0], words);
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2)
            throw new IOException("No remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        String[] proto = options.get("proto");
        profile.mUseUdp = proto == null || proto[1].startsWith("udp");
        return profile;
    }
}
