/*
 * Reusable pointer-input handler that enters an event scope and consumes every event, blocking
 * input beneath.
 */
package app.solsano.messenger.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PointerConsumer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            consumePointerEvents()
        }
    }
}
