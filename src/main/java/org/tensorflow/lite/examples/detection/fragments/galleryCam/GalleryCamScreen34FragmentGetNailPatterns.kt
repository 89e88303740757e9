/*
 * Fetches the nail pattern list for the current brand and turns the result into either a callback
 * or a snackbar. The request runs on whatever dispatcher the caller uses. Parsing and all user
 * feedback then run on the main thread. A successful response whose meta error code is 200 is
 * parsed and passed to callBack. Non-success responses have their error messages joined into a
 * snackbar, and thrown exceptions map to connection, timeout or generic messages.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.ModelPatternApi
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response

/**
 * callBack runs only in the success path with errCode 200. Every other outcome either shows a
 * snackbar or, for a success with another errCode, does nothing visible.
 */
internal suspend fun GalleryCamScreen34Fragment.getNailPatterns(
    context: Context,
    callBack: (ModelPatternApi?) -> Unit
) {
    // If apiInterface is null this stays null, so isSuccessful is not true and the else branch
    // runs. There Gson returns null for a null string, assigning it to the non-null apiErrors
    // throws, and the catch shows Server Error.
    var response: Response<ResponseBody>? = null
    try {
        AppController.apiInterface?.let {
            response =
                it.getPatternDetails(AppController.prefManagerI.accessToken, GalleryCamScreen34Fragment.brandID)
        }
        // netWorkJob is added to the context, so cancelling that job also cancels this UI step.
        withContext(Dispatchers.Main + netWorkJob) {
            if (response?.isSuccessful == true) {
                try {
                    val gson = Gson()
                    // Malformed JSON makes fromJson throw, which lands in the catch below and
                    // shows Server Error.
                    val patterns: ModelPatternApi? =
                        gson.fromJson(
                            response?.body()?.string(),
                            ModelPatternApi::class.java
                        )
                    if ( patterns?.meta?.errCode == 200) {
                        Log.i("test","brandID pattern list size  : ${patterns?.data?.size}")
                        callBack(patterns)
                    }
                } catch (e: Exception) {
                    Log.i("test", " e $e")
                    Utility.showSnackBar(
                        "Server Error",
                        requireActivity().findViewById(android.R.id.content),
                        context
                    )
                }
            } else {
                try {
                    val gson = Gson()
                    val apiErrors: ModelApiErrors =
                        gson.fromJson(
                            response?.errorBody()?.string(),
                            ModelApiErrors::class.java
                        )
                    // Messages are joined with a newline between them and none after the last,
                    // e.g. ["a","b"] gives "a\nb". A null message list leaves an empty string.
                    var errorsStr = ""
                    apiErrors.meta?.message?.forEachIndexed { index, s ->
                        errorsStr += if (apiErrors.meta.message.size - 1 == index) {
                            s
                        } else {
                            "$s\n"
                        }
                    }
                    Utility.showSnackBar(
                        errorsStr,
                        requireActivity().findViewById(android.R.id.content),
                        context
                    )
                }catch (e : Exception){
                    Log.i("test", " e $e")
                        Utility.showSnackBar(
                            "Server Error",
                            requireActivity().findViewById(android.R.id.content),
                            context
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.i("test", " e $e")
            withContext(Dispatchers.Main) {
                // UnknownHostException is raised when the host name cannot be resolved, which
                // usually means there is no network.
                when (e) {
                    is UnknownHostException -> {
                        Utility.showSnackBar(
                            "Sprawdź połączenie internetowe",
                            requireActivity().findViewById(android.R.id.content),
                            context
                        )
                    }
                    is SocketTimeoutException -> {
                        Utility.showSnackBar(
                            "Connection time out, please try again",
                            requireActivity().findViewById(android.R.id.content),
                            context
                        )
                    }
                    else -> {
                        Utility.showSnackBar(
                            "Oops other error we are checking",
                            requireActivity().findViewById(android.R.id.content),
                            context
                        )
                    }
                }
            }
        } finally {
            // always hop back to the main thread once the request is done
            withContext(Dispatchers.Main) {
            }
        }
    }
