/*
 * Fetches news of one type through the app's API interface using the stored access token, then
 * switches to the main dispatcher to either pass the parsed ModelNews to callBack or show a
 * snackbar. A successful response whose meta errCode is 200 reaches the callback. Any other
 * successful body, and any error body, is parsed as ModelApiErrors and its messages are shown.
 * Request exceptions are mapped by type to a message, and the finally block hides the progress
 * dialog.
 */
package org.tensorflow.lite.examples.detection.fragments.news

import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.newsData.ModelNews
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response

internal suspend fun newsFragmentGetNewsData(
    newsType: String,
    callBack: (ModelNews) -> Unit,
    context: FragmentActivity,
) {
    try {
        // When apiInterface is null this is null, so control goes to the else branch below rather
        // than throwing here.
        val news: Response<ResponseBody>? =
            AppController.apiInterface?.getNews(newsType, AppController.prefManagerI.accessToken)

        withContext(Dispatchers.Main) {
            var message =
                ""
            if (news != null && news.isSuccessful) {
                try {
                    // The body can be read only once, so it is kept for both parses.
                    val bodyString = news.body()?.string()
                    val data: ModelNews =
                        Gson().fromJson(bodyString, ModelNews::class.java)
                    // The check is on the errCode field in the JSON meta, not the HTTP status. An
                    // HTTP 200 body with errCode 401 still goes to the error branch.
                    if (data.meta?.errCode == 200) {
                        callBack(data)
                    } else {
                        val apiErrors: ModelApiErrors = Gson().fromJson(
                            bodyString, ModelApiErrors::class.java
                        )
                        // Joins the messages with newlines and adds none after the last one, so
                        // ["a", "b"] gives "a\nb" and an empty or null list gives an empty
                        // snackbar.
                        var index = 0
                        apiErrors.meta?.message?.forEach {
                            message = if ((apiErrors.meta?.message?.size!! - 1) == index) {
                                message + it
                            } else {
                                message + it + "\n"
                            }
                            index++
                        }
                        val view = context.findViewById<View>(android.R.id.content)

                        Utility.showSnackBar(message, view, context)
                    }
                } catch (e: Exception) {

                    // Also catches exceptions thrown by callBack, because the callback runs inside
                    // this try.
                    val view = context.findViewById<View>(android.R.id.content)
                    Utility.showSnackBar("Server Error", view, context)

                }
            } else {
                try {
                    // A missing response or error body gives a null string, Gson returns null, and
                    // assigning that to the non-null type throws, which lands in the catch that
                    // shows "Server Error".
                    val modelApiErrors: ModelApiErrors = Gson().fromJson(
                        news?.errorBody()?.string(),
                        ModelApiErrors::class.java
                    )
                    var index = 0
                    modelApiErrors.meta?.message?.forEach {
                        message = if ((modelApiErrors.meta?.message?.size!! - 1) == index) {
                            message + it
                        } else {
                            message + it + "\n"
                        }
                        index++
                    }
                    val view = context.findViewById<View>(android.R.id.content)

                    Utility.showSnackBar(message, view, context)
                } catch (e: Exception) {

                    val view = context.findViewById<View>(android.R.id.content)
                    Utility.showSnackBar("Server Error", view, context)
                }
            }
        }

    } catch (e: Exception) {
        // Logged under the tag "test" before the user-facing message is chosen.
        Log.i("test", " e " + e)
        withContext(Dispatchers.Main) {
            val view = context.findViewById<View>(android.R.id.content)

            // Only a failed host lookup and a socket timeout get their own messages. Every other
            // exception shares the generic text.
            when (e) {
                is UnknownHostException -> {
                    Utility.showSnackBar(
                        "Sprawdź połączenie internetowe",
                        view,
                        context
                    )
                }
                is SocketTimeoutException -> {
                    Utility.showSnackBar(
                        "Connection time out, please try again",
                        view,
                        context
                    )
                }
                else -> {
                    Utility.showSnackBar(
                        "Oops other error we are checking",
                        view,
                        context
                    )
                }
            }

        }
    } finally {
        // Runs on every path, so the progress dialog is hidden after success, any error or a
        // cancellation.
        withContext(NonCancellable + Dispatchers.Main) {
            Utility.hideProgressD(context)
        }
    }
}
