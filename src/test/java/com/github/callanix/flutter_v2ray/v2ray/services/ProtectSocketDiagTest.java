/*
 * Drives TunVpnService.protect under Robolectric with the descriptor numbers of real JVM sockets,
 * then checks the last message logged under the tag VPN_PROSTO_TUN. One test expects the full line
 * for a loopback connection, with inode, both ends and a valid descriptor. The other expects the
 * error forms for a socket with no peer and for a number that names no open descriptor.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertTrue;

import host.Phone;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProtectSocketDiagTest {

    /**
     * JUnit builds a new test object for each test, so each test gets a fresh service.
     */
    private final TunVpnService vpn = Robolectric.setupService(TunVpnService.class);

    @Test
    public void protectLogsConnectedSocket() throws Exception {
        try (ServerSocketChannel server = Phone.loopbackServer();
                SocketChannel socket = SocketChannel.open(server.getLocalAddress())) {
            int fd = Phone.fd(socket);
            boolean result = vpn.protect(fd);
            // For a socket the /proc link reads like socket:[48213], so stripping the non-digits
            // gives 48213, the inode the log line must show.
            String link = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
            InetSocketAddress local = (InetSocketAddress) socket.getLocalAddress();
            InetSocketAddress remote = (InetSocketAddress) server.getLocalAddress();
            String line = lastLog();
            assertTrue(line, line.matches("XRAY_PROTECT_RESULT fd=" + fd + " result=" + result
                    + " ts=\\d+ inode=" + link.replaceAll("\\D", "")
                    + " local=127.0.0.1:" + local.getPort()
                    + " remote=127.0.0.1:" + remote.getPort() + " fd_state=VALID"));
        }
    }

    @Test
    public void protectLogsUnconnectedSocketAndClosedNumber() throws Exception {
        try (SocketChannel socket = SocketChannel.open()) {
            vpn.protect(Phone.fd(socket));
            assertTrue(lastLog(), lastLog().contains(" remote=ENOTCONN_OR_ERR:ENOTCONN fd_state=VALID"));
        }
        // Integer.MAX_VALUE names no open descriptor, so its /proc link can't be read and the line
        // takes the error forms for inode and descriptor state.
        vpn.protect(Integer.MAX_VALUE);
        assertTrue(lastLog(), lastLog().contains(" inode=err "));
        assertTrue(lastLog(), lastLog().endsWith(" fd_state=INVALID"));
    }

    private static String lastLog() {
        // Takes the newest message; with nothing logged under the tag, get(-1) throws instead of
        // returning.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VPN_PROSTO_TUN");
        return logs.get(logs.size() - 1).msg;
    }
}
