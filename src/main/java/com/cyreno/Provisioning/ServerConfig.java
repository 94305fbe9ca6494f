/*
 * Turns the answer's servers array into ServerDetails objects, keeping array order.
 */
package com.cyreno.Provisioning;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The parsed provisioning answer. */
public class ServerConfig {
    public ArrayList<ServerDetails> servers = new ArrayList<>();

    public ServerConfig(JSONObject answer) throws JSONException {
        // A missing or non-array servers field gives an empty list, while a single bad entry
        // throws and aborts the whole parse.
        JSONArray list = answer.optJSONArray("servers");
        for (int i = 0; list != null && i < list.length(); i++)
            servers.add(new ServerDetails(list.getJSONObject(i)));
    }
}
