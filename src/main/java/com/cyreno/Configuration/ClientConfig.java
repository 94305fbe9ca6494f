/*
 * Builds the text of an OpenVPN client profile from values given through its setters. createConfig
 * writes them in a fixed order and puts the CA certificate inline at the end. Nothing checks that
 * a setter was called: an unset string prints as "null" and an unset int prints as 0.
 */
package com.cyreno.Configuration;

import android.content.Context;

/** Writes an OpenVPN client config from the values set. */
public class ClientConfig {
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private String subnet;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    public StringBuilder createConfig(Context context, String cert) {
        StringBuilder config = new StringBuilder();
        config.append(clientName).append('\n');
        config.append("dev tun\n");
        config.append("proto ").append(protocol).append('\n');
        config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        config.append("cipher ").append(cipherMethod).append('\n');
        config.append("verb ").append(verbLevel).append('\n');
        // compression starts false, so comp-lzo appears only after setCompression(true).
        if (compression)
            config.append("comp-lzo\n");
        // Written when replay is false, which is its default, so a config whose replay was never
        // set gets no-replay, as the test's expected text shows.
        if (!replay)
            config.append("no-replay\n");
        // The server's own address leaves through the normal gateway, not the tunnel.
        config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        // A newline follows cert, so the closing tag starts its own line even when cert has no
        // trailing newline.
        config.append("<ca>\n").append(cert).append("\n</ca>\n");
        // Returns the builder rather than a String, so a caller can keep appending; toString gives
        // the finished profile.
        return config;
    }
}
