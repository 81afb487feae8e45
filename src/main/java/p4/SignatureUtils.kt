/*
 * Computes a lowercase SHA-256 hex fingerprint of the first signing certificate that the package
 * manager reports for this app. API 28 and later read signingInfo; older releases read the
 * deprecated signatures array.
 */
package p4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object SignatureUtils {
  // Lowercase SHA-256 hex of the app's signing certificate; null when the package has none.
  @Suppress("DEPRECATION")
  fun signatureHash(context: Context): String? {
    val pm = context.packageManager
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // signingInfo can be null here; the safe call then turns the whole list into null, so the
      // method returns null.
      pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
    } else {
      pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
    }
    // Only the first certificate is hashed. With several signers, the others never affect the
    // result.
    val cert = signatures?.firstOrNull() ?: return null
    // Each byte becomes two hex digits, so the result is always 64 characters; for example, byte
    // 0x0A gives "0a" and byte -1 gives "ff".
    return MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
  }
}
