/*
 * Saves the bytes of a savePhoto call as a new MediaStore image and answers with its content URI
 * string. inProgress allows one save at a time: it is set on the main thread and cleared there
 * after the single-thread executor finishes. Below API 29 without write permission, the request
 * waits in pendingRequest while a permission prompt is launched.
 */
package org.puff.app

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore.Images.Media
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class PhotoRequest(val bytes: ByteArray, val fileName: String, val result: MethodChannel.Result)

class PhotoSaver(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
  var pendingRequest: PhotoRequest? = null
  var inProgress = false
  val executor = Executors.newSingleThreadExecutor()

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "savePhoto") return result.notImplemented()
    val bytes = call.argument<ByteArray>("bytes")
    val fileName = call.argument<String>("file_name")
    if (bytes == null || fileName == null) return result.error("INVALID_PHOTO", "No bytes or file name", null)
    if (inProgress) return result.error("PHOTO_SAVE_IN_PROGRESS", "Still saving", null)
    inProgress = true
    val request = PhotoRequest(bytes, fileName, result)
    // On API 29 and up a MediaStore insert needs no storage permission, and 0 is
    // PERMISSION_GRANTED.
    if (Build.VERSION.SDK_INT >= 29 || activity.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == 0) return executor.execute { save(request) }
    pendingRequest = request
    activity.photoPermissionLauncher.launch(WRITE_EXTERNAL_STORAGE)
  }

  fun save(request: PhotoRequest) {
    val saved = runCatching {
      val uri = activity.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.DISPLAY_NAME, request.fileName) })!!
      activity.contentResolver.openOutputStream(uri)!!.use { it.write(request.bytes) }
      uri.toString()
    }
    // Flutter results must be answered on the main thread, and posting back there also keeps
    // inProgress on one thread.
    activity.runOnUiThread {
      inProgress = false
      saved.fold(request.result::success) { request.result.error("PHOTO_SAVE_FAILED", it.message, null) }
    }
  }
}
