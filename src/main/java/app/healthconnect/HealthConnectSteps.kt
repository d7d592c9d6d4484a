/*
 * Answers Flutter channel calls about Health Connect step data. Status combines SDK availability,
 * whether the steps read permission is held, and whether the last request ended without it.
 * requestAccess hands the permission set to the caller's launcher only when the SDK is available
 * and the permission is missing. finishPermissionRequest must follow that launch to record the
 * outcome and republish status. readSteps aggregates the step total and source packages up to
 * endAt.
 */
package app.healthconnect

import android.content.Context
import androidx.health.connect.client.*
import io.flutter.plugin.common.MethodChannel.Result
import java.time.Instant
import kotlinx.coroutines.MainScope
import labels.OriginLabeler

// Indexed by getSdkStatus - 1.
internal enum class Availability { SDK_UNAVAILABLE, SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED, AVAILABLE }

internal class StepsAggregate(val steps: Long?, val origins: List<String>)

class HealthConnectSteps(val context: Context, private val labeler: OriginLabeler) {
  val scope = MainScope()
  private val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
  private var denied = false

  /**
   * Status 3 gives entry 2, AVAILABLE, so the enum order must follow the SDK's status values.
   */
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
    // An earlier startAt is raised to THIRTY_DAYS before endAt, and a later one is kept.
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
