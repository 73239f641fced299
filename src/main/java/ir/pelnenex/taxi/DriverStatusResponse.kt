/*
 * Immutable value holding a driver's profile, car, account status and wallet balance.
 */
package ir.pelnenex.taxi

/**
 * Only id, rating, can_go_online, wallet_balance and mobile are nullable without defaults, so
 * callers must pass them explicitly.
 */
data class DriverStatusResponse(
    val id: Int?,
    val full_name: String,
    val car_model: String,
    val car_color: String? = null,
    val plate_number: String,
    val status: String,
    val rating: Double?,
    val total_trips: Int? = null,
    val city: String? = null,
    val national_id: String? = null,
    val license_number: String? = null,
    val can_go_online: Boolean?,
    val wallet_balance: Double?,
    val mobile: String?,
    val block_reason: String? = null,
    val rejection_reason: String? = null
)
