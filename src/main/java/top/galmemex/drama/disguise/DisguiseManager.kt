/*
 * Picks the app's launcher entry by enabling exactly one alias from TARGETS and disabling all the
 * others. The current entry is read back from each alias's enabled state.
 */
package top.galmemex.drama.disguise

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager

// Launcher entries are the manifest's activity-aliases ".alias.<target>"; one of them is enabled.
object DisguiseManager {
  private val TARGETS = listOf("default", "calculator")

  private fun component(activity: Activity, target: String) =
    ComponentName(activity.packageName, "${activity.packageName}.alias.$target")

  private fun isEnabled(activity: Activity, target: String): Boolean {
    val pm = activity.packageManager
    val cn = component(activity, target)
    return when (pm.getComponentEnabledSetting(cn)) {
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
      // DEFAULT means no runtime override, so the manifest's enabled attribute decides.
      // MATCH_DISABLED_COMPONENTS lets the lookup find the alias even when the manifest disables
      // it.
      PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
        pm.getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
      else -> false
    }
  }

  /**
   * The first enabled target in list order wins. If none is enabled, first throws
   * NoSuchElementException.
   */
  fun current(activity: Activity): String = TARGETS.first { isEnabled(activity, it) }

  fun switchTo(activity: Activity, target: String): Boolean {
    // An unknown target changes nothing and returns false; MainActivityTest expects an
    // INVALID_TARGET error in that case.
    if (target !in TARGETS) return false
    for (t in TARGETS) {
      val state = if (t == target) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
      // DONT_KILL_APP keeps the running process alive while the launcher entry changes.
      activity.packageManager.setComponentEnabledSetting(component(activity, t), state, PackageManager.DONT_KILL_APP)
    }
    return true
  }
}
