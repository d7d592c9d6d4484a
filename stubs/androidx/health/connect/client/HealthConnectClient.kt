// Stand-in for the Health Connect client, in one package, and its service (not served here).
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import java.time.Instant

class HealthConnectClient private constructor(context: Context) {
  val permissionController = PermissionController(context)
  private val records = mutableListOf<StepsRecord>()

  /**
   * Keeps records only in this client's memory, unlike Health Connect, which stores them in its
   * service.
   */
  suspend fun insertRecords(records: List<StepsRecord>) = this.records.addAll(records)

  suspend fun aggregate(request: AggregateRequest): AggregationResult {
    if (HealthPermission.getReadPermission(StepsRecord::class) !in permissionController.getGrantedPermissions()) throw SecurityException("Steps not readable")
    val range = request.timeRangeFilter
    val read = records.filter { it.startTime >= range.startTime && it.endTime <= range.endTime }
    return AggregationResult(read.takeIf { it.isNotEmpty() }?.sumOf { it.count }, read.map { it.metadata.dataOrigin }.toSet())
  }

  companion object {
    const val SDK_UNAVAILABLE = 1
    const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
    const val SDK_AVAILABLE = 3
    const val ACTION_HEALTH_CONNECT_SETTINGS = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
    private val clients = java.util.WeakHashMap<Context, HealthConnectClient>()

    fun getSdkStatus(context: Context) =
      runCatching { context.packageManager.getPackageInfo("com.google.android.apps.healthdata", 0).longVersionCode }
        .fold({ if (it < 35000) SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED else SDK_AVAILABLE }) { SDK_UNAVAILABLE }

    fun getOrCreate(context: Context): HealthConnectClient {
      check(getSdkStatus(context) == SDK_AVAILABLE)
      return context.applicationContext.let { clients.getOrPut(it) { HealthConnectClient(it) } }
    }
  }
}

class PermissionController(private val context: Context) {
  /**
   * Checks only the steps read permission against the app's own runtime permissions, where the
   * real controller asks the Health Connect service for every granted one.
   */
  suspend fun getGrantedPermissions() = listOf(HealthPermission.getReadPermission(StepsRecord::class)).filter { context.checkSelfPermission(it) == 0 }

  companion object {
    fun createRequestPermissionResultContract() =
      object : ActivityResultContract<Set<String>, Set<String>>() {
        override fun createIntent(context: Context, input: Set<String>) = Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").putExtra("permissions", input.toTypedArray())
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.getStringArrayExtra("permissions").orEmpty().toSet()
      }
  }
}

object HealthPermission {
  fun getReadPermission(type: kotlin.reflect.KClass<*>) = "android.permission.health.READ_" + type.simpleName!!.removeSuffix("Record").uppercase()
}

class StepsRecord(val startTime: Instant, val endTime: Instant, val count: Long, val metadata: Metadata) {
  companion object { val COUNT_TOTAL = AggregateMetric<Long>() }
}

class Metadata(val dataOrigin: DataOrigin)

data class DataOrigin(val packageName: String)

class AggregateMetric<T>

class AggregateRequest(val metrics: Set<AggregateMetric<*>>, val timeRangeFilter: TimeRangeFilter)

class TimeRangeFilter(val startTime: Instant, val endTime: Instant) {
  companion object { fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime) }
}

class AggregationResult(private val total: Long?, val dataOrigins: Set<DataOrigin>) {
  operator fun <T> get(metric: AggregateMetric<T>) = total as T?
}
