// Stand-in for Flutter's host activity (not served here).
package io.flutter.embedding.android

import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : androidx.activity.ComponentActivity() {
  /**
   * Never null here, unlike Flutter's nullable getFlutterEngine().
   */
  val flutterEngine = FlutterEngine()

  override fun onCreate(savedInstanceState: android.os.Bundle?) {
    super.onCreate(savedInstanceState)
    configureFlutterEngine(flutterEngine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
