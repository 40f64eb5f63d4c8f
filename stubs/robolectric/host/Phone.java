/*
 * Android's host for the app, played by Robolectric: does what a phone does when the user taps the
 * app. Started by `mvn -q test -Dtest=Phone`; Logcat goes to the console.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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
    }

    /** Starts the activity of the app's launch intent up to resumed. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
