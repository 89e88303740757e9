package org.tensorflow.lite.examples.detection.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.material.snackbar.Snackbar

/**
 * Helpers shared by the screens: snackbar messages, one progress dialog at a time, the soft
 * keyboard and the e-mail format check.
 */
@Suppress("DEPRECATION")
object Utility {
    private var progressDialog: ProgressDialog? = null

    /** The newest snackbar, kept: Material holds one that waits for its turn only weakly. */
    private var lastSnackBar: Snackbar? = null

    @JvmStatic
    fun showSnackBar(message: String, view: View?, context: Context?) {
        view?.let { lastSnackBar = Snackbar.make(it, message, Snackbar.LENGTH_LONG).apply { show() } }
    }

    @JvmStatic
    fun showProgressD(context: Context?) {
        hideProgressD(context)
        context ?: return
        progressDialog = ProgressDialog(context).apply {
            setMessage("Proszę czekać…")
            setCancelable(false)
            show()
        }
    }

    @JvmStatic
    fun hideProgressD(context: Context?) {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun isValidEmail(email: String): Boolean {
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
