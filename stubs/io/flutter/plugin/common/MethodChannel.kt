// Stand-in for Flutter's method channels (not served here).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Non-map arguments give null here, where Flutter's MethodCall throws ClassCastException.
   */
  fun <T> argument(key: String) = (arguments as? Map<*, *>)?.get(key) as T?
}

typealias BinaryMessenger = MutableMap<String, MethodChannel.MethodCallHandler?>

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.set(name, handler)
}
