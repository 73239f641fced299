/*
 * A content-type function that answers null for every item it is given.
 */
package ir.pelnenex.taxi

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
