// Stand-in for androidx.activity's result contracts (Google's repository is not reachable).
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
  abstract fun createIntent(context: Context, input: I): Intent
  abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts {
  class RequestPermission : ActivityResultContract<String, Boolean>() {
    override fun createIntent(context: Context, input: String) = Intent(REQUEST).putExtra(PERMISSIONS, arrayOf(input))

    override fun parseResult(resultCode: Int, intent: Intent?) = intent?.getIntArrayExtra(GRANT_RESULTS)?.firstOrNull() == 0
  }
}

private const val REQUEST = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
private const val PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
private const val GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
