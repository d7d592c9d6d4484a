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

// In the order of HealthConnectClient's SDK_UNAVAILABLE, SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED, SDK_AVAILABLE.
internal enum class Availability { SDK_UNAVAILABLE, SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED, AVAILABLE }

internal class StepsAggregate(val steps: Long?, val origins: List<String>)

internal class HealthConnectSteps(val context: Context, private val labeler: OriginLabeler) {
  val scope = MainScope()
  private val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
  // Whether the last permission request came back without the permission.
  private var denied = false

  private fun availability() = Availability.entries[HealthConnectClient.getSdkStatus(context) - 1]

  private suspend fun granted() =
    availability() == Availability.AVAILABLE &&
      HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions().containsAll(permissions)

  suspend fun publishStatus(result: Result) = result.success(buildAvailabilityPayload(availability(), granted(), denied))

  suspend fun requestAccess(result: Result, launchPermissionRequest: (Set<String>, Result) -> Unit) =
    if (availability() == Availability.AVAILABLE && !granted()) launchPermissionRequest(permissions, result) else publishStatus(result)

  suspend fun finishPermissionRequest(result: Result) {
    denied = !granted()
    publishStatus(result)
  }

  suspend fun readSteps(startAt: Instant, endAt: Instant, result: Result) {
    val observedStart = maxOf(startAt, endAt - THIRTY_DAYS)
    try {
      val filter = TimeRangeFilter.between(observedStart, endAt)
      val read = HealthConnectClient.getOrCreate(context).aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), filter))
      val aggregate = StepsAggregate(read[StepsRecord.COUNT_TOTAL], read.dataOrigins.map { it.packageName })
      result.success(buildStepsPayload(observedStart, endAt, aggregate, labeler))
    } catch (e: Exception) {
      // Health Connect refused: not available, or the permission is not granted.
      result.error("HEALTH_CONNECT_READ_FAILED", e.message, null)
    }
  }
}
