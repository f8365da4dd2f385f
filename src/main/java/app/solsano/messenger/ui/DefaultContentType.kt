/*
 * Content-type function that returns null for every item, shared through the INSTANCE singleton.
 */
package app.solsano.messenger.ui

class DefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultContentType()
    }
}
