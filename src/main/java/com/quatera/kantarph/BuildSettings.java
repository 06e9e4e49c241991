/*
 * Holds one constant flag for build-time choices; since it is static final, changing it needs a
 * rebuild.
 */
package com.quatera.kantarph;

public class BuildSettings {
    /**
     * Shows the debug controls (stop/start, force sync, VPN toggle, running timer).
     */
    public static final boolean debugUI = true;
}
