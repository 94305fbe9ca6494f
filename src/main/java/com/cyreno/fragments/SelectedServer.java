/*
 * Carries one chosen server's connection values in public fields; the SNI list is kept by
 * reference.
 */
package com.cyreno.fragments;

import java.util.ArrayList;

public class SelectedServer {
    public String ip;
    public int port;
    public int protocol;
    public ArrayList<String> sniList;
    public String cert;

    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
