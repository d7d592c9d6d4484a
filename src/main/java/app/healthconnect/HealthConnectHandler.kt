/*
 * Routes Health Connect method-channel calls to the MainActivity extensions and also serves as an
 * activity-result callback, where kind picks which result it handles. For kind 0 it resumes or
 * fails a pending photo save on the photo saver. Otherwise it takes the stored permission caller
 * and hands it to finishPermissionRequest on the steps coroutine scope. The private helpers open
 * the store listing or the Health Connect settings and report whether any activity could be
 * started.
 */
package app.healthconnect

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.health.connect.client.HealthConnectClient
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import org.puff.app.MainActivity

internal class HealthConnectHandler(
  private val activity: MainActivity,
  // 0: photo write permission result; otherwise: Health Connect permission result.
  private val kind: Int,
) : ActivityResultCallback<Any?>, MethodChannel.MethodCallHandler {
  override fun onActivityResult(result: Any?) {
    when (kind) {
      0 -> {
        val granted = result as Boolean
        val photoSaver = activity.photoSaver
        if (photoSaver != null) {
          val request = photoSaver.pendingRequest
          if (request != null) {
            // The pending request is cleared before acting, so a repeated callback finds nothing
            // and does nothing.
            photoSaver.pendingRequest = null
            if (granted) {
              photoSaver.executor.execute { photoSaver.save(request) }
            } else {
              // On denial the save never runs, so inProgress is reset here and the caller gets
              // PHOTO_PERMISSION_DENIED.
              photoSaver.inProgress = false
              request.result.error("PHOTO_PERMISSION_DENIED", "Photo write permission denied", null)
            }
          }
        }
      }
      else -> {
        val pendingResult = activity.pendingHealthConnectPermissionResult
        // Clearing the slot first lets launchHealthConnectPermissionRequest accept a new request.
        // The result value itself is not read in this branch; finishPermissionRequest answers the
        // stored caller.
        activity.pendingHealthConnectPermissionResult = null
        if (pendingResult != null) {
          val steps = activity.healthConnectSteps
          steps.scope.launch { steps.finishPermissionRequest(pendingResult) }
        }
      }
    }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      // Both names reply with the current service and authorization state.
      HealthConnectMethodCall.STATUS, HealthConnectMethodCall.RESUME ->
        activity.publishHealthConnectState(result)
      HealthConnectMethodCall.ENABLE ->
        activity.requestHealthConnectAccess(
          result = result,
          launchPermissionRequest = activity::launchHealthConnectPermissionRequest,
        )
      HealthConnectMethodCall.READ_STEPS -> activity.launchReadStepsCommand(call, result)
      HealthConnectMethodCall.DISABLE -> activity.disableHealthConnectService(result)
      // Replies true when an activity was started and false when every intent failed.
      HealthConnectMethodCall.OPEN_SERVICE_UPDATE ->
        result.success(activity.openHealthConnectServiceUpdate())
      HealthConnectMethodCall.OPEN_SETTINGS ->
        result.success(activity.openHealthConnectPermissionSettings())
      else -> result.notImplemented()
    }
  }

  private fun MainActivity.disableHealthConnectService(result: MethodChannel.Result) {
    // Reading the lateinit property fails fast when Health Connect was never set up.
    healthConnectSteps
    result.success(null)
  }

  private fun MainActivity.openHealthConnectServiceUpdate(): Boolean {
    val appContext = healthConnectSteps.context
    val playStoreIntent =
      Intent(Intent.ACTION_VIEW, Uri.parse(HEALTH_CONNECT_STORE_MARKET_URI)).apply {
        `package` = GOOGLE_PLAY_PACKAGE
        putExtra("overlay", true)
        putExtra("callerId", appContext.packageName)
      }
    val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(HEALTH_CONNECT_STORE_WEB_URI))
    // any stops at the first intent that starts without throwing, so the web listing is tried only
    // when the store-app intent fails, e.g. when that package is not installed.
    return listOf(playStoreIntent, storeIntent).any { intent ->
      try {
        appContext.startActivity(intent)
        true
      } catch (_: Exception) {
        false
      }
    }
  }

  private fun MainActivity.openHealthConnectPermissionSettings(): Boolean {
    val steps = healthConnectSteps
    val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
    // Any exception from startActivity, such as no activity handling the action, yields false
    // instead of failing the channel call.
    return try {
      steps.context.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }
  }
}

/**
 * Channel method names; a name not listed here falls through to notImplemented.
 */
private object HealthConnectMethodCall {
  const val STATUS = "status"
  const val RESUME = "resume"
  const val ENABLE = "enable"
  const val READ_STEPS = "readSteps"
  const val DISABLE = "disable"
  const val OPEN_SERVICE_UPDATE = "openServiceUpdate"
  const val OPEN_SETTINGS = "openSettings"
}

/**
 * Error code shared with the busy check in launchHealthConnectPermissionRequest.
 */
internal object HealthConnectPermissionRequestState {
  const val REQUEST_IN_PROGRESS_CODE = "HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS"
}

private const val HEALTH_CONNECT_STORE_MARKET_URI =
  "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"
private const val HEALTH_CONNECT_STORE_WEB_URI =
  "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"
private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"
