/*
 * Android's host for the app, played by Robolectric: does what a phone does when the user taps the
 * app, then what the VPN core does when it asks the VPN service to protect its sockets. Started by
 * `mvn -q test -Dtest=Phone`; Logcat goes to the console.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.github.callanix.flutter_v2ray.v2ray.services.TunVpnService;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void tapApp() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = launch();
        System.out.println("running: " + activity.getClass().getName()
                + (activity.isResumed() ? " resumed" : " not resumed"));

        TunVpnService vpn = Robolectric.setupService(TunVpnService.class);
        try (ServerSocketChannel server = loopbackServer();
                SocketChannel connected = SocketChannel.open(server.getLocalAddress());
                SocketChannel unconnected = SocketChannel.open()) {
            vpn.protect(fd(connected));
            vpn.protect(fd(unconnected));
        }
    }

    /** Starts the activity of the app's launch intent up to resumed. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static ServerSocketChannel loopbackServer() throws Exception {
        return ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    /** The descriptor number behind a JVM socket, as the VPN core hands it to protect(). */
    public static int fd(SocketChannel channel) throws Exception {
        Method method = channel.getClass().getMethod("getFDVal");
        method.setAccessible(true);
        return (int) method.invoke(channel);
    }
}
