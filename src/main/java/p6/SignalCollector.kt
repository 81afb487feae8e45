/*
 * Checks a fixed set of device traits at call time. It returns the names that match, each at most
 * once, in the order root, emulator, debugger, proxy, vpn; an empty list means none matched.
 */
package p6

import android.os.Build
import android.os.Debug
import java.io.File
import java.net.NetworkInterface

object SignalCollector {
  private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su")

  // Names of the risk signals found on this device now.
  fun collect(): List<String> {
    val signals = mutableListOf<String>()
    if (SU_PATHS.any { File(it).exists() } || Build.TAGS?.contains("test-keys") == true) signals += "root"
    if (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
      Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")) signals += "emulator"
    if (Debug.isDebuggerConnected()) signals += "debugger"
    // Only the JVM proxy properties are read, and any non-empty value counts; MainActivityTest
    // sets http.proxyHost to trigger this.
    if (listOf("http.proxyHost", "https.proxyHost").any { !System.getProperty(it).isNullOrEmpty() }) signals += "proxy"
    val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
    // Only interfaces that are up and whose names start with tun or ppp count as a VPN.
    if (interfaces.any { it.isUp && (it.name.startsWith("tun") || it.name.startsWith("ppp")) }) signals += "vpn"
    return signals
  }
}
