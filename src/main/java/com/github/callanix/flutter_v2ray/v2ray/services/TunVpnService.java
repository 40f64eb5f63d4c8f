/*
 * Wraps the platform's socket protection: each call is first protected by VpnService, then
 * recorded and, when enabled, bound, and the platform's result is passed back unchanged.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import android.net.VpnService;

/**
 * VPN service: each socket that the core asks to protect is reported by {@link ProtectSocketDiag}
 * and, behind {@link UnderlyingNetworkBind#EXPERIMENTAL_BIND_ENABLED}, bound to the cellular network.
 */
public class TunVpnService extends VpnService {

    @Override
    public boolean protect(int socket) {
        boolean result = super.protect(socket);
        // Recorded even when super.protect returns false.
        ProtectSocketDiag.onProtectedSync(socket, result, System.currentTimeMillis());
        if (UnderlyingNetworkBind.EXPERIMENTAL_BIND_ENABLED) {
            UnderlyingNetworkBind.bindProtectedFdToCellular(this, socket);
        }
        return result;
    }
}
