/*
 * Turns an index into the key that the given function gives the item there.
 */
package ir.pelnenex.taxi

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
