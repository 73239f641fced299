package ir.pelnenex.taxi

/**
 * Turns a per-item contentType lambda into an index lookup; i must index items.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
