// Stand-in for the Flutter engine (not served here).
package io.flutter.embedding.engine

class DartExecutor(val binaryMessenger: io.flutter.plugin.common.BinaryMessenger = mutableMapOf())

class FlutterEngine(val dartExecutor: DartExecutor = DartExecutor())
