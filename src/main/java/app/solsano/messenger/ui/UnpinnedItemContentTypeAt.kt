/*
 * Index-based content type: contentType(items[i]) for each position i.
 */
package app.solsano.messenger.ui

internal class UnpinnedItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
