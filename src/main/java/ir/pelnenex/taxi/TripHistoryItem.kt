/*
 * One past trip; readDriverTripStatus returns the status of the first item whose id matches and
 * whose status is terminal. Only id, status and fare are non-null.
 */
package ir.pelnenex.taxi

data class TripHistoryItem(
    val id: Int,
    val trip_code: String?,
    val origin_address: String?,
    val dest_address: String?,
    val status: String,
    val status_display: String?,
    val fare: Double,
    val distance_km: String?,
    val payment_method: String?,
    val requested_at: String?,
    val requested_at_jalali: String?,
    val completed_at: String?,
    val completed_at_jalali: String?,
)
