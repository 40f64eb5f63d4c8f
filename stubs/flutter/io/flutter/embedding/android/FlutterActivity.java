/*
 * Stand-in for the Flutter engine's FlutterActivity: a plain Activity with no engine, so that the
 * app's MainActivity builds and starts without Flutter.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
