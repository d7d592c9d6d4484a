package org.puff.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.*
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.util.ReflectionHelpers

private const val READ_STEPS = "android.permission.health.READ_STEPS"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MethodChannel.Result {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val shadow = Shadows.shadowOf(activity)
  private val app = Shadows.shadowOf(activity.application)
  private val answers = mutableListOf<Any?>()
  private val photo = mapOf("bytes" to byteArrayOf(7), "file_name" to "a.jpg")

  override fun success(result: Any?) = answers.plusAssign(result)
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answers.plusAssign(errorCode)
  override fun notImplemented() = answers.plusAssign("notImplemented")

  // Plays the Dart side: calls the channel, lets the app work and takes the answers.
  private fun call(method: String, arguments: Any? = null, channel: String = "health_connect"): List<Any?> {
    activity.flutterEngine.dartExecutor.binaryMessenger.handlers["org.puff.app/$channel"]!!.onMethodCall(MethodCall(method, arguments), this)
    return settle()
  }

  private fun settle(): List<Any?> {
    activity.photoSaver!!.executor.submit {}.get()
    Shadows.shadowOf(Looper.getMainLooper()).idle()
    return answers.toList().also { answers.clear() }
  }

  private fun state(answers: List<Any?>) = answers.map { (it as Map<*, *>).values.take(2).joinToString(" ") }

  private fun install(name: String = "com.google.android.apps.healthdata", version: Long = 35000) =
    Shadows.shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name; longVersionCode = version })

  private fun receive(resultCode: Int, data: Intent? = null) =
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)

  @Test
  fun statusFollowsAvailabilityAndPermission() {
    val unavailable = call("status")
    install(version = 1)
    val old = call("status")
    install()
    app.grantPermissions(READ_STEPS)
    val expected = listOf("unavailable request_required", "update_required request_required", "available granted")
    assertEquals(expected, state(unavailable + old + call("resume")))
  }

  @Test
  fun enableAsksOneAtATimeAndAnswersTheOutcome() {
    install()
    assertEquals(listOf("HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS"), call("enable") + call("enable"))
    app.grantPermissions(READ_STEPS)
    receive(-1)
    assertEquals(listOf("available granted", "available granted"), state(settle() + call("enable")))
    app.denyPermissions(READ_STEPS)
    call("enable")
    receive(0)
    assertEquals(listOf("available denied"), state(settle()))
  }

  @Test
  fun readStepsSumsTheLastThirtyDays() {
    install()
    install("com.walk")
    app.grantPermissions(READ_STEPS)
    val day = 86_400_000L
    fun record(origin: String, at: Long) = Instant.ofEpochMilli(at * day).let { StepsRecord(it, it, at, Metadata(DataOrigin(origin))) }
    runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(listOf(record("com.walk", 90), record("b", 80), record("com.walk", 9))) }
    val steps = call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 100 * day)).single() as Map<*, *>
    assertEquals(listOf(170, 70 * day, 100 * day, 2, listOf("com.walk")), steps.values.toList())
    assertEquals(listOf("INVALID_HEALTH_CONNECT_INTERVAL"), call("readSteps", mapOf("start_at_ms" to 1, "end_at_ms" to 0)))
    app.denyPermissions(READ_STEPS)
    assertEquals(listOf("HEALTH_CONNECT_READ_FAILED"), call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 1)))
  }

  @Test
  fun otherMethodsAnswer() {
    assertEquals(listOf(null, "notImplemented", true, true), call("disable") + call("?") + call("openServiceUpdate") + call("openSettings"))
    assertEquals(listOf(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, "market"), listOf(shadow.nextStartedActivity.action, shadow.nextStartedActivity.data!!.scheme))
  }

  @Test
  fun savePhotoWritesTheBytesOrAsksFirstBelowAndroid10() {
    val uri = Uri.parse(call("savePhoto", photo, "photo").single() as String)
    assertEquals(7.toByte(), activity.contentResolver.openInputStream(uri)!!.readBytes().single())
    assertEquals(listOf("INVALID_PHOTO"), call("savePhoto", null, "photo"))
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    assertEquals(listOf("PHOTO_SAVE_IN_PROGRESS"), call("savePhoto", photo, "photo") + call("savePhoto", photo, "photo"))
    receive(-1, Intent().putExtra("grant_results", intArrayOf(0)))
    assertEquals("content", Uri.parse(settle().single() as String).scheme)
    call("savePhoto", photo, "photo")
    receive(0)
    assertEquals(listOf("PHOTO_PERMISSION_DENIED"), settle() + call("savePhoto", photo, "photo"))
  }
}
