/*
 * Every element maps to the same null type; its argument is never read.
 */
package app.solsano.messenger.ui

// Default content type for list items: always null.
internal object UnpinnedNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
