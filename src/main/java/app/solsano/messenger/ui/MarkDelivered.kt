/*
 * Reports a message as delivered to the API, discarding any failure.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.MessageDto

internal suspend fun AppViewModel.markDelivered(dto: MessageDto) {
    runCatching { api.delivered(dto.id) }
}
