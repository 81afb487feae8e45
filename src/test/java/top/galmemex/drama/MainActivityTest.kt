/*
 * Drives MainActivity under Robolectric through the dart helper, which sends calls on the
 * activity's channels and collects each reply as text. Each test checks what the Dart side would
 * see for one feature: the install-check dialog, the disguise, the share APK, device ids, risk
 * signals, the accelerator and the video proxy selector.
 */
package top.galmemex.drama

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import top.galmemex.drama.MainActivity.Companion.ACCEL_CHANNEL
import top.galmemex.drama.MainActivity.Companion.ACCEL_EVENTS
import top.galmemex.drama.net.VideoProxySelector

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Each test gets a fresh activity; setup runs it through onCreate and resume, so the install
   * check has already run before the test body starts.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun installCheckSecuresTheWindowAndShowsAnExitOnlyDialog() {
    // FLAG_SECURE is tested as one bit of the window flags, because other flags may be set
    // alongside it.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals("安装包异常", shadowOf(dialog).title)
    // The dialog cannot be dismissed by back or an outside touch. Its positive button is the way
    // out, and it finishes the activity.
    assertFalse(shadowOf(dialog).isCancelable)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun disguiseSwitchesTheLauncherEntry() {
    val channel = MainActivity.DISGUISE_CHANNEL
    // With no runtime override, the manifest decides, and current reports default.
    assertEquals(listOf("default"), activity.dart(channel, "current"))
    assertEquals(listOf("calculator"), activity.dart(channel, "switchTo", mapOf("target" to "calculator")))
    assertEquals(listOf("calculator"), activity.dart(channel, "current"))
    // An unknown target comes back as INVALID_TARGET, and the following current call proves that
    // the enabled alias did not change.
    assertEquals(listOf("error INVALID_TARGET: 未知伪装: nope"), activity.dart(channel, "switchTo", mapOf("target" to "nope")))
    assertEquals(listOf("calculator"), activity.dart(channel, "current"))
  }

  @Test
  fun sharedApkCarriesTheNewChannelCode() {
    val channel = MainActivity.INVITE_CHANNEL
    // buildShareApk replies with the new APK's path; single fails unless exactly one reply
    // arrived.
    val path = activity.dart(channel, "buildShareApk", mapOf("code" to "A100")).single()
    // Copying the built APK over packageCodePath makes readChannelCode read its comment as if it
    // were the installed package.
    File(path).copyTo(File(activity.packageCodePath), overwrite = true)
    assertEquals(listOf("A100"), activity.dart(MainActivity.CHANNEL_CODE_CHANNEL, "readChannelCode"))
    // A blank code reaches buildApk's check and returns as BUILD_ERR with that exception's
    // message.
    assertEquals(listOf("error BUILD_ERR: 渠道码不能为空"), activity.dart(channel, "buildShareApk", mapOf("code" to " ")))
  }

  @Test
  fun shareFileOffersTheFileInAChooser() {
    val file = File(activity.packageCodePath)
    // The reply is Boolean true rendered as text.
    assertEquals(listOf("true"), activity.dart(MainActivity.INVITE_CHANNEL, "shareFile", mapOf("path" to file.path)))
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser wraps the send intent in EXTRA_INTENT, and the stream URI and grant flag live on
    // that inner intent.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // Reading the URI through the content resolver goes through ShareProvider, so equal bytes
    // prove the URI maps back to the same file.
    assertTrue(file.readBytes().contentEquals(activity.contentResolver.openInputStream(stream)!!.readBytes()))
  }

  @Test
  fun deviceIdsComeFromTheDeviceOrAreNull() {
    val channel = MainActivity.DEVICE_ID_CHANNEL
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    assertEquals(listOf("a1b2c3"), activity.dart(channel, "androidId"))
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, " ")
    // A blank ANDROID_ID counts as absent; the null reply shows up as the text "null".
    assertEquals(listOf("null"), activity.dart(channel, "androidId"))
    // Robolectric's MediaDrm gives no device id.
    assertEquals(listOf("null"), activity.dart(channel, "widevineId"))
  }

  @Test
  fun proxySignalFollowsTheSystemProperty() {
    System.setProperty("http.proxyHost", "127.0.0.1")
    // The property is process-wide, so the finally block clears it to keep other tests from seeing
    // a proxy.
    try {
      // collectSignals replies with one list, and its text form is searched for the proxy name.
      assertTrue("proxy" in activity.dart(MainActivity.SECURITY_CHANNEL, "collectSignals").single())
    } finally {
      System.clearProperty("http.proxyHost")
    }
    assertFalse("proxy" in activity.dart(MainActivity.SECURITY_CHANNEL, "collectSignals").single())
  }

  @Test
  fun accelRunsTheCoreAndRelaysThroughIt() {
    val original = ProxySelector.getDefault()
    // With replies = 0 the call returns at once. The list keeps filling as events arrive, because
    // the listen reply stays open.
    val events = activity.dart(ACCEL_EVENTS, "listen", replies = 0)
    // Finds a free port by binding to port 0 and closing the socket at once; the core then binds
    // that port.
    val port = ServerSocket(0).use { it.localPort }
    val start = mapOf("config" to """{"port": $port}""", "port" to port, "videoHosts" to listOf("example.test"))
    assertEquals(listOf("true"), activity.dart(ACCEL_CHANNEL, "start", start))
    // The service ran inside the previous dart call, so the started event is already in the list.
    assertEquals(listOf("{state=started}"), events)
    assertEquals(listOf("true"), activity.dart(ACCEL_CHANNEL, "isRunning"))

    val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    web.createContext("/") { it.sendResponseHeaders(200, 7); it.responseBody.use { body -> body.write("relayed".toByteArray()) } }
    web.start()
    try {
      val socks = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
      // Fetching through the SOCKS port proves that the core relays to the local web server: the
      // 7-byte body comes back unchanged.
      assertEquals("relayed", URL("http://127.0.0.1:${web.address.port}/").openConnection(socks).getInputStream().reader().readText())
    } finally {
      web.stop(0)
    }

    assertEquals(listOf("true"), activity.dart(ACCEL_CHANNEL, "stop"))
    assertEquals("{state=stopped}", events.last())
    assertEquals(listOf("false"), activity.dart(ACCEL_CHANNEL, "isRunning"))
    // After stop, the default ProxySelector is the original again.
    assertSame(original, ProxySelector.getDefault())

    // A config that is not JSON still gets true from start, because it fails inside the service;
    // the failure shows only as a failed event and as isRunning false.
    assertEquals(listOf("true"), activity.dart(ACCEL_CHANNEL, "start", start + ("config" to "not json")))
    assertTrue(events.last().startsWith("{state=failed, message="))
    assertEquals(listOf("false"), activity.dart(ACCEL_CHANNEL, "isRunning"))
    activity.dart(ACCEL_CHANNEL, "stop")
    // Leaving out port fails before any service starts, with INVALID_ARGUMENT.
    assertEquals("error INVALID_ARGUMENT: config/port/videoHosts 必填", activity.dart(ACCEL_CHANNEL, "start", start - "port").single())
  }

  @Test
  fun selectorRoutesOnlyListedHostsAndUninstallRestores() {
    val original = ProxySelector.getDefault()
    // Installs a selector that routes the listed hosts through a SOCKS proxy on this port.
    VideoProxySelector.install(1080, setOf("example.test"))
    val selector = ProxySelector.getDefault()
    val routed = selector.select(URI("http://cdn.example.test/x"))
    // cdn.example.test matches as a subdomain of example.test: SOCKS comes first, with DIRECT as
    // the fallback.
    assertEquals(listOf(Proxy.Type.SOCKS, Proxy.Type.DIRECT), routed.map { it.type() })
    // badexample.test ends with example.test as text but is not a subdomain, so the original
    // selector handles it.
    assertEquals(original.select(URI("http://badexample.test/")), selector.select(URI("http://badexample.test/")))
    VideoProxySelector.install(1081, setOf("other.test"))
    // A second install keeps the same selector object and replaces its port and hosts instead of
    // stacking another selector.
    assertSame(selector, ProxySelector.getDefault())
    // After the reinstall, the old host is no longer routed and falls through to the original
    // selector.
    assertEquals(original.select(URI("http://cdn.example.test/x")), selector.select(URI("http://cdn.example.test/x")))
    assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", 1081), selector.select(URI("http://other.test/")).first().address())
    VideoProxySelector.uninstall()
    // uninstall restores the selector that was the default before the first install.
    assertSame(original, ProxySelector.getDefault())
  }
}
