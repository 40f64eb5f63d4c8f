/*
 * Defines an Android activity that takes all its Flutter hosting behavior from FlutterActivity,
 * adding nothing of its own.
 */
package com.ralrevo.vpn_prosto

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
