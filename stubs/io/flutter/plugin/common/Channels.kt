// Stand-in for Flutter's platform channels. There is no codec: calls, replies and events are handed
// over as plain objects. BinaryMessenger keeps each channel's handler by name; send() is what the
// Dart side calls.
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
    handlers[channel] = handler
  }

  fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMessageHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface EventSink {
    fun success(event: Any?)
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  // "listen" keeps its reply open: each event reaches the listener as one more success on it.
  fun setStreamHandler(handler: StreamHandler) = messenger.setMessageHandler(name) { call, result ->
    when (call.method) {
      "listen" -> handler.onListen(call.arguments, EventSink { result.success(it) })
      "cancel" -> handler.onCancel(call.arguments)
      else -> result.notImplemented()
    }
  }
}
