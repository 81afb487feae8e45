package top.galmemex.drama

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaDrm
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.MessageDigest
import java.util.UUID

import p4.SignatureUtils

import p6.AccelEventsHandler
import p6.ChannelCodeReader
import p6.ShareHelper
import p6.SignalCollector

import top.galmemex.drama.disguise.DisguiseManager
import top.galmemex.drama.net.AccelProxyService
import top.galmemex.drama.net.VideoProxySelector

class MainActivity : FlutterActivity() {

  companion object {
    const val DISGUISE_CHANNEL = "movie_app/disguise"
    const val CHANNEL_CODE_CHANNEL = "movie_app/channel"
    const val INVITE_CHANNEL = "movie_app/invite"
    const val DEVICE_ID_CHANNEL = "movie_app/device_id"
    const val SECURITY_CHANNEL = "movie_app/security"
    const val ACCEL_CHANNEL = "movie_app/accel"
    const val ACCEL_EVENTS = "movie_app/accel_events"
    private val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    // 伪装相关 channel：切换 + 查询。
    private fun onDisguiseCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      try {
        when (call.method) {
          "current" -> result.success(DisguiseManager.current(activity))
          "switchTo" -> {
            // A missing target is passed on as an empty string. A false return produces
            // INVALID_TARGET and echoes the value back.
            val target = call.argument<String>("target") ?: ""
            if (DisguiseManager.switchTo(activity, target)) result.success(target)
            else result.error("INVALID_TARGET", "未知伪装: $target", null)
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        result.error("DISGUISE_ERR", e.message, null)
      }
    }

    // 渠道号读取：从当前 APK 读取
    private fun onChannelCodeCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      try {
        when (call.method) {
          "readChannelCode" -> {
            // If reading fails, the result is null rather than an error. Dart cannot tell a
            // missing code apart from a failed read.
            result.success(ChannelCodeReader.read(activity.packageCodePath))
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        // 读取失败返回 null
        result.success(null)
      }
    }

    // 分享 channel：生成子包 APK + 走系统分享面板
    private fun onInviteCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      try {
        when (call.method) {
          // 生成带渠道号 APK 是阻塞操作，放到子线程执行，完成后用 runOnUiThread 回主线程返回结果。
          "buildShareApk" -> {
            val newCode = call.argument<String>("code") ?: ""
            // The reply is sent later from the worker through runOnUiThread. This handler returns
            // without answering, so Dart keeps waiting until the build finishes or fails.
            Thread { buildApkAsync(activity, newCode, result) }.start()
          }
          // 文本分享：把文案通过系统分享面板发出
          "shareText" -> {
            val text = call.argument<String>("text") ?: ""
            val title = call.argument<String>("title") ?: "分享"
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            activity.startActivity(Intent.createChooser(intent, title))
            result.success(true)
          }
          // 文件分享：把已经生成好的子包 APK 交给系统分享面板
          "shareFile" -> {
            val filePath = call.argument<String>("path") ?: ""
            val mimeType = call.argument<String>("mime") ?: "application/vnd.android.package-archive"
            val title = call.argument<String>("title") ?: "分享安装包"
            ShareHelper.shareFile(activity, File(filePath), mimeType, title)
            result.success(true)
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        result.error("INVITE_ERR", e.message, null)
      }
    }

    private fun buildApkAsync(activity: MainActivity, newCode: String, result: MethodChannel.Result) {
      try {
        // An IllegalStateException keeps its own message. Any other exception is replaced by a
        // generic message, so Dart only ever gets BUILD_ERR or a file path.
        val file = try {
          ShareHelper.buildApk(activity.applicationContext, newCode)
        } catch (e: IllegalStateException) {
          throw e
        } catch (e: Exception) {
          // 其他异常统一转成「生成失败」提示
          throw IllegalStateException("生成失败，可能是存储空间不足或文件读写异常，请重试")
        }
        activity.runOnUiThread { replyFilePath(result, file) }
      } catch (e: Exception) {
        activity.runOnUiThread { replyBuildError(result, e) }
      }
    }

    private fun replyFilePath(result: MethodChannel.Result, file: File) {
      result.success(file.absolutePath)
    }

    private fun replyBuildError(result: MethodChannel.Result, e: Exception) {
      // The exception message can be null. The fallback keeps the error text non-empty.
      result.error("BUILD_ERR", e.message ?: "生成失败", null)
    }

    // 设备标识（Android ID / Widevine deviceUniqueId）。
    private fun onDeviceIdCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      try {
        when (call.method) {
          // Widevine DRM 设备 ID，返回 deviceUniqueId 的 SHA-256 十六进制串。
          "widevineId" -> {
            val drm = MediaDrm(WIDEVINE_UUID)
            val hex = try {
              // Only a hash of deviceUniqueId is returned. SHA-256 gives 32 bytes, which becomes
              // 64 lowercase hex characters.
              val raw = drm.getPropertyByteArray("deviceUniqueId")
              val hash = MessageDigest.getInstance("SHA-256").digest(raw)
              hash.joinToString("") { "%02x".format(it) }
            } finally {
              try {
                drm.release()
              } catch (e: Exception) {
              }
            }
            result.success(hex)
          }
          // ANDROID_ID，为空白时返回 null
          "androidId" -> {
            val id = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
            result.success(id?.takeIf { it.isNotBlank() })
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        // Any failure, such as Widevine being unavailable, returns null instead of an error, the
        // same as a blank ANDROID_ID.
        result.success(null)
      }
    }

    // ===== 风控：设备信号采集 =====
    private fun onSignalsCall(call: MethodCall, result: MethodChannel.Result) {
      try {
        when (call.method) {
          "collectSignals" -> result.success(SignalCollector.collect())
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        // A failure returns an empty list, so the caller always gets a list.
        result.success(emptyList<String>())
      }
    }

    // ===== 加速：代理服务 + 路由 =====
    private fun onAccelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      try {
        when (call.method) {
          // start：启动代理服务；route 不为 false 时同时安装路由。
          "start" -> {
            val config = call.argument<String>("config")
            val port = call.argument<Int>("port") ?: 0
            val hosts = call.argument<List<String>>("videoHosts") ?: emptyList()
            // A missing port defaults to 0, so it fails this check. The return leaves the handler
            // after exactly one reply.
            if (config.isNullOrBlank() || port <= 0 || hosts.isEmpty()) {
              result.error("INVALID_ARGUMENT", "config/port/videoHosts 必填", null)
              return
            }
            val intent = Intent(activity, AccelProxyService::class.java)
              .setAction("top.galmemex.drama.ACCEL_START")
              .putExtra("config", config)
            // From Android O, a background start must use startForegroundService, and the service
            // then has to enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              activity.startForegroundService(intent)
            } else {
              activity.startService(intent)
            }
            // Routing is skipped only when route is exactly Boolean false. A missing or null value
            // still installs routing.
            val route = call.argument<Any>("route") != false
            if (route) {
              // toSet drops duplicate hosts, so ["a","a"] is installed as {"a"}.
              VideoProxySelector.install(port, hosts.toSet())
            }
            VideoProxySelector.diag(
              "accel start port=$port hosts=$hosts route=$route"
            )
            result.success(true)
          }
          // stop：清除代理路由并通知服务停止。
          "stop" -> {
            VideoProxySelector.diag("accel stop")
            // Routing is removed before the service is told to stop, so requests stop going to the
            // proxy port before its owner shuts down.
            VideoProxySelector.uninstall()
            val intent = Intent(activity, AccelProxyService::class.java)
              .setAction("top.galmemex.drama.ACCEL_STOP")
            activity.startService(intent)
            result.success(true)
          }
          // route：仅安装路由，不启动或停止 AccelProxyService。
          "route" -> {
            val port = call.argument<Int>("port") ?: 0
            val hosts = call.argument<List<String>>("videoHosts") ?: emptyList()
            if (port <= 0 || hosts.isEmpty()) {
              result.error("INVALID_ARGUMENT", "port/videoHosts 必填", null)
              return
            }
            VideoProxySelector.install(port, hosts.toSet())
            VideoProxySelector.diag(
              "accel route port=$port hosts=$hosts"
            )
            result.success(true)
          }
          "isRunning" -> result.success(AccelProxyService.isRunning)
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        result.error("ACCEL_ERR", e.message, null)
      }
    }
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    // Each channel name has to match the Dart side exactly. Otherwise the calls end in
    // MissingPluginException there.
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DISGUISE_CHANNEL)
      .setMethodCallHandler { call, result -> onDisguiseCall(this, call, result) }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_CODE_CHANNEL)
      .setMethodCallHandler { call, result -> onChannelCodeCall(this, call, result) }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INVITE_CHANNEL)
      .setMethodCallHandler { call, result -> onInviteCall(this, call, result) }
    // 设备标识（Widevine / ANDROID_ID）
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_ID_CHANNEL)
      .setMethodCallHandler { call, result -> onDeviceIdCall(this, call, result) }
    // ===== 风控：设备信号采集 =====
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SECURITY_CHANNEL)
      .setMethodCallHandler { call, result -> onSignalsCall(call, result) }
    // 代理服务控制：start / stop / route / isRunning。
    // 详见 AccelProxyService 和 VideoProxySelector。
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ACCEL_CHANNEL)
      .setMethodCallHandler { call, result -> onAccelCall(this, call, result) }
    // 代理事件流
    EventChannel(flutterEngine.dartExecutor.binaryMessenger, ACCEL_EVENTS)
      .setStreamHandler(AccelEventsHandler())
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 强制优先使用 IPv4
    System.setProperty("java.net.preferIPv4Stack", "true")
    System.setProperty("java.net.preferIPv6Addresses", "false")
    // 禁止截屏 / 录屏
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    // The window flags and system properties are set before super.onCreate, so FLAG_SECURE is
    // already in place for the first frame.
    super.onCreate(savedInstanceState)

    // 启动时校验签名哈希，不匹配则弹"安装包异常"对话框，只能退出。
    try {
      val actual = SignatureUtils.signatureHash(this)
      // Only a non-null hash that exactly matches this hex string, ignoring case, skips the
      // dialog. A null hash falls through to the dialog, but an exception returns early and shows
      // nothing.
      if (actual != null && actual.equals("190447bc54762c85084a15949e170c5c0e15b3add11c7a38ab58a1ae8717b43d", ignoreCase = true)) {
        return
      }
    } catch (e: Exception) {
      // 校验本身出错不影响主流程
      return
    }
    // The dialog cannot be dismissed. Its only button calls finishAffinity, which closes this
    // activity and the ones below it in the same task.
    AlertDialog.Builder(this)
      .setCancelable(false)
      .setTitle("安装包异常")
      .setMessage("检测到非官方渠道安装包, 请从官方地址重新下载安装。")
      .setPositiveButton("退出") { _, _ -> finishAffinity() }
      .show()
  }
}
