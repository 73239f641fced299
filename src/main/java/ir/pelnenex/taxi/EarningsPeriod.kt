/*
 * Holds one period's trip count with its gross, commission and net amounts.
 */
package ir.pelnenex.taxi

data class EarningsPeriod(val trips: Int, val gross: Long, val commission: Long, val net: Long)
