package labels

import android.content.pm.PackageManager

class OriginLabeler(private val packageManager: PackageManager) {
  // Null when no app with this package name is installed.
  fun labelFor(origin: String) =
    runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(origin, 0)).toString() }.getOrNull()
}
