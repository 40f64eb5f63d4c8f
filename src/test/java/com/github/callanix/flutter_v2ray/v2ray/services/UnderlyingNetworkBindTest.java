/*
 * Checks which network UnderlyingNetworkBind.bindProtectedFdToCellular binds a descriptor to. The
 * networks are registered on Robolectric's ConnectivityManager shadow, and binds are counted on
 * each network's shadow. Every test starts from an empty list, adds networks through add, and
 * reads outcomes from the return value, the bind counts and the VPN_PROSTO_TUN log.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import host.Phone;

import java.nio.channels.SocketChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class UnderlyingNetworkBindTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The networks registered on this shadow are the ones the tests offer to the code under test.
     */
    private final ShadowConnectivityManager connectivity =
            shadowOf(context.getSystemService(ConnectivityManager.class));

    @Before
    public void clearNetworks() {
        connectivity.clearAllNetworks();
    }

    @Test
    public void bindsToValidatedCellularNetwork() throws Exception {
        // Each decoy misses one requirement: 1 is Wi-Fi, 2 also carries the VPN transport, 3 lacks
        // INTERNET and 4 lacks VALIDATED. That leaves 5 as the only cellular network with both
        // capabilities and no VPN transport.
        Network[] networks = {
            add(1, new int[] {TRANSPORT_WIFI}, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED),
            add(2, new int[] {TRANSPORT_VPN, TRANSPORT_CELLULAR}, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED),
            add(3, new int[] {TRANSPORT_CELLULAR}, NET_CAPABILITY_VALIDATED),
            add(4, new int[] {TRANSPORT_CELLULAR}, NET_CAPABILITY_INTERNET),
            add(5, new int[] {TRANSPORT_CELLULAR}, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED),
        };
        try (SocketChannel socket = SocketChannel.open()) {
            assertTrue(UnderlyingNetworkBind.bindProtectedFdToCellular(context, Phone.fd(socket)));
        }
        for (Network network : networks) {
            // Network 5 must hold exactly one bound socket and every other network none, so a
            // single bind goes to the qualifying network.
            assertEquals(network == networks[4] ? 1 : 0, shadowOf(network).boundSocketCount());
        }
    }

    @Test
    public void failsWithoutCellularNetworkOrOpenDescriptor() throws Exception {
        add(1, new int[] {TRANSPORT_WIFI}, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED);
        // The socket is open here, so the only thing missing is a cellular network.
        try (SocketChannel socket = SocketChannel.open()) {
            assertFalse(UnderlyingNetworkBind.bindProtectedFdToCellular(context, Phone.fd(socket)));
        }
        assertTrue(logged("UNDERLYING_BIND_FAIL reason=no_cellular_network"));

        // A qualifying network now exists, so with a number that names no open descriptor the
        // failure can only come from the descriptor, and nothing may be bound.
        Network cellular = add(2, new int[] {TRANSPORT_CELLULAR}, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED);
        assertFalse(UnderlyingNetworkBind.bindProtectedFdToCellular(context, Integer.MAX_VALUE));
        assertTrue(logged("UNDERLYING_BIND_FAIL reason=fd_invalid_before_bind"));
        assertEquals(0, shadowOf(cellular).boundSocketCount());
    }

    private Network add(int netId, int[] transports, int... capabilities) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(nc).addTransportType(transport);
        }
        for (int capability : capabilities) {
            shadowOf(nc).addCapability(capability);
        }
        connectivity.addNetwork(network, null);
        connectivity.setNetworkCapabilities(network, nc);
        return network;
    }

    private static boolean logged(String start) {
        // Searches every message under the tag, not only the last, and compares prefixes, so any
        // text after the reason is not checked.
        return ShadowLog.getLogsForTag("VPN_PROSTO_TUN").stream().anyMatch(item -> item.msg.startsWith(start));
    }
}
