/*
 * Binds an already protected socket descriptor to a cellular network with Network.bindSocket,
 * checking before and after that the descriptor still names the same socket inode.
 * bindProtectedFdToCellular checks the inode, asks selectCellularNetwork for a non-VPN cellular
 * network with internet, wraps the raw fd in a FileDescriptor through a reflected private field,
 * binds it and compares inodes. Each checked failure logs a reason and returns false instead of
 * throwing. The finally block resets the wrapper's field to -1 and logs whether the descriptor
 * still resolves.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;

/**
 * Экспериментальная привязка protected fd к underlying (cellular) сети.
 * По умолчанию выключена — см. {@link #EXPERIMENTAL_BIND_ENABLED}.
 */
final class UnderlyingNetworkBind {

    private static final String TAG = "VPN_PROSTO_TUN";

    static final boolean EXPERIMENTAL_BIND_ENABLED = false;

    /**
     * Reflected int field that puts a raw fd number into a FileDescriptor; it is null when neither
     * name exists.
     */
    private static Field FD_FIELD;

    static {
        try {
            // Tries "descriptor" first, then "fd"; setAccessible is needed for setInt on the
            // non-public field.
            FD_FIELD = FileDescriptor.class.getDeclaredField("descriptor");
            FD_FIELD.setAccessible(true);
        } catch (Throwable ignored) {
            try {
                FD_FIELD = FileDescriptor.class.getDeclaredField("fd");
                FD_FIELD.setAccessible(true);
            } catch (Throwable ignored2) {
                FD_FIELD = null;
            }
        }
    }

    private UnderlyingNetworkBind() {}

    /**
     * @return true если bindSocket выполнен и inode сохранился после bind
     */
    static boolean bindProtectedFdToCellular(Context context, int fd) {
        // The inode read before binding is the baseline for the same-inode check after binding.
        String inodeBefore = readSockInode(fd);
        Log.i(TAG,
                "UNDERLYING_BIND_BEGIN fd=" + fd
                        + " inode=" + inodeBefore
                        + " fd_valid=" + isValidInode(inodeBefore));

        // Rejects empty, "err" and "none" results, so a closed or unreadable fd never reaches
        // bindSocket.
        if (!isValidInode(inodeBefore)) {
            Log.i(TAG, "UNDERLYING_BIND_FAIL reason=fd_invalid_before_bind fd=" + fd
                    + " inode=" + inodeBefore);
            return false;
        }

        // Checked before any network lookup because the wrapping step below cannot work without
        // the field.
        if (FD_FIELD == null) {
            Log.i(TAG, "UNDERLYING_BIND_FAIL reason=no_fd_field");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.i(TAG, "UNDERLYING_BIND_FAIL reason=no_connectivity_manager");
            return false;
        }

        Network cellular = selectCellularNetwork(cm);
        if (cellular == null) {
            Log.i(TAG, "UNDERLYING_BIND_FAIL reason=no_cellular_network");
            return false;
        }

        // The measured time covers the wrapping and bindSocket, not the network selection above.
        long t0 = System.currentTimeMillis();
        FileDescriptor clone = null;
        try {
            clone = new FileDescriptor();
            // The wrapper carries the caller's own fd number rather than a dup, so the binding
            // applies to the original socket.
            FD_FIELD.setInt(clone, fd);
            cellular.bindSocket(clone);
            long ms = System.currentTimeMillis() - t0;
            String inodeAfter = readSockInode(fd);
            // Success needs the same inode before and after, e.g. 48213 both times; a closed fd
            // would read as err and fail.
            boolean sameInode = inodeBefore.equals(inodeAfter) && isValidInode(inodeAfter);
            Log.i(TAG,
                    "UNDERLYING_BIND_RESULT success=true duration_ms=" + ms
                            + " fd=" + fd
                            + " inode_before=" + inodeBefore
                            + " inode_after=" + inodeAfter
                            + " same_inode=" + sameInode
                            + " fd_valid_after=" + isValidInode(inodeAfter));
            if (!sameInode || !isValidInode(inodeAfter)) {
                Log.i(TAG, "UNDERLYING_BIND_FAIL reason=fd_or_inode_changed_after_bind");
                return false;
            }
            return true;
        } catch (Throwable t) {
            long ms = System.currentTimeMillis() - t0;
            Log.i(TAG,
                    "UNDERLYING_BIND_RESULT success=false duration_ms=" + ms
                            + " fd=" + fd
                            + " err=" + t.getClass().getSimpleName()
                            + " msg=" + String.valueOf(t.getMessage()).replace(' ', '_'));
            Log.i(TAG, "UNDERLYING_BIND_FAIL reason=bindSocket_exception");
            return false;
        } finally {
            // Clone FileDescriptor не должен закрывать внешний protect fd.
            if (clone != null && FD_FIELD != null) {
                try {
                    FD_FIELD.setInt(clone, -1);
                } catch (Throwable ignored) {
                }
            }
            // Runs after both the success and the exception paths to record whether the descriptor
            // still resolves once the wrapper is detached.
            String inodeFinal = readSockInode(fd);
            Log.i(TAG,
                    "UNDERLYING_BIND_FD_OWNERSHIP fd=" + fd
                            + " inode_final=" + inodeFinal
                            + " still_valid=" + isValidInode(inodeFinal));
        }
    }

