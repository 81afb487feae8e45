/*
 * Builds a copy of the installed APK that carries a channel code in its zip comment. Files are
 * shared through a chooser using a content URI whose path is the file's absolute path, and
 * ShareProvider maps that path straight back to the file.
 */
package p6

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ShareHelper {
  // Copies the installed APK into the cache with `code` as its zip comment, where ChannelCodeReader reads it.
  fun buildApk(context: Context, code: String): File {
    // A blank code is rejected before any bytes are read. MainActivityTest expects this message
    // back as a BUILD_ERR reply.
    if (code.isBlank()) throw IllegalStateException("渠道码不能为空")
    val bytes = File(context.packageCodePath).readBytes()
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // The end record starts with PK\5\6 and ends with the comment's length (2 bytes) and the comment.
    val end = (bytes.size - 22 downTo 0).first { buf.getInt(it) == 0x06054b50 }
    val comment = code.toByteArray()
    // The same code always writes to the same cache file, overwriting an earlier copy.
    val file = File(context.cacheDir, "share_$code.apk")
    file.outputStream().use {
      // Keeps everything up to the 2-byte comment-length field, which lies 20 bytes into the
      // 22-byte end record, and drops any old comment; for example, end = 1000 writes bytes
      // 0..1019.
      it.write(bytes, 0, end + 20)
      // The new comment length is written little-endian, low byte first: a 4-byte code such as
      // A100 gives 04 00.
      it.write(byteArrayOf(comment.size.toByte(), (comment.size shr 8).toByte()))
      it.write(comment)
    }
    return file
  }

  fun shareFile(activity: Activity, file: File, mime: String, title: String) {
    // The authority is "<package>.share" and the path is the absolute file path, so ShareProvider
    // can open uri.path directly.
    val uri = Uri.parse("content://${activity.packageName}.share${file.absolutePath}")
    val intent = Intent(Intent.ACTION_SEND)
      .setType(mime)
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(intent, title))
  }
}

// Serves the files that ShareHelper.shareFile hands out, read-only: content://<package>.share/<path>.
class ShareProvider : ContentProvider() {
  override fun onCreate() = true

  /**
   * The mode argument is ignored; the file at uri.path is always opened read-only.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri): String? = null
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
