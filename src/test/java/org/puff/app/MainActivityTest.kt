/*
 * Runs MainActivity under Robolectric and plays both the Dart caller and the system screens; the
 * test itself is the channel Result and records each answer in order. The call helper either
 * invokes a registered channel handler or, given an Int, delivers that result code to the last
 * activity started for a result. It then drains the photo executor and the main looper and returns
 * the collected answers.
 */
package org.puff.app

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.health.connect.client.*
import io.flutter.plugin.common.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MethodChannel.Result {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val app = shadowOf(activity.application)
  private val answers = mutableListOf<Any?>()

  /**
   * A map answer is stored as its values joined by spaces, so a map of 1 and 2 becomes "1 2";
   * other answers are kept as they are.
   */
  override fun success(result: Any?) = answers.plusAssign((result as? Map<*, *>)?.values?.joinToString(" ") ?: result)
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answers.plusAssign(errorCode)
  override fun notImplemented() = answers.plusAssign(0)

  // Plays the Dart side; an Int answers the activity started for a result.
  private fun call(method: String, arguments: Any? = null, channel: String = "health_connect"): List<Any?> {
    val shadow = shadowOf(activity)
    // The reply intent carries grant_result 0, so to the photo contract result code -1 means
    // granted and 0 means refused.
    if (arguments is Int) shadow.receiveResult(shadow.nextStartedActivityForResult.intent, arguments, Intent().putExtra("grant_result", 0))
    else activity.flutterEngine.dartExecutor.binaryMessenger["org.puff.app/$channel"]!!.onMethodCall(MethodCall(method, arguments), this)
    // Waiting on an empty task lets a queued save finish first, and idling the main looper then
    // runs the answer it posted.
    activity.photoSaver!!.executor.submit {}.get()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return answers.toList().also { answers.clear() }
  }

  private fun install(name: String = "com.google.android.apps.healthdata") =
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name; longVersionCode = 35000 })

  @Test
  fun statusAndEnableFollowAvailabilityAndPermission() {
    val old = call("status").also { install() }
    val asked = call("enable") + call("enable").also { app.grantPermissions(READ) } + call("", -1)
    app.denyPermissions(READ)
    val states = (old + asked + call("enable") + call("", 0)).map { "$it".removeSuffix(" health_connect") }
    val expected = listOf("unavailable request_required", "HEALTH_CONNECT_PERMISSION_REQUEST_IN_PROGRESS", "available granted")
    assertEquals(expected + "available denied", states)
  }

  @Test
  fun readStepsSumsTheLastThirtyDays() {
    install()
    install("com.walk")
    app.grantPermissions(READ)
    fun record(origin: String, day: Long) = java.time.Instant.ofEpochMilli(day * 86_400_000).let { StepsRecord(it, it, day, Metadata(DataOrigin(origin))) }
    kotlinx.coroutines.runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(listOf(record("com.walk", 90), record("b", 80), record("com.walk", 9))) }
    // End 8_640_000_000 ms is day 100, so the start is raised from 0 to day 70, 6_048_000_000.
    // Days 90 and 80 count, 90 + 80 = 170, and day 9 is left out.
    assertEquals(listOf("170 6048000000 8640000000 2 [com.walk]"), call("readSteps", mapOf("start_at_ms" to 0, "end_at_ms" to 8_640_000_000)))
  }

  @Test
  fun otherMethodsAnswer() = assertEquals(listOf(null, 0, true, true), call("disable") + call("?") + call("openServiceUpdate") + call("openSettings"))

  @Test
  fun savePhotoSavesOrAsksFirstBelowAndroid10() {
    fun save() = call("savePhoto", mapOf("bytes" to byteArrayOf(7), "file_name" to "a.jpg"), "photo")
    val uri = android.net.Uri.parse(save().single() as String)
    assertEquals(7, activity.contentResolver.openInputStream(uri)!!.read())
    org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 28)
    assertEquals(listOf("PHOTO_PERMISSION_DENIED"), save() + call("", 0))
    assertEquals(1, (save() + call("", -1)).size)
  }
}

private const val READ = "android.permission.health.READ_STEPS"
