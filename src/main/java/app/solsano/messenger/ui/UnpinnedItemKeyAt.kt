/*
 * invoke(i) fetches items[i] and returns key applied to it.
 */
package app.solsano.messenger.ui

internal class UnpinnedItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
