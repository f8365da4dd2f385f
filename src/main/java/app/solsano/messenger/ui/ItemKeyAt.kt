/*
 * Turns an element key function into an index lookup, key(items[i]).
 */
package app.solsano.messenger.ui

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
