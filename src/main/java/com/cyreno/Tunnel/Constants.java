/*
 * Holds the VPN profile name as one shared constant.
 */
package com.cyreno.Tunnel;

public class Constants {
    public static final String VPN_PROFILE_NAME = "vpn_profile";
}
