/*
 * Ties a Uri to an account address and conversation id.
 */
package app.solsano.messenger.ui

import android.net.Uri

private data class PendingOutgoingAttachment(
    val accountAddress: String,
    val conversationId: String,
    val uri: Uri,
)
