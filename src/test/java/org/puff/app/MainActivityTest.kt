package org.puff.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import androidx.health.connect.client.*
import io.flutter.plugin.common.*
import java.time.Instant.ofEpochMilli
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MethodChannel.Result {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val shadow = shadowOf(activity)
  private val app = shadowOf(activity.application)
  private val answers = mutableListOf<Any?>()

  override fun success(result: Any?) = answers.plusAssign(result)
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answers.plusAssign(errorCode)
  override fun notImplemented() = answers.plusAssign("notImplemented")

  // Plays the Dart side: calls the channel, lets the app work and takes the answers.
  private fun call(method: String, arguments: Any? = null, channel: String = "health_connect"): List<Any?> {
    activity.flutterEngine.dartExecutor.binaryMessenger["org.puff.app/$channel"]!!.onMethodCall(MethodCall(method, arguments), this)
    return settle()
  }

  // With a result code, first answers the last activity started for a result. A map answer is given as its values.
  private fun settle(resultCode: Int? = null, data: Intent? = null): List<Any?> {
    if (resultCode != null) shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
    activity.photoSaver!!.executor.submit {}.get()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return answers.map { (it as? Map<*, *>)?.values?.joinToString(" ") ?: it }.also { answers.clear() }
  }

  private fun install(name: String = "com.google.android.apps.healthdata", version: Long = 35000) =
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name; longVersionCode = version })

  private fun savePhoto() = call("savePhoto", mapOf("bytes" to byteArrayOf(7), "file_name" to "a.jpg"), "photo")

  @Test
  fun statusFollowsAvailabilityAndPermission() {
    val answers = call("status").also { install(version = 1) } + call("status").also { install(); app.grantPermissions(READ) } + call("resume")
    val states = listOf("unavailable request_required", "update_required request_required", "available granted")
    assertEquals(states.map { "$it health_connect" }, answers)
  }

  @Test
  fun enableAsksOneAtATimeAndAnswersTheOutcome() {
    install()
    assertEquals(listOf("HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS"), call("enable") + call("enable"))
    app.grantPermissions(READ)
    val granted = settle(-1) + call("enable")
    app.denyPermissions(READ)
    call("enable")
    val states = listOf("available granted", "available granted", "available denied")
    assertEquals(states.map { "$it health_connect" }, granted + settle(0))
  }

  @Test
  fun readStepsSumsTheLastThirtyDays() {
    install()
    install("com.walk")
    app.grantPermissions(READ)
    fun record(origin: String, day: Long) = ofEpochMilli(day * 86_400_000).let { StepsRecord(it, it, day, Metadata(DataOrigin(origin))) }
    runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(listOf(record("com.walk", 90), record("b", 80), record("com.walk", 9))) }
    val steps = call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 8_640_000_000))
    app.denyPermissions(READ)
    val errors = call("readSteps", mapOf("start_at_ms" to 1, "end_at_ms" to 0)) + call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 1))
    assertEquals(listOf("170 6048000000 8640000000 2 [com.walk]", "INVALID_HEALTH_CONNECT_INTERVAL", "HEALTH_CONNECT_READ_FAILED"), steps + errors)
  }

  @Test
  fun otherMethodsAnswer() {
    assertEquals(listOf(null, "notImplemented", true, true), call("disable") + call("?") + call("openServiceUpdate") + call("openSettings"))
    val started = listOf(shadow.nextStartedActivity.action, shadow.nextStartedActivity.data?.scheme)
    assertEquals(listOf(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, "market"), started)
  }

  @Test
  fun savePhotoSavesOrAsksFirstBelowAndroid10() {
    val uri = android.net.Uri.parse(savePhoto().single() as String)
    assertEquals(7, activity.contentResolver.openInputStream(uri)!!.readBytes()[0].toInt())
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val refused = savePhoto() + savePhoto() + call("savePhoto", null, "photo") + settle(0)
    assertEquals(listOf("PHOTO_SAVE_IN_PROGRESS", "INVALID_PHOTO", "PHOTO_PERMISSION_DENIED"), refused)
    assertEquals(1, (savePhoto() + settle(-1, Intent().putExtra("grant_result", 0))).size)
  }
}

private const val READ = "android.permission.health.READ_STEPS"
