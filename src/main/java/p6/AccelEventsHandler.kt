package p6

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

// The accel_events stream: AccelProxyService's state changes reach the Dart listener on the main thread.
class AccelEventsHandler : EventChannel.StreamHandler {
  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    sink = events
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  companion object {
    @Volatile private var sink: EventChannel.EventSink? = null

    fun send(event: Map<String, Any?>) {
      Handler(Looper.getMainLooper()).post { sink?.success(event) }
    }
  }
}
