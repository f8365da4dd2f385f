package app.solsano.messenger.ui

/**
 * Maps a list index to the content type of the message at that index; the result may be null.
 */
class ItemContentTypeLambda(
    private val contentType: (ChatUiMessage) -> Any?,
    private val items: List<ChatUiMessage>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
