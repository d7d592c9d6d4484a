/*
 * Hosts the Flutter engine and wires two method channels, both bound in configureFlutterEngine:
 * health_connect goes to a HealthConnectHandler and photo goes to a PhotoSaver. The
 * activity-result launchers are registered as fields during construction, so they exist before the
 * activity starts. The handlers reach those launchers and the shared fields through this activity.
 */
package org.puff.app

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.health.connect.client.PermissionController
import app.healthconnect.HealthConnectHandler
import app.healthconnect.HealthConnectSteps
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import labels.OriginLabeler

class MainActivity : FlutterFragmentActivity() {
  lateinit var healthConnectSteps: HealthConnectSteps
  var pendingHealthConnectPermissionResult: MethodChannel.Result? = null
  /**
   * Null until configureFlutterEngine runs.
   */
  var photoSaver: PhotoSaver? = null
  val healthConnectPermissionLauncher =
    registerForActivityResult(PermissionController.createRequestPermissionResultContract(), HealthConnectHandler(this, 1))
  val photoPermissionLauncher = registerForActivityResult(RequestPermission(), HealthConnectHandler(this, 0))

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    healthConnectSteps = HealthConnectSteps(this, OriginLabeler(packageManager))
    photoSaver = PhotoSaver(this)
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    MethodChannel(messenger, "org.puff.app/health_connect").setMethodCallHandler(HealthConnectHandler(this, 1))
    MethodChannel(messenger, "org.puff.app/photo").setMethodCallHandler(photoSaver)
  }
}
