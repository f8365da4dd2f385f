/*
 * Ties a Uri to an account address and conversation id.
 */
package app.solsano.messenger.ui

import android.net.Uri

internal data class PendingOutgoingAttachment(
    val accountAddress: String,
    val conversationId: String,
    val uri: Uri,
)
