/*
 * The loop never returns; it stops only when the surrounding pointer-input coroutine is cancelled.
 */
package app.solsano.messenger.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so nothing underneath receives input.
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change -> change.consume() }
    }
}
