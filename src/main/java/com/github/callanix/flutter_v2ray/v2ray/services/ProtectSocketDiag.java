/*
 * Logs one diagnostic line after a socket descriptor has gone through protect. onProtectedSync
 * reads the socket inode from the /proc/self/fd link, takes a local and remote address snapshot on
 * a dup of the descriptor, and logs both with the protect result and timestamp. The raw int is
 * wrapped in a FileDescriptor by writing a private int field that the static block looks up once
 * by reflection. Failures in these lookups become text in the log line rather than exceptions.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Диагностика protect через {@link Os} (readlink inode).
 */
final class ProtectSocketDiag {

    private static final String TAG = "VPN_PROSTO_TUN";

    /**
     * Reflected int field used to store a raw fd number in a FileDescriptor; it stays null when
     * neither name exists, and then setFdInt throws.
     */
    private static Field FD_FIELD;

    static {
        try {
            // Tries "descriptor" first and falls back to "fd"; setAccessible lets setInt write the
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

    private ProtectSocketDiag() {}

    static void onProtectedSync(int fd, boolean result, long ts) {
        String inode = readSockInode(fd);
        String snap = snapViaDup(fd);
        String fdState;
        // A readlink failure gives "err" and a null link gives "none"; any other link, including a
        // non-socket path, counts as VALID.
        if (inode.startsWith("err") || "none".equals(inode)) {
            fdState = "INVALID";
        } else {
            fdState = "VALID";
        }
        Log.i(TAG,
                "XRAY_PROTECT_RESULT fd=" + fd
                        + " result=" + result
                        + " ts=" + ts
                        + " inode=" + inode
                        + " " + snap
                        + " fd_state=" + fdState);
    }

    /** Снимок адресов сокета через dup; копия закрывается, исходный fd не трогается. */
    private static String snapViaDup(int fd) {
        FileDescriptor clone = null;
        try {
            // The wrapper is never closed. If the reflected field is missing, setFdInt throws here
            // and the outer catch reports snap_err=IllegalStateException.
            FileDescriptor src = new FileDescriptor();
            setFdInt(src, fd);
            clone = Os.dup(src);
            String local;
            try {
                local = formatSa(Os.getsockname(clone));
            } catch (ErrnoException e) {
                local = "err:" + errnoName(e.errno);
            }
            String remote;
            try {
                remote = formatSa(Os.getpeername(clone));
            } catch (ErrnoException e) {
                // An unconnected socket makes getpeername fail with ENOTCONN, which is why the
                // label names it.
                remote = "ENOTCONN_OR_ERR:" + errnoName(e.errno);
            }
            return "local=" + local + " remote=" + remote;
        } catch (Throwable t) {
            // Catches failures of the wrapping or of dup itself, such as an ErrnoException when
            // the fd is already closed, and reports them by class name.
            return "snap_err=" + t.getClass().getSimpleName();
        } finally {
            if (clone != null) {
                try {
                    Os.close(clone);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void setFdInt(FileDescriptor fd, int value) throws Exception {
        if (FD_FIELD == null) {
            throw new IllegalStateException("no_fd_field");
        }
        FD_FIELD.setInt(fd, value);
    }

    private static String formatSa(SocketAddress sa) {
        if (sa instanceof InetSocketAddress) {
            InetSocketAddress isa = (InetSocketAddress) sa;
            InetAddress a = isa.getAddress();
            String h = a != null ? a.getHostAddress() : isa.getHostString();
            return h + ":" + isa.getPort();
        }
        return String.valueOf(sa);
    }

    private static String errnoName(int errno) {
        if (errno == OsConstants.ENOTCONN) return "ENOTCONN";
        if (errno == OsConstants.EBADF) return "EBADF";
        if (errno == OsConstants.EINVAL) return "EINVAL";
        // Unlisted codes print as E plus the number, e.g. errno 13 gives E13.
        return "E" + errno;
    }

    private static String readSockInode(int fd) {
        try {
            String link = Os.readlink(new File("/proc/self/fd/" + fd).getAbsolutePath());
            // Sockets link as "socket:[N]", and the 8-character prefix is cut off, e.g.
            // "socket:[48213]" has ']' at 13 and yields "48213".
            if (link != null && link.startsWith("socket:[")) {
                int end = link.indexOf(']');
                if (end > 8) {
                    return link.substring(8, end);
                }
            }
            // A non-socket target comes back whole with spaces turned into underscores, so it
            // stays one token in the log line.
            return link != null ? link.replace(' ', '_') : "none";
        } catch (Throwable t) {
            return "err";
        }
    }
}
