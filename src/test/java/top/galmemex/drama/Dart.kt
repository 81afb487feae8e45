package top.galmemex.drama

import android.app.Service
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The Dart side, for the start and the tests: sends a call through the engine's binary messenger and
// runs the host until `replies` answers came (5 s at most); each answer comes back as text.
fun MainActivity.dart(channel: String, method: String, args: Any? = null, replies: Int = 1): MutableList<String> {
  val got = mutableListOf<String>()
  flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
    override fun success(result: Any?) { got += "$result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got += "error $errorCode: $errorMessage" }
    override fun notImplemented() { got += "not implemented" }
  })
  val deadline = System.currentTimeMillis() + 5000
  do {
    startServices()
    shadowOf(Looper.getMainLooper()).idle()
  } while (got.size < replies && System.currentTimeMillis() < deadline && Thread.sleep(10) == Unit)
  return got
}

// The host's part: starts each service that the app asked for, and runs the intent through it.
private fun startServices() {
  while (true) {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
    val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
    Robolectric.buildService(type, intent).create().startCommand(0, 1)
  }
}
