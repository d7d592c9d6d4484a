package org.puff.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper.getMainLooper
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
  private val answers = mutableListOf<Any?>()

  override fun success(result: Any?) = answers.plusAssign(result)
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answers.plusAssign(errorCode)
  override fun notImplemented() = answers.plusAssign("notImplemented")

  // Plays the Dart side: calls the channel, lets the app work and takes the answers.
  private fun call(method: String, arguments: Any? = null, channel: String = "health_connect"): List<Any?> {
    activity.flutterEngine.dartExecutor.binaryMessenger["org.puff.app/$channel"]!!.onMethodCall(MethodCall(method, arguments), this)
    return settle()
  }

  // Answers the last activity started for a result, if a result code is given.
  private fun settle(resultCode: Int? = null, data: Intent? = null): List<Any?> {
    if (resultCode != null) shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
    activity.photoSaver!!.executor.submit {}.get()
    shadowOf(getMainLooper()).idle()
    return answers.toList().also { answers.clear() }
  }

  private fun state(answers: List<Any?>) = answers.map { (it as Map<*, *>).values.take(2).joinToString(" ") }

  private fun install(name: String = "com.google.android.apps.healthdata", version: Long = 35000) =
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name; longVersionCode = version })

  private fun grant(granted: Boolean = true) =
    shadowOf(activity.application).run { if (granted) grantPermissions(READ_STEPS) else denyPermissions(READ_STEPS) }

  private fun savePhoto() = call("savePhoto", mapOf("bytes" to byteArrayOf(7), "file_name" to "a.jpg"), "photo")

  @Test
  fun statusFollowsAvailabilityAndPermission() {
    val answers = call("status").also { install(version = 1) } + call("status").also { install(); grant() } + call("resume")
    assertEquals(listOf("unavailable request_required", "update_required request_required", "available granted"), state(answers))
  }

  @Test
  fun enableAsksOneAtATimeAndAnswersTheOutcome() {
    install()
    assertEquals(listOf("HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS"), call("enable") + call("enable"))
    grant()
    assertEquals(listOf("available granted", "available granted"), state(settle(-1) + call("enable")))
    grant(false)
    call("enable")
    assertEquals(listOf("available denied"), state(settle(0)))
  }

  @Test
  fun readStepsSumsTheLastThirtyDays() {
    install()
    install("com.walk")
    grant()
    fun record(origin: String, day: Long) = ofEpochMilli(day * 86_400_000).let { StepsRecord(it, it, day, Metadata(DataOrigin(origin))) }
    runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(listOf(record("com.walk", 90), record("b", 80), record("com.walk", 9))) }
    val steps = call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 8_640_000_000)).single() as Map<*, *>
    assertEquals(listOf(170, 6_048_000_000, 8_640_000_000, 2, listOf("com.walk")), steps.values.toList())
    grant(false)
    val errors = call("readSteps", mapOf("start_at_ms" to 1, "end_at_ms" to 0)) + call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 1))
    assertEquals(listOf("INVALID_HEALTH_CONNECT_INTERVAL", "HEALTH_CONNECT_READ_FAILED"), errors)
  }

  @Test
  fun otherMethodsAnswer() {
    assertEquals(listOf(null, "notImplemented", true, true), call("disable") + call("?") + call("openServiceUpdate") + call("openSettings"))
    val started = listOf(shadow.nextStartedActivity.action, shadow.nextStartedActivity.data?.scheme)
    assertEquals(listOf(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, "market"), started)
  }

  @Test
  fun savePhotoWritesTheBytesOrAsksFirstBelowAndroid10() {
    val uri = android.net.Uri.parse(savePhoto().single() as String)
    assertEquals(7.toByte(), activity.contentResolver.openInputStream(uri)!!.readBytes().single())
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    assertEquals(listOf("PHOTO_SAVE_IN_PROGRESS", "INVALID_PHOTO"), savePhoto() + savePhoto() + call("savePhoto", null, "photo"))
    assertEquals(1, settle(-1, Intent().putExtra("grant_result", 0)).size)
    savePhoto()
    assertEquals(listOf("PHOTO_PERMISSION_DENIED"), settle(0) + savePhoto())
  }
}

private const val READ_STEPS = "android.permission.health.READ_STEPS"
