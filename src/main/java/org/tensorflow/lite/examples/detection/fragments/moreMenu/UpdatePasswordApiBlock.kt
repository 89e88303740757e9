package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.app.Activity
import android.util.Log
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import retrofit2.Response

/**
 * Sends the password reset request and reports the result on the main thread;
 * the progress dialog is hidden in every case.
 */
suspend fun updatePasswordApiBlock(
    moreMenuFragment: MoreMenuFragment,
    callBack: (Response<*>?) -> Unit,
    context: Activity,
) {
    try {
        // Null when apiInterface is null; the result handler then receives null. view!! throws
        // once the fragment's view is gone; the catch below reports that as an error.
        val resetPassword = AppController.apiInterface?.resetPassword(
            moreMenuFragment.view!!
                .findViewById<TextInputEditText>(R.id.oldPasswordE).text.toString(),
            moreMenuFragment.view!!
                .findViewById<TextInputEditText>(R.id.newPasswordE).text.toString(),
            AppController.prefManagerI.accessToken
        )

        // Result and error handlers touch views, so they run on the main dispatcher.
        withContext(Dispatchers.Main) {
            updatePasswordApiResult(moreMenuFragment, resetPassword)
        }
    } catch (e: java.lang.Exception) {
        Log.i("test", " e $e")
        withContext(Dispatchers.Main) {
            updatePasswordApiError(moreMenuFragment, e)
        }
    } finally {
        withContext(Dispatchers.Main) {
            updatePasswordHideProgress(context)
        }
    }
}
