// Stand-in for the Flutter engine (not served here): it holds the channels' messenger.
package io.flutter.embedding.engine

class DartExecutor {
  val binaryMessenger = io.flutter.plugin.common.BinaryMessenger()
}

class FlutterEngine {
  val dartExecutor = DartExecutor()
}
