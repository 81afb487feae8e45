package p6

import java.util.zip.ZipFile

// The channel code is the comment of the APK's zip end record; ShareHelper.buildApk writes it.
object ChannelCodeReader {
  fun read(apkPath: String): String? = ZipFile(apkPath).use { it.comment?.takeIf(String::isNotEmpty) }
}
