package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.util.Log
import android.view.View

import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.ResponseBody

import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.resetEmail.ModelResetEmail
import org.tensorflow.lite.examples.detection.utils.Utility

import retrofit2.Response

/**
 * Main-thread result handling of UpdateEmailApiCoroutine: a resetEmail answer with meta.errCode
 * 200 goes to the callback, anything else becomes a snackbar on the coroutine's activity.
 */
internal object UpdateEmailResultHandler {

    fun handleEmailResponse(owner: UpdateEmailApiCoroutine, response: Response<ResponseBody>?) {
        val activity = owner.context
        val view = activity.findViewById<View>(android.R.id.content)
        if (response != null && response.isSuccessful) {
            try {
                val bodyString = response.body()?.string()
                val data: ModelResetEmail = Gson().fromJson(bodyString, ModelResetEmail::class.java)
                if (data.meta?.errCode == 200) {
                    owner.callBack(data)
                } else {
                    Utility.showSnackBar(joinMessages(Gson().fromJson(bodyString, ModelApiErrors::class.java)), view, activity)
                }
            } catch (e: Exception) {
                Log.i("test", " e $e")
                Utility.showSnackBar("Server Error", view, activity)
            }
        } else {
            // A null response has no error body; fromJson then gives null and this ends in
            // "Server Error".
            try {
                val apiErrors: ModelApiErrors =
                    Gson().fromJson(response?.errorBody()?.string(), ModelApiErrors::class.java)
                Utility.showSnackBar(joinMessages(apiErrors), view, activity)
            } catch (e: Exception) {
                Log.i("test", " e $e")
                Utility.showSnackBar("Server Error", view, activity)
            }
        }
    }

    fun handleEmailError(owner: UpdateEmailApiCoroutine, e: Exception) {
        val activity = owner.context
        val view = activity.findViewById<View>(android.R.id.content)
        when (e) {
            is UnknownHostException -> Utility.showSnackBar("Sprawdź połączenie internetowe", view, activity)
            is SocketTimeoutException -> Utility.showSnackBar("Connection time out, please try again", view, activity)
            else -> Utility.showSnackBar("Oops other error we are checking", view, activity)
        }
    }

    /** The messages one per line, none after the last; empty when meta or message is missing. */
    private fun joinMessages(apiErrors: ModelApiErrors): String {
        return apiErrors.meta?.message?.joinToString("\n") ?: ""
    }
}
