/*
 * Reads the response of the password-update request and either hands the parsed result to the
 * owner's callBack or shows error text in a snackbar. An HTTP-successful response is parsed as
 * ModelSavePassword and counts as success only when its meta errCode is 200; otherwise the same
 * body is parsed again as ModelApiErrors. Failed or null responses are parsed from the error body
 * as ModelApiErrors. Both branches join the error messages into one newline-separated string, and
 * any parsing failure shows a fixed Server Error message instead.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import com.google.gson.Gson

import okhttp3.ResponseBody

import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.savePassword.ModelSavePassword
import org.tensorflow.lite.examples.detection.utils.Utility

import retrofit2.Response

class UpdatePasswordResponseHandler(
    private val owner: UpdatePasswordCoroutine,
    private val response: Response<ResponseBody>?
) {

    fun handle() {
        // A null response goes to the else branch, where errorBody is null. Gson returns null for
        // null input, which fails the non-null declaration of err, so the catch shows Server
        // Error.
        if (response != null && response.isSuccessful) {
            try {
                var errorMessage = ""
                val gson = Gson()
                // The response body can only be read once, so it is kept for both parses
                val bodyString = response.body()?.string()
                // A null body string likewise makes this non-null assignment throw, which ends in
                // the Server Error snackbar.
                val data: ModelSavePassword =
                    gson.fromJson(bodyString, ModelSavePassword::class.java)

                // HTTP success alone is not enough, because the server reports the outcome through
                // errCode inside the body's meta.
                if (data.meta?.errCode == 200) {
                    owner.callBack(data)
                } else {
                    val err: ModelApiErrors = gson.fromJson(
                        bodyString,
                        ModelApiErrors::class.java
                    )
                    if (err.meta?.message != null) {
                        // Messages are joined with a newline after every entry but the last, so
                        // the entries a and b become a, a newline, then b. A null entry is
                        // appended as the text null, and a missing or empty list leaves
                        // errorMessage empty.
                        for ((count, value: String?) in err.meta!!.message!!.withIndex()) {
                            errorMessage = if (err.meta!!.message!!.size - 1 == count) {
                                errorMessage + value
                            } else {
                                errorMessage + value + "\n"
                            }
                        }
                    }

                    Utility.showSnackBar(
                        errorMessage,
                        owner.context.findViewById(android.R.id.content),
                        owner.context
                    )
                }
            } catch (e: Exception) {
                Utility.showSnackBar(
                    "Server Error",
                    owner.context.findViewById(android.R.id.content),
                    owner.context
                )
            }
        } else {
            try {
                var errorMessage = ""
                val gson = Gson()
                // The error body's messages are joined by the same rule as in the success branch.
                val err: ModelApiErrors = gson.fromJson(
                    response?.errorBody()?.string(),
                    ModelApiErrors::class.java
                )
                if (err.meta?.message != null) {
                    for ((count, value: String?) in err.meta!!.message!!.withIndex()) {
                        errorMessage = if (err.meta!!.message!!.size - 1 == count) {
                            errorMessage + value
                        } else {
                            errorMessage + value + "\n"
                        }
                    }
                }

                Utility.showSnackBar(
                    errorMessage,
                    owner.context.findViewById(android.R.id.content),
                    owner.context
                )
            } catch (e: Exception) {
                Utility.showSnackBar(
                    "Server Error",
                    owner.context.findViewById(android.R.id.content),
                    owner.context
                )
            }
        }
    }
}
