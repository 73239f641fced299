/*
 * Receives Firebase Cloud Messaging pushes, posts them as system notifications, and hands
 * refreshed device tokens to FcmTokenSync. onMessageReceived drops a message when no session token
 * is stored or when it has no body, then rebrands the title and body. For trip offers that
 * DriverOfferVisibility suppresses, it waits 400 ms and checks again before calling
 * showNotification. showNotification gates offers once more, prepares the sound channel, and posts
 * under a fixed ID for each event kind.
 */
package ir.pelnenex.taxi

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PelnenexFcmService : FirebaseMessagingService() {

    companion object {
        /**
         * One fixed ID per kind, so a new notification replaces any still showing of the same
         * kind.
         */
        const val NOTIF_ID_TRIP_OFFER  = 1001
        private const val NOTIF_ID_TRIP_STATUS = 1002
        private const val NOTIF_ID_OTHER = 1003
    }

    override fun onNewToken(token: String) {
        // The token is saved as pending first, and a send is then attempted at once.
        FcmTokenSync.storePending(applicationContext, token)
        FcmTokenSync.trySend(applicationContext)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // With no non-blank stored session token, nothing is shown. The value is kept so the
        // delayed check can detect a session change.
        val expectedToken = SessionStore.loadToken(applicationContext)?.takeIf { it.isNotBlank() } ?: return
        val rawTitle = msg.data["title"] ?: msg.notification?.title ?: "راهدان"
        val title = tenantBrand(rawTitle)
        // Data fields win over the notification payload. The title falls back to a fixed string,
        // but a message with no body is dropped.
        val rawBody = msg.data["body"] ?: msg.notification?.body ?: return
        val body = tenantBrand(rawBody)
        val event = msg.data["event"] ?: ""
        // Null when trip_id is absent or is not an integer.
        val tripId = msg.data["trip_id"]?.toIntOrNull()

        if (event == "trip_offer" && DriverOfferVisibility.suppress(applicationContext, availableInUi = true)) {
            // Re-check shortly after, once the session and visible offer have settled
            Handler(Looper.getMainLooper()).postDelayed({
                // Drops the offer if the stored token changed during the 400 ms wait.
                if (SessionStore.loadToken(applicationContext) != expectedToken) return@postDelayed
                // The second check passes the trip ID instead of availableInUi.
                if (!DriverOfferVisibility.suppress(applicationContext, tripId)) {
                    showNotification(title, body, event)
                }
            }, 400)
        } else {
            showNotification(title, body, event)
        }
    }

    private fun showNotification(title: String, body: String, event: String) {
        if (event == "trip_offer") {
            val env = readDriverLocationEnvironment(this)
            // Offers also need driverMayShowOfferPush to accept the current location environment
            // and the online service's diagnostic state.
            if (!driverMayShowOfferPush(env, DriverOnlineService.diagnosticState.value)) {
                return
            }
        }
        val channelId = DriverTripSound.channelId(false, event == "trip_offer")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        DriverTripSound.ensureChannel(this, channelId)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent that opens MainActivity.
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(event == "trip_offer")
            .setContentIntent(pending)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .apply {
                // With the custom trip sound, the defaults keep only lights and vibration, so the
                // default sound does not override soundUri.
                if (DriverTripSound.enabled && event == "trip_offer") {
                    setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
                    setSound(DriverTripSound.soundUri(this@PelnenexFcmService, channelId))
                }
            }
            .build()
        // trip_cancelled gets its own ID, and every other non-offer event shares 1003.
        notificationManager.notify(
            when (event) {
                "trip_offer" -> NOTIF_ID_TRIP_OFFER
                "trip_cancelled" -> NOTIF_ID_TRIP_STATUS
                else -> NOTIF_ID_OTHER
            },
            notification,
        )
    }
}
