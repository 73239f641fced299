/*
 * Chooses the notification channel for driver trip notifications and registers it on Android 8.0
 * and later. channelId picks the legacy channel, or for offers the live channel when a socket is
 * active and the push channel otherwise; soundUri gives only the push channel a bundled ringtone,
 * which ensureChannel attaches along with vibration to every non-legacy channel.
 */
package ir.pelnenex.taxi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object DriverTripSound {
    private const val LEGACY = "pelnenex_trips"
    private const val PUSH = "taxishahr_driver_push_offers_v2"
    private const val LIVE = "taxishahr_driver_live_offers_v2"
    val enabled: Boolean get() = false
    /**
     * Volatile so writes from one thread are visible to channelId on others.
     */
    @Volatile var socketPlaying = false

    fun channelId(liveSocket: Boolean, tripOffer: Boolean = true): String =
        if (!enabled || !tripOffer) LEGACY else if (liveSocket || socketPlaying) LIVE else PUSH
    fun offerChannelIds(): List<String> =
        if (enabled) listOf(LIVE, PUSH) else listOf(LEGACY)

    fun soundUri(context: Context, channelId: String): Uri? = when (channelId) {
        PUSH -> Uri.parse("android.resource://${context.packageName}/raw/trip_offer_ring")
        else -> null
    }

    fun ensureChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val name = if (channelId == LEGACY) "سفرها" else "درخواست سفر راننده"
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = if (channelId == LEGACY) "پیشنهاد سفر و وضعیت سفر" else tenantBrand("زنگ درخواست سفر راهدان")
            if (channelId != LEGACY) {
                enableVibration(true)
                setSound(
                    soundUri(context, channelId),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                )
            }
        }
        // If a channel with this id already exists, the system keeps its original sound and
        // vibration; only name and description are updated.
        notificationManager?.createNotificationChannel(channel)
    }
}
