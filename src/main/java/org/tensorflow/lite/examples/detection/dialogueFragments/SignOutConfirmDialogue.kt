/*
 * A two-button confirmation dialog. Confirm writes the signed-out state through
 * AppController.prefManagerI and then moves the task to LoginScreen; cancel leaves the stored
 * login untouched.
 */
package org.tensorflow.lite.examples.detection.dialogueFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.LoginScreen

/**
 * Asks before signing out. Confirm clears the login flag and the token, opens LoginScreen and
 * closes the host activity; cancel only closes the dialog, so the user stays signed in.
 */
class SignOutConfirmDialogue : DialogFragment() {

    companion object {
        fun newInstance(): SignOutConfirmDialogue {
            val fragment = SignOutConfirmDialogue()
            // No arguments are read; the empty Bundle only gives the fragment arguments.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialogue_sign_out_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.signOutConfirm).setOnClickListener {
            // Cleared before LoginScreen starts, so the stored state already reads signed out when
            // that screen opens.
            AppController.prefManagerI.apply {
                isLogin = false
                accessToken = ""
            }
            // The activity is taken before dismiss, so it is still in hand while the dialog is
            // being removed.
            val activity = requireActivity()
            dismiss()
            activity.startActivity(Intent(activity, LoginScreen::class.java))
            // Finishing the host means Back from LoginScreen cannot return to the signed-in
            // screen.
            activity.finish()
        }
        view.findViewById<Button>(R.id.signOutCancel).setOnClickListener {
            dismiss()
        }
    }
}
