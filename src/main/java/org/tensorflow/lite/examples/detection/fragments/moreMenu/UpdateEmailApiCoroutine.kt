/*
 * Sends an email-change request built from the fragment's old and new email fields and the stored
 * access token, then passes the outcome to UpdateEmailResultHandler on the main thread. A normal
 * response goes to handleEmailResponse, even when it is null. Any exception goes to
 * handleEmailError. The progress dialog is hidden in every case.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.resetEmail.ModelResetEmail
import org.tensorflow.lite.examples.detection.utils.Utility

/**
 * The fragment supplies the input fields; callBack and context are public vals, and the result
 * handler receives this instance.
 */
internal class UpdateEmailApiCoroutine(private val fragment: MoreMenuFragment,
    val callBack: (ModelResetEmail) -> Unit,
    val context: FragmentActivity
) {

    suspend fun run() {
        try {
            // If apiInterface is null, no request is made. response is null, but the response
            // handler is still called with it. requireView throws if the fragment has no view, and
            // the catch below handles that.
            val response = AppController.apiInterface?.resetEmail(
                fragment.requireView().findViewById<TextInputEditText>(
                    R.id.oldEmailE
                ).text.toString(),
                fragment.requireView().findViewById<TextInputEditText>(
                    R.id.newEmailE
                ).text.toString(),
                AppController.prefManagerI.accessToken
             )

            // If handleEmailResponse throws, the catch below also takes that exception and reports
            // it through handleEmailError.
            withContext(Dispatchers.Main) {
                UpdateEmailResultHandler.handleEmailResponse(this@UpdateEmailApiCoroutine,response)
               }
        }

        catch (e: Exception) {
            Log.i("test", " e " + e)
            withContext(Dispatchers.Main) {
                UpdateEmailResultHandler.handleEmailError(this@UpdateEmailApiCoroutine, e)
            }

        } finally {
            // finally runs after both the success path and the error path, so the progress dialog
            // is dismissed however the request ends.
            withContext(Dispatchers.Main) {
                Utility.hideProgressD(
                    context
                )
            }
        }
    }
}
