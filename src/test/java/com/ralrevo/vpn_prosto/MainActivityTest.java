/*
 * Checks that the app's launch intent, read from the package manager by Phone.launch, starts
 * MainActivity and brings it to the resumed state under Robolectric.
 */
package com.ralrevo.vpn_prosto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchIntentStartsMainActivityUpToResumed() throws Exception {
        Activity activity = Phone.launch();
        assertEquals(MainActivity.class, activity.getClass());
        assertTrue(activity.isResumed());
    }
}
