/*
 * Reports the message as delivered by its id; any failure is discarded, so callers never see it.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.MessageDto

suspend fun AppViewModel.markChatDelivered(dto: MessageDto) {
    runCatching { api.delivered(dto.id) }
}
