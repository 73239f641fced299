/*
 * Posts each connection notice as a notification with the fixed id 1000, so a new notice replaces
 * the previous one. With no NotificationManager, or on a SecurityException, the notice is silently
 * dropped.
 */
package ir.pelnenex.taxi

import android.app.NotificationManager
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionNoticeCollector(private val service: DriverOnlineService) : FlowCollector<DriverConnectionNotice> {
    override suspend fun emit(value: DriverConnectionNotice) {
        val manager = service.getSystemService(NotificationManager::class.java) ?: return
        try {
            manager.notify(
                1000,
                service.buildNotification(value)
            )
        } catch (_: SecurityException) {
        }
    }
}
