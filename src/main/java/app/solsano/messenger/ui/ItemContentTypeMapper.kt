/*
 * Maps an index to the content type of items[index] via itemContentTypeProvider.
 */
package app.solsano.messenger.ui

private class ItemContentTypeMapper(
    private val itemContentTypeProvider: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContentTypeProvider(items[index])
}
