package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.rest.models.resetEmail.ModelResetEmail
import org.tensorflow.lite.examples.detection.rest.models.savePassword.ModelSavePassword

// Work MoreMenuFragment starts in coroutines: the unread badge, the email and password changes,
// and the refresh hook handed to NotificationFragment.

/**
 * Fills the unread-notifications badge from Home's notification list (readStatus 0 counts as
 * unread); hidden when there are none. Only a Home host can fetch the list.
 */
fun onResumeRequest(fragment: MoreMenuFragment) {
    val home = fragment.contextt as? Home ?: return
    home.getNotificationData {
        // The answer may come after the fragment has been detached.
        if (!fragment.isAdded) return@getNotificationData
        val unread = it.data?.filter { item -> item?.readStatus == 0 }
        val badge = fragment.requireView().findViewById<TextView>(R.id.unreadNotifications)
        if (unread != null && unread.isNotEmpty()) {
            badge.visibility = View.VISIBLE
            badge.text = unread.size.toString()
        } else {
            badge.visibility = View.GONE
        }
    }
}

/** Runs the email change; the callback gets the parsed answer when its errCode is 200. */
internal suspend fun updateEmailRequest(
    fragment: MoreMenuFragment,
    callBack: (ModelResetEmail) -> Unit,
    context: FragmentActivity
) {
    UpdateEmailApiCoroutine(fragment, callBack, context).run()
}

/** Runs the password change; the callback gets the parsed answer when its errCode is 200. */
suspend fun updatePasswordRequest(
    fragment: MoreMenuFragment,
    callBack: (ModelSavePassword) -> Unit,
    context: FragmentActivity
) {
    UpdatePasswordCoroutine(fragment, callBack, context).run()
}

/** Refresh hook for NotificationFragment: reloads this menu's badge when notifications change. */
fun loadNotificationsRefresh(fragment: MoreMenuFragment): NotificationFragment.NotificationRefresh {
    return object : NotificationFragment.NotificationRefresh {
        override fun notificationRefresh() {
            if (!fragment.isAdded) return
            GlobalScope.launch(Dispatchers.Main + fragment.netWorkJob) {
                onResumeRequest(fragment)
            }
        }
    }
}
