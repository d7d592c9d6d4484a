package app.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import io.flutter.plugin.common.MethodChannel.Result
import java.time.Instant
import kotlinx.coroutines.MainScope
import labels.OriginLabeler

// In the order of HealthConnectClient.getSdkStatus's answers 1, 2 and 3.
internal enum class Availability { SDK_UNAVAILABLE, SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED, AVAILABLE }

internal class StepsAggregate(val steps: Long?, val origins: List<String>)

internal class HealthConnectSteps(val context: Context, private val labeler: OriginLabeler) {
  val scope = MainScope()
  private val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
  private var denied = false

  private fun available() = HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

  private suspend fun granted() =
    available() && HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions().containsAll(permissions)

  suspend fun publishStatus(result: Result) {
    val availability = Availability.entries[HealthConnectClient.getSdkStatus(context) - 1]
    result.success(buildAvailabilityPayload(availability, granted(), denied))
  }

  suspend fun requestAccess(result: Result, launchPermissionRequest: (Set<String>, Result) -> Unit) =
    if (available() && !granted()) launchPermissionRequest(permissions, result) else publishStatus(result)

  // The request's answer is in: denied when it did not grant the permission.
  suspend fun finishPermissionRequest(result: Result) {
    denied = !granted()
    publishStatus(result)
  }

  suspend fun readSteps(startAt: Instant, endAt: Instant, result: Result) {
    val start = maxOf(startAt, endAt - THIRTY_DAYS)
    try {
      val request = AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(start, endAt))
      val read = HealthConnectClient.getOrCreate(context).aggregate(request)
      val steps = StepsAggregate(read[StepsRecord.COUNT_TOTAL], read.dataOrigins.map { it.packageName })
      result.success(buildStepsPayload(start, endAt, steps, labeler))
    } catch (e: Exception) {
      result.error("HEALTH_CONNECT_READ_FAILED", e.message, null)
    }
  }
}
