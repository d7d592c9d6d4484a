/*
 * Turns a package name into its installed app label, or null when the lookup fails.
 */
package labels

import android.content.pm.PackageManager

class OriginLabeler(private val packageManager: PackageManager) {
  fun labelFor(origin: String) =
    runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(origin, 0)).toString() }.getOrNull()
}
