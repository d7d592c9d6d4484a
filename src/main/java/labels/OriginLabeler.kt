package labels

import android.content.pm.PackageManager

class OriginLabeler(private val packageManager: PackageManager) {
  // The label of the installed app with this package name; null when none is installed.
  fun labelFor(origin: String) =
    try {
      packageManager.getApplicationLabel(packageManager.getApplicationInfo(origin, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
      null
    }
}
