/*
 * Maps a list index to the content type of the element there.
 */
package app.solsano.messenger.ui

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from items before contentType is called.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
