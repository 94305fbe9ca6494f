/*
 * Holds one tunnel's settings in plain fields set one by one. Only the local port, the remote
 * address and port, and the SNI can be read back. No value is checked, so any field left unset
 * keeps its Java default.
 */
package com.cyreno.Tunnel;

/** Settings of one local TLS tunnel. */
public class Config {
    private String localIp;
    private int localPort;
    private int clientChildCount;
    private int clientMppc;
    private String remoteIp;
    private int remotePort;
    private String sni;

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setClientChildCount(int clientChildCount) {
        this.clientChildCount = clientChildCount;
    }

    public void setClientMppc(int clientMppc) {
        this.clientMppc = clientMppc;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }
}
