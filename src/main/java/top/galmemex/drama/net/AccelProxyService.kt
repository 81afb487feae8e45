/*
 * A foreground service driven by start and stop intents. On start it enters the foreground, starts
 * ProxyCore with the config extra and reports "started", or reports "failed" and leaves. On stop
 * it stops the core, reports "stopped" and leaves. All reports go to the Dart listener through
 * AccelEventsHandler.
 */
package top.galmemex.drama.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import p6.AccelEventsHandler
import proxycore.ProxyCore

// Runs the proxy core in the foreground with the config that MainActivity's accel start hands over.
class AccelProxyService : Service() {
  companion object {
    private const val CHANNEL_ID = "accel"
    /**
     * Running state is read from ProxyCore, not from whether this service exists.
     */
    val isRunning: Boolean get() = ProxyCore.isRunning
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "top.galmemex.drama.ACCEL_START" -> {
        // The service enters the foreground before the core starts, so a failed start must call
        // leave to drop the notification again.
        startForeground(1, notification())
        try {
          // A missing config extra is handed to the core as an empty string; any exception it
          // throws becomes a failed event carrying its message.
          ProxyCore.start(intent.getStringExtra("config") ?: "")
          AccelEventsHandler.send(mapOf("state" to "started"))
        } catch (e: Exception) {
          AccelEventsHandler.send(mapOf("state" to "failed", "message" to e.message))
          leave()
        }
      }
      "top.galmemex.drama.ACCEL_STOP" -> {
        ProxyCore.stop()
        AccelEventsHandler.send(mapOf("state" to "stopped"))
        leave()
      }
    }
    // START_NOT_STICKY means the system does not recreate the service with a null intent after
    // killing it.
    return START_NOT_STICKY
  }

  @Suppress("DEPRECATION")
  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)!!
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, "加速", NotificationManager.IMPORTANCE_LOW))
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
    return builder.setSmallIcon(applicationInfo.icon).setContentTitle("加速已开启").build()
  }

  @Suppress("DEPRECATION")
  private fun leave() {
    stopForeground(true)
    stopSelf()
  }
}
