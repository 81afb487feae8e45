package top.galmemex.drama

import android.app.AlertDialog
import android.content.Intent
import java.io.File
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The start (see README): launches MainActivity under Robolectric and plays the Dart side from the
// calls file -Dcalls=FILE, a call a line: channel, method, JSON arguments. It listens on accel_events
// from the start. Channel "host" does the host's part: "install {"path"}" puts an APK at
// packageCodePath (the last reply's path when none is given); "fetch {"url"}" fetches through
// ProxySelector as the app's Java networking would.
@RunWith(RobolectricTestRunner::class)
class Play {
  @Test
  fun play() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ShadowAlertDialog.getLatestAlertDialog()?.let {
      val button = it.getButton(AlertDialog.BUTTON_POSITIVE).text
      println("dialog: ${shadowOf(it).title} / ${shadowOf(it).message} [$button] cancelable=${shadowOf(it).isCancelable}")
    }
    val events = activity.dart(MainActivity.ACCEL_EVENTS, "listen", replies = 0)
    var shown = 0
    var last = ""
    File(System.getProperty("calls")).forEachLine { line ->
      if (line.isBlank() || line.startsWith("#")) return@forEachLine
      val (channel, method, json) = (line.trim().split(" ", limit = 3) + "").take(3).map(String::trim)
      val args = if (json.isEmpty()) null else plain(JSONObject(json)) as Map<*, *>
      println("> $line")
      if (channel == "host") {
        val target = args?.get("path") ?: args?.get("url") ?: last
        val reply = when (method) {
          "install" -> File(target as String).copyTo(File(activity.packageCodePath), overwrite = true).path
          "fetch" -> "${ProxySelector.getDefault().select(URI(target as String))} " +
            runCatching { URL(target).readText().trim() }.getOrElse { "fetch failed: $it" }
          else -> "unknown host method"
        }
        println("  $reply")
      } else {
        activity.dart(channel, method, args).forEach { println("  $it"); last = it }
      }
      while (shown < events.size) println("  event: ${events[shown++]}")
      generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
        println("  started: $it ${it.extras} ${it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.extras}")
      }
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
