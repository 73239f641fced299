package ir.pelnenex.taxi

/**
 * Turns a per-item key lambda into an index lookup; i must index items.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
