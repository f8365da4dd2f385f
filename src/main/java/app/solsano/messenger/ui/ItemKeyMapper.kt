/*
 * Adapts an item key function to indices; an index outside originalList throws.
 */
package app.solsano.messenger.ui

private class ItemKeyMapper(
    private val originalKey: (Any?) -> Any,
    private val originalList: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = originalList[index]
        return originalKey(item)
    }
}
