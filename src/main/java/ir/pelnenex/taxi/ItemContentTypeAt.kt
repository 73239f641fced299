/*
 * Turns an index into the content type of the list item at that index.
 */
package ir.pelnenex.taxi

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
