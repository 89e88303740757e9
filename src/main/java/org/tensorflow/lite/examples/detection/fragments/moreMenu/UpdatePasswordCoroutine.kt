package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.savePassword.ModelSavePassword

import retrofit2.Response

/**
 * One password change: sends resetPassword with the old and new password from the fragment's
 * fields, hands the answer to UpdatePasswordResponseHandler (or a failure to
 * UpdatePasswordErrorHandler) on the main thread, and hides the progress dialog in every case.
 */
class UpdatePasswordCoroutine(
    private val fragment: MoreMenuFragment,
    val callBack: (ModelSavePassword) -> Unit,
    val context: FragmentActivity
) {

    suspend fun run() {
        try {
            val response = AppController.apiInterface?.resetPassword(
                fragment.requireView()
                    .findViewById<TextInputEditText>(R.id.oldPasswordE).text.toString(),
                fragment.requireView()
                    .findViewById<TextInputEditText>(R.id.newPasswordE).text.toString(),
                AppController.prefManagerI.accessToken
            )
            withContext(Dispatchers.Main) {
                UpdatePasswordResponseHandler(this@UpdatePasswordCoroutine, response).handle()
            }
        } catch (e: Exception) {
            Log.i("test", " e $e")
            withContext(Dispatchers.Main) {
                UpdatePasswordErrorHandler(this@UpdatePasswordCoroutine, e).handleError()
            }
        } finally {
            withContext(Dispatchers.Main) {
                updatePasswordHideProgress(context)
            }
        }
    }
}

/**
 * Result step of updatePasswordApiBlock: shows the answer through UpdatePasswordResponseHandler on
 * the fragment's activity. That block carries no model callback, so a success ends here.
 */
fun updatePasswordApiResult(moreMenuFragment: MoreMenuFragment, resetPassword: Response<ResponseBody>?) {
    UpdatePasswordResponseHandler(blockOwner(moreMenuFragment), resetPassword).handle()
}

/** Error step of updatePasswordApiBlock: the same snackbar texts as UpdatePasswordErrorHandler. */
fun updatePasswordApiError(moreMenuFragment: MoreMenuFragment, e: Exception) {
    UpdatePasswordErrorHandler(blockOwner(moreMenuFragment), e).handleError()
}

private fun blockOwner(moreMenuFragment: MoreMenuFragment): UpdatePasswordCoroutine {
    return UpdatePasswordCoroutine(moreMenuFragment, {}, moreMenuFragment.requireActivity())
}
