// Stand-in for androidx.activity's result types (not served here).
package androidx.activity.result

fun interface ActivityResultCallback<in O> {
  fun onActivityResult(result: O)
}

/**
 * Only launch exists here, while AndroidX's launcher also has unregister and getContract.
 */
fun interface ActivityResultLauncher<I> {
  fun launch(input: I)
}
