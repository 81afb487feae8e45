// Stand-in for Flutter's FlutterActivity (the host that loads this code is not served here):
// an Activity whose onCreate creates a FlutterEngine and calls configureFlutterEngine. No Dart runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  lateinit var flutterEngine: FlutterEngine
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine()
    configureFlutterEngine(flutterEngine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
