/*
 * Holds a request-type enum whose one value is SELECTED_SERVER.
 */
package com.cyreno.utilities;

public class CredentialCheck {
    public enum RequestType {
        SELECTED_SERVER
    }
}
