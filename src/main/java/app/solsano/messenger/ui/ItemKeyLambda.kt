package app.solsano.messenger.ui

/**
 * Turns a per-message key function into an index-based one by looking the index up in items.
 */
class ItemKeyLambda(
    private val key: (ChatUiMessage) -> Any,
    private val items: List<ChatUiMessage>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
