// Stand-in for the Health Connect client (not served here). A small working Health Connect service:
// availability from the provider app, permissions from the platform, steps kept per application.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest

class HealthConnectClient private constructor(context: Context) {
  val permissionController = PermissionController(context)
  private val records = mutableListOf<StepsRecord>()

  suspend fun insertRecords(records: List<StepsRecord>) {
    this.records += records
  }

  suspend fun aggregate(request: AggregateRequest): AggregationResult {
    if (HealthPermission.getReadPermission(StepsRecord::class) !in permissionController.getGrantedPermissions()) throw SecurityException("Steps read is not permitted.")
    val range = request.timeRangeFilter
    val matched = records.filter { it.startTime >= range.startTime && it.endTime <= range.endTime }
    val total = if (matched.isEmpty()) null else matched.sumOf { it.count }
    return AggregationResult(request.metrics.associateWith { total }, matched.map { it.metadata.dataOrigin }.toSet())
  }

  companion object {
    const val SDK_UNAVAILABLE = 1
    const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
    const val SDK_AVAILABLE = 3
    const val ACTION_HEALTH_CONNECT_SETTINGS = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
    private val clients = java.util.WeakHashMap<Context, HealthConnectClient>()

    fun getSdkStatus(context: Context) =
      try {
        // The provider's lowest version that this client works with is 35000.
        val version = context.packageManager.getPackageInfo("com.google.android.apps.healthdata", 0).longVersionCode
        if (version < 35000) SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED else SDK_AVAILABLE
      } catch (_: PackageManager.NameNotFoundException) {
        SDK_UNAVAILABLE
      }

    fun getOrCreate(context: Context): HealthConnectClient {
      check(getSdkStatus(context) == SDK_AVAILABLE) { "Health Connect is not available." }
      return clients.getOrPut(context.applicationContext) { HealthConnectClient(context.applicationContext) }
    }
  }
}

class PermissionController(private val context: Context) {
  suspend fun getGrantedPermissions() =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
      .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == 0 }.toSet()

  companion object {
    // Health Connect's permission screen answers with the granted permissions; a cancel grants none.
    fun createRequestPermissionResultContract() =
      object : ActivityResultContract<Set<String>, Set<String>>() {
        override fun createIntent(context: Context, input: Set<String>) =
          Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").putExtra(EXTRA, input.toTypedArray())

        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.getStringArrayExtra(EXTRA).orEmpty().toSet()
      }
  }
}

private const val EXTRA = "androidx.health.EXTRA_PERMISSIONS"
