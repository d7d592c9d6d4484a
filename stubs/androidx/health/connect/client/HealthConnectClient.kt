// Stand-in for the Health Connect client library (not served here): a small Health Connect service,
// available from the provider app's version, granting from the platform, keeping steps per application.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest

class HealthConnectClient private constructor(context: Context) {
  val permissionController = PermissionController(context)
  private val records = mutableListOf<StepsRecord>()

  suspend fun insertRecords(records: List<StepsRecord>) = this.records.addAll(records)

  suspend fun aggregate(request: AggregateRequest): AggregationResult {
    if (HealthPermission.getReadPermission(StepsRecord::class) !in permissionController.getGrantedPermissions()) {
      throw SecurityException("Reading steps is not permitted.")
    }
    val range = request.timeRangeFilter
    val read = records.filter { it.startTime >= range.startTime && it.endTime <= range.endTime }
    val total = if (read.isEmpty()) null else read.sumOf { it.count }
    return AggregationResult(request.metrics.associateWith { total }, read.map { it.metadata.dataOrigin }.toSet())
  }

  companion object {
    const val SDK_UNAVAILABLE = 1
    const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
    const val SDK_AVAILABLE = 3
    const val ACTION_HEALTH_CONNECT_SETTINGS = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
    private val clients = java.util.WeakHashMap<Context, HealthConnectClient>()

    fun getSdkStatus(context: Context) =
      try {
        val provider = context.packageManager.getPackageInfo("com.google.android.apps.healthdata", 0)
        if (provider.longVersionCode < 35000) SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED else SDK_AVAILABLE
      } catch (_: Exception) {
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
    context.packageManager.getPackageInfo(context.packageName, 4096 /* GET_PERMISSIONS */).requestedPermissions!!
      .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == 0 }.toSet()

  companion object {
    // The permission screen answers with the permissions it granted.
    fun createRequestPermissionResultContract() =
      object : ActivityResultContract<Set<String>, Set<String>>() {
        override fun createIntent(context: Context, input: Set<String>) =
          Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").putExtra("permissions", input.toTypedArray())

        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.getStringArrayExtra("permissions").orEmpty().toSet()
      }
  }
}
