package org.tensorflow.lite.examples.detection.fragments.moreMenu

import com.google.gson.Gson

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.savePassword.ModelSavePassword
import org.tensorflow.lite.examples.detection.utils.Utility

import retrofit2.Response

class UpdatePasswordResponseHandler(
    private val owner: UpdatePasswordCoroutine,
    private val response: Ref.ObjectRef<Response<ResponseBody>>
) {

    fun handle() {
        val res = response.element
        // HTTP success alone is not enough. The body's own meta.errCode decides the outcome.
        if (res != null && res.isSuccessful) {
            try {
                var errorMessage = ""
                val gson = Gson()
                // The response body can only be read once, so it is kept for both parses
                val bodyString = res.body()?.string()
                // A null or empty body parses to null, and assigning it to this non-null type
                // throws. The catch below then shows "Server Error".
                val data: ModelSavePassword =
                    gson.fromJson(bodyString, ModelSavePassword::class.java)

                // Any errCode other than 200, or a missing meta, reparses the same body as an
                // error model.
                if (data.meta?.errCode == 200) {
                    owner.callBack(data)
                } else {
                    val err: ModelApiErrors = gson.fromJson(
                        bodyString,
                        ModelApiErrors::class.java
                    )
                    if (err.meta?.message != null) {
                        // Joins the messages with a newline between them but not after the last
                        // one, so ["a", "b"] gives "a\nb". A null or empty list leaves an empty
                        // snackbar text.
                        for ((count, value: String?) in err.meta!!.message!!.withIndex()) {
                            val ln = "\n"
                            errorMessage = if (err.meta!!.message!!.size - 1 == count) {
                                errorMessage + value
                            } else {
                                errorMessage + value + ln
                            }
                        }
                    }

                    Utility.showSnackBar(
                        errorMessage,
                        owner.context.element.findViewById(android.R.id.content),
                        owner.context.element
                    )
                }
            } catch (e: Exception) {
                Utility.showSnackBar(
                    "Server Error",
                    owner.context.element.findViewById(android.R.id.content),
                    owner.context.element
                )
            }
        } else {
            // Handles non-2xx responses and a null response. A null or empty error body makes
            // fromJson return null, which throws here and shows "Server Error".
            try {
                var errorMessage = ""
                val gson = Gson()
                val err: ModelApiErrors = gson.fromJson(
                    res?.errorBody()?.string(),
                    ModelApiErrors::class.java
                )
                if (err.meta?.message != null) {
                    for ((count, value: String?) in err.meta!!.message!!.withIndex()) {
                        val ln = "\n"
                        errorMessage = if (err.meta!!.message!!.size - 1 == count) {
                            errorMessage + value
                        } else {
                            errorMessage + value + ln
                        }
                    }
                }

                Utility.showSnackBar(
                    errorMessage,
                    owner.context.element.findViewById(android.R.id.content),
                    owner.context.element
                )
            } catch (e: Exception) {
                Utility.showSnackBar(
                    "Server Error",
                    owner.context.element.findViewById(android.R.id.content),
                    owner.context.element
                )
            }
        }
    }
}
