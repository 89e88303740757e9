package org.tensorflow.lite.examples.detection

import android.app.Activity
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test support for the account screens: calls straight to the stub server, and what a screen shows. */
object AccountTestSupport {

    /** Registers [email]/[password] on the server, past the app's screens; returns the account id. */
    fun register(email: String, password: String): Int = runBlocking {
        val body = AppController.apiInterface!!.userRegister(email, password).body()!!.string()
        JSONObject(body).getJSONObject("data").getInt("id")
    }

    /** Whether the server accepts this login. */
    fun serverAccepts(email: String, password: String): Boolean =
        runBlocking { AppController.apiInterface!!.userLogin(email, password).isSuccessful }

    /** Whether the app's progress dialog shows, i.e. a request of the screen is under way. */
    fun busy(): Boolean = ShadowDialog.getLatestDialog()?.isShowing == true

    /** The text of the snackbar [activity] shows, or null when it shows none. */
    fun snackbar(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** The snackbar's text once the screen's request has ended with one. */
    fun shownSnackbar(activity: Activity): String {
        waitUntil { !busy() && snackbar(activity) != null }
        return snackbar(activity)!!
    }

    /** The class name of the screen [activity] opened, once its request has ended with one. */
    fun openedScreen(activity: Activity): String {
        var name: String? = null
        waitUntil { !busy() && shadowOf(activity).nextStartedActivity?.also { name = it.component!!.className } != null }
        return name!!
    }
}
