/*
 * Stand-in for the socket system calls behind android.system.Os (libcore.io.Linux), whose natives
 * are empty under Robolectric: readlink, dup, getsockname, getpeername and close make the real Linux
 * calls, through java.nio.file and JNA. Robolectric's ShadowLinux keeps the other calls.
 */
package host;

import android.system.ErrnoException;
import android.system.OsConstants;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotLinkException;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxSockets extends ShadowLinux {

    /** The C library; a failed call returns -1 and leaves errno for Native.getLastError. */
    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int dup(int fd);

        int close(int fd);

        int getsockname(int fd, byte[] addr, IntByReference len);

        int getpeername(int fd, byte[] addr, IntByReference len);
    }

    private static final Field FD;

    static {
        try {
            FD = FileDescriptor.class.getDeclaredField("fd");
            FD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (NoSuchFileException e) {
            throw new ErrnoException("readlink", OsConstants.ENOENT);
        } catch (NotLinkException e) {
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        } catch (IOException e) {
            // Any other I/O failure, such as a permission error, is reported as EIO here, whereas
            // Android's readlink reports the errno the kernel gave.
            throw new ErrnoException("readlink", OsConstants.EIO);
        }
    }

    @Implementation
    protected FileDescriptor dup(FileDescriptor oldFd) throws ErrnoException {
        FileDescriptor copy = new FileDescriptor();
        set(copy, check("dup", LibC.C.dup(get(oldFd))));
        return copy;
    }

    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        int number = get(fd);
        // As on Android, the object no longer names the number once it is closed.
        set(fd, -1);
        check("close", LibC.C.close(number));
    }

    @Implementation
    protected SocketAddress getsockname(FileDescriptor fd) throws ErrnoException {
        byte[] sa = new byte[128];
        check("getsockname", LibC.C.getsockname(get(fd), sa, new IntByReference(sa.length)));
        return address(sa);
    }

    @Implementation
    protected SocketAddress getpeername(FileDescriptor fd) throws ErrnoException {
        byte[] sa = new byte[128];
        check("getpeername", LibC.C.getpeername(get(fd), sa, new IntByReference(sa.length)));
        return address(sa);
    }

    private static int check(String name, int result) throws ErrnoException {
        if (result < 0) {
            throw new ErrnoException(name, Native.getLastError());
        }
        return result;
    }

    /** A sockaddr of AF_INET or AF_INET6 as an InetSocketAddress; other families give null. */
    private static SocketAddress address(byte[] sa) {
        int family = ByteBuffer.wrap(sa).order(ByteOrder.nativeOrder()).getShort(0);
        int port = ByteBuffer.wrap(sa).order(ByteOrder.BIG_ENDIAN).getShort(2) & 0xffff;
        try {
            if (family == OsConstants.AF_INET) {
                return new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(sa, 4, 8)), port);
            }
            if (family == OsConstants.AF_INET6) {
                // The IPv6 scope id in bytes 24 to 27 is dropped here, whereas Android keeps it in
                // the returned address.
                return new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(sa, 8, 24)), port);
            }
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        // Other families, such as AF_UNIX, give null here, whereas Android returns a socket
        // address for them.
        return null;
    }

    private static int get(FileDescriptor fd) {
        try {
            return FD.getInt(fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(FileDescriptor fd, int value) {
        try {
            FD.setInt(fd, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
