/*
 * Key function that ignores every item and always returns null.
 */
package app.solsano.messenger.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
