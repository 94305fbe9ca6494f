/*
 * Reads one server entry. name, ip, port and protocol are required, and getString or getInt throws
 * JSONException when they are missing or of the wrong type. sniList and certificate are optional.
 * isSelected is the only state that changes after construction.
 */
package com.cyreno.Provisioning;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** One server of the provisioning answer. */
public class ServerDetails {
    public boolean isSelected = false;
    private final String name;
    private final String ip;
    private final int port;
    private final int protocol;
    private final ArrayList<String> sniList = new ArrayList<>();
    private final String certificate;

    public ServerDetails(JSONObject server) throws JSONException {
        name = server.getString("name");
        ip = server.getString("ip");
        port = server.getInt("port");
        protocol = server.getInt("protocol");
        // A missing sniList leaves the list empty rather than null.
        JSONArray snis = server.optJSONArray("sniList");
        for (int i = 0; snis != null && i < snis.length(); i++)
            sniList.add(snis.getString(i));
        // optString does not throw when the certificate is absent.
        certificate = server.optString("certificate");
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes show here too.
     */
    public ArrayList<String> getSniList() {
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
