package ir.pelnenex.taxi

/** Loads the passenger trip history, returning an [ApiOutcome]. */
interface PassengerHistoryRepository {
    /** Fetches the history with the passenger session token. */
    suspend fun history(token: String): ApiOutcome<List<TripHistoryItem>>
}
