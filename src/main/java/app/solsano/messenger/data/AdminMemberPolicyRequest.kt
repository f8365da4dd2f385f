/*
 * Pairs a username with its outbound and inbound external flags as values.
 */
package app.solsano.messenger.data

data class AdminMemberPolicyRequest(
    val username: String,
    val external_outbound: Boolean,
    val external_inbound: Boolean
)
