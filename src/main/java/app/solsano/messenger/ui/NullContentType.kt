/*
 * The argument is ignored, so every element gets the same type.
 */
package app.solsano.messenger.ui

// Default content type for list items: always null.
internal object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
