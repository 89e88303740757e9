package org.tensorflow.lite.examples.detection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicInteger
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.rest.models.pushNotification.ModelPushNotification

/**
 * Receives the pushes of the "news" topic AppController subscribes to: the message data
 * (category, title, body) is shown as a system notification that opens Home with the `noti` extra,
 * "notification" for the notification category (Home opens Notifications) and "news" otherwise.
 */
class PushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val gson = Gson()
        val push = gson.fromJson(gson.toJson(remoteMessage.data), ModelPushNotification::class.java)
        val noti = if (push.category.equals("notification", ignoreCase = true)) "notification" else "news"
        // Each push gets its own notification, and its own PendingIntent with its own extra.
        val id = nextId.incrementAndGet()

        val intent = Intent(this, Home::class.java)
            .putExtra("noti", noti)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(this, id, intent, flags)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "News", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_bell)
            .setContentTitle(push.title)
            .setContentText(push.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "news"
        private val nextId = AtomicInteger((System.currentTimeMillis() / 1000 % Int.MAX_VALUE).toInt())
    }
}
