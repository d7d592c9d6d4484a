// Stand-in for androidx.activity (not served here), on startActivityForResult.
package androidx.activity

import android.content.Intent
import androidx.activity.result.*
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : android.app.Activity() {
  private val callbacks = mutableListOf<(Int, Intent?) -> Unit>()

  /**
   * Registers at any time, unlike AndroidX, which throws once the activity is started.
   */
  fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
    val requestCode = callbacks.size
    callbacks += { code, data -> callback.onActivityResult(contract.parseResult(code, data)) }
    return ActivityResultLauncher { startActivityForResult(contract.createIntent(this, it), requestCode) }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = callbacks[requestCode](resultCode, data)
}
