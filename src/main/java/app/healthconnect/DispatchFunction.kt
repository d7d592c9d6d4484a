/*
 * Extension functions on MainActivity that turn channel requests into coroutines on the
 * healthConnectSteps scope. Each call returns at once, and the launched work answers the
 * MethodChannel.Result later. Permission requests share one pending-result slot on the activity,
 * which the activity-result callback clears.
 */
package app.healthconnect

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import kotlinx.coroutines.launch
import org.puff.app.MainActivity

internal fun MainActivity.publishHealthConnectState(
  result: MethodChannel.Result,
) {
  val steps = healthConnectSteps
  steps.scope.launch { steps.publishStatus(result) }
}

internal fun MainActivity.requestHealthConnectAccess(
  result: MethodChannel.Result,
  launchPermissionRequest: (Set<String>, MethodChannel.Result) -> Unit,
) {
  val steps = healthConnectSteps
  steps.scope.launch { steps.requestAccess(result, launchPermissionRequest) }
}

internal fun MainActivity.launchHealthConnectPermissionRequest(
  permissions: Set<String>,
  pendingResult: MethodChannel.Result,
) {
  // Only one permission request may be outstanding. A second caller gets REQUEST_IN_PROGRESS_CODE
  // instead of overwriting the stored result, which would leave the first caller unanswered.
  if (pendingHealthConnectPermissionResult != null) {
    pendingResult.error(
      HealthConnectPermissionRequestState.REQUEST_IN_PROGRESS_CODE,
      "A Health Connect permission request is already in progress.",
      null,
    )
    return
  }
  // The slot is filled before launching so the result callback can find the caller.
  pendingHealthConnectPermissionResult = pendingResult
  healthConnectPermissionLauncher.launch(permissions)
}

internal fun MainActivity.launchReadStepsCommand(
  call: MethodCall,
  result: MethodChannel.Result,
) {
  val startMillis = call.argument<Number>("start_at_ms")?.toLong()
  val endMillis = call.argument<Number>("end_at_ms")?.toLong()
  val steps = healthConnectSteps
  // A missing bound or an end before the start is rejected before any coroutine starts. Equal
  // bounds pass, e.g. start 1000 and end 1000.
  when {
    startMillis == null ||
      endMillis == null ||
      endMillis < startMillis ->
      result.error(
        "INVALID_HEALTH_CONNECT_INTERVAL",
        "The step interval is invalid.",
        null,
      )
    else -> {
      val startAt = Instant.ofEpochMilli(startMillis)
      val endAt = Instant.ofEpochMilli(endMillis)
      steps.scope.launch { steps.readSteps(startAt, endAt, result) }
    }
  }
}
