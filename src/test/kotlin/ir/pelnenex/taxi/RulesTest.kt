/*
 * Checks the pure rule functions with plain JUnit asserts and no Android runtime: money and rating
 * text, trip statuses and retry codes, chat merging, route point bounds and driver location
 * gating. Each test calls the functions with fixed inputs and compares the results. Only the last
 * test keeps state: a DriverLocationOutbox and a DriverServerLocationProof are shared across its
 * calls, so the order of those calls matters.
 */
package ir.pelnenex.taxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: money, trip statuses, chat order, route points, driver location. */
class RulesTest {
    @Test
    fun moneyShowsPersianDigitsWithGroupingAndDropsFractions() {
        assertEquals("۷۰٬۰۰۰", 70_000L.toMoney())
        // 70_000.9 gives the same text as 70_000, so the fraction is cut off rather than rounded;
        // rounding would give 70,001.
        assertEquals("۷۰٬۰۰۰", 70_000.9.toMoney())
        // A negative amount keeps its minus sign in front of the grouped Persian digits.
        assertEquals("-۱٬۵۰۰", (-1_500).toMoney())
        // 4.66 is shown with one decimal as 4.7, while 5.1 is rejected and gets the dash
        // placeholder.
        assertEquals("۴.۷", driverRatingText(4.66))
        assertEquals("—", driverRatingText(5.1))
    }

    @Test
    fun tripStatusesTellEndsCancellationsAndRetries() {
        listOf("completed", "no_driver", "cancelled", "cancelled_by_driver").forEach {
            assertTrue(it, isTerminalTripStatus(it))
        }
        listOf("requested", "accepted", "arrived", "started").forEach { assertFalse(it, isTerminalTripStatus(it)) }
        assertTrue(isCancelledTrip("cancelled_by_passenger"))
        assertFalse(isCancelledTrip("no_driver"))
        assertTrue(canRetryPassengerTrip("no_driver"))
        assertFalse(canRetryPassengerTrip("completed"))
        // With locked set, the pair ("cash", "wallet") passes but the reversed pair fails, so the
        // argument order matters.
        assertTrue(canChooseTripPayment("cash", "wallet", locked = true))
        assertFalse(canChooseTripPayment("wallet", "cash", locked = true))
        // The server codes 503 and 429 lead to another recovery attempt; 404 does not.
        assertTrue(shouldRetryTripRecovery(503) && shouldRetryTripRecovery(429))
        assertFalse(shouldRetryTripRecovery(404))
    }

    @Test
    fun chatMergeDropsRepeatsAndOrdersByTimeAcrossOffsets() {
        // 10:00 at +03:30 is 06:30Z, one minute after b's 06:29Z, so b sorts first even though a's
        // clock reads later.
        val a = ChatMessage(1, "driver", "سلام", "2026-01-01T10:00:00+03:30")
        val b = ChatMessage(2, "passenger", "در راهم", "2026-01-01T06:29:00Z")
        val c = ChatMessage(0, "passenger", "بی‌زمان", null)
        // The second list repeats id 1 with other text; the merge keeps the copy from the first
        // list and drops the repeat. The message with no timestamp ends up last.
        val merged = mergeChatMessages(listOf(a, c), listOf(b, a.copy(text = "تکرار")))
        assertEquals(listOf(2, 1, 0), merged.map { it.id })
        assertEquals("سلام", merged[1].text)
    }

    @Test
    fun routePointsMustLieInsideIran() {
        assertTrue(validRoutePoint(MapPoint(35.7, 51.4, "تهران")))
        assertFalse(validRoutePoint(MapPoint(48.8, 2.3, "پاریس")))
        // A NaN latitude fails even with a longitude inside the bounds.
        assertFalse(validRoutePoint(MapPoint(Double.NaN, 51.4, "")))
        assertFalse(validRoutePoint(null))
    }

    @Test
    fun driverLocationRulesGateOffers() {
        val env = DriverLocationEnvironment(enabled = true, permitted = false)
        assertEquals(DriverLocationHealth.PERMISSION_MISSING, driverLocationHealth(env, hasFreshFix = true))
        assertEquals(
            DriverLocationHealth.SERVICES_OFF,
            driverLocationHealth(env.copy(enabled = false), hasFreshFix = true),
        )
        // Times are in nanoseconds. A fix at 10 s is fresh at 40 s (30 s old) but not at 41 s (31
        // s old).
        val second = 1_000_000_000L
        assertTrue(isFreshGpsFix(10 * second, 40 * second))
        assertFalse(isFreshGpsFix(10 * second, 41 * second))
        // A fix taken at the very instant of the invalidation already counts as stale.
        assertFalse(isCurrentDriverFix(5 * second, 6 * second, invalidatedAtNanos = 5 * second))
        assertTrue(driverCanReceiveOffers(true, DriverLocationHealth.READY, serverReady = true, activeTrip = false))
        assertFalse(driverCanReceiveOffers(true, DriverLocationHealth.READY, serverReady = false, activeTrip = false))
        val manual = MapPoint(35.7, 51.4, "دستی")
        val gps = MapPoint(35.8, 51.5, "GPS")
        // Without strictGps the manual point wins; with it, the GPS point is used.
        assertEquals(manual, operationalDriverPoint(manual, gps, strictGps = false))
        assertEquals(gps, operationalDriverPoint(manual, gps, strictGps = true))
        assertNull(dispatchDriverPoint(manual, gps, locationEnabled = false))
    }

    @Test
    fun locationReceiptsMatchTheirSessionAndOnlyNewerIdsCount() {
        val outbox = DriverLocationOutbox()
        // reset() returns the session id that receipts must carry to be matched.
        val session = outbox.reset()
        val now = System.nanoTime()
        val first = outbox.enqueue(epoch = 1, fixNanos = now, now = 1_000, unavailable = false)
        // Both calls get the same inputs, so only the order of the two calls makes second the
        // newer id.
        val second = outbox.enqueue(epoch = 1, fixNanos = now, now = 1_000, unavailable = false)
        // A receipt for a different session yields null instead of a receipt.
        assertNull(outbox.receive(first.id, "another-session", ready = true, now = 1_001))
        val proof = DriverServerLocationProof().apply { reset(session) }
        val late = outbox.receive(second.id, session, ready = true, now = 1_001)!!
        assertTrue(proof.receive(late, epoch = 1, nowNanos = now, captureNotBeforeNanos = 0))
        val early = outbox.receive(first.id, session, ready = true, now = 1_001)!!
        assertFalse(proof.receive(early, epoch = 1, nowNanos = now))
        assertEquals("OLD_SEQUENCE", proof.lastDecision)
    }
}
