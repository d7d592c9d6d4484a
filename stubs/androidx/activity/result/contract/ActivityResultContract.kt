// Stand-in for androidx.activity's result contracts (not served here).
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
  abstract fun createIntent(context: Context, input: I): Intent
  abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts {
  class RequestPermission : ActivityResultContract<String, Boolean>() {
    override fun createIntent(context: Context, input: String) = Intent("android.content.pm.action.REQUEST_PERMISSIONS").putExtra("permission", input)
    /**
     * Reads one int grant_result extra, where AndroidX reads an int array of grant results.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == -1 && intent?.getIntExtra("grant_result", -1) == 0
  }
}
