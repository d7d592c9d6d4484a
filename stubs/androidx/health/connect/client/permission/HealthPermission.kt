// Stand-in for the Health Connect client (not served here).
package androidx.health.connect.client.permission

object HealthPermission {
  fun getReadPermission(recordType: kotlin.reflect.KClass<*>) =
    "android.permission.health.READ_" + recordType.simpleName!!.removeSuffix("Record").uppercase()
}