    /**
     * Scans every network and returns a cellular network with internet that is not a VPN,
     * preferring validated ones; returns null when none qualifies.
     */
    private static Network selectCellularNetwork(ConnectivityManager cm) {
        Network[] networks;
        try {
            networks = cm.getAllNetworks();
        } catch (Throwable t) {
            Log.i(TAG, "UNDERLYING_SELECT fail=getAllNetworks err=" + t.getClass().getSimpleName());
            return null;
        }
        if (networks == null || networks.length == 0) {
            Log.i(TAG, "UNDERLYING_SELECT fail=no_networks");
            return null;
        }

        Network bestValidated = null;
        Network bestAny = null;
        for (Network net : networks) {
            NetworkCapabilities nc;
            try {
                nc = cm.getNetworkCapabilities(net);
            } catch (Throwable ignored) {
                // A network whose capabilities cannot be read is skipped rather than ending the
                // scan.
                continue;
            }
            if (nc == null) {
                continue;
            }
            // VPN networks are dropped first, so the tunnel is not chosen even if it also reports
            // cellular transport.
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                continue;
            }
            if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            boolean validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            Log.i(TAG,
                    "UNDERLYING_SELECT candidate network=" + networkHandle(net)
                            + " cellular=true vpn=false internet=true validated=" + validated);
            // Later validated matches replace earlier ones, while only the first unvalidated match
            // is kept; for [A unvalidated, B validated, C validated] the result is C, and for [A,
            // B] both unvalidated it is A.
            if (validated) {
                bestValidated = net;
            } else if (bestAny == null) {
                bestAny = net;
            }
        }

        Network chosen = bestValidated != null ? bestValidated : bestAny;
        if (chosen == null) {
            Log.i(TAG, "UNDERLYING_SELECT fail=no_cellular_internet");
            return null;
        }
        // Capabilities are read again only to log the validated state of the network actually
        // returned.
        boolean validated = false;
        try {
            NetworkCapabilities nc = cm.getNetworkCapabilities(chosen);
            if (nc != null) {
                validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } catch (Throwable ignored) {
        }
        Log.i(TAG,
                "UNDERLYING_NETWORK_SELECTED network=" + networkHandle(chosen)
                        + " cellular=true validated=" + validated);
        return chosen;
    }

    private static long networkHandle(Network network) {
        try {
            return network.getNetworkHandle();
        } catch (Throwable ignored) {
            // The hash code stands in when the handle call throws, so it only labels log lines.
            return network.hashCode();
        }
    }

    /**
     * Empty, "err" and "none" count as invalid; any other link text, even a non-socket path,
     * counts as valid.
     */
    private static boolean isValidInode(String inode) {
        return inode != null && !inode.isEmpty()
                && !inode.startsWith("err") && !"none".equals(inode);
    }

    private static String readSockInode(int fd) {
        try {
            // A socket links as "socket:[N]", and the 8-character prefix is removed, e.g.
            // "socket:[48213]" gives "48213"; other targets return whole with spaces as
            // underscores.
            String link = Os.readlink(new File("/proc/self/fd/" + fd).getAbsolutePath());
            if (link != null && link.startsWith("socket:[")) {
                int end = link.indexOf(']');
                if (end > 8) {
                    return link.substring(8, end);
                }
            }
            return link != null ? link.replace(' ', '_') : "none";
        } catch (Throwable t) {
            return "err";
        }
    }
}
