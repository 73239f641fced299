/*
 * Keeps a change counter and a bounded set of retired trip ids; restoring requires a positive,
 * unretired id.
 */
package ir.pelnenex.taxi

class DriverTripRecoveryFence {
    var revision = 0L; private set
    private val retired = linkedSetOf<Int>()
    fun changed() { revision += 1 }
    // Only the 64 most recently retired ids are remembered.
    fun retire(id: Int) { retired += id; if (retired.size > 64) retired.remove(retired.first()); changed() }
    fun current(version: Long) = version == revision
    fun mayRestore(id: Int) = id > 0 && id !in retired
}
