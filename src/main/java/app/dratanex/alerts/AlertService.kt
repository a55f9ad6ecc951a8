/*
 * Saves each pushed message that has a non-empty id as an order through Orders, then shows every
 * message as a notification. Token rotations go to Pairing.
 */
package app.dratanex.alerts

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

/** Receives pushed orders and posts the alert card for each message. */
class AlertService : FirebaseMessagingService() {

    // A message carrying an order id is stored as an order; every message
    // then gets its own notification.
    override fun onMessageReceived(msg: RemoteMessage) {
        val data = msg.data
        // The whole data map becomes the stored order, so its keys are the order's fields.
        data["id"]?.takeIf { it.isNotEmpty() }?.let { Orders.add(this, JSONObject(data)) }
        // Data fields win over the notification payload. The title falls back to the app name, and
        // the body falls back to an empty string.
        val title = data["title"] ?: msg.notification?.title ?: getString(R.string.app_name)
        val body = data["body"] ?: msg.notification?.body ?: ""
        show(this, title, body)
    }

    override fun onNewToken(token: String) = Pairing.updateToken(this, token)

    companion object {
        fun show(ctx: Context, title: String, body: String) {
            // This must run first, because Android 8 and later post nothing to a channel id that
            // does not exist.
            AlertsApp.ensureChannel(ctx)
            val tap = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = NotificationCompat.Builder(ctx, AlertsApp.channel(ctx))
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFFE2A516.toInt())
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build()
            // The id is the current time folded into the non-negative Int range, so each post gets
            // its own card; two posts in the same millisecond share one.
            ctx.getSystemService(NotificationManager::class.java)
                .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), n)
        }
    }
}
