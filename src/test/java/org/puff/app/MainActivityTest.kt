package org.puff.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ApplicationInfo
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
import java.time.Duration.ofDays
import java.time.Duration.ofHours
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

private const val READ_STEPS = "android.permission.health.READ_STEPS"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val shadow = shadowOf(activity)
  private val app = shadowOf(activity.application)
  private val answers = mutableListOf<Any?>()
  private val photo = mapOf("bytes" to byteArrayOf(1, 2, 3), "file_name" to "a.jpg")

  // Plays the Dart side: calls the channel and gives the answers once the app's work is done.
  private fun call(channel: String, method: String, arguments: Any? = null): List<Any?> {
    val result =
      object : MethodChannel.Result {
        override fun success(result: Any?) {
          answers += result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
          answers += errorCode
        }

        override fun notImplemented() {
          answers += "notImplemented"
        }
      }
    activity.flutterEngine.dartExecutor.binaryMessenger.handlers["org.puff.app/$channel"]!!.onMethodCall(MethodCall(method, arguments), result)
    return idle()
  }

  private fun idle(): List<Any?> {
    activity.photoSaver!!.executor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
    return answers.toList().also { answers.clear() }
  }

  private fun health(method: String, arguments: Any? = null) = call("health_connect", method, arguments)

  private fun state(answers: List<Any?>) =
    (answers.single() as Map<*, *>).run { "${get("service_status")}/${get("authorization_status")}" }

  private fun install(name: String, version: Long = 35000) =
    shadowOf(activity.packageManager).installPackage(
      PackageInfo().apply {
        packageName = name
        longVersionCode = version
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = "App $name" }
      }
    )

  private fun receive(resultCode: Int, data: Intent? = null) {
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
  }

  @Test
  fun statusFollowsAvailabilityAndPermission() {
    assertEquals("unavailable/request_required", state(health("status")))
    install("com.google.android.apps.healthdata", 1)
    assertEquals("update_required/request_required", state(health("status")))
    install("com.google.android.apps.healthdata")
    app.grantPermissions(READ_STEPS)
    assertEquals("available/granted", state(health("resume")))
  }

  @Test
  fun enableAsksOneAtATimeAndAnswersTheOutcome() {
    install("com.google.android.apps.healthdata")
    assertEquals(emptyList<Any?>(), health("enable"))
    assertEquals(listOf("HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS"), health("enable"))
    app.grantPermissions(READ_STEPS)
    receive(RESULT_OK)
    assertEquals("available/granted", state(idle()))
    assertEquals("available/granted", state(health("enable")))
    app.denyPermissions(READ_STEPS)
    health("enable")
    receive(RESULT_CANCELED)
    assertEquals("available/denied", state(idle()))
  }

  @Test
  fun readStepsSumsThirtyDaysWithLabels() {
    install("com.google.android.apps.healthdata")
    install("com.walk")
    app.grantPermissions(READ_STEPS)
    val end = Instant.parse("2026-12-01T00:00:00Z")
    fun record(origin: String, endAt: Instant, count: Long) =
      StepsRecord(endAt - ofHours(1), endAt, count, Metadata(DataOrigin(origin)))
    val records = listOf(record("com.walk", end, 10), record("com.run", end - ofHours(1), 5), record("com.walk", end - ofDays(40), 7))
    runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(records) }
    val window = mapOf("start_at_ms" to (end - ofDays(60)).toEpochMilli(), "end_at_ms" to end.toEpochMilli())
    val expected =
      mapOf(
        "step_count" to 15,
        "observed_start_at_ms" to (end - ofDays(30)).toEpochMilli(),
        "observed_end_at_ms" to end.toEpochMilli(),
        "data_origin_count" to 2,
        "data_origin_labels" to listOf("App com.walk"),
      )
    assertEquals(listOf(expected), health("readSteps", window))
    assertEquals(listOf("INVALID_HEALTH_CONNECT_INTERVAL"), health("readSteps", mapOf("start_at_ms" to 2, "end_at_ms" to 1)))
    app.denyPermissions(READ_STEPS)
    assertEquals(listOf("HEALTH_CONNECT_READ_FAILED"), health("readSteps", window))
  }

  @Test
  fun otherHealthConnectMethods() {
    assertEquals(listOf(null), health("disable"))
    assertEquals(listOf("notImplemented"), health("unknown"))
    assertEquals(listOf(true), health("openServiceUpdate"))
    assertEquals("market", shadow.nextStartedActivity.data!!.scheme)
    assertEquals(listOf(true), health("openSettings"))
    assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadow.nextStartedActivity.action)
  }

  @Test
  fun savePhotoWritesTheBytes() {
    val uri = Uri.parse(call("photo", "savePhoto", photo).single() as String)
    assertArrayEquals(byteArrayOf(1, 2, 3), activity.contentResolver.openInputStream(uri)!!.readBytes())
    assertEquals(listOf("INVALID_PHOTO"), call("photo", "savePhoto", mapOf("file_name" to "a.jpg")))
  }

  @Test
  fun savePhotoBelowAndroid10AsksForPermission() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    assertEquals(emptyList<Any?>(), call("photo", "savePhoto", photo))
    assertEquals(listOf("PHOTO_SAVE_IN_PROGRESS"), call("photo", "savePhoto", photo))
    receive(RESULT_OK, Intent().putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(0)))
    assertEquals("content", Uri.parse(idle().single() as String).scheme)
    call("photo", "savePhoto", photo)
    receive(RESULT_CANCELED)
    assertEquals(listOf("PHOTO_PERMISSION_DENIED"), idle())
    assertEquals(emptyList<Any?>(), call("photo", "savePhoto", photo))
  }
}
