package labels

import android.content.pm.PackageManager

class OriginLabeler(private val packageManager: PackageManager) {
  // The label of the installed app with this package name, or null when none is installed.
  fun labelFor(origin: String): String? =
    try {
      packageManager.getApplicationLabel(packageManager.getApplicationInfo(origin, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
      null
    }
}
