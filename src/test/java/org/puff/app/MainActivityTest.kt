package org.puff.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

private const val READ_STEPS = "android.permission.health.READ_STEPS"
private const val DAY = 86_400_000L

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val shadow = shadowOf(activity)
  private val app = shadowOf(activity.application)
  private val answers = mutableListOf<Any?>()
  private val photo = mapOf("bytes" to byteArrayOf(7), "file_name" to "a.jpg")

  // Plays the Dart side: calls the channel and gives the answers once the app's work is done.
  private fun call(method: String, arguments: Any? = null, channel: String = "health_connect"): List<Any?> {
    val result =
      object : MethodChannel.Result {
        override fun success(result: Any?) = answers.plusAssign(result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answers.plusAssign(errorCode)
        override fun notImplemented() = answers.plusAssign("notImplemented")
      }
    activity.flutterEngine.dartExecutor.binaryMessenger.handlers["org.puff.app/$channel"]!!.onMethodCall(MethodCall(method, arguments), result)
    return settle()
  }

  private fun settle(): List<Any?> {
    activity.photoSaver!!.executor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
    return answers.toList().also { answers.clear() }
  }

  private fun state(answers: List<Any?>) = (answers.single() as Map<*, *>).run { "${get("service_status")} ${get("authorization_status")}" }

  private fun install(name: String, version: Long = 35000) =
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name; longVersionCode = version })

  private fun receive(resultCode: Int, data: Intent? = null) =
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)

  @Test
  fun statusFollowsAvailabilityAndPermission() {
    assertEquals("unavailable request_required", state(call("status")))
    install("com.google.android.apps.healthdata", 1)
    assertEquals("update_required request_required", state(call("status")))
    install("com.google.android.apps.healthdata")
    app.grantPermissions(READ_STEPS)
    assertEquals("available granted", state(call("resume")))
  }

  @Test
  fun enableAsksOneAtATimeAndAnswersTheOutcome() {
    install("com.google.android.apps.healthdata")
    assertEquals(listOf("HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS"), call("enable") + call("enable"))
    app.grantPermissions(READ_STEPS)
    receive(RESULT_OK)
    assertEquals("available granted", state(settle()))
    assertEquals("available granted", state(call("enable")))
    app.denyPermissions(READ_STEPS)
    call("enable")
    receive(RESULT_CANCELED)
    assertEquals("available denied", state(settle()))
  }

  @Test
  fun readStepsSumsTheLastThirtyDays() {
    install("com.google.android.apps.healthdata")
    install("com.walk")
    app.grantPermissions(READ_STEPS)
    fun record(origin: String, day: Long, count: Long) =
      Instant.ofEpochMilli(day * DAY).let { StepsRecord(it, it, count, Metadata(DataOrigin(origin))) }
    val records = listOf(record("com.walk", 99, 10), record("com.run", 98, 5), record("com.walk", 60, 7))
    runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(records) }
    val steps = call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 100 * DAY)).single()
    val expected = listOf(15, 70 * DAY, 100 * DAY, 2, listOf("com.walk"))
    assertEquals(expected, (steps as Map<*, *>).values.toList())
    assertEquals(listOf("INVALID_HEALTH_CONNECT_INTERVAL"), call("readSteps", mapOf("start_at_ms" to 1, "end_at_ms" to 0)))
    app.denyPermissions(READ_STEPS)
    assertEquals(listOf("HEALTH_CONNECT_READ_FAILED"), call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 1)))
  }

  @Test
  fun otherMethodsAnswer() {
    assertEquals(listOf(null, "notImplemented", true), call("disable") + call("unknown") + call("openServiceUpdate"))
    assertEquals("market", shadow.nextStartedActivity.data!!.scheme)
    assertEquals(listOf(true), call("openSettings"))
    assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadow.nextStartedActivity.action)
  }

  @Test
  fun savePhotoWritesTheBytes() {
    val uri = Uri.parse(call("savePhoto", photo, "photo").single() as String)
    assertEquals(7, activity.contentResolver.openInputStream(uri)!!.read())
    assertEquals(listOf("INVALID_PHOTO"), call("savePhoto", null, "photo"))
  }

  @Test
  fun savePhotoBelowAndroid10AsksForPermission() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    assertEquals(listOf("PHOTO_SAVE_IN_PROGRESS"), call("savePhoto", photo, "photo") + call("savePhoto", photo, "photo"))
    receive(RESULT_OK, Intent().putExtra("grant_results", intArrayOf(0)))
    assertEquals("content", Uri.parse(settle().single() as String).scheme)
    call("savePhoto", photo, "photo")
    receive(RESULT_CANCELED)
    assertEquals(listOf("PHOTO_PERMISSION_DENIED"), settle() + call("savePhoto", photo, "photo"))
  }
}
